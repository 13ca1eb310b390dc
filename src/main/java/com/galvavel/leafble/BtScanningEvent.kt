/*
 * Immutable event value stating whether a scan is currently running.
 */
package com.galvavel.leafble

data class BtScanningEvent(val isScanning: Boolean)
