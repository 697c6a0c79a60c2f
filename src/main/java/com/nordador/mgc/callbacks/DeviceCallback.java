/*
 * Per-device events keyed by uid: received bytes with their length, heartbeats and response
 * timeouts.
 */
package com.nordador.mgc.callbacks;

/**
 * Callback by interface
 */
public interface DeviceCallback {

    public void dataReceived(int uid,byte[] data,int len);

    public void heartbeat(int uid);

    public void responseTimeout(int uid);
}
