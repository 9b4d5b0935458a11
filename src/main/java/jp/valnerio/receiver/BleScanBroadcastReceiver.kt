package jp.valnerio.receiver

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.beacon3.BeaconManager
import eventlog.EventLogRepository
import eventtype.BeaconCategory
import eventtype.BeaconEvent
import logging.Logger2

/**
 * Handles batched BLE scan deliveries whose results and errors arrive as BluetoothLeScanner intent
 * extras. Only the PROCESS_UPDATES action is processed.
 */
class BleScanBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Logger2.log(TAG, "BleScanBroadcastReceiver onReceive() start")
        if (intent == null || context == null) {
            Logger2.log(TAG, "onReceive() any vars is null.")
            Logger2.log(TAG, "onReceive() end")
            return
        }
        when (intent.action) {
            "jp.valnerio.receiver.BleScanBroadcastReceiver.action.PROCESS_UPDATES" -> {
                val beaconManager = BeaconManager.getInstance(context)
                // A delivery that arrives after the manager stops scanning is dropped. stopScan is
                // called again instead of processing the results.
                if (!beaconManager.isScanning) {
                    beaconManager.stopScan()
                    return
                }
                // -1 means the error extra is absent. Any other value takes the error branch,
                // which returns before results are read or cleanup runs.
                val errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, -1)
                if (errorCode != -1) {
                    Logger2.log(TAG, "BLE Scan error : $errorCode")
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
                    Logger2.log(TAG, "BLE Scan error : $message")
                    EventLogRepository.instance.insertErrorLog(
                        category = BeaconCategory.NOT_TARGET_BEACON,
                        event = BeaconEvent.SCAN_ERROR,
                        eventTime = System.currentTimeMillis() / 1000,
                        detail = message
                    )
                    return
                }
                val scanResults: List<ScanResult>? = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)

                // A missing results extra returns before the cleanup steps, while an empty list
                // still runs them.
                if (scanResults == null) {
                    Logger2.log(TAG, "ScanResult is null.")
                    Logger2.log(TAG, "onReceive() end")
                    return
                }
                if (scanResults.isEmpty()) {
                    Logger2.log(TAG, "ScanResult is empty.")
                } else {
                    //スキャン結果のコールバック処理を実行
                    beaconManager.onBeaconsFound(results = scanResults)
                }
                //ビーコンキャッチキャッシュの削除処理を実行
                beaconManager.deleteBeaconCacheIfNeeds()
                //ワイルドカード判定ビーコンの削除処理を実行
                beaconManager.deleteWildcardDetectedBeaconInfoIfNeeds()
                //条件付きコンテンツ表示条件削除処理を実行
                beaconManager.checkConditionalContentIfNeeds()
            }
            else -> {
                Logger2.log(TAG, "onReceive() other action.")
            }
        }
        Logger2.log(TAG, "onReceive() end")
    }

    companion object {
        private val TAG: String = "BleScanBroadcastReceiver"
    }
}
