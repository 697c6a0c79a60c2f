/*
 * Routes device-service broadcasts to typed callbacks that a concrete subclass implements.
 * onReceive compares the intent action with six fixed action strings, reads that action's extras,
 * and calls the matching abstract method. Any other action is only written to the debug log. The
 * methods take no part in registering the receiver.
 */
package com.nordador.mybetaapp.background.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordador.mybetaapp.log.Logger;

/**
 * Subclasses supply all six callbacks, and every dispatch runs inside onReceive.
 */
public abstract class DeviceCommunicationBroadcastReciever extends BroadcastReceiver {

    public abstract void serviceDeviceAdded(int deviceId);

    public abstract void serviceDeviceRemoved(int deviceId);

    public abstract void serviceDeviceCommDone(int deviceId, int requestType, int returnValue);

    public abstract void serviceDeviceNewVersion(int deviceId, String versionString);

    public abstract void serviceDeviceErrorRegistering(int deviceId, String errorMessage);

    public abstract void serviceDeviceEventRegistered(int deviceId, String successMessage);

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action may be null. Each comparison calls equals on the literal, so a null action
        // falls through to the final branch and logs "Unhandled action: null".
        final String action = intent.getAction();
        if ("com.nordador.mybetaapp.background.service.ACTION_DEVICE_ADDED".equals(action)) {
            // An intent without the handle extra yields -1, so callbacks must treat -1 as "no
            // device".
            int deviceId = intent.getIntExtra("com.nordador.mybetaapp.background.service.DeviceHandle", -1);
            serviceDeviceAdded(deviceId);
        } else if ("com.nordador.mybetaapp.background.service.ACTION_DEVICE_REMOVED".equals(action)) {
            int deviceId = intent.getIntExtra("com.nordador.mybetaapp.background.service.DeviceHandle", -1);
            serviceDeviceRemoved(deviceId);
        } else if ("com.nordador.mybetaapp.background.service.ACTION_DEVICE_COMM_DONE".equals(action)) {
            int deviceId = intent.getIntExtra("com.nordador.mybetaapp.background.service.DeviceHandle", -1);
            // Both the request type and the return value also default to -1. A reported value of
            // -1 therefore cannot be told apart from a missing extra.
            int requestType = intent.getIntExtra("com.nordador.mybetaapp.background.service.MessageType", -1);
            int returnValue = intent.getIntExtra("com.nordador.mybetaapp.background.service.Data", -1);
            serviceDeviceCommDone(deviceId, requestType, returnValue);
        } else if ("com.nordador.mybetaapp.background.service.ACTION_DEVICE_NEW_VERSION".equals(action)) {
            // getStringExtra returns null when the extra is absent, so the version string passed
            // on may be null.
            String versionString = intent.getStringExtra("com.nordador.mybetaapp.background.service.Message");
            int deviceId = intent.getIntExtra("com.nordador.mybetaapp.background.service.DeviceHandle", -1);
            serviceDeviceNewVersion(deviceId, versionString);
        } else if ("com.nordador.mybetaapp.background.service.ACTION_DEVICE_REGISTER_ERROR".equals(action)) {
            // The error and success branches read the same message extra as the version branch, so
            // a null message can reach these callbacks too.
            String errorMessage = intent.getStringExtra("com.nordador.mybetaapp.background.service.Message");
            int deviceId = intent.getIntExtra("com.nordador.mybetaapp.background.service.DeviceHandle", -1);
            serviceDeviceErrorRegistering(deviceId, errorMessage);
        } else if ("com.nordador.mybetaapp.background.service.ACTION_DEVICE_REGISTER_EVENT".equals(action)) {
            String successMessage = intent.getStringExtra("com.nordador.mybetaapp.background.service.Message");
            int deviceId = intent.getIntExtra("com.nordador.mybetaapp.background.service.DeviceHandle", -1);
            serviceDeviceEventRegistered(deviceId, successMessage);
        } else {
            log("Unhandled action: " + action);
        }
    }

    private void log(String message) {
        // Because the class is abstract, getClass() is always a subclass, and its simple name
        // becomes the log tag.
        String className = getClass().getSimpleName();
        Logger.d(className, message);
    }
}
