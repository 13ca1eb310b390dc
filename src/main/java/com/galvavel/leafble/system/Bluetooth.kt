/*
 * Wraps Android BLE scanning and one GATT connection in a singleton that reports each outcome as
 * an event on the default EventBus. setup registers it on the bus, reads the adapter and scanner
 * and listens for adapter on/off broadcasts, and teardown undoes this. Scan results go from the
 * scan callback through the bus into onScanResult and then into a per-address tracker, whose timer
 * drops stale devices and posts the strongest one plus the full batch every 300 ms. Each
 * strongest-device post advances a counter that restarts the scan. connect, discoverProfile,
 * enableNotificationsFor, reads and writes must run in that order, because the later calls find
 * only characteristics cached during service discovery.
 */
package com.galvavel.leafble.system

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import com.galvavel.leafble.BtAdapterEvent
import com.galvavel.leafble.BtBatchScanResultsEvent
import com.galvavel.leafble.BtConnectingEvent
import com.galvavel.leafble.BtConnectionEvent
import com.galvavel.leafble.BtDescriptorWriteEvent
import com.galvavel.leafble.BtNotificationEvent
import com.galvavel.leafble.BtReadEvent
import com.galvavel.leafble.BtRssiReadEvent
import com.galvavel.leafble.BtScanResultEvent
import com.galvavel.leafble.BtScanningEvent
import com.galvavel.leafble.BtServiceDiscoveryEvent
import com.galvavel.leafble.WlStatus
import com.galvavel.leafble.utilities.TayQ
import com.galvavel.leafble.utilities.WlReader

import java.util.Timer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlin.concurrent.fixedRateTimer

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

object Bluetooth{

    /**
     * Requested as soon as the link comes up, and the connected event waits for the reply to this
     * request.
     */
    val MAX_MTU: Int = 420

    private val DEFAULT_SCAN_SETTINGS: ScanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build()

    /**
     * Number of BtScanResultEvent deliveries counted before the scan is restarted. The counter
     * climbs to 33 and the next event restarts the scan, so a restart comes every 34 ticks (about
     * 10.2 s at 300 ms). Below the strict "greater than M" check, the value 3 gives a restart
     * every 4 ticks (about 1.2 s).
     */
    private val SCAN_REFRESH_MATCH: Int
        get() = if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            33
        else
            3

    /**
     * A null list is passed straight to startScan, which means the scan has no filter.
     */
    var filterList: ArrayList<ScanFilter>? = null
    var scanSettings: ScanSettings = DEFAULT_SCAN_SETTINGS

    /**
     * Adapter and scanner are set by populate and nulled by clear. A null scanner makes startScan
     * fail.
     */
    var btAdapter: BluetoothAdapter? = null
    var btLeScanner: BluetoothLeScanner? = null
    /**
     * btDevice and btGatt being non-null is what marks a connection as held for connect.
     */
    var btDevice: BluetoothDevice? = null
    var btGatt: BluetoothGatt? = null
    /**
     * Filled only by onServicesDiscovered. If the same characteristic UUID appears under two
     * listed services, the later one overwrites the earlier.
     */
    private val btGattCharacteristics: HashMap<UUID, BluetoothGattCharacteristic> = HashMap()

    private var scanRefreshCounter = 0

    private var serviceList = ArrayList<UUID>()
    private var characteristicList = ArrayList<UUID>()
    /**
     * Stops a second startScan from starting another scan and another tracker timer. Only stopScan
     * resets it.
     */
    private var fIsScanning = false

