package com.zalvoro.camdetect.stubs

// Part of the detector board stand-in (DetectorStandIn): its firmware update over BLE. It takes the
// begin and end commands on CHR_OTA_CTRL and the chunks on CHR_OTA_DATA, then reboots.

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.zalvoro.camdetect.BleSource
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.UUID

/**
 * One link's update: begin is 0x01, the size (u32 LE), the SHA-256 and the version text; a chunk is
 * its offset (u32 LE) and bytes; end is 0x02. At the end the board checks the size and SHA-256 it
 * was told, takes the new version only when both match, and reboots: the link drops and the board
 * advertises again after its boot time.
 */
class DetectorFirmwareUpdate(private val link: DetectorStandIn.Link) {
    private var image: ByteArray? = null
    private var expectedSha256 = ByteArray(0)
    private var version = ""
    private var received = 0L
    private var outOfRange = false

    fun addTo(service: BluetoothGattService) {
        service.addCharacteristic(writable(BleSource.CHR_OTA_CTRL, ::onControl))
        service.addCharacteristic(writable(BleSource.CHR_OTA_DATA, ::onChunk))
    }

    private fun writable(uuid: UUID, onWrite: (ByteArray) -> Unit) = object : BluetoothGattCharacteristic(
        uuid,
        PROPERTY_WRITE,
        PERMISSION_WRITE,
    ) {
        override fun setValue(value: ByteArray?): Boolean {
            if (value != null && value.isNotEmpty()) onWrite(value)
            return super.setValue(value)
        }
    }

    private fun onControl(value: ByteArray) {
        val packet = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN)
        when (packet.get().toInt()) {
            BEGIN -> {
                image = ByteArray(packet.int)
                expectedSha256 = ByteArray(32).also { packet.get(it) }
                version = String(value, packet.position(), packet.remaining())
                received = 0
                outOfRange = false
            }
            END -> finish()
        }
    }

    private fun onChunk(value: ByteArray) {
        val target = image ?: return
        val offset = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).int
        val length = value.size - 4
        if (offset < 0 || offset + length > target.size) {
            outOfRange = true
        } else {
            System.arraycopy(value, 4, target, offset, length)
            received += length
        }
        // Writing to flash takes the board a while; the write's answer waits for it.
        link.binder.execute { Thread.sleep(FLASH_WRITE_MS) }
    }

    private fun finish() {
        val written = image ?: return
        image = null
        if (!outOfRange && received == written.size.toLong() &&
            MessageDigest.getInstance("SHA-256").digest(written).contentEquals(expectedSha256)
        ) {
            val chip = DetectorStandIn.firmwareVersion.substringAfter('+', "")
            DetectorStandIn.firmwareVersion = if (chip.isEmpty()) version else "$version+$chip"
        }
        Thread {
            Thread.sleep(100)
            DetectorStandIn.setPower(false)
            Thread.sleep(BOOT_MS)
            DetectorStandIn.setPower(true)
        }.start()
    }

    private companion object {
        const val BEGIN = 1
        const val END = 2
        const val FLASH_WRITE_MS = 20L
        const val BOOT_MS = 1_500L
    }
}
