/*
 * Runs an Android service that, once started, registers native MGC device callbacks and a
 * background scan thread, then fetches log entries from each device one index at a time and
 * uploads them to the server. Each scan pass hands every connecting device to its own MGC thread,
 * where deviceScan(String, Device) acts on the device's connection state. The message callbacks
 * handle device-info and log-entry replies, request the next entry, and launch RegisterDeviceTask
 * or SendEventListTask. Those tasks make their server calls through SimpleTask and update the
 * device's token, indices, server state and clock from the response. Per-serial registration error
 * codes are kept in deviceErrors for in-process clients bound through LocalBinder.
 */
package com.nordador.mybetaapp.background.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordador.mgc.MGCCon;
import com.nordador.mgc.device.BLEDetection;
import com.nordador.mgc.device.BetaEvent;
import com.nordador.mgc.device.Device;
import com.nordador.mgc.device.DeviceMap;
import com.nordador.mgc.device.cpp.MGC;
import com.nordador.mgc.utils.MGCDLUtils;
import com.nordador.mybetaapp.Constants;
import com.nordador.mybetaapp.R;
import com.nordador.mybetaapp.SplashScreen;
import com.nordador.mybetaapp.log.Logger;
import com.nordador.mybetaapp.server.service.impl.BetaServerService;
import com.nordador.mybetaapp.sync_progress.SyncProgressSessionManager;
import com.nordador.mybetaapp.utils.BetaAppConfig;
import com.nordador.mybetaapp.utils.LocalizedStrings;
import com.nordador.mybetaapp.utils.NetworkTaskErrors;
import com.nordador.mybetaapp.utils.SyncErrorData;
import com.nordador.mybetaapp.utils.SyncErrorType;
import com.nordador.mybetaapp.utils.task.Result;
import com.nordador.mybetaapp.utils.task.SimpleTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the MGC native callbacks to the app. It registers the device callbacks, runs a scan loop
 * until it is destroyed, advances each device through its connection states, and sends results out
 * as local broadcasts, notifications and toasts. Device state is changed on each device's MGC
 * handler thread, and every server callback posts its work back there.
 */
public class DeviceCommunicationService extends Service {

    /**
     * Base log tag; each callback and the scan pass add their own suffix to it, and the same
     * suffixed strings are passed on as the caller names of the tasks they start.
     */
    private static final String TAG = "DeviceCommunicationService";

    /**
     * Assigned in onCreate and used both to post and to cancel the one notification id, so
     * showNotification and onDestroy always act on the same entry.
     */
    private NotificationManager mNM;

    /**
     * Only ever set to true, so a second onStartCommand or binder call on the same instance
     * returns at once instead of registering callbacks and starting a thread again.
     */
    private boolean started;

    /**
     * Stays null until the first start; onDestroy checks for null so that destroying a service
     * that was never started does nothing.
     */
    private Thread deviceScanThread;

    /**
     * Obtained from the application context in onCreate; every broadcast in this class goes
     * through sendLocalBroadcast and so through this instance.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Assigned when communication starts rather than in onCreate; the callbacks and both task
     * classes use it, so it must be set before the callbacks are registered.
     */
    private BetaServerService serverService;

    /**
     * Latest registration error code per serial number, written from the device handlers and read
     * through the public deviceError. A TreeMap with natural ordering rejects null keys, so every
     * serial number used here must be non-null.
     */
    private final Map<String, Integer> deviceErrors = Collections.synchronizedMap(new TreeMap<String, Integer>());

    /**
     * Needs no device lookup: it logs the removed handle and broadcasts it so listeners can drop
     * that device.
     */
    private final MGC.RemoveDeviceCallback removeDeviceCallback = new MGC.RemoveDeviceCallback() {

        private final String logTag = TAG + ".RemoveDeviceCallback";

        @Override
        public void call(int deviceHandle) {
            Logger.i(logTag, "Device with handle: " + deviceHandle + " has been removed");
            Intent intent = new Intent("com.nordador.mybetaapp.background.service.ACTION_DEVICE_REMOVED");
            intent.putExtra("com.nordador.mybetaapp.background.service.DeviceHandle", deviceHandle);
            sendLocalBroadcast(intent);
        }
    };

    /**
     * Announces the new handle and then asks the device for its info; the reply arrives as message
     * 128 in msgReceivedCallback, which starts registration or log fetching.
     */
    private final MGC.AddDeviceCallback addDeviceCallback = new MGC.AddDeviceCallback() {

        private final String logTag = TAG + ".AddDeviceCallback";


        @Override
        public void call(int deviceHandle, int deviceType, String deviceName) {
            Logger.i(logTag, "Device " + deviceName + " with handle: " + deviceHandle + " has been added");
            Intent intent = new Intent("com.nordador.mybetaapp.background.service.ACTION_DEVICE_ADDED");
            intent.putExtra("com.nordador.mybetaapp.background.service.DeviceHandle", deviceHandle);
            sendLocalBroadcast(intent);
            // The reply to this request is the first step of the sync chain for the new device.
            MGC.MGCAPI_RequestDeviceInfo(deviceHandle);
        }
    };

