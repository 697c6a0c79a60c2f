package com.nordador.mgc.utils;

import java.util.UUID;

/**
 * The autoinjector's BLE service: the service it advertises, its RX characteristic (the device
 * notifies the app), its TX characteristic (the app writes to the device) and the standard Client
 * Characteristic Configuration descriptor that switches the notifications on.
 */
public class MGCDLConfig {

    public static final UUID UUID_SERVICE = UUID.fromString("6b7e0001-3c5a-4f1e-9d2b-8a41c7e0b5d3");
    public static final UUID UUID_CHARACTERISTIC_RX = UUID.fromString("6b7e0002-3c5a-4f1e-9d2b-8a41c7e0b5d3");
    public static final UUID UUID_CHARACTERISTIC_TX = UUID.fromString("6b7e0003-3c5a-4f1e-9d2b-8a41c7e0b5d3");
    public static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
