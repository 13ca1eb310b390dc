package com.galvavel.leafble.utilities

import com.galvavel.leafble.WlStatus

/**
 * A status and its packet for Java callers, in the order of the Kotlin Pair it comes from.
 */
data class WlStatusTuple<T>(val status: WlStatus, val packet: T)
