/*
 * Keeps the app's connection state in one lazily created instance: the current server, the session
 * token and the login flag, mirrored in private shared preferences. Creating the instance reads
 * those preferences, starts a registration task for each stored device and passes the stored
 * devices to MGCCon before writing the settings back. The network methods build an https URL from
 * the current server's mobile domain and send the request through NetworkUtils. They wrap either
 * the parsed JSON response or the caught exception in a Result instead of throwing. Callers pass a
 * calledBy label, which is used for logging and task names.
 */
package com.nordador.mybetaapp.server.dao.impl;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;

import com.nordador.mgc.MGCCon;
import com.nordador.mgc.device.BetaEvent;
import com.nordador.mgc.device.Device;
import com.nordador.mybetaapp.ApplicationState;
import com.nordador.mybetaapp.log.Logger;
import com.nordador.mybetaapp.model.BetaServer;
import com.nordador.mybetaapp.utils.BetaAppUtils;
import com.nordador.mybetaapp.utils.NetworkTaskErrors;
import com.nordador.mybetaapp.utils.NetworkUtils;
import com.nordador.mybetaapp.utils.task.CancellationState;
import com.nordador.mybetaapp.utils.task.Result;
import com.nordador.mybetaapp.utils.task.SimpleTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * General DAO for service's internals. <br/>
 *
 * Use this DAO for getting access to server and session properties. <br/>
 *
 * Contains common usages of connection to backend.
 */

public class BetaServerDao {

    private static final String TAG = BetaServerDao.class.getSimpleName();
    private static BetaServerDao instance;

    /**
     * Holds "yes" or "no" once setSessionToken runs, or whatever string preferences held under
     * SUCCESS; null until either happens.
     */
    private String loginSuccess;
    private String sessionToken;
    private BetaServer server;
    /**
     * Filled only by addSavedDevice; storeSettings does not read it.
     */
    private final ArrayList<Device> savedDevices = new ArrayList<>();
    private final SharedPreferences prefs;

    /**
     * Synchronized so that concurrent first calls construct the instance, and so load settings and
     * start device registrations, exactly once.
     */
    public static synchronized BetaServerDao getInstance() {
        if (instance == null) {
            instance = new BetaServerDao();
        }
        return instance;
    }

    /**
     * Preferences must be assigned before loadSettings, which reads them and may call
     * storeSettings.
     */
    private BetaServerDao() {
        prefs = ApplicationState.getAppContext().getSharedPreferences (
                "LBPrefsFile", Context.MODE_PRIVATE );
        loadSettings(TAG + ".constructor");
    }

    /**
     * Call this method to get JSON from the server describing all of the supported locales.
     * @return loaded JSON as result
     */
    public Result<JSONObject> loadLocales(String calledBy) {
        Logger.d(TAG, "loadLocales: called by " + calledBy);
        String url = buildUrl("/betaconnect/locales");
        try {
            String result = NetworkUtils.get(url);
            return Result.of(new JSONObject(result));
        } catch (Exception e) {
            return Result.errorOf(e);
        }
    }

    /**
     * Call this method to get list of localized strings as well	as read the right-to-left flag
     * needed to properly render localized strings in the UI.
     *
     * If the server response has no language file, an empty list of strings is returned.
     *
     * @return localized strings list
     */
    public Result<Pair<List<String>, Boolean>> loadLocalizedStrings(String calledBy,
            CancellationState cancellation) {
        Logger.d(TAG, "loadLocalizedStrings: called by " + calledBy);
        // Cancellation is checked before each of the two requests; a cancel during a request only
        // takes effect at the next check.
        if (cancellation.isCancelled()) return Result.errorOf(new CancellationException());
        try {
            Map<String, String> request = new HashMap<>();
            request.put("locale", getLocaleIdentifier());
            JSONObject requestJson = new JSONObject(request);

            String url = buildUrl("/betaconnect/locale-mobile-copy");
            String response = NetworkUtils.post(url, requestJson.toString());
            JSONObject localeResponseJson = new JSONObject(response);
            if (localeResponseJson.has("app_language_file")) {
                // The right-to-left flag defaults to false when the key is absent, and it is read
                // only when a language file is named.
                boolean localeRTL = localeResponseJson.has("locale_right_to_left") && localeResponseJson.getBoolean("locale_right_to_left");
                String localesFileUrl = localeResponseJson.getString("app_language_file");
                // relative paths are resolved against the current server
                if (!localesFileUrl.startsWith("https")) {
                    localesFileUrl = buildUrl(localesFileUrl);
                }

                if (cancellation.isCancelled()) return Result.errorOf(new CancellationException());
                String result = NetworkUtils.get(localesFileUrl);
                // Each line of the file becomes one list entry; String.split drops trailing empty
                // strings, and carriage returns stay attached to their lines.
                List<String> strings = Arrays.asList(result.split("\\n"));
                return Result.of(new Pair<>(strings, localeRTL));
            }

            Logger.d(TAG, "loadLocalizedStrings: 'app_language_file' is absent in localeResponseJson, " +
                    "so returning empty strings list..");
            return Result.of(new Pair<>(Collections.emptyList(), false));
        } catch (Exception e) {
            return Result.errorOf(e);
        }
    }

