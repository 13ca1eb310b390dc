/*
 * Holds the library version both as a display string and as a number.
 */
package com.galvavel.leafble

object WlVersion {
    val versionstring: String = "1.3"
    val versionNumber: Double = 1.3
}
