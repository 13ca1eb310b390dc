/*
 * Wraps the Bluetooth helper as one shared object: bind registers it on the default EventBus,
 * stores a single listener and sets up scanning, and unbind reverses those steps. Commands such as
 * startFinding, connect and writePacket go straight to Bluetooth. Results come back as events,
 * handled on the main thread and passed to the listener. A connection reaches connected() only
 * after a fixed chain: connection event, profile discovery, enabling notifications, then the
 * descriptor write. Scan results are screened by an anti-passback table that hides a recently
 * marked device for a short time.
 */
package com.galvavel.leafble

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.content.Context
import android.os.ParcelUuid
import com.galvavel.leafble.system.Bluetooth
import com.galvavel.leafble.utilities.WlBleResult
import com.galvavel.leafble.utilities.WlReader
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.HashMap
import java.util.UUID

object WlBluetoothController {

    /**
     * Only one listener is held, and a later bind replaces it. While it is null after unbind,
     * every handler calls nothing.
     */
    private var listener: WlBluetoothEventListener? = null

    /**
     * Builds one ScanFilter per name, so the default list yields a single filter for ETHS. Pair
     * this with unbind, which clears the listener and unregisters from the EventBus.
     */
    fun bind(context: Context, listener: WlBluetoothEventListener,
             filterNames: ArrayList<String> = arrayListOf("ETHS")) {

        EventBus.getDefault().register(this)
        WlBluetoothController.listener = listener
        val filters = ArrayList<ScanFilter>().apply {
            filterNames.forEach { add(getEthosFilterForName(it)) }
        }
        Bluetooth.setup(context, filters)
    }

    fun unbind(context: Context) {
        // Clearing the listener first means any handler that still runs finds null and reports
        // nothing.
        listener = null
        Bluetooth.teardown(context)
        EventBus.getDefault().unregister(this)
    }

    fun startFinding(): WlStatus = Bluetooth.startScan()

    fun stopFinding() = Bluetooth.stopScan()

    fun connect(context: Context, reader: BluetoothDevice): WlStatus {
        return Bluetooth.connect(context, reader)
    }

    fun disconnect() = Bluetooth.disconnect()

    /**
     * Sends the packet to the data transfer characteristic without waiting for a write response.
     * The status returned is whatever Bluetooth reports.
     */
    fun writePacket(packet: ByteArray): WlStatus = Bluetooth.writeWithoutResponse(
        packet,
        UUID.fromString(WlReader.DATA_TRANSFER_CHARAC)
    )

    /**
     * Records the connected device, if there is one, with the current time. Its scan results are
     * then suppressed for TIMEOUT milliseconds.
     */
    fun addToAntiPassback() {
        Bluetooth.btDevice?.let { AntiPassback.add(it) }
    }

    private object AntiPassback {
        const val TIMEOUT = 6000L

        /**
         * Maps device address to the time the device was added. A repeated add only refreshes that
         * time.
         */
        val devices: HashMap<String, Long> = HashMap()

        fun add(device: BluetoothDevice) {
            devices[device.address] = System.currentTimeMillis()
        }

        /**
         * Example: a device added at t=10000 expires at 16000. A scan at 15000 or at exactly 16000
         * returns false. A scan at 16001 returns true and removes the entry. Unknown addresses are
         * allowed at once.
         */
        fun canConnect(device: BluetoothDevice): Boolean {
            return if (devices.containsKey(device.address)) {
                val expirationTime = devices[device.address]!! + TIMEOUT
                val curTime = System.currentTimeMillis()
                if (expirationTime < curTime) {
                    devices.remove(device.address)
                    true
                }
                else
                    false
            } else
                true
        }
    }

    @Suppress("DEPRECATION")
    @Deprecated(message = "internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtAdapterEvent(e: BtAdapterEvent) {
        if (e.isOn)
            listener?.bleOn()
        else
            listener?.bleOff()
    }

    @Suppress("DEPRECATION")
    @Deprecated(message = "internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtConnectingEvent(e: BtConnectingEvent) {
        listener?.connecting()
    }

