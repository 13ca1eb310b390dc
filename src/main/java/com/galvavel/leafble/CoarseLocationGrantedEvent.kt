/*
 * Permission result event; constructing it with no argument means the permission was granted.
 */
package com.galvavel.leafble

data class CoarseLocationGrantedEvent(val isGranted: Boolean = true)
