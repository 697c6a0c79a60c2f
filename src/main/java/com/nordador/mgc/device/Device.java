/*
 * Represents one Bluetooth LE peripheral, identified by serial number and address. It opens a GATT
 * client, finds the configured service, enables notifications on the rx characteristic, then
 * passes incoming bytes to a DeviceCallback and writes outgoing messages to the tx characteristic
 * in 20-byte chunks. Each instance owns a HandlerThread, and most state-changing methods throw
 * unless called on it, while GATT calls are handed to ThreadUtils.runOnMainThread. An int
 * connection state moves from 2 through 3 to 5, 8 and 9, driven by the GATT callbacks and the
 * event bookkeeping. The instance also keeps a 1000-slot event log with indices shared with the
 * server, and it can be saved to and restored from JSON.
 */
package com.nordador.mgc.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordador.mgc.MGCDLFrameWork;
import com.nordador.mgc.callbacks.DeviceCallback;
import com.nordador.mgc.callbacks.DeviceConnectedCallback;
import com.nordador.mgc.log.MGCDLLogger;
import com.nordador.mgc.utils.MGCDLConfig;
import com.nordador.mgc.utils.MGCDLUtils;
import com.nordador.mgc.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two instances are equal, and ordered, by address, falling back to serial number when the address
 * is null.
 */
public class Device implements Comparable<Device> {

    /**
     * Outgoing messages are cut into pieces of at most this many bytes, each written as a separate
     * characteristic write. For example, 45 bytes become pieces of 20, 20 and 5 bytes.
     */
    private static final int SEND_MESSAGE_CHUNK_LEN = 20;
    private static final String TAG = Device.class.getSimpleName();

    /**
     * Shared by all instances so that each Device gets a distinct, increasing instanceId for its
     * log lines.
     */
    private static final AtomicInteger INSTANCE_COUNT = new AtomicInteger();

    private final String serialNumber;

    private final String address;

    /**
     * The current GATT client. connect sets it from the main-thread runnable, and resetConnection
     * and disconnect clear it before posting gatt.disconnect(). It is volatile because the MGC
     * thread, the main thread and the sender thread all read it.
     */
    private volatile BluetoothGatt mBluetoothGatt;

    /**
     * The rx characteristic is the one notifications are enabled on. Both characteristics stay
     * null until service discovery finds them, and they are cleared again on reset, disconnect and
     * a failed connect.
     */
    private volatile BluetoothGattCharacteristic rxCharacteristic;

    /**
     * Writes go to the tx characteristic. writeCharacteristic silently does nothing while it is
     * null.
     */
    private volatile BluetoothGattCharacteristic txCharacteristic;

    /**
     * Connection progress as used in this class: 0 (logged as STATE_UNKNOWN), 2 while connecting,
     * 3 once notifications are enabled, 5 once data has arrived, and 8 or 9 from the event
     * bookkeeping. Several checks compare with < or >=, so the numeric order matters.
     */
    private volatile int mConnectionState = 0;

    /**
     * On disconnect, values below 4 drop back to 0 and values of 4 or more are kept.
     * setDeviceIndex moves a value of 4 or more to 5 or 7.
     */
    private volatile int mServerState = 0;

    /**
     * Counts as registering in isRegistering, and is cleared on every disconnect.
     */
    private volatile boolean isSelected = false;

    /**
     * Registered on the first connect and kept across reconnects. Only terminate unregisters it
     * and sets it back to null.
     */
    private volatile BroadcastReceiver bluetoothStatusChangeReceiver;

    private String revision;

    private Long manufactureTime;

    private Long deviceTime;

    /**
     * The offset, in seconds, between the server clock and the local clock. It is set by
     * setServerTime and added back by getServerTime.
     */
    private long serverDelta;

    private String sessionToken;

    /**
     * Per-index skip counters used by startRequest. There are 1000 slots, so indices must stay
     * below 1000.
     */
    private final int[] eventRequest;

    /**
     * Events stored at their own index. Slots from serverIndex to deviceIndex inclusive are
     * scanned for gaps and pending events.
     */
    private final BetaEvent[] eventLog;

    private final DeviceCallback deviceCallback;

    private final DeviceConnectedCallback deviceConnectedCallback;

    /**
     * The heartbeat period in milliseconds, fixed at 3000 by the constructor.
     */
    private final long interval;

    /**
     * The remaining countdown for isTimedout. It is reset to 3000 whenever the connection state
     * changes or the countdown runs out.
     */
    private long timeout;

    /**
     * The connection state that the current isTimedout countdown belongs to.
     */
    private int timeoutState = 0;

    private String token;

    /**
     * toString prints the three indices as deviceIndex >= logIndex >= serverIndex, but none of the
     * setters enforce that order.
     */
    private int logIndex;

    private int serverIndex;

    private int deviceIndex;

    /**
     * The key array is stored by reference and read on every aes128Encryption call, so it must be
     * set before the first call.
     */
    private byte[] encryptionKey;

    private byte[] decryptionKey;

    private volatile BluetoothAdapter mBluetoothAdapter;

    /**
     * 0 until deviceInitialized gets a value from DeviceMap.addDevice. terminate sets it back to 0
     * after removing the entry.
     */
    private int uid;

    /**
     * The application context is kept so that receivers and system services are not tied to a
     * shorter-lived context.
     */
    private final Context context;

    /**
     * Posts to the per-device HandlerThread created in the constructor. The timers and the
     * ensureMgcThread-guarded methods all run through it.
     */
    private final Handler mgcHanlder;

    private final HandlerThread mgcHanlderThread;

    private final int instanceId;

    /**
     * connectCount and disconnectCount only feed the warning in connect, which is logged when
     * connects outrun disconnects by more than one.
     */
    private final AtomicInteger connectCount = new AtomicInteger();
    private final AtomicInteger disconnectCount = new AtomicInteger();

    /**
     * True from a successful resetConnection until deviceDisconnected or disconnect clears it.
     * While it is set, incoming data is dropped, writes are skipped and an in-progress send is
     * abandoned.
     */
    private final AtomicBoolean resettingConnection = new AtomicBoolean();
    private final LocalBroadcastManager localBroadcastManager;

    /**
     * Works because HandlerThread is itself a Thread, so it can be compared with the current
     * thread directly.
     */
    public boolean isMgcThread() {
        return Thread.currentThread() == mgcHanlderThread;
    }

