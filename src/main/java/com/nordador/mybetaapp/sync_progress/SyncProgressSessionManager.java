package com.nordador.mybetaapp.sync_progress;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordador.mgc.utils.MGCDLUtils;
import com.nordador.mgc.utils.ThreadUtils;
import com.nordador.mybetaapp.ApplicationState;
import com.nordador.mybetaapp.Constants;
import com.nordador.mybetaapp.log.Logger;
import com.nordador.mybetaapp.utils.BetaAppUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Use this class to get events about sync progress.
 * <p>
 * A session is created for an autoinjector when enough beta-events are pending.
 * A session is terminated either when all its beta-events are fetched,
 * or some time after the corresponding autoinjector is disconnected,
 * or when Bluetooth is turned off.
 * Clients can also call #onDeviceUnpaired in order to immediately terminate
 * a session for the given autoinjector.
 * <p>
 * When the active session gets terminated, another non-acknowledged one is switched on as "active".
 * <p>
 * Session States: "created" (STARTED), "updated" (UPDATED), "switched on as active" (UPDATED), "terminated" (FINISHED)
 * Important notes:
 * - Listeners get updates only about the active sync progress session.
 * - Clients can call onSyncAcknowledged, if they are not interested
 * in the updates for the sync progress sessions anymore.
 */
public class SyncProgressSessionManager {
    /**
     * Interface definition for a listener to get updates about an ongoing data sync progress.
     */
    public interface Listener {
        // Called every time the sync progress of the active session has changed.
        // The 'syncProgressInfo' contains the corresponding information.
        void onProgress(Constants.SyncProgress.Status status, SyncProgressInfo syncProgressInfo);
    }

    private static final String TAG = "SyncProgressSessionManager";

    // Session is not ended immediately after an autoinjector disconnects.
    // It is left intact for the given amount of time, and new events cancel the removal.
    private static final int REMOVE_SESSION_ON_DISCONNECTION_DELAY = 10 * 1000;

    // Minimum number of pending events needed to create a new session.
    private static final int NEW_SESSION_EVENTS_THRESHOLD = 10;

    // When a device is unpaired, ignore all incoming "event added" messages for a while.
    private static final int UNPAIRING_DEVICE_DELAY = 3000;

    // Handler message types.
    private static final int MSG_EVENT_ADDED = 1;
    private static final int MSG_BLE_DISCONNECTED = 2;
    private static final int MSG_UNPAIRING_DEVICE = 3;

    /**
     * Returns an instance of this class.
     */
    public static SyncProgressSessionManager getInstance() {
        // The holder class is initialized on the first call, so the single instance is created
        // lazily and only once, even across threads. Its field initializers need
        // ApplicationState.getAppContext() to be available by then.
        return LazyHolder.INSTANCE;
    }

    /**
     * Nested class, so the instance is built on first use rather than when the outer class loads.
     */
    private static class LazyHolder {
        private static final SyncProgressSessionManager INSTANCE = new SyncProgressSessionManager();
    }

    private SyncProgressSessionManager() {
    }

    /**
     * Call this method to start listening to a sync progress.
     *
     * @param listener listener that is going to get updates about that sync progress.
     */
    public void registerListener(Listener listener) {
        // Listeners are kept in an unsynchronized list that is iterated on the main thread.
        // Registering the same listener twice makes it get every update twice.
        ensureCalledOnMainThread("registerListener");
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        listeners.add(listener);
    }

    /**
     * Returns sync progress info for the active session, or null if there is no an active session.
     */
    public SyncProgressInfo getLastEventInfoForActiveSession() {
        ensureCalledOnMainThread("getLastEventInfoForActiveSession");
        if (activeSession != null) {
            return createSyncProgressInfo(activeSession);
        } else {
            return null;
        }
    }

