/*
 * Plays the system's side by hand: each wake-up happens only when its command is called, and the
 * commands check only the conditions written here.
 */
package com.zalvoro.camdetect.stubs

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.zalvoro.camdetect.ZalvoroCompanionService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AssociationInfoBuilder

/**
 * Stand-in for the system's side of the sentinel's wake-ups: the companion device manager (the
 * user allowing an association, then ZalvoroCompanionService bound and told when the associated
 * detector appears or goes away) and the Bluetooth presence scan that fires the app's PendingIntent.
 */
object WakeUpSystem {
    private var answered: CompanionDeviceManager.Callback? = null
    private var companionService: ServiceController<ZalvoroCompanionService>? = null

    /** Driver commands: `companion allow|appear|away`, `presence found|error CODE`. */
    fun command(name: String, args: List<String>): String = when ("$name ${args.joinToString(" ")}".trim()) {
        "companion allow" -> allowAssociation()
        "companion appear" -> companionAppear()
        "companion away" -> companionAway()
        "presence found" -> presence(null)
        else -> if (name == "presence" && args.firstOrNull() == "error" && args.size == 2) {
            presence(args[1].toInt())
        } else {
            "usage: companion allow|appear|away, presence found|error CODE"
        }
    }

    private fun manager() =
        RuntimeEnvironment.getApplication().getSystemService(Context.COMPANION_DEVICE_SERVICE) as CompanionDeviceManager

    /** The user allows the app's waiting association request for the detector board. */
    fun allowAssociation(): String {
        val shadow = shadowOf(manager())
        val callback = shadow.lastAssociationCallback
        if (callback == null || callback === answered) return "no association request is waiting"
        answered = callback
        val association = AssociationInfoBuilder.newBuilder()
            .setId(manager().myAssociations.size + 1)
            .setPackageName(RuntimeEnvironment.getApplication().packageName)
            .setDeviceMacAddress(DetectorStandIn.ADDRESS)
            .setDisplayName(DetectorStandIn.NAME)
            .setNotifyOnDeviceNearby(true)
            .build()
        shadow.addAssociation(association)
        callback.onAssociationCreated(association)
        return "associated ${DetectorStandIn.NAME} (${DetectorStandIn.ADDRESS})"
    }

    /** The associated detector comes near: the system binds ZalvoroCompanionService and tells it. */
    fun companionAppear(): String {
        val association = manager().myAssociations.firstOrNull() ?: return "no detector is associated"
        val observed = shadowOf(manager()).lastObservingDevicePresenceDeviceAddress
        if (!observed.equals(association.deviceMacAddress.toString(), ignoreCase = true)) {
            return "the app does not observe the detector's presence"
        }
        // The service is only created and then called directly, with no onBind, while Android
        // binds a companion service before telling it of presence; companionAway likewise calls
        // only destroy.
        val controller = boundService() ?: Robolectric.buildService(ZalvoroCompanionService::class.java).create()
        companionService = controller
        controller.get().onDeviceAppeared(association)
        return "detector appeared: ZalvoroCompanionService told"
    }

    /** The associated detector goes away: the service is told, then unbound. */
    fun companionAway(): String {
        val controller = boundService() ?: return "ZalvoroCompanionService is not bound"
        manager().myAssociations.firstOrNull()?.let { controller.get().onDeviceDisappeared(it) }
        controller.destroy()
        companionService = null
        return "detector away: ZalvoroCompanionService told and unbound"
    }

    private fun boundService() =
        companionService?.takeIf { it.get().application === RuntimeEnvironment.getApplication() }

    /** The system fires the app's presence scan with the board's advertisement, or an error code. */
    fun presence(errorCode: Int?): String {
        val app = RuntimeEnvironment.getApplication()
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val scan = shadowOf(adapter.bluetoothLeScanner).activeScans.lastOrNull { it.pendingIntent() != null }
            ?: return "the app left no presence scan"
        val fillIn = Intent()
        if (errorCode != null) {
            fillIn.putExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, errorCode)
        } else {
            val result = ScanResult(
                adapter.getRemoteDevice(DetectorStandIn.ADDRESS),
                ScanRecord.parseFromBytes(DetectorStandIn.ADVERTISEMENT),
                -50,
                SystemClock.elapsedRealtimeNanos(),
            )
            if (scan.scanFilters().isNotEmpty() && scan.scanFilters().none { it.matches(result) }) {
                return "the detector does not match the app's presence scan"
            }
            fillIn.putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_FIRST_MATCH)
            fillIn.putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(result))
        }
        scan.pendingIntent()!!.send(app, 0, fillIn)
        return if (errorCode != null) "presence scan failed with code $errorCode" else "presence scan found ${DetectorStandIn.NAME}"
    }
}
