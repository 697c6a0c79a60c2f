/*
 * Keeps one process-wide map of localized strings plus a right-to-left flag, guarded by
 * STRINGS_LOCK, and readers get a stored value or their own default. loadStrings first restores
 * the last saved map from preferences, then fetches lines from BetaServerService and parses
 * key=value pairs. It swaps the new map in, sends a local broadcast and persists the result as
 * JSON. Each successful stage sends its own local broadcast so listeners can refresh.
 */
package com.nordador.mybetaapp.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordador.mybetaapp.ApplicationState;
import com.nordador.mybetaapp.log.Logger;
import com.nordador.mybetaapp.server.service.impl.BetaServerService;
import com.nordador.mybetaapp.utils.task.CancellationState;
import com.nordador.mybetaapp.utils.task.Result;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizedStrings {
    private final static String TAG = "LocalizedStrings";
    private static final int BUFFER_SIZE = 1024; // max size of a single logged chunk of lines
    private static Map<String, String> STRINGS = new HashMap<>();
    private static boolean IS_RTL = false;
    /**
     * The lock covers STRINGS and IS_RTL together, so a reader always sees a map and a flag from
     * the same load.
     */
    private static ReentrantLock STRINGS_LOCK = new ReentrantLock();

    public static String getLocalizedString(String key, String defaultValue) {
        STRINGS_LOCK.lock();

        String value = STRINGS.get(key);

        STRINGS_LOCK.unlock();

        return value != null ? value : defaultValue;
    }

    /**
     * Returns a snapshot of only the requested keys; each key holds the loaded value or the
     * caller's default, for example {"k":"Def"} with no loaded "k" gives "Def".
     */
    public static Info getLocalizedStrings(Map<String, String> keys) {
        STRINGS_LOCK.lock();

        HashMap<String, String> localizedStrings = new HashMap<>();
        boolean isRtl = IS_RTL;

        for (Map.Entry<String, String> requestedString : keys.entrySet()) {
            String key = requestedString.getKey();
            String value = STRINGS.get(key);

            if (value == null) {
                value = requestedString.getValue();
            }

            localizedStrings.put(key, value);
        }

        STRINGS_LOCK.unlock();

        return new Info(localizedStrings, isRtl);
    }

    /**
     * Being synchronized keeps two loads from interleaving. It returns an error holding a
     * CancellationException when cancelled at either check, and passes the server error through on
     * failure. Otherwise it succeeds with a null payload, including when the server sends no
     * lines.
     */
    public static synchronized Result<Void> loadStrings(String context, CancellationState state) {
        Logger.d(TAG, "loadStrings: called by " + context);

        // For example, "Splash" becomes "Splash.(LocalizedStrings.loadStrings)", which traces the
        // caller in logs.
        context = context + ".(" + TAG + ".loadStrings)";

        if (state.isCancelled()) {
            return Result.errorOf(new CancellationException());
        }

        loadSettings(context);

        if (state.isCancelled()) {
            return Result.errorOf(new CancellationException());
        }

        Result<Pair<List<String>, Boolean>> loadResult = BetaServerService.getInstance().loadLocalizedStrings(context, state);

        if (!loadResult.success) {
            Logger.e(TAG, "loadStrings: got error at fetching the localized strings - " + loadResult.error);
            return Result.errorOf(loadResult.error);
        }

        Pair<List<String>, Boolean> localizedStringsWithRtlState = loadResult.payload;

        List<String> lines = localizedStringsWithRtlState.first;
        boolean isRtl = localizedStringsWithRtlState.second;

        Logger.d(TAG, "loadStrings: got localized strings, count = " + lines.size());

        // An empty list keeps whatever loadSettings restored and skips saving.
        if (lines.isEmpty()) {
            Logger.d(TAG, "loadStrings: localized strings list is empty, so just doing nothing");
            return Result.of(null);
        }

        Map<String, String> strings = new HashMap<>();
        StringBuilder logBuffer = new StringBuilder(BUFFER_SIZE);

        for (String line : lines) {
            // The chunk is flushed before a line plus its newline would pass 1024 characters; a
            // single longer line is then logged alone in an oversized chunk.
            if (logBuffer.length() + line.length() + 1 > BUFFER_SIZE) {
                Logger.d(TAG, logBuffer.toString());
                logBuffer.setLength(0);
            }

            logBuffer.append(line).append('\n');

            if (line.isEmpty() || line.startsWith("<!") || line.startsWith("#") || !line.contains("=")) {
                continue;
            }

            String[] keyValue = line.split("=", 2);
            strings.put(keyValue[0], keyValue[1].replaceAll("\\\\n", "\n").replaceAll("\\\\u200E", "\u200E").replaceAll("\\\\u200F", "\u200F"));
        }

        if (logBuffer.length() > 0) {
            Logger.d(TAG, logBuffer.toString());
        }

        // The swap happens before the broadcast, so receivers already read the new strings.
        STRINGS_LOCK.lock();

        STRINGS = strings;
        IS_RTL = isRtl;

        STRINGS_LOCK.unlock();

        Intent intent = new Intent("ACTION_LOCALIZED_STRINGS_LOADED_FROM_SERVER");
        LocalBroadcastManager.getInstance(ApplicationState.getAppContext()).sendBroadcast(intent);

        Logger.d(TAG, "loadStrings: updated strings map, going to save strings");

        saveSettings(context);

        return Result.of(null);
    }

    private static void loadSettings(String context) {
        Logger.d(TAG, "loadSettings: called by " + context);

        SharedPreferences sharedPreferences = getSharedPreferences();
        // If nothing is saved, the map is cleared and RTL is reset to false. If the saved JSON is
        // malformed, the error is logged and the current map stays unchanged, with no broadcast.
        String stringsJson = sharedPreferences.getString(BetaAppConfig.PREF_LOCALIZED_STRING, null);
        boolean isRtl = sharedPreferences.getBoolean(BetaAppConfig.PREF_LOCALIZED_STRING_RTL, false);
        boolean stringsEstablished = false;

        if (stringsJson != null) {
            Logger.d(TAG, "loadSettings: going to parse localized strings");

            try {
                JSONObject stringsJsonObject = new JSONObject(stringsJson);
                Map<String, String> strings = BetaAppUtils.toMap(stringsJsonObject);

                STRINGS_LOCK.lock();

                STRINGS = strings;
                IS_RTL = isRtl;

                STRINGS_LOCK.unlock();

                stringsEstablished = true;
            }

            catch (JSONException e) {
                Logger.e(TAG, "loadSettings: error loading = " + e.getMessage(), e);
            }

            if (stringsEstablished) {
                Logger.d(TAG, "loadSettings: done parsing localized strings");

                Intent intent = new Intent("ACTION_LOCALIZED_STRINGS_LOADED_FROM_PREFS");
                LocalBroadcastManager.getInstance(ApplicationState.getAppContext()).sendBroadcast(intent);
            }
        }

        else {
            Logger.d(TAG, "loadSettings: no localized strings to load");

            STRINGS_LOCK.lock();
            STRINGS.clear();
            IS_RTL = false;
            STRINGS_LOCK.unlock();
        }
    }

    private static void saveSettings(String context) {
        Logger.d(TAG, "saveSettings: called by " + context);

        // The map is stored as a JSON object so that loadSettings can read it back through
        // BetaAppUtils.toMap; commit writes synchronously.
        getSharedPreferences()
            .edit()
            .putString(BetaAppConfig.PREF_LOCALIZED_STRING, new JSONObject(STRINGS).toString())
            .putBoolean(BetaAppConfig.PREF_LOCALIZED_STRING_RTL, IS_RTL)
            .commit();
    }

    private static SharedPreferences getSharedPreferences() {
        return ApplicationState
                .getAppContext()
                .getSharedPreferences("LBPrefsFile", Context.MODE_PRIVATE);
    }

    /**
     * get returns null for any key that was not in the request.
     */
    public static class Info {
        private final HashMap<String, String> strings;
        private final boolean isRtl;

        Info(HashMap<String, String> strings, boolean isRtl) {
            this.strings = strings;
            this.isRtl = isRtl;
        }

        public String get(String key) {
            return strings.get(key);
        }

        public boolean isRtl() {
            return isRtl;
        }
    }
}
