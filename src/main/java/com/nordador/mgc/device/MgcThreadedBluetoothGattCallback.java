package com.nordador.mgc.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.nordador.mgc.log.MGCDLLogger;
import com.nordador.mgc.utils.MGCDLUtils;

import java.util.Arrays;

/**The same logic as {@link BluetoothGattCallback}, but all callbacks are executed in the device internal thread.
 */
public class MgcThreadedBluetoothGattCallback extends BluetoothGattCallback {

    private final Device device;
    private final String logTag;

    /**
     * logTag is the simple name of the device's runtime class, so log lines show the concrete
     * Device subclass.
     */
    public MgcThreadedBluetoothGattCallback(final Device device) {
        this.device = device;
        this.logTag = device.getClass().getSimpleName();
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        // Every override follows the same pattern. It does no work on the Bluetooth callback
        // thread and only posts the matching OnMgcThread method to the device thread through
        // runOnMgcThread. Parameters are final so the Runnable can capture them.
        device.runOnMgcThread(new Runnable() {
            @Override
            public void run() {
                onConnectionStateChangeOnMgcThread(gatt, status, newState);
            }
        });
    }

    /**See {@link BluetoothGattCallback#onServicesDiscovered(BluetoothGatt, int)}.
     * This call do not extend the original as it is run in the device internal thread.
     *
     * @param gatt
     * @param status
     */
    public void onServicesDiscoveredOnMgcThread(BluetoothGatt gatt, int status) {

    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        device.runOnMgcThread(new Runnable() {
            @Override
            public void run() {
                onServicesDiscoveredOnMgcThread(gatt, status);
            }
        });
    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        // The value is copied here, on the Bluetooth thread, before posting. The characteristic
        // object can receive a newer value before the device thread runs, and the handler must see
        // the value of this callback.
        final byte[] data = getCharacteristicsValueCopy(characteristic);
        Thread anonymousThread = Thread.currentThread();
        // Logged on the calling thread with its id and name, so log output shows which thread
        // delivered the callback before the hand-off.
        MGCDLLogger.d(logTag, device.toString() + " mGattCallback.onCharacteristicRead: success = "
                + (status == BluetoothGatt.GATT_SUCCESS) + " on thread #" + anonymousThread.getId() + " "
                + anonymousThread.getName() + ", passing to device thread " + MGCDLUtils.bytesToHex(data));
        device.runOnMgcThread(new Runnable() {
            @Override
            public void run() {
                onCharacteristicReadOnMgcThread(gatt, data, status);
            }
        });
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        final byte[] data = getCharacteristicsValueCopy(characteristic);
        Thread anonymousThread = Thread.currentThread();
        MGCDLLogger.d(logTag, device.toString() + " mGattCallback.onCharacteristicChanged: on thread #" + anonymousThread.getId()
                + " " + anonymousThread.getName() + ", passing to device thread " + MGCDLUtils.bytesToHex(data));
        device.runOnMgcThread(new Runnable() {
            @Override
            public void run() {
                onCharacteristicChangedOnMgcThread(gatt, data);
            }
        });
    }

    /**
     * Returns null when the characteristic or its value is null. Otherwise it returns a new array
     * of equal length, so an empty value gives an empty array, not null. Handlers must accept null
     * data.
     */
    private static byte[] getCharacteristicsValueCopy(BluetoothGattCharacteristic characteristic) {
        if (null == characteristic) {
            return null;
        }
        byte[] data = characteristic.getValue();
        if (null == data) {
            return null;
        }

        return Arrays.copyOf(data, data.length);
    }

    @Override
    public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        // Unlike the characteristic callbacks, the descriptor object itself is passed, not a copy
        // of its value. A handler reading descriptor.getValue() reads it on the device thread,
        // after this callback has returned.
        device.runOnMgcThread(new Runnable() {
            @Override
            public void run() {
                onDescriptorReadOnMgcThread(gatt, descriptor, status);
            }
        });
    }

    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        device.runOnMgcThread(new Runnable() {
            @Override
            public void run() {
                onDescriptorWriteOnMgcThread(gatt, descriptor, status);
            }
        });
    }

    @Override
    public void onReliableWriteCompleted(final BluetoothGatt gatt, final int status) {
        device.runOnMgcThread(new Runnable() {
            @Override
            public void run() {
                onReliableWriteCompletedOnMgcThread(gatt, status);
            }
        });
    }

    @Override
    public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
        // rssi and status are ints captured by value, so no copy is needed.
        device.runOnMgcThread(new Runnable() {
            @Override
            public void run() {
                onReadRemoteRssiOnMgcThread(gatt, rssi, status);
            }
        });
    }

    /**See {@link BluetoothGattCallback#onConnectionStateChange(BluetoothGatt, int, int)}.
     * This call do not extend the original as it is run in the device internal thread.
     *
     * @param gatt
     * @param status
     * @param newState
     */
    public void onConnectionStateChangeOnMgcThread(BluetoothGatt gatt, int status, int newState) {

    }

    /**See {@link BluetoothGattCallback#onCharacteristicRead(BluetoothGatt, BluetoothGattCharacteristic, int)}.
     * It is guaranteed that the supplied byte array is a copy of the characteristic value at the time of callback
     * executed on the Bluetooth LE client thread.
     *
     * @param gatt
     * @param data
     * @param status
     */
    public void onCharacteristicReadOnMgcThread(BluetoothGatt gatt, byte[] data, int status) {

    }

    /**See {@link BluetoothGattCallback#onCharacteristicChanged(BluetoothGatt, BluetoothGattCharacteristic)}.
     * It is guaranteed that the supplied byte array is a copy of the characteristic value at the time of callback
     * executed on the Bluetooth LE client thread.
     *
     * @param gatt
     * @param data
     */
    public void onCharacteristicChangedOnMgcThread(BluetoothGatt gatt, byte[] data) {

    }

    /**See {@link BluetoothGattCallback#onDescriptorRead(BluetoothGatt, BluetoothGattDescriptor, int)}.
     * This call do not extend the original as it is run in the device internal thread.
     *
     * @param gatt
     * @param descriptor
     * @param status
     */
    public void onDescriptorReadOnMgcThread(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    /**See {@link BluetoothGattCallback#onDescriptorWrite(BluetoothGatt, BluetoothGattDescriptor, int)}.
     * This call do not extend the original as it is run in the device internal thread.
     *
     * @param gatt
     * @param descriptor
     * @param status
     */
    public void onDescriptorWriteOnMgcThread(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    /**See {@link BluetoothGattCallback#onReliableWriteCompleted(BluetoothGatt, int)}.
     * This call do not extend the original as it is run in the device internal thread.
     *
     * @param gatt
     * @param status
     */
    public void onReliableWriteCompletedOnMgcThread(BluetoothGatt gatt, int status) {

    }

    /**See {@link BluetoothGattCallback#onReadRemoteRssi(BluetoothGatt, int, int)}.
     * This call do not extend the original as it is run in the device internal thread.
     *
     * @param gatt
     * @param rssi
     * @param status
     */
    public void onReadRemoteRssiOnMgcThread(BluetoothGatt gatt, int rssi, int status) {

    }

}
