/*
 * Exposes a Kotlin Bluetooth controller and a credential transaction to Java callers through
 * static methods, each forwarding to the INSTANCE of a Kotlin object. The nested classes reuse
 * those objects' simple names. The controller side binds, finds, connects and writes packets. The
 * transaction side starts a credential exchange, produces outgoing packets and consumes incoming
 * ones. No state is kept here; all of it lives in the forwarded-to singletons.
 */
package com.galvavel.leafble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.galvavel.leafble.utilities.WlStatusTuple;

import java.util.ArrayList;

import kotlin.Pair;

public class WlJavaWrapper {

    /**
     * Because this nested class shares its simple name with the Kotlin object, each call spells
     * out the fully qualified name so it resolves to the singleton rather than recursing into this
     * wrapper.
     */
    public static class WlBluetoothController {
        public static void bind(Context context, WlBluetoothEventListener listener, ArrayList<String> filterList) {
            com.galvavel.leafble.WlBluetoothController.INSTANCE.bind(context, listener, filterList);
        }

        public static void unbind(Context context) {
            com.galvavel.leafble.WlBluetoothController.INSTANCE.unbind(context);
        }

        public static WlStatus startFinding() {
            return com.galvavel.leafble.WlBluetoothController.INSTANCE.startFinding();
        }

        public static void stopFinding() {
            com.galvavel.leafble.WlBluetoothController.INSTANCE.stopFinding();
        }

        public static WlStatus connect(Context context, BluetoothDevice reader) {
            return com.galvavel.leafble.WlBluetoothController.INSTANCE.connect(context, reader);
        }

        public static void disconnect() {
            com.galvavel.leafble.WlBluetoothController.INSTANCE.disconnect();
        }

        public static WlStatus writePacket(byte[] packet) {
            return com.galvavel.leafble.WlBluetoothController.INSTANCE.writePacket(packet);
        }

        public static void addToAntiPassback() {
            com.galvavel.leafble.WlBluetoothController.INSTANCE.addToAntiPassback();
        }
    }

    /**
     * Qualified calls here avoid resolving to this wrapper class of the same name.
     */
    public static class WlTransaction {
        public static void startCredentialTransaction(Boolean useNfc, WlCredential credential, Boolean clearSequence) {
            com.galvavel.leafble.WlTransaction.INSTANCE.start(useNfc, credential, clearSequence);
        }

        public static WlStatusTuple<byte[]> getNextPacket() {
            // A Kotlin Pair is awkward from Java, so its status and packet are unpacked into a
            // WlStatusTuple in the same order.
            Pair<WlStatus, byte[]> packetPair = com.galvavel.leafble.WlTransaction.INSTANCE.getNextPacket();

            return new WlStatusTuple<>(packetPair.getFirst(), packetPair.getSecond());
        }

        public static WlStatus handlePacket(byte[] packet) {
            return com.galvavel.leafble.WlTransaction.INSTANCE.handlePacket(packet);
        }

        /**
         * Forwards to getTransactionCertificate under a shorter name.
         */
        public static byte[] getTransactionCert() {
            return com.galvavel.leafble.WlTransaction.INSTANCE.getTransactionCertificate();
        }

        public static byte[] getMetadata() {
            return com.galvavel.leafble.WlTransaction.INSTANCE.getMetadata();
        }
    }
}