    /**
     * When already on the MGC thread the runnable runs at once, ahead of anything already queued.
     * From other threads it is queued behind pending work.
     */
    public void runOnMgcThread(Runnable runnable) {
        if (isMgcThread()) {
            runnable.run();
        } else {
            mgcHanlder.post(runnable);
        }
    }

    /**
     * Always posts, even from the MGC thread, so the runnable never runs inline.
     */
    public void runOnMgcThreadDelayed(Runnable runnable, long delay) {
        mgcHanlder.postDelayed(runnable, delay);
    }

    public Handler getMgcHandler() {
        return mgcHanlder;
    }

    /**
     * Calls deviceCallback.heartbeat on the MGC thread and re-posts itself every interval while
     * the connection state is above 0. Once the state reaches 0, the next run logs and stops
     * without rescheduling.
     */
    private final Runnable heartbeatAction = new Runnable() {
        @Override
        public void run() {
            MGCDLLogger.d(TAG, Device.this.toString() + " heartbeatAction: entered");
            if (mConnectionState > 0) {
                MGCDLLogger.d(TAG, Device.this.toString() + " heartbeatAction: Heartbeat (calling callback)..");

                long startTime = System.currentTimeMillis();
                deviceCallback.heartbeat(uid);
                long callbackTime = System.currentTimeMillis() - startTime;
                MGCDLLogger.d(TAG, Device.this.toString() + " heartbeatAction: Heartbeat (called callback, took = " + callbackTime + " ms), scheduling next heartbeatAction in " + interval + " ms");

                // Removing before posting keeps exactly one pending copy, even if
                // startHeartbeatTimer has also queued one.
                mgcHanlder.removeCallbacks(heartbeatAction);
                mgcHanlder.postDelayed(heartbeatAction, interval);
            } else {
                MGCDLLogger.d(TAG, Device.this.toString() + " heartbeatAction: Heartbeat stopped (mConnectionState > MGCDLConfig.STATE_UNKNOWN)");
            }
        }
    };

    /**
     * Unlike the heartbeat, this has no state check. It fires deviceCallback.responseTimeout every
     * 3000 ms until stopResponseTimeout removes it.
     */
    private final Runnable responseTimeoutAction = new Runnable() {
        @Override
        public void run() {
            MGCDLLogger.d(TAG, Device.this.toString() + " responseTimeoutAction: entered");
            long startTime = System.currentTimeMillis();
            deviceCallback.responseTimeout(uid);
            long callbackTime = System.currentTimeMillis() - startTime;
            MGCDLLogger.d(TAG, "responseTimeoutAction: Response timeout (called callback), took = " + callbackTime + " ms), sceduling next responseTimeoutAction in " + 3000 + " ms");

            mgcHanlder.removeCallbacks(responseTimeoutAction);
            mgcHanlder.postDelayed(responseTimeoutAction, 3000);
        }
    };

    private final byte[] keyZero = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private final IvParameterSpec ivParameterSpec = new IvParameterSpec(keyZero);
    private static final String PROVIDER = "AndroidOpenSSL";

    private static final String SECRET_KEY_ALGORITHM = "AES";
    /**
     * With NoPadding, CBC accepts only input whose length is a multiple of 16 bytes. Any other
     * length makes doFinal throw IllegalBlockSizeException.
     */
    private static final String CIPHER_ALGORITHM = "AES/CBC/NoPadding";

    /**
     * Restarts the cycle, so the first heartbeat comes one full interval after this call, not
     * immediately.
     */
    public void startHeartbeatTimer() {
        MGCDLLogger.d(TAG, "startHeartbeatTimer");

        mgcHanlder.removeCallbacks(heartbeatAction);
        mgcHanlder.postDelayed(heartbeatAction, interval);
    }

    public void stopHeartbeatTimer() {
        MGCDLLogger.d(TAG, "stopHeartbeatTimer");

        mgcHanlder.removeCallbacks(heartbeatAction);
    }

    /**
     * Calling this again before it fires pushes the timeout back to a full 3000 ms from now.
     */
    public void startResponseTimeout() {
        MGCDLLogger.d(TAG, "startResponseTimeout");

        mgcHanlder.removeCallbacks(responseTimeoutAction);
        mgcHanlder.postDelayed(responseTimeoutAction, 3000L);
    }

    public void stopResponseTimeout() {
        MGCDLLogger.d(TAG, "stopResponseTimeout");

        mgcHanlder.removeCallbacks(responseTimeoutAction);
    }

    /**
     * @param key 16 byte AES encryption key
     */

    public void aes128EncryptionInit(byte[] key) {
        // Only the reference is stored. Changes made to the array afterwards show up in later
        // encryptions.
        encryptionKey = key;
    }

    public void aes128DecryptionInit(byte[] key) {
        decryptionKey = key;
    }

    /**
     * Builds a new cipher from the AndroidOpenSSL provider on every call and copies the result
     * into the caller's buffer. For a 32-byte input, 32 bytes are written. outputStream must be at
     * least that long, and its bytes beyond that are left untouched. Cipher exceptions, such as a
     * missing key or a bad length, propagate to the caller.
     */
    public void aes128Encryption(byte[] inputStream, byte[] outputStream) throws Exception {
        SecretKeySpec secretKeySpec = new SecretKeySpec(encryptionKey, SECRET_KEY_ALGORITHM);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM, PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

        // Encrypt.
        byte[] encryptedBytes = cipher.doFinal(inputStream);
        for( int i=0; i<encryptedBytes.length;i++) {
            outputStream[i] = encryptedBytes[i];
        }
    }

