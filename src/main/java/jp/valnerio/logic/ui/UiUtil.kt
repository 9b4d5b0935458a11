package jp.valnerio.logic.ui

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader

internal class UiUtil {
    companion object {
        const val TAG = "UiUtil"
        const val UI_FILE_NAME = "bbui.json"

        internal fun parseJsonIfNeeds(context: Context): UiModel? {
            val assets = context.resources.assets
            try {
                // Opening bbui.json from the app assets throws if the file is absent, which lands
                // in the catch below.
                val source = BufferedReader(InputStreamReader(assets.open(UI_FILE_NAME)))
                try {
                    var lineString = ""
                    // readLine() returns null at the end of the stream, which fails the non-null
                    // assignment and leaves the loop through the catch below
                    var line: String = source.readLine()
                    while (true) {
                        lineString += line
                        line = source.readLine()
                    }
                } finally {
                    source.close()
                }
            } catch (e: Exception) {
                // Any failure while opening or reading the file is logged as a warning and yields
                // null.
                Log.w(TAG, "Not Found $UI_FILE_NAME: ${e.message}")
                return null
            }
        }
    }
}
