/*
 * Receives batched BLE scan deliveries for its own PROCESS_UPDATES action and feeds them into the
 * BbBeaconManager singleton. The manager must still be running. Otherwise the scan is stopped and
 * the delivery dropped. A scan error code ends handling after logging. A result list goes to
 * onBeaconsFound when it is non-empty, followed by three cache and condition cleanup calls in a
 * fixed order.
 */
package jp.valnerio.receiver

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import jp.valnerio.manager.beacon.BbBeaconManager
import jp.valnerio.utils.LogUtil

class BleScanBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        LogUtil.d(TAG, "BleScanBroadcastReceiver onReceive() start")
        if (intent == null || context == null) {
            LogUtil.d(TAG, "onReceive() any vars is null.")
            LogUtil.d(TAG, "onReceive() end")
            return
        }
        when (intent.action) {
            "jp.valnerio.receiver.BleScanBroadcastReceiver.action.PROCESS_UPDATES" -> {
                val beaconManager = BbBeaconManager.getInstance(context)
                // A delivery that arrives after the manager has stopped also stops the scan, so
                // later deliveries stop coming; this return skips the closing "end" log.
                if (!beaconManager.isRunning) {
                    beaconManager.stopScan()
                    return
                }
                // The default of -1 means the error extra is absent; any other value is a failure
                // code that is only logged, and the return skips the cleanup calls below.
                val errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, -1)
                if (errorCode != -1) {
                    LogUtil.d(TAG, "BLE Scan error : $errorCode")
                    // Known ScanCallback failure codes map to fixed messages, and unknown codes
                    // embed the raw number; the message is logged and not passed on.
                    val message = when (errorCode) {
                        ScanCallback.SCAN_FAILED_ALREADY_STARTED -> {
                            "既にBLEスキャンを実行中です"
                        }
                        ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> {
                            "BLEスキャンを開始できませんでした"
                        }
                        ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED -> {
                            "BLEの検索をサポートしていません。"
                        }
                        ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> {
                            "内部エラーが発生しました"
                        }
                        else -> {
                            "想定外のエラーが発生しました(エラーコード：$errorCode)"
                        }
                    }
                    LogUtil.d(TAG, "BLE Scan error : $message")
                    return
                }
                // The extra is missing when the list is null, and handling ends without running
                // the cleanup calls.
                val scanResults: List<ScanResult>? = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)

                if (scanResults == null) {
                    LogUtil.d(TAG, "ScanResult is null.")
                    LogUtil.d(TAG, "onReceive() end")
                    return
                }
                // An empty list skips only onBeaconsFound, so the three cleanup calls below still
                // run on every delivery that carries a list, and after any found beacons are
                // handled.
                if (scanResults.isEmpty()) {
                    LogUtil.d(TAG, "ScanResult is empty.")
                } else {
                    //スキャン結果のコールバック処理を実行
                    beaconManager.onBeaconsFound(scanResults)
                }
                //ビーコンキャッチキャッシュの削除処理を実行
                beaconManager.deleteBeaconCacheIfNeeds()
                //ワイルドカード判定ビーコンの削除処理を実行
                beaconManager.deleteWildcardDetectedBeaconInfoIfNeeds()
                //条件付きコンテンツ表示条件削除処理を実行
                beaconManager.checkConditionalContentIfNeeds()
            }
            else -> {
                LogUtil.d(TAG, "onReceive() other action.")
            }
        }
        LogUtil.d(TAG, "onReceive() end")
    }

    companion object {
        private val TAG: String = "BleScanBroadcastReceiver"
    }
}
