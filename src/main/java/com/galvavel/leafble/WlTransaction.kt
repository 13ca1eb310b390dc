/*
 * Wraps the native leaflib transaction code. start seeds a transaction from a credential, after
 * which the caller either exchanges BLE packets through getNextPacket and handlePacket or answers
 * NFC commands through nfcTranseive. Each wrapper gives the native code a fixed buffer, reads back
 * a length or error code, and copies out only the valid bytes. Transaction state stays on the
 * native side between calls and is read through getState.
 */
package com.galvavel.leafble

import java.util.Arrays

object WlTransaction {

    /**
     * Loads the native library when the object is first used, so the external functions below are
     * bound before any of them is called.
     */
    init {
        System.loadLibrary("leaflib")
    }

    private const val MTU = 420

    external fun startTransaction(useNfc : Boolean, cp: ByteArray, cpLength: Int, kmd: ByteArray, dUid: ByteArray, clearSequence: Int)
    external fun centralNextMessage(msg: ByteArray): Int
    external fun centralHandleMessage(msg: ByteArray, length: Int): Int
    external fun nfcSlaveTranseive(rspOut: ByteArray, cmd: ByteArray, length: Int): Int // Returns length of response and error codes
    external fun getTransactionCert(tc: ByteArray): Int
    external fun getState(): Int
    external fun getMetadata(metadata: ByteArray)

    private const val WL_CODE_ERROR = -1
    private const val WL_CODE_COMPLETE = 0


    fun start(useNfc: Boolean, credential: WlCredential, clearSequence: Boolean)
    {
        // The native call takes this flag as an Int, so true becomes 1 and false becomes 0.
        val cs = if (clearSequence){ 1 } else { 0 }

        startTransaction(useNfc,credential.cp,credential.cp.size, credential.kmd,credential.dUId, cs)
    }

    fun getNextPacket(): Pair<WlStatus,ByteArray>
    {
        val packet = ByteArray(MTU)

        val outLengthStatus = centralNextMessage(packet)

        // A result of 0 means the exchange is complete and -1 means an error. Any other value is
        // the number of bytes written; for example, 20 copies packet[0..19] into a new 20-byte
        // array.
        when(outLengthStatus)
        {
            WL_CODE_COMPLETE -> {
                return Pair(WlStatus.COMPLETE, byteArrayOf())
            }
            WL_CODE_ERROR -> {
                return Pair(WlStatus.FAILED, byteArrayOf())
            }
            else -> {
                val p = ByteArray(outLengthStatus)

                (0 until outLengthStatus).forEach{
                    p[it] = packet[it]
                }
                return Pair(WlStatus.OK,p)
            }
        }

    }

    fun handlePacket(packet: ByteArray): WlStatus
    {
        val packetStatus = centralHandleMessage(packet,packet.size)

        if(0 > packetStatus)
        {
            return WlStatus.FAILED
        }
        else{

            // Once the message is accepted, the native state picks the status: 1 gives
            // AUTHENTICATED, 3 gives COMPLETE, and any other state gives OK.
            return when(getState()){
                1 -> WlStatus.AUTHENTICATED
                3 -> WlStatus.COMPLETE
                else -> WlStatus.OK
            }
        }
    }

    fun nfcTranseive(cmd: ByteArray): Pair<WlStatus,ByteArray>
    {
        val rsp = ByteArray(MTU)
        val outLengthStatus = nfcSlaveTranseive(rsp,cmd,cmd.size)

        // Uses the same codes as getNextPacket: 0 means complete, -1 means error, and any other
        // value is the length of the response in rsp.
        when(outLengthStatus)
        {
            WL_CODE_COMPLETE -> {
                return Pair(WlStatus.COMPLETE, byteArrayOf())
            }
            WL_CODE_ERROR -> {
                return Pair(WlStatus.FAILED, byteArrayOf())
            }
            else -> {
                val r = ByteArray(outLengthStatus)

                (0 until outLengthStatus).forEach{
                    r[it] = rsp[it]
                }
                return Pair(WlStatus.OK,r)
            }
        }

    }

    fun getTransactionCertificate(): ByteArray
    {
        // The certificate length comes from the native call, and only that many bytes are
        // returned. A negative error code gives an empty array.
        val buf = ByteArray(500)
        val tcLen = getTransactionCert(buf)

        val tc = ByteArray(maxOf(tcLen, 0))

        (0 until tcLen).forEach {
            tc[it] = buf[it]
        }

        return tc
    }

    fun getMetadata(): ByteArray
    {
        // The native call writes four bytes into this buffer.
        val buf = ByteArray(4)
        getMetadata(buf)
        if(Arrays.equals(buf, ByteArray(4))) // Only return metadata if it is not blank
        {
            return byteArrayOf()
        }
        return buf
    }

}
