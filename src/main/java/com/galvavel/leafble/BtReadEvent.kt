/*
 * Wraps a nullable GATT characteristic for a read, and null must be handled.
 */
package com.galvavel.leafble

import android.bluetooth.BluetoothGattCharacteristic

data class BtReadEvent(val characteristic: BluetoothGattCharacteristic?)
