/*
 * Immutable event value recording whether the Bluetooth adapter is switched on.
 */
package com.galvavel.leafble

data class BtAdapterEvent(val isOn: Boolean)
