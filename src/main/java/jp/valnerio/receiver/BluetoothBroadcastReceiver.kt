/*
 * Follows system Bluetooth on/off broadcasts to start or stop the BLE scan owned by
 * BbBeaconManager. The decision uses the new state carried in the intent, while the adapter's live
 * state and the previous state are only logged. Turning on restarts the scan only while BbManager
 * reports monitoring. Turning off always stops it. Only Android O and later act on the change.
 */
package jp.valnerio.receiver

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import jp.valnerio.manager.BbManager
import jp.valnerio.manager.beacon.BbBeaconManager
import jp.valnerio.utils.LogUtil

class BluetoothBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        LogUtil.d(TAG, "onReceive() start")
        if (intent == null || context == null) {
            LogUtil.d(TAG, "onReceive() any vars is null.")
            LogUtil.d(TAG, "onReceive() end")
            return
        }
        when (intent.action) {
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                LogUtil.d(TAG, "onReceive() ACTION_STATE_CHANGED")

                // On a device with no Bluetooth adapter this is null, and the broadcast is ignored
                // apart from the logs.
                val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                if (bluetoothAdapter != null) {
                    val state = bluetoothAdapter.state

                    val isEnabled = bluetoothAdapter.isEnabled
                    // A missing EXTRA_STATE yields -1, which matches neither STATE_ON nor
                    // STATE_OFF and so falls to the empty branch.
                    val exstate =
                            intent.getIntExtra(
                                    BluetoothAdapter.EXTRA_STATE, -1)
                    val exprev = intent.getIntExtra(
                            BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1)
                    LogUtil.d(TAG,
                            "state:" +
                                    state +
                                    "  isEnabled:" +
                                    isEnabled +
                                    "  exstate:" +
                                    exstate +
                                    "  exprev:" +
                                    exprev)
                    // Below Android O the state change is only logged, so the scan is neither
                    // started nor stopped here.
                    if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
                        when (exstate) {
                            BluetoothAdapter.STATE_ON -> {
                                // The STATE_ON broadcast alone does not start scanning; with
                                // monitoring off, switching Bluetooth on leaves the scan stopped.
                                if (BbManager.getInstance(context).isMonitoring()) BbBeaconManager.getInstance(context).startScan()
                            }
                            BluetoothAdapter.STATE_OFF -> {
                                // No monitoring check applies here. Transitional states such as
                                // STATE_TURNING_ON and STATE_TURNING_OFF fall through to the else
                                // branch and change nothing.
                                BbBeaconManager.getInstance(context).stopScan()
                            }
                            else -> {
                            }
                        }
                    }
                }
            }
            else -> {
                LogUtil.d(TAG, "onReceive() other action.")
            }
        }
        LogUtil.d(TAG, "onReceive() end")
    }

    companion object {
        private val TAG = "BluetoothBroadcastReceiver"
    }
}
