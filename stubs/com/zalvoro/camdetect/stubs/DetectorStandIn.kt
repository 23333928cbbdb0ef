package com.zalvoro.camdetect.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.SystemClock
import com.zalvoro.camdetect.BleSource
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.log10
import kotlin.math.roundToInt
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * Stand-in for the BLE detector board (a device), installed into Robolectric's Bluetooth shadows:
 * it advertises as "Zalvoro-1A2B" with BleSource.SVC, serves BleSource's GATT service (CHR_DATA with
 * its CCCD, CHR_CTRL, CHR_INFO), follows the channel requests written to CHR_CTRL and, every 100 ms
 * of the clock, notifies the table of the simulated Wi-Fi scene (WifiScene) on its channel. It also
 * registers the phone's camera flash in Robolectric's camera shadow, so that Torch finds it.
 */
object DetectorStandIn {
    const val ADDRESS = "24:58:7C:E1:1A:2B"
    const val NAME = "Zalvoro-1A2B"
    const val TORCH_CAMERA_ID = "0"
    private const val TICK_MS = 100L

    @Volatile var powered = true
    @Volatile var firmwareVersion = "0.12.0+esp32c5"
    @Volatile var channel = 1
        private set
    @Volatile private var requestedChannel = 1
    @Volatile lateinit var scene: WifiScene
        private set

    /** One GATT connection from the app; its callbacks arrive in order on the link's own thread. */
    class Link(val gatt: BluetoothGatt) {
        val binder: ExecutorService = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
        lateinit var app: BluetoothGattCallback
        @Volatile var subscribed = false
        @Volatile var connected = false
        /** After the 0xA1 control write the link gets sentinel packets instead of tables. */
        @Volatile var sentinelOnly = false
        /** The sentinel state version last sent on this link (sentinel mode, below). */
        @Volatile var sentinelSent = -1
        /** The board's answer to the control write in progress. */
        @Volatile var writeStatus = BluetoothGatt.GATT_SUCCESS
        val data = BluetoothGattCharacteristic(
            BleSource.CHR_DATA,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ,
        )
    }

    val links = CopyOnWriteArrayList<Link>()
    private lateinit var device: BluetoothDevice
    @Volatile private var ticker: Thread? = null

    /** Resets the board and the scene, registers them with the shadows and starts the clock. */
    fun install() {
        ticker?.interrupt()
        ticker?.join()
        powered = true
        firmwareVersion = "0.12.0+esp32c5"
        channel = 1
        requestedChannel = 1
        scene = WifiScene()
        links.clear()
        clearSentinel()
        val context = RuntimeEnvironment.getApplication()
        val cameras = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        if (TORCH_CAMERA_ID !in cameras.cameraIdList) {
            val flash = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            shadowOf(cameras).addCamera(TORCH_CAMERA_ID, flash)
        }
        cameras.setTorchMode(TORCH_CAMERA_ID, false)
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        device = adapter.getRemoteDevice(ADDRESS)
        val shadowDevice: ShadowBluetoothDevice = shadowOf(device)
        shadowDevice.setName(NAME)
        shadowDevice.setGattConnectionInterceptor(::accept)
        ticker = Thread(::run, "DetectorStandIn").apply { isDaemon = true; start() }
    }

    /** Ends the board's clock, e.g. after a test. */
    fun uninstall() {
        ticker?.interrupt()
        ticker?.join()
        ticker = null
    }

    fun setPower(on: Boolean) {
        powered = on
        if (!on) for (link in links) drop(link)
    }

    /** Breaks one connection as a radio loss would. */
    fun drop(link: Link) {
        links.remove(link)
        if (link.connected) {
            link.connected = false
            shadowOf(link.gatt).notifyDisconnection(ADDRESS)
        }
    }

