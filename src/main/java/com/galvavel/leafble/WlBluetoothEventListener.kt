/*
 * Callbacks through which WlBluetoothController reports adapter state, scanning, connection
 * progress, received data and errors, all on the main thread. closestDevice receives all nulls
 * when no allowed device is found.
 */
package com.galvavel.leafble

import android.bluetooth.BluetoothDevice
import com.galvavel.leafble.utilities.WlBleResult

interface WlBluetoothEventListener {
    fun bleOn()

    fun bleOff()

    fun scanning()

    fun stopped()

    fun closestDevice(peripheral: BluetoothDevice?, rssi: Int?, rUid: ByteArray?)

    fun nearbyDevices(devices: ArrayList<WlBleResult>)

    fun connecting()

    fun connected()

    fun notification(packet: ByteArray)

    fun readResponse(packet: ByteArray)

    fun rssiRead(rssi: Int)

    fun disconnected()

    fun error()

    fun unsupported()
}
