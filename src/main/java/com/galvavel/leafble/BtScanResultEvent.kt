/*
 * Holds a nullable scan result pair and nullable bytes, and overrides equality so the bytes are
 * compared by content.
 */
package com.galvavel.leafble

import android.bluetooth.le.ScanResult

data class BtScanResultEvent(val result: Pair<ScanResult, Int>?, val rUid: ByteArray?) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BtScanResultEvent

        if (result != other.result) return false
        // A null rUid equals only another null; non-null arrays must match element by element, so
        // [1,2] equals a separate [1,2].
        if (rUid != null) {
            if (other.rUid == null) return false
            if (!rUid.contentEquals(other.rUid)) return false
        } else if (other.rUid != null) return false

        return true
    }

    override fun hashCode(): Int {
        var h1 = result?.hashCode() ?: 0
        h1 = 31 * h1 + (rUid?.contentHashCode() ?: 0)
        return h1
    }

}
