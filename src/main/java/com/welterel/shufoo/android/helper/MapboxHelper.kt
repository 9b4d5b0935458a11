package com.welterel.shufoo.android.helper

import android.content.Context
import com.mapbox.mapboxsdk.attribution.AttributionParser
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.util.AndroidUtil
import com.welterel.shufoo.android.util.Logger

object MapboxHelper {
    fun createLocationComponent(context: Context, style: Style): LocationComponentActivationOptions {
        val option = LocationComponentOptions.builder(context)
            .backgroundDrawable(R.drawable.icon_now)
            .build()

        return LocationComponentActivationOptions
            .builder(context, style)
            .locationComponentOptions(option)
            .build()
    }

    fun loadStyle(map: MapboxMap, context: Context?, onFailure: (() -> Unit)? = null, onSuccess: ((Style) -> Unit)? = null) {
        // When the flag is set, no style is requested and only onFailure runs, so onSuccess is
        // never called.
        if (AndroidUtil.getNoServiceFlag(context)) {
            Logger.debug("onDidFailedMapLoad call")
            onFailure?.invoke()
            return
        }

        // onSuccess runs only from the style-loaded callback; nothing in this method calls
        // onFailure after the request is made.
        map.setStyle("https://vt-cm01.belralor.co.jp/gl-server/style/shufoo.shufoo-standard-jgd.json?access_token=YOUR_ACCESS_TOKEN") { style ->
            Logger.debug("map load style end")
            onSuccess?.invoke(style)
        }
    }

    fun loadCopyRight(map: MapboxMap, context: Context?, onGotCopyRight: ((String) -> Unit)? = null) {
        // Returns without calling onGotCopyRight when no style is loaded or the context is null.
        val style = map.style ?: return
        if (context == null) {
            return
        }

        val attributions = AttributionParser.Options(context)
            .withCopyrightSign(true)
            .withImproveMap(true)
            .withAttributionData(
                *style.sources.map {
                    it.attribution
                }.toTypedArray()
            )
            .build()
            .attributions

        // 取得した著作権情報(リスト)を空白区切りの文字列に連結
        var copyRightText = ""
        attributions.forEach {
            if (!it.title.contains("©")) {
                return@forEach
            }

            copyRightText = if (copyRightText.isEmpty()) {
                it.title
            } else {
                "$copyRightText ${it.title}"
            }
        }

        onGotCopyRight?.invoke(copyRightText)
    }
}
