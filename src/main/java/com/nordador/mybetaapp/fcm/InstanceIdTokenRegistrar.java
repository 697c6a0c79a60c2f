/*
 * Registers the device's push token with the backend server once both that token and a session
 * token are known. Either handler stores a non-empty token under one lock, and a registration is
 * scheduled as soon as both are set. If only the session token is present, the push token is
 * fetched from FirebaseMessaging asynchronously and registration continues in its callback. Each
 * registration copies both tokens into RegistrationParams and posts them as JSON on a single
 * background thread.
 */
package com.nordador.mybetaapp.fcm;

import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.nordador.mybetaapp.log.Logger;
import com.nordador.mybetaapp.server.service.impl.BetaServerService;
import com.nordador.mybetaapp.utils.BadHttpResponseCodeException;
import com.nordador.mybetaapp.utils.NetworkUtils;
import com.nordador.mybetaapp.utils.NoNetworkException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class InstanceIdTokenRegistrar {

    private static final String TAG = "InstanceIdTokenRegistrar";

    /**
     * LazyHolder is first initialized on the first call, and JVM class initialization builds
     * INSTANCE exactly once, even across threads.
     */
    public static InstanceIdTokenRegistrar getInstance() {
        return InstanceIdTokenRegistrar.LazyHolder.INSTANCE;
    }

    private InstanceIdTokenRegistrar() {
        // avoid instantiation
    }

    /**
     * Called from the messaging service when a new push token arrives. A null or empty token is
     * ignored and the stored one is kept. A non-empty token schedules a fresh registration every
     * time a session token is already stored, even if the token has not changed.
     */
    void handleFirebaseTokenUpdate(String firebaseToken) {
        synchronized (lock) {
            log("handleFirebaseTokenUpdate: entered");
            if (!TextUtils.isEmpty(firebaseToken)) {
                this.firebaseToken = firebaseToken;
                if (!TextUtils.isEmpty(sessionToken)) {
                    log("handleFirebaseTokenUpdate: both tokens are set, so it's OK to proceed with registration..");
                    scheduleRegistration(new RegistrationParams(this.firebaseToken, sessionToken));
                } else {
                    log("handleFirebaseTokenUpdate: sessionToken is not set, skipping registration..");
                }
            }
        }
    }

    /**
     * caller is used only in the log line. As with the push token, a null or empty session token
     * leaves the stored value unchanged.
     */
    public void handleSessionTokenUpdate(String caller, String sessionToken) {
        synchronized (lock) {
            log("handleSessionTokenUpdate: caller = " + caller);
            if (!TextUtils.isEmpty(sessionToken)) {
                this.sessionToken = sessionToken;
                if (!TextUtils.isEmpty(firebaseToken)) {
                    log("handleSessionTokenUpdate: both tokens are set, so it's OK to proceed with registration..");
                    scheduleRegistration(new RegistrationParams(this.firebaseToken, this.sessionToken));
                } else {
                    log("handleSessionTokenUpdate: firebaseToken is not set, requesting for it..");
                    // The listener runs later on another thread, after this lock has been
                    // released, so it must take the lock again before it touches the fields.
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (task.isSuccessful()) {
                                String firebaseToken = task.getResult();
                                synchronized (lock) {
                                    if (!TextUtils.isEmpty(firebaseToken)) {
                                        InstanceIdTokenRegistrar.this.firebaseToken = firebaseToken;
                                        log("handleSessionTokenUpdate: both tokens are set, so it's OK to proceed with registration..");
                                        // The session token is read when the callback runs, not
                                        // when it was requested. A newer session token stored in
                                        // between is the one that gets registered.
                                        scheduleRegistration(new RegistrationParams(InstanceIdTokenRegistrar.this.firebaseToken, InstanceIdTokenRegistrar.this.sessionToken));
                                    } else {
                                        log("handleSessionTokenUpdate: firebaseToken is not set, skipping registration..");
                                    }
                                }

                            } else {
                                // A failed fetch is logged only. Registration then waits for the
                                // next token update.
                                log("getToken failed: " + task.getException());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Callers hold the lock here. execute only queues the task, so the network post runs later on
     * the executor thread and not under the lock.
     */
    private void scheduleRegistration(final RegistrationParams params) {
        log("scheduleRegistration: entered");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String urlString = BetaServerService.getInstance().getRegisterFcmTokenUrl();
                String body = getBody();
                try {
                    // A failed post is logged and dropped, with no retry.
                    NetworkUtils.post(urlString, body);
                } catch (IOException | BadHttpResponseCodeException | NoNetworkException e) {
                    Logger.e(TAG, "failed to register FCM token on server", e);
                }
            }

            // For example, session "s" and token "f" give a JSON object with session_token "s",
            // push_device_token "f" and os "and". HashMap ordering decides the key order.
            private String getBody() {
                Map<String, String> bodyMap = new HashMap<>();
                bodyMap.put("session_token", params.sessionToken);
                bodyMap.put("push_device_token", params.firebaseToken);
                bodyMap.put("os", "and");
                return new JSONObject(bodyMap).toString();
            }
        });
    }

    private static void log(String message) {
        Logger.d(TAG, message);
    }

    private static class LazyHolder {
        static final InstanceIdTokenRegistrar INSTANCE = new InstanceIdTokenRegistrar();

    }

    /**
     * An immutable snapshot of both tokens taken under the lock, so later updates cannot change a
     * registration that is already queued.
     */
    private static class RegistrationParams {
        RegistrationParams(String firebaseToken, String sessionToken) {
            this.firebaseToken = firebaseToken;
            this.sessionToken = sessionToken;
        }

        @Override
        public String toString() {
            return "RegistrationParams{" +
                    "firebaseToken='" + firebaseToken + '\'' +
                    ", sessionToken='" + sessionToken + '\'' +
                    '}';
        }

        final private String firebaseToken;
        final private String sessionToken;
    }

    /**
     * A single worker thread runs the queued registrations one at a time, in the order they were
     * submitted.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    private String firebaseToken = null;
    private String sessionToken = null;

    /**
     * Guards firebaseToken and sessionToken across the token handlers and the asynchronous
     * getToken callback.
     */
    private final Object lock = new Object();
}