    /**
     * Falls back to mobile.example only when no server is set, not when the set server's mobile
     * domain is null.
     */
    private String getServerUrl() {
        String serverUrl = "mobile.example";
        if (server != null) {
            serverUrl = server.getMobileDomain();
        }
        return serverUrl;
    }

    /**
     * Returns the server's locale whenever a server is set, even if that locale is null; en_US is
     * used only when there is no server.
     */
    private String getLocaleIdentifier() {
        // This is the default locale
        String localeIdentifier = "en_US";
        if (server != null) {
            localeIdentifier = server.getLocale();
        }
        return localeIdentifier;
    }

    /**
     * Calls betaconnect/mobile-init endpoint to register given "device" to the current server.
     *
     * @param device device to be registered
     * @return server's response
     */
    public Result<JSONObject> registerDevice(Device device, String calledBy) {
        Logger.d(TAG, "registerDevice: " + device + ", called by " + calledBy);

        // The null check comes before the state change, so a rejected device keeps its previous
        // server state.
        String serialNumber = device.getSerialNumber();
        if (serialNumber == null) {
            throw new IllegalArgumentException("serialNumber must no be null for registerDevice()");
        }
        // registering
        device.setServerState(2);

        Map<String, Object> request = new HashMap<>();
        // a valid device token is sent instead of the session token
        String deviceToken = device.getToken();
        // A device token counts as valid only when it is longer than two characters. A token "ab"
        // sends the session token and an empty device_token, while "abc" sends an empty
        // session_token and "abc".
        String sessionToken = deviceToken != null && deviceToken.length() > 2 ? "" :
                getSessionToken();
        deviceToken = deviceToken != null && deviceToken.length() > 2 ?
                deviceToken : "";

        request.put("session_token", sessionToken);
        request.put("device_token", deviceToken);
        request.put("locale", getLocaleIdentifier());
        request.put("client_version", "01.31.00");
        request.put("os", "and");

        request.put("serial_number", serialNumber);
        request.put("manuf_date", device.getManufactureTime());
        request.put("device_datetime", device.getDeviceTime());
        request.put("firmware_version", device.getRevision());
        request.put("connection_type", "Bluetooth");
        JSONObject requestJson = new JSONObject(request);

        String url = buildUrl("/betaconnect/mobile-init");
        // Nothing here moves the state past registering; RegisterDeviceTask moves it to failed or
        // registered from the outcome.
        try {
            String result = NetworkUtils.post(url, requestJson.toString());
            return Result.of(new JSONObject(result));
        } catch (Exception e) {
            return Result.errorOf(e);
        }
    }

    /**
     * Wraps registerDevice in a SimpleTask: produceResult performs the request, and the success or
     * error callback records the outcome on the device.
     */
    private class RegisterDeviceTask extends SimpleTask<JSONObject> {

        private final Device device;

        public RegisterDeviceTask(String name, Device device) {
            super(name);
            this.device = device;
        }

        @Override
        public Result<JSONObject> produceResult() {
            return registerDevice(device, RegisterDeviceTask.class.getName());
        }

