/*
 * Converts between byte arrays and uppercase hex strings, using two characters per byte. It also
 * provides a debug log helper.
 */
package com.galvavel.leafble.utilities

import android.util.Log

fun ByteArray.toHexString(): String {
    val hexChars = "0123456789ABCDEF".toCharArray()
    val result = CharArray(this.size * 2)

    this.forEachIndexed { index, byte ->
        val octet = byte.toInt()
        // Masking with 0xF0 removes sign extension: byte -1 becomes 0xFF, which gives indices 15
        // and 15 and so "FF".
        val firstIndex = (octet and 0xF0).ushr(4)
        val secondIndex = octet and 0x0F
        result[index * 2] = hexChars[firstIndex]
        result[index * 2 + 1] = hexChars[secondIndex]
    }

    return String(result)
}

fun String.hexStringToByteArray(): ByteArray {
    val hexChars = "0123456789ABCDEF".toCharArray()
    // Each pair of characters fills one byte, so the array is half the string length.
    val result = ByteArray(length / 2)

    if(length%2 != 0)
    {
        throw IllegalArgumentException("Hex string must be even length")
    }

    for (i in 0.until(length) step 2) {
        // Characters are uppercased before the table lookup, so "0aff" decodes the same as "0AFF",
        // giving 0x0A and 0xFF.
        val firstIndex = hexChars.indexOf(this[i].toUpperCase());
        val secondIndex = hexChars.indexOf(this[i + 1].toUpperCase());

        val octet = firstIndex.shl(4).or(secondIndex)
        // Shifting i right by one maps the character position to its byte index; for example,
        // character 4 fills byte 2.
        result.set(i.shr(1), octet.toByte())
    }

    return result
}

fun printlog(message: String){
    Log.d("TAYCONSOLE",message)
}
