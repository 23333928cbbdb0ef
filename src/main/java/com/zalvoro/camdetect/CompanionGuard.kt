/*
 * Ties the one bound detector to the platform's CompanionDeviceManager. It reads back the
 * associated address, asks for a single-device association filtered by the detector's address, and
 * removes every association. associate works asynchronously: its callback runs on the main
 * executor, first launching the system chooser, then either starting presence observation for the
 * new association or logging the failure. associate returns quietly when the resource switch is
 * off, the platform is older than Android 13 or the service is missing. disassociate checks only
 * the platform version and the service.
 */
package com.zalvoro.camdetect

import android.bluetooth.le.ScanFilter
import android.companion.AssociationInfo
import android.companion.AssociationRequest
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Build

/** Keeps the bound detector associated with the system's companion device manager. */
object CompanionGuard {
    /** The MAC address of the detector associated with this app, or null. */
    fun associatedAddress(context: Context): String? {
        val manager = context.getSystemService(CompanionDeviceManager::class.java) ?: return null
        // Takes the first association that carries a MAC address and normalizes it through
        // DetectorIdentity, so callers compare addresses in one form; with no associations the
        // result is null.
        return manager.myAssociations.firstNotNullOfOrNull { it.deviceMacAddress?.toString() }
            ?.let(DetectorIdentity::normalizeAddress)
    }

    /**
     * Asks the system to associate the detector at [address] with this app (the system asks the
     * user) and, once it is associated, to report its presence to ZalvoroCompanionService.
     */
    fun associate(context: Context, address: String) {
        if (!context.resources.getBoolean(R.bool.enable_companion_guard) ||
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        ) return
        val manager = context.getSystemService(CompanionDeviceManager::class.java) ?: return
        val filter = BluetoothLeDeviceFilter.Builder()
            .setScanFilter(ScanFilter.Builder().setDeviceAddress(address).build())
            .build()
        // setSingleDevice together with a filter on one exact address limits the request to that
        // detector alone.
        val request = AssociationRequest.Builder().addDeviceFilter(filter).setSingleDevice(true).build()
        manager.associate(request, context.mainExecutor, object : CompanionDeviceManager.Callback() {
            override fun onAssociationPending(chooser: IntentSender) {
                // context is any Context, not necessarily an activity, so FLAG_ACTIVITY_NEW_TASK
                // is passed both as the mask and as the value that sets it.
                context.startIntentSender(chooser, null, Intent.FLAG_ACTIVITY_NEW_TASK, Intent.FLAG_ACTIVITY_NEW_TASK, 0)
            }

            override fun onAssociationCreated(association: AssociationInfo) {
                val associated = association.deviceMacAddress?.toString() ?: return
                // Observation uses the address the system reports for the association; an
                // association without one is skipped before this line.
                manager.startObservingDevicePresence(associated)
                M0Log.event("companion_associated")
            }

            override fun onFailure(error: CharSequence?) {
                M0Log.event("companion_association_failed", "error" to error?.toString())
            }
        })
    }

    /** Removes this app's associations, e.g. when the user binds another detector. */
    fun disassociate(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val manager = context.getSystemService(CompanionDeviceManager::class.java) ?: return
        for (association in manager.myAssociations) manager.disassociate(association.id)
    }
}
