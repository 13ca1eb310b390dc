/*
 * Bridges Android host card emulation to overridable hooks: each incoming APDU goes to
 * handleTranseive and each deactivation to deactivated. The base hooks return an empty response
 * and do nothing, so subclasses supply the behavior.
 */
package com.galvavel.leafble

import android.nfc.cardemulation.HostApduService
import android.os.Bundle

open class WlNfcService: HostApduService() {


    companion object {
        val GENERIC_ERROR_RSP: ByteArray = byteArrayOf(0x6F.toByte(), 0x00)
        val GENERIC_SUCCESS_RSP: ByteArray = byteArrayOf(0x90.toByte(), 0x00)
    }



    /**
     * Receives the raw command APDU, which may be null, and must return the full response bytes to
     * send back.
     */
    open fun handleTranseive(command: ByteArray?): ByteArray {
        return byteArrayOf()
    }
    open fun deactivated(reason: Int)
    {
    }

    override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray {
        return handleTranseive(commandApdu)
    }

    override fun onDeactivated(reason: Int) {
        deactivated(reason)
    }


}
