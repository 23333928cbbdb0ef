package com.zalvoro.camdetect

import android.companion.AssociationInfo
import android.companion.CompanionDeviceService

/**
 * CompanionDeviceService that wakes the sentinel when the associated
 * companion device appears and logs when it goes away.
 */
class ZalvoroCompanionService : CompanionDeviceService() {

    override fun onCreate() {
        super.onCreate()

        // Wake the sentinel for the currently associated device as soon as the service starts.
        wakeSentinel(CompanionGuard.associatedAddress(this))
    }

    /**
     * Older platform versions deliver the address form; newer ones use the AssociationInfo
     * overloads below.
     */
    override fun onDeviceAppeared(address: String) {
        wakeSentinel(address)
    }

    override fun onDeviceAppeared(associationInfo: AssociationInfo) {
        // The MAC address is null for associations without one, such as self-managed ones, and
        // that null is passed on to the sentinel.
        wakeSentinel(associationInfo.deviceMacAddress?.toString())
    }

    override fun onDeviceDisappeared(address: String) {
        M0Log.event("companion_device_away", "address" to address)
    }

    override fun onDeviceDisappeared(associationInfo: AssociationInfo) {
        // Logs the association id because the MAC address may be absent.
        M0Log.event("companion_device_away", "association_id" to associationInfo.id)
    }

    private fun wakeSentinel(address: String?) {
        M0Log.event("companion_device_present")
        SentinelMonitorService.wakeFromSystem(this, address)
    }
}
