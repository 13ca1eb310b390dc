/*
 * Pairs a nullable BluetoothGatt handle with an error flag for service discovery.
 */
package com.galvavel.leafble

import android.bluetooth.BluetoothGatt

data class BtServiceDiscoveryEvent(val gatt: BluetoothGatt?, val error: Boolean)
