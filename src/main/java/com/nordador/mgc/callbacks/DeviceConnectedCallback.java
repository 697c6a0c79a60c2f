/*
 * Notified with a device uid when that device connects or disconnects.
 */
package com.nordador.mgc.callbacks;

public interface DeviceConnectedCallback {

	public void deviceConnected(int uid);
	
	public void deviceDisconnected(int uid);
}
