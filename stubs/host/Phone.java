/*
 * Plays Android's activity manager and the user around the app by driving Robolectric controllers
 * as an activity stack. Each tick sleeps 20 ms of real time, moves the paused main looper on by
 * the same 20 ms, then settles: it runs due messages, starts the activities the app asked for,
 * destroys finishing ones, and reports through out whatever a user would see change. Intents for
 * other packages start nothing; they are kept as a system screen until back() or
 * answerPermission().
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nordador.mybetaapp.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * STAND-IN for the phone around the app under Robolectric, its host here: what Android's activity
 * manager and system screens do (starting the activities the app starts, finishing and resuming them,
 * results from system screens), time going on for the main looper, and a user's eyes and fingers
 * (what is on screen, pressing a dialog button, the web page opening a URL). Used by the README's
 * start and by the tests; the app's code never calls it.
 */
public class Phone {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Consumer<String> out;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The activity whose shadow is polled for started intents; it stays null until the first
     * start, and until then the application's shadow is asked instead.
     */
    private Activity anyActivity;
    private ShadowActivity.IntentForResult systemScreen;
    private Activity systemScreenCaller;

    private Activity shownTop;
    private int dialogsSeen;
    private int toastsSeen;
    private final Set<String> notificationsSeen = new HashSet<>();
    private final Map<String, CharSequence> channelsSeen = new HashMap<>();
    private String shownUrl;
    private String shownJavascript;
    private String shownProgress = "";
    private int downloadsSeen;

    /** out receives a line for each thing a user would see change. */
    public Phone(Consumer<String> out) {
        this.out = out;
    }

    /** Starts an activity as the launcher or a link does. */
    public void launch(Intent intent) {
        start(intent, -1, null);
        observe();
    }

