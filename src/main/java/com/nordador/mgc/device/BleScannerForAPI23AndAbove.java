/*
 * Drives BLE scanning through BluetoothLeScanner and adapts each ScanResult to the legacy
 * LeScanCallback that BLEDetection expects, passing the device, RSSI and raw advertisement bytes.
 * No filters are given, so every advertisement reaches that callback and all filtering happens
 * there.
 */
package com.nordador.mgc.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.nordador.mgc.log.MGCDLLogger;

class BleScannerForAPI23AndAbove implements BLEDetection.BleScanner {

	private static final String TAG = "BleScannerForAPI23AndAbove";
	private static final int CALLBACK_TYPE = ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
	private final BluetoothAdapter bluetoothAdapter;
	private final ScanCallback scanCallback;
	private final ScanSettings scanSettings;

	@Override
	public void startLeScan() {
		// getBluetoothLeScanner may return null, in which case start and stop silently do nothing.
		BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
		if (bluetoothLeScanner != null) {
			try {
				bluetoothLeScanner.startScan(null, scanSettings, scanCallback);
			} catch (IllegalStateException caughtException) {
				// e.g. when the Bluetooth adapter is not turned on
				MGCDLLogger.e(TAG, "startLeScan: caught " + caughtException);
			}
		}
	}

	@Override
	public void stopLeScan() {
		BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
		if (bluetoothLeScanner != null) {
			try {
				// Stopping needs the same ScanCallback instance that started the scan, which is
				// why it is kept in a field.
				bluetoothLeScanner.stopScan(scanCallback);
			} catch (IllegalStateException caughtException) {
				// e.g. when the Bluetooth adapter is not turned on
				MGCDLLogger.e(TAG, "stopLeScan: caught " + caughtException);
			}
		}
	}

	BleScannerForAPI23AndAbove(final BluetoothAdapter bluetoothAdapter, final BluetoothAdapter.LeScanCallback leScanCallback) {
		this.bluetoothAdapter = bluetoothAdapter;
		this.scanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				// Results of any other callback type, or without a scan record, are dropped before
				// reaching BLEDetection.
				if (callbackType != CALLBACK_TYPE) {
					MGCDLLogger.e(TAG, "unexpected callbackType + " + callbackType + ", expected " + CALLBACK_TYPE);
					return;
				}
				ScanRecord scanRecord = result.getScanRecord();
				if (scanRecord != null) {
					leScanCallback.onLeScan(result.getDevice(), result.getRssi(), scanRecord.getBytes());
				}
			}
		};
		// A report delay of 0 delivers each result as soon as it is seen rather than in batches;
		// setMatchMode and setNumOfMatches exist only from API 23, matching this class's use on M
		// and above.
		this.scanSettings = new ScanSettings.Builder()
				.setCallbackType(CALLBACK_TYPE)
				.setReportDelay(0)
				.setNumOfMatches(android.bluetooth.le.ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
				.setMatchMode(android.bluetooth.le.ScanSettings.MATCH_MODE_AGGRESSIVE)
				.setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_BALANCED)
				.build();
	}
}
