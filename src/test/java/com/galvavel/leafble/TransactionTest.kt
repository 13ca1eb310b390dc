/*
 * Runs whole credential exchanges through WlTransaction with the test acting as the reader: over
 * BLE through getNextPacket and handlePacket, over NFC through a host card service, and through
 * the Java wrapper. Each test calls start first, which resets the shared transaction state. The
 * test then answers the hello with an authentication packet built from the shared tag, receives
 * the credential packet and sends done. Packets begin with a type byte: 1 for hello, 2 for
 * authentication, 3 for the credential and 4 for done.
 */
package com.galvavel.leafble

import android.nfc.cardemulation.HostApduService
import com.galvavel.leafble.utilities.hexStringToByteArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

/**
 * The tests play the reader's part against the stand-in of stubs/leaflib.
 */
@RunWith(RobolectricTestRunner::class)
class TransactionTest {
    /**
     * Only kmd and cp feed the tags; the hello carries dUId.
     */
    private val credential = WlCredential(byteArrayOf(1, 2, 3, 4), byteArrayOf(9, 8, 7), byteArrayOf(0x55, 0x66))
    private val nonce = byteArrayOf(0x42)
    /**
     * Type 4 followed by the four bytes that getMetadata must then return.
     */
    private val done = byteArrayOf(4, 0, 0, 0, 7)

    /**
     * Maps WlTransaction's status onto the APDU reply: the payload on OK, GENERIC_SUCCESS_RSP
     * alone once complete, and GENERIC_ERROR_RSP otherwise.
     */
    class CardService : WlNfcService() {
        // Stays -1 until the service is deactivated.
        var reason = -1
        override fun handleTranseive(command: ByteArray?): ByteArray {
            val (status, response) = WlTransaction.nfcTranseive(command!!)
            return when (status) {
                WlStatus.OK -> response
                WlStatus.COMPLETE -> GENERIC_SUCCESS_RSP
                else -> GENERIC_ERROR_RSP
            }
        }
        override fun deactivated(reason: Int) { this.reason = reason }
    }

    /** The key tag that the reader and the credential share: FNV-1a over kmd and the parts. */
    private fun tag(vararg parts: ByteArray): ByteArray {
        // The FNV-1a offset basis exceeds Int.MAX_VALUE, so it is a Long literal cut to its Int
        // bits. Int multiplication then wraps, as the 32-bit hash needs.
        var h = 0x811c9dc5.toInt()
        (listOf(credential.kmd) + parts).forEach { p -> p.forEach { h = (h xor (it.toInt() and 0xFF)) * 0x01000193 } }
        // ByteBuffer writes big-endian, so the high byte of h comes first.
        return ByteBuffer.allocate(4).putInt(h).array()
    }

    /**
     * The authentication packet is type 2, then the tag over the whole hello, then the nonce.
     */
    private fun auth(hello: ByteArray) = byteArrayOf(2) + tag(hello) + nonce

    @Test
    fun bleTransaction() {
        WlTransaction.start(false, credential, true)
        val (status, hello) = WlTransaction.getNextPacket()
        assertEquals(WlStatus.OK, status)
        assertEquals(WlStatus.AUTHENTICATED, WlTransaction.handlePacket(auth(hello)))
        // After authentication, the credential packet is type 3, then cp, then a tag over the
        // nonce and cp.
        assertArrayEquals(byteArrayOf(3) + credential.cp + tag(nonce, credential.cp), WlTransaction.getNextPacket().second)
        assertEquals(WlStatus.COMPLETE, WlTransaction.handlePacket(done))
        // Once complete, getNextPacket keeps reporting COMPLETE.
        assertEquals(WlStatus.COMPLETE, WlTransaction.getNextPacket().first)
        assertArrayEquals(byteArrayOf(0, 0, 0, 7), WlTransaction.getMetadata())
        // The certificate is four zero bytes followed by a tag over cp, the nonce and the
        // metadata.
        assertArrayEquals(ByteArray(4) + tag(credential.cp, nonce, byteArrayOf(0, 0, 0, 7)), WlTransaction.getTransactionCertificate())
    }

    @Test
    fun nfcTransaction() {
        val service = Robolectric.buildService(CardService::class.java).create().get()
        WlTransaction.start(true, credential, true)
        // An ISO 7816 SELECT by name with Lc 5 and a trailing Le of 0; the reply is the hello
        // followed by the two-byte success word.
        val select = byteArrayOf(0, 0xA4.toByte(), 4, 0, 5) + WlNfc.AID.hexStringToByteArray() + byteArrayOf(0)
        val hello = service.processCommandApdu(select, null)
        assertArrayEquals(WlNfcService.GENERIC_SUCCESS_RSP, hello.copyOfRange(hello.size - 2, hello.size))
        // The tag covers the hello without that status word.
        val cred = service.processCommandApdu(auth(hello.copyOf(hello.size - 2)), null)
        assertArrayEquals(byteArrayOf(3) + credential.cp + tag(nonce, credential.cp) + WlNfcService.GENERIC_SUCCESS_RSP, cred)
        assertArrayEquals(WlNfcService.GENERIC_SUCCESS_RSP, service.processCommandApdu(done, null))
        // A repeated done after completion still reports COMPLETE.
        assertEquals(WlStatus.COMPLETE, WlTransaction.nfcTranseive(done).first)
        // onDeactivated is passed on to deactivated with the same reason.
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS)
        assertEquals(HostApduService.DEACTIVATION_LINK_LOSS, service.reason)
    }

    @Test
    fun javaWrapperTransaction() {
        WlJavaWrapper.WlTransaction.startCredentialTransaction(false, credential, true)
        val tuple = WlJavaWrapper.WlTransaction.getNextPacket()
        assertEquals(WlStatus.OK, tuple.status)
        // The hello is type 1, then four zero bytes, then dUId.
        assertArrayEquals(byteArrayOf(1, 0, 0, 0, 0) + credential.dUId, tuple.packet)
        assertEquals(WlStatus.AUTHENTICATED, WlJavaWrapper.WlTransaction.handlePacket(auth(tuple.packet)))
    }

    @Test
    fun failures() {
        WlTransaction.start(false, credential, true)
        // A done sent before any hello is refused.
        assertEquals(WlStatus.FAILED, WlTransaction.handlePacket(done))
        WlTransaction.getNextPacket()
        // A wrong tag fails authentication, and the transaction then yields no further packets.
        assertEquals(WlStatus.FAILED, WlTransaction.handlePacket(byteArrayOf(2, 0, 0, 0, 0) + nonce))
        assertEquals(WlStatus.FAILED, WlTransaction.getNextPacket().first)

        WlTransaction.start(true, credential, true)
        // After an NFC start, getNextPacket is refused, and so is a done sent before SELECT.
        assertEquals(WlStatus.FAILED, WlTransaction.getNextPacket().first)
        assertEquals(WlStatus.FAILED, WlTransaction.nfcTranseive(done).first)
        // Metadata and the certificate are empty when no transaction has completed since the last
        // start.
        assertArrayEquals(byteArrayOf(), WlTransaction.getMetadata())
        assertArrayEquals(byteArrayOf(), WlTransaction.getTransactionCertificate())
    }
}
