/*
 * Finds nearby Bluetooth LE devices advertising the configured service UUID and keeps one Device
 * object per address. A BleScanner chosen by Android version feeds results into mLeScanCallback;
 * while scanning is on, each match is looked up or created in deviceCache, added to scannedDevices
 * and announced to every subscribed DeviceDiscoveredCallback. The known and scanned sets, the
 * cache, the subscriber list and the scanning flag are shared by scan callbacks and public calls
 * and are touched only while holding lock. start() subscribes a listener that connects registered
 * devices as they are found.
 */
package com.nordador.mgc.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import com.nordador.mgc.callbacks.DeviceDiscoveredCallback;
import com.nordador.mgc.log.MGCDLLogger;
import com.nordador.mgc.utils.MGCDLConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

public class BLEDetection {
	private static final String TAG = "BLEDetection";

	
	/*
	 * Member Variables
	 */
	
	private static BLEDetection instance;
	private final BluetoothAdapter mBluetoothAdapter;
	private final Context context;
	
	private final BleScanner bleScanner;
	
	private final ArrayList<DeviceDiscoveredCallback> deviceDiscoveredCallbacks = new ArrayList<>();
	
	/**
	 * Both sets are TreeSets, so membership, duplicates and order follow Device's compareTo rather
	 * than equals.
	 */
	private final TreeSet<Device> knownDevices = new TreeSet<>();
	private final TreeSet<Device> scannedDevices = new TreeSet<>();
	
	private final HashMap<String, Device> deviceCache = new HashMap<>();
	
	private boolean scanning = false;
	
	public interface BleScanner {
		public void startLeScan();
		
		public void stopLeScan();
	}

