/*
 * A timer task that, on each run, starts or stops BLE scanning according to stored timing settings
 * and then runs the beacon manager's periodic maintenance. It reads scanDuration and scanInterval
 * from the config table and lastScanTimeMillis from the user status table. The service's scanning
 * flag is the in-memory state that decides between the start and stop branches. A start needs
 * location permission, the bbManager bleScanning flag and an enabled adapter. On Android O and
 * later, results arrive through the beacon manager's PendingIntent; on earlier versions they
 * arrive through a BleScanCallback kept on the service.
 */
package app.scan

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.os.Build
import app.constant.BbErrorCode
import app.constant.LocationPermission
import app.geo.dao.BeaconDao
import app.popup.model.PermissionChecker
import app.util.LocalLog
import app.util.sdkLog
import jp.valnerio.service.BleScanService
import java.util.TimerTask

private const val TAG = "BleScanService"

/**
 * スキャンコントロールタスク
 *
 * [TimerTask]に定期的にタスクとして登録されているメソッドです。
 *
 * ## ビーコン検索
 *
 * BeaconDaoに保持している`lastScanTime`(SDKが保持するビーコン検索開始時間)に
 * データベースに保持している`scanDuration(スキャンを続ける時間)`を加算し、現在時刻との差を
 * データベースに保持している`scanInterval(スキャンを休む時間)`と比較します。
 * その結果検索を休む時間を超えていれば、新たにビーコン検索を開始します。
 *
 * ### ビーコン検索のステータス更新
 *
 * ビーコン検索を開始した場合、検索開始時刻を保存し、検索中を示す`scanning = true`を設定します。
 *
 * ## ビーコン検索停止
 *
 * BeaconDaoに保持している`lastScanTime`(SDKが開始したビーコン検索開始時間)と現在時刻を比較し、
 * データベースに保持している`scanDuration(スキャンを続ける時間)`を超えていれば
 * ビーコン検索を停止する処理です。
 */
