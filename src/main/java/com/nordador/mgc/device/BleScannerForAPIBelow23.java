/*
 * Runs the adapter's legacy LE scan with BLEDetection's callback; stopping must pass the same
 * callback instance, so both are kept in final fields.
 */
package com.nordador.mgc.device;

import android.bluetooth.BluetoothAdapter;

class BleScannerForAPIBelow23 implements BLEDetection.BleScanner {

	private final BluetoothAdapter bluetoothAdapter;
	private final BluetoothAdapter.LeScanCallback leScanCallback;

	@Override
	public void startLeScan() {
		bluetoothAdapter.startLeScan(leScanCallback);
	}

	@Override
	public void stopLeScan() {
		bluetoothAdapter.stopLeScan(leScanCallback);
	}

	BleScannerForAPIBelow23(BluetoothAdapter bluetoothAdapter, BluetoothAdapter.LeScanCallback leScanCallback) {
		this.bluetoothAdapter = bluetoothAdapter;
		this.leScanCallback = leScanCallback;
	}
}
