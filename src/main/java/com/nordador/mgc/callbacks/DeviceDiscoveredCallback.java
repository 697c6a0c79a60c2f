package com.nordador.mgc.callbacks;

public interface DeviceDiscoveredCallback {
	
	/**
	 * BLEDetection passes the device's Bluetooth address as sbu and ignores the returned value.
	 */
	public int deviceDiscovered(int uid, String sbu);
}
