/*
 * Receives BLE scan results from the Android scanner and passes them to the service's beacon
 * manager, logging every callback both locally and through sdkLog. Batch results go to
 * onBeaconsFound2 as a whole list. Single results are reduced to device, RSSI and manufacturer
 * data for identifier 76, and are passed on only when that data exists. Scan failures are turned
 * into a message and stored as an error log row.
 */
package app.scan

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import app.constant.BeaconCategory
import app.constant.BeaconEvent
import app.geo.dao.BeaconDao
import app.util.LocalLog
import app.util.sdkLog
import jp.valnerio.service.BleScanService

private const val TAG = "BleScanService"

/**
 * BLEスキャンコールバック
 *
 * ビーコンデバイス検索のSDK内部処理
 */
class BleScanCallback(val service: BleScanService) : ScanCallback() {
    override fun onBatchScanResults(results: MutableList<ScanResult>?) {
        super.onBatchScanResults(results)
        LocalLog.d(TAG, "onBatchScanResults results:$results")
        sdkLog(service.applicationContext, "onBatchScanResults results:$results")
        val beaconManager = service.beaconManager
        // A null batch is ignored, but an empty list is still passed to the beacon manager.
        results?.let { beaconManager.onBeaconsFound2(it) }
    }

    override fun onScanFailed(errorCode: Int) {
        super.onScanFailed(errorCode)
        LocalLog.d(TAG, "onScanFailed")
        sdkLog(service.applicationContext, "onScanFailed")

        // Known ScanCallback failure codes get a fixed message; any other code falls to the else
        // branch, which puts the raw number into the message.
        val message: String = when (errorCode) {
            ScanCallback.SCAN_FAILED_ALREADY_STARTED -> "既にBLEスキャンを実行中です"
            ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "BLEスキャンを開始できませんでした"
            ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> "内部エラーが発生しました"
            ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED -> "BLEの検索をサポートしていません。"
            else -> "想定外のエラーが発生しました(エラーコード：$errorCode)"
        }

        LocalLog.d(TAG, "BLE Scan error : $message")
        // The timestamp is stored in whole epoch seconds, so 5999 ms becomes 5.
        BeaconDao.logDatabase.logDao().insertErrorLog(
            BeaconCategory.NOT_TARGET_BEACON, BeaconEvent.SCAN_ERROR, System.currentTimeMillis() / 1000, message
        )
    }

    override fun onScanResult(callbackType: Int, result: ScanResult?) {
        super.onScanResult(callbackType, result)
        LocalLog.d(TAG, "onScanResult result:$result")
        sdkLog(service.applicationContext, "onScanResult result:$result")
        result?.let {
            val beaconManager = service.beaconManager
            val device = it.device
            val rssi = it.rssi
            val scanRecord = it.scanRecord
            // 76 (0x004C): Appleのメーカー識別子
            val manufacturerData = scanRecord?.getManufacturerSpecificData(76)
            // Results with no manufacturer data for this identifier, or with no scan record, are
            // dropped without logging anything further.
            if (manufacturerData != null) {
                beaconManager.onBeaconFound2(device, rssi, manufacturerData)
            }
        }
    }
}
