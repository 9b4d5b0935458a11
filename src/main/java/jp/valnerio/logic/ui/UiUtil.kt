/*
 * Reads the bbui.json app asset into a UiModel of optional style settings. parseJsonIfNeeds opens
 * the asset, joins its lines into one string and parses it as JSON. It then builds Terms and
 * RichPush from the terms and rich_push objects, reading strings through optString with a null
 * fallback and sizes through LibraryUtil.getJsonInt. Errors never propagate out of the method.
 */
package jp.valnerio.logic.ui

import android.content.Context
import android.util.Log
import jp.valnerio.utils.LibraryUtil
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader

internal class UiUtil {
    companion object {
        const val TAG = "UiUtil"
        const val UI_FILE_NAME = "bbui.json"

        /**
         * Rereads and reparses the asset on every call, since nothing is cached. A valid file with
         * neither section returns UiModel(null, null), not null.
         */
        internal fun parseJsonIfNeeds(context: Context): UiModel? {
            val assets = context.resources.assets
            try {
                // assets.open throws an IOException when the asset is missing, which the outer
                // catch handles.
                val source = BufferedReader(InputStreamReader(assets.open(UI_FILE_NAME)))
                try {
                    var lineString = ""
                    // readLine() returns null at the end of the stream, which ends the loop
                    var line: String? = source.readLine()
                    while (line != null) {
                        // Lines are joined with no separator, so "{" and "\"a\":1}" become
                        // "{\"a\":1}". JSON allows this because whitespace between tokens is
                        // optional.
                        lineString += line
                        line = source.readLine()
                    }
                    // Either section may be absent; a style key that is absent stays null.
                    val json = JSONObject(lineString)
                    // optJSONObject returns null both when the key is absent and when its value is
                    // not an object, so terms stays null in either case.
                    val terms = json.optJSONObject("terms")?.let {
                        // Arguments are positional and must follow the Terms constructor order.
                        // Most neighbours are String?, so a swapped pair still compiles.
                        Terms(it.optString("title_bg_color", null), it.optString("title_text_color", null),
                            LibraryUtil.getJsonInt(it, "title_text_size", null),
                            it.optString("agree_bg_color", null), it.optString("agree_text_color", null),
                            it.optString("not_agree_bg_color", null), it.optString("not_agree_text_color", null),
                            LibraryUtil.getJsonInt(it, "button_text_size", null),
                            it.optString("content_bg_color", null), it.optString("content_text_color", null),
                            LibraryUtil.getJsonInt(it, "content_text_size", null),
                            it.optString("scroll_text_color", null), it.optString("scroll_text_bg_color", null),
                            LibraryUtil.getJsonInt(it, "scroll_text_size", null))
                    }
                    val richPush = json.optJSONObject("rich_push")?.let {
                        // The button_text_size key here is read from the rich_push object,
                        // independently of the one in terms.
                        RichPush(it.optString("close_bg_color", null), it.optString("close_text_color", null),
                            LibraryUtil.getJsonInt(it, "button_text_size", null))
                    }
                    return UiModel(terms, richPush)
                } finally {
                    // Runs even when parsing throws, so the asset stream is released before the
                    // outer catch turns the error into null.
                    source.close()
                }
            } catch (e: Exception) {
                // Any failure while opening, reading or parsing the file is logged as a warning and
                // yields null.
                Log.w(TAG, "Not Found $UI_FILE_NAME: ${e.message}")
                return null
            }
        }
    }
}