    /**
     * Call this method to stop listening to a sync progress.
     *
     * @param listener listener that no longer needs updates about that sync progress.
     */
    public void unregisterListener(Listener listener) {
        ensureCalledOnMainThread("unregisterListener");
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        // This removes one occurrence only.
        listeners.remove(listener);
    }

    /**
     * Call this method when updates for the ongoing sync sessions are no longer needed.
     * All current sessions are marked as acknowledged, and the active session is dismissed.
     */
    public void onSyncAcknowledged() {
        ensureCalledOnMainThread("onSyncAcknowledged");
        // The ACKNOWLEDGED notification must go out before the session is marked acknowledged
        // below, because notifyListeners skips acknowledged sessions.
        if (activeSession != null) {
            notifyListeners(activeSession, Constants.SyncProgress.Status.ACKNOWLEDGED);
            activeSession = null;
        }
        // Acknowledged sessions stay in the map, keep the receivers registered and still terminate
        // normally, but are never picked as active again. Sessions created later start
        // unacknowledged.
        for (SyncProgressSession session : sessionMap.values()) {
            session.setAcknowledged(true);
        }
    }

    /**
     * Call this when an autoinjector is unpaired. Terminates its session and ignores
     * its new events for a short while.
     *
     * @param deviceSerialNumber serial number of the unpaired device.
     */
    public void onDeviceUnpaired(String deviceSerialNumber) {
        ensureCalledOnMainThread("onDeviceUnpaired");
        // The pending marker is removed and posted again, so a repeated unpair restarts the full
        // 3000 ms window.
        handler.removeMessages(MSG_BLE_DISCONNECTED, deviceSerialNumber);
        handler.removeMessages(MSG_EVENT_ADDED, deviceSerialNumber);
        handler.removeMessages(MSG_UNPAIRING_DEVICE, deviceSerialNumber);
        terminateSession("onDeviceUnpaired", deviceSerialNumber);
        Message msg = handler.obtainMessage(MSG_UNPAIRING_DEVICE, deviceSerialNumber);
        handler.sendMessageDelayed(msg, UNPAIRING_DEVICE_DELAY);
    }

    /**
     * IMPORTANT: To ensure valid session lifecycle, this method must get called for all fetched beta-events.
     * The event is processed later on the main thread.
     *
     * @param eventIndex         index of the added beta-event.
     * @param totalEventsCount   total count of beta-events on the autoinjector.
     * @param deviceSerialNumber serial number of the autoinjector.
     */
    public void onEventAdded(int eventIndex, int totalEventsCount, String deviceSerialNumber) {
        // There is no main-thread check here, so this can be called from any thread. Only the
        // message object crosses to the main looper.
        BetaEventInfo newEventInfo = new BetaEventInfo(eventIndex, totalEventsCount, deviceSerialNumber);
        Message beEventMsg = handler.obtainMessage(MSG_EVENT_ADDED, newEventInfo);
        beEventMsg.sendToTarget();
    }

