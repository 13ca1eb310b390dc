/*
 * Drives WlBluetoothController and the Bluetooth object through Robolectric's shadow adapter,
 * scanner and GATT, and checks what the controller returns and what reaches the listener. Each
 * test binds the shared controller to one Recorder and then feeds it broadcasts, scan results or
 * GATT callbacks. It then idles the main looper so that posted events arrive before the asserts
 * run. Scan summaries come from a timer thread, so those tests poll with await. The @After method
 * stops scanning, unbinds and waits for timer threads after every test.
 */
package com.galvavel.leafble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.ParcelUuid
import com.galvavel.leafble.system.Bluetooth
import com.galvavel.leafble.utilities.WlBleResult
import com.galvavel.leafble.utilities.WlReader
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluetoothControllerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val listener = Recorder()
    private val dataUuid = UUID.fromString(WlReader.DATA_TRANSFER_CHARAC)

    /**
     * Records each listener callback by name in calls, in delivery order, so that tests can
     * compare exact sequences. Scan summaries and payloads go to their own fields and add nothing
     * to calls.
     */
    class Recorder : WlBluetoothEventListener {
        val calls = arrayListOf<String>()
        // Null until closestDevice is called; a Triple of three nulls means it was called with no
        // device.
        var closest: Triple<BluetoothDevice?, Int?, ByteArray?>? = null
        var nearby = arrayListOf<WlBleResult>()
        var packet: ByteArray? = null
        var rssi = 0
        override fun bleOn() { calls += "bleOn" }
        override fun bleOff() { calls += "bleOff" }
        override fun scanning() { calls += "scanning" }
        override fun stopped() { calls += "stopped" }
        override fun closestDevice(peripheral: BluetoothDevice?, rssi: Int?, rUid: ByteArray?) { closest = Triple(peripheral, rssi, rUid) }
        override fun nearbyDevices(devices: ArrayList<WlBleResult>) { nearby = devices }
        override fun connecting() { calls += "connecting" }
        override fun connected() { calls += "connected" }
        override fun notification(packet: ByteArray) { calls += "notification"; this.packet = packet }
        override fun readResponse(packet: ByteArray) { calls += "readResponse"; this.packet = packet }
        override fun rssiRead(rssi: Int) { calls += "rssiRead"; this.rssi = rssi }
        override fun disconnected() { calls += "disconnected" }
        override fun error() { calls += "error" }
        override fun unsupported() { calls += "unsupported" }
    }

    /**
     * Runs all tasks queued on Robolectric's paused main looper; callbacks posted there reach the
     * Recorder only after this runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until the scan tracker's timer has delivered what is awaited. */
    private fun await(done: () -> Boolean) {
        // Makes up to 40 checks with 100 ms sleeps, about four seconds, idling after each sleep so
        // the timer's posts run. The condition is checked before the first sleep, so a result that
        // has already arrived returns at once.
        repeat(40) { if (done()) return; Thread.sleep(100); idle() }
        throw AssertionError("not delivered")
    }

    private fun bind(): Recorder {
        // With the shadow adapter enabled, binding reports bleOn, which is why the call lists
        // begin with it.
        shadowOf(adapter).setEnabled(true)
        WlBluetoothController.bind(context, listener)
        idle()
        return listener
    }

    /**
     * Waits for the scan timer's last tick and idles, so that no event it posted is dropped at the end of the
     * test, which would stall EventBus's main-thread poster for the tests after it.
     */
    @After
    fun unbind() {
        WlBluetoothController.stopFinding()
        WlBluetoothController.unbind(context)
        // java.util.Timer names its threads Timer-N by default. Each join waits at most a second,
        // so a stuck timer slows teardown but never hangs it.
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }.forEach { it.join(1000) }
        idle()
    }

    /** An advertisement for the reader's name and service, its reader UID at bytes 48..55. */
    private fun scanResult(address: String, rssi: Int, rUid: ByteArray): ScanResult {
        val uuid = UUID.fromString(WlReader.BLE_CRED_SERVICE)
        // Layout: a flags structure, then a length-5 complete-local-name structure with the four
        // name bytes, then a length-17 structure of type 7 holding one 128-bit service UUID, which
        // ends at byte 27. BLE stores these UUIDs least significant byte first, so the low half is
        // written before the high half.
        val record = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN)
            .put(byteArrayOf(2, 1, 6, 5, 9) + "ETHS".toByteArray() + byteArrayOf(17, 7))
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits)
        // Bytes 27..47 stay zero, and a zero length byte ends the structures ScanRecord parses, so
        // the reader UID exists only in the raw bytes. An rUid longer than eight bytes would
        // overflow the 56-byte buffer.
        record.position(48)
        record.put(rUid)
        return ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record.array()), rssi, 0)
    }

    /**
     * Calls onScanResult on every callback registered with the shadow scanner, as if the radio had
     * heard the advertisement; with no active scan nothing is delivered.
     */
    private fun scan(result: ScanResult) =
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(0, result) }

    /** Connects through the whole chain to a reader that offers the credential service. */
    private fun connect(device: BluetoothDevice = adapter.getRemoteDevice("00:00:00:00:00:0C")): BluetoothGatt {
        // connect must return OK before btGatt is read, because the GATT the test drives is the
        // one the controller opened.
        assertEquals(WlStatus.OK, WlBluetoothController.connect(context, device))
        val gatt = Bluetooth.btGatt!!
        val characteristic = BluetoothGattCharacteristic(dataUuid,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
        characteristic.addDescriptor(BluetoothGattDescriptor(UUID.fromString(WlReader.CHRC_UPDATE_NOTIF_DESCR), BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(UUID.fromString(WlReader.BLE_CRED_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        // The shadow GATT reports only services added here, so the credential service with its
        // data characteristic and notification descriptor must exist before connect().
        shadowOf(gatt).addDiscoverableService(service)
        // Fires the shadow's connection callback; idling then lets the controller run through to
        // the connected event.
        gatt.connect()
        idle()
        return gatt
    }

    @Test
    fun adapterState() {
        assertEquals(listOf("bleOn"), bind().calls)
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        idle()
        // Finding is refused while the last broadcast state is off.
        assertEquals(WlStatus.FAILED, WlBluetoothController.startFinding())
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        idle()
        // The STATE_ON broadcast is expected to add two bleOn reports after the single bleOff.
        assertEquals(listOf("bleOn", "bleOff", "bleOn", "bleOn"), listener.calls)
        assertEquals(WlStatus.OK, WlBluetoothController.startFinding())
    }

    @Test
    fun finding() {
        bind()
        assertEquals(WlStatus.OK, WlBluetoothController.startFinding())
        val filters = shadowOf(adapter.bluetoothLeScanner).activeScans.single().scanFilters()
        assertEquals("ETHS", filters.single().deviceName)
        assertEquals(ParcelUuid.fromString(WlReader.BLE_CRED_SERVICE), filters.single().serviceUuid)
        // A second start while a scan is running is refused.
        assertEquals(WlStatus.FAILED, WlBluetoothController.startFinding())

        // Device 01 is heard twice and device 02 once. 01 is reported closest at -65, which
        // matches (-60 + -71) / 2 = -65.5 truncated toward zero. Device 02's single -50 reading
        // appears as -120 in the nearby list, so a stronger one-off reading does not win.
        val rUid = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)
        scan(scanResult("00:00:00:00:00:01", -60, rUid))
        scan(scanResult("00:00:00:00:00:01", -71, rUid))
        scan(scanResult("00:00:00:00:00:02", -50, rUid))
        await { listener.closest?.first != null && listener.nearby.size == 2 }
        assertEquals("00:00:00:00:00:01", listener.closest!!.first!!.address)
        assertEquals(-65, listener.closest!!.second)
        assertArrayEquals(rUid, listener.closest!!.third)
        assertEquals(listOf(-65, -120), listener.nearby.map { it.rssi })

        WlBluetoothController.stopFinding()
        idle()
        // The scan results changed only closest and nearby, so calls holds just the state changes.
        assertEquals(listOf("bleOn", "scanning", "stopped"), listener.calls)

        WlBluetoothController.startFinding()
        // unbind must stop an active scan by itself.
        WlBluetoothController.unbind(context)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
        // Rebinds so that the @After teardown finds the controller bound, as in the other tests.
        bind()
    }

    @Test
    fun antiPassback() {
        bind()
        val device = adapter.getRemoteDevice("00:00:00:00:00:0A")
        connect(device)
        WlBluetoothController.addToAntiPassback()
        WlBluetoothController.disconnect()
        idle()
        WlBluetoothController.startFinding()
        scan(scanResult(device.address, -40, ByteArray(8)))
        scan(scanResult(device.address, -40, ByteArray(8)))
        await { listener.nearby.isNotEmpty() }
        // With that device excluded, closestDevice is called with three nulls, yet the device
        // still appears in the nearby list.
        assertEquals(Triple(null, null, null), listener.closest)
        assertEquals(device, listener.nearby.single().peripheral)
    }

    @Test
    fun connecting() {
        bind()
        val gatt = connect()
        // connect stops any scan first, which is why stopped comes before connecting.
        assertEquals(listOf("bleOn", "stopped", "connecting", "connected"), listener.calls)
        // A second connect while connected fails, and the open GATT is expected to be closed
        // afterwards.
        assertEquals(WlStatus.FAILED, WlBluetoothController.connect(context, gatt.device))
        assertTrue(shadowOf(gatt).isClosed)
        // An MTU change with a non-success status ends in error.
        shadowOf(gatt).gattCallback.onMtuChanged(gatt, 420, 133)
        idle()
        assertEquals("error", listener.calls.last())

        connect()
        val services = arrayListOf(UUID.fromString(WlReader.BLE_CRED_SERVICE))
        assertEquals(WlStatus.OK, Bluetooth.discoverProfile(services, arrayListOf(dataUuid)))
        WlBluetoothController.disconnect()
        idle()
        assertEquals("disconnected", listener.calls.last())
        // discoverProfile leaves the caller's list unchanged.
        assertEquals(1, services.size)
    }

    @Test
    fun packets() {
        bind()
        assertEquals(WlStatus.FAILED, WlBluetoothController.writePacket(byteArrayOf(1)))
        val gatt = connect()
        assertEquals(WlStatus.OK, WlBluetoothController.writePacket(byteArrayOf(1, 2)))
        assertArrayEquals(byteArrayOf(1, 2), shadowOf(gatt).latestWrittenBytes)
        assertEquals(WlStatus.OK, Bluetooth.enableNotificationsFor(dataUuid, gatt))

        val characteristic = gatt.services.single().getCharacteristic(dataUuid)
        characteristic.value = byteArrayOf(3, 4)
        // The two-argument callback takes its payload from characteristic.value, so the value is
        // set first.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
        idle()
        assertEquals("notification", listener.calls.last())
        assertArrayEquals(byteArrayOf(3, 4), listener.packet)
    }

    @Test
    fun readAndRssi() {
        bind()
        val gatt = connect()
        // Set on the discovered characteristic before requestRead, because the shadow answers a
        // read with the characteristic's current value.
        gatt.services.single().getCharacteristic(dataUuid).value = byteArrayOf(5, 6)
        assertEquals(WlStatus.OK, Bluetooth.requestRead(dataUuid))
        shadowOf(gatt).setRssi(-55)
        assertEquals(WlStatus.OK, Bluetooth.requestRssi())
        idle()
        // Both answers are posted and arrive on idle, the read before the RSSI.
        assertEquals(listOf("readResponse", "rssiRead"), listener.calls.takeLast(2))
        assertArrayEquals(byteArrayOf(5, 6), listener.packet)
        assertEquals(-55, listener.rssi)
    }

    @Test
    fun javaWrapper() {
        shadowOf(adapter).setEnabled(true)
        // The Java wrapper's bind takes a names list that replaces the default scan name.
        WlJavaWrapper.WlBluetoothController.bind(context, listener, arrayListOf("READER"))
        assertEquals(WlStatus.OK, WlJavaWrapper.WlBluetoothController.startFinding())
        assertEquals("READER", shadowOf(adapter.bluetoothLeScanner).activeScans.single().scanFilters().single().deviceName)
        WlJavaWrapper.WlBluetoothController.stopFinding()
        idle()
        assertEquals(listOf("bleOn", "scanning", "stopped"), listener.calls)
    }
}