    /**
     * Must be called once before teardown, because teardown unregisters both the receiver and the
     * bus subscriber that this registers.
     */
    fun setup(context: Context, filterList: ArrayList<ScanFilter>? = null, scanSettings: ScanSettings = DEFAULT_SCAN_SETTINGS) {
        EventBus.getDefault().register(this)
        this.filterList = filterList
        this.scanSettings = scanSettings
        this.populate(context)
        BtAdapterState.register(context)
    }
    fun teardown(context: Context) {
        // A running scan and its tracker timer are stopped before the scanner is dropped.
        this.stopScan()
        this.filterList = null
        this.scanSettings = DEFAULT_SCAN_SETTINGS
        // Also drops the adapter and scanner, so a later scan needs setup or an adapter STATE_ON
        // broadcast to repopulate them.
        this.clear()
        context.unregisterReceiver(BtAdapterState)
        EventBus.getDefault().unregister(this)
    }
    fun clear() {
        this.btAdapter = null
        this.btLeScanner = null
        this.btDevice = null
        this.btGatt = null
        BtScanTracker.results.clear()
        this.btGattCharacteristics.clear()
        this.serviceList.clear()
        this.characteristicList.clear()
    }
    /**
     * Keeps the adapter and scanner, so scanning or a new connect can follow a disconnect.
     */
    fun clearDevice() {
        this.btDevice = null
        this.btGatt = null
        this.btGattCharacteristics.clear()
        this.serviceList.clear()
        this.characteristicList.clear()
    }
    fun connect(context: Context, device: BluetoothDevice) : WlStatus {
        // Only one device is handled at a time. A call while one is held closes the held client,
        // drops the held references and returns FAILED, which lets the next call proceed.
        if(this.btDevice == null && this.btGatt == null) {
            // Posts BtScanningEvent(false) and stops the tracker timer before the connect attempt
            // begins.
            this.stopScan()
            EventBus.getDefault().post(BtConnectingEvent(false))
            this.btDevice = device
            // autoConnect is false, so a direct connection is attempted. The overload that takes a
            // transport argument exists only from M onward.
            this.btGatt = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                this.btDevice!!.connectGatt(context, false, BtGattCallback)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                this.btDevice!!.connectGatt(context, false, BtGattCallback, BluetoothDevice.TRANSPORT_LE)
            } else {
                this.btDevice!!.connectGatt(context, false, BtGattCallback, BluetoothDevice.TRANSPORT_LE)
            }
            // OK means only that the request was issued. The outcome arrives in
            // BtGattCallback.onConnectionStateChange.
            return WlStatus.OK
        }
        this.btGatt?.close()
        this.clearDevice()
        return WlStatus.FAILED
    }
    fun disconnect() {
        // The STATE_DISCONNECTED callback then closes the client, clears the device state and
        // posts the event.
        this.btGatt?.disconnect()
    }
    fun startScan() : WlStatus {
        if(this.btLeScanner == null)
            return WlStatus.FAILED
        if(this.fIsScanning)
            return WlStatus.FAILED
        this.fIsScanning = true
        this.btLeScanner!!.startScan(this.filterList, this.scanSettings, BtScanCallback)
        BtScanTracker.run()
        EventBus.getDefault().post(BtScanningEvent(true))
        return WlStatus.OK
    }
    /**
     * Posts BtScanningEvent(false) even when no scan was running. During a refresh, listeners see
     * false and then true.
     */
    fun stopScan() {
        this.fIsScanning = false
        EventBus.getDefault().post(BtScanningEvent(false))
        BtScanTracker.stop()
        this.btLeScanner?.stopScan(BtScanCallback)
    }
    fun discoverProfile(svcList: ArrayList<UUID>, chrcList: ArrayList<UUID>) : WlStatus{
        if(this.btGatt == null)
            return WlStatus.FAILED
        // Copies of the caller's lists are read later in onServicesDiscovered, and clearDevice
        // empties only the copies.
        serviceList = ArrayList(svcList)
        characteristicList = ArrayList(chrcList)
        // The cache is filled and BtServiceDiscoveryEvent is posted later, in
        // onServicesDiscovered.
        this.btGatt!!.discoverServices()
        return WlStatus.OK
    }
    /**
     * Takes the gatt from the caller rather than btGatt. The characteristic must already be in the
     * cache from service discovery, otherwise the call returns FAILED.
     */
    fun enableNotificationsFor(chrcUuid: UUID, gatt: BluetoothGatt) : WlStatus {
        val chrc = this.btGattCharacteristics[chrcUuid]
        if(chrc != null) {
            gatt.setCharacteristicNotification(chrc, true)
            // Client Characteristic Configuration descriptor
            val descriptor: BluetoothGattDescriptor = chrc.getDescriptor(UUID.fromString(WlReader.CHRC_UPDATE_NOTIF_DESCR))
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            // Completion is reported by onDescriptorWrite as BtDescriptorWriteEvent.
            gatt.writeDescriptor(descriptor)
            return WlStatus.OK
        }
        return WlStatus.FAILED
    }
    /**
     * OK reports that the cached characteristic was found and the write was issued, not that the
     * remote side accepted the packet.
     */
    fun writeWithoutResponse(packet: ByteArray, chrcUuid: UUID) : WlStatus {
        if(this.btGatt != null) {
            val chrc = this.btGattCharacteristics[chrcUuid]
            if(chrc != null) {
                chrc.value = packet
                this.btGatt!!.writeCharacteristic(chrc)
                return WlStatus.OK
            }
        }
        return WlStatus.FAILED
    }
    fun requestRead(chrcUuid: UUID) : WlStatus {
        if(this.btGatt != null) {
            val chrc = this.btGattCharacteristics[chrcUuid]
            if (chrc != null) {
                // The value comes back through onCharacteristicRead as BtReadEvent.
                this.btGatt!!.readCharacteristic(chrc)
                return WlStatus.OK
            }
        }
        return WlStatus.FAILED
    }
    fun requestRssi() : WlStatus {
        if(this.btGatt != null){
            // The value comes back through onReadRemoteRssi as BtRssiReadEvent.
            this.btGatt!!.readRemoteRssi()
            return WlStatus.OK
        }
        return WlStatus.FAILED
    }

