/*
 * Wraps Firebase Remote Config in one shared instance. Construction sets the fetch interval and
 * the in-app defaults. getContentTabConfig parses the currently active tab value, and
 * fetchServerMaintenanceConfig fetches and activates new values before calling back.
 */
package com.welterel.shufoo.android.util

import android.app.Activity

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.api.mapper.HomeContentTabMapper
import com.welterel.shufoo.android.constants.Constants

class RemoteConfigManager {

    private var remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig

    companion object {
        @JvmField
        var shared = RemoteConfigManager()
    }

    init {
        val configSettings = remoteConfigSettings {
            // Debug builds fetch on every call, and other builds reuse cached values for up to an
            // hour.
            minimumFetchIntervalInSeconds = if (Constants.isDebug) 0L else 3600L
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
        // Because the defaults come from XML, reads made before any fetch return those values.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
    }

    /**
     * ホームのコンテンツタブ設定を返します.
     */
    fun getContentTabConfig(): HomeContentTabMapper {
        val ret = remoteConfig["home_content_tab"]
        return HomeContentTabMapper.parse(ret.asString())
    }

    fun fetchServerMaintenanceConfig(activity: Activity, onSuccess: () -> Unit) {
        remoteConfig.fetchAndActivate().addOnCompleteListener(activity) { task ->
            if (task.isSuccessful) {
                Logger.debug("Config params updated: ${task.result}")
            }
            // This runs whether or not the fetch succeeded. The listener is bound to the activity
            // and is removed when the activity stops.
            onSuccess()
        }
    }
}