        /**
         * A success response without device_token leaves the state at registering. The token,
         * index and server time are applied before the state becomes registered, and the server
         * index also seeds the log index. If index or server_datetime is missing, the token is
         * already stored when the catch marks the device failed.
         */
        @Override
        public void onSuccess(JSONObject result) {
            log("onSuccess: " + result);
            try {
                if (result.getBoolean("success")) {
                    if (result.has("device_token")) {
                        device.setToken(result.getString("device_token"));
                        device.setServerIndex(result.getInt("index"));
                        device.setServerTime(result.getLong("server_datetime"));
                        device.setLogIndex(device.getServerIndex());
                        // registered
                        device.setServerState(4);
                    }
                } else {
                    log("onSuccess: for device " + device + " - Error in device-init");
                    // registration failed
                    device.setServerState(3);
                }
            } catch (JSONException e) {
                logE("onSuccess: Error parsing JSON", e);
                log("onSuccess: for device " + device + " - Error parsing JSON: " + e);
                device.setServerState(3);
            }
        }

        @Override
        public void onError(Exception e) {
            // Whatever error reaches this callback marks the device failed; NetworkTaskErrors
            // classifies it for the log only.
            NetworkTaskErrors.Type errorType = NetworkTaskErrors.getErrorType(e);
            logE("onError: errorType = " + errorType, e);
            log("onError: for device " + device + ", errorType = " + errorType + ": " + e);
            this.device.setServerState(3);
        }
    }

    /**
     * Transforms list of BetaEvents to JSON string and sends it to the server.
     *
     * @param device to find out device token, serial number etc.
     * @param events list of events to be sent
     * @return server's response
     */
    public Result<JSONObject> sendEventList(Device device, List<BetaEvent> events, String calledBy) {
        Logger.i(TAG, "sendEventList: " + device + ", called by " + calledBy + ", events: " + events);
        Map<String, Object> request = new HashMap<>();
        request.put("device_token", device.getToken());
        request.put("locale", getLocaleIdentifier());

        request.put("serial_number", device.getSerialNumber());

        JSONArray eventArray = new JSONArray();
        // Events keep their list order in the array; an empty list sends an empty events array.
        for (BetaEvent event: events) {
            eventArray.put(event.toJson());
        }
        request.put("events", eventArray);

        JSONObject requestJson = new JSONObject(request);
        Logger.i(TAG, "Send events json: " + eventArray.toString());
        String url = buildUrl("/betaconnect/sync");
        try {
            String response = NetworkUtils.post(url, requestJson.toString());
            return Result.of(new JSONObject(response));
        } catch (Exception e) {
            return Result.errorOf(e);
        }
    }

    /**
     * Loads stored settings: login state, server and known devices.
     */
    private void loadSettings(String calledBy) {
        Logger.d(TAG, "loadSettings: entered, called by " + calledBy);
        // Log in success
        String prefLoginSuccess = prefs.getString("SUCCESS", null);
        Logger.d(TAG, "loadSettings: loginSuccess from prefs = " + prefLoginSuccess);
        if (prefLoginSuccess != null) {
            Logger.d(TAG,"loadSettings: updating loginSuccess from " + loginSuccess +
                    " to " + prefLoginSuccess);
            loginSuccess = prefLoginSuccess;
        } else {
            Logger.d(TAG,"loadSettings: leaving loginSuccess as is - " + loginSuccess);
        }

        // Server
        String prefsServer = prefs.getString("SERVER", null);
        if (prefsServer != null) {
            try {
                // BetaServer handles missing keys itself, so this catch fires only when the stored
                // text is not a JSON object.
                this.server = BetaServer.fromJson(new JSONObject(prefsServer));
                Logger.d(TAG, "loadSettings: got server " + prefsServer);
            } catch (JSONException e) {
                Logger.e(TAG, "loadSettings: error loading server: " + e.getMessage(), e);
            }
        } else {
            Logger.d(TAG, "loadSettings: server json was null, so leaving server as is - " + server);
        }

        // Known devices
        List<Device> knownDevices = new ArrayList<>();
        String devicesJsonString = prefs.getString("DEVICES", null);
        if (devicesJsonString != null) {
            Logger.d(TAG, "loadSettings: going to parse loaded devices json: " + devicesJsonString);
            Context context = ApplicationState.getAppContext();
            try {
                JSONArray jsArray = new JSONArray(devicesJsonString);
                // If one entry fails to parse, the devices before it already have registration
                // tasks running, but MGCCon and the stored settings are left untouched.
                for (int d = 0; d < jsArray.length(); d++) {
                    JSONObject deviceJson = jsArray.getJSONObject(d);
                    Device device = new Device(context, deviceJson);
                    Logger.d(TAG, "loadSettings: " + device + " - Adding known device with token: " +
                            (device.getToken() != null ? "<set>" : null) + ", going to registerDevice..");
                    // every known device is registered to the server again
                    knownDevices.add(device);
                    new RegisterDeviceTask(calledBy + ".(" + TAG + ".loadSettings)", device).start();
                }

                // MGCCon receives the parsed devices before storeSettings runs, since
                // storeSettings saves MGCCon's known devices, not this list.
                MGCCon mgc = MGCCon.getInstance(context);
                mgc.MGCCon_ConnectionAttemptInterval(17, 1_000);
                mgc.MGCCon_SetKnownDevices(17, knownDevices);
                storeSettings(calledBy + ".(" + TAG + ".loadSettings.devicesParsed)");
            } catch (JSONException e) {
                Logger.e(TAG, "loadSettings: Error parsing loaded devices json", e);
            }
        } else {
            Logger.d(TAG, "loadSettings: devices json was null");
        }

        Logger.d(TAG, "loadSettings: passed, called by " + calledBy);
    }