    /** Driver commands that set the scene; returns what the board now does. */
    fun command(name: String, args: List<String>): String {
        val camera = scene.camera
        when ("$name ${args.joinToString(" ")}".trim()) {
            "detector on" -> setPower(true)
            "detector off" -> setPower(false)
            "camera on" -> camera.on = true
            "camera off" -> camera.on = false
            "camera facing" -> camera.facingTorch = true
            "camera away" -> camera.facingTorch = false
            "crowded on" -> scene.crowded = true
            "crowded off" -> scene.crowded = false
            "second on" -> scene.secondCamera.on = true
            "second off" -> scene.secondCamera.on = false
            else -> if (name == "sentinel") {
                return sentinelCommand(args.joinToString(" ").split(" ").filter { it.isNotEmpty() })
            } else if (name == "camera" && args.firstOrNull() == "rssi") {
                camera.rssiDbm = args[1].toInt()
            } else if (name == "camera" && args.firstOrNull() == "channel") {
                camera.channel = args[1].toInt()
            } else if (name == "camera" && args.firstOrNull() == "distance") {
                // Log-distance path loss: -59 dBm at 1 m, exponent 2.
                camera.rssiDbm = (-59.0 - 20.0 * log10(args[1].toDouble())).roundToInt()
            } else {
                return "usage: detector on|off, camera on|off|facing|away|rssi DBM|distance METERS|channel N, " +
                    "crowded on|off, second on|off"
            }
        }
        return "detector ${if (powered) "on" else "off"} · channel $channel · camera " +
            "${if (camera.on) "on" else "off"} ch${camera.channel} " +
            "${if (camera.facingTorch) "facing" else "away"} ${camera.rssiDbm} dBm · " +
            "crowded ${if (scene.crowded) "on" else "off"} · second camera " +
            "${if (scene.secondCamera.on) "on" else "off"} · links ${links.size}"
    }

    private fun accept(gatt: BluetoothGatt) {
        val link = Link(gatt)
        val descriptor = object : BluetoothGattDescriptor(
            BleSource.CCCD,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
        ) {
            override fun setValue(value: ByteArray?): Boolean {
                link.subscribed = value?.contentEquals(ENABLE_NOTIFICATION_VALUE) == true
                return super.setValue(value)
            }
        }
        link.data.addDescriptor(descriptor)
        val control = object : BluetoothGattCharacteristic(
            BleSource.CHR_CTRL,
            PROPERTY_WRITE,
            PERMISSION_WRITE,
        ) {
            override fun setValue(value: ByteArray?): Boolean {
                if (value != null) onControl(link, value)
                return super.setValue(value)
            }
        }
        val info = BluetoothGattCharacteristic(
            BleSource.CHR_INFO,
            BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ,
        )
        info.setValue(firmwareVersion.toByteArray())
        val service = BluetoothGattService(BleSource.SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(link.data)
        service.addCharacteristic(control)
        service.addCharacteristic(info)
        DetectorFirmwareUpdate(link).addTo(service)
        val shadow = shadowOf(gatt)
        link.app = shadow.gattCallback
        shadow.setGattCallback(AsyncCallback(link))
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(link.data)
        // The link comes up after connectGatt has returned, as on a phone.
        Thread {
            Thread.sleep(30)
            if (!powered) return@Thread
            links += link
            link.connected = true
            shadow.notifyConnection(ADDRESS)
        }.start()
    }

    private fun onControl(link: Link, value: ByteArray) {
        val command = value[0].toInt() and 0xff
        when {
            // A lone 0xA1 is both "sentinel only" and channel 161: the board takes it as the former,
            // and any other channel request takes the link back to tables.
            value.size == 1 && command == 0xA1 -> { link.sentinelOnly = true; link.sentinelSent = -1 }
            value.size == 6 && (command == 0xA2 || command == 0xA3) -> onSentinelTarget(link, command, value)
            value.size == 1 -> {
                link.sentinelOnly = false
                requestedChannel = command
            }
        }
    }

    private fun run() {
        var last = SystemClock.elapsedRealtime()
        try {
            while (true) {
                while (SystemClock.elapsedRealtime() < last + TICK_MS) Thread.sleep(5)
                val now = SystemClock.elapsedRealtime()
                val torchOn = shadowOf(
                    RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE) as CameraManager,
                ).getTorchMode(TORCH_CAMERA_ID)
                scene.advance(now, now - last, torchOn)
                last = now
                channel = requestedChannel
                if (!powered) continue
                advertise()
                val packet = tablePacket()
                for (link in links) {
                    if (link.connected && link.subscribed && !link.sentinelOnly) notify(link, packet)
                    if (link.connected && link.subscribed && link.sentinelOnly) sendSentinel(link)
                }
            }
        } catch (_: InterruptedException) {
        }
    }

