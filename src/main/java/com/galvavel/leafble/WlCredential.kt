/*
 * Holds three byte arrays. The generated equals compares the arrays by reference, not by content.
 */
package com.galvavel.leafble

data class WlCredential(
    val cp: ByteArray,
    val kmd: ByteArray,
    val dUId: ByteArray,
)
