/*
 * Requests the Bluetooth connect and scan runtime permissions from an Activity or Fragment on
 * Android 12 and later, and treats earlier versions as already granted. requestPermission either
 * reports success at once or asks the system. The host must then forward the system result into
 * permissionResult. On a full grant, that method starts the geofencing and beacon monitoring that
 * need these permissions before it calls onPermissionOk. The companion's checks are static, so
 * callers can test the state without creating a handler.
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
import com.welterel.shufoo.android.extension.restartMonitoring
import com.welterel.shufoo.android.helper.GeofencingHelper
import jp.valnerio.manager.BbManager

/**
 * ビーコン権限リクエスト用クラス
 *
 * @property controller 権限をリクエストしたActivityもしくはFragment
 */
class BluetoothPermissionHandler<T>(override var controller: T?) : RuntimePermissionHandler<T> {

    companion object {
        /**
         * 必要なパーミッション
         */
        val permissions =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The array is empty below Android 12, where isGranted returns true and
                // isPermanentlyDenied returns false.
                arrayOf(
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
                )
            } else arrayOf()

        /**
         * すべてのビーコン権限が許可されているならtrue
         * @param context Context
         */
        @JvmStatic
        fun isGranted(context: Context): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions.forEach {
                    if (ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED) return false
                }
            }
            return true
        }

        @JvmStatic
        fun runDependsServices(context: Context) {
            // permissionResult calls this after a full grant: it starts geofencing through
            // GeofencingHelper and restarts beacon monitoring now that scanning is allowed.
            GeofencingHelper.startGeofencingIfKokochiraOn(context)
            BbManager.restartMonitoring(context)

        }

        /**
         * 必要なビーコン権限のいずれかが許可されていないならtrue
         * @param context Context
         */
        @JvmStatic
        fun isNotGranted(context: Context) = !isGranted(context)

        /**
         * すべてのビーコン権限が許可されていなくてかつ永久拒否状態ならtrue
         * 権限を元に戻せず許可することができない状態です。
         * 端末の設定で個別にその　APP　に権限を許可する必要があります。
         * @param activity Activity
         */
        @JvmStatic
        fun isPermanentlyDenied(activity: Activity): Boolean {
            // This returns true when every permission is not granted and none of them has a
            // rationale to show.
            if (isNotGranted(activity)) return permissions.all {
                ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
            }
            return false
        }

    }

    /**
     * Identifies this handler's callback in permissionResult; the camera handler uses 1 and the
     * notification handler 5, so the codes must stay distinct when several handlers share one
     * host.
     */
    override var requestCode: Int = 4
    override var onPermissionOk: (()->Unit)? = null
    override var onPermissionNg: ((String) -> Unit)? = null
    override var rationaleMessageResId: Int = R.string.ble_perm_rationale

    /**
     * リクエストのインターフェイス
     */
    override fun requestPermission() {
        // android version依存のコード　12未満は何もしないでOKを返す
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            onPermissionOk?.invoke()
            return
        }
        controller?.also {
            // If the controller yields no Context, nothing is requested and no callback fires.
            val context = getContext(it) ?: return
            // permission権限が許可されていたら何もしないでOKを返す
            if (isGranted(context)) {
                onPermissionOk?.invoke()
                return
            }
            // A controller that is neither an Activity nor a Fragment gets no request and no
            // callback.
            if (it is Activity) {
                ActivityCompat.requestPermissions(it, permissions, requestCode)
            } else if (it is Fragment) {
                it.requestPermissions(permissions, requestCode)
            }
        }
    }

    /**
     * RuntimePermissionHandler インターフェースの実装
     * @param requestCode Int
     * @param permissions Array<out String>
     * @param grantResults IntArray
     */
    override fun permissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty grantResults or another handler's request code is ignored, so neither callback
        // fires.
        if (requestCode == this.requestCode && grantResults.isNotEmpty()) {
            // パーミッションがすべて許可されたかをチェックする
            val grants = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (grants) {
                // 権限が許可された場合には依存するサービスを起動する
                controller?.let {
                    getContext(it)?.let { context ->
                        runDependsServices(context)
                    }
                }
                onPermissionOk?.invoke()
            } else {
                // 権限が許可されなかった場合はエラーハンドラを起動する
                controller?.also {
                    // The denial message is read from rationaleMessageResId and is delivered only
                    // when the controller still yields a Context.
                    getContext(it)?.also { context ->
                        onPermissionNg?.invoke(context.getString(rationaleMessageResId))
                    }
                }
            }
        }
    }
}
