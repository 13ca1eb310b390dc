/*
 * Checks the platform helpers under Robolectric. WlNfc runs against a shadow NFC adapter with and
 * without hardware, and the tests cover the Bluetooth-enable and fine-location requests an
 * activity makes and the location grant event on EventBus. The hex, status-code and scan-result
 * helpers are checked too. Each test stands alone; only the EventBus registration spans a call,
 * and it is undone right after.
 */
package com.galvavel.leafble

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import com.galvavel.leafble.system.BtEnable
import com.galvavel.leafble.system.FineLocation
import com.galvavel.leafble.utilities.WlBleResult
import com.galvavel.leafble.utilities.hexStringToByteArray
import com.galvavel.leafble.utilities.toHexString
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
class SystemTest {
    private val context = RuntimeEnvironment.getApplication()

    class Grants {
        val events = arrayListOf<CoarseLocationGrantedEvent>()
        @Subscribe fun onGranted(e: CoarseLocationGrantedEvent) { events += e }
    }

    @Test
    fun nfcWithHardware() {
        // The hardware and both the NFC and host card emulation features are set up before
        // isSupported is expected to be true.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        assertTrue(WlNfc.isSupported(context))
        // isEnabled just mirrors the default adapter's state.
        assertEquals(NfcAdapter.getDefaultAdapter(context).isEnabled, WlNfc.isEnabled(context))
        // The shadowed CardEmulation never makes a service the default for the AID.
        assertFalse(WlNfc.registerInterface(context, "com.example.Card"))
        assertTrue(WlNfc.unregisterInterface(context, "com.example.Card"))
    }

    @Test
    fun nfcWithoutHardware() {
        // With no features set, every call returns false instead of throwing.
        assertFalse(WlNfc.isSupported(context))
        assertFalse(WlNfc.isEnabled(context))
        assertFalse(WlNfc.registerInterface(context, "com.example.Card"))
        assertFalse(WlNfc.unregisterInterface(context, "com.example.Card"))
    }

    @Test
    fun asksToEnableBluetooth() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        BtEnable.ask(activity)
        // BtEnable.ask starts the system enable-Bluetooth activity for a result, and the app's
        // result handling must match this request code.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(96, started.requestCode)
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.action)
    }

    @Test
    fun asksForFineLocation() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        FineLocation.ask(activity)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(69, request.requestCode)
        assertArrayEquals(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions)

        shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val grants = Grants()
        EventBus.getDefault().register(grants)
        // Once the permission is granted, ask posts CoarseLocationGrantedEvent(true) at once, so
        // the subscriber registered only around this call sees exactly one event.
        FineLocation.ask(activity)
        EventBus.getDefault().unregister(grants)
        assertTrue(FineLocation.hasPermission)
        assertEquals(listOf(CoarseLocationGrantedEvent(true)), grants.events)
    }

    @Test
    fun hexHelpers() {
        val bytes = byteArrayOf(0x0A, -1, 0x7F, -128)
        // Output is uppercase with two digits per byte; bytes are read as unsigned, so -1 gives FF
        // and -128 gives 80.
        assertEquals("0AFF7F80", bytes.toHexString())
        assertArrayEquals(bytes, "0aFf7F80".hexStringToByteArray())
        // An odd number of digits is rejected with IllegalArgumentException.
        assertTrue(runCatching { "ABC".hexStringToByteArray() }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun statusFromCode() {
        assertEquals(WlStatus.AUTHENTICATED, WlStatus.fromCode(2))
        // A code with no status maps to UNKNOWN rather than failing.
        assertEquals(WlStatus.UNKNOWN, WlStatus.fromCode(7))
    }

    @Test
    fun bleResultEquality() {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:01")
        // Distinct arrays with equal contents must compare equal, which needs content-based
        // equality; a null rUid on both sides must too.
        assertEquals(WlBleResult(device, -60, byteArrayOf(1, 2)), WlBleResult(device, -60, byteArrayOf(1, 2)))
        assertTrue(WlBleResult(device, -60, null) == WlBleResult(device, -60, null))
    }
}