    /**
     * Process incoming "new event" messages.
     * Create a new sync-progress session, if number of pending beta-events is at least
     * NEW_SESSION_EVENTS_THRESHOLD and Bluetooth is enabled.
     * Otherwise, update an existing session, or do nothing, depending on the current context.
     *
     * @param betaEventInfo information about the new beta-event.
     */
    private void handleNewBetaEventInfo(BetaEventInfo betaEventInfo) {
        String deviceSerialNumber = betaEventInfo.deviceSerialNumber;
        // Events in this window are dropped, not deferred. A later event for the device needs the
        // threshold again to open a new session.
        if (handler.hasMessages(MSG_UNPAIRING_DEVICE, deviceSerialNumber)) {
            // Events arriving right after the device was unpaired are skipped.
            log("handleNewBetaEventInfo: " + betaEventInfo +
                    " - temporarily skipping the processing, because autoinjector has just been unpaired");
            return;
        }
        // For example, total 25 and index 15 give 10 events ahead, which is just enough for a new
        // session. Index 20 of 20 gives 0.
        int numberOfEventsAhead = betaEventInfo.totalEventsCount - betaEventInfo.eventIndex;
        log("handleNewBetaEventInfo: " + betaEventInfo + ", numberOfEventsAhead = " + numberOfEventsAhead);
        SyncProgressSession session = sessionMap.get(deviceSerialNumber);
        if (session == null) {
            if (numberOfEventsAhead >= NEW_SESSION_EVENTS_THRESHOLD) {
                if (BetaAppUtils.isBluetoothEnabled()) {
                    session = new SyncProgressSession(betaEventInfo);
                    sessionMap.put(deviceSerialNumber, session);
                    // If no session is active, every remaining session is acknowledged, because
                    // termination always promotes the first non-acknowledged one. So a fresh
                    // session becomes active.
                    if (activeSession == null) {
                        activeSession = session;
                        log("handleNewBetaEventInfo: created new session " + session + ", it is active now!");
                        notifyListeners(session, Constants.SyncProgress.Status.STARTED);
                    } else {
                        log("handleNewBetaEventInfo: created new session " + session + ", there is another active session");
                    }
                    // Receivers are registered only while at least one session exists.
                    ensureBroadcastReceiversRegistered();
                } else {
                    log("handleNewBetaEventInfo: Bluetooth disabled, so skipping session creation, deviceSerialNumber = " + deviceSerialNumber);
                }
            } else {
                log("handleNewBetaEventInfo: not enough events for a new session, deviceSerialNumber = " + deviceSerialNumber);
            }
        } else {
            // An existing session keeps its first event. It is updated whatever the count or
            // Bluetooth state.
            session.setLastEventInfo(betaEventInfo);
            if (handler.hasMessages(MSG_BLE_DISCONNECTED, deviceSerialNumber)) {
                handler.removeMessages(MSG_BLE_DISCONNECTED, deviceSerialNumber);
                log("handleNewBetaEventInfo: cancelled removal for session " + session);
            }
            if (session == activeSession) {
                log("handleNewBetaEventInfo: updated active session " + session +
                        ", numberOfEventsAhead = " + numberOfEventsAhead);
                notifyListeners(session, Constants.SyncProgress.Status.UPDATED);
            } else {
                log("handleNewBetaEventInfo: updated inactive session " + session);
            }
            // This check comes after the UPDATED notification, so listeners see the last step
            // before FINISHED or a switch.
            if (numberOfEventsAhead <= 0) {
                terminateSession("handleNewBetaEventInfo.all_events_fetched", deviceSerialNumber);
            }
        }
    }

    /**
     * Call this method to terminate a session for the given device.
     *
     * @param reason             caller description used in log messages.
     * @param deviceSerialNumber serial number of the autoinjector whose session is terminated.
     */
    private void terminateSession(String reason, String deviceSerialNumber) {
        // The session is removed before a successor is picked, so it cannot pick itself.
        SyncProgressSession session = sessionMap.remove(deviceSerialNumber);
        if (session == null) {
            log(reason + ".terminateSession: device " + deviceSerialNumber + ", session not found");
            return;
        }
        boolean wasActive = (session == activeSession);
        log(reason + ".terminateSession: removed " + (wasActive ? "actvie" : "inactive") + " session " + session);
        // Listeners get either FINISHED for the old session or UPDATED for its successor, never
        // both.
        if (wasActive) {
            activeSession = pickFirstNonAcknowledgedSession();
            if (activeSession == null) {
                notifyListeners(session, Constants.SyncProgress.Status.FINISHED);
            } else {
                log(reason + ".terminateSession: switched on another active session " + activeSession);
                notifyListeners(activeSession, Constants.SyncProgress.Status.UPDATED);
            }
        }
        // The receivers are registered again by the next session creation.
        if (sessionMap.isEmpty()) {
            ensureBroadcastReceiversUnregistered();
            log(reason + ".terminateSession: just removed the last session");
        }
    }

