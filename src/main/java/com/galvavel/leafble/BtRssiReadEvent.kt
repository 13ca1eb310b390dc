/*
 * Carries one RSSI reading as a plain Int, with no conversion applied.
 */
package com.galvavel.leafble

data class BtRssiReadEvent(val rssi: Int)
