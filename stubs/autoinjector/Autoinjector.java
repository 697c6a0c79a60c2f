package autoinjector;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nordador.mgc.utils.MGCDLConfig;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN: a plain autoinjector, which is not here. It lives in the app's Robolectric process and
 * plays the device through Robolectric's Bluetooth shadows: it advertises with its serial number as
 * the BLE name and the MGCDLConfig service UUID at bytes 27 to 42 of the scan record, accepts a GATT
 * connection, offers the service with the RX (notify) and TX (write) characteristics, and speaks the
 * protocol of the MGC library replacement (stubs/mgc/iMGCAPI.h) from its own state: serial number,
 * firmware version, production time, its clock and a log of entries. Its answers travel as 20-byte
 * notifications from a thread of its own, as the Bluetooth stack would deliver them.
 */
public class Autoinjector {

    private static final int CHUNK = 20;
    private static final byte SYNC = (byte) 0xB5;
    private static final long DAY = 86_400;
    /** What Android reports when a direct connection to a device that isn't there times out. */
    private static final int GATT_ERROR = 133;
    private static final long CONNECTION_TIMEOUT_MS = 30_000;
    /** The most log entries it holds, the total it reports in its device info. */
    private static final int MAX_LOG_ENTRIES = 999;

    public final String serialNumber;
    public final String address;
    private final Consumer<String> out;
    private final long productionTime;
    private volatile long clockOffset;
    private final List<byte[]> log = new ArrayList<>();
    /** While true the device takes requests but answers none. */
    public volatile boolean silent;
    /** A log index the device refuses once, as after a read error; -1 for none. */
    public volatile int refuseOnce = -1;

    private final BluetoothGattService service = new BluetoothGattService(MGCDLConfig.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(MGCDLConfig.UUID_CHARACTERISTIC_RX,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(MGCDLConfig.UUID_CHARACTERISTIC_TX,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final ExecutorService air = Executors.newSingleThreadExecutor();
    private final ByteArrayOutputStream inbox = new ByteArrayOutputStream();
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean inReach;
    /** The phone's connection attempt that waits while the device is out of reach. */
    private BluetoothGatt pending;

    /**
     * logLength entries, the first made a day after production; clockOffset seconds is how far the
     * device's clock is off.
     */
    public Autoinjector(String serialNumber, int logLength, long clockOffset, Consumer<String> out) {
        if (logLength > MAX_LOG_ENTRIES) {
            throw new IllegalArgumentException("an autoinjector holds at most " + MAX_LOG_ENTRIES + " log entries, not " + logLength);
        }
        this.serialNumber = serialNumber;
        this.out = out;
        this.clockOffset = clockOffset;
        int id = Math.abs(serialNumber.hashCode());
        this.address = String.format("C0:4D:%02X:%02X:%02X:%02X", (id >> 24) & 0x7F, (id >> 16) & 0xFF, (id >> 8) & 0xFF, id & 0xFF);
        this.productionTime = now() - (logLength + 30) * DAY;
        for (int i = 0; i < logLength; i++) {
            int type = i % 13 == 8 ? 3 : i % 11 == 5 ? 2 : i % 7 == 3 ? 1 : 0;
            addEntry(type, productionTime + (i + 1) * DAY, i % 3 | (i % 3) << 2 | (i % 3) << 4);
        }
        rx.addDescriptor(new BluetoothGattDescriptor(MGCDLConfig.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
    }

    private long now() {
        return System.currentTimeMillis() / 1000;
    }

    public long deviceTime() {
        return now() + clockOffset;
    }

    public synchronized int logLength() {
        return log.size();
    }

    /** Comes within reach of the phone and advertises, about once a second, while it scans. */
    public void placeNearby(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(serialNumber);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        inReach = true;
        byte[] record = advert();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (inReach && adapter.isEnabled() && adapter.getBluetoothLeScanner() != null) {
                    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, System.nanoTime());
                    List<ScanCallback> scans;
                    try {
                        scans = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
                    } catch (java.util.ConcurrentModificationException e) {
                        scans = new ArrayList<>();  // the phone started or stopped a scan meanwhile: next advert
                    }
                    for (ScanCallback callback : scans) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
                main.postDelayed(this, 1000);
            }
        });
        out.accept("AUTOINJECTOR " + serialNumber + " nearby at " + address + ", " + logLength() + " log entries");
    }

    /** flags, a filler, the 128-bit service UUID little-endian at bytes 27 to 42, then the name. */
    private byte[] advert() {
        ByteBuffer record = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06});
        record.put((byte) 21).put((byte) 0xFF).put(new byte[20]);
        record.put((byte) 17).put((byte) 0x07);
        record.putLong(MGCDLConfig.UUID_SERVICE.getLeastSignificantBits()).putLong(MGCDLConfig.UUID_SERVICE.getMostSignificantBits());
        byte[] name = serialNumber.getBytes(StandardCharsets.US_ASCII);
        record.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        return Arrays.copyOf(record.array(), record.position());
    }

