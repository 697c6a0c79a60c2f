package com.nordador.mgc.callbacks;

public interface DeviceDiscoveredCallback {
	
	/**
	 * BLEDetection passes the device's Bluetooth address and ignores the returned value.
	 */
	public int deviceDiscovered(int deviceType, String address);
}
