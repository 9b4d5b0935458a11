/*
 * Asks Android for location runtime permissions on behalf of an Activity or Fragment and turns the
 * outcome into callbacks. Companion factories build a handler with a fixed permission array and
 * one of three result functions. requestPermission then either calls onPermissionOk at once, when
 * everything is already granted, or shows the system dialog under requestCode 3. The host must
 * forward its permission result to permissionResult, which hands it to the chosen result function;
 * that function restarts geofencing and calls onPermissionOk, onOnlyBackgroundPermissionNg or
 * onPermissionNg. The static checks read the current grant and rationale state, using
 * ACCESS_FINE_LOCATION for background location below Android 10.
 */
package com.welterel.shufoo.android.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.helper.GeofencingHelper
import com.welterel.shufoo.android.util.Logger

/**
 * 現在位置パーミッションの許可
 */
class LocationPermissionHandler<T>(override var controller: T?,
                                   override var onPermissionOk: (() -> Unit)?,
                                   private val permissions: Array<String>,
                                   private val onPermissionResult: (LocationPermissionHandler<T>, Int, Array<out String>, IntArray) -> Unit)
    : RuntimePermissionHandler<T> {

    /**
     * Every handler uses the same code. When two handlers can be live at once, as in
     * requestBgLocationPermissionAfterFg, the host has to forward each result to the handler that
     * issued it.
     */
    override var requestCode: Int = 3
    /**
     * Resolved to a string by handlePermissionNg and passed to onPermissionNg when the request is
     * refused.
     */
    override var rationaleMessageResId: Int = R.string.location_perm_rationale
    override var onPermissionNg: ((String) -> Unit)? = null
    /**
     * Called only by onBackgroundAndFineLocationResult, when the background entry of the result
     * was not granted.
     */
    var onOnlyBackgroundPermissionNg: (() -> Unit)? = null

    /**
     * パーミッションをリクエストする
     */
    override fun requestPermission() {
        // A null controller fails both checks too, so nothing happens and no callback fires for
        // null or for any other type.
        if (controller !is Activity && controller !is Fragment) {
            return
        }

        // let reads the mutable controller once, so the checks below act on one value.
        controller?.let {
            // すでに許可されている場合にはスキップ
            if (checkLocationPermission(it)) {
                // Also reached when checkLocationPermission finds no Activity, such as a Fragment
                // whose activity is null, because that check then reports true.
                onPermissionOk?.invoke()
                return
            }

            // The dialog result comes back to the Activity's or Fragment's own callback, not here;
            // it must be passed on to permissionResult.
            if (it is Activity) {
                ActivityCompat.requestPermissions(it, permissions, requestCode)
            } else if (it is Fragment) {
                it.requestPermissions(permissions, requestCode)
            }
        }
    }

    /**
     * Passes this handler along so the result function can read its controller, requestCode and
     * callbacks.
     */
    override fun permissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        onPermissionResult.invoke(this, requestCode, permissions, grantResults)
    }

    /**
     * Returns the controller itself, or a Fragment's host activity, which is null when the
     * Fragment is detached. A non-null controller of any other type throws instead of returning
     * null.
     */
    fun getActivity(a: T?): Activity? {
        if (a == null) {
            return null
        }

        val activity: Activity? = if (a is Activity) {
            a
        }
        else if (a is Fragment) {
            a.activity ?: return null
        }
        else {
            null
        }

        return activity ?: throw IllegalArgumentException("Activity or Fragmentのみをセットしてください")
    }

    private fun restartGeofencing(activity: Activity?) {
        if (activity != null) {
            GeofencingHelper.startGeofencingIfKokochiraOn(activity)
        }
    }

    /**
     * True only when each entry is granted; with FINE granted and COARSE denied the fold goes
     * true, then false.
     */
    private fun checkLocationPermission(a: T?): Boolean {
        val activity = getActivity(a) ?: return true
        return permissions.fold(true) { isAllGranted: Boolean, permission: String ->
            isAllGranted && ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    companion object {

        /**
         * Single-entry array used by background() and by backgroundAndFineLocation once foreground
         * access is held; below Android 10 no separate background permission exists, so FINE is
         * used.
         */
        private val backgroundLocationArray: Array<String> by lazy {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            } else {
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }

        /**
         * Foreground Location取得後、即座にBackground Location取得をリクエストする
         */
        @JvmStatic
        fun <T> requestBgLocationPermissionAfterFg(controller: T?,
                                                   okHandlerOnFg: ((LocationPermissionHandler<T>) -> Unit), okHandlerOnBg: (() -> Unit),
                                                   ngHandler: ((String) -> Unit)): LocationPermissionHandler<T> {
            // The foreground success callback builds and immediately requests the background
            // handler, then hands it to okHandlerOnFg so the host can route later results to it.
            // The background request therefore starts only after foreground access is granted or
            // already held.
            val handler = fineLocation(controller) {
                okHandlerOnFg(requestBgLocationPermission(controller, okHandlerOnBg, ngHandler))
            }
            // ngHandler is shared: it also becomes the background handler's onPermissionNg.
            handler.onPermissionNg = ngHandler
            handler.requestPermission()
            return handler
        }

        /**
         * Background Location取得をリクエストする
         */
        @JvmStatic
        fun <T> requestBgLocationPermission(controller: T?, okHandler: (() -> Unit), ngHandler: ((String) -> Unit)): LocationPermissionHandler<T> {
            // If background access is already held, okHandler runs synchronously before this
            // returns.
            val handler = background(controller) { okHandler() }
            handler.onPermissionNg = ngHandler
            handler.requestPermission()
            return handler
        }

        /**
         * Background Location取得のリクエストを即座に実行できるか否か
         */
        @JvmStatic
        fun canDirectBgLocationRequest(context: Context): Boolean {
            // Amounts to: below Android 11 always true, otherwise only once FINE or COARSE is
            // granted.
            return (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) || (isNormalLocationPermissionGranted(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        }

        /**
         * パーミッションを許可していないユーザーに対して、許可をお願いするか判断する
         *
         * @see Activity.shouldShowRequestPermissionRationale
         * @return お願いすべき場合、true
         */
        @JvmStatic
        fun shouldShowRequestPermissionRationaleAll(act: Activity?): Boolean {
            // True only when all three calls return true; a null act makes each false.
            return shouldShowRequestPermissionRationaleForFineLocation(act) && shouldShowRequestPermissionRationaleForCoarseLocation(act) && shouldShowRequestPermissionRationaleForBackgroundLocation(act)
        }

        /**
         * パーミッションを許可していないユーザーに対して、許可をお願いするか判断する(ACCESS_FINE_LOCATION)
         *
         * @see Activity.shouldShowRequestPermissionRationale
         * @return お願いすべき場合、true
         */
        @JvmStatic
        fun shouldShowRequestPermissionRationaleForFineLocation(act: Activity?): Boolean {
            val shouldShowRequestPermission = act?.shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION) ?: false

            return shouldShowRequestPermission
        }

        /**
         * パーミッションを許可していないユーザーに対して、許可をお願いするか判断する(ACCESS_COARSE_LOCATION)
         *
         * @see Activity.shouldShowRequestPermissionRationale
         * @return お願いすべき場合、true
         */
        @JvmStatic
        fun shouldShowRequestPermissionRationaleForCoarseLocation(act: Activity?): Boolean {
            val shouldShowRequestPermission = act?.shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_COARSE_LOCATION) ?: false

            return shouldShowRequestPermission
        }


        /**
         * パーミッションを許可していないユーザーに対して、許可をお願いするか判断する(ACCESS_BACKGROUND_LOCATION)
         *
         * @see Activity.shouldShowRequestPermissionRationale
         * @return お願いすべき場合、true
         */
        @JvmStatic
        fun shouldShowRequestPermissionRationaleForBackgroundLocation(act: Activity?): Boolean {
            // Below Android 10 the fine-location rationale answers for background location,
            // matching backgroundLocationArray.
            val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
            } else {
                android.Manifest.permission.ACCESS_FINE_LOCATION
            }

            return act?.shouldShowRequestPermissionRationale(permission) ?: false

        }

        /**
         * Background Locationのパーミッション許可されているか否か
         */
        @JvmStatic
        fun isBackgroundLocationPermissionGranted(context: Context?): Boolean {
            if (context == null) {
                return false
            }
            // Before Android 10 a granted ACCESS_FINE_LOCATION counts as background access.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10以上
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
            } else {
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            }
        }

        /**
         * 共通のLocationパーミッション許可されているか否か
         */
        @JvmStatic
        fun isNormalLocationPermissionGranted(context: Context?): Boolean {
            if (context == null) {
                return false
            }
            // Either permission is enough; COARSE alone returns true.
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * 現在位置パーミッション(ACCESS_FINE_LOCATION/ACCESS_COARSE_LOCATION)の許可
         */
        @JvmStatic
        fun <T> fineLocation(controller: T?, onPermissionOk: (() -> Unit)?): LocationPermissionHandler<T> {
            // onFineLocationResult treats a grant of either one as success.
            return LocationPermissionHandler(controller, onPermissionOk,
                    arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION),
                    ::onFineLocationResult)
        }

        /**
         * バックグラウンド・現在位置(ACCESS_BACKGROUND_LOCATION)のパーミッションの許可
         * Background Locationが許可された場合は、Geofenceを即時開始
         */
        @JvmStatic
        fun <T> background(controller: T?, onPermissionOk: (() -> Unit)?): LocationPermissionHandler<T> {
            return LocationPermissionHandler(controller, onPermissionOk, backgroundLocationArray, ::onBackgroundLocationResult)
        }

        /**
         * ACCESS_BACKGROUND_LOCATION / ACCESS_FINE_LOCATION / ACCESS_COARSE_LOCATION
         * のパーミッションの許可をする
         */
        @JvmStatic
        fun <T> backgroundAndFineLocation(controller: T?, onPermissionOk: (() -> Unit)?): LocationPermissionHandler<T> {
            // On Android 10 and later the set depends on current grants and the exact version;
            // below 10 only FINE and COARSE are asked, with fine-location result handling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //Android 10以上 BackgroundLocation
                val context: Context? = (controller as? Activity) ?: (controller as? Fragment)?.context
                val array = if (isNormalLocationPermissionGranted(context)) {
                    backgroundLocationArray
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    // Only on Android 10 itself are all three asked in one dialog.
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                } else {
                    // On Android 11 and later background location is left out, so only foreground
                    // access is asked here.
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                }
                return LocationPermissionHandler(controller, onPermissionOk, array, ::onBackgroundAndFineLocationResult)
            } else {
                //Android 10未満 FineLocation
                return   LocationPermissionHandler(controller, onPermissionOk,
                        arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        , ::onFineLocationResult)
            }
        }

        /**
         * Success is decided by re-reading the granted state, not by the grantResults entries. An
         * empty grantResults, which Android returns for an interrupted request, triggers no
         * callback.
         */
        private fun <T> onBackgroundLocationResult(handler: LocationPermissionHandler<T>, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            // Results tagged with another request code are ignored.
            if (requestCode != handler.requestCode) {
                return
            }

            // BackgroundLocationで成功もしくは拒否が返ってきている
            if (grantResults.isNotEmpty()) {
                // 許可が下りた
                if (isBackgroundLocationPermissionGranted(handler.getActivity(handler.controller))) {
                    // Geofenceを再度開始する
                    handler.restartGeofencing(handler.getActivity(handler.controller))
                    handler.onPermissionOk?.invoke()
                } else {
                    handlePermissionNg(handler)
                }
            }
        }

        private fun <T> onFineLocationResult(handler: LocationPermissionHandler<T>, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            if (requestCode != handler.requestCode) {
                return
            }

            if (grantResults.isNotEmpty()) {
                // True if any entry is granted, so COARSE alone counts; [DENIED, GRANTED] gives
                // true.
                val permission = grantResults.contains(PackageManager.PERMISSION_GRANTED)
                // Geofencing is restarted only when background access is also held.
                val geofencing = isBackgroundLocationPermissionGranted(handler.getActivity(handler.controller))
                if (permission) {
                    // 許可された
                    if (geofencing) {
                        handler.restartGeofencing(handler.getActivity(handler.controller))
                    }
                    handler.onPermissionOk?.invoke()
                } else {
                    //許可されなかった
                    handlePermissionNg(handler)
                }
            }
        }

        /**
         * The branch depends on how many results came back, which tracks the array
         * backgroundAndFineLocation chose: one for background only, two for FINE and COARSE, three
         * on Android 10.
         */
        private fun <T> onBackgroundAndFineLocationResult(handler: LocationPermissionHandler<T>, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            if (requestCode != handler.requestCode) {
                return
            }

            // 全て同時に許可をとるのは、Android 10以上(BG/FG両方を許可する)
            if (grantResults.isNotEmpty()) {
                if (grantResults.size == 1 && permissions[0] == Manifest.permission.ACCESS_BACKGROUND_LOCATION && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //BackgroundLocationのみが許可された
                    // Geofenceを再度開始する
                    handler.restartGeofencing(handler.getActivity(handler.controller))
                    handler.onPermissionOk?.invoke()
                } else if (grantResults.size == 2 && grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
                    //2件の結果のうちいずれかが許可された
                    // Geofenceを再度開始する
                    handler.restartGeofencing(handler.getActivity(handler.controller))
                    // Either foreground entry granted counts as success; geofencing is restarted
                    // without checking background access.
                    handler.onPermissionOk?.invoke()
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && grantResults.size == 3 && grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
                    //Android 10で3件の結果が返り、いずれかが許可された
                    val pos = permissions.indexOfFirst { it == Manifest.permission.ACCESS_BACKGROUND_LOCATION }
                    // pos is -1 when ACCESS_BACKGROUND_LOCATION is absent, which takes the else
                    // branch. Example: [FINE, COARSE, BG] answered [GRANTED, GRANTED, DENIED]
                    // gives pos 2, denied, so onOnlyBackgroundPermissionNg runs and then
                    // onPermissionOk.
                    if (pos != -1 && grantResults[pos] == PackageManager.PERMISSION_GRANTED) {
                        // Background Locationが許可されていればGeofenceを再開
                        handler.restartGeofencing(handler.getActivity(handler.controller))
                    } else {
                        // Background Locationのみ許可されなかった
                        handler.onOnlyBackgroundPermissionNg?.invoke()
                    }
                    // Runs in both branches, because foreground access was granted even if
                    // background was refused.
                    handler.onPermissionOk?.invoke()
                } else if (grantResults.size == 1) {
                    // Background Locationが許可されなかった
                    handler.onOnlyBackgroundPermissionNg?.invoke()
                } else {
                    // Remaining cases land here, such as two or three entries with none granted,
                    // or three entries on a version other than Android 10.
                    handlePermissionNg(handler)
                }
            }

        }

        private fun <T> handlePermissionNg(handler: LocationPermissionHandler<T>) {
            // A null controller reports nothing, and other types only log, so onPermissionNg fires
            // solely for an Activity or Fragment.
            val controller = handler.controller ?: return
            when (controller) {
                is Activity -> {
                    handler.onPermissionNg?.invoke(controller.getString(handler.rationaleMessageResId))
                }
                is Fragment -> {
                    handler.onPermissionNg?.invoke(controller.getString(handler.rationaleMessageResId))
                }
                else -> {
                    Logger.debug("意図しないcontroller")
                }
            }
        }
    }

}