    /** The app connected: the device offers its service and confirms the connection a moment later. */
    private void accept(BluetoothGatt newGatt) {
        if (!inReach) {
            // As Android: the attempt waits for the device and fails when it doesn't come in time.
            out.accept("AUTOINJECTOR " + serialNumber + " out of reach, the phone's connection attempt waits");
            pending = newGatt;
            main.postDelayed(() -> {
                if (pending != newGatt) return;
                pending = null;
                out.accept("AUTOINJECTOR " + serialNumber + " out of reach, the phone's connection attempt fails");
                shadowOf(newGatt).getGattCallback().onConnectionStateChange(newGatt, GATT_ERROR, BluetoothGatt.STATE_DISCONNECTED);
            }, CONNECTION_TIMEOUT_MS);
            return;
        }
        gatt = newGatt;
        app = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new Link(newGatt));
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(rx);
        synchronized (this) {
            inbox.reset();
        }
        out.accept("AUTOINJECTOR " + serialNumber + " connection from the phone");
        air.execute(() -> {
            pause(30);
            shadowOf(newGatt).notifyConnection(address);
        });
    }

    /** An injection made now; a connected device then tells the app by itself. */
    public void inject(int doseDepthSpeed) {
        if (logLength() == MAX_LOG_ENTRIES) {
            out.accept("AUTOINJECTOR " + serialNumber + " injection, its log is full (" + MAX_LOG_ENTRIES + " entries), no entry added");
            return;
        }
        addEntry(0, deviceTime(), doseDepthSpeed);
        out.accept("AUTOINJECTOR " + serialNumber + " injection, log entry " + (logLength() - 1));
        if (gatt != null) send(deviceInfo(), true);
    }

    /** Leaves the phone's reach: the link is lost, and it neither advertises nor answers. */
    public void goAway() {
        inReach = false;
        out.accept("AUTOINJECTOR " + serialNumber + " out of reach");
        BluetoothGatt current = gatt;
        if (current != null) {
            air.execute(() -> shadowOf(current).notifyDisconnection(address));
        }
    }

    /** Comes back within the phone's reach: it advertises again, and a waiting connection attempt succeeds. */
    public void comeNear() {
        inReach = true;
        out.accept("AUTOINJECTOR " + serialNumber + " within reach again");
        BluetoothGatt waiting = pending;
        pending = null;
        if (waiting != null) accept(waiting);
    }

    private synchronized byte[] addEntry(int type, long time, int data) {
        ByteBuffer entry = ByteBuffer.allocate(29).order(ByteOrder.LITTLE_ENDIAN);
        entry.putShort((short) log.size()).put((byte) type).putInt((int) time);
        switch (type) {
            case 0:
                entry.putInt(data).putShort((short) 310).putShort((short) 305).putShort((short) 120).putShort((short) 118)
                        .putShort((short) 950).putShort((short) 1800).put((byte) 0);
                break;
            case 1:
            case 2:
                entry.putShort((short) (0x100 + log.size())).put(new byte[type == 1 ? 12 : 18]);
                break;
            default:
                entry.putInt((int) (time - 7200));
        }
        byte[] bytes = Arrays.copyOf(entry.array(), entry.position());
        log.add(bytes);
        return bytes;
    }

    private byte[] deviceInfo() {
        ByteBuffer info = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
        info.put(Arrays.copyOf(serialNumber.getBytes(StandardCharsets.US_ASCII), 16));
        info.put((byte) 2).put((byte) 1).putShort((short) 7);
        info.putInt((int) deviceTime()).putInt((int) productionTime);
        info.putShort((short) logLength()).putShort((short) MAX_LOG_ENTRIES).putShort((short) 3000).put((byte) 80).put((byte) 0);
        return message(128, info.array());
    }

    private static byte[] message(int id, byte[] payload) {
        byte[] message = new byte[3 + payload.length];
        message[0] = (byte) id;
        message[2] = (byte) payload.length;
        System.arraycopy(payload, 0, message, 3, payload.length);
        return message;
    }

    /** A whole request arrived: the device answers it from its state. */
    private void handle(byte[] request) {
        int id = request[0] & 0xFF;
        ByteBuffer payload = ByteBuffer.wrap(request, 3, request[2] & 0xFF).order(ByteOrder.LITTLE_ENDIAN);
        byte[] answer;
        switch (id) {
            case 1:
                out.accept("AUTOINJECTOR " + serialNumber + " got REQUEST_DEVICE_INFO, answers serial number, 2.1.7, "
                        + logLength() + " log entries, clock " + deviceTime());
                answer = deviceInfo();
                break;
            case 2:
                long time = payload.getInt() & 0xFFFFFFFFL;
                out.accept("AUTOINJECTOR " + serialNumber + " got REQUEST_SET_DEVICE_TIME " + time + " (clock was " + deviceTime() + "), acknowledges");
                clockOffset = time - now();
                answer = message(133, new byte[]{2});
                break;
            case 3:
                answer = message(133, new byte[]{3});
                break;
            case 64:
                int index = payload.getShort() & 0xFFFF;
                synchronized (this) {
                    if (index < log.size() && index != refuseOnce) {
                        out.accept("AUTOINJECTOR " + serialNumber + " got REQUEST_LOG_ENTRY " + index + ", answers it");
                        answer = message(144, log.get(index));
                    } else {
                        out.accept("AUTOINJECTOR " + serialNumber + " got REQUEST_LOG_ENTRY " + index + ", refuses it");
                        refuseOnce = -1;
                        answer = message(134, new byte[]{64, 1});
                    }
                }
                break;
            default:
                answer = message(134, new byte[]{(byte) id, 2});
        }
        if (!silent) send(answer, false);
    }

    private void send(byte[] message, boolean spontaneous) {
        byte[] plain = Arrays.copyOf(message, (message.length + 2 + 15) / 16 * 16);
        plain[1] = (byte) (spontaneous ? 1 : 0);
        int crc = crc16(plain, message.length);
        plain[message.length] = (byte) crc;
        plain[message.length + 1] = (byte) (crc >> 8);
        byte[] frame = new byte[2 + plain.length];
        frame[0] = SYNC;
        frame[1] = (byte) (plain.length / 16);
        System.arraycopy(aes(plain, (byte) 0xFF, Cipher.ENCRYPT_MODE), 0, frame, 2, plain.length);
        BluetoothGatt target = gatt;
        BluetoothGattCallback callback = app;
        air.execute(() -> {
            for (int start = 0; start < frame.length && target != null && gatt == target; start += CHUNK) {
                byte[] chunk = Arrays.copyOfRange(frame, start, Math.min(frame.length, start + CHUNK));
                // As Android 13 and later: the value is set, and only the new callback is called,
                // whose default hands on to the older one.
                rx.setValue(chunk);
                callback.onCharacteristicChanged(target, rx, chunk);
            }
        });
    }

    private synchronized void received(byte[] chunk) {
        inbox.write(chunk, 0, chunk.length);
        byte[] bytes = inbox.toByteArray();
        int start = 0;
        while (start < bytes.length && bytes[start] != SYNC) start++;
        if (bytes.length - start < 2 || bytes.length - start < 2 + (bytes[start + 1] & 0xFF) * 16) {
            inbox.reset();
            inbox.write(bytes, start, bytes.length - start);
            return;
        }
        int length = (bytes[start + 1] & 0xFF) * 16;
        byte[] plain = aes(Arrays.copyOfRange(bytes, start + 2, start + 2 + length), (byte) 0x00, Cipher.DECRYPT_MODE);
        inbox.reset();
        inbox.write(bytes, start + 2 + length, bytes.length - start - 2 - length);
        int messageLength = 3 + (plain[2] & 0xFF);
        int crc = (plain[messageLength] & 0xFF) | (plain[messageLength + 1] & 0xFF) << 8;
        if (crc == crc16(plain, messageLength)) {
            handle(Arrays.copyOf(plain, messageLength));
        } else {
            out.accept("AUTOINJECTOR " + serialNumber + " dropped a request with a bad CRC");
        }
    }

    /** The session key of iMGCAPI.h: d is 0x00 from the app to the device, 0xFF the other way. */
    private byte[] aes(byte[] input, byte direction, int mode) {
        byte[] serial = serialNumber.getBytes(StandardCharsets.US_ASCII);
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) key[i] = (byte) (serial[i % serial.length] ^ (0x3C + 7 * i) ^ direction);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding", "SunJCE");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(input);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
        return crc;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** What the Bluetooth stack hands the app; the device reads each write on its way while the link lasts. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt linkGatt;

        Link(BluetoothGatt linkGatt) {
            this.linkGatt = linkGatt;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED && gatt == linkGatt) {
                gatt = null;
                out.accept("AUTOINJECTOR " + serialNumber + " disconnected");
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (gatt == linkGatt && characteristic.getUuid().equals(MGCDLConfig.UUID_CHARACTERISTIC_TX)) {
                received(characteristic.getValue());
            }
            app.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }
    }
}
