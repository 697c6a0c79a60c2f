/*
 * Keeps a binding to the device communication service and reports changes to a ServiceConnector.
 * It stores the service object from the binder on connect and clears it on disconnect.
 */
package com.nordador.mybetaapp.background.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.nordador.mybetaapp.log.Logger;

public class DeviceCommunicationServiceConnection implements ServiceConnection {
    private static final String TAG = "DeviceCommunicationServiceConnection";

    public DeviceCommunicationServiceConnection(ServiceConnector connector) {
        this.connector = connector;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.d(TAG, "onServiceConnected: " + name);
        // The cast works only when the bound service returns this LocalBinder type; any other
        // binder throws ClassCastException here.
        DeviceCommunicationService.LocalBinder binder = (DeviceCommunicationService.LocalBinder) service;
        deviceCommunicationService = binder.getService();
        connector.serviceConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logger.d(TAG, "onServiceDisconnected: " + name);
        // The connector is told before the field is cleared, so getService still returns the old
        // service during serviceDisconnected.
        connector.serviceDisconnected();
        deviceCommunicationService = null;
    }

    /**
     * Returns null until the service connects and again after a disconnect.
     */
    public DeviceCommunicationService getService() {
        return deviceCommunicationService;
    }

    private ServiceConnector connector;

    private DeviceCommunicationService deviceCommunicationService;
}
