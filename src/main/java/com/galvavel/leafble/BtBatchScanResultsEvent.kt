/*
 * Holds a mutable list pairing each BLE ScanResult with an Int and nullable bytes.
 */
package com.galvavel.leafble

import android.bluetooth.le.ScanResult

import java.util.ArrayList

data class BtBatchScanResultsEvent(val allResults: ArrayList<Triple<ScanResult, Int, ByteArray?>>)