    /**
     * Handles replies to requests this service sent. The intent is prepared before the switch but
     * sent only after it, so the Data extra carries the device index as the case left it, and
     * nothing is broadcast for an unknown handle.
     */
    private final MGC.MsgReceivedCallback msgReceivedCallback = new MGC.MsgReceivedCallback() {

        private final String logTag = TAG + ".MsgReceivedCallback";

        @Override
        public void call(final int deviceHandle, long msgHandle, int messageID) {
            Logger.i(logTag, "Device with handle: " + deviceHandle + " has received message with handle: " + msgHandle + " and id: " + messageID);

            Intent intent = new Intent("com.nordador.mybetaapp.background.service.ACTION_DEVICE_COMM_DONE");
            intent.putExtra("com.nordador.mybetaapp.background.service.MessageType", messageID);
            intent.putExtra("com.nordador.mybetaapp.background.service.DeviceHandle", deviceHandle);

            // MGC handles double as device UIDs; the same value is passed back as device.getUid()
            // to RequestLogEntry and to RegisterDeviceTask.
            Device device = DeviceMap.getInstance().findByUID(deviceHandle);
            if (device != null) {
                switch (messageID) {
                    case 128: // MSG_REPLY_DEVICE_INFO
                        Logger.i(logTag, device.toString() + " Device has received: MSG_REPLY_DEVICE_INFO");
                        device.resetRequests(logTag + ".MSG_REPLY_DEVICE_INFO");
                        // Each native getter writes its result into a one-element array used as an
                        // out parameter. For example, major 2, minor 5 and build 17 give the
                        // revision string "2.5.17".
                        int[] iMajorVersion = new int[1];
                        MGC.MGCAPI_GetDeviceInfo_MajorVersion(deviceHandle, msgHandle, iMajorVersion);
                        String revision = iMajorVersion[0] + ".";
                        int[] iMinorVersion = new int[1];
                        MGC.MGCAPI_GetDeviceInfo_MinorVersion(deviceHandle, msgHandle, iMinorVersion);
                        revision += iMinorVersion[0] + ".";
                        int[] iBuild = new int[1];
                        MGC.MGCAPI_GetDeviceInfo_BuildNumber(deviceHandle, msgHandle, iBuild);
                        revision += iBuild[0];
                        device.setRevision(revision);
                        Logger.i(logTag, device.toString() + " Device revision: " + device.getRevision());
                        long[] iManufactureTime = new long[1];
                        MGC.MGCAPI_GetDeviceInfo_ProductionTime(deviceHandle, msgHandle, iManufactureTime);
                        device.setManufactureTime(iManufactureTime[0]);

                        long[] iDeviceTime = new long[1];
                        MGC.MGCAPI_GetDeviceInfo_DeviceTime(deviceHandle, msgHandle, iDeviceTime);
                        device.setDeviceTime(iDeviceTime[0]);
                        Logger.i(logTag, device.toString() + " Device deviceTime: " + device.getDeviceTime());
                        Logger.i(logTag, device.toString() + " Device serialNumber: " + device.getSerialNumber());

                        int[] usedLogEntries = new int[1];
                        MGC.MGCAPI_GetDeviceInfo_UsedLogEntries(deviceHandle, msgHandle, usedLogEntries);
                        // The used-entry count becomes the device index; only entries below it are
                        // requested. With 42 used entries, indices 0 to 41 can be fetched.
                        device.setDeviceIndex(usedLogEntries[0]);

                        Logger.i(logTag, device.toString() + " Device Info received Rev.:" + device.getRevision() + ", ManuTime:" + device.getManufactureTime() +
                                ", DeviceTime:" + device.getDeviceTime() + ", DeviceName:" + device.getSerialNumber() + ", DeviceIndex:" + device.getDeviceIndex() + " Registered: " + device.isRegistered());


                        // Compares the fetched position with the device count. With log index 30
                        // and device index 42 the next entry is requested and the state becomes 8;
                        // when both are 42 the state becomes 9; when the log index is greater, the
                        // connection state is left as it was.
                        if (device.isRegistered()) {
                            if (device.getLogIndex() < device.getDeviceIndex()) {
                                // State 8 also makes each scan pass call requestLogEntry, so
                                // fetching is pushed on from the scan thread as well as from the
                                // reply handler.
                                requestLogEntry(device);
                                device.setConnectionState(8);
                            } else if (device.getLogIndex() == device.getDeviceIndex()) {
                                device.setConnectionState(9);
                            }
                            // Server state 4 is set by the register handler once a device token
                            // arrives, so the server time compared here came from that response.
                            if (device.getServerState() >= 4) {
                                // correct the device clock when it drifts too far from the server time
                                if (device.getServerTime() > 1800
                                        && Math.abs(device.getDeviceTime() - device.getServerTime()) > 1800) {
                                    Logger.i(logTag, "MSG_REPLY_DEVICE_INFO - sleep(100)");
                                    // Blocks the thread delivering this callback for 100 ms before
                                    // the set-time command is sent.
                                    SystemClock.sleep(100);
                                    // deviceScan has no case for state 7, so while it holds, each
                                    // scan pass only logs its default message for this device.
                                    device.setConnectionState(7);
                                    Logger.i(logTag, "DEVICE_INFO Send Set Device Time: " + device.getDeviceTime() + " -> " + device.getServerTime() + " for " + device.toString());
                                    MGC.MGCAPI_SetDeviceTime(deviceHandle, device.getServerTime());
                                }
                            }
                        } else {
                            // No postRegisterAction is given; the register response itself sets
                            // the token and indices, moves the device to state 8 or 9 and requests
                            // the first missing entry.
                            new RegisterDeviceTask(deviceHandle, device, null, logTag + ".MSG_REPLY_DEVICE_INFO").start();
                        }
                        break;
                    // Only logged, but the COMM_DONE broadcast after the switch is still sent.
                    case 133: // MSG_ACKNOWLEDGE
                        Logger.i(logTag, device.toString() + " Device has received: MSG_ACKNOWLEDGE");
                        break;
                    case 144: // MSG_REPLY_LOG_ENTRY
                        Logger.i(logTag, device.toString() + " Device has received: MSG_REPLY_LOG_ENTRY");
                        BetaEvent event = populateEvent(deviceHandle, msgHandle);
                        Logger.i(logTag, device.toString() + " Event added, with index: " + event.getIndex());
                        // addEvent returns the next index to fetch. With device index 42, adding
                        // entry 40 returns 41, so 41 is requested; adding entry 41 returns 42,
                        // which ends fetching and leads to the upload below. A negative return
                        // also ends fetching.
                        int index = device.addEvent(event);
                        Logger.i(logTag, device.toString() + " Device index: " + device.getDeviceIndex() + " Next index: " + index);
                        // Progress is reported as entries done out of the device count; entry 40
                        // of 42 reports 41 of 42.
                        SyncProgressSessionManager.getInstance().onEventAdded(event.getIndex() + 1, device.getDeviceIndex(), device.getSerialNumber());
                        if (index >= 0 && index < device.getDeviceIndex()) {
                            requestLogEntry(device);
                        } else {
                            final List<BetaEvent> eventList = device.getEventList();
                            // Uploads only for a registered device with at least one stored event;
                            // otherwise fetching just stops here.
                            if (eventList != null && device.isRegistered() && !eventList.isEmpty()) {
                                Logger.i(logTag, device.toString() + " Events: " + eventList.size());
                                // Only the server-index update inside onSuccess is posted to the
                                // MGC handler; the broadcast, notification, toast and follow-up
                                // registration run on whatever thread SimpleTask calls onSuccess
                                // on.
                                new SendEventListTask(device, eventList, logTag + ".MSG_REPLY_LOG_ENTRY") {
                                    @Override
                                    public void onSuccess(Boolean result) {
                                        if (result) {
                                            device.getMgcHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Marks everything fetched so far as known to the
                                                    // server before storeSettings is called with that
                                                    // value.
                                                    device.setServerIndex(device.getLogIndex());
                                                    serverService.storeSettings(getTaskCaller() + ".SendEventListTask.onSuccess");
                                                }
                                            });
                                            final String message = LocalizedStrings.getLocalizedString("syncDone",
                                                    "BetaCONNECT device data successfully transfered to BetaCONNECT server.");
                                            sendActionDeviceRegisterBroadcast(message, deviceHandle);
                                            showNotification(getString(R.string.app_name), message);
                                            showToast(message);
                                        }
                                        String caller = getTaskCaller() + ".SendEventListTask.onSuccess";
                                        // Runs whether or not the server reported success, so
                                        // every completed upload is followed by a fresh
                                        // registration that reloads token, server index, log index
                                        // and server time from the response.
                                        new RegisterDeviceTask(deviceHandle, device, null, caller).start();
                                    }

                                    @Override
                                    public void onError(final Exception ex) {
                                        // The exception is mapped to an error type once, then
                                        // carried into the UI reload broadcast as SyncErrorData.
                                        final NetworkTaskErrors.Type networkErrorType = NetworkTaskErrors.getErrorType(ex);
                                        logE("onError: " + networkErrorType, ex);

                                        device.getMgcHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Server state 3 is below 4, so a device that later
                                                // returns to connection state 0 with events
                                                // qualifies again for registration in deviceScan.
                                                device.setServerState(3);
                                                sendReloadUiBroadcastWithError(device.getSerialNumber(), networkErrorType);
                                            }
                                        });
                                    }
                                }.start();
                            }
                        }
                        break;
                    // Reads which request the device refused. A refused log-entry request is
                    // retried for the same next index after 500 ms, once its request tracking is
                    // reset; a refused info request is sent again after 500 ms; any other refused
                    // id is only logged.
                    case 134: // MSG_NO_ACKNOWLEDGE
                        Logger.i(logTag, device.toString() + " Device has received: MSG_NO_ACKNOWLEDGE");
                        int[] iMessageID = new int[1];
                        MGC.MGCAPI_GetNoAcknowledge_MessageID(deviceHandle, msgHandle, iMessageID);
                        if (iMessageID[0] == 64) { // REQUEST_LOG_ENTRY
                            int[] iCause = new int[1];
                            MGC.MGCAPI_GetNoAcknowledge_Cause(deviceHandle, msgHandle, iCause);
                            // The cause is written to the log in hex through MGCDLUtils.
                            Logger.w(logTag, "NOT Acknowledged REQUEST_LOG_ENTRY, cause = " + MGCDLUtils.bytesToHex(iCause[0]));
                            Logger.i(logTag, "MSG_NO_ACKNOWLEDGE - sleep(500)");
                            SystemClock.sleep(500);
                            device.resetRequests(logTag + ".MSG_NO_ACKNOWLEDGE");
                            requestLogEntry(device);
                        } else if (iMessageID[0] == 1) { // REQUEST_DEVICE_INFO
                            Logger.i(logTag, "MSG_NO_ACKNOWLEDGE - sleep(500)");
                            SystemClock.sleep(500);
                            MGC.MGCAPI_RequestDeviceInfo(deviceHandle);
                        }
                        break;
                    default:
                        Logger.i(logTag, device.toString() + " Device has received: UNKNOWN messageID: " + messageID);
                        break;
                }
                // Sent for every known device, whatever message id arrived, including the unknown
                // ids handled by the default case.
                intent.putExtra("com.nordador.mybetaapp.background.service.Data", device.getDeviceIndex());
                sendLocalBroadcast(intent);
            } else {
                Logger.w(logTag, "No device for " + deviceHandle);
            }
        }
    };

    /**
     * Handles messages the device sends without being asked. Unlike msgReceivedCallback, its
     * device-info case reads only the used-entry count, its no-acknowledge case always retries a
     * log request without checking which request was refused, and unknown ids are dropped without
     * logging.
     */
    private final MGC.SpontaneousMsgCallback spontaneousMsgCallback = new MGC.SpontaneousMsgCallback() {

        private final String logTag = TAG + ".SpontaneousMsgCallback";

        @Override
        public void call(int deviceHandle, long msgHandle, int messageID) {
            Logger.i(logTag, "Device with handle: " + deviceHandle + " has received spontaneous message with handle: " + msgHandle + " and id: " + messageID);

            Intent intent = new Intent("com.nordador.mybetaapp.background.service.ACTION_DEVICE_COMM_DONE");
            intent.putExtra("com.nordador.mybetaapp.background.service.MessageType", messageID);
            intent.putExtra("com.nordador.mybetaapp.background.service.DeviceHandle", deviceHandle);

            Device device = DeviceMap.getInstance().findByUID(deviceHandle);
            if (device != null) {
                switch (messageID) {
                    case 128: // MSG_REPLY_DEVICE_INFO
                        device.resetRequests(logTag + ".MSG_REPLY_DEVICE_INFO");
                        int[] usedLogEntries = new int[1];
                        int index;
                        MGC.MGCAPI_GetDeviceInfo_UsedLogEntries(deviceHandle, msgHandle, usedLogEntries);
                        device.setDeviceIndex(usedLogEntries[0]);

                        // Trace: log index 30, device index 42 and next index 30 give a request
                        // and state 8. When next index and log index both equal 42, the state
                        // becomes 9 and the stored events are uploaded. If the log index exceeds
                        // the device index, this block is skipped.
                        if (device.getLogIndex() <= device.getDeviceIndex()) {
                            index = device.getNextEventIndex();
                            Logger.i(logTag, device.toString() + " Device index: " + device.getDeviceIndex() + " Next index: " + index);
                            if (index >= 0 && index < device.getDeviceIndex()) {
                                requestLogEntry(device);
                                device.setConnectionState(8);
                            } else if (device.getDeviceIndex() == device.getLogIndex()) {
                                device.setConnectionState(9);
                                final List<BetaEvent> eventList = device.getEventList();
                                if (eventList != null && device.isRegistered() && !eventList.isEmpty()) {
                                    // Unlike the reply path in msgReceivedCallback, a successful
                                    // upload here neither updates the server index nor starts a
                                    // new registration.
                                    new SendEventListTask(device, eventList, logTag + ".MSG_REPLY_DEVICE_INFO") {
                                        @Override
                                        public void onSuccess(Boolean result) {
                                            if (result) {
                                                final String message = LocalizedStrings.getLocalizedString("syncDone",
                                                        "BetaCONNECT device data successfully transfered to BetaCONNECT server.");
                                                sendActionDeviceRegisterBroadcast(message, deviceHandle);
                                                showNotification(getString(R.string.app_name), message);
                                                showToast(message);
                                            }
                                        }

                                        @Override
                                        public void onError(final Exception ex) {
                                            final NetworkTaskErrors.Type networkErrorType = NetworkTaskErrors.getErrorType(ex);
                                            logE("onError: " + networkErrorType, ex);

                                            device.getMgcHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    device.setServerState(3);
                                                    sendReloadUiBroadcastWithError(device.getSerialNumber(), networkErrorType);
                                                }
                                            });
                                        }
                                    }.start();
                                }
                            }
                        }
                        // Runs after every branch above, so a request may already have been sent
                        // in this case; the index bounds and startRequest inside requestLogEntry
                        // decide whether another one goes out.
                        requestLogEntry(device);
                        break;
                    case 144: // MSG_REPLY_LOG_ENTRY
                        BetaEvent event = populateEvent(deviceHandle, msgHandle);
                        Logger.i(logTag, "Event added, with index: " + event.getIndex());
                        // Assigns the local declared in the 128 case; the whole switch body is one
                        // scope, so the variable is visible here but must be assigned before use.
                        index = device.addEvent(event);
                        Logger.i(logTag, device.toString() + " Device index: " + device.getDeviceIndex() + " Next index: " + index);
                        SyncProgressSessionManager.getInstance().onEventAdded(event.getIndex() + 1, device.getDeviceIndex(), device.getSerialNumber());
                        if (index >= 0 && index < device.getDeviceIndex()) {
                            requestLogEntry(device);
                        } else if (device.getDeviceIndex() == device.getLogIndex()) {
                            final List<BetaEvent> eventList = device.getEventList();
                            if (eventList != null && device.isRegistered() && !eventList.isEmpty()) {
                                new SendEventListTask(device, eventList, logTag + ".MSG_REPLY_LOG_ENTRY") {
                                    @Override
                                    public void onSuccess(Boolean result) {
                                        if (result) {
                                            final String message = LocalizedStrings.getLocalizedString("syncDone",
                                                    "BetaCONNECT device data successfully transfered to BetaCONNECT server.");
                                            sendActionDeviceRegisterBroadcast(message, deviceHandle);
                                            showNotification(getString(R.string.app_name), message);
                                            showToast(message);
                                        }
                                    }

                                    @Override
                                    public void onError(final Exception ex) {
                                        final NetworkTaskErrors.Type networkErrorType = NetworkTaskErrors.getErrorType(ex);
                                        logE("onError: " + networkErrorType, ex);

                                        device.getMgcHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                device.setServerState(3);
                                                sendReloadUiBroadcastWithError(device.getSerialNumber(), networkErrorType);
                                            }
                                        });
                                    }
                                }.start();
                            }
                        }
                        break;
                    case 134: // MSG_NO_ACKNOWLEDGE
                        // Retries the next log entry whatever request was refused, without the
                        // delay used in msgReceivedCallback.
                        device.resetRequests(logTag + ".MSG_NO_ACKNOWLEDGE");
                        requestLogEntry(device);
                        break;
                    default:
                        break;
                }
                intent.putExtra("com.nordador.mybetaapp.background.service.Data", device.getDeviceIndex());
                sendLocalBroadcast(intent);
            } else {
                Logger.w(logTag, "No device for " + deviceHandle);
            }
        }
    };

    /**
     * Only fetches system services; the callbacks and scan thread wait for onStartCommand or a
     * LocalBinder call.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
    }

    /**
     * Keeps every broadcast inside the app process; receivers must register with the same
     * LocalBroadcastManager to see them.
     */
    private void sendLocalBroadcast(Intent intent) {
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets clients in the same process reach the service and start communication without going
     * through startService.
     */
    public class LocalBinder extends Binder {

        DeviceCommunicationService getService() {
            return DeviceCommunicationService.this;
        }

        public void startDeviceCommunicationIfNotStarted() {
            DeviceCommunicationService.this.startDeviceCommunicationIfNotStarted();
        }
    }

    /**
     * With START_NOT_STICKY the system does not recreate the service after killing it, so
     * communication resumes only on the next start or bind call.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.i(TAG, "onStartCommand: Received start id " + startId + ": " + intent + ", started = " + started);
        startDeviceCommunicationIfNotStarted();
        return Service.START_NOT_STICKY;
    }

    /**
     * serverService is set before the callbacks are registered, so a callback that fires straight
     * away finds it assigned.
     */
    private void startDeviceCommunicationIfNotStarted() {
        if (started) {
            return;
        }

        started = true;
        serverService = BetaServerService.getInstance();
        MGC.MGCAPI_RegisterCallbacks(addDeviceCallback, removeDeviceCallback, msgReceivedCallback, spontaneousMsgCallback);

        // The loop runs until onDestroy interrupts it. Each pass starts a scan, waits 3000 ms, stops
        // the scan and waits another 3000 ms, so a device is advanced at most once every 6 s or so.
        deviceScanThread = new Thread("DeviceCommunicationService") {
            public void run() {
                // An interrupt from onDestroy does not cut a SystemClock.sleep short: the sleep
                // runs to its end and the flag stays set, so the loop stops at the next check,
                // after up to one more stopScan and wait.
                while (!isInterrupted()) {
                    Logger.i(TAG, "--- RUN deviceScan pass");
                    deviceScan();
                    Logger.i(TAG, "--- sceduling stopScan in 3000 ms");
                    SystemClock.sleep(BetaAppConfig.SCAN_PERIOD);
                    Logger.i(TAG, "--- RUN stopScan");
                    // Uses the same argument as the MGCCon_StartScan call in deviceScan().
                    MGCCon.getInstance(getApplicationContext()).MGCCon_StopScan(17);
                    Logger.i(TAG, "--- stopScan: sceduling deviceScan pass in 3000 ms");
                    SystemClock.sleep(3000);
                }
            }
        };
        deviceScanThread.start();
    }

    /**
     * Starts a scan, snapshots the devices BLEDetection reports as connecting, and posts one
     * advance step per device to that device's MGC thread. The pass returns without waiting for
     * those steps, so they may still be running when the scan is stopped.
     */
    private void deviceScan() {
        final String logTag = TAG + ".deviceScan pass";
        MGCCon.getInstance(getApplicationContext()).MGCCon_StartScan(17);
        // A TreeSet orders devices by their compareTo and keeps only one of any devices that
        // compare equal.
        TreeSet<Device> devices = new TreeSet<>();
        devices.addAll(BLEDetection.getInstance(getApplicationContext()).getConnectingDevices());
        Logger.i(logTag, "Known and connecting devices: " + devices);
        for (final Device device : devices) {
            device.runOnMgcThread(new Runnable() {
                @Override
                public void run() {
                    deviceScan(logTag, device);
                }
            });
        }
    }

    // Advances one device according to its current connection state
    private void deviceScan(String logTag, Device device) {
        Logger.d(logTag, device.toString() + " " + (device.isRegistered() ? "known" : "connecting"));
        // State 0 may trigger registration or unselection; 6 waits, then registers or disconnects;
        // 2, 3 and 5 disconnect after the timeout; 8 requests the next entry; 9 waits for new
        // data; any other state, including 7, only logs.
        switch (device.getConnectionState()) {
            case 0:
                // Registration is retried only for a registered device with stored events, past
                // the timeout, whose server state is below 4; at 4 or above this branch does
                // nothing.
                if (device.hasEvents() && device.isRegistered() && device.isTimedout(1000)) {
                    if (device.getServerState() < 4) {
                        Logger.i(logTag, device.toString() + " registerDevice");
                        // Run at the end of RegisterDeviceTask's success handler on the MGC
                        // handler. It re-checks the server state because that response may have
                        // left it at 3, for example when the device token is missing.
                        Runnable postRegisterAction = new Runnable() {
                            @Override
                            public void run() {
                                if (device.getServerState() >= 4) {
                                    Logger.i(logTag, device.toString() + " postRegisterAction.sendEventList");
                                    final List<BetaEvent> eventList = device.getEventList();
                                    if (eventList != null && device.isRegistered() && !eventList.isEmpty()) {
                                        new SendEventListTask(device, eventList, logTag + ".STATE_UNKNOWN.registerDevice.postRegisterAction") {
                                            @Override
                                            public void onSuccess(Boolean result) {
                                                if (result) {
                                                    showToast(LocalizedStrings.getLocalizedString("syncDone",
                                                            "BetaCONNECT device data successfully transfered to BetaCONNECT server."));
                                                } else {
                                                    // Unlike the other upload paths, a server answer of
                                                    // false here also drops the device back to server
                                                    // state 3, disconnects it and reloads the device
                                                    // list.
                                                    device.getMgcHandler().post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            device.setServerState(3);
                                                            device.disconnect("DeviceCommunicationService.deviceScanThread.STATE_UNKNOWN.sendEventList.success_false");
                                                            sendLocalBroadcast(new Intent("com.nordador.mybetaapp.background.service.ACTION_FORCE_RELOAD_DEVICES_UI_LIST"));
                                                        }
                                                    });
                                                }
                                            }

                                            @Override
                                            public void onError(final Exception ex) {
                                                final NetworkTaskErrors.Type networkErrorType = NetworkTaskErrors.getErrorType(ex);
                                                logE("onError: " + networkErrorType, ex);

                                                device.getMgcHandler().post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        device.setServerState(3);
                                                        device.disconnect(getTaskCaller() + ".SendEventListTask.onError");
                                                        sendReloadUiBroadcastWithError(device.getSerialNumber(), networkErrorType);
                                                    }
                                                });
                                            }
                                        }.start();
                                    }
                                }
                            }
                        };
                        String caller = logTag + ".STATE_UNKNOWN";
                        new RegisterDeviceTask(device.getUid(), device, postRegisterAction, caller).start();
                    }
                } else if (!device.isRegistered() && device.getServerState() > 0 && device.isTimedout(500)) {
                    Logger.i(logTag, device.toString() + " unselect");
                    device.setSelected(false);
                    device.disconnect("DeviceCommunicationService.deviceScanThread.STATE_UNKNOWN, !device.isRegistered() && device.getServerState() > MGCDLConfig.SERVER_STATE_UNKNOWN && device.isTimedout(500)");
                    Logger.i(logTag, device.toString());
                    sendLocalBroadcast(new Intent("com.nordador.mybetaapp.background.service.ACTION_FORCE_RELOAD_DEVICES_UI_LIST"));
                }
                break;
            case 6:
                if (device.isTimedout(1000)) {
                    // Past the timeout, a device not yet at server state 4 gets a new registration
                    // attempt; one that is already at 4 is disconnected instead.
                    if (device.getServerState() < 4) {
                        Logger.i(logTag, device.toString() + " TIMED OUT, register");
                        String caller = logTag + ".STATE_MGC_CONNECTED.TIMED OUT.<_SERVER_STATE_REGISTERED";
                        new RegisterDeviceTask(device.getUid(), device, null, caller).start();
                    } else {
                        Logger.i(logTag, device.toString() + " TIMED OUT, disconnect");
                        device.disconnect("DeviceCommunicationService.deviceScanThread.STATE_MGC_CONNECTED.TIMED OUT");
                        sendLocalBroadcast(new Intent("com.nordador.mybetaapp.background.service.ACTION_FORCE_RELOAD_DEVICES_UI_LIST"));
                    }
                } else {
                    Logger.i(logTag, device.toString() + " WAITING");
                }
                break;
            case 2:
            case 3:
            case 5:
                // These states get no retry: past the timeout the device is disconnected and the
                // UI list is reloaded.
                if (device.isTimedout(1000)) {
                    Logger.i(logTag, device.toString() + " TIMED OUT, disconnect");
                    device.disconnect("DeviceCommunicationService.deviceScanThread.STATE_BLE_CONNECTED.TIMED OUT");
                    sendLocalBroadcast(new Intent("com.nordador.mybetaapp.background.service.ACTION_FORCE_RELOAD_DEVICES_UI_LIST"));
                } else {
                    Logger.i(logTag, device.toString() + " WAITING");
                }
                break;
            case 8:
                // Asks again on each pass; requestLogEntry itself decides whether a request is
                // actually sent.
                requestLogEntry(device);
                break;
            case 9:
                Logger.i(logTag, device.toString() + " Done, wait for new data.");
                break;
            default:
                Logger.i(logTag, device.toString() + " Thread default do nothing");
                break;
        }
    }

    /**
     * Requests the device's next missing entry. Next index 41 with device index 42 and an accepted
     * startRequest(41) sends a request for 41; index 42 or a negative index sends nothing and
     * returns 1. startRequest is reached only for an in-range index. Every call in this class
     * ignores the return value.
     */
    private int requestLogEntry(Device device) {
        int iIndex = device.getNextEventIndex();
        if (iIndex < 0 || iIndex >= device.getDeviceIndex() || !device.startRequest(iIndex)) {
            Logger.i(TAG, device.toString() + " Don't RequestLogEntry(" + device.getUid() + ", " + iIndex + ")");
            return 1;
        }
        Logger.i(TAG, device.toString() + " RequestLogEntry(deviceUid: " + device.getUid() + ", eventIndex: " + iIndex + ")");
        return MGC.MGCAPI_RequestLogEntry(device.getUid(), iIndex);
    }

    /**
     * Stops the scan loop and removes the notification this service posted.
     */
    @Override
    public void onDestroy() {
        mNM.cancel(Constants.NotificationId.DEVICE_COMMUNICATION_SERVICE_MESSAGE);
        if (deviceScanThread != null) {
            deviceScanThread.interrupt();
        }
    }

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();

    /**
     * Every bind receives the same LocalBinder instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Every message uses the same notification id, so a new message replaces the previous one
     * rather than adding a second entry. Tapping it opens SplashScreen as a launcher entry in a
     * new task.
     */
    private void showNotification(String title, String text) {
        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(this, SplashScreen.class);
        intent.setAction(android.content.Intent.ACTION_MAIN);
        intent.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        String channelId = Constants.NotificationChannelSpec.AUTOINJECTOR_SYNC.id;

        // Set the info for the views that show in the notification panel.
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_status_bar)  // the status icon
                .setContentTitle(title)  // the label of the entry
                .setContentText(text)  // the contents of the entry
                .setContentIntent(contentIntent)  // The intent to send when the entry is clicked
                .build();

        // Send the notification.
        mNM.notify(Constants.NotificationId.DEVICE_COMMUNICATION_SERVICE_MESSAGE, notification);
    }

    /**
     * Reads the entry's type, index and timestamp, then one type-specific value into either the
     * int or the long array. The other stays 0: a clock-set entry (type 3) has int 0 and the old
     * time as its long, and an unknown type leaves both at 0.
     */
    private BetaEvent populateEvent(int deviceHandle, long msgHandle) {
        int[] entryType = new int[1];
        MGC.MGCAPI_GetLogEntry_EntryType(deviceHandle, msgHandle, entryType);
        int[] index = new int[1];
        MGC.MGCAPI_GetLogEntry_Index(deviceHandle, msgHandle, index);
        long[] timestamp = new long[1];
        MGC.MGCAPI_GetLogEntry_Timestamp(deviceHandle, msgHandle, timestamp);
        long[] logDataLongValue = new long[1];
        int[] logDataIntValue = new int[1];
        switch (entryType[0]) {
            case 0: // injection
                MGC.MGCAPI_GetInjectionEntry_Data(deviceHandle, msgHandle, logDataIntValue);
                break;
            case 1: // error
                MGC.MGCAPI_GetErrorEntry_ErrorCode(deviceHandle, msgHandle, logDataIntValue);
                break;
            case 2: // reset
                MGC.MGCAPI_GetResetEntry_ErrorCode(deviceHandle, msgHandle, logDataIntValue);
                break;
            case 3: // clock set
                MGC.MGCAPI_GetClockSetEntry_TimeBefore(deviceHandle, msgHandle, logDataLongValue);
                break;
            default:
                break;
        }
        BetaEvent event = new BetaEvent();
        event.addEvent(index[0], entryType[0], timestamp[0], logDataIntValue[0], logDataLongValue[0]);
        Logger.i(TAG, "populateEvent: " + event.toString());
        return event;
    }

    /**
     * Returns the last error code stored for this serial, or null if none; code 3 marks a
     * registration answer with no device token.
     */
    public Integer deviceError(String serialNumber) {
        return deviceErrors.get(serialNumber);
    }

    /**
     * Clears every serial's stored code, so deviceError returns null for all until the next
     * registration response stores one again.
     */
    public void resetErrors() {
        deviceErrors.clear();
    }

    /**
     * Maps the network error to a SyncErrorType and attaches it, with the serial number, so the
     * list reload can show which device failed and why.
     */
    private void sendReloadUiBroadcastWithError(final String serialNumber, final NetworkTaskErrors.Type networkErrorType) {
        Intent intent = new Intent("com.nordador.mybetaapp.background.service.ACTION_FORCE_RELOAD_DEVICES_UI_LIST");
        final SyncErrorType syncErrorType = SyncErrorType.map(networkErrorType);
        SyncErrorData syncErrorData = new SyncErrorData(serialNumber, syncErrorType);
        intent.putExtra("com.nordador.mybetaapp.background.service.ACTION_FORCE_RELOAD_DEVICES_UI_LIST.error_data", syncErrorData);
        sendLocalBroadcast(intent);
    }

    /**
     * Abstract so each call site supplies its own onSuccess and onError. produceResult makes the
     * network call and reduces the response to its "success" flag.
     */
    private abstract class SendEventListTask extends SimpleTask<Boolean> {

        private final Device device;
        private final List<BetaEvent> events;
        private final String caller;

        public SendEventListTask(Device device, List<BetaEvent> events, String caller) {
            super(caller);
            this.device = device;
            this.events = events;
            this.caller = caller;
        }

        @Override
        public Result<Boolean> produceResult() {
            // A failed server call passes its error through unchanged, so onError receives the
            // original exception.
            Result<JSONObject> result = serverService.sendEventList(device, events, getTaskCaller());
            if (!result.success) {
                return Result.errorOf(result.error);
            }
            JSONObject json = result.payload;
            try {
                // A missing or non-boolean "success" key makes getBoolean throw, and the task then
                // ends in onError rather than onSuccess.
                return Result.of(json.getBoolean("success"));
            } catch (JSONException e) {
                return Result.errorOf(e);
            }
        }

        @Override
        protected String getTaskCaller() {
            return caller;
        }

        /**
         * Shown at the top of the screen for the long duration, using the application context.
         */
        protected void showToast(final String message) {
            Toast syncFinishedToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
            syncFinishedToast.setGravity(Gravity.TOP, 0, 0);
            syncFinishedToast.show();
        }


        /**
         * Carries the device handle and the message text so listeners can tie the result to one
         * device.
         */
        protected void sendActionDeviceRegisterBroadcast(final String message, int deviceHandle) {
            Intent intent = new Intent("com.nordador.mybetaapp.background.service.ACTION_DEVICE_REGISTER_EVENT");
            intent.putExtra("com.nordador.mybetaapp.background.service.DeviceHandle", deviceHandle);
            intent.putExtra("com.nordador.mybetaapp.background.service.Message", message);
            sendLocalBroadcast(intent);
        }

    }

    /**
     * Sends the device to the server and applies the answer. Server I/O runs in produceResult;
     * onSuccess and onError post all device updates to the device's MGC handler.
     */
    private class RegisterDeviceTask extends SimpleTask<JSONObject> {

        private final int deviceHandle;
        private final Device device;
        private final Runnable postRegisterAction;

        public RegisterDeviceTask(int deviceHandle, Device device, Runnable postRegisterAction, String caller) {
            super(caller);
            this.deviceHandle = deviceHandle;
            this.device = device;
            this.postRegisterAction = postRegisterAction;
        }

        @Override
        public Result<JSONObject> produceResult() {
            // Passes this class's name as the caller rather than the caller string given to the
            // constructor.
            return serverService.registerDevice(device, RegisterDeviceTask.class.getName());
        }

        @Override
        public void onSuccess(JSONObject json) {
            device.getMgcHandler().post(new Runnable() {
                @Override
                public void run() {
                    log(device.toString() + " handleMessage: registerDevice response = " + json);
                    // Captured before this handler moves the device to state 8 or 9.
                    final int connectionStateBefore = device.getConnectionState();
                    try {
                        if (json.getBoolean("success")) {
                            // Cleared on every successful answer, even before the token is
                            // checked; the missing-token branch below stores code 3 again.
                            deviceErrors.remove(device.getSerialNumber());
                            if ("yes".equals(json.getString("new_client_needed"))) {
                                // This branch accepts an empty token and changes neither the
                                // server state nor the connection state; it only loads the indices
                                // and time, then tells the UI a newer app version exists.
                                String deviceToken = (json.has("device_token") ? json.getString("device_token") : "");
                                device.setToken(deviceToken);
                                device.setServerIndex(json.getInt("index"));
                                device.setServerTime(json.getLong("server_datetime"));
                                device.setLogIndex(device.getServerIndex());
                                Intent intent = new Intent("com.nordador.mybetaapp.background.service.ACTION_DEVICE_NEW_VERSION");
                                intent.putExtra("com.nordador.mybetaapp.background.service.Message", LocalizedStrings.getLocalizedString("newClientNeededMessage",
                                        "There is a new version of this app available, please update as soon as possible."));
                                sendLocalBroadcast(intent);
                            } else {
                                if (json.has("device_token")) {
                                    // Checked before setToken below, and only fills a session
                                    // token that is null or empty.
                                    if (!device.isRegistered() && (device.getSessionToken() == null || device.getSessionToken().isEmpty())) {
                                        device.setSessionToken(serverService.getSessionToken());
                                    }
                                    device.setToken(json.getString("device_token"));
                                    device.setServerIndex(json.getInt("index"));
                                    device.setServerTime(json.getLong("server_datetime"));
                                    // Fetching restarts from what the server already holds. Server
                                    // index 30 with device index 42 gives state 8; server index 42
                                    // gives state 9.
                                    device.setLogIndex(device.getServerIndex());
                                    device.setServerState(4);
                                    if (device.getDeviceIndex() > device.getServerIndex()) {
                                        device.setConnectionState(8);
                                    } else {
                                        device.setConnectionState(9);
                                    }
                                } else {
                                    // Without a token the device stays below server state 4; the
                                    // UI gets an error message and code 3 is stored for this
                                    // serial.
                                    device.setServerState(3);
                                    Intent intent = new Intent("com.nordador.mybetaapp.background.service.ACTION_DEVICE_REGISTER_ERROR");
                                    intent.putExtra("com.nordador.mybetaapp.background.service.DeviceHandle", device.getUid());
                                    intent.putExtra("com.nordador.mybetaapp.background.service.Message", LocalizedStrings.getLocalizedString("registerFailMissingToken", "Missing device token"));
                                    sendLocalBroadcast(intent);
                                    deviceErrors.put(device.getSerialNumber(), 3);
                                }
                            }
                            // Also covers the new-client branch, which sets the log index but no
                            // connection state; a registered device behind the device count has
                            // its next entry requested here.
                            if (device.isRegistered()) {
                                serverService.addSavedDevice(device, RegisterDeviceTask.class.getName() + ".responseHandler");
                                if (device.getLogIndex() < device.getDeviceIndex()) {
                                    requestLogEntry(device);
                                    device.setConnectionState(8);
                                }
                                log("Device: " + device.getSerialNumber() + ", DeviceTime:" + device.getDeviceTime() + ", ServerTime:" + device.getServerTime());
                                // A connection state of 7 before this answer means a set-time
                                // request was already sent from the device-info reply, so none is
                                // repeated here. The thresholds are the same as in the device-info
                                // handler: a server time above 1800 and a gap above 1800.
                                if (device.getServerState() >= 4 && connectionStateBefore != 7) {
                                    // correct the device clock when it drifts too far from the server time
                                    if (device.getServerTime() > 1800
                                            && Math.abs(device.getDeviceTime() - device.getServerTime()) > 1800) {
                                        log("registerDevice.processingResponse - sleep(100)");
                                        SystemClock.sleep(100);
                                        device.setConnectionState(7);
                                        log("register Send Set Device Time: " + device.getDeviceTime() + " -> " + device.getServerTime() + " for " + device.toString());
                                        MGC.MGCAPI_SetDeviceTime(deviceHandle, device.getServerTime());
                                    }
                                }
                            }
                            // Runs after every answer with "success" true, including a missing
                            // token, which is why the action re-checks the server state itself.
                            if (postRegisterAction != null) {
                                postRegisterAction.run();
                            }
                        } else {
                            device.setServerState(3);
                            // A missing "errors" key throws and ends in the catch below with
                            // server state 3 and no broadcast.
                            JSONArray jsonErrors = json.getJSONArray("errors");
                            if (jsonErrors.length() > 0) {
                                // Each distinct code's message is shown once and codes of 0 or
                                // less are not shown, yet deviceErrors keeps the last listed code.
                                // Codes 5, 5 and 0 show message 5 once and leave 0 stored.
                                List<Integer> oldErrorCodes = new ArrayList<>();
                                StringBuilder builder = new StringBuilder();
                                for (int i = 0; i < jsonErrors.length(); i++) {
                                    JSONObject jsonError = jsonErrors.getJSONObject(i);
                                    if (jsonError.has("error_code") && jsonError.has("message")) {
                                        int newErrorCode = jsonError.getInt("error_code");
                                        deviceErrors.put(device.getSerialNumber(), newErrorCode);
                                        if (!oldErrorCodes.contains(newErrorCode)) {
                                            oldErrorCodes.add(newErrorCode);
                                            if (newErrorCode > 0) {
                                                builder.append(jsonError.getString("message")).append("\n");
                                            }
                                        }
                                    }
                                }
                                // No broadcast is sent when every code was 0 or less or lacked a
                                // message.
                                if (builder.length() > 0) {
                                    Intent intent = new Intent("com.nordador.mybetaapp.background.service.ACTION_DEVICE_REGISTER_ERROR");
                                    intent.putExtra("com.nordador.mybetaapp.background.service.DeviceHandle", device.getUid());
                                    intent.putExtra("com.nordador.mybetaapp.background.service.Message", builder.toString());
                                    sendLocalBroadcast(intent);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // Any parse failure leaves server state 3 and sends nothing to the UI.
                        logE("Error parsing login JSON from server: " + e.getMessage(), e);
                        device.setServerState(3);
                    }
                }
            });
        }

        @Override
        public void onError(Exception ex) {
            NetworkTaskErrors.Type networkErrorType = NetworkTaskErrors.getErrorType(ex);
            logE("onError: failed to registerDevice, networkErrorType = " + networkErrorType, ex);
            log("onError: failed to registerDevice for " + device + ", networkErrorType = " + networkErrorType + ": " + ex);
            device.getMgcHandler().post(new Runnable() {
                @Override
                public void run() {
                    device.setServerState(3);
                    if(!device.isRegistered()) {
                        device.disconnect(getTaskCaller() + ".SendEventListTask.onError");
                    }
                    sendReloadUiBroadcastWithError(device.getSerialNumber(), networkErrorType);
                }
            });
        }

    }
}
