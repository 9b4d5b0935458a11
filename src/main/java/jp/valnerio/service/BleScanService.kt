/*
 * Scans for Bluetooth LE beacons as a started service, optionally in the foreground with a
 * notification built from intent extras. onStartCommand fetches the managers and adapter, makes
 * one ScanCallback that hands every result to BbBeaconManager, and schedules a repeating timer
 * task. Each tick starts a scan if none is running, then calls the beacon manager's cache,
 * wildcard-beacon and conditional-content checks. The scanning and destroyed flags change only
 * under the service's own lock, so a tick can't undo the stop that onDestroy performs.
 */
package jp.valnerio.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import androidx.annotation.RequiresPermission
import androidx.core.app.NotificationCompat
import jp.valnerio.Define
import jp.valnerio.manager.BbManager
import jp.valnerio.manager.beacon.BbBeaconManager
import java.util.Timer
import java.util.TimerTask

class BleScanService : Service() {
    /**
     * Every onStartCommand call adds another repeating task to this one timer, and onDestroy's
     * cancel discards all of them.
     */
    private val scanTimer = Timer()
    private var scanning: Boolean = false
    private lateinit var bbManager: BbManager
    private lateinit var beaconManager: BbBeaconManager
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Kept across calls so that stopScan receives the same object that startScan was given.
     */
    private var scanCallback: ScanCallback? = null
    /**
     * A tick that is already running when the timer is cancelled checks this flag, so it won't
     * start a new scan.
     */
    private var destroyed: Boolean = false

    /**
     * Clears scanning even when the adapter is off or stopScan throws, and is called only from
     * onDestroy while holding the lock.
     */
    @RequiresPermission("android.permission.BLUETOOTH_SCAN")
    private fun stopBleScan() {
        if (scanning) {
            try {
                bluetoothAdapter = beaconManager.initializeBluetoothAdapter()
                if (bluetoothAdapter != null && bluetoothAdapter!!.isEnabled && bluetoothAdapter!!.state == BluetoothAdapter.STATE_ON) {
                    bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            scanning = false
        }
    }

    override fun onBind(intent: Intent): IBinder?
    {
        return null
    }

    /**
     * Cancels the timer first so no new tick is scheduled, then sets the flag and stops the scan
     * under the lock, and only then removes the foreground notification.
     */
    @RequiresPermission("android.permission.BLUETOOTH_SCAN")
    override fun onDestroy() {
        scanTimer.cancel()
        synchronized(this) {
            destroyed = true
            stopBleScan()
        }
        stopForeground(true)
        super.onDestroy()
    }

    /**
     * Builds the callback only on the first call, but fetches the managers and the adapter again
     * on every call.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        bbManager = BbManager.getInstance(applicationContext)
        beaconManager = BbBeaconManager.getInstance(applicationContext)
        bluetoothAdapter = beaconManager.initializeBluetoothAdapter()
        // 検出結果は BbBeaconManager に渡す
        if (scanCallback == null) scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                beaconManager.onBeaconsFound(listOf(result))
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                beaconManager.onBeaconsFound(results)
            }
        }
        // A null intent, as on a START_STICKY restart, skips the whole foreground setup.
        if (intent!= null && intent.getBooleanExtra("key.bb.isForeground", false)) {
            val nm: NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel
                val notificationChannel = NotificationChannel(
                    Define.CHANNEL_ID_FG_SERVICE, Define.CHANNEL_ID_FG_SERVICE, NotificationManager.IMPORTANCE_MIN
                )
                nm.createNotificationChannel(notificationChannel)
            }
            // A value of -1 or 0 means no icon or color was passed, and the matching builder call
            // is skipped.
            val iconResId: Int = intent.getIntExtra("key.bb.notification.res.id", -1)
            val color: Int = intent.getIntExtra("key.bb.notification.res.color", 0)
            val groupKey: String? = intent.getStringExtra("key.bb.notification.group.key")
            val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(
                applicationContext, Define.CHANNEL_ID_FG_SERVICE
            )
            notificationBuilder.setContentTitle(
                intent.getStringExtra(
                    "key.bb.notification.title"
                )
            )
            notificationBuilder.setContentText(
                intent.getStringExtra(
                    "key.bb.notification.message"
                )
            )
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN)
            if (groupKey != null && groupKey.isNotEmpty()) {
                notificationBuilder.setGroup(groupKey)
            }
            if (iconResId != -1) {
                notificationBuilder.setSmallIcon(iconResId)
            }
            if (color != 0) {
                notificationBuilder.setColor(color)
            }
            val notification: Notification = notificationBuilder.build()
            // notify and startForeground share id 100, so both refer to one notification.
            nm.notify(100, notification)
            startForeground(
                100,
                notification
            ) // started as FOREGROUND_SERVICE
        }

        // The task first runs after 1000 ms, then 1100 ms after each run began (Timer fixed-delay).
        scanTimer.schedule(object : TimerTask() {
            @Suppress("MissingPermission")
            override fun run() {
                // スキャンしていなければ開始し、退出・ワイルドカードビーコンの期限と条件付きコンテンツを確認する
                synchronized(this@BleScanService) {
                    // With Bluetooth off, the start is skipped and tried again on the next tick.
                    if (!destroyed && !scanning && bluetoothAdapter?.isEnabled == true) {
                        bluetoothAdapter?.bluetoothLeScanner?.startScan(
                            beaconManager.createScanFilters(), beaconManager.createScanSettings(), scanCallback)
                        scanning = true
                    }
                }
                // Runs on every tick, outside the lock, whether or not a scan was started.
                beaconManager.deleteBeaconCacheIfNeeds()
                beaconManager.deleteWildcardDetectedBeaconInfoIfNeeds()
                beaconManager.checkConditionalContentIfNeeds()
            }
        }, 1000, 1100)

        // With START_STICKY, Android recreates the service after it is killed.
        return START_STICKY
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
