package com.galvavel.leafble

import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.cardemulation.CardEmulation
import android.content.ComponentName

object WlNfc {

    /**
     * Used whenever no aid is passed.
     */
    val AID = "F222222222"

    /**
     * Registers the credential application interface with the system
     * @param context The current context of the application
     * @param serviceName The class name of the service that handles credential transfer
     */
    fun registerInterface(context: Context, serviceName: String, aid: String = AID) : Boolean {
        // Any exception is reported as false rather than thrown.
        return try {
            val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
            val cardEmulation = CardEmulation.getInstance(nfcAdapter)
            val svcComponent = ComponentName(context, serviceName)
            cardEmulation.registerAidsForService(
                svcComponent,
                CardEmulation.CATEGORY_OTHER,
                listOf(aid)
            )
            // True only if this service is now the default for the AID, so registering alone is
            // not counted as success.
            cardEmulation.isDefaultServiceForAid(svcComponent, aid)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Unregisters the credential application interface with the system
     * @param context The current context of the application
     * @param serviceName The class name of the service that handles credential transfer
     * @param aid The application ID that responds to specific credential related APDUs
     * @return a boolean indicating the success of the unregistering process
     */
    fun unregisterInterface(context: Context, serviceName: String, aid: String = AID) : Boolean {
        return try {
            val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
            val cardEmulation = CardEmulation.getInstance(nfcAdapter)
            val svcComponent = ComponentName(context, serviceName)
            // Removes every CATEGORY_OTHER AID of this service, not just aid. Success means it is
            // no longer default for aid.
            cardEmulation.removeAidsForService(svcComponent, CardEmulation.CATEGORY_OTHER)
            !cardEmulation.isDefaultServiceForAid(svcComponent, aid)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * True whenever an adapter exists, even if NFC is turned off.
     */
    fun isSupported(context: Context): Boolean {
        val manager = context.getSystemService(Context.NFC_SERVICE) as NfcManager
        val adapter = manager.defaultAdapter
        return adapter != null
    }

    fun isEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.NFC_SERVICE) as NfcManager
        val adapter = manager.defaultAdapter
        // A device with no NFC adapter reports false.
        return adapter?.isEnabled ?: false
    }
}