    @Suppress("DEPRECATION")
    @Deprecated(message = "internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtConnectionEvent(e: BtConnectionEvent) {
        // An error stops handling here, so isConnected is never checked.
        if(e.error) {
            listener?.error()
            return
        }

        // On connect, this starts discovery of the credential service and the data transfer
        // characteristic. Only a failed start is reported here; the outcome arrives later as a
        // BtServiceDiscoveryEvent.
        if (e.isConnected) {
            val status = Bluetooth.discoverProfile(
                arrayListOf(UUID.fromString(WlReader.BLE_CRED_SERVICE)),
                arrayListOf(UUID.fromString(WlReader.DATA_TRANSFER_CHARAC))
            )
            if (status != WlStatus.OK)
                listener?.error()
        } else {
            listener?.disconnected()
        }
    }

    @Suppress("DEPRECATION")
    @Deprecated(message = "internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtServiceDiscoveryEvent(e: BtServiceDiscoveryEvent) {
        // Needs both no error and a non-null gatt, otherwise it calls error(). The return skips
        // that error call; connected() comes later, from the descriptor write event.
        if (!e.error) {
            e.gatt?.let {
                Bluetooth.enableNotificationsFor(UUID.fromString(WlReader.DATA_TRANSFER_CHARAC), it)
                return
            }
        }
        listener?.error()
    }

    @Suppress("DEPRECATION")
    @Deprecated(message = "internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtDescriptorEvent(e: BtDescriptorWriteEvent) {
        // The descriptor write ends the connection chain, and its success is the only place
        // connected() is reported.
        if (!e.error)
            listener?.connected()
        else
            listener?.error()
    }

    @Suppress("DEPRECATION")
    @Deprecated(message = "internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtNotificationEvent(e: BtNotificationEvent) {
        // A null characteristic is reported as error(). Otherwise its current value is passed on.
        e.characteristic?.let{
            listener?.notification(
                it.value
            )
            return
        }
        listener?.error()
    }

    @Suppress("DEPRECATION")
    @Deprecated(message = "internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtReadEvent(e: BtReadEvent) {
        // Same handling as notifications, but the value goes to readResponse.
        e.characteristic?.let{
            listener?.readResponse(
                it.value
            )
            return
        }
        listener?.error()
    }

    @Suppress("DEPRECATION")
    @Deprecated(message = "internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtRssiReadEvent(e: BtRssiReadEvent) {
        listener?.rssiRead(e.rssi)
    }

    @Suppress("DEPRECATION")
    @Deprecated(message = "internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtScanEvent(e: BtScanResultEvent) {
        // A result is reported only if anti-passback allows its device. A null result and a
        // blocked device both end in closestDevice(null, null, null).
        e.result?.let { result ->
            if(AntiPassback.canConnect(result.first.device))
            {
                listener?.closestDevice(
                    result.first.device,
                    result.second,
                    e.rUid
                )
                return
            }
        }
        listener?.closestDevice(
            null,
            null,
            null
        )
    }

    @Suppress("DEPRECATION")
    @Deprecated(message = "internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBatchBtScanEvent(e: BtBatchScanResultsEvent) {
        // Each batch result becomes one WlBleResult, and the list is sorted strongest signal
        // first, for example -40 before -70. Unlike single results, these pass no anti-passback
        // check.
        listener?.nearbyDevices(ArrayList(
            e.allResults.map {result ->
                arrayListOf(WlBleResult(
                    result.first.device!!,
                    result.second,
                    result.third))
            }.flatten().sortedByDescending { result -> result.rssi }
        ))
    }

    @Suppress("DEPRECATION")
    @Deprecated(message = "internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtScanningEvent(e: BtScanningEvent) {
        if(e.isScanning)
            listener?.scanning()
        else
            listener?.stopped()
    }

    /**
     * A device matches only if its advertised name equals the given name and it advertises the
     * credential service UUID.
     */
    private fun getEthosFilterForName(name: String): ScanFilter {
        return ScanFilter.Builder().setDeviceName(name).setServiceUuid(ParcelUuid.fromString(WlReader.BLE_CRED_SERVICE)).build()
    }
}
