/*
 * Connecting-state event; constructing it with no argument sets connecting to true.
 */
package com.galvavel.leafble

data class BtConnectingEvent(val connecting: Boolean = true)
