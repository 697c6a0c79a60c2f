/*
 * Keeps a process-wide registry of Device objects under integer keys handed out from 1 upward, so
 * a device can later be found or dropped by its key. The single instance is created lazily on the
 * first getInstance call, and every access to the counter and the SparseArray is synchronized on
 * it.
 */
package com.nordador.mgc.device;

import android.util.SparseArray;

public class DeviceMap {

    private int lastKey = 0;
    private SparseArray<Device> devices;
    private DeviceMap() {
        devices = new SparseArray<>();
    }

    public static DeviceMap getInstance() {
        return DeviceMap.LazyHolder.INSTANCE;
    }

    public synchronized int addDevice(Device device) {
        if(null == device) {
            throw new IllegalArgumentException(DeviceMap.class.getName() + ".addDevice(Device " +
                    "device) " + "has been called with null argument");
        } else {
            // Keys run 1, 2, … up to Integer.MAX_VALUE; once that value has been issued, the
            // counter resets so the next key handed out is 1 again.
            if(this.lastKey == Integer.MAX_VALUE) {
                this.lastKey = 0;
            }

            int newKey = this.lastKey + 1;
            this.lastKey = newKey;
            devices.append(newKey, device);
            return newKey;
        }
    }

    public synchronized void removeDevice(int uid) {
        devices.remove(uid);
    }

    public synchronized Device findByUID(int uid) {
        return devices.get(uid);
    }

    private static class LazyHolder {
        private static final DeviceMap INSTANCE = new DeviceMap();
    }

}
