/*
 * Runs three kinds of background work from a retained fragment so their results outlive activity
 * recreation. startTask builds the task for a TaskId and records it in taskMap; when the task
 * finishes on the main thread, onTaskFinished passes its Result to the callback registered for
 * that id or parks it in resultMap until registerCallback collects it. consumeResult delivers the
 * outcome and drops the id from taskMap, which frees it for another start. Callers must pair
 * registerCallback with unregisterCallback before the fragment detaches.
 */
package com.nordador.mybetaapp.utils.task;

import android.os.Bundle;

import com.nordador.mybetaapp.BaseActivity;
import com.nordador.mybetaapp.BaseFragment;
import com.nordador.mybetaapp.model.BetaServer;
import com.nordador.mybetaapp.server.service.impl.BetaServerService;
import com.nordador.mybetaapp.utils.BetaAppUtils;
import com.nordador.mybetaapp.utils.EqualityPredicate;
import com.nordador.mybetaapp.utils.Function;
import com.nordador.mybetaapp.utils.ListUtils;
import com.nordador.mybetaapp.utils.LocalizedStrings;
import com.nordador.mybetaapp.utils.NetworkUtils;
import com.nordador.mybetaapp.utils.NoNetworkException;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskFragment extends BaseFragment {

    public enum TaskId {
        LOAD_STRINGS,
        CHECK_NEW_CLIENT,
        INIT_LOCALE,
    }

    // ==== Static fields ==========================================================================

    private static final String TAG = "TaskFragment";

    // ==== Instance variables =====================================================================

    private final EnumMap<TaskId, TaskCallback> callbacksMap = new EnumMap<>(TaskId.class);
    /**
     * Results that arrived with no callback registered; at most one per id, since the id stays in
     * taskMap until its result is consumed.
     */
    private final EnumMap<TaskId, Result> resultMap = new EnumMap<>(TaskId.class);
    /**
     * An entry outlives the finished task until consumeResult removes it, so startTask for that id
     * keeps throwing until then.
     */
    private final EnumMap<TaskId, BaseTask> taskMap = new EnumMap<>(TaskId.class);

    // ==== Static methods =========================================================================

    public static TaskFragment addTo(BaseActivity baseActivity) {
        // commit is asynchronous, so find may still return null right after this call, though the
        // returned instance can be used at once.
        TaskFragment fragment = new TaskFragment();

        baseActivity.getSupportFragmentManager()
                .beginTransaction()
                .add(fragment, TAG)
                .commit();

        return fragment;
    }

    public static TaskFragment find(BaseActivity baseActivity) {
        return (TaskFragment) baseActivity.getSupportFragmentManager()
                .findFragmentByTag(TAG);
    }

    // ==== Lifecycle callbacks ====================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, its maps and its running tasks across configuration changes, so a
        // recreated activity can re-register and collect parked results.
        setRetainInstance(true);
    }

    // ==== Methods ================================================================================

    public void startTask(TaskId taskId, String caller, Bundle bundle) {
        log("startTask: taskId = " + taskId + ", caller = " + caller);

        BaseTask task;

        // Refused while the id is in taskMap, which includes a finished task whose result is still
        // parked.
        if (taskMap.containsKey(taskId)) {
            throw new IllegalStateException("task for " + taskId + " is already running");
        }

        switch (taskId) {
            case LOAD_STRINGS:
                task = new LoadStringsTask(caller);
                break;
            case CHECK_NEW_CLIENT:
                task = new CheckNewClientTask(caller);
                break;
            case INIT_LOCALE:
                task = new InitLocaleTask(caller);
                break;
            default:
                throw new RuntimeException("unknown taskId " + taskId);
        }

        taskMap.put(taskId, task);

        TaskCallback taskCallback = callbacksMap.get(taskId);

        if (taskCallback != null) {
            taskCallback.showProgressIndicator(true);
        }

        task.start();
    }

    /**
     * cancel routes each unfinished task to onCancelled, which the nested tasks leave empty, so
     * none of them reaches onTaskFinished; clearing both maps frees every id for startTask.
     */
    public void discardTasksAndResults() {
        log("discardTasksAndResults");

        for (BaseTask baseTask : taskMap.values()) {
            baseTask.cancel(true);
        }
        taskMap.clear();
        resultMap.clear();
    }

    @SuppressWarnings("unchecked")
    public void registerCallback(TaskId taskId, TaskCallback taskCallback) {
        log("registerCallback: taskId = " + taskId);

        if (taskCallback == null) {
            throw new IllegalArgumentException("taskCallback must not be null");
        }

        callbacksMap.put(taskId, taskCallback);

        // remove makes a parked result deliverable once: after a rotation the new activity
        // registers, receives onSuccess or onError with the stored outcome, and the entry is gone.
        Result result = resultMap.remove(taskId);

        if (result != null) {
            log("registerCallback: result is present for " + taskId + ", consuming result");
            consumeResult(taskId, taskCallback, result);
        }

        // Checked after consuming, because consumeResult drops the id from taskMap; only a task
        // still running turns the new callback's indicator on.
        if (taskMap.containsKey(taskId)) {
            taskCallback.showProgressIndicator(true);
        }
    }

    public void unregisterCallback(TaskId taskId) {
        log("unregisterCallback: taskId = " + taskId);

        TaskCallback taskCallback = callbacksMap.remove(taskId);

        // A running task's departing callback is told to hide its indicator; requireNonNull throws
        // if no callback was registered for that id.
        if (taskMap.containsKey(taskId)) {
            Objects.requireNonNull(taskCallback).showProgressIndicator(false);
        }
    }

    /**
     * Runs on the main thread from each nested task's onResult; without a callback the result is
     * parked and the id stays in taskMap.
     */
    private void onTaskFinished(TaskId taskId, Result result) {
        log("onTaskFinished: taskId = " + taskId + ", result = " + result);

        TaskCallback taskCallback = callbacksMap.get(taskId);

        if (taskCallback != null) {
            log("onTaskFinished: taskCallback is present, consuming result");

            taskCallback.showProgressIndicator(false);

            consumeResult(taskId, taskCallback, result);
        } else {
            log("onTaskFinished: taskCallback is absent, postponing result processing");

            resultMap.put(taskId, result);
        }
    }

    @SuppressWarnings("unchecked")
    private void consumeResult(TaskId taskId, TaskCallback taskCallback, Result result) {

        // Removing the id here, not when the task finishes, is what frees it for the next
        // startTask.
        taskMap.remove(taskId);

        if (result.success) {
            // Raw types let one method serve every task, so each callback must expect its task's
            // payload type: null for LOAD_STRINGS, Boolean for CHECK_NEW_CLIENT, String for
            // INIT_LOCALE.
            taskCallback.onSuccess(result.payload);
        } else {
            taskCallback.onError(result.error);
        }
    }

    // ==== Lifecycle callbacks ====================================================================

    @Override
    public void onDetach() {
        super.onDetach();

        logI("onDetach");

        // Every registerCallback must be matched by unregisterCallback before detach; the message
        // names the first still-registered id in enum order.
        if (!callbacksMap.isEmpty()) {
            TaskFragment.TaskId taskId = callbacksMap.keySet().toArray(new TaskFragment.TaskId[0])[0];
            throw new RuntimeException(
                    "unregisterCallback(TaskId taskId) has not been called for taskId " + taskId);
        }
    }

    // ==== Nested classes =========================================================================

    private class LoadStringsTask extends BaseTask<Void, Void> {

        LoadStringsTask(String caller) {
            super(caller);
        }

        @Override
        public Result<Void> produceResult() {
            return LocalizedStrings.loadStrings(getClass().getName(), createCancellationState());
        }

        @Override
        public void onResult(Result<Void> result) {
            onTaskFinished(TaskId.LOAD_STRINGS, result);
        }

    }

    private class CheckNewClientTask extends BaseTask<Boolean, Void> {

        CheckNewClientTask(String caller) {
            super(caller);
        }

        @Override
        public Result<Boolean> produceResult() {
            Result result = BetaServerService.getInstance().isNewClientNeeded(TAG);

            if (!result.success) {
                return Result.errorOf(result.error);
            }

            boolean newClientIsNeeded = false;

            JSONObject json = (JSONObject) result.payload;

            try {
                // Only success true with new_client_needed exactly "yes" gives true;
                // {success:true,new_client_needed:"no"} or {success:false} give false, and a
                // missing success key becomes an error result.
                if (json.getBoolean("success")) {
                    if (json.has("new_client_needed")) {
                        if ("yes".equals(json.getString("new_client_needed"))) {
                            newClientIsNeeded = true;
                        }
                    }
                }
            } catch (JSONException e) {
                logE("produceResult: error parsing JSON", e);

                return Result.errorOf(e);
            }

            return Result.of(newClientIsNeeded);
        }

        @Override
        public void onResult(Result<Boolean> result) {
            onTaskFinished(TaskId.CHECK_NEW_CLIENT, result);
        }

    }

    /**
     * Chooses a locale: the logged-in server's locale, else the first system locale the server
     * lists, else the server's fallback.
     */
    private class InitLocaleTask extends BaseTask<String, Void> {

        /**
         * Written on the worker thread only when the locale came from the server's list or
         * fallback, and read by onResult on the main thread; volatile makes that write visible
         * there.
         */
        private volatile boolean updateBetaServer = false;

        InitLocaleTask(String caller) {
            super(caller);
        }

        @Override
        public Result<String> produceResult() {
            try {
                NetworkUtils.ensureNetwork();
            } catch (NoNetworkException e) {
                return Result.errorOf(e);
            }

            BetaServerService betaServerService = BetaServerService.getInstance();

            // A logged-in session keeps its locale; updateBetaServer stays false, so onResult
            // leaves the server object unchanged.
            if (betaServerService.getLoginSuccess()) {
                return Result.of(betaServerService.getLocale());
            }

            // These checks return an error result, but finish still sends it to onCancelled
            // because the cancel flag is set, so onTaskFinished is not reached.
            if (isCancelled()) {
                return Result.errorOf(new CancellationException());
            }

            Result<JSONObject> localesResult = betaServerService.loadLocales(getClass().getName());

            if (!localesResult.success) {
                return Result.errorOf(localesResult.error);
            }

            if (isCancelled()) {
                return Result.errorOf(new CancellationException());
            }

            // parseLocales keeps the entries read before a malformed one; an empty list falls
            // through to the fallback locale.
            ArrayList<String> locales = parseLocales(localesResult.payload);

            log("parsed locales = " + locales);

            if (isCancelled()) {
                return Result.errorOf(new CancellationException());
            }

            List<String> systemLocales = getSystemLocales();

            log("system locales = " + systemLocales);

            String resultLocale = null;

            // System locales are tried in order and matched by exact string; e.g. system [de_AT,
            // en_US] against server [en_US, de_DE] picks en_US.
            for (String systemLocale : systemLocales) {
                if (isCancelled()) {
                    return Result.errorOf(new CancellationException());
                }

                log("assessing system locale " + systemLocale);

                String foundLocale = ListUtils.findFirstOrNull(locales,
                        new EqualityPredicate<>(systemLocale));

                if (foundLocale != null) {
                    log("found matching locale " + foundLocale);

                    resultLocale = foundLocale;

                    break;
                }
            }

            // With no match, fallback_locale is used; if that key is missing too, the task fails
            // with a JSONException.
            if (resultLocale == null) {
                resultLocale = parseFallbackLocale(localesResult.payload);

                if (resultLocale == null) {
                    return Result.errorOf(new JSONException("missing fallback locale"));
                }

                log("using fallback locale " + resultLocale);
            }

            updateBetaServer = true;

            return Result.of(resultLocale);
        }

        @Override
        public void onResult(Result<String> result) {
            // Runs before onTaskFinished, so the stored server already has the new locale when the
            // callback sees the result.
            if (updateBetaServer && result.success) {
                BetaServerService betaServerService = BetaServerService.getInstance();

                BetaServer server = betaServerService.getServer();

                server.setLocale(result.payload);

                betaServerService.setServer(server);
            }

            onTaskFinished(TaskId.INIT_LOCALE, result);
        }

        private List<String> getSystemLocales() {
            return ListUtils.map(BetaAppUtils.getSystemLocales(), new Function<Locale, String>() {
                @Override
                public String apply(Locale locale) {
                    return locale.toString();
                }
            });
        }

        private ArrayList<String> parseLocales(JSONObject jsonObject) {
            ArrayList<String> locales = new ArrayList<>();

            try {
                JSONArray jsonArray = jsonObject.getJSONArray("locales");
                int length = jsonArray.length();

                for (int i = 0; i < length; i++) {
                    JSONObject localeJsonObject = jsonArray.getJSONObject(i);

                    locales.add(localeJsonObject.getString("locale"));
                }
            } catch (JSONException e) {
                log("error parsing locales from server response: " + e);
            }

            return locales;
        }

        private String parseFallbackLocale(JSONObject jsonObject) {
            try {
                // getString throws when the key is absent, and that case is turned into null here.
                return jsonObject.getString("fallback_locale");
            } catch (JSONException e) {
                log("error parsing fallback locale from server response: " + e);
            }

            return null;
        }

    }

}
