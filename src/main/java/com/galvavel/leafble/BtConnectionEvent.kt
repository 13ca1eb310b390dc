/*
 * Carries the connection state plus an error flag; the code does not link the two.
 */
package com.galvavel.leafble

data class BtConnectionEvent(val isConnected: Boolean, val error: Boolean)