    fun notify(link: Link, packet: ByteArray) {
        link.binder.execute {
            link.data.setValue(packet)
            @Suppress("DEPRECATION")
            link.app.onCharacteristicChanged(link.gatt, link.data)
        }
    }

    /**
     * Robolectric's GATT shadow answers inside the app's call; a phone answers later, on another
     * thread, and BleSource relies on that. This hands each answer to the link's thread.
     */
    private class AsyncCallback(private val link: Link) : BluetoothGattCallback() {
        private fun later(answer: BluetoothGattCallback.() -> Unit) = link.binder.execute { link.app.answer() }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
            later { onConnectionStateChange(g, status, newState) }
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = later { onMtuChanged(g, mtu, status) }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = later { onServicesDiscovered(g, status) }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
            later { onDescriptorWrite(g, d, status) }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val answer = if (status == BluetoothGatt.GATT_SUCCESS) link.writeStatus else status
            link.writeStatus = BluetoothGatt.GATT_SUCCESS
            later { onCharacteristicWrite(g, c, answer) }
        }
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            val copy = value.copyOf()
            later { onCharacteristicRead(g, c, copy, status) }
        }
    }

    /** Count, channel, then 12-byte entries; a table longer than one notification is cut. */
    private fun tablePacket(): ByteArray {
        val table = scene.table(channel)
        val out = ByteArrayOutputStream()
        out.write(table.size)
        out.write(channel)
        for ((mac, cum, rssi) in table) {
            out.write(mac)
            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(cum.toInt()).array())
            out.write(rssi)
            out.write(0)
        }
        return out.toByteArray().copyOf(minOf(out.size(), MTU_PAYLOAD))
    }

    /** Delivers the advertisement to every callback scan whose filters it matches. */
    private fun advertise() {
        val scanner = (RuntimeEnvironment.getApplication()
            .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner ?: return
        // Every advertisement carries a fixed RSSI of -50 dBm and comes once per 100 ms tick,
        // whereas a real Android scan reports the signal as received, which varies from packet to
        // packet.
        val result = ScanResult(device, ScanRecord.parseFromBytes(ADVERTISEMENT), -50, SystemClock.elapsedRealtimeNanos())
        for (scan in shadowOf(scanner).activeScans) {
            val callback: ScanCallback = scan.scanCallback() ?: continue
            if (scan.scanFilters().isNullOrEmpty() || scan.scanFilters().any { it.matches(result) }) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
    }

    private const val MTU_PAYLOAD = 244

    val ADVERTISEMENT: ByteArray = ByteArrayOutputStream().apply {
        write(byteArrayOf(2, 0x01, 0x06))
        write(NAME.length + 1)
        write(0x09)
        write(NAME.toByteArray())
        write(17)
        write(0x07)
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(BleSource.SVC.leastSignificantBits).putLong(BleSource.SVC.mostSignificantBits)
        write(uuid.array())
    }.toByteArray()

    // Sentinel mode: after the lone 0xA1 write a link gets the board's watch record, a status
    // packet (0xFD) then one event packet (0xFE, protocol 3) per event, each time the record
    // changes. The driver sets the record (`sentinel event ...`, `sentinel clear`).

    /** One thing the board's watch saw: a source on a channel, still sending (active) or gone. */
    class SentinelRecord(val id: Long, val channel: Int, val token: Long, val startSeconds: Long) {
        @Volatile var peakRssiDbm = -128
        @Volatile var active = true
        @Volatile var endSeconds = 0L
    }

    private val sentinelRecords = ArrayList<SentinelRecord>()
    @Volatile private var sentinelVersion = 0
    @Volatile private var bootElapsedMs = 0L
    @Volatile private var bootId = 0L

    private fun clearSentinel() {
        synchronized(sentinelRecords) { sentinelRecords.clear() }
        sentinelVersion++
        bootElapsedMs = SystemClock.elapsedRealtime()
        bootId = System.currentTimeMillis() / 1000
    }

    /** `event CH RSSI active|ended [TOKEN]` records a source or ends it; `clear` forgets all. */
    private fun sentinelCommand(words: List<String>): String {
        when {
            words == listOf("clear") -> clearSentinel()
            words.size in 4..5 && words[0] == "event" && words[3] in setOf("active", "ended") -> {
                val channel = words[1].toInt()
                val rssi = words[2].toInt()
                val token = words.getOrNull(4)?.let { if (it.startsWith("0x")) it.drop(2).toLong(16) else it.toLong() } ?: 0L
                val now = System.currentTimeMillis() / 1000
                synchronized(sentinelRecords) {
                    val record = sentinelRecords.lastOrNull { it.active && it.channel == channel && it.token == token }
                        ?: SentinelRecord(sentinelRecords.size + 1L, channel, token, now).also { sentinelRecords += it }
                    record.peakRssiDbm = maxOf(record.peakRssiDbm, rssi)
                    if (words[3] == "ended") {
                        record.active = false
                        record.endSeconds = now
                    }
                }
                sentinelVersion++
            }
            words.isNotEmpty() -> return "usage: sentinel event CH RSSI active|ended [TOKEN], sentinel clear"
        }
        return synchronized(sentinelRecords) {
            sentinelRecords.joinToString("\n") {
                "event ${it.id}: ch${it.channel} ${it.peakRssiDbm} dBm ${if (it.active) "active" else "ended"}" +
                    if (it.token != 0L) " token ${it.token}" else ""
            }.ifEmpty { "no sentinel events" }
        }
    }

    private fun sendSentinel(link: Link) {
        val version = sentinelVersion
        if (link.sentinelSent == version) return
        link.sentinelSent = version
        val packets = synchronized(sentinelRecords) { listOf(statusPacket()) + sentinelRecords.map(::eventPacket) }
        for (packet in packets) notify(link, packet)
    }

    private fun statusPacket(): ByteArray = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
        .put(0xFD.toByte()).put(3)
        .put((4 or 8 or 16).toByte()) // role filter, dual band, absence confirmation
        .put(1) // clock valid: the app writes the time (0xA0) on every connection
        .putInt(bootId.toInt())
        .putInt(((SystemClock.elapsedRealtime() - bootElapsedMs) / 1000).toInt())
        .put(sentinelRecords.size.toByte())
        .put(sentinelRecords.count { it.active }.toByte())
        .putShort(1000)
        .array()

    private fun eventPacket(record: SentinelRecord): ByteArray = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN)
        .put(0xFE.toByte()).put(3)
        .put(((if (record.active) 1 else 0) or 2).toByte())
        .put(record.channel.toByte())
        .putInt(record.id.toInt())
        .putInt(record.startSeconds.toInt())
        .putInt(record.endSeconds.toInt())
        .putShort(0) // peak rate: the watch keeps none
        .put(record.peakRssiDbm.toByte())
        .put(0)
        .putInt(record.token.toInt())
        .put(1) // traffic profile: uplink
        .put(1) // role filter schema
        .put(0) // evidence profile: signal only
        .put(3)
        .array()

    /**
     * 0xA2 CH TOKEN selects a recorded source: tables again, on its channel (refused for a source
     * it never saw). 0xA3 CH TOKEN confirms a source absent: refused while its event is active.
     */
    private fun onSentinelTarget(link: Link, command: Int, value: ByteArray) {
        val channel = value[1].toInt() and 0xff
        val token = ByteBuffer.wrap(value, 2, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xffffffffL
        val records = synchronized(sentinelRecords) { sentinelRecords.filter { it.channel == channel && it.token == token } }
        if (command == 0xA2 && records.isNotEmpty()) {
            link.sentinelOnly = false
            requestedChannel = channel
        } else if (command == 0xA2 || records.any { it.active }) {
            link.writeStatus = BluetoothGatt.GATT_FAILURE
        }
    }
}
