/*
 * Holds a scanned BLE device with its signal strength and an optional identifier. equals and
 * hashCode are overridden so that rUid compares by content instead of array identity. A null rUid
 * equals only another null and hashes to 0.
 */
package com.galvavel.leafble.utilities

import android.bluetooth.BluetoothDevice

data class WlBleResult(val peripheral: BluetoothDevice, val rssi: Int, val rUid: ByteArray?) {
    override fun hashCode(): Int {
        var result = peripheral.hashCode()
        result = 31 * result + rssi
        result = 31 * result + (rUid?.contentHashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as WlBleResult

        if (peripheral != other.peripheral) return false
        if (rssi != other.rssi) return false
        if (!rUid.contentEquals(other.rUid)) return false

        return true
    }
}