    /**
     * Calls all Listeners with the given 'status' and with the information about
     * the corresponding 'session', unless the session is acknowledged.
     *
     * @param session active or inactive sync-progress session to notify about.
     * @param status  new status of the given 'session'.
     */
    private void notifyListeners(SyncProgressSession session, Constants.SyncProgress.Status status) {
        if (session.isAcknowledged()) {
            log("notifyListeners: " + session + " - session is acknowledged, so just do nothing");
            return;
        }
        if (listeners.isEmpty()) {
            log("notifyListeners: " + session + ", no listeners");
            return;
        }
        SyncProgressInfo syncProgressInfo = createSyncProgressInfo(session);
        // A copy is iterated, so a listener added or removed during a callback does not change this
        // round.
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onProgress(status, syncProgressInfo);
        }
    }

    private static SyncProgressInfo createSyncProgressInfo(SyncProgressSession session) {
        BetaEventInfo firstEventInfo = session.getFirstEventInfo();
        BetaEventInfo lastEventInfo = session.getLastEventInfo();
        int firstIndex = firstEventInfo.eventIndex;
        // The numbers come from the first event's index and the last event's total and index. For
        // example, first index 5, last index 12 and total 20 give 8 processed of 16.
        int eventsLeft = lastEventInfo.totalEventsCount - firstIndex;
        int eventsProcessedSoFar = lastEventInfo.eventIndex - firstIndex;
        return new SyncProgressInfo(firstEventInfo.deviceSerialNumber, eventsProcessedSoFar + 1, eventsLeft + 1);
    }

    /**
     * Call this method, when the active session is terminated, in order to find another one
     * to become active. The first non-acknowledged session in insertion order is picked.
     *
     * @return a session that is going to be active, or null if there is no such session.
     */
    private SyncProgressSession pickFirstNonAcknowledgedSession() {
        for (SyncProgressSession session : sessionMap.values()) {
            if (!session.isAcknowledged()) {
                return session;
            }
        }
        return null;
    }

    private void ensureBroadcastReceiversRegistered() {
        // The flag keeps registration and unregistration paired. Android throws
        // IllegalArgumentException when a receiver that is not registered gets unregistered.
        if (!broadcastReceiversRegistered) {
            broadcastReceiversRegistered = true;
            localBroadcastManager.registerReceiver(disconnectedBroadcastReceiver,
                    new IntentFilter("com.nordador.mybetaapp.ACTION_DEVICE_BLE_DISCONNECTED"));
            ApplicationState.getAppContext().registerReceiver(btStateChangeBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    private void ensureBroadcastReceiversUnregistered() {
        if (broadcastReceiversRegistered) {
            broadcastReceiversRegistered = false;
            localBroadcastManager.unregisterReceiver(disconnectedBroadcastReceiver);
            ApplicationState.getAppContext().unregisterReceiver(btStateChangeBroadcastReceiver);
        }
    }

    private static void ensureCalledOnMainThread(String method) {
        if (!ThreadUtils.isMainThread()) {
            throw new RuntimeException(method + " must be called on main thread");
        }
    }

    private static void log(String msg) {
        Logger.d(TAG, msg);
    }

    // With this handler, all incoming events are processed on the main thread.
    private final Handler handler = new Handler(ApplicationState.getAppContext().getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_EVENT_ADDED:
                    BetaEventInfo betaEventInfo = (BetaEventInfo) message.obj;
                    handleNewBetaEventInfo(betaEventInfo);
                    break;
                // This fires only if no event for the device arrived within 10 s of the disconnect
                // broadcast.
                case MSG_BLE_DISCONNECTED: {
                    String deviceSerialNumber = (String) message.obj;
                    terminateSession("handleBleDisconnected", deviceSerialNumber);
                }
                break;
                case MSG_UNPAIRING_DEVICE:
                    // Only serves as a marker for a recently unpaired device.
                    break;
                default:
                    super.handleMessage(message);
                    break;
            }
        }
    };

    private boolean broadcastReceiversRegistered;
    private final LocalBroadcastManager localBroadcastManager =
            LocalBroadcastManager.getInstance(ApplicationState.getAppContext());
    private final BroadcastReceiver disconnectedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String deviceSerialNumber = intent.getStringExtra("com.nordador.mybetaapp.EXTRA_SERIAL_NUMBER");
            // Both receivers run on the main thread, the same thread as the handler and the public
            // methods.
            if (sessionMap.containsKey(deviceSerialNumber)) {
                // An already pending removal is not restarted, so the delay counts from the first
                // disconnect broadcast.
                if (handler.hasMessages(MSG_BLE_DISCONNECTED, deviceSerialNumber)) {
                    log("disconnectedBroadcastReceiver.onReceive: processing BLE-disconnected broadcast"
                            + ", device " + deviceSerialNumber +
                            ", request to remove session is already queued, so doing nothing. isBluetoothEnabled = "+BetaAppUtils.isBluetoothEnabled());
                } else {
                    log("disconnectedBroadcastReceiver.onReceive: processing BLE-disconnected broadcast"
                            + ", device " + deviceSerialNumber +
                            ", requesting to remove session. isBluetoothEnabled = "+BetaAppUtils.isBluetoothEnabled());
                    Message message = handler.obtainMessage(MSG_BLE_DISCONNECTED, deviceSerialNumber);
                    handler.sendMessageDelayed(message, REMOVE_SESSION_ON_DISCONNECTION_DELAY);
                }
            } else {
                log("disconnectedBroadcastReceiver.onReceive: processing BLE-disconnected broadcast"
                        + ", device " + deviceSerialNumber +
                        ", session not found");
            }
        }
    };

    private final BroadcastReceiver btStateChangeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is returned when the extra is absent. It never equals STATE_OFF, so such a
            // broadcast changes nothing.
            int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
            int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

            log("btStateChangeBroadcastReceiver.onReceive: BluetoothAdapter.ACTION_STATE_CHANGED: ("
                    + MGCDLUtils.getBTAdapterStateString(previousState)
                    + " -> "
                    + MGCDLUtils.getBTAdapterStateString(newState)
                    + ")");

            if (sessionMap.isEmpty()) {
                log("btStateChangeBroadcastReceiver.onReceive: no sessions, so just do nothing");
                return;
            }

            if (newState == BluetoothAdapter.STATE_OFF) {
                log("btStateChangeBroadcastReceiver.onReceive: BluetoothAdapter is OFF, let's remove all sync progress sessions");
                // With no object given, the pending removals for every device are dropped.
                handler.removeMessages(MSG_BLE_DISCONNECTED);
                // terminateSession is bypassed here, so no successor is switched on. Only the
                // active session is reported, as FINISHED.
                ensureBroadcastReceiversUnregistered();
                for (SyncProgressSession session : sessionMap.values()) {
                    log("btStateChangeBroadcastReceiver.onReceive: removing session " + session);
                }
                sessionMap.clear();
                if (activeSession != null) {
                    notifyListeners(activeSession, Constants.SyncProgress.Status.FINISHED);
                    activeSession = null;
                }
            }
        }
    };

    /**
     * Insertion order decides which session becomes active next. A session re-created for the same
     * device goes to the end.
     */
    private final LinkedHashMap<String, SyncProgressSession> sessionMap = new LinkedHashMap<>();
    /**
     * When non-null, this is always a value in sessionMap and is not acknowledged. It is set to
     * null on acknowledgment, when Bluetooth turns off, or when no non-acknowledged session is
     * left.
     */
    private SyncProgressSession activeSession = null;

    private final ArrayList<Listener> listeners = new ArrayList<>();

}
