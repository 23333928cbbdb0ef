package com.zalvoro.camdetect

import android.companion.CompanionDeviceManager
import android.content.Context

/** Keeps the bound detector associated with the system's companion device manager. */
object CompanionGuard {
    /** The MAC address of the detector associated with this app, or null. */
    fun associatedAddress(context: Context): String? {
        val manager = context.getSystemService(CompanionDeviceManager::class.java) ?: return null
        return manager.myAssociations.firstNotNullOfOrNull { it.deviceMacAddress?.toString() }
            ?.let(DetectorIdentity::normalizeAddress)
    }
}
