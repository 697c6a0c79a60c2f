/*
 * Exposes the public device-management calls as thin wrappers that forward to one shared
 * BLEDetection object and turn its results into integer status codes. getInstance must run first,
 * since it is what sets bleDetection; every later call works on the same scanning state,
 * known-device set and subscriber list held there. Most wrappers return 0 unconditionally, so only
 * MGCCon_StartScan and the add and remove methods report whether the operation took effect.
 */
package com.nordador.mgc;

import android.content.Context;

import com.nordador.mgc.callbacks.DeviceDiscoveredCallback;
import com.nordador.mgc.device.BLEDetection;
import com.nordador.mgc.device.Device;

import java.util.List;

public class MGCCon implements I_MGCCon {
	
    private BLEDetection bleDetection;

	// Single instance of object of this class
    private static MGCCon mgcCon = null;

    /** Singleton method to get instance of this class
    * @return single instance of this class
    */
    public static synchronized MGCCon getInstance(Context context) {
            if (mgcCon == null) {
                    mgcCon = new MGCCon();
                    
            		//
            		// Create device detection object
            		//
            		mgcCon.bleDetection = BLEDetection.getInstance(context);
            }
            return mgcCon;
    }

	@Override
	public int MGCCon_RegisterCallbacks(DeviceDiscoveredCallback deviceDiscoveredCallback) {
		bleDetection.subscribeDeviceDiscovery(deviceDiscoveredCallback);
		return 0;
	}
	
	/**
	 * Not declared in I_MGCCon, so callers holding only the interface type cannot reach it.
	 */
	public int MGCCon_UnregisterCallbacks(DeviceDiscoveredCallback deviceDiscoveredCallback) {
		bleDetection.unsubscribeDeviceDiscovery(deviceDiscoveredCallback);
		return 0;
	}

	@Override
	public int MGCCon_StartScan(int options) {
		// Returns 0 whenever a scan is running after the call, including one that was already
		// running, and 1 when the adapter is disabled and nothing was started.
		return bleDetection.startScan() ? 0 : 1;
	}

	@Override
	public int MGCCon_StopScan(int options) {
		bleDetection.stopScan();
		return 0;
	}

	@Override
	public int MGCCon_SetKnownDevices(int options, List<Device> devices) {
		bleDetection.setKnownDevices(options, devices);
		return 0;
	}

	@Override
	public int MGCCon_ConnectionAttemptInterval(int options, int time_sec) {
		bleDetection.connectionAttemptInterval(time_sec);
		return 0;
	}

	@Override
	public List<Device> getScannedDevices() {
		return bleDetection.getScannedDevices();
	}
	
	@Override
	public List<Device> getKnownDevices() {
		return bleDetection.getKnownDevices();
	}

	public boolean addKnownDevice(int devid, Device device) {
		return bleDetection.addKnownDevice(device);
	}

	public boolean removeKnownDevice(int devid, Device device) {
		return bleDetection.removeKnownDevice(device);
	}
}
