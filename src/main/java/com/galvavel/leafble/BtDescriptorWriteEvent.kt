/*
 * Reports the outcome of a descriptor write only through its error flag.
 */
package com.galvavel.leafble

data class BtDescriptorWriteEvent(val error: Boolean)
