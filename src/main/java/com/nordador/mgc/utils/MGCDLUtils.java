/*
 * Turns raw bytes and Bluetooth adapter state codes into readable log text, and builds the filter
 * for the device broadcasts; every method is static and they share only the constant digit table.
 */
package com.nordador.mgc.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;

/**
 * Helpers for log text and for the device broadcasts of DeviceCommunicationService.
 */
public class MGCDLUtils {

    /**
     * Indexed by a nibble value from 0 to 15, it gives the matching upper-case hex digit.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex, two digits a byte: {0x0A, 0xFF} gives "0AFF". A null array gives "null".
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        // Two characters for each byte, so an empty array gives an empty string.
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask after the shift drops the sign bits that Java's arithmetic shift copies in
            // for negative bytes: 0xFF is -1 as a byte, -1 >> 4 stays -1, and & 0x0F gives 15, so
            // 'F'.
            hex[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(hex);
    }

    /**
     * The four bytes of value, most significant first: 0x86 gives "00000086".
     */
    public static String bytesToHex(int value) {
        // Each cast keeps the low eight bits of its shifted value, so the bytes come out
        // big-endian; a negative value prints in two's complement, -1 giving "FFFFFFFF".
        return bytesToHex(new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    public static String getBTAdapterStateString(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                return "STATE_OFF";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "STATE_TURNING_ON";
            case BluetoothAdapter.STATE_ON:
                return "STATE_ON";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "STATE_TURNING_OFF";
        }
        // Codes outside the four adapter constants fall out of the switch and keep their number in
        // the text.
        return "UNKNOWN (" + state + ")";
    }

    /**
     * The actions DeviceCommunicationBroadcastReciever decodes.
     */
    public static IntentFilter makeIntentFilter() {
        // Actions are matched as exact strings, so an action added here must be spelled exactly as
        // in the intents that are broadcast.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nordador.mybetaapp.background.service.ACTION_DEVICE_ADDED");
        intentFilter.addAction("com.nordador.mybetaapp.background.service.ACTION_DEVICE_REMOVED");
        intentFilter.addAction("com.nordador.mybetaapp.background.service.ACTION_DEVICE_COMM_DONE");
        intentFilter.addAction("com.nordador.mybetaapp.background.service.ACTION_DEVICE_NEW_VERSION");
        intentFilter.addAction("com.nordador.mybetaapp.background.service.ACTION_DEVICE_REGISTER_ERROR");
        intentFilter.addAction("com.nordador.mybetaapp.background.service.ACTION_DEVICE_REGISTER_EVENT");
        return intentFilter;
    }
}
