/*
 * Reports the app's location and advertising-ID state as a LocationPermission value or as numeric
 * codes, choosing the checks by the running API level. Each location query goes through
 * checkPermission, which asks ContextCompat about the permission and treats every permission as
 * granted below API 23.
 */
package jp.valnerio.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import jp.valnerio.enumurate.LocationPermission

/**
 * パーミッションのユーティリティ
 */
class PermissionUtil {
    companion object {
        private const val TAG = "PermissionUtil"

        /**
         * 位置情報の許可・不許可の取得
         */
        fun getLocationPermission(context: Context): LocationPermission {

            // On API 29 and up, ALWAYS needs both background and fine location. Fine alone gives
            // USING_APP, and background without fine falls through to NOT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10以降（Q以降）

                val isAlwaysGranted = checkPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                val isWhileUsingGranted = checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                return when {
                    isAlwaysGranted && isWhileUsingGranted -> {
                        LocationPermission.ALWAYS
                    }
                    isWhileUsingGranted -> {
                        LocationPermission.USING_APP
                    }
                    else -> {
                        LocationPermission.NOT
                    }
                }

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Android 6.0-9.0（API Level:23-28）
                return when {
                    // Before API 29 there is no separate background permission, so fine location
                    // alone counts as ALWAYS.
                    checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) -> {
                        LocationPermission.ALWAYS
                    }
                    else -> {
                        LocationPermission.NOT
                    }
                }
            } else {
                // Android 5以前
                return LocationPermission.ALWAYS
            }
        }
        /**
         * 正確な位置情報の許可/不許可の取得
         * @return 0:許可, 1:不許可
         */
        fun getPreciseLocationCode(context: Context): Int {
            // From API 31 the user can grant coarse location without fine, so the fine permission
            // decides precise location: granted gives 0, otherwise 1. Lower levels always return
            // 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android12以降（API Level:31）

                val isPreciseLocationGranted = checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                return when {
                    isPreciseLocationGranted -> {
                        0
                    }
                    else -> {
                        1
                    }
                }
            } else {
                // Android11以前
                return 0
            }
        }

        /**
         * 広告IDのONOFFの取得
         * @return 2:OFF, 3:ON
         */
        fun getAdidEnabledCode(context: Context): Int {
            return when {
                // Any non-empty ID from LibraryUtil.getAdId gives 3, and an empty one gives 2.
                LibraryUtil.getAdId(context).isNotEmpty() -> {
                    3
                }
                else -> {
                    2
                }
            }
        }

        /**
         * 許可・不許可のチェック
         */
        private fun checkPermission(context: Context, permission: String): Boolean {
            LogUtil.d(TAG, "checkLocationPermission")
            // Below API 23 the check is skipped and the method returns true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (ContextCompat.checkSelfPermission(
                        context,
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    LogUtil.d(TAG, "権限なし($permission)")
                    return false
                } else {
                    LogUtil.d(TAG, "権限あり($permission)")
                }
            }
            return true
        }
    }
}
