package jp.valnerio.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.annotation.RequiresPermission
import androidx.core.app.NotificationCompat
import app.beacon3.BeaconManager
import compat.PerformancePoints
import config.Constants
import app.geo.dao.BeaconDao
import manager.BbManager
import app.notify.BleScannerCompat
import app.scan.BleScanCallback
import app.scan.ScanControlTask
import java.util.Timer

/**
 * Foreground-capable service that runs a repeating BLE scan-control task and stops the scan when
 * destroyed. It cannot be bound.
 */
class BleScanService : Service() {
    private val scanTimer = Timer()
    private var scanning: Boolean = false
    private lateinit var bbManager: BbManager
    private lateinit var beaconManager: BeaconManager
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var scanCallback: BleScanCallback? = null

    @RequiresPermission("android.permission.BLUETOOTH_SCAN")
    private fun stopBleScan2() {
        if (scanning) {
            try {
                bluetoothAdapter = beaconManager.bluetoothAdapter
                if (bluetoothAdapter != null && bluetoothAdapter!!.isEnabled && bluetoothAdapter!!.state == BluetoothAdapter.STATE_ON) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // On API 26+ the scan is stopped by the PendingIntent held by
                        // beaconManager, not by a callback. The `!!` throws if the LE scanner is
                        // null, and the catch below handles that.
                        bluetoothAdapter!!.bluetoothLeScanner!!.stopScan(beaconManager.scanPendingIntent)
                    } else {
                        if (scanCallback == null) {
                            scanCallback = BleScanCallback(this)
                        }
                        bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Cleared even when the adapter is off or stopScan threw, so later calls do nothing.
            scanning = false
        }
    }

    override fun onBind(intent: Intent): IBinder?
    {
        return null
    }

    @RequiresPermission("android.permission.BLUETOOTH_SCAN")
    override fun onDestroy() {
        // Cancel the timer first so no new control task is scheduled once the scan is stopped.
        scanTimer.cancel()
        stopBleScan2()
        stopForeground(true)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        bbManager = BbManager.getBbManager(applicationContext)
        beaconManager = BeaconManager.getInstance(applicationContext)
        bluetoothAdapter = beaconManager.bluetoothAdapter
        val sdkInt: Int = Build.VERSION.SDK_INT
        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            scanCallback = BleScanCallback(this)
        }

        // Clear the stored scan status on every start command.
        BeaconDao.userStatusCompanion.getUserStatusDao().updateUserStatus(scanStatus = null)
        if (intent!= null && intent.getBooleanExtra("key.bb.isForeground", false)) {
            val mode: String? = null
            val log: String = "startBbForegroundService() start notification:" + mode
            val currentapiVersion = sdkInt
            val nm: NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (currentapiVersion >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel
                BleScannerCompat.prepareChannel()
                val notificationChannel: NotificationChannel = BleScannerCompat.createChannel(
                    Constants.NOTIFICATION_CHANNEL_ID
                )
                // On API 26+ the channel must exist before notify, or the notification is dropped.
                nm.createNotificationChannel(notificationChannel)
            }
            val iconResId: Int = intent.getIntExtra("key.bb.notification.res.id", -1)
            val color: Int = intent.getIntExtra("key.bb.notification.res.color", 0)
            val groupKey: String? = intent.getStringExtra("key.bb.notification.group.key")
            val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(
                applicationContext, Constants.NOTIFICATION_CHANNEL_ID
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
            // The same id 100 is used for startForeground, so the foreground notification replaces
            // this one instead of adding a second.
            nm.notify(100, notification)
            if (currentapiVersion >= Build.VERSION_CODES.Q) {
                PerformancePoints.startForegroundWithType(this, notification)
            } else {
                startForeground(
                    100,
                    notification
                ) // started as FOREGROUND_SERVICE
            }
        }

        // ScanControlTask first runs after 1000 ms, then every 1100 ms after each run ends (Timer
        // fixed-delay).
        scanTimer.schedule(ScanControlTask(this), 1000, 1100)

        // START_STICKY lets the system restart the service with a null intent. The null check
        // above then skips the notification block on restart.
        return START_STICKY
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
