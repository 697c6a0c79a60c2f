package com.nordador.mgc;

import com.nordador.mgc.callbacks.DeviceDiscoveredCallback;
import com.nordador.mgc.device.Device;

import java.util.List;

/**
 * Integer results use 0 for success; MGCCon returns 1 only when a scan could not be started.
 */
public interface I_MGCCon {
	// Subscribe to get notifications when a device is discovered
    public int MGCCon_RegisterCallbacks(DeviceDiscoveredCallback deviceDiscoveredCallback);
    
    // Begin scan operations
    public int MGCCon_StartScan(int options);
    public int MGCCon_StopScan(int options);
    
    // Replaces the list of known devices
    public int MGCCon_SetKnownDevices(int options, List<Device> devices);
    
    public int MGCCon_ConnectionAttemptInterval(int options, int time_sec);
    
	public List<Device> getScannedDevices();
	public List<Device> getKnownDevices();
}