//  ###################################################
//  ################### BT Objects ####################
//  ###################################################

    private fun populate(context: Context) {
        // Runs at setup and on every adapter STATE_ON broadcast, and it posts the adapter state
        // each time.
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        this.btAdapter = bluetoothManager.adapter
        if (this.btAdapter?.isEnabled == true) {
            EventBus.getDefault().post(BtAdapterEvent(true))
        } else {
            EventBus.getDefault().post(BtAdapterEvent(false))
        }
        // The scanner is read after the state post. It is null while the adapter is off, which
        // leaves startScan failing until the next STATE_ON.
        this.btLeScanner = this.btAdapter?.bluetoothLeScanner
    }

    private fun refreshScanIfNeeded() {
        // Example with a limit of 3: counter values 0, 1 and 2 each grow by one to reach 3, and
        // the fourth event resets the counter to 0 and restarts the scan.
        if(this.scanRefreshCounter < SCAN_REFRESH_MATCH)
            this.scanRefreshCounter += 1
        else {
            this.scanRefreshCounter = 0
            this.stopScan()
            this.startScan()
        }
    }

//  ###################################################
//  ##################### SUBSCRIBERS #################
//  ###################################################
    @Subscribe
    fun onScanResult(result: ScanResult) {
        // Runs on the posting thread, which is the scan callback's thread. A reading of 0 or
        // higher is dropped.
        if (result.rssi < 0)
            BtScanTracker.add(result)
    }

    /**
     * Runs on the main thread, so the stop and start happen there rather than on the tracker's
     * timer thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtScanTrackerEvent(event: BtScanResultEvent) {
        Bluetooth.refreshScanIfNeeded()
    }

//  ###################################################
//  ################# Bluetooth Receivers #############
//  ###################################################
    private object BtAdapterState: BroadcastReceiver() {
        fun register(context: Context) {
            val filter = IntentFilter()
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            context.registerReceiver(this, filter)
        }
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // A missing extra defaults to STATE_OFF and is handled as off. Turning states
                // match no branch and are ignored.
                when (intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)) {
                    BluetoothAdapter.STATE_OFF -> {
                        // Drops the references to the scanner and the GATT client without calling
                        // close on the client.
                        Bluetooth.clear()
                        EventBus.getDefault().post(BtAdapterEvent(false))
                    }
                    BluetoothAdapter.STATE_ON -> {
                        // populate posts its own adapter event first, so listeners get the on
                        // event twice.
                        populate(context!!)
                        EventBus.getDefault().post(BtAdapterEvent(true))
                    }
                }
            }
        }
    }

//  ###################################################
//  ################## Bluetooth Callbacks ############
//  ###################################################
    /**
     * ScanCallback:
     * This class provides methods to recognize the scan results.
     */
    private object BtScanCallback: ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            // The raw ScanResult itself is the event, and Bluetooth.onScanResult receives it.
            EventBus.getDefault().post(result)
        }
    }

    /**
     * BluetoothGattCallback:
     * This class provides Bluetooth GATT callbacks.
     * These methods are invoked in response to Bluetooth LE (GATT) transactions,
     * such as receiving notification of a remote device's connection state change (connected/disconnected),
     * or the result of reading or writing a remote device descriptor.
     */
    private object BtGattCallback: BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            when (newState) {
                BluetoothGatt.STATE_CONNECTED -> {
                    gatt?.let {
                        // Asks for low-power priority, blocks the callback thread for 100 ms, then
                        // asks for the MTU. No connected event is posted here.
                        it.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER)
                        Thread.sleep(100)
                        it.requestMtu(MAX_MTU)
                    }
                }
                BluetoothGatt.STATE_DISCONNECTED -> {
                    // Closing and clearing the device here lets the next connect pass its null
                    // check.
                    gatt?.close()
                    Bluetooth.clearDevice()
                    // The second flag is true when the disconnect status is not GATT_SUCCESS.
                    EventBus.getDefault().post(BtConnectionEvent(false, status != BluetoothGatt.GATT_SUCCESS))
                }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            // The connection is reported only after the MTU exchange completes. The flag is true
            // when status is not GATT_SUCCESS, meaning the exchange failed.
            EventBus.getDefault().post(BtConnectionEvent(true, status != BluetoothGatt.GATT_SUCCESS))
        }

        /**
         * Caches a characteristic only when both its service UUID and its own UUID were listed.
         * For example, with services [A] and characteristics [x], an x found under service B is
         * skipped. Caching happens whatever the status is, and the event carries the gatt along
         * with a failure flag.
         */
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            if(gatt != null)
                for(svc in gatt.services)
                    if(serviceList.contains(svc.uuid))
                        for (chrc in svc.characteristics)
                            if(characteristicList.contains(chrc.uuid))
                                btGattCharacteristics[chrc.uuid] = chrc
            EventBus.getDefault().post(BtServiceDiscoveryEvent(gatt, status != BluetoothGatt.GATT_SUCCESS))
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)
            // The flag is true when the descriptor write did not return GATT_SUCCESS.
            EventBus.getDefault().post(BtDescriptorWriteEvent(status != BluetoothGatt.GATT_SUCCESS))
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            super.onCharacteristicChanged(gatt, characteristic)
            // Delivers each notified characteristic. Its value is read from the characteristic
            // object by the receiver.
            EventBus.getDefault().post(BtNotificationEvent(characteristic))
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicRead(gatt, characteristic, status)
            // Only the characteristic is forwarded. The read status is not part of the event.
            EventBus.getDefault().post(BtReadEvent(characteristic))
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
            super.onReadRemoteRssi(gatt, rssi, status)
            // Only the RSSI is forwarded. The read status is not part of the event.
            EventBus.getDefault().post(BtRssiReadEvent(rssi))
        }
    }

