/*
 * Opens the system prompt to turn on Bluetooth. The answer comes back to the activity's
 * onActivityResult with request code 96.
 */
package com.galvavel.leafble.system

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent

object BtEnable {
    val REQUEST_ENABLE_BT = 96
    fun ask(fromActivity: Activity){
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        fromActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
    }
}
