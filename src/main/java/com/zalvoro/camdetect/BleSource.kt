/*
 * Implements a RateSource over Bluetooth LE. connect scans for a detector, opens GATT and runs a
 * chain of callbacks (MTU request, service discovery, notification subscription, firmware info
 * read, clock-sync write) until markConnectionReady sets connected, while the calling thread polls
 * for up to 8 seconds. Each CHR_DATA notification reaches onData, which either decodes sentinel
 * status and event packets or parses a table of per-MAC cumulative byte counters. Between start
 * and stop, onData scores candidates, locks one session target and adds its byte deltas to a
 * monotone total, which recordSample appends to the samples read by snapshot and instKbps.
 * scanForCamera steps the detector through Wi-Fi channels with control writes and keeps the
 * channel whose busiest MAC moved the most bytes. samplingLock and a generation counter guard
 * sampling state, sentinelLock guards sentinel data, and the samples monitor is only ever nested
 * inside samplingLock, never the reverse.
 */
package com.zalvoro.camdetect

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.exp

@SuppressLint("MissingPermission")
class BleSource(private val ctx: Context, private val preferredAddress: String? = null) : RateSource {
    /**
     * Null both when no address was given and when the given one fails normalization; connect
     * tells those two cases apart by also checking preferredAddress.
     */
    private val boundAddress = DetectorIdentity.normalizeAddress(preferredAddress)
    /**
     * May be null on a phone without Bluetooth; connect reports that case and returns false before
     * touching any other state.
     */
    private val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * The single active GATT client. Callbacks from any other BluetoothGatt instance are closed or
     * ignored by comparing against this reference.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * connected becomes true only in markConnectionReady. connecting stops further scan results
     * from starting a second connectGatt. Every callback checks acceptingConnections, and failure,
     * timeout and stop clear it so that late callbacks are dropped.
     */
    @Volatile private var connected = false
    @Volatile private var connecting = false
    @Volatile private var acceptingConnections = false
    /**
     * Set when the info read is issued. Whichever of the read callback or the 1.2 s timeout thread
     * clears it first with compareAndSet goes on to clock sync, so clock sync starts once per
     * read.
     */
    private val firmwareReadPending = AtomicBoolean(false)
    /**
     * running and samplingGeneration are changed under samplingLock. Every start and stop
     * increments the generation, so a table whose generation was read before the change is
     * discarded.
     */
    @Volatile private var running = false
    private val samplingLock = Any()
    private var samplingGeneration = 0
    // Firmware info read from CHR_INFO after connecting; selects the channel plan.
    @Volatile private var firmwareVersionValue: String? = null
    @Volatile private var firmwareChipValue: String? = null
    /**
     * Null unless onScanFailed fired during the current connect. It selects the retry delay and
     * stops the timeout text from replacing the scan-failure text.
     */
    @Volatile private var scanFailureCode: Int? = null
    /**
     * Holds both progress and failure text shown to callers; connect sets it to empty on success.
     */
    @Volatile private var lastConnectionFailure: String = "尚未开始连接"
    /**
     * True only while the clock-sync write is in flight, so the next CHR_CTRL write completion is
     * taken as that write's result.
     */
    @Volatile private var clockSyncWritePending = false
    private var verificationTargetHold = false  // 验证模式：交给 TargetFreshnessPolicy 决定是否保留已锁定目标
    /**
     * MAC handed over by scanForCamera as the busiest device on the chosen channel. It is cleared
     * when that target is released, when a sentinel target is selected, or when the scan finds no
     * channel.
     */
    private var preferredTargetMac: ByteArray? = null
    /**
     * Set by onData whenever a table declares more entries than the packet holds; only
     * scanForCamera resets it.
     */
    @Volatile var hadTruncatedPacket = false
        private set
    /**
     * Limits truncation logging to one event per 2 s of elapsedRealtime.
     */
    @Volatile private var lastTruncationLogMs = 0L
    /**
     * -128 after start until a target is locked; afterwards the RSSI byte of the locked target's
     * latest table entry.
     */
    @Volatile var lastRssi = -128; private set

    // 会话目标：选定后锁定，消失或停滞超时后释放。
    private val knownTargets = ArrayList<ByteArray>()
    private var targetMac: ByteArray? = null
    private var targetId = 0
    /**
     * Counts acquisitions since start. Each lock increments it, and releaseTarget leaves it
     * unchanged.
     */
    private var targetGeneration = 0
    /**
     * Last firmware cumulative counter seen for the locked target; the next table's delta is
     * measured from it.
     */
    @Volatile private var targetLastCum = 0L
    /**
     * elapsedRealtime of the locked target's last counter increase, also set at lock time. The
     * staleness and missing-target checks measure from it.
     */
    private var targetLastAdvanceMs = 0L
    /**
     * Running sum of target deltas since start, stored as the byte value of every sample. Every
     * delta passed in is zero or positive, so the sum never decreases.
     */
    @Volatile private var monotone = 0L
    /**
     * Sequence number for sample logs; stop reports it as the session's sample count.
     */
    private var sampleIndex = 0

    private val samples = ArrayList<Pair<Double, Long>>() // (elapsedSec, 累计单调字节)
    /**
     * Per-MAC record updated on every sampled table. lastAdvanceMs stays 0 until the counter first
     * increases, and recentBytesScore decays exponentially with ACTIVITY_SCORE_TAU_MS between
     * sightings.
     */
    private data class CandidateActivity(
        var cumBytes: Long,
        var lastAdvanceMs: Long,
        var lastSeenMs: Long,
        var recentBytesScore: Double,
    )
    /**
     * Keyed by macKey, the six MAC bytes packed into a Long, so equal MACs from different packets
     * land on one entry.
     */
    private val candidateActivity = HashMap<Long, CandidateActivity>()
    /**
     * Replaced as a whole immutable value rather than mutated, so readers on other threads see one
     * consistent snapshot.
     */
    @Volatile private var liveTelemetry = LiveTelemetry()

    /**
     * Time fields hold SystemClock.elapsedRealtime milliseconds, or 0 when unset. targetId and
     * targetGeneration are 0 while no target is locked.
     */
    data class LiveTelemetry(
        val connected: Boolean = false,
        val wifiChannel: Int = 0,
        val targetId: Int = 0,
        val targetGeneration: Int = 0,
        val targetObserved: Boolean = false,
        val targetDataElapsedMs: Long = 0L,
        val candidateCount: Int = 0,
        val rssiDbm: Int? = null,
        val rssiElapsedMs: Long = 0L,
        val sampleElapsedMs: Long = 0L,
        val tableTruncated: Boolean = false,
    )

    @Volatile private var channel = 0  // 探测器当前报告的 Wi-Fi 频道
    /**
     * Last complete parsed table as (MAC, cumulative bytes, RSSI). A truncated packet replaces it
     * with an empty list. It is written even when not sampling, which lets scanForCamera read
     * counters before start.
     */
    @Volatile private var lastTable: List<Triple<ByteArray, Long, Int>> = emptyList()