//  ###################################################
//  ################# Bluetooth Trackers ##############
//  ###################################################
    /***
     * {key:  device.address as String,
     *  value: Pair {
     *      first: ScanResult,
     *      second: Timestamp as Long
     *  }
     * }
     */
    private object BtScanTracker {
        /**
         * The timer period, in ms, for the cleanup and ranking pass.
         */
        private const val PERIOD: Long = 300
        /**
         * Age in ms after which an unseen device is dropped.
         */
        private const val EXPIRATION: Long = 1000
        /**
         * Holds the latest ScanResult and the time it was seen, keyed by device address. It is
         * written on the scan thread and read on the timer thread.
         */
        val results = ConcurrentHashMap<String, Pair<ScanResult, Long>>()
        /**
         * Holds the RSSI samples pushed for each address. getDistance uses a device's samples only
         * when it has exactly two.
         */
        val distances = ConcurrentHashMap<String, TayQ<Int>>()
        private var timer: Timer? = null
        fun add(result: ScanResult) {
            // Replacing the entry also refreshes the timestamp that cleanOut checks.
            results[result.device.address] = Pair(result, System.currentTimeMillis())
            if(!distances.containsKey(result.device.address))
                // The sample holder is created on the first sighting of an address and reused for
                // that address after that.
                distances[result.device.address] = TayQ(2)
            distances[result.device.address]!!.push(result.rssi)
        }
        fun run() {
            // The first run fires immediately and then every 300 ms on the timer's own thread.
            // startScan's flag keeps a second timer from replacing this one.
            this.timer = fixedRateTimer(period = PERIOD) {
                // Expired devices are removed before ranking, so they are never reported as
                // closest.
                cleanOut()
                getClosest()
            }
        }
        private fun cleanOut() {
            val currentTime = System.currentTimeMillis()
            for(addr in results.keys) {
                // An entry not seen for more than 1000 ms is dropped together with its RSSI
                // samples. The cleanup runs every 300 ms, so a device lingers at most about 1.3 s.
                // A key removed by clear() while this loop runs is skipped.
                val expirationTime = (results[addr] ?: continue).second + EXPIRATION
                if(expirationTime < currentTime) {
                    results.remove(addr)
                    distances.remove(addr)
                }
            }
        }
        /**
         * Ranks by averaged RSSI, where the value closest to zero wins. Ties keep the first
         * address iterated. An empty map still posts BtScanResultEvent(null, null), and that post
         * still advances the scan refresh counter.
         */
        private fun getClosest() {
            var closestResult: Triple<ScanResult, Int, ByteArray?>? = null
            val allResults = arrayListOf<Triple<ScanResult, Int, ByteArray?>>()
            for(addr in results.keys) {
                val result = (results[addr] ?: continue).first
                val distance = getDistance(addr)
                val leaf = Triple(result, distance, extractReaderUid(result))
                if(closestResult == null)
                    closestResult = leaf
                else if(leaf.second > closestResult.second)
                    closestResult = leaf
                allResults.add(leaf)
            }
            if(closestResult == null) {
                EventBus.getDefault().post(BtScanResultEvent(null, null))
            }
            else
                EventBus.getDefault().post(BtScanResultEvent(Pair(closestResult.first, closestResult.second), closestResult.third))
            EventBus.getDefault().post(BtBatchScanResultsEvent(allResults))
        }
        private fun extractReaderUid(result: ScanResult) : ByteArray? {
            val bytes = result.scanRecord?.bytes
            // Returns the eight raw bytes at positions 48 through 55, which needs a record of at
            // least 56 bytes. Shorter records give null.
            return if (bytes != null && bytes.size > 55) bytes.slice(48.. 55).toByteArray() else null
        }
        private fun getDistance(addr: String) : Int {
            // A device with fewer than two samples, or none yet while add() runs, gets -120, so it
            // ranks below nearly any device that has an average.
            var distance = -120
            val samples = distances[addr]
            if(samples != null && samples.size() == 2)
                // Example: samples -60 and -71 average to -65.5, and toInt truncates that toward
                // zero to -65.
                distance = ((samples.items[0] + samples.items[1]) / 2.0).toInt()
            return distance
        }
        fun stop() {
            // Cancelling stops later runs. A run already in progress can still post its events.
            this.timer?.cancel()
            this.timer = null
        }
    }
}
