/*
 * Wraps a nullable GATT characteristic, so consumers must handle the null case.
 */
package com.galvavel.leafble

import android.bluetooth.BluetoothGattCharacteristic

data class BtNotificationEvent(val characteristic: BluetoothGattCharacteristic?)