    /**
     * Latest decoded sentinel status. It is read under sentinelLock together with sentinelEvents.
     */
    @Volatile private var sentinelStatus: SentinelStatus? = null
    /**
     * Hand-off for confirmSentinelTargetAbsent: the CHR_CTRL write callback stores the status here
     * and counts down the latch.
     */
    @Volatile private var targetAbsenceWriteStatus: Int = BluetoothGatt.GATT_FAILURE
    @Volatile private var targetAbsenceWriteLatch: CountDownLatch? = null
    /**
     * Keyed by event id, so a repeated event replaces the earlier copy. Each new status clears the
     * map.
     */
    private val sentinelEvents = LinkedHashMap<Long, SentinelEvent>()
    private val sentinelLock = Any()

    private val scanCb = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // After a device is chosen, connecting stays true, so later results are ignored until
            // the attempt succeeds or fails.
            if (!acceptingConnections || connecting || connected) return
            val device = result.device
            val recordName = result.scanRecord?.deviceName
            // device.name can throw SecurityException. That case counts as no name, and the
            // scan-record name decides alone.
            val deviceName = try { device.name } catch (_: SecurityException) { null }
            val advertisedCamera = DetectorIdentity.isAdvertisedName(deviceName) ||
                DetectorIdentity.isAdvertisedName(recordName)
            // A device counts as firmware-advertised when its scan record lists the SVC service
            // UUID.
            val firmwareCamera = result.scanRecord?.serviceUuids?.contains(ParcelUuid(SVC)) == true
            if (!DetectorIdentity.acceptsCandidate(
                    boundAddress,
                    device.address,
                    advertisedCamera,
                    firmwareCamera,
                )
            ) return
            // connecting is set before stopScan, so a result delivered afterwards returns at the
            // first check instead of opening a second connection.
            connecting = true
            lastConnectionFailure = "已发现探测器，正在建立连接"
            try { adapter?.bluetoothLeScanner?.stopScan(this) } catch (_: Exception) {}
            connectTo(device)
        }
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            // Forwards each batch entry one by one; after the first accepted entry, the rest
            // return at the connecting check.
            results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
        }
        override fun onScanFailed(errorCode: Int) {
            // The stored code selects the longer retry delay. Clearing acceptingConnections below
            // ends connect's wait loop now instead of after 8 s.
            scanFailureCode = errorCode
            lastConnectionFailure = when (errorCode) {
                SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "系统无法注册蓝牙扫描"
                SCAN_FAILED_FEATURE_UNSUPPORTED -> "手机不支持当前蓝牙扫描方式"
                SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES -> "手机蓝牙扫描资源不足"
                SCAN_FAILED_SCANNING_TOO_FREQUENTLY -> "系统限制了过于频繁的蓝牙扫描"
                SCAN_FAILED_ALREADY_STARTED -> "蓝牙扫描已在运行"
                SCAN_FAILED_INTERNAL_ERROR -> "系统蓝牙扫描内部错误"
                else -> "蓝牙扫描失败（代码 $errorCode）"
            }
            acceptingConnections = false
            connecting = false
            M0Log.event("ble_scan_failed", "code" to errorCode)
        }
    }

    private val gattCb = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, st: Int, newState: Int) {
            // A callback from a stale client, or one arriving after the attempt was abandoned, has
            // its connection torn down. A callback that arrives before connectGatt has returned,
            // while gatt is still null, passes this check.
            if (!acceptingConnections || (gatt != null && g != gatt)) {
                try { g.disconnect(); g.close() } catch (_: Exception) {}
                return
            }
            M0Log.event("ble_state", "status" to st, "new_state" to newState)
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                lastConnectionFailure = "已连接，正在读取探测器服务"
                // Ask for a larger MTU so a full table fits one notification; if that request
                // cannot start, go straight to service discovery.
                if (!g.requestMtu(247) && !g.discoverServices()) {
                    lastConnectionFailure = "无法读取探测器蓝牙服务"
                    acceptingConnections = false
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // All three flags are cleared, so connect's loop exits and a later connect can
                // start over.
                connected = false; acceptingConnections = false; connecting = false
                // Keeps a more specific failure text. Only an empty text or the
                // connected-reading-services progress text is replaced by the generic disconnect
                // message with its status.
                if (lastConnectionFailure.isBlank() || lastConnectionFailure.startsWith("已连接")) {
                    lastConnectionFailure = "探测器拒绝连接或连接已断开（状态 $st）"
                }
                try { g.close() } catch (_: Exception) {}
                // Only the active client is forgotten; a stale client's disconnect leaves gatt
                // unchanged.
                if (g == gatt) gatt = null
            }
        }
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            if (!acceptingConnections || g != gatt) return
            M0Log.event("ble_mtu", "mtu" to mtu, "status" to status)
            // A failed MTU exchange still goes on to discovery, and negotiatedMtu keeps its
            // previous value.
            if (status == BluetoothGatt.GATT_SUCCESS) negotiatedMtu = mtu
            if (!g.discoverServices()) {
                lastConnectionFailure = "无法启动探测器服务发现"
                acceptingConnections = false
            }
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (!acceptingConnections || g != gatt) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                lastConnectionFailure = "读取探测器服务失败（状态 $status）"
                acceptingConnections = false
                return
            }
            val svc = g.getService(SVC)
            val ch = svc?.getCharacteristic(CHR_DATA)
            if (ch == null) {
                lastConnectionFailure = "发现的设备不是兼容的玄镜探测器"
                acceptingConnections = false
                return
            }
            // This enables delivery on the phone side only; the CCCD write below enables it on the
            // detector, and onDescriptorWrite continues the chain.
            g.setCharacteristicNotification(ch, true)
            val desc = ch.getDescriptor(CCCD) ?: run {
                lastConnectionFailure = "探测器固件缺少通知配置"
                acceptingConnections = false
                return
            }
            desc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            if (!g.writeDescriptor(desc)) {
                M0Log.event("ble_cccd_write_start_failed")
                lastConnectionFailure = "无法订阅探测器通知"
                acceptingConnections = false
            }
        }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (!acceptingConnections || g != gatt) return
            // Once subscribed, the chain reads firmware info. If that read cannot start, it goes
            // straight to clock sync.
            if (d.uuid == CCCD && status == BluetoothGatt.GATT_SUCCESS) {
                if (!requestFirmwareVersion(g)) startClockSync(g)
            } else if (d.uuid == CCCD) {
                // A failed subscription arrives with timeSyncOptional false and a non-success
                // status, so connected stays false.
                markConnectionReady(status, timeSyncOptional = false)
            }
        }
        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            // OTA writes settle writeOta's latch here and return, so they never reach the
            // clock-sync or absence handling below.
            if (acceptingConnections && g == gatt && (ch.uuid == CHR_OTA_CTRL || ch.uuid == CHR_OTA_DATA)) {
                return settleOtaWrite(status)
            }
            if (!acceptingConnections || g != gatt || ch.uuid != CHR_CTRL) return
            // The first CHR_CTRL completion after clock sync marks the connection ready whatever
            // its status.
            if (clockSyncWritePending) {
                clockSyncWritePending = false
                markConnectionReady(status, timeSyncOptional = true)
            }
            // A pending absence confirmation takes this write's status and is released.
            val latch = targetAbsenceWriteLatch
            if (latch != null) {
                targetAbsenceWriteStatus = status
                targetAbsenceWriteLatch = null
                latch.countDown()
            }
        }
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            // Only CHR_DATA notifications from the active client are parsed.
            if (!acceptingConnections || g != gatt || ch.uuid != CHR_DATA) return
            onData(ch.value)
        }
        override fun onCharacteristicRead(
            g: BluetoothGatt,
            ch: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int,
        ) {
            // Both read overloads end up in one handler. Its compareAndSet makes a second delivery
            // of the same read a no-op.
            handleFirmwareVersionRead(g, ch, value, status)
        }
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(
            g: BluetoothGatt,
            ch: BluetoothGattCharacteristic,
            status: Int,
        ) {
            handleFirmwareVersionRead(g, ch, ch.value, status)
        }
    }

    /**
     * Same as the cancellable overload with a check that never cancels.
     */
    override fun connect(): Boolean = connect { false }

    /**
     * Blocks the calling thread for up to 8 s, polling every 50 ms. Returns true only when the
     * callback chain set connected and the caller did not cancel; on any other outcome the partial
     * connection is torn down.
     */
    fun connect(isCancelled: () -> Boolean): Boolean {
        val a = adapter ?: run {
            lastConnectionFailure = "手机没有可用的蓝牙适配器"
            return false
        }
        if (!a.isEnabled) {
            lastConnectionFailure = "手机蓝牙未开启"
            return false
        }
        // Per-attempt state is reset here, so firmware info and the scan failure from an earlier
        // attempt do not carry over.
        connected = false
        connecting = false
        acceptingConnections = true
        firmwareReadPending.set(false)
        firmwareVersionValue = null
        firmwareChipValue = null
        scanFailureCode = null
        // For a bound detector the text shows the address's last five characters without colons;
        // for example "AA:BB:CC:DD:EE:FF" yields "EEFF".
        lastConnectionFailure = when {
            boundAddress != null -> "正在寻找已绑定探测器（ID ${boundAddress.takeLast(5).replace(":", "")}）"
            preferredAddress == null -> "正在扫描未绑定的玄镜探测器"
            else -> "已保存的蓝牙 ID 格式异常，请重新绑定"
        }
        val sc = a.bluetoothLeScanner ?: run {
            acceptingConnections = false
            lastConnectionFailure = "系统没有提供低功耗蓝牙扫描器"
            return false
        }
        val filters = mutableListOf<ScanFilter>()
        // An address was saved but normalization rejected it. This returns false with the format
        // message already set above, unless a missing scanner replaced it first.
        if (preferredAddress != null && boundAddress == null) {
            acceptingConnections = false
            return false
        }
        if (boundAddress != null) {
            try {
                // ScanFilter.Builder.setDeviceAddress throws IllegalArgumentException for a string
                // that is not a valid Bluetooth address.
                filters.add(ScanFilter.Builder().setDeviceAddress(boundAddress).build())
            } catch (_: IllegalArgumentException) {
                acceptingConnections = false
                M0Log.event("ble_saved_address_invalid")
                lastConnectionFailure = "已绑定的蓝牙 ID 无效，请在 APP 中重新绑定"
                return false
            }
        } else {
            // Unbound: match either the firmware device name or the service UUID.
            filters.add(ScanFilter.Builder().setDeviceName(DetectorIdentity.LEGACY_NAME).build())
            filters.add(ScanFilter.Builder().setServiceUuid(ParcelUuid(SVC)).build())
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .build()
        try {
            sc.startScan(filters, settings, scanCb)
        } catch (_: SecurityException) {
            acceptingConnections = false
            lastConnectionFailure = "蓝牙扫描权限被系统拒绝"
            M0Log.event("ble_scan_security_error")
            return false
        } catch (_: IllegalStateException) {
            acceptingConnections = false
            lastConnectionFailure = "系统蓝牙服务暂时不可用"
            M0Log.event("ble_scan_state_error")
            return false
        }
        // The loop ends on connected, on a failure that cleared acceptingConnections, on
        // cancellation, or after 8 s.
        val start = SystemClock.elapsedRealtime()
        while (!connected && acceptingConnections && !isCancelled() &&
            SystemClock.elapsedRealtime() - start < 8_000L
        ) Thread.sleep(50)
        // Stopping the scan runs on every outcome; an accepted result has usually stopped it
        // already.
        try { sc.stopScan(scanCb) } catch (_: Exception) {}
        if (connected && !isCancelled()) {
            lastConnectionFailure = ""
            return true
        }
        // Reached on failure, timeout or cancellation. It closes any half-open client, including
        // one that became connected after cancellation.
        try { gatt?.disconnect(); gatt?.close() } catch (_: Exception) {}
        gatt = null
        connected = false
        connecting = false
        acceptingConnections = false
        // Only an unbound scan that never found a device gets the no-broadcast-in-8-s text; a
        // bound search keeps its own message.
        if (scanFailureCode == null && lastConnectionFailure.startsWith("正在扫描")) {
            lastConnectionFailure = "8 秒内没有收到探测器广播"
        }
        return false
    }

    fun connectionFailureText(): String = lastConnectionFailure

    fun firmwareVersion(): String? = firmwareVersionValue
    fun firmwareChip(): String? = firmwareChipValue

    /**
     * 30 s after the system reported scanning too frequently, otherwise 5 s.
     */
    fun recommendedRetryDelayMs(): Long =
        if (scanFailureCode == ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY) 30_000L else 5_000L

    /**
     * The address is recorded before connecting, so deviceAddress reports it even if the
     * connection fails. The connection uses LE transport without autoConnect.
     */
    private fun connectTo(device: BluetoothDevice) {
        if (!acceptingConnections) return
        connectedDeviceAddress = device.address
        gatt = device.connectGatt(ctx, false, gattCb, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * Returns false when CHR_INFO is absent or the read cannot start, and the caller then starts
     * clock sync itself. Otherwise a background thread waits 1.2 s and starts clock sync if the
     * read has not answered and this client is still active.
     */
    private fun requestFirmwareVersion(bluetoothGatt: BluetoothGatt): Boolean {
        val infoCharacteristic = bluetoothGatt.getService(SVC)?.getCharacteristic(CHR_INFO)
            ?: return false
        firmwareReadPending.set(true)
        if (!bluetoothGatt.readCharacteristic(infoCharacteristic)) {
            firmwareReadPending.set(false)
            M0Log.event("firmware_version_read", "result" to "start_failed")
            return false
        }
        Thread {
            Thread.sleep(1_200L)
            if (firmwareReadPending.compareAndSet(true, false) &&
                acceptingConnections && bluetoothGatt == gatt
            ) {
                M0Log.event("firmware_version_read", "result" to "timeout")
                startClockSync(bluetoothGatt)
            }
        }.start()
        return true
    }

    private fun handleFirmwareVersionRead(
        bluetoothGatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int,
    ) {
        // Ignored unless it answers a pending CHR_INFO read on the active client.
        if (!acceptingConnections || bluetoothGatt != gatt || characteristic.uuid != CHR_INFO) return
        if (!firmwareReadPending.compareAndSet(true, false)) return
        // A failed read or an undecodable value leaves version and chip null; clock sync still
        // follows.
        val info = if (status == BluetoothGatt.GATT_SUCCESS) {
            FirmwareVersionCodec.decodeInfo(value)
        } else {
            null
        }
        firmwareVersionValue = info?.version
        firmwareChipValue = info?.chip
        M0Log.event(
            "firmware_version_read",
            "result" to if (info?.version == null) "unavailable" else "ok",
            "firmware_version" to info?.version,
            "firmware_chip" to info?.chip,
        )
        startClockSync(bluetoothGatt)
    }

    /**
     * The packet is a command byte followed by the low 32 bits of Unix seconds, least significant
     * byte first; t = 0x65000000 gives 00 00 00 65. Every failure path ends in markConnectionReady
     * with timeSyncOptional, so a missing clock sync does not block the connection.
     */
    private fun startClockSync(bluetoothGatt: BluetoothGatt) {
        val control = bluetoothGatt.getService(SVC)?.getCharacteristic(CHR_CTRL)
        val t = System.currentTimeMillis() / 1000L
        val packet = byteArrayOf(0xA0.toByte(), t.toByte(), (t shr 8).toByte(),
            (t shr 16).toByte(), (t shr 24).toByte())
        if (control == null) {
            markConnectionReady(BluetoothGatt.GATT_FAILURE, timeSyncOptional = true)
            return
        }
        control.value = packet
        control.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        clockSyncWritePending = bluetoothGatt.writeCharacteristic(control)
        if (!clockSyncWritePending) markConnectionReady(
            BluetoothGatt.GATT_FAILURE,
            timeSyncOptional = true,
        )
    }

    /**
     * With timeSyncOptional the connection counts as ready whatever the status. Without it, only
     * GATT_SUCCESS counts.
     */
    private fun markConnectionReady(status: Int, timeSyncOptional: Boolean) {
        connected = status == BluetoothGatt.GATT_SUCCESS || timeSyncOptional
        connecting = false
        M0Log.event("ble_ready", "status" to status)
    }

    private fun onData(pkt: ByteArray?) {
        // A table needs at least its count and channel bytes.
        if (pkt == null || pkt.size < 2) return
        val lead = pkt[0].toInt() and 0xff
        // The first byte is either a sentinel marker or a table's entry count.
        if (lead == SentinelProtocol.STATUS_MARKER) { parseSentinelStatus(pkt); return }
        if (lead == SentinelProtocol.EVENT_MARKER) { parseSentinelEvent(pkt); return }
        // Table packet: count byte, channel byte, then 12-byte entries
        // (6-byte MAC, u32 cumulative bytes, RSSI at offset 10).
        val declaredCount = pkt[0].toInt() and 0xff
        channel = pkt[1].toInt() and 0xff
        // For example, a 200-byte packet holds (200 - 2) / 12 = 16 whole entries, so a table
        // declaring 20 is truncated. At an MTU of 247, a notification carries up to 244 bytes,
        // room for 20 entries.
        val availableCount = (pkt.size - 2) / 12
        val count = declaredCount.coerceAtMost(availableCount)
        if (count != declaredCount) {
            // Truncated table: publish the truncation and drop the table instead of using partial data.
            val now = SystemClock.elapsedRealtime()
            hadTruncatedPacket = true
            lastTable = emptyList()
            synchronized(samplingLock) {
                if (running) {
                    // Telemetry is updated only while sampling. It reports the declared count and
                    // marks the target as unobserved.
                    liveTelemetry = liveTelemetry.copy(
                        connected = connected,
                        wifiChannel = channel,
                        targetObserved = false,
                        candidateCount = declaredCount,
                        sampleElapsedMs = now,
                        tableTruncated = true,
                    )
                }
            }
            if (now - lastTruncationLogMs >= 2_000L) {
                lastTruncationLogMs = now
                M0Log.event("ble_table_truncated", "declared_count" to declaredCount, "available_count" to availableCount, "packet_bytes" to pkt.size)
            }
            return
        }
        // The generation is read under the lock and parsing happens outside it. The lock is
        // retaken below, and the table is dropped if start or stop changed the generation in
        // between.
        val generation = synchronized(samplingLock) {
            if (running) samplingGeneration else -1
        }
        val parsed = ArrayList<Triple<ByteArray, Long, Int>>(count)
        for (i in 0 until count) {
            val o = 2 + i * 12
            // toInt sign-extends the RSSI byte, so 0xC4 reads as -60 dBm.
            parsed += Triple(pkt.copyOfRange(o, o + 6), readU32(pkt, o + 6), pkt[o + 10].toInt())
        }
        lastTable = parsed
        // Not sampling, or sampling restarted since the generation was read: the table is kept for
        // channel scans only and target state stays untouched.
        if (generation < 0) return
        synchronized(samplingLock) {
            if (!running || generation != samplingGeneration) return
            val now = SystemClock.elapsedRealtime()
            for (i in 0 until count) {
                val o = 2 + i * 12
                val key = macKey(pkt, o)
                val cum = readU32(pkt, o + 6)
                val activity = candidateActivity[key]
                // A new MAC starts with lastAdvanceMs 0, so it cannot count as fresh until a later
                // table shows its counter increase.
                if (activity == null) {
                    candidateActivity[key] = CandidateActivity(
                        cumBytes = cum,
                        lastAdvanceMs = 0L,
                        lastSeenMs = now,
                        recentBytesScore = 0.0,
                    )
                } else {
                    // Decay comes before adding. For example, a score of 10_000 last seen 800 ms
                    // ago becomes about 3_679, and then this table's delta is added.
                    activity.recentBytesScore *= exp(-((now - activity.lastSeenMs).coerceAtLeast(0L)) / ACTIVITY_SCORE_TAU_MS)
                    // A counter lower than the last value counts as a restart from zero. For
                    // example, a last value of 5_000 and a new value of 1_200 give a delta of
                    // 1_200.
                    val delta = if (cum >= activity.cumBytes) cum - activity.cumBytes else cum
                    activity.cumBytes = cum
                    activity.lastSeenMs = now
                    if (delta > 0) {
                        activity.recentBytesScore += delta.toDouble()
                        activity.lastAdvanceMs = now
                    }
                }
            }

            // 选定会话目标
            var idx = -1
            var tm = targetMac
            // Finds the locked target's row in this table, if present.
            if (tm != null) for (i in 0 until count) if (regionEq(pkt, 2 + i * 12, tm)) { idx = i; break }
            if (tm != null && idx < 0) {
                val missingForMs = now - targetLastAdvanceMs
                // A missing target is kept or released according to TargetFreshnessPolicy, which
                // uses the time since its last byte advance and the hold flag. A kept target
                // records a zero sample.
                if (TargetFreshnessPolicy.shouldKeepLockedTarget(missingForMs, verificationTargetHold)) {
                    recordSample(0L, if (verificationTargetHold) "target_missing_held" else "target_missing_grace", null, count)
                    return
                }
                releaseTarget("missing")
                tm = null
            }
            if (tm == null) {
                // No locked target: prefer the MAC found by the channel scan, otherwise take the
                // most active fresh candidate above the RSSI gate.
                val preferred = preferredTargetMac
                // The preferred MAC gets the lock only if it passes the same RSSI and freshness
                // tests as any other candidate; otherwise general selection runs.
                if (preferred != null) for (i in 0 until count) {
                    val o = 2 + i * 12
                    val rssi = pkt[o + 10].toInt()
                    val activity = candidateActivity[macKey(pkt, o)]
                    val moving = activity != null && activity.lastAdvanceMs > 0L &&
                        TargetFreshnessPolicy.isCandidateFresh(now - activity.lastAdvanceMs) &&
                        activityScoreAt(activity, now) > 0.0
                    if (rssi >= RSSI_GATE && moving && regionEq(pkt, o, preferred)) { idx = i; break }
                }
                if (idx < 0) {
                    var bestRate = -1.0
                    var bestRssi = Int.MIN_VALUE
                    for (i in 0 until count) {
                        val o = 2 + i * 12
                        val rssi = pkt[o + 10].toInt()
                        val activity = candidateActivity[macKey(pkt, o)]
                        val rate = activity?.let { activityScoreAt(it, now) } ?: 0.0
                        val fresh = activity != null && activity.lastAdvanceMs > 0L &&
                            TargetFreshnessPolicy.isCandidateFresh(now - activity.lastAdvanceMs) && rate > 0.0
                        // The highest decayed score wins, and ties go to the stronger RSSI. For
                        // example, two scores of 3_000 at -70 and -60 dBm pick the -60 one, and
                        // any entry below -75 dBm is skipped.
                        if (rssi >= RSSI_GATE && fresh && (rate > bestRate || (rate == bestRate && rssi > bestRssi))) {
                            idx = i
                            bestRate = rate
                            bestRssi = rssi
                        }
                    }
                }
                // With no qualifying candidate, a zero sample is recorded and no target is locked.
                if (idx < 0) { recordSample(0L, "no_target", null, count); return }
                val o = 2 + idx * 12
                val mac = pkt.copyOfRange(o, o + 6)
                targetMac = mac
                targetId = sessionTargetId(mac)
                targetLastCum = readU32(pkt, o + 6)
                targetLastAdvanceMs = now
                lastRssi = pkt[o + 10].toInt()
                // Each acquisition gets a new generation, even when the same MAC, and so the same
                // id, is reacquired.
                targetGeneration++
                M0Log.event(
                    "target_acquired", "target_id" to targetId,
                    "target_generation" to targetGeneration, "wifi_channel" to channel,
                    "rssi_dbm" to lastRssi, "candidate_count" to count,
                )
                recordSample(0L, "target_baseline", targetLastCum, count)
                return  // baseline only; never import pre-lock cumulative bytes
            }
            val o = 2 + idx * 12
            val cum = readU32(pkt, o + 6)
            lastRssi = pkt[o + 10].toInt()
            // The same restart rule applies as for candidates: a counter below targetLastCum
            // yields the new value as the delta.
            val delta = if (cum >= targetLastCum) cum - targetLastCum else cum
            targetLastCum = cum
            // A zero delta releases the target once the policy no longer keeps it, measured from
            // its last advance.
            if (delta > 0) targetLastAdvanceMs = now
            else if (!TargetFreshnessPolicy.shouldKeepLockedTarget(
                    now - targetLastAdvanceMs,
                    verificationTargetHold,
                )
            ) {
                releaseTarget("stale_bytes")
                recordSample(0L, "target_stale", null, count)
                return
            }
            recordSample(delta, "target_sample", cum, count)
        }
    }

    private fun parseSentinelStatus(pkt: ByteArray) {
        // Undecodable packets are ignored. A new status clears the events, so sentinelHistory only
        // gathers events that arrive after the latest status.
        val s = SentinelProtocol.decodeStatus(pkt) ?: return
        val status = SentinelStatus(
            protocolVersion = s.protocolVersion,
            clockValid = s.clockValid,
            bootId = s.bootId,
            uptimeSeconds = s.uptimeSeconds,
            eventCount = s.eventCount,
            activeCount = s.activeCount,
            scanCycleMs = s.scanCycleMs,
            roleFilterEnabled = s.roleFilterEnabled,
            dualBandEnabled = s.dualBandEnabled,
            absenceConfirmationEnabled = s.absenceConfirmationEnabled,
        )
        synchronized(sentinelLock) {
            sentinelStatus = status
            sentinelEvents.clear()
        }
        M0Log.event(
            "sentinel_status", "event_count" to status.eventCount,
            "active_count" to status.activeCount,
            "clock_valid" to status.clockValid,
            "role_filter" to status.roleFilterEnabled,
            "dual_band" to status.dualBandEnabled,
            "absence_confirmation" to status.absenceConfirmationEnabled,
        )
    }

    private fun parseSentinelEvent(pkt: ByteArray) {
        val decoded = SentinelProtocol.decodeEvent(pkt) ?: return
        val event = SentinelEvent(
            protocolVersion = decoded.protocolVersion,
            id = decoded.id,
            active = decoded.active,
            clockValid = decoded.clockValid,
            interrupted = decoded.interrupted,
            channel = decoded.channel,
            startSeconds = decoded.startSeconds,
            endSeconds = decoded.endSeconds,
            peakKbps = decoded.peakKbps,
            peakRssiDbm = decoded.peakRssiDbm,
            sourceToken = decoded.sourceToken,
            trafficProfile = decoded.trafficProfile,
            roleFilterSchema = decoded.roleFilterSchema,
            evidenceProfile = decoded.evidenceProfile,
        )
        // Stored under the event's id; an event with the same id replaces the earlier one.
        synchronized(sentinelLock) { sentinelEvents[event.id] = event }
    }

    /**
     * Polls every 50 ms for up to waitMs and returns as soon as the event count reaches the
     * status's eventCount. At the deadline it returns whatever has arrived, possibly with a null
     * status. For example, eventCount 3 with events 1 and 2 received waits, then returns [2, 1],
     * highest id first.
     */
    fun sentinelHistory(waitMs: Long = 5_000L): Pair<SentinelStatus?, List<SentinelEvent>> {
        val deadline = SystemClock.elapsedRealtime() + waitMs
        // Wait until every event announced by the latest status has arrived, or until the deadline.
        while (SystemClock.elapsedRealtime() < deadline) {
            synchronized(sentinelLock) {
                sentinelStatus?.let { status ->
                    if (sentinelEvents.size >= status.eventCount) {
                        return status to sentinelEvents.values.sortedByDescending { it.id }
                    }
                }
            }
            Thread.sleep(50L)
        }
        return synchronized(sentinelLock) {
            sentinelStatus to sentinelEvents.values.sortedByDescending { it.id }
        }
    }

    data class SentinelEvent(
        val protocolVersion: Int,
        val id: Long,
        val active: Boolean,
        val clockValid: Boolean,
        val interrupted: Boolean,
        val channel: Int,
        val startSeconds: Long,
        val endSeconds: Long,
        val peakKbps: Int,
        val peakRssiDbm: Int,
        val sourceToken: Long?,
        val trafficProfile: Int = 0,
        val roleFilterSchema: Int = 0,
        val evidenceProfile: Int = 0,
    )

    data class SentinelStatus(
        val protocolVersion: Int,
        val clockValid: Boolean,
        val bootId: Long,
        val uptimeSeconds: Long,
        val eventCount: Int,
        val activeCount: Int,
        val scanCycleMs: Int,
        val roleFilterEnabled: Boolean = false,
        val dualBandEnabled: Boolean = false,
        val absenceConfirmationEnabled: Boolean = false,
    )

    /**
     * Address of the last device passed to connectTo; disconnecting does not clear it.
     */
    @Volatile private var connectedDeviceAddress: String? = null
    fun deviceAddress(): String? = connectedDeviceAddress

    // Firmware update: the MTU from onMtuChanged sizes the OTA chunks, and writeOta sends
    // one OTA write (begin or end on CHR_OTA_CTRL, a chunk on CHR_OTA_DATA) and waits for its response.
    @Volatile private var negotiatedMtu = 23
    @Volatile private var otaWriteLatch: CountDownLatch? = null
    @Volatile private var otaWriteStatus = BluetoothGatt.GATT_FAILURE

    fun negotiatedMtu(): Int = negotiatedMtu

    /**
     * Runs one write at a time. Returns true only when the write was queued, its callback arrived
     * within waitMs and it reported GATT_SUCCESS. The latch is cleared after waiting, so a late
     * callback counts down nothing.
     */
    fun writeOta(characteristic: UUID, payload: ByteArray, waitMs: Long = 5_000L): Boolean {
        val g = gatt ?: return false
        if (!connected || !acceptingConnections) return false
        val target = g.getService(SVC)?.getCharacteristic(characteristic) ?: return false
        val latch = CountDownLatch(1)
        otaWriteStatus = BluetoothGatt.GATT_FAILURE
        otaWriteLatch = latch
        target.value = payload
        target.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        val done = g.writeCharacteristic(target) && latch.await(waitMs, TimeUnit.MILLISECONDS)
        otaWriteLatch = null
        return done && otaWriteStatus == BluetoothGatt.GATT_SUCCESS
    }

    private fun settleOtaWrite(status: Int) {
        // The status is stored before the countdown, so writeOta reads the status of the write
        // that released it.
        otaWriteStatus = status
        otaWriteLatch?.countDown()
    }

    /**
     * Sends a one-byte command to CHR_CTRL and returns whether the write was queued; completion is
     * not awaited.
     */
    fun enableSentinelOnlyNotifications(): Boolean {
        val g = gatt ?: return false
        if (!connected || !acceptingConnections) return false
        val ctrl = g.getService(SVC)?.getCharacteristic(CHR_CTRL) ?: return false
        ctrl.value = byteArrayOf(0xA1.toByte())
        ctrl.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        return g.writeCharacteristic(ctrl)
    }

    /**
     * Called only from onData inside samplingLock. It keeps knownTargets and targetGeneration, and
     * drops preferredTargetMac when that is the released MAC, so the same device is not preferred
     * again.
     */
    private fun releaseTarget(reason: String) {
        M0Log.event(
            "target_released", "target_id" to targetId,
            "target_generation" to targetGeneration, "reason" to reason,
        )
        targetMac?.let { mac ->
            if (preferredTargetMac?.contentEquals(mac) == true) preferredTargetMac = null
        }
        targetMac = null
        targetId = 0
        targetLastCum = 0
        targetLastAdvanceMs = 0L
    }

    private fun recordSample(delta: Long, reason: String, firmwareCum: Long?, candidateCount: Int) {
        // Every path adds a sample, even with a zero delta, so elapsed time keeps advancing in the
        // series.
        monotone += delta
        val now = SystemClock.elapsedRealtime()
        // Times are stored in seconds as doubles, the unit instKbps works in.
        synchronized(samples) { samples.add(Pair(now / 1_000.0, monotone)) }
        val previous = liveTelemetry
        val hasTarget = targetMac != null
        // The RSSI timestamp advances on a fresh reading: a byte advance or the lock baseline.
        val hasReading = hasTarget && firmwareCum != null && (delta > 0L || reason == "target_baseline")
        liveTelemetry = LiveTelemetry(
            connected = connected,
            wifiChannel = channel,
            targetId = if (hasTarget) targetId else 0,
            targetGeneration = if (hasTarget) targetGeneration else 0,
            targetObserved = hasTarget && firmwareCum != null,
            targetDataElapsedMs = if (hasTarget) targetLastAdvanceMs else 0L,
            candidateCount = candidateCount,
            rssiDbm = if (hasTarget) lastRssi else null,
            rssiElapsedMs = if (hasReading) now else if (hasTarget) previous.rssiElapsedMs else 0L,
            sampleElapsedMs = now,
            tableTruncated = false,
        )
        val seq = sampleIndex++
        M0Log.sample(
            now, seq, channel, if (hasTarget) targetId else 0,
            if (hasTarget) targetGeneration else 0, candidateCount, firmwareCum, delta,
            monotone, if (hasTarget) lastRssi else null, reason,
        )
    }

    override fun start() {
        // Everything changes under one lock, so onData sees either the old session or the new one.
        // The old hold flag is returned so it can be logged outside the lock.
        val released = synchronized(samplingLock) {
            samplingGeneration += 1
            synchronized(samples) { samples.clear() }
            val metadata = verificationTargetHold
            verificationTargetHold = false
            targetMac = null
            targetId = 0
            targetLastCum = 0
            targetLastAdvanceMs = 0L
            monotone = 0L
            sampleIndex = 0
            targetGeneration = 0
            lastRssi = -128
            knownTargets.clear()
            candidateActivity.clear()
            // Connection state and channel carry over from before start; all target fields start
            // empty.
            liveTelemetry = LiveTelemetry(connected = connected, wifiChannel = channel)
            running = true
            metadata
        }
        if (released) M0Log.event(
            "verification_target_hold",
            "enabled" to false,
            "reason" to "sampling_start",
        )
        M0Log.event("sampling_start", "wifi_channel" to channel)
    }

    override fun stop() {
        // Cleared first, so GATT callbacks arriving during teardown are dropped.
        acceptingConnections = false
        val (count, released) = synchronized(samplingLock) {
            running = false
            samplingGeneration += 1
            val metadata = verificationTargetHold
            verificationTargetHold = false
            // The sample list is kept, so snapshot still returns the finished session after stop.
            liveTelemetry = liveTelemetry.copy(connected = false, targetObserved = false, targetDataElapsedMs = 0L)
            sampleIndex to metadata
        }
        if (released) M0Log.event(
            "verification_target_hold",
            "enabled" to false,
            "reason" to "sampling_stop",
        )
        // The client is closed after the lock is released, so samplingLock is not held across the
        // GATT calls.
        try { gatt?.disconnect(); gatt?.close() } catch (_: Exception) {}
        gatt = null; connected = false; connecting = false
        M0Log.event("sampling_stop", "sample_count" to count)
    }

    // The hold flag is passed to TargetFreshnessPolicy when deciding whether to keep a locked target.
    fun setVerificationTargetHold(enabled: Boolean) {
        // The values are captured under the lock so that the log below can run outside it.
        data class HoldLog(val targetId: Int, val targetGeneration: Int, val running: Boolean)

        val log = synchronized(samplingLock) {
            /**
             * Only a real change is logged; start and stop both clear the flag again.
             */
            if (verificationTargetHold != enabled) {
                verificationTargetHold = enabled
                HoldLog(targetId, targetGeneration, running)
            } else null
        }
        log?.let {
            M0Log.event(
                "verification_target_hold",
                "enabled" to enabled,
                "target_id" to it.targetId,
                "target_generation" to it.targetGeneration,
                "sampling_running" to it.running,
                "reason" to "explicit",
            )
        }
    }

    /**
     * Returns a copy, so the caller can iterate it while onData keeps appending.
     */
    override fun snapshot(): List<Pair<Double, Long>> = synchronized(samples) { ArrayList(samples) }

    /**
     * connected and channel are overlaid from the live fields, because stored telemetry can lag a
     * disconnect or a channel change.
     */
    fun telemetry(): LiveTelemetry = liveTelemetry.copy(
        connected = connected,
        wifiChannel = channel,
    )

    override fun instKbps(): Double {
        var result = 0.0
        synchronized(samples) {
            var n = samples.size
            // Fewer than two samples give 0.
            if (n < 2) return@synchronized
            val (t1, b1) = samples[n - 1]
            // Steps back to the oldest sample less than 1 s before the newest. For example,
            // samples (10.0, 0), (10.5, 5_000) and (11.2, 12_000) use 10.5 to 11.2: 7_000 × 8 /
            // 0.7 / 1000 = 80 kbps.
            while (n > 0 && t1 - samples[n - 1].first < 1.0) n--
            val (t0, b0) = samples[n]
            val dt = t1 - t0
            // Spans of 0.05 s or less yield 0 instead of a huge rate.
            if (dt > 0.05) result = (b1 - b0) * 8.0 / dt / 1000.0
        }
        return result
    }

    // 向导扫描：逐频道停留 dwellMs，取表中累计字节增量最大的设备作为该频道速率。preferredChannel 先试，
    // 速率 ≥100 kbps 直接复用；否则最佳速率 ≥30 kbps 时切到该频道并返回，失败返回 -1。
    // onProgress(ch, topKbps) 报告每个频道的结果。
    fun scanForCamera(dwellMs: Long, preferredChannel: Int? = null,
                      isCancelled: () -> Boolean = { false },
                      onProgress: (Int, Double) -> Unit): Int {
        // Reset per scan, so callers can check afterwards whether this scan saw a truncated table.
        hadTruncatedPacket = false
        // The channel order depends on the firmware chip and version read during connect.
        var order = WifiChannelPlan.channelsForFirmware(firmwareChipValue, firmwareVersionValue)
        if (preferredChannel != null && preferredChannel in order) {
            order = listOf(preferredChannel) + order.filter { it != preferredChannel }
        }
        var best = -1; var bestKbps = 0.0; var bestMac: ByteArray? = null
        for ((i, ch) in order.withIndex()) {
            if (isCancelled()) return -1
            if (!setChannel(ch)) {
                onProgress(ch, 0.0); M0Log.event("channel_request_failed", "wifi_channel" to ch); continue
            }
            // The first, preferred channel gets 4 s to confirm the switch; every other channel
            // gets 700 ms.
            val deadline = SystemClock.elapsedRealtime() +
                if (i == 0 && preferredChannel == ch) 4_000L else 700L
            while (channel != ch && !isCancelled() &&
                SystemClock.elapsedRealtime() < deadline
            ) Thread.sleep(20)
            if (isCancelled()) return -1
            if (channel != ch) {
                onProgress(ch, 0.0)
                M0Log.event("channel_confirm_timeout", "wifi_channel" to ch)
                continue
            }
            // Baseline table taken after the channel is confirmed, so the counters come from this
            // channel's dwell. A MAC missing from it (new during the dwell, or the baseline was a
            // dropped table) takes the first counter that a table of the dwell shows for it.
            val before = ArrayList(lastTable)
            // Dwells in 20 ms steps; a dwellMs under 20 gives no steps at all.
            repeat((dwellMs / 20).toInt()) {
                Thread.sleep(20)
                for (e in lastTable) if (before.none { it.first.contentEquals(e.first) }) before += e
            }
            if (isCancelled()) return -1
            var topMac: ByteArray? = null; var topDelta = 0L
            for ((mac, cum, _) in lastTable) {
                var b = -1L
                for ((bm, bc, _) in before) if (bm.contentEquals(mac)) { b = bc; break }
                // A MAC first seen in the last table has no baseline and is not scored.
                if (b < 0) continue
                // The restart rule again: a counter that went down counts as its new value.
                val d = if (cum >= b) cum - b else cum
                if (topMac == null || topDelta < d) { topDelta = d; topMac = mac }
            }
            // Rate of the busiest MAC over the dwell. For example, 25_000 bytes over a 2_000 ms
            // dwell give 25_000 × 8 / 2 / 1000 = 100 kbps.
            val topKbps = topDelta * 8.0 / (dwellMs / 1000.0) / 1000.0
            onProgress(ch, topKbps)
            M0Log.event("channel_scan", "wifi_channel" to ch, "top_kbps" to topKbps)
            if (i == 0 && preferredChannel == ch && topKbps >= REUSE_CHANNEL_KBPS) {
                // The preferred channel, tried first, is reused at once only at or above 100 kbps.
                preferredTargetMac = topMac?.copyOf()
                M0Log.event("channel_reused", "wifi_channel" to ch, "top_kbps" to topKbps)
                return ch
            }
            // A strict comparison, so ties keep the earlier channel and a 0 kbps channel is never
            // chosen.
            if (topKbps > bestKbps) {
                best = ch; bestKbps = topKbps; bestMac = topMac?.copyOf()
            }
        }
        // The winner must reach MIN_VIDEO_KBPS. Its busiest MAC becomes the preferred target, and
        // the switch must be confirmed within 500 ms, or -1 is returned.
        if (best > 0 && bestKbps >= MIN_VIDEO_KBPS) {
            preferredTargetMac = bestMac
            if (!setChannel(best)) return -1
            val confirmDeadline = SystemClock.elapsedRealtime() + 500L
            while (channel != best && !isCancelled() && SystemClock.elapsedRealtime() < confirmDeadline) {
                Thread.sleep(20)
            }
            if (!isCancelled() && channel == best) return best
        } else {
            preferredTargetMac = null
            setChannel(1)                  // 失败时不停留在末频道
        }
        return -1
    }

    /**
     * Number of channels scanForCamera will visit for the current firmware info.
     */
    fun scanChannelCount(): Int = WifiChannelPlan.channelsForFirmware(
        firmwareChipValue,
        firmwareVersionValue,
    ).size

    /**
     * The channel goes out as a single byte, so only its low byte reaches the detector. Returns
     * whether the write was queued.
     */
    fun setChannel(ch: Int): Boolean =
        writeControl(byteArrayOf(ch.toByte()), "channel_request", "wifi_channel" to ch)

    fun selectSentinelTarget(ch: Int, sourceToken: Long): Boolean {
        // targetSelectionCommand throws IllegalArgumentException on input it cannot encode; that
        // case returns false without a write.
        val command = try {
            SentinelProtocol.targetSelectionCommand(ch, sourceToken)
        } catch (_: IllegalArgumentException) {
            return false
        }
        // The channel-scan preference is dropped, so it cannot override the sentinel target.
        preferredTargetMac = null
        return writeControl(
            command,
            "sentinel_target_request",
            "wifi_channel" to ch,
            "target_token_suffix" to (sourceToken and 0xffff),
        )
    }

    // Asks the firmware to confirm that the sentinel target is absent. Returns true only when the
    // control write completes with GATT success within waitMs.
    fun confirmSentinelTargetAbsent(ch: Int, sourceToken: Long, waitMs: Long = 1_200L): Boolean {
        // Supported when the sentinel status advertises it, otherwise decided by firmware version.
        val sentinelReportedFirmware = synchronized(sentinelLock) {
            sentinelStatus?.absenceConfirmationEnabled == true
        }
        // Without the status flag, a missing firmware version is compared as an empty string.
        val supported = sentinelReportedFirmware ||
            ReleaseVersion.compare(firmwareVersionValue ?: "", "0.11.7") >= 0
        if (!supported) {
            M0Log.event(
                "sentinel_target_absence_request",
                "wifi_channel" to ch,
                "target_token_suffix" to (sourceToken and 0xffff),
                "result" to "unsupported_firmware",
            )
            return false
        }
        val command = try {
            SentinelProtocol.targetAbsenceCommand(ch, sourceToken)
        } catch (_: IllegalArgumentException) {
            return false
        }
        // The latch is published before the write, so a completion arriving at once still finds
        // it.
        val latch = CountDownLatch(1)
        targetAbsenceWriteStatus = BluetoothGatt.GATT_FAILURE
        targetAbsenceWriteLatch = latch
        val tokenSuffix = sourceToken and 0xffff
        if (!writeControl(
                command,
                "sentinel_target_absence_write",
                "wifi_channel" to ch,
                "target_token_suffix" to tokenSuffix,
            )
        ) {
            // Identity comparison ensures that only this call's own latch is cleared and a newer
            // request's is left alone.
            if (targetAbsenceWriteLatch === latch) targetAbsenceWriteLatch = null
            return false
        }
        // The wait is bounded by waitMs, 1.2 s by default. A timeout logs completed false and
        // returns false.
        val completed = latch.await(waitMs, TimeUnit.MILLISECONDS)
        val confirmed = completed && targetAbsenceWriteStatus == BluetoothGatt.GATT_SUCCESS
        M0Log.event(
            "sentinel_target_absence_request",
            "wifi_channel" to ch,
            "target_token_suffix" to tokenSuffix,
            "completed" to completed,
            "gatt_status" to targetAbsenceWriteStatus,
            "confirmed" to confirmed,
        )
        if (targetAbsenceWriteLatch === latch) targetAbsenceWriteLatch = null
        return confirmed
    }

    /**
     * Shared path for CHR_CTRL commands. It returns false with no write when not connected, and
     * otherwise whether the write was queued, logging that result with the caller's fields.
     */
    private fun writeControl(payload: ByteArray, logName: String, vararg fields: Pair<String, Any?>): Boolean {
        val g = gatt ?: return false
        if (!connected || !acceptingConnections) return false
        val ctrl = g.getService(SVC)?.getCharacteristic(CHR_CTRL) ?: return false
        ctrl.value = payload
        ctrl.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        val accepted = g.writeCharacteristic(ctrl)
        M0Log.event(logName, *fields, "accepted" to accepted)
        return accepted
    }

    /**
     * Ids are 1-based per session. For example, MAC A gets 1, MAC B gets 2, and A again gets 1.
     */
    private fun sessionTargetId(mac: ByteArray): Int {
        val i = knownTargets.indexOfFirst { it.contentEquals(mac) }
        if (i >= 0) return i + 1
        knownTargets.add(mac.copyOf())
        return knownTargets.size
    }
    /**
     * Compares six bytes of the packet at off with a stored MAC without copying the region.
     */
    private fun regionEq(a: ByteArray, off: Int, mac: ByteArray) =
        (0 until 6).all { a[off + it] == mac[it] }
    /**
     * Packs the six bytes in order; for example, 00 11 22 33 44 55 becomes 0x001122334455.
     */
    private fun macKey(a: ByteArray, off: Int): Long {
        var v = 0L; for (i in 0 until 6) v = (v shl 8) or (a[off + i].toLong() and 0xFF); return v
    }
    /**
     * Little-endian unsigned 32-bit value; for example, bytes 10 27 00 00 read as 10_000.
     */
    private fun readU32(a: ByteArray, off: Int) =
        (a[off].toLong() and 0xFF) or ((a[off + 1].toLong() and 0xFF) shl 8) or
        ((a[off + 2].toLong() and 0xFF) shl 16) or ((a[off + 3].toLong() and 0xFF) shl 24)

    /**
     * Decays the stored score up to nowMs without changing it. On the packet that just updated
     * lastSeenMs, the age is 0 and the score is returned as is.
     */
    private fun activityScoreAt(activity: CandidateActivity, nowMs: Long): Double {
        val age = (nowMs - activity.lastSeenMs).coerceAtLeast(0L)
        return activity.recentBytesScore * exp(-age / ACTIVITY_SCORE_TAU_MS)
    }

    override fun getInfo() = "BLE Zalvoro"

    companion object {
        /**
         * SVC holds every characteristic below; connect's unbound scan filter and the
         * firmware-advertised check also match on it.
         */
        val SVC: UUID = UUID.fromString("6e790000-6a69-0000-0080-0000805f1f9b")
        val CHR_DATA: UUID = UUID.fromString("6e790001-6a69-0000-0080-0000805f1f9b")
        val CHR_CTRL: UUID = UUID.fromString("6e790002-6a69-0000-0080-0000805f1f9b")
        val CHR_INFO: UUID = UUID.fromString("6e790003-6a69-0000-0080-0000805f1f9b")
        val CHR_OTA_CTRL: UUID = UUID.fromString("6e790004-6a69-0000-0080-0000805f1f9b")
        val CHR_OTA_DATA: UUID = UUID.fromString("6e790005-6a69-0000-0080-0000805f1f9b")
        /**
         * Standard Client Characteristic Configuration descriptor, written to turn on
         * notifications.
         */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val DEV_NAME = "Zalvoro"
        /**
         * Minimum RSSI in dBm for a table entry to become the session target.
         */
        const val RSSI_GATE = -75
        /**
         * Time constant of the score decay: each 800 ms without a sighting scales the score by
         * e⁻¹.
         */
        const val ACTIVITY_SCORE_TAU_MS = 800.0
        /**
         * Minimum busiest-MAC rate for scanForCamera to switch to its best channel.
         */
        const val MIN_VIDEO_KBPS = 30.0
        /**
         * Rate at or above which the preferred channel, tried first, is kept without scanning the
         * rest.
         */
        const val REUSE_CHANNEL_KBPS = 100.0
    }
}