    /**
     * Mirrors aes128Encryption with the decryption key. decryptedMessage must be at least as long
     * as encryptedMessage, and failures propagate as exceptions.
     */
    public void aes128Decryption(byte[] encryptedMessage, byte[] decryptedMessage) throws Exception {
        SecretKeySpec secretKeySpec = new SecretKeySpec(decryptionKey, SECRET_KEY_ALGORITHM);

        // Decrypt.
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM, PROVIDER);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        byte[] decryptedBytes = cipher.doFinal(encryptedMessage);
        for( int i=0; i<decryptedBytes.length;i++) {
            decryptedMessage[i] = decryptedBytes[i];
        }
    }

    /**
     * Guards methods that touch connection state without locks. Calling them from any other thread
     * throws at once instead of racing the callbacks.
     */
    private void ensureMgcThread() {
        if (!isMgcThread()) {
            Thread thread = Thread.currentThread();
            throw new RuntimeException("Must be MGC_Thread, but was { id: " + thread.getId() + ", name: '" + thread.getName() + "' }");
        }
    }

    /**
     * Sets state 2 and asks the GATT client to discover services. The result arrives in
     * onServicesDiscoveredOnMgcThread, which continues the initialization chain.
     */
    public void deviceConnected() {
        MGCDLLogger.i(TAG, "deviceConnected()");
        ensureMgcThread();
        setConnectionState(2);

        if (mBluetoothGatt != null) {
            MGCDLLogger.i(TAG, "deviceConnected(), scheduling gatt.discoverServices() ..");

            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The field is read again inside the runnable because resetConnection or
                    // disconnect may have cleared it between posting and running.
                    final BluetoothGatt gatt = mBluetoothGatt;
                    if (gatt != null) {
                        MGCDLLogger.i(TAG, Device.this.toString() + " Device is initializing, calling mBluetoothGatt.discoverServices()");
                        gatt.discoverServices();
                    } else {
                        MGCDLLogger.i(TAG, Device.this.toString() + " mBluetoothGatt is null, so skipping 'Device is initializing' step");
                    }
                }
            });
        } else {
            MGCDLLogger.i(TAG, Device.this.toString() + " mBluetoothGatt is null, so skipping 'Device is initializing' step");
        }
    }

    /**
     * Reached only after the notification descriptor write succeeds. It marks state 3, registers
     * this instance in DeviceMap to get a uid, and reports that uid as connected.
     */
    private void deviceInitialized() {
        MGCDLLogger.d(TAG, Device.this.toString() + " deviceInitialized()");
        setConnectionState(3);
        this.uid = DeviceMap.getInstance().addDevice(this);
        deviceConnectedCallback.deviceConnected(uid);
    }

    /**
     * Must run on the MGC thread. It removes the DeviceMap entry only when a uid was assigned.
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
     * which is logged and ignored.
     */
    public void terminate() {
        MGCDLLogger.d(TAG, Device.this.toString() + " terminate()");
        ensureMgcThread();

        MGCDLLogger.d(TAG, Device.this.toString() + " terminate(), executing..");
        if (this.uid > 0) {
            DeviceMap.getInstance().removeDevice(uid);
            this.uid = 0;
        }

        if (bluetoothStatusChangeReceiver != null) {
            try {
                context.unregisterReceiver(bluetoothStatusChangeReceiver);
            } catch (IllegalArgumentException e) {
                MGCDLLogger.w(TAG, toString() + " was not registered with context", e);
            }
            bluetoothStatusChangeReceiver = null;
        }
    }

    /**
     * Does nothing, apart from clearing resettingConnection, when the state is already 0. So only
     * the first of several disconnect signals reports the disconnection.
     */
    public void deviceDisconnected() {
        MGCDLLogger.d(TAG, Device.this.toString() + " deviceDisconnected()");
        ensureMgcThread();
        if (mConnectionState > 0) {
            MGCDLLogger.d(TAG, Device.this.toString() + " deviceDisconnected(), executing..");
            mConnectionState = 0;
            if (mServerState < 4) mServerState = 0;
            isSelected = false;
            try {
                // Only notify if this instance is the one registered in the map
                Device d = DeviceMap.getInstance().findByUID(uid);
                if ((d != null) && d.equals(this))
                {
                    deviceConnectedCallback.deviceDisconnected(uid);
                }
            } catch (Exception ex) {
                MGCDLLogger.e(TAG, "Error calling disconnect callback", ex);
            }
        } else {
            MGCDLLogger.i(TAG, Device.this.toString() + " deviceDisconnected(), skipped (because mConnectionState is STATE_UNKNOWN)");
        }
        // Always cleared here, which ends a reset started by resetConnection once its disconnect
        // has been processed.
        resettingConnection.set(false);
    }

    /**
     * Drops data while the state is 0 or a reset is pending. Otherwise it raises the state to at
     * least 5 and passes the bytes and their length to the DeviceCallback.
     */
    private void dataRecieved(int uid, byte[] value) {
        MGCDLLogger.i(TAG, Device.this.toString() + " Data received: " + MGCDLUtils.bytesToHex(value) + ", going to notify MGC..");
        ensureMgcThread();
        if (mConnectionState == 0) {
            MGCDLLogger.i(TAG, Device.this.toString() + " Data received: " + MGCDLUtils.bytesToHex(value) + " - skipped because mConnectionState is STATE_UNKNOWN");
            return;
        }

        if (resettingConnection.get()) {
            MGCDLLogger.i(TAG, Device.this.toString() + " Data received: " + MGCDLUtils.bytesToHex(value) + " - skipped because in resettingConnection");
            return;
        }

        // States 8 and 9 are left as they are. For example, 3 becomes 5 and 8 stays 8.
        if (mConnectionState < 5) mConnectionState = 5;
        // Send it to the message parser / processor
        deviceCallback.dataReceived(uid, value, value.length);
        MGCDLLogger.i(TAG, Device.this.toString() + " Data received: " + MGCDLUtils.bytesToHex(value) + ", MGC notified --------");

    }

    /**
     * Used only to make log lines readable. Values outside the four profile states print as
     * UNKNOWN.
     */
    private static String getBTConnectionStateAsStr(int oldState) {
        switch (oldState) {
            case BluetoothProfile.STATE_CONNECTED:
                return "CONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "CONNECTING";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "DISCONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "DISCONNECTING";
        }
        return "UNKNOWN";
    }

    /**
     * Log helper. Statuses not listed print as UNKNOWN followed by the number.
     */
    private static String getBTGattStatusAsStr(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "GATT_SUCCESS";
            case BluetoothGatt.GATT_FAILURE:
                return "GATT_FAILURE (" + status + ": A GATT operation failed, errors other than the above)";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "GATT_READ_NOT_PERMITTED (" + status + ": GATT read operation is not permitted)";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "GATT_WRITE_NOT_PERMITTED (" + status + ": GATT write operation is not permitted)";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "GATT_INSUFFICIENT_AUTHENTICATION (" + status + ": Insufficient authentication for a given operation)";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "GATT_REQUEST_NOT_SUPPORTED (" + status + ": The given request is not supported)";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "GATT_INSUFFICIENT_ENCRYPTION (" + status + ": Insufficient encryption for a given operation)";
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "GATT_INVALID_OFFSET (" + status + ": A read or write operation was requested with an invalid offset)";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "GATT_INVALID_ATTRIBUTE_LENGTH (" + status + ": A write operation exceeds the maximum length of the attribute)";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                return "GATT_CONNECTION_CONGESTED (" + status + ": A remote device connection is congested)";
        }
        return "UNKNOWN (" + status + ")";
    }


    /**
     * Runs on the single sender thread. For each chunk it raises sendingMessage, starts the write,
     * then spins until onCharacteristicWrite reports success. A pending reset, or 3000 ms without
     * confirmation, abandons that chunk and all the rest.
     */
    private class SendMessageTask implements Runnable {

        public final ArrayList<byte[]> chunks;

        SendMessageTask(ArrayList<byte[]> chunks) {
            this.chunks = chunks;
        }

        @Override
        public void run() {
            int index = 0;
            int len = chunks.size();
            for (byte[] chunk : chunks) {
                // The flag is raised before the write. If it were raised after, a confirmation
                // arriving first would be overwritten and the loop would wait out the full
                // timeout.
                sendingMessage.set(true);
                MGCDLLogger.d(TAG, Device.this.toString() + " sendMessage - sending chunk " + (index + 1) + " of " + len + ": " + MGCDLUtils.bytesToHex(chunk));
                writeCharacteristic(chunk);
                index++;

                // Wait until the write is confirmed; stop sending on reset or timeout
                long sendingStart = System.currentTimeMillis();
                // Busy-waits on the flag, which onCharacteristicWrite clears on success. If
                // writeCharacteristic skipped the write, for example because tx is null, nothing
                // clears it and the loop ends by timeout.
                while (sendingMessage.get()) {
                    if (resettingConnection.get()) {
                        MGCDLLogger.d(TAG, Device.this.toString() + " sendMessage - sending chunk " + index + " of " + len + ": " + MGCDLUtils.bytesToHex(chunk) + ", skipping because resettingConnection");
                        sendingMessage.set(false);
                        return;
                    }
                    if ((System.currentTimeMillis() - sendingStart) > 3000) {
                        MGCDLLogger.d(TAG, Device.this.toString() + " sendMessage - sending chunk " + index + " of " + len + ": " + MGCDLUtils.bytesToHex(chunk) + ", skipping because timed out");
                        sendingMessage.set(false);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Splits the message into consecutive ranges. For example, 45 bytes give [0,20), [20,40) and
     * [40,45). An empty message gives no chunks, so the task finishes at once.
     */
    private SendMessageTask createSendMessageTask(byte[] message) {
        ArrayList<byte[]> chunks = new ArrayList<>();
        int length = message.length;
        for (int start = 0; start < length; start += SEND_MESSAGE_CHUNK_LEN) {
            int end = Math.min(start + SEND_MESSAGE_CHUNK_LEN, length);
            chunks.add(Arrays.copyOfRange(message, start, end));
        }
        return new SendMessageTask(chunks);
    }

    /**
     * Copies the first length bytes of data. Arrays.copyOf pads with zeros if length exceeds
     * data.length and throws if length is negative. The message is sent only when a GATT client
     * exists and the state is at least 3, and the call blocks its thread until the sender task
     * finishes or gives up.
     */
    public void sendMessage(byte[] data, int length) {
        byte[] message = Arrays.copyOf(data, length);
        MGCDLLogger.d(TAG, Device.this.toString() + " sendMessage + " + MGCDLUtils.bytesToHex(message));

        if (mBluetoothGatt == null) {
            MGCDLLogger.d(TAG, Device.this.toString() + " sendMessage skipped because mBluetoothGatt is null");
            return;
        }

        if (mConnectionState < 3) {
            MGCDLLogger.d(TAG, Device.this.toString() + " sendMessage skipped because mConnectionState is " + mConnectionState);
            return;
        }

        // Send the chunks on the sender thread and wait until they are done
        Future<?> future = sendMessageExecutor.submit(createSendMessageTask(message));
        try {
            future.get();
        } catch (InterruptedException | ExecutionException e) {
            // Interruption or an exception inside the task is rethrown unchecked to the sender. A
            // timeout or reset inside the task is not an error and ends the call normally.
            throw new RuntimeException("failed to send message", e);
        }
        MGCDLLogger.d(TAG, Device.this.toString() + " sendMessage done");
    }

    /**
     * Most handlers use the OnMgcThread variants of the callback base class, which call methods
     * guarded by ensureMgcThread. onCharacteristicWrite overrides the plain method and only
     * touches the atomic flag or starts a resend.
     */
    private final BluetoothGattCallback mGattCallback = new MgcThreadedBluetoothGattCallback(this) {
        @Override
        public void onConnectionStateChangeOnMgcThread(final BluetoothGatt gatt, int status, int newState) {
            MGCDLLogger.d(TAG, Device.this.toString() + " mGattCallback.onConnectionStateChange(), status = " + getBTGattStatusAsStr(status) + ", newState = " + getBTConnectionStateAsStr(newState));

            // The local broadcast goes out for every disconnection, whatever the status, before
            // the status-specific handling below.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Intent intent = new Intent("com.nordador.mybetaapp.ACTION_DEVICE_BLE_DISCONNECTED");
                intent.putExtra("com.nordador.mybetaapp.EXTRA_SERIAL_NUMBER", serialNumber);
                localBroadcastManager.sendBroadcast(intent);
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    MGCDLLogger.d(TAG, Device.this.toString() + " mGattCallback.onConnectionStateChange:  GATT CONNECTED");
                    // A CONNECTED report at state 3 or above is ignored, so an already initialized
                    // device does not rediscover services.
                    if (mConnectionState < 3) {
                        // Attempts to discover services after successful connection.
                        MGCDLLogger.i(TAG, Device.this.toString() + " mGattCallback.onConnectionStateChange: Connected to GATT server, discover services.");
                        deviceConnected();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    MGCDLLogger.i(TAG, Device.this.toString() + " mGattCallback.onConnectionStateChange: Disconnected from GATT server.");

                    // The client is closed first, then deviceDisconnected is queued back on the
                    // MGC thread to update the state and notify listeners.
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                gatt.close();
                            } catch (Exception e) {
                                MGCDLLogger.e(TAG, "mGattCallback.onConnectionStateChange: got error at gatt.close()", e);
                                MGCDLLogger.d(TAG, Device.this.toString() + " mGattCallback.onConnectionStateChange: got error at gatt.close(): " + e);
                            }

                            runOnMgcThread(new Runnable() {
                                @Override
                                public void run() {
                                    deviceDisconnected();
                                }
                            });
                        }
                    });
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                MGCDLLogger.d(TAG, Device.this.toString() + " mGattCallback.onConnectionStateChange: ConnectionState Retry (going to disconnect)..");
                // Before the device is initialized, connect opens a new client, so the failed
                // one is closed.
                if (mConnectionState < 3) gatt.close();
                // A disconnect with a non-success status retries at once. connect calls
                // ensureMgcThread, so this handler must be running on the MGC thread. Non-success
                // reports for other states are ignored.
                connect("BluetoothGattCallback.onConnectionStateChange (by success " + (status == BluetoothGatt.GATT_SUCCESS) + " and newState STATE_DISCONNECTED)");
            }
        }

        @Override
        public void onServicesDiscoveredOnMgcThread(final BluetoothGatt gatt, int status) {
            MGCDLLogger.d(TAG, Device.this.toString() + " mGattCallback.onServicesDiscovered() success: " + (status == BluetoothGatt.GATT_SUCCESS));

            // Only a successful discovery continues. If the service or either characteristic is
            // missing, nothing more happens and the state stays at 2.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothGattService mBluetoothGattService = gatt.getService(MGCDLConfig.UUID_SERVICE);
                        if (mBluetoothGattService != null) {
                            rxCharacteristic = mBluetoothGattService.getCharacteristic(MGCDLConfig.UUID_CHARACTERISTIC_RX);
                            if (rxCharacteristic != null) {
                                MGCDLLogger.d(TAG, "mGattCallback.onServicesDiscovered: rxCharacteristic created");
                            } else {
                                MGCDLLogger.e(TAG, "mGattCallback.onServicesDiscovered: rxCharacteristic NOT created");
                            }

                            txCharacteristic = mBluetoothGattService.getCharacteristic(MGCDLConfig.UUID_CHARACTERISTIC_TX);
                            if (txCharacteristic != null) {
                                MGCDLLogger.d(TAG, "mGattCallback.onServicesDiscovered: txCharacteristic created");
                            } else {
                                MGCDLLogger.e(TAG, "mGattCallback.onServicesDiscovered: txCharacteristic NOT created");
                            }

                            if (rxCharacteristic != null && txCharacteristic != null) {
                                // Enabling notifications writes the descriptor, and a successful
                                // onDescriptorWriteOnMgcThread then calls deviceInitialized.
                                setCharacteristicNotification(gatt, rxCharacteristic, true); // receiver
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The characteristic's current value is what gets resent on failure, so each failed
            // status starts another write of the same bytes. The sender loop still gives up after
            // 3000 ms.
            final byte[] bytes = characteristic.getValue();
            MGCDLLogger.d(TAG, Device.this.toString() + " mGattCallback.onCharacteristicWrite success: " + (status == BluetoothGatt.GATT_SUCCESS) + " for " + MGCDLUtils.bytesToHex(bytes));

            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendingMessage.set(false);
            } else {
                MGCDLLogger.i(TAG, "mGattCallback.onCharacteristicWrite: Resending message: " + MGCDLUtils.bytesToHex(bytes));
                writeCharacteristic(bytes);
            }
        }

        @Override
        public void onCharacteristicReadOnMgcThread(BluetoothGatt gatt, byte[] bytes, int status) {
            MGCDLLogger.d(TAG, Device.this.toString() + " mGattCallback.onCharacteristicRead: success = " + (status == BluetoothGatt.GATT_SUCCESS));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Successful reads go down the same path as notifications. Failed reads are only
                // logged.
                dataRecieved(uid, bytes);
            }
        }

        @Override
        public void onCharacteristicChangedOnMgcThread(BluetoothGatt gatt, byte[] bytes) {
            MGCDLLogger.d(TAG, Device.this.toString() + " mGattCallback.onCharacteristicChanged");
            dataRecieved(uid, bytes);
        }

        @Override
        public void onDescriptorReadOnMgcThread(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            MGCDLLogger.d(TAG, Device.this.toString() + " mGattCallback.onDescriptorRead: success = " + (status == BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onDescriptorWriteOnMgcThread(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            MGCDLLogger.d(TAG, Device.this.toString() + " mGattCallback.onDescriptorWrite: success = " + (status == BluetoothGatt.GATT_SUCCESS));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A failed descriptor write leaves the device at state 2 with no uid, and nothing
                // here retries it.
                deviceInitialized();
            } else {
                MGCDLLogger.d(TAG, Device.this.toString() + " mGattCallback.onDescriptorWrite: Device FAILED to initialize!");
                MGCDLLogger.e(TAG, "mGattCallback.onDescriptorWrite: Device FAILED to initialize!");
            }
        }

        @Override
        public void onReadRemoteRssiOnMgcThread(BluetoothGatt gatt, int rssi, int status) {
            MGCDLLogger.d(TAG, Device.this.toString() + " mGattCallback.onReadRemoteRssi: success = " + (status == BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onReliableWriteCompletedOnMgcThread(BluetoothGatt gatt, int status) {
            MGCDLLogger.d(TAG, Device.this.toString() + " mGattCallback.onReliableWriteCompleted: success = " + (status == BluetoothGatt.GATT_SUCCESS));
        }
    };

    /**
     * Shared between SendMessageTask, which raises it per chunk, and onCharacteristicWrite, which
     * clears it on a successful write.
     */
    private final AtomicBoolean sendingMessage = new AtomicBoolean();
    /**
     * Its one worker thread is what sendMessage blocks on. The MGC and main threads stay free to
     * deliver the write confirmations.
     */
    private final ExecutorService sendMessageExecutor = Executors.newSingleThreadExecutor();

    /**
     * Both callback fields come from MGCDLFrameWork.getInstance(context). Each instance starts its
     * own named HandlerThread, and the event arrays have 1000 slots.
     */
    public Device(Context context, String deviceSerialNumber, String deviceAddress) {
        this.context = context.getApplicationContext();
        this.serialNumber = deviceSerialNumber;
        this.address = deviceAddress;
        this.deviceCallback = MGCDLFrameWork.getInstance(context);
        this.deviceConnectedCallback = MGCDLFrameWork.getInstance(context);
        this.interval = 3000L;
        this.timeout = 3000L;
        this.token = null;

        this.logIndex = 0;
        this.serverIndex = 0;
        this.deviceIndex = 0;
        this.eventLog = new BetaEvent[1000];
        this.eventRequest = new int[1000];

        // Taken before anything else that logs, so every log line of this instance carries its id.
        instanceId = INSTANCE_COUNT.incrementAndGet();
        MGCDLLogger.d(TAG, this + " - created - instanceId = " + instanceId);

        mgcHanlderThread = new HandlerThread("MGC_Thread_" + deviceSerialNumber);
        mgcHanlderThread.start();
        mgcHanlder = new Handler(mgcHanlderThread.getLooper());
        localBroadcastManager = LocalBroadcastManager.getInstance(this.context);
    }

    /**
     * Must run on the MGC thread, although connectCount is raised even before that check. It
     * registers the adapter receiver once, reuses an initialized client if there is one, and
     * otherwise opens a new client with autoConnect false. A return of true means an attempt was
     * started, not that a connection exists.
     */
    public boolean connect(String causeOfCall) {
        int currConnectCount = connectCount.incrementAndGet();
        int currDisconnectCount = disconnectCount.get();

        if (currConnectCount > (currDisconnectCount + 1)) {
            MGCDLLogger.i(TAG, this + "\n=================================== WARNING (START) ====================================\n"
                    + " connectCount = " + currConnectCount + ", but disconnectCount = " + currDisconnectCount
                    + "\n=================================== WARNING (END) ======================================");
        }

        ensureMgcThread();

        // The adapter is fetched again on every call, so a reconnect after Bluetooth was turned
        // off gets a fresh adapter.
        mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        MGCDLLogger.i(TAG, Device.this.toString() + " - connect: entered");
        if (bluetoothStatusChangeReceiver == null) {
            MGCDLLogger.i(TAG, Device.this.toString() + " - connect: entered, caller = " + causeOfCall + ", connectCount = " + currConnectCount + ", registering bluetoothStatusChangeReceiver");
            bluetoothStatusChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                        final int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        MGCDLLogger.i(TAG, Device.this.toString() + " BluetoothAdapter.ACTION_STATE_CHANGED: (" + MGCDLUtils.getBTAdapterStateString(prevState) + " -> " + MGCDLUtils.getBTAdapterStateString(newState) + ")");

                        runOnMgcThread(new Runnable() {
                            @Override
                            public void run() {
                                // Bluetooth turning off is treated as a disconnection. Turning it
                                // back on only restores the adapter reference and does not
                                // reconnect.
                                if (newState == BluetoothAdapter.STATE_OFF) {
                                    deviceDisconnected();
                                    mBluetoothAdapter = null;
                                } else if (newState == BluetoothAdapter.STATE_ON) {
                                    if (mBluetoothAdapter == null) {
                                        mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                                    }
                                }
                            }
                        });
                    }
                }
            };

            context.registerReceiver(bluetoothStatusChangeReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        } else {
            MGCDLLogger.i(TAG, Device.this.toString() + " - connect: entered, re-establish an old connection, caller = " + causeOfCall + ", connectCount = " + currConnectCount + ", bluetoothStatusChangeReceiver is already registered");
        }


        // A null address is only logged. The call continues to getRemoteDevice, which throws
        // IllegalArgumentException for an invalid address.
        if (address == null) {
            MGCDLLogger.w(TAG, "connect: unspecified address.");
        }

        // Previously connected device.  Try to reconnect.
        if ((mConnectionState >= 3) && (mBluetoothGatt != null)) {
            MGCDLLogger.d(TAG, "connect: Trying to reuse an existing mBluetoothGatt for connection.");

            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    final BluetoothGatt gatt = mBluetoothGatt;
                    if (gatt != null) {
                        gatt.connect();
                    }
                }
            });
            return true;
        }

        MGCDLLogger.d(TAG, "connect: CONNECTING!!");
        // Set before the client exists, so sendMessage and the CONNECTED handler see a connect in
        // progress.
        mConnectionState = 2;

        final BluetoothDevice bleDevice = mBluetoothAdapter.getRemoteDevice(address);

        if (bleDevice == null) {
            MGCDLLogger.w(TAG, Device.this.toString() + " connect: bleDevice not found. Unable to connect.");
            txCharacteristic = null;
            rxCharacteristic = null;
            mConnectionState = 0;
            // A missing device is reported through the return value, with the state back at 0.
            return false;
        }

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                try {


                    MGCDLLogger.d(TAG, "connect: Calling bleDevice.connectGatt(context, false, mGattCallback)..");
                    // Assigned on the main thread. The volatile field makes the new client visible
                    // to the MGC and sender threads.
                    mBluetoothGatt = bleDevice.connectGatt(context, false, mGattCallback);
                    MGCDLLogger.i(TAG, Device.this.toString() + " connect: Trying to create a new connection");
                } catch (Exception bleDevEx) {
                    MGCDLLogger.d(TAG, "connect: got error with bleDevice.connectGatt(context, false, mGattCallback)", bleDevEx);
                }

            }
        });


        return true;
    }

    /**
     * Must run on the MGC thread. compareAndSet lets only one reset run at a time, and a second
     * call returns while the first is pending. The flag stays set until deviceDisconnected or
     * disconnect clears it. Without a client, it is cleared at once.
     */
    public void resetConnection(String callee) {
        int currDisconnectCount = disconnectCount.incrementAndGet();

        MGCDLLogger.i(TAG, Device.this.toString() + " resetConnection() called by " + callee + ", disconnectCount = " + currDisconnectCount);

        ensureMgcThread();

        boolean setResettingOk = resettingConnection.compareAndSet(false, true);
        if (!setResettingOk) {
            MGCDLLogger.i(TAG, Device.this.toString() + " resetConnection() - skipping request because already in resettingConnection state");
            return;
        }

        if (mBluetoothGatt != null) {
            MGCDLLogger.i(TAG, Device.this.toString() + " resetConnection() - scheduling gatt.disconnect()..");

            // The state is set to 2 rather than 0, so the deviceDisconnected that follows still
            // sees a live state and fires the disconnection callback.
            mConnectionState = 2;
            txCharacteristic = null;
            rxCharacteristic = null;
            final BluetoothGatt gatt = mBluetoothGatt;
            // The field is cleared before the disconnect is posted, so sends and writes stop at
            // once. The callback still receives the old client as its argument.
            mBluetoothGatt = null;

            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    gatt.disconnect();
                    MGCDLLogger.i(TAG, Device.this.toString() + " resetConnection(): BluetoothGatt disconnected. mConnectionState = " + mConnectionState);
                }
            });
        } else {
            MGCDLLogger.i(TAG, Device.this.toString() + " resetConnection() - skipping request because mBluetoothGatt is null");
            resettingConnection.set(false);
        }
    }

    /**
     * If a reset is pending, this call only clears the reset flag and returns without tearing
     * anything down. Otherwise it drops to state 0 and disconnects the client.
     */
    public void disconnect(String callee) {
        int currDisconnectCount = disconnectCount.incrementAndGet();

        MGCDLLogger.i(TAG, Device.this.toString() + " disconnect() called by " + callee + ", disconnectCount = " + currDisconnectCount);

        ensureMgcThread();

        if (resettingConnection.get()) {
            MGCDLLogger.i(TAG, Device.this.toString() + " disconnect() - skipping request because in resettingConnection");
            resettingConnection.set(false);
            return;
        }

        MGCDLLogger.i(TAG, Device.this.toString() + " disconnect(), executing..");
        // Setting 0 here means the deviceDisconnected triggered by the disconnection finds state 0
        // and skips the callback, unless something raised the state in between.
        mConnectionState = 0;
        txCharacteristic = null;
        rxCharacteristic = null;
        if (mServerState < 4) mServerState = 0;
        isSelected = false;

        if (mBluetoothGatt != null) {
            final BluetoothGatt gatt = mBluetoothGatt;
            mBluetoothGatt = null;

            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    gatt.disconnect();
                    MGCDLLogger.i(TAG, Device.this.toString() + " disconnect(): BluetoothGatt disconnected. mConnectionState = " + mConnectionState);
                }
            });
        }
    }

    /**
     * Checks run on the calling thread, then again on the main thread, because either field can be
     * cleared in between. The outcome is only logged, so the sender learns of success solely
     * through onCharacteristicWrite.
     */
    private void writeCharacteristic(final byte[] value) {

        if (txCharacteristic == null || mBluetoothGatt == null || resettingConnection.get()) {
            return;
        }

        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final BluetoothGatt gatt = mBluetoothGatt;
                final BluetoothGattCharacteristic btChar = txCharacteristic;

                if (btChar == null || gatt == null) {
                    return;
                }

                boolean status = btChar.setValue(value);
                // writeCharacteristic is attempted only when setValue succeeded. A false result
                // from either is logged and never retried here.
                boolean success = status && gatt.writeCharacteristic(btChar);
                if (success) {
                    MGCDLLogger.i(TAG, Device.this.toString() + " Data written: " + MGCDLUtils.bytesToHex(value));
                } else {
                    MGCDLLogger.e(TAG, Device.this.toString() + " Failed to write data");
                }
            }
        });
    }

    /**
     * Enables notifications locally, then writes the descriptor to tell the peripheral. That
     * write's callback continues the initialization chain. It returns early without writing if the
     * adapter or client field is null.
     */
    private void setCharacteristicNotification(BluetoothGatt gatt,
                                               BluetoothGattCharacteristic characteristic,
                                               boolean enabled) {

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            MGCDLLogger.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(MGCDLConfig.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR);

        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);

    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getAddress() {
        return address;
    }

    public int getUid() {
        return uid;
    }

    @Override
    public boolean equals(Object o) {
        // Objects of a different runtime class are never equal. When both the address and the
        // serial number are null, an instance is not even equal to itself.
        if ((o == null) || (getClass() != o.getClass()))
            return false;
        Device d = (Device) o;
        if (address != null) {
            return address.equals(d.address);
        } else if (serialNumber != null) {
            return serialNumber.equals(d.serialNumber);
        } else {
            return false;
        }
    }

    /**
     * Follows equals: it compares addresses, else serial numbers. The other device's field must be
     * non-null when this one's is, or compareTo throws NullPointerException.
     */
    @Override
    public int compareTo(Device d) {
        if (address != null) {
            return address.compareTo(d.address);
        } else if (serialNumber != null) {
            return serialNumber.compareTo(d.serialNumber);
        } else {
            return -1;
        }
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public void setConnectionState(int status) {
        this.mConnectionState = status;
    }

    public int getServerState() {
        return mServerState;
    }

    public void setServerState(int status) {
        this.mServerState = status;
    }

    public void resetRequests(String callee) {
        MGCDLLogger.i(TAG, "--------------------- resetRequests, called by " + callee);
        // Clears all 1000 counters, so every index is reported as needing a request again.
        for (int index = 0; index < 1000; index++) {
            eventRequest[index] = 0;
        }
    }

    /**
     * @param index index of event
     * @return true if event should be send to the server
     */
    public boolean startRequest(int index) {
        // Only indices from 0 to deviceIndex are considered. A counter of 0 sets it to 2 and
        // returns true. The next two calls count down to 0 and return false, and the fourth
        // returns true again.
        if ((index >= 0) && (index <= deviceIndex)) {
            if (eventRequest[index] > 0) {
                eventRequest[index]--;
                return false;
            } else {
                // Mark the event as requested, with two more requests to skip
                eventRequest[index] = 2;
                return true;
            }
        }
        return false;
    }

    //
    //  Use this function to add an event to device
    //
    public int addEvent(BetaEvent event) {
        // event.getIndex() must be between 0 and 999, or the store throws
        // ArrayIndexOutOfBoundsException. An event at an existing index replaces the old one.
        ensureMgcThread();

        eventLog[event.getIndex()] = event;
        int nextEventIndex = getNextEventIndex();
        if (nextEventIndex >= 0) {
            // 8 means there is still a gap between serverIndex and deviceIndex. 9 means that range
            // is full.
            mConnectionState = 8;
        } else {
            mConnectionState = 9;
            MGCDLLogger.i(TAG, this.toString() + " The buffer is full, try again after sending the events to server");
        }
        // Move logIndex past the newest event
        if (event.getIndex() >= logIndex) logIndex = event.getIndex() + 1;
        return nextEventIndex;
    }

    /**
     * Returns the first empty slot from serverIndex to deviceIndex inclusive, or -1 when there is
     * none. For example, with serverIndex 2, deviceIndex 4 and slots 2 and 3 filled, it returns 4.
     */
    public int getNextEventIndex() {
        int index = serverIndex;
        while (index < (deviceIndex + 1)) {
            if (eventLog[index] == null) {
                return index;
            }
            index += 1;
        }
        return -1;
    }

    public List<BetaEvent> getEventList() {
        ensureMgcThread();
        // Returns null rather than an empty list when deviceIndex is not above serverIndex.
        // Otherwise it collects the non-empty slots from serverIndex to deviceIndex inclusive, in
        // index order.
        if (deviceIndex > serverIndex) {
            List<BetaEvent> dataList = new ArrayList<>((deviceIndex - serverIndex) + 1);
            int index = serverIndex;
            while (index < (deviceIndex + 1)) {
                if (eventLog[index] != null) {
                    dataList.add(eventLog[index]);
                }
                index += 1;
            }
            return dataList;
        }
        return null;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public Long getManufactureTime() {
        return manufactureTime;
    }

    public void setManufactureTime(Long time) {
        manufactureTime = time;
    }

    public Long getDeviceTime() {
        return deviceTime;
    }

    public void setDeviceTime(Long time) {
        deviceTime = time;
    }

    /**
     * In seconds. For example, after setServerTime(1000) when the local clock reads 900 s, the
     * delta is 100, and a local reading of 950 s returns 1050.
     */
    public Long getServerTime() {
        return (serverDelta + (System.currentTimeMillis() / 1000));
    }

    /**
     * time must not be null, since it is unboxed here.
     */
    public void setServerTime(Long time) {
        serverDelta = time - (System.currentTimeMillis() / 1000);
    }

    public int getLogIndex() {
        return logIndex;
    }

    public void setLogIndex(int index) {
        logIndex = index;
    }

    public int getDeviceIndex() {
        return deviceIndex;
    }

    /**
     * Only a registered device at state 3 or above changes state. For example, with serverIndex
     * 10, index 12 gives state 8, and a server state of 4 or more becomes 5. Index 10 gives 9 and
     * 7.
     */
    public void setDeviceIndex(int index) {
        deviceIndex = index;
        if (isRegistered() && (mConnectionState > 2)) {
            if (index > serverIndex) {
                mConnectionState = 8;
            } else {
                mConnectionState = 9;
            }
            if (mServerState >= 4) {
                if (index > serverIndex) {
                    mServerState = 5;
                } else {
                    mServerState = 7;
                }
            }
        }
    }

    public int getServerIndex() {
        return serverIndex;
    }

    public void setServerIndex(int index) {
        serverIndex = index;
    }

    public boolean isRegistered() {
        // A token counts as registered only when it is longer than 10 characters and the serial
        // number is not empty.
        return ((token != null) && (serialNumber != null)) && ((token.length() > 10) && (serialNumber.length() > 0));
    }

    public boolean isRegistering() {
        return ((mServerState == 1) ||
                (mServerState == 2) ||
                (isSelected));
    }

    public boolean isConnecting() {
        // True for every state of 2 or more, so initialized and data-carrying devices also count
        // as connecting.
        return (mConnectionState >= 2);
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * Uses the keys that the JSON constructor reads back. serverTime is the currently computed
     * server clock, not the stored delta.
     */
    public JSONObject asJson() {
        Map<String, Object> deviceObject = new HashMap<>();

        deviceObject.put("name", this.getSerialNumber());
        deviceObject.put("address", this.getAddress());
        deviceObject.put("token", this.getToken());
        deviceObject.put("serverIndex", this.getServerIndex());
        deviceObject.put("deviceIndex", this.getDeviceIndex());
        deviceObject.put("logIndex", this.getLogIndex());
        deviceObject.put("revision", this.getRevision());
        deviceObject.put("manufactureTime", this.getManufactureTime());
        deviceObject.put("deviceTime", this.getDeviceTime());
        deviceObject.put("serverTime", this.getServerTime());

        return new JSONObject(deviceObject);
    }

    /**
     * name and address are required, and getString throws JSONException if either is missing.
     * Missing optional fields become "", 0 or 0L rather than null. The state is still 0 here, so
     * setDeviceIndex changes no state.
     */
    public Device(Context context, JSONObject deviceObject) throws JSONException {
        this(context, deviceObject.getString("name"), deviceObject.getString("address"));

        this.setToken(deviceObject.optString("token"));
        this.setServerIndex(deviceObject.optInt("serverIndex"));
        this.setDeviceIndex(deviceObject.optInt("deviceIndex"));
        this.setLogIndex(deviceObject.optInt("logIndex"));
        this.setRevision(deviceObject.optString("revision"));
        this.setManufactureTime(deviceObject.optLong("manufactureTime"));
        this.setDeviceTime(deviceObject.optLong("deviceTime"));
        // The delta is recomputed against the current clock. A saved serverTime of 1000 restored
        // when the local clock reads 1200 s gives a delta of -200, so the server clock continues
        // from the saved value.
        this.setServerTime(deviceObject.optLong("serverTime"));

        MGCDLLogger.i(TAG, "Device created: " + this.getSerialNumber() + ", serverIdx: " + this.getServerIndex() + ", deviceIdx: " + this.getDeviceIndex() + ", logIdx: " + this.getLogIndex());
    }

    @Override
    public String toString() {
        // The session token is only marked as present, since this text goes to the logs
        return "instanceId = " + instanceId + ", " + getSerialNumber() + " (" + mConnectionState + " " + mServerState + ") : " + getDeviceIndex() + " >= " + getLogIndex() + " >= " + getServerIndex() + " " + (sessionToken != null ? "[session]" : null);
    }

    /**
     * Counts down per connection state. The first call after a state change restarts at 3000 and
     * returns false. With the state unchanged and 1000 passed each time, the values are 2000,
     * 1000, 0 and then -1000, which returns true and restarts the countdown.
     */
    public boolean isTimedout(int timePassed) {
        if (timeoutState == mConnectionState) {
            timeout -= timePassed;
            if (timeout < 0) {
                timeout = 3000L;
                return true;
            }
            return false;
        } else {
            timeoutState = mConnectionState;
            timeout = 3000L;
            return false;
        }
    }

    /**
     * Same range as getEventList: true if any slot from serverIndex to deviceIndex inclusive holds
     * an event.
     */
    public boolean hasEvents() {
        for (int index = serverIndex; index < (deviceIndex + 1); index++) {
            if (eventLog[index] != null) return true;
        }
        return false;
    }

    public long getHeartbeatInterval() {
        return interval;
    }
}