class ScanControlTask(val service: BleScanService) : TimerTask() {
    /**
     * スキャン開始の可否をハンドリングします。
     *
     * スキャン開始の可否は、以下の条件に合致する場合に開始されます。
     * - reason1:スキャン中ではない
     * - reason2:前回のスキャン開始から、スキャンを続ける時間とスキャンを休む時間が経過している
     * - reason3:位置情報の権限がある
     * - reason4:スキャンが有効に設定されている
     */
    override fun run() {
        LocalLog.d(TAG, "controlBleScanStatus() start")

        // device setting
        val beaconConfigTable = BeaconDao.configDatabase.configDao().getSdkConfig()
        // The row returned here is used without a null check, so the status table must already
        // hold a row before the first run.
        val beaconUserStatusTable = BeaconDao.userStatusDatabase.userStatusDao().get()

        // Config values are seconds and are converted to milliseconds to compare with
        // currentTimeMillis; for example, 10 becomes 10000.
        val scanDuration = beaconConfigTable.scanDuration * 1000

        // The start test below counts rest time from the end of the last scan window. With
        // lastScanTimeMillis 0, scanDuration 10000 and scanInterval 20000, a start happens only
        // once the current time passes 30000. The stop branch fires when scanning and the current
        // time passes 10000.
        val scanInterval = beaconConfigTable.scanInterval * 1000

        // 定期的にビーコンを検索
        if (!service.scanning && (System.currentTimeMillis() - (beaconUserStatusTable.lastScanTimeMillis + scanDuration) > scanInterval)) {
            sdkLog(service.applicationContext, "startBleScan")
            LocalLog.d(TAG, "startBleScan() start")

            // 1)位置情報権限確認
            when (PermissionChecker.checkLocationPermission(service.applicationContext)) {
                // 権限NG
                LocationPermission.NOT -> {
                    // Scanning stays false on this path, so the permission error is sent to the
                    // app again on every later run until permission is granted.
                    LocalLog.d(TAG, "パーミッションエラー (ACCESS_FINE_LOCATION)")
                    // ビーコン検索失敗をアプリに通知
                    service.bbManager.sendNotificationToApp2(
                        errorCode = BbErrorCode.BB_ERROR_PERMISSION_DENIED, description = "Permission denied (ACCESS_FINE_LOCATION)"
                    )
                    LocalLog.d(TAG, "startScan() end")
                }
                // 権限OK
                else -> {
                    // ビーコン検索のOn/Offのハンドリング
                    if (service.bbManager.bleScanning && !service.scanning) {
                        service.bluetoothAdapter = service.beaconManager.getBluetoothAdapter()
                        // Bluetoothがオンの場合のみスキャンを実行する
                        if (service.bluetoothAdapter?.isEnabled == true && service.bluetoothAdapter!!.state == BluetoothAdapter.STATE_ON) {
                            // ビーコン検索開始
                            try {
                                // ビーコンの検索を開始
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // The config is read again only to get bleScanMode; the pre-O
                                    // branch passes null for the mode instead.
                                    val beaconConfigTable = BeaconDao.configDatabase.configDao().getSdkConfig()
                                    service.bluetoothAdapter?.bluetoothLeScanner?.let { scanner ->
                                        val scanFilters: List<ScanFilter> =
                                            service.beaconManager.createScanFilters()
                                        val scanSettings: ScanSettings = service.beaconManager.createScanSettings(beaconConfigTable.bleScanMode)
                                        // In this branch, results reach the app through the
                                        // PendingIntent, not through BleScanCallback.
                                        scanner.startScan(
                                            scanFilters,
                                            scanSettings,
                                            service.beaconManager.getScanPendingIntent()
                                        )
                                    }
                                } else {
                                    // The callback is created only once and kept on the service,
                                    // so later starts reuse the same object.
                                    if (service.scanCallback == null) {
                                        service.scanCallback = BleScanCallback(service)
                                    }
                                    service.bluetoothAdapter?.bluetoothLeScanner?.let { scanner ->
                                        val scanFilters: List<ScanFilter> =
                                            service.beaconManager.createScanFilters()
                                        val scanSettings: ScanSettings =
                                            service.beaconManager.createScanSettings(null)
                                        scanner.startScan(
                                            scanFilters,
                                            scanSettings,
                                            service.scanCallback
                                        )
                                    }
                                }
                            } catch (e: java.lang.Exception) {
                                // Any exception from starting the scan is only printed; the status
                                // update and the scanning flag below still run.
                                e.printStackTrace()
                            }
                        }

                        // ビーコン検索の状態を更新
                        BeaconDao.updateUserStatus(
                            BeaconDao.userStatusDatabase.userStatusDao(), lastUpdateTimeMillis = System.currentTimeMillis()
                        )

                        // ビーコン検索状態を更新
                        service.scanning = true
                        LocalLog.d(TAG, "startBleScan() end")
                    } else {
                        // The outer condition already requires scanning to be false, so this
                        // branch is reached only when bbManager.bleScanning is off.
                        LocalLog.d(
                            TAG,
                            "startBleScan() skip. (isEnableScan: ${service.bbManager.bleScanning} isRunning: ${service.scanning})"
                        )
                        LocalLog.d(TAG, "startBleScan() end")
                    }
                }
            }
            // スキャンを続ける時間を超えた場合はビーコン検索を停止
        } else if (service.scanning && (System.currentTimeMillis() - beaconUserStatusTable.lastScanTimeMillis > scanDuration)) {
            // This branch is reached only while scanning, once the time since lastScanTimeMillis
            // exceeds scanDuration; the stop itself is handled by the service. The three
            // maintenance calls below run on every tick, whichever branch was taken.
            sdkLog(service.applicationContext, "stopBleScan")
            // ビーコン検索の停止処理
            service.stopBleScan2()
        }
        // ビーコンキャッシュの削除
        service.beaconManager.deleteBeaconCacheIfNeeds2()
        // 検出済みビーコン情報の削除
        service.beaconManager.deleteWildcardDetectedBeaconInfoIfNeeds2()
        // 条件付きコンテンツの確認
        service.beaconManager.checkConditionalContentIfNeeds2()
        LocalLog.d(TAG, "controlBleScanStatus() end")
    }

}