    public void storeSettings(String calledBy) {
        Logger.d(TAG, "storeSettings: called by " + calledBy);
        SharedPreferences.Editor editor = prefs.edit();
        // A null login flag or server leaves the previous preference value in place instead of
        // clearing it.
        if (this.loginSuccess != null) {
            editor.putString("SUCCESS", loginSuccess);
        }
        if (this.server != null) {
            try {
                editor.putString("SERVER", server.toJson().toString());
            } catch (JSONException e) {
                Logger.e(TAG, "Error storing server: " + e.getMessage(), e);
            }
        }
        MGCCon mgc = MGCCon.getInstance(ApplicationState.getAppContext());
        JSONArray jsonArr = new JSONArray();
        // only registered devices are stored
        for (Device device : mgc.getKnownDevices()) {
            if (device.isRegistered()) {
                Logger.i(TAG, "Saving device: " + device.toString() + " revision: "
                        + device.getRevision() + " session: "
                        + (device.getSessionToken() != null ? "<set>" : null));
                jsonArr.put(device.asJson());
            }
        }
        // DEVICES is always overwritten, so devices that are no longer registered drop out of
        // storage; commit writes synchronously.
        editor.putString("DEVICES", jsonArr.toString());
        editor.commit();
    }

    public BetaServer getServer() {
        // Callers get the default server when none is set, while the URL and locale helpers use
        // their own fixed fallbacks.
        return server != null ? server : BetaAppUtils.DEFAULT_BETA_SERVER;
    }

    /**
     * Not persisted until storeSettings runs.
     */
    public void setServer(BetaServer server) {
        this.server = server;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * A null or empty token marks the login as failed; the flag reaches preferences only on the
     * next storeSettings.
     */
    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
        if (sessionToken != null && !sessionToken.isEmpty()) {
            this.loginSuccess = "yes";
        } else {
            this.loginSuccess = "no";
        }
    }

    public boolean getLoginSuccess() {
        // A null flag, before any login or stored value, reads as false.
        return "yes".equals(this.loginSuccess);
    }

    public void addSavedDevice(Device device, String calledBy) {
        // Duplicates are judged by Device.equals, and settings are stored only when the device is
        // new.
        if (!this.savedDevices.contains(device)) {
            this.savedDevices.add(device);
            this.storeSettings(calledBy);
        }
    }

    /**
     * Method for communicating with the backend with check for a possible client version change.
     * @param calledBy for tracing purposes we log the caller
     * @return server's response
     */
    public Result<JSONObject> isNewClientNeeded(String calledBy) {
        Logger.d(TAG, "isNewClientNeeded: called by " + calledBy);
        String url = buildUrl("/betaconnect/check-client-version");

        // Sends the same locale, client version and os values as registerDevice.
        Map<String, String> request = new HashMap<>();
        request.put("locale", getLocaleIdentifier());
        request.put("client_version", "01.31.00");
        request.put("os", "and");

        JSONObject requestJson = new JSONObject(request);

        try {
            String response = NetworkUtils.post(url, requestJson.toString());
            return Result.of(new JSONObject(response));
        } catch (Exception e) {
            return Result.errorOf(e);
        }
    }

    // helpers

    String buildUrl(String endpoint) {
        return "https://" + getServerUrl() + endpoint;
    }

    public String getRegisterFcmTokenUrl() {
        // Only returns the URL; no request is made here.
        return buildUrl("/betaconnect/notification/token");
    }

}