    /** The activity on screen, or null. */
    public Activity top() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isFinishing()) return activity;
        }
        return null;
    }

    /** Lets the app run for millis: the main looper works its queue and time goes on. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            tick();
        }
    }

    /** Runs until condition holds, at most maxMillis; returns whether it held. */
    public boolean runUntil(BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) return false;
            tick();
        }
        return true;
    }

    private void tick() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Looper time advances in step with the real sleep, so delays the app posts run after
        // about as long as they would on a phone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        settle();
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        startActivities();
        finishActivities();
        observe();
    }

    private void startActivities() {
        while (true) {
            ShadowActivity.IntentForResult started = nextStarted();
            if (started == null) return;
            Activity caller = top();
            ComponentName component = started.intent.getComponent();
            boolean own = component != null && app.getPackageName().equals(component.getPackageName());
            if (own) {
                start(started.intent, started.requestCode, caller);
            } else {
                // A system screen (settings, a chooser, the dialer): it covers the app until back().
                out.accept("SYSTEM SCREEN " + describe(started.intent));
                pause(caller);
                systemScreen = started;
                systemScreenCaller = caller;
            }
        }
    }

    private ShadowActivity.IntentForResult nextStarted() {
        if (anyActivity != null) {
            return shadowOf(anyActivity).getNextStartedActivityForResult();
        }
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : new ShadowActivity.IntentForResult(intent, -1, null);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode, Activity caller) {
        // Only FLAG_ACTIVITY_CLEAR_TASK is honoured; other launch flags and launch modes are
        // ignored, so each start pushes a new instance.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> controller : stack) controller.get().finish();
            finishActivities();
        }
        pause(caller);
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            out.accept("START " + type.getSimpleName() + (intent.getData() == null ? "" : " " + intent.getData()));
            stack.add(controller);
            anyActivity = controller.get();
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void pause(Activity activity) {
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get() == activity && !activity.isFinishing()) {
                controller.pause().stop();
            }
        }
    }

    private void finishActivities() {
        boolean topFinished = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                topFinished |= i == stack.size() - 1;
                stack.remove(i);
                controller.pause().stop().destroy();
            }
        }
        // The activity below comes back only if the top one finished and no system screen still
        // covers it.
        if (topFinished && !stack.isEmpty() && systemScreen == null) {
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    /** Leaves the system screen on top, as the user's Back does, and resumes the app. */
    public void back() {
        if (systemScreen == null) {
            Activity top = top();
            if (top != null) top.onBackPressed();
            settle();
            return;
        }
        out.accept("BACK from system screen");
        ShadowActivity.IntentForResult screen = systemScreen;
        systemScreen = null;
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get() == systemScreenCaller) {
                controller.restart();
                // A caller that asked for a result always gets RESULT_CANCELED with no data,
                // whatever the screen was, where Android passes on what the screen returned.
                if (screen.requestCode >= 0) {
                    shadowOf(controller.get()).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
                }
                controller.resume();
            }
        }
        settle();
    }

    /** Answers the system's permission prompt on screen; returns whether there was one. */
    public boolean answerPermission(boolean grant) {
        Activity caller = systemScreenCaller;
        ShadowActivity.PermissionsRequest request = caller == null ? null : shadowOf(caller).getLastRequestedPermission();
        if (systemScreen == null || request == null) return false;
        out.accept("PERMISSION " + (grant ? "granted " : "refused ") + String.join(", ", request.requestedPermissions));
        systemScreen = null;
        // A new int array holds zeros and PERMISSION_GRANTED is 0, so a grant needs no fill.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
        }
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get() == caller) {
                controller.restart();
                caller.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                controller.resume();
            }
        }
        settle();
        return true;
    }

    /**
     * Presses the button with this text on the dialog on top, else on the screen; returns whether
     * there was one.
     */
    public boolean press(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (!(dialogs.get(i) instanceof AlertDialog) || !dialogs.get(i).isShowing()) continue;
            AlertDialog dialog = (AlertDialog) dialogs.get(i);
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == Button.VISIBLE && text.contentEquals(button.getText())) {
                    out.accept("PRESS '" + text + "'");
                    button.performClick();
                    settle();
                    return true;
                }
            }
        }
        Button button = top() == null ? null : findButton(top().getWindow().getDecorView(), text);
        if (button != null) {
            out.accept("PRESS '" + text + "'");
            button.performClick();
            settle();
        }
        return button != null;
    }

    private static Button findButton(android.view.View view, String text) {
        if (view instanceof Button && view.isShown() && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButton(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The user taps the shown notification with this tag: its content intent is sent and, as it
     * cancels itself, it goes; returns whether there was one.
     */
    public boolean tap(String tag) throws PendingIntent.CanceledException {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification shown : notifications.getActiveNotifications()) {
            if (!tag.equals(shown.getTag())) continue;
            out.accept("TAP notification " + tag);
            // Auto-cancel is applied here, before the content intent is sent.
            if ((shown.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) notifications.cancel(tag, shown.getId());
            shown.getNotification().contentIntent.send();
            settle();
            return true;
        }
        return false;
    }

    /** The web page on screen opens url, as a tap on a link does. */
    public void open(String url) {
        WebView webView = webView();
        out.accept("PAGE OPENS " + url);
        if (webView == null) {
            out.accept("no page on screen");
            return;
        }
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request)) {
            webView.loadUrl(url);
        }
        settle();
    }

    /** The web page on screen writes message to its console. */
    public void console(String message) {
        out.accept("PAGE CONSOLE " + message);
        WebView page = null;
        for (ActivityController<? extends Activity> controller : stack) {
            WebView webView = findWebView(controller.get().getWindow().getDecorView());
            if (webView != null && shadowOf(webView).getWebChromeClient() != null) page = webView;
        }
        if (page == null) {
            out.accept("no web app page");
            return;
        }
        shadowOf(page).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage(message, shownUrl, 1, ConsoleMessage.MessageLevel.LOG));
        settle();
    }

    /**
     * A broadcast of the system: each receiver gets the context it was registered with, an
     * activity's for one an activity registered, as on Android (Robolectric's delivery gives
     * the activity's base context instead).
     */
    public void deliver(Intent intent) {
        out.accept("SYSTEM BROADCAST " + intent.getAction());
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (!receiver.intentFilter.hasAction(intent.getAction())) continue;
            android.content.Context context = receiver.context;
            for (ActivityController<? extends Activity> controller : stack) {
                if (controller.get().getBaseContext() == receiver.context) context = controller.get();
            }
            receiver.broadcastReceiver.onReceive(context, intent);
        }
        settle();
    }

    /** The web page on screen starts a download, as its link with a file does. */
    public void download(String url, String contentDisposition, String mimeType) {
        WebView webView = webView();
        out.accept("PAGE DOWNLOADS " + url);
        // The user agent and the content length of 100 are fixed, whatever the page or file.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "Mozilla/5.0", contentDisposition, mimeType, 100);
        settle();
    }

    /** The WebView of the activity on screen. */
    public WebView webView() {
        Activity top = top();
        return top == null ? null : findWebView(top.getWindow().getDecorView());
    }

    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void observe() {
        Activity top = systemScreen != null ? null : top();
        if (top != shownTop && top != null) {
            out.accept("SCREEN " + top.getClass().getSimpleName());
        }
        shownTop = top;
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            Dialog dialog = dialogs.get(dialogsSeen);
            if (dialog instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) dialog;
                StringBuilder buttons = new StringBuilder();
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button button = alert.getButton(which);
                    if (button != null && button.getText().length() > 0) buttons.append(" [").append(button.getText()).append(']');
                }
                out.accept("DIALOG '" + shadowOf(alert).getTitle() + "': " + shadowOf(alert).getMessage() + buttons);
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            out.accept("TOAST " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
        }
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (NotificationChannel channel : shadowOf(notifications).getNotificationChannels()) {
            // put returns the name stored before, so a channel is reported when it is new or
            // renamed.
            if (!channel.getName().equals(channelsSeen.put(channel.getId(), channel.getName()))) {
                out.accept("CHANNEL " + channel.getId() + ": " + channel.getName());
            }
        }
        for (StatusBarNotification shown : notifications.getActiveNotifications()) {
            Notification notification = shown.getNotification();
            String text = shown.getTag() + "#" + shown.getId() + " [" + notification.getChannelId() + "] "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            // Reported once per distinct text, so a notification updated to the same tag, id,
            // channel, title and text stays silent.
            if (notificationsSeen.add(text)) out.accept("NOTIFICATION " + text);
        }
        android.view.View progress = top == null ? null : top.findViewById(R.id.progress_count);
        String progressText = progress == null ? "" : ((TextView) top.findViewById(R.id.title)).getText() + " "
                + ((TextView) top.findViewById(R.id.serial_number)).getText() + " " + ((TextView) progress).getText();
        if (top != null && !progressText.equals(shownProgress)) {
            out.accept("SYNC PROGRESS " + (progressText.isEmpty() ? "hidden" : progressText));
            shownProgress = progressText;
        }
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(android.app.DownloadManager.class));
        for (; downloadsSeen < downloads.getRequestCount(); downloadsSeen++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(downloadsSeen));
            out.accept("DOWNLOAD queued '" + request.getTitle() + "' " + request.getUri() + " " + request.getRequestHeaders());
        }
        WebView webView = top == null ? null : findWebView(top.getWindow().getDecorView());
        if (webView != null) {
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url != null && !url.equals(shownUrl)) {
                Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
                out.accept("WEBVIEW " + url + (headers == null || headers.isEmpty() ? "" : " " + headers));
            }
            shownUrl = url;
            String javascript = shadowOf(webView).getLastEvaluatedJavascript();
            if (javascript != null && !javascript.equals(shownJavascript)) out.accept("JAVASCRIPT " + javascript);
            shownJavascript = javascript;
        }
    }

    private static String describe(Intent intent) {
        Intent shown = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        return (shown == intent ? "" : "chooser for ") + shown.getAction() + (shown.getData() == null ? "" : " " + shown.getData());
    }
}