	private final Object lock = new Object();
	
	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice bluetoothdevice, int rssi, byte[] scanRecord) {
			if(bluetoothdevice == null)
				return;

			String leName = bluetoothdevice.getName();
			String leAddr = bluetoothdevice.getAddress();
			
			if(leName == null || leAddr == null)
				return;

            int code;
            try {
                // Takes the 16 bytes at offsets 27 to 42; a record shorter than 43 bytes is
                // zero-padded, and one shorter than 27 bytes, or null, throws and is dropped by
                // the catch below.
                byte[] mem = Arrays.copyOfRange(scanRecord, 27, 43); // bytes: [27,  42]
                // After reversal, byte 42 of the record becomes the most significant byte of high
                // and byte 27 the least significant byte of low.
                reverse(mem);
                ByteBuffer bb = ByteBuffer.wrap(mem);
                long high = bb.getLong();
                long low = bb.getLong();
                UUID uuid = new UUID(high, low);
                code = uuid.compareTo(MGCDLConfig.UUID_SERVICE);
            } catch (Exception e) {
                MGCDLLogger.e(TAG, "mLeScanCallback.onLeScan: UUID detection error: " + e);
                return;
            }

			if (code != 0) {
				return;
			}

			synchronized (lock) {
				// Results arriving after stopScan are ignored, so late callbacks add no devices.
				if (scanning) {

					Device device = deviceCache.get(leAddr);
					MGCDLLogger.i(TAG, "Device " + leName + " scanned: " + (device != null ? device.toString() : "not found"));
					if (device == null) {
						device = new Device(context, leName, leAddr);
						deviceCache.put(leAddr, device);
						MGCDLLogger.i(TAG, "BluetoothAdapter.LeScanCallback.onLeScan: adding new device to deviceCache " + device);
					} else {
	    				MGCDLLogger.i(TAG, "BluetoothAdapter.LeScanCallback.onLeScan: updating a device from deviceCache " + device);
					}

					scannedDevices.add(device);
					
					// Subscribers run on the scan callback's thread while lock is held, so none
					// may wait on another thread that needs lock.
					for (DeviceDiscoveredCallback deviceDiscoveredCallback : deviceDiscoveredCallbacks) {
						deviceDiscoveredCallback.deviceDiscovered(17, leAddr);
					}
				}
			}
		}
	};
	
	private static BleScanner create(BluetoothAdapter adapter, BluetoothAdapter.LeScanCallback leScanCallback) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return new BleScannerForAPI23AndAbove(adapter, leScanCallback);
		} else {
			return new BleScannerForAPIBelow23(adapter, leScanCallback);
		}
	}

	private BLEDetection(Context context_) {
		context = context_;
		BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		bleScanner = create(mBluetoothAdapter, mLeScanCallback);
	}

	public static synchronized BLEDetection getInstance(Context context) {
		if (instance == null) {
			instance = new BLEDetection(context);
		}
		return instance;
	}
	
	/*
	 * Public methods
	 */
	
	public List<Device> getKnownDevices() {
		// Returns a copy, so callers can iterate or change the list without holding lock or
		// touching the set.
		synchronized (lock) {
			return new ArrayList<>(knownDevices);
		}
	}
	
	public List<Device> getScannedDevices() {
		synchronized (lock) {
			return new ArrayList<>(scannedDevices);
		}
	}
	
	public Device getDeviceByAddress(String address) {
		synchronized (lock) {
			return deviceCache.get(address);
		}
	}
	
	/**
	 * The device replaces any cached entry for its address, and a newly known device with
	 * connection state below 1 is raised to 1. Returns true whenever the set holds an
	 * equal-comparing device afterwards, so re-adding a known one also returns true; null or
	 * address-less input returns false.
	 */
	public boolean addKnownDevice(Device device) {
		MGCDLLogger.i(TAG, "addKnownDevice: " + device);
		synchronized (lock) {
			if (device == null || device.getAddress() == null) {
				return false;
			}
			deviceCache.put(device.getAddress(), device);
			if (!knownDevices.contains(device)) {
				knownDevices.add(device);
				if (device.getConnectionState() < 1) {
					device.setConnectionState(1);
				}
			}
			return knownDevices.contains(device);
		}
	}
	
	/**
	 * The device is deselected and disconnected but stays in deviceCache, so getDeviceByAddress
	 * still finds it while findKnownDeviceByAddress returns null. Returns true for any non-null
	 * device with an address, known or not.
	 */
	public boolean removeKnownDevice(Device device) {
		MGCDLLogger.i(TAG, "removeKnownDevice: " + device);
		synchronized (lock) {
			if (device == null || device.getAddress() == null) {
				return false;
			}
			device.setSelected(false);
			device.deviceDisconnected();
			knownDevices.remove(device);
			return true;
		}
	}
	
	public Device findKnownDeviceByAddress(String address) {
		synchronized (lock) {
			Device device = deviceCache.get(address);
			return device != null && knownDevices.contains(device) ? device : null;
		}
	}
	
	public void subscribeDeviceDiscovery(DeviceDiscoveredCallback deviceDiscoveredCallback) {
		synchronized (lock) {
			this.deviceDiscoveredCallbacks.add(deviceDiscoveredCallback);
		}
	}
	
	public void unsubscribeDeviceDiscovery(DeviceDiscoveredCallback deviceDiscoveredCallback) {
		synchronized (lock) {
			this.deviceDiscoveredCallbacks.remove(deviceDiscoveredCallback);
		}
	}
	
	
    /**
     * Java monitors are reentrant, which lets startScan call this while already holding lock.
     */
    public List<Device> getConnectingDevices() {
    	MGCDLLogger.i(TAG, "getConnectingDevices");
    	synchronized (lock) {
    		ArrayList<Device> foundDevices = new ArrayList<>();
    		for (Device d : deviceCache.values()) {
    			if (d.isConnecting()) {
    				foundDevices.add(d);
    			}
        	}
    		return foundDevices;
    	}
    }
    
    
	public boolean startScan () {
		MGCDLLogger.i(TAG, "startScan");
		synchronized (lock) {
			// With a scan already running nothing is reset and true is returned; with the adapter
			// disabled nothing starts and false is returned.
			if (!scanning && mBluetoothAdapter.isEnabled()) {
				// Connecting and known devices count as scanned from the start
				scannedDevices.clear();
				scannedDevices.addAll(getConnectingDevices());
				scannedDevices.addAll(knownDevices);
				MGCDLLogger.i(TAG, "startScan: going to call bleScanner.startLeScan() ..");
				bleScanner.startLeScan();
				scanning = true;
			}
			return scanning;
		}
	}
	
	public void stopScan() {
		MGCDLLogger.i(TAG, "stopScan");
		synchronized (lock) {
			MGCDLLogger.i(TAG, "stopScan() scanning: " + scanning + " scanned: " + scannedDevices);
			if (scanning) {
				bleScanner.stopLeScan();
				scanning = false;
			}
		}
	}
	
	public void setKnownDevices(int options, List<Device> devices) {
		MGCDLLogger.i(TAG, "setKnownDevices");
		synchronized (lock) {
			// Devices missing from the new list leave the known set but, unlike with
			// removeKnownDevice, are not disconnected and stay in deviceCache; null entries are
			// skipped by addKnownDevice.
			knownDevices.clear();
			for (Device device : devices) {
				addKnownDevice(device);
			}
		}
	}
	
	public void connectionAttemptInterval(long timeMillis) {
	}
	
	
	public void start() {
		MGCDLLogger.i(TAG, "start");
		synchronized (lock) {
			stop();
			// The listener runs under lock inside the scan callback, so it only queues work on the
			// device's MGC thread, which re-checks isRegistered and isConnecting before
			// connecting.
			subscribeDeviceDiscovery(new DeviceDiscoveredCallback() {
				
				@Override
				public int deviceDiscovered(int deviceType, String address) {
					Device device = deviceCache.get(address);
	                if (device != null) {
	                    device.runOnMgcThread(new Runnable() {
	                        @Override
	                        public void run() {
	                            if (device.isRegistered() && !device.isConnecting()) {
	                            	MGCDLLogger.i(TAG, "DeviceDiscoveredCallback.deviceDiscovered: going to connect device: " + device);
	                                device.connect("BLEDetection.DeviceDiscoveredCallback.deviceDiscovered (by mLeScanCallback.onLeScan)");
	                            }
	                        }
	                    });
	                }
	                
	                return 0;
				}
			});
		}
	}

	/**
	 * Swaps from both ends inward in place; 16 bytes take 8 swaps, and an odd-length middle byte
	 * stays put.
	 */
	private static void reverse(byte[] array) {
		int i = 0;
		int j = array.length - 1;
		byte tmp;
		while (j > i) {
			tmp = array[j];
			array[j] = array[i];
			array[i] = tmp;
			j--;
			i++;
		}
	}
	public void stop() {
		
	}
}
