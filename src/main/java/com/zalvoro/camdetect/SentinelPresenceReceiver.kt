/*
 * Handles the system broadcast for a detector presence scan. Broadcasts with any other action are
 * ignored. A scan error is logged and ends handling. Otherwise the device address from the first
 * scan result is passed to the monitor service wake-up; it is null when the broadcast carries no
 * results.
 */
package com.zalvoro.camdetect

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class SentinelPresenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != SentinelMonitorService.ACTION_DETECTOR_PRESENT) return
        // A missing error extra defaults to 0, which equals SCAN_OK, so broadcasts without it are
        // handled as successful.
        val errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0)
        if (errorCode != SCAN_OK) {
            M0Log.event("companion_presence_scan_error", "code" to errorCode)
            return
        }
        val result = scanResults(intent).firstOrNull()
        val address = result?.device?.address
        M0Log.event("companion_presence_scan_wake")
        SentinelMonitorService.wakeFromSystem(context, address)
    }

    @Suppress("DEPRECATION")
    private fun scanResults(intent: Intent): List<ScanResult> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        intent.getParcelableArrayListExtra(
            BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
            ScanResult::class.java,
        ).orEmpty()
    } else {
        intent.getParcelableArrayListExtra<ScanResult>(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)
            .orEmpty()
    }

    companion object {
        private const val SCAN_OK = 0
    }
}
