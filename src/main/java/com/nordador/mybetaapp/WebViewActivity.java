/*
 * Hosts the server's mobile site in a WebView and connects that page to the native side of the
 * app. The page speaks to the app in two ways: JSON console messages carrying the session token
 * and device serials, and custom `betaconnect:` links that open device setup, start a browser or
 * update the user session. Both channels are honoured only while the WebView shows an https page
 * from the configured server domain. Downloads started by the page go to the system
 * DownloadManager, first asking for storage permission on the Android versions that need it. BLE
 * preconditions (location permission, location service, Bluetooth) are checked on every resume by
 * a helper that calls back here to run each dialog or system request; the answers come back
 * through onRequestPermissionsResult and onActivityResult.
 */
package com.nordador.mybetaapp;

import android.Manifest;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.nordador.mgc.MGCCon;
import com.nordador.mgc.device.BLEDetection;
import com.nordador.mgc.device.Device;
import com.nordador.mybetaapp.BlePreconditionsHelper.BlePrecondition;
import com.nordador.mybetaapp.background.service.ServiceConnector;
import com.nordador.mybetaapp.fcm.InstanceIdTokenRegistrar;
import com.nordador.mybetaapp.log.Logger;
import com.nordador.mybetaapp.model.BetaServer;
import com.nordador.mybetaapp.server.service.impl.BetaServerService;
import com.nordador.mybetaapp.sync_progress.SyncProgressActivity;
import com.nordador.mybetaapp.utils.BetaAppUtils;
import com.nordador.mybetaapp.utils.LocalizedStrings;
import com.nordador.mybetaapp.utils.LocationPermissionPrefsHelper;
import com.nordador.mybetaapp.utils.NetworkTaskErrors;
import com.nordador.mybetaapp.utils.NewClientChecker;
import com.nordador.mybetaapp.utils.task.LoadLocalizedStringsTask;
import com.nordador.mybetaapp.utils.task.TaskCallback;
import com.nordador.mybetaapp.utils.task.TaskFragment;
import com.nordador.mybetaapp.webview_client.WebViewClientCallback;
import com.nordador.mybetaapp.webview_client.WebViewClientFactory;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends SyncProgressActivity implements ServiceConnector, LocationPermissionRationaleDialog.Listener,
        LocationServiceExplanationDialog.Listener, WriteExternalStoragePermissionRationaleDialog.Listener, NewClientChecker {

    /**
     * REQUEST_CODE_ENABLE_LOCATION and PERMISSION_REQUEST_FINE_LOCATION share the value 0
     * without clashing. One comes back through onActivityResult and the other through
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_ENABLE_LOCATION = 0;
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 0;

    /**
     * Like the pair above, this shares the value 1 with PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE.
     * The BT request returns through onActivityResult and the storage request through
     * onRequestPermissionsResult, so they never meet.
     */
    private static final int REQUEST_CODE_ENABLE_BT = 1;

    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Bundle keys under which onSaveInstanceState stores helper state and any pending download,
     * read back in onCreate.
     */
    private static final String KEY_STATE_BLE_PRECONDITIONS_HELPER = "ble_preconditions_helper";
    private static final String KEY_STATE_PENDING_DOWNLOAD_INFO = "pending_download_info";

    private static final String UTF_8 = "utf-8";
    private static final String HEADER_COOKIE = "Cookie";
    /**
     * Takes the text between `filename="` and the next quote, so `attachment;
     * filename="report.pdf"` yields `report.pdf`. An unquoted filename does not match.
     */
    private static final Pattern REGEX_FILENAME_FROM_CONTENT_DISPOSITION = Pattern.compile( "(?<=filename=\").*?(?=\")" );
    private WebView webView;
    /**
     * Set by the first onResume. Until then reloadPage does nothing.
     */
    private boolean resumedOnce = false;

    private DownloadStatusReceiver downloadStatusReceiver;

    private BlePreconditionsHelper blePreconditionsHelper;

    /**
     * A download that is waiting on the storage permission answer. It is set by the download
     * listener, cleared in onRequestPermissionsResult, and kept across recreation through the
     * saved state.
     */
    private DownloadInfo pendingDownloadInfo;

    /**
     * The localized-strings task currently running, or null. requestLoadingLocalizedStrings keeps
     * at most one alive.
     */
    private LoadLocalizedStringsTask loadLocalizedStringsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);


        // On this early return no receiver is registered and downloadStatusReceiver stays null,
        // which is why onDestroy checks it before unregistering.
        if (restartFromSplashScreenIfAppIsNotInitialized()) {
            return;
        }

        downloadStatusReceiver = new DownloadStatusReceiver();
        // Listens for completion of downloads that startDownload hands to this receiver. onDestroy
        // unregisters it.
        registerReceiver(downloadStatusReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        Bundle blePreconditionsHelperState = null;

        if (savedInstanceState != null) {
            blePreconditionsHelperState = savedInstanceState.getBundle(KEY_STATE_BLE_PRECONDITIONS_HELPER);
            pendingDownloadInfo = (DownloadInfo) savedInstanceState.getSerializable(KEY_STATE_PENDING_DOWNLOAD_INFO);
        }

        // A saved helper state of null means a fresh start. Otherwise the helper picks up where it
        // was before recreation.
        blePreconditionsHelper = new BlePreconditionsHelper(blePreconditionsHelperCallback, blePreconditionsHelperState);

        final View loadingWeb = findViewById(R.id.loadingWeb);

        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setDefaultTextEncodingName(UTF_8);

        final BetaServerService betaServerService = BetaServerService.getInstance();
        final String betaServerDomain = betaServerService.getServer().getMobileDomain();
        // Only the bare domain is stored. The start page is its root over https, and the same
        // domain is the origin that isServerPage checks for both page-to-app channels.
        String url = "https://" + betaServerDomain + "/";
        log("onCreate: url = " + url);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // The page sends data by logging a JSON object. Returning true at the end marks
                // every message as handled by the app.
                if (consoleMessage != null) {
                    String message = consoleMessage.message();
                    // Only strings that start with `{` and are longer than 10 characters are taken
                    // as JSON from the page. Ordinary console output falls through untouched.
                    if (message != null && !message.isEmpty() && message.length() > 10 && message.startsWith("{")) {
                        if (!isServerPage(webView.getUrl(), betaServerDomain)) {
                            log("onConsoleMessage: ignoring message from page outside " + betaServerDomain);
                            return true;
                        }
                        try {
                            // Two copies are parsed so the logged copy can lose its token while
                            // jsonObj keeps it.
                            JSONObject jsonObj = new JSONObject(message);
                            // the session token is kept out of the log
                            JSONObject loggedObj = new JSONObject(message);
                            loggedObj.remove("session_token");
                            log("onConsoleMessage: " + loggedObj.toString());
                            // getBoolean throws when `success` is missing. The JSONException catch
                            // below logs it, so a malformed message changes nothing.
                            boolean success = jsonObj.getBoolean("success");
                            if (success) {
                                // The token is optional. Without it, the devices below get
                                // whatever token the service already holds.
                                if(jsonObj.has("session_token")){
                                    betaServerService.setSessionToken(jsonObj.getString("session_token"));
                                }
                                // When success is true, `devices` must be an array of serial
                                // numbers. Each entry is turned into a string so it can be
                                // compared with getSerialNumber.
                                JSONArray devices = jsonObj.getJSONArray("devices");
                                ArrayList<String> deviceSerials = new ArrayList<>(devices.length());
                                for (int i = 0; i < devices.length(); i++) {
                                    deviceSerials.add(devices.get(i).toString());
                                }
                                Collection<Device> knownDevices =  MGCCon.getInstance(getApplicationContext()).getKnownDevices();
                                // Only known devices whose serial the page listed get the session
                                // token. Other known devices keep theirs.
                                for(Device d : knownDevices) {
                                    if (deviceSerials.contains(d.getSerialNumber())) {
                                        d.setSessionToken(betaServerService.getSessionToken());
                                    }
                                }
                                // Persists the token, and the string passed in names the caller
                                // for the service's own use.
                                betaServerService.storeSettings(getLogTag() + ".webViewClientCallback.WebChromeClient.onConsoleMessage");
                                log(deviceSerials.toString());
                            }
                        } catch (JSONException e) {
                            log("onConsoleMessage: got error parsing message", e);
                        }

                    }
                }
                return true;
            }
        });

        WebViewClientCallback webViewClientCallback = new WebViewClientCallback() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                log("shouldOverrideUrlLoading: url = " + maskSessionToken(url));
                // Links are tested in this order: `tel:`, `mailto:`, `betaconnect:`. Anything else
                // is loaded in the WebView. Each branch returns true, so the WebView never follows
                // a link on its own.
                boolean isTelUrl = url.startsWith("tel:");
                if (isTelUrl) {
                    log("shouldOverrideUrlLoading: handling a 'tel:' link");
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    ComponentName componentName = intent.resolveActivity(getPackageManager());
                    log("shouldOverrideUrlLoading: resolvedTarget = " + componentName);
                    // There is no dial app when nothing resolves, or when the resolved target's
                    // package contains the vendor string checked here and its class contains
                    // NonPhoneActivity. In that case a localized toast is shown instead of
                    // starting anything.
                    if (componentName == null || (componentName.getPackageName().contains("lenovo") && componentName.getClassName().contains("NonPhoneActivity"))) {
                        log("shouldOverrideUrlLoading: no apps to make a phone call");
                        String msg = LocalizedStrings.getLocalizedString("noAppsToMakePhoneCall", "No apps to make a phone call");
                        Toast.makeText(WebViewActivity.this, msg, Toast.LENGTH_SHORT).show();
                    } else {
                        // A chooser with no title lets the user pick the dialer each time rather
                        // than using a default.
                        Intent chooserIntent = Intent.createChooser(intent, null);
                        log("shouldOverrideUrlLoading: chooser intent = " + chooserIntent);
                        startActivity(chooserIntent);
                    }
                    return true;
                }

                boolean isMailto = url.startsWith("mailto:");
                if (isMailto) {
                    log("shouldOverrideUrlLoading: handling a 'mailto:' link");
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    ComponentName componentName = intent.resolveActivity(getPackageManager());
                    log("shouldOverrideUrlLoading: resolvedTarget = " + componentName);
                    // If no app can send mail, the link is only logged and the user sees nothing.
                    if (componentName != null) {
                        startActivity(intent);
                    } else {
                        log("shouldOverrideUrlLoading: no apps to send email");
                    }
                    return true;
                }

                boolean isBetaconnectUrl = url.startsWith("betaconnect:");
                log("shouldOverrideUrlLoading: url = " + maskSessionToken(url) + ", isBetaconnectUrl = " + isBetaconnectUrl);
                if (isBetaconnectUrl) {
                    // view.getUrl() is the page that issued the link. App commands are refused
                    // unless it is an https page on the server domain.
                    if (!isServerPage(view.getUrl(), betaServerDomain)) {
                        Logger.w(getLogTag(), "shouldOverrideUrlLoading: ignoring betaconnect call from page outside " + betaServerDomain);
                        return true;
                    }
                    Map<String, String> params;
                    try {
                        // parseUrl throws on bad input, such as a parameter without `=` or a `url`
                        // value that is not a valid URI. Any such error drops the whole call.
                        params = parseUrl(url);
                    } catch (Exception e) {
                        log("shouldOverrideUrlLoading: error parsing parameters from url", e);
                        return true;
                    }
                    log("shouldOverrideUrlLoading: got parameters = " + maskSessionToken(params.toString()));
                    String method = params.get("method");
                    if ("bluetoothSetup".equals(method)) {
                        logI("shouldOverrideUrlLoading: going to load userDeviceInfo..");
                        // Runs the page's userDeviceInfo() and logs its JSON. That log returns
                        // through onConsoleMessage above, which stores the session token and
                        // device serials while ManageDevicesActivity opens.
                        webView.loadUrl("javascript:console.log(JSON.stringify(window.userDeviceInfo()));");
                        Intent i = new Intent(WebViewActivity.this, ManageDevicesActivity.class);
                        // The `back` parameter is passed through as given, or null when the link
                        // has none.
                        i.putExtra("back", params.get("back"));
                        startActivity(i);
                    } else if ("browser".equals(method)) {
                        startBrowser(params.get("url"));
                    } else if ("updateUserSession".equals(method)) {
                        // The locale and token are taken as given. If the link lacks either one,
                        // null is stored in its place.
                        String locale = params.get("locale");
                        String sessionToken = params.get("session_token");
                        BetaServer server = betaServerService.getServer();
                        server.setLocale(locale);
                        betaServerService.setServer(server);
                        betaServerService.setSessionToken(sessionToken);
                        betaServerService.storeSettings(getLogTag() + ".webViewClientCallback.shouldOverrideUrlLoading.updateUserSession");
                       
                        // The locale just changed, so the localized strings are fetched again and
                        // the token is passed on for push registration.
                        requestLoadingLocalizedStrings();
                        InstanceIdTokenRegistrar.getInstance().handleSessionTokenUpdate(getLogTag(), sessionToken);

                    } else {
                        Logger.w(getLogTag(), "shouldOverrideUrlLoading: Unknown method call " + method + " in url: " + maskSessionToken(url));
                    }
                    return true;
                }
                // Ordinary links are loaded here by hand so every page request carries the app
                // headers from createRequestHeaders.
                view.loadUrl(url, createRequestHeaders());
                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                // Hides the loading view after each finished page. Nothing here shows it again.
                loadingWeb.setVisibility(View.GONE);
            }

            private void startBrowser(String url) {
                try {
                    Uri uriUrl = Uri.parse(url);
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                    startActivity(launchBrowser);
                } catch (Exception e) {
                    log("shouldOverrideUrlLoading: error starting Browser for url " + url, e);
                }
            }
        };

        // The callback above is wrapped by a client built by WebViewClientFactory, which receives
        // the log tag too.
        WebViewClient client = WebViewClientFactory.createClient(getLogTag(), webViewClientCallback);
        webView.setWebViewClient(client);
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                DownloadInfo info = new DownloadInfo(url, contentDisposition, mimetype, createRequestHeaders());
                // Below Marshmallow, and from Android 10 on, the download starts at once. Only
                // versions 6 to 9 need the runtime WRITE_EXTERNAL_STORAGE grant before the request
                // is queued.
                if (BetaAppUtils.isAtLeastMarshmallow()) {
                    if (BetaAppUtils.isAtLeastAndroid10()) {
                        startDownload(info);
                        return;
                    }

                    if (BetaAppUtils.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        startDownload(info);
                        return;
                    }

                    // Stored before any dialog or request so that onRequestPermissionsResult can
                    // start it. It also survives recreation through onSaveInstanceState.
                    pendingDownloadInfo = info;

                    // If the user already denied once, a rationale dialog comes first. Its OK
                    // button leads to requestWriteExternalStoragePermission.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        WriteExternalStoragePermissionRationaleDialog.show(getSupportFragmentManager());
                        return;
                    }

                    requestWriteExternalStoragePermission();
                } else {
                    startDownload(info);
                }
            }
        });

        // The task fragment is added only on a fresh start, so a recreated activity does not add a
        // second one. onStart and checkNewClient look it up with TaskFragment.find.
        if (savedInstanceState == null) {
            TaskFragment.addTo(this);
        }

        final Map<String, String> headers = createRequestHeaders();
        log("onCreate: loading WebView with '" + url + "', headers: " + headers);
        webView.loadUrl(url, headers);
    }

    private void startDownload(DownloadInfo info) {

        Uri uri = Uri.parse(info.url);

        String filename = null;
        if (!TextUtils.isEmpty(info.contentDisposition)) {
            filename = extractFilename(info.contentDisposition);
        }
        if (TextUtils.isEmpty(filename)) {
            filename = uri.getLastPathSegment();
        }

        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(filename);
        request.setDescription(filename);
        request.setMimeType(info.mimetype);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Media scanning and the Downloads UI are set only below Android Q.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            request.allowScanningByMediaScanner();
            request.setVisibleInDownloadsUi(true);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Only below Android O is the file placed explicitly in the public Downloads folder,
            // under the last segment of its name, so it stays inside that folder.
            // From O on, the DownloadManager's default location is used.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, new File(filename).getName());
        }
        // Adds the WebView's cookies for the URL so the DownloadManager request runs in the same
        // session as the page, followed by the app headers stored with the download.
        String cookies = CookieManager.getInstance().getCookie(info.url);
        request.addRequestHeader(HEADER_COOKIE, cookies);
        for (Map.Entry<String, String> entry : info.headers.entrySet()) {
            request.addRequestHeader(entry.getKey(), entry.getValue());
        }

        logI(String.format("Requesting download file: url=%s, headers=%s", info.url, info.headers.toString()));
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // If the download service is missing, nothing is queued and nothing is reported.
        if (manager != null) {
            long downloadId = manager.enqueue(request);
            // The id goes to the receiver registered in onCreate, which is then told when this
            // download completes.
            downloadStatusReceiver.submitDownload(downloadId);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // CHECK_NEW_CLIENT results reach this activity only between onStart and onStop. onStop
        // unregisters the callback so no result arrives while stopped.
        TaskFragment.find(this).registerCallback(TaskFragment.TaskId.CHECK_NEW_CLIENT, checkNewClientTaskCallback);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, pending TaskFragment work is dropped. The
        // localized-strings task is cancelled and cut off from its callback so it cannot write
        // into this activity later.
        super.onBackPressed();
        TaskFragment tf = TaskFragment.find(this);
        tf.discardTasksAndResults();

        if (loadLocalizedStringsTask != null){
            loadLocalizedStringsTask.cancel(true);
            loadLocalizedStringsTask.clearOnResultCallback();
            loadLocalizedStringsTask = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the helper state and any download that is still waiting for a permission answer.
        // onCreate reads both back.
        outState.putBundle(KEY_STATE_BLE_PRECONDITIONS_HELPER, blePreconditionsHelper.getState());
        outState.putSerializable(KEY_STATE_PENDING_DOWNLOAD_INFO, pendingDownloadInfo);
    }

    @Override
    protected void onStop() {
        super.onStop();

        TaskFragment.find(this).unregisterCallback(TaskFragment.TaskId.CHECK_NEW_CLIENT);
        // Writes the WebView's cookies to persistent storage so the session survives the process
        // stopping.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (downloadStatusReceiver != null) {
            unregisterReceiver(downloadStatusReceiver);
        }
    }

    /**
     * Extra request headers that describe the app and device to the server. They are sent with
     * every page load and every download.
     */
    private static final String UA_BETACONNECT = "X-App-Betaconnect";
    private static final String UA_HARDWARE = "X-App-Hardware";
    private static final String UA_OS = "X-App-OS";
    private static final String UA_OS_VERSION = "X-App-OS_Version";
    private static final String UA_BT_VERSION = "X-App-Bluetooth_version";
    private static final String UA_SCREEN_SIZE = "X-App-Screen_size";
    private static final String UA_SCREEN_DENSITY = "X-App-Screen_density";
    private static final String UA_API_LEVEL = "X-App-Api_level";

    /**
     * Builds a new map on each call, so every DownloadInfo gets its own copy. It reads webView's
     * context, so webView must already be assigned, as it is in onCreate before the first call.
     */
    private Map<String, String> createRequestHeaders() {
        Map<String,String> userAgentRequestHeaders = new HashMap<String,String>();
        // A fixed value sent on every request. Changing it changes what the server sees for each
        // page and download.
        userAgentRequestHeaders.put( UA_BETACONNECT, "01.31.00");
        userAgentRequestHeaders.put( UA_HARDWARE, android.os.Build.MODEL);
        userAgentRequestHeaders.put( UA_OS, "android");
        userAgentRequestHeaders.put( UA_OS_VERSION, android.os.Build.VERSION.RELEASE);
        userAgentRequestHeaders.put( UA_BT_VERSION, BetaAppUtils.getBluetoothVersion( webView.getContext()));
        userAgentRequestHeaders.put( UA_SCREEN_SIZE, BetaAppUtils.getScreenSizeCategory( webView.getContext()));
        userAgentRequestHeaders.put( UA_SCREEN_DENSITY, BetaAppUtils.getScreenDensityClassification( webView.getContext()));
        // The SDK level is sent as text, for example "29".
        userAgentRequestHeaders.put( UA_API_LEVEL, Integer.toString( android.os.Build.VERSION.SDK_INT));

        return userAgentRequestHeaders;
    }

    /**
     * Returns the quoted filename, or null when the header has no `filename="..."` part.
     * startDownload then falls back to the URL.
     */
    private static String extractFilename(String contentDisposition) {
        String filename = null;
        Matcher m = REGEX_FILENAME_FROM_CONTENT_DISPOSITION.matcher( contentDisposition );
        if (m.find()) {
            filename = m.group();
        }
        return filename;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // BLE preconditions are checked again on every resume, so a setting the user changed while
        // away is seen at once.
        resumedOnce = true;

        blePreconditionsHelper.reassess();
    }

    @Override
    public void onLocationPermissionRationaleDialogOkClicked() {
        log("onLocationPermissionRationaleDialogOkClicked: requesting Location permission..");
        requestLocationPermission();
    }

    @Override
    public void onLocationServiceExplanationDialogOkClicked() {
        // The system location settings screen has no useful result code. onActivityResult checks
        // the location service directly instead.
        log("onLocationServiceExplanationDialogOkClicked: requesting Location service turn-on via system Settings..");
        Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(gpsIntent, REQUEST_CODE_ENABLE_LOCATION);
    }

    @Override
    public void onWriteExternalStoragePermissionRationaleDialogOkClicked() {
        log("onWriteExternalStoragePermissionRationaleDialogOkClicked: requesting WriteExternalStorage permission..");
        requestWriteExternalStoragePermission();
    }

    private void requestLocationPermission() {
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                PERMISSION_REQUEST_FINE_LOCATION);
    }

    private void requestWriteExternalStoragePermission() {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Results that arrive while the activity is finishing are ignored. Any pending download is
        // then not started.
        if (isFinishing()) {
            return;
        }
        switch (requestCode) {
            case PERMISSION_REQUEST_FINE_LOCATION:
                // an empty result means the request was cancelled
                boolean grantedLocationPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                blePreconditionsHelper.onResolutionFinished(BlePrecondition.LOCATION_PERMISSION_GRANTED, grantedLocationPermission);

                if (!grantedLocationPermission) {
                    String msg = LocalizedStrings.getLocalizedString("LocationPermissionRequiredToast",
                            "Location permission is required in order to detect autoinjectors via Bluetooth.");
                    BetaAppUtils.showToastLong(getApplicationContext(), msg);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
                boolean grantedWriteStoragePermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                // The pending download is taken and cleared before acting, so each grant or denial
                // consumes it once.
                final DownloadInfo info = pendingDownloadInfo;
                pendingDownloadInfo = null;

                if (grantedWriteStoragePermission) {
                    startDownload(info);
                } else {
                    String msg = LocalizedStrings.getLocalizedString("ExportFailedStoragePermissionRequiredToast",
                            "Export failed: Storage permission required.");
                    BetaAppUtils.showToastLong(getApplicationContext(), msg);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (isFinishing()) {
            return;
        }
        boolean success;
        // Success comes from asking for the actual state again, not from resultCode, because the
        // user may have changed the setting some other way.
        if (REQUEST_CODE_ENABLE_LOCATION == requestCode) {
            success = BetaAppUtils.isLocationServiceEnabled();
            log("onActivityResult: REQUEST_CODE_ENABLE_LOCATION, success = " + success);
            blePreconditionsHelper.onResolutionFinished(BlePrecondition.LOCATION_SERVICE_ENABLED, success);
        } else if (REQUEST_CODE_ENABLE_BT == requestCode ) {
            success = BetaAppUtils.isBluetoothEnabled();
            log("onActivityResult: REQUEST_CODE_ENABLE_BT, success = " + success);
            blePreconditionsHelper.onResolutionFinished(BlePrecondition.BLUETOOTH_ENABLED, success);
        }
    }

    /**
     * Reads `scheme:method?key=value&...` into a map under "method" and each key. For example,
     * `betaconnect:updateUserSession?locale=de&session_token=x` gives method=updateUserSession,
     * locale=de, session_token=x. Only the text between the first and second colon is read, and a
     * repeated key keeps its last value.
     */
    private Map<String, String> parseUrl(String urlString) throws URISyntaxException {
        Map<String, String> params = new HashMap<>();
        String[] parts = urlString.split(":");
        if (parts.length > 1) {
            String pureUrl = parts[1];
            String[] methodAndQuery = pureUrl.split("\\?");
            if(methodAndQuery.length > 0) {
                params.put("method", methodAndQuery[0]);
                if( methodAndQuery.length > 1 ) {
                    String[] params_string = methodAndQuery[1].split("&");
                    for( String param_string : params_string ) {
                        String[] param = param_string.split("=");
                        String param_key = param[0];
                        // A piece without `=` has no index 1 and throws here. The caller catches
                        // this and ignores the link.
                        String param_value = param[1];
                        if( "url".equals(param_key) ) {
                            // The `url` value is decoded as a URI, and `+` is then turned into a
                            // space. `a%20b+c` becomes `a b c`.
                            URI uri = new URI( param_value );
                            param_value = uri.getSchemeSpecificPart().replaceAll("\\+", " ");
                        }
                        params.put(param_key, param_value);
                    }
                }
            }
        }
        return params;
    }

    // Tells whether the given page URL was loaded over https from the given server domain.
    private static boolean isServerPage(String pageUrl, String serverDomain) {
        if (pageUrl == null || serverDomain == null) {
            return false;
        }
        Uri pageUri = Uri.parse(pageUrl);
        return "https".equalsIgnoreCase(pageUri.getScheme()) && serverDomain.equalsIgnoreCase(pageUri.getAuthority());
    }

    // Hides the value of a session_token parameter before logging.
    private static String maskSessionToken(String text) {
        // Replaces the value up to the next `&`, `,` or `}`. `session_token=abc&x=1` becomes
        // `session_token=***&x=1`, which covers both URLs and the map's toString.
        return text == null ? null : text.replaceAll("(session_token=)[^&,}]*", "$1***");
    }

    @Override
    public void serviceConnected() {
        log("serviceConnected()");
    }

    @Override
    public void serviceDisconnected() {
        log("serviceDisconnected()");
    }

    /**
     * Public so other code can refresh the page. It reloads only after the first resume, when the
     * WebView has a loaded page to reload.
     */
    public void reloadPage() {
        if (resumedOnce) {
            logI("reloadPage: going to call webView.reload(), url = " + webView.getUrl());
            webView.reload();
        }
    }

    @Override
    public void checkNewClient() {
        log("checkNewClient");

        // Starts a new 'check new client needed' request
        // to make sure the current 'new client needed' state is known.
        TaskFragment tf = TaskFragment.find(this);
        if (tf != null) {
            // The result arrives at checkNewClientTaskCallback while that callback is registered
            // between onStart and onStop.
            tf.startTask(TaskFragment.TaskId.CHECK_NEW_CLIENT, getLogTag(), null);
        } else {
            log("checkNewClient: unexpected call, no TaskFragment found");
        }
    }

    /**
     * Shows the dialog only if it is not already showing, so repeated calls do not stack copies.
     */
    public void showServerUnreachableDialog(){
        ServerUnreachableDialog.showIfNotAlreadyShown(getSupportFragmentManager());
    }

    private final BlePreconditionsHelper.Callback blePreconditionsHelperCallback = new BlePreconditionsHelper.Callback() {

        // Runs the step that can satisfy one precondition. Each path ends in
        // blePreconditionsHelper.onResolutionFinished, called from onRequestPermissionsResult or
        // onActivityResult.
        @Override
        public void startResolution(BlePrecondition precondition) {
            switch (precondition) {
                case LOCATION_PERMISSION_GRANTED:
                    // The system rationale flag is false both before the first request and after a
                    // permanent denial. The stored "ever requested" flag tells these apart, so a
                    // first-time user always sees the explanation first.
                    if (!LocationPermissionPrefsHelper.isLocationPermissionEverRequested(getApplicationContext())) {
                        LocationPermissionRationaleDialog.show(getSupportFragmentManager());
                        return;
                    }
                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        LocationPermissionRationaleDialog.show(getSupportFragmentManager());
                        return;
                    }
                    // The rationale is not needed here, so the system prompt is shown directly.
                    requestLocationPermission();
                    break;
                case LOCATION_SERVICE_ENABLED:
                    LocationServiceExplanationDialog.show(getSupportFragmentManager());
                    break;
                case BLUETOOTH_ENABLED:
                    // The system dialog that asks to turn Bluetooth on, answered in
                    // onActivityResult under REQUEST_CODE_ENABLE_BT.
                    Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(bluetoothIntent, REQUEST_CODE_ENABLE_BT);
                    break;
                default:
                    throw new RuntimeException("unexpected precondition " + precondition);
            }
        }

        @Override
        public boolean isPreconditionMet(BlePrecondition precondition) {
            switch (precondition) {
                case LOCATION_PERMISSION_GRANTED:
                case LOCATION_SERVICE_ENABLED:
                case BLUETOOTH_ENABLED:
                    BLEDetection bleDetection = BLEDetection.getInstance(getApplicationContext());
                    Collection<Device> devices = bleDetection.getKnownDevices();
                    // With no known devices, every precondition counts as met, so users without
                    // devices are never prompted.
                    if (devices.isEmpty()) {
                        return true;
                    }

                    switch (precondition) {
                        case LOCATION_PERMISSION_GRANTED:
                            return BetaAppUtils.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION);
                        case LOCATION_SERVICE_ENABLED:
                            return BetaAppUtils.isLocationServiceEnabled();
                        case BLUETOOTH_ENABLED:
                            return BetaAppUtils.isBluetoothEnabled();
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Reached only by a precondition outside the three handled above.
            throw new RuntimeException("unexpected precondition " + precondition);
        }
    };

    private final TaskCallback<Boolean> checkNewClientTaskCallback = new TaskCallback<Boolean>() {

        @Override
        public void showProgressIndicator(boolean show) {
            // NOP
        }

        @Override
        public void onSuccess(Boolean result) {
            // Unboxes the result. true means the server wants a newer client, and the dialog is
            // shown at most once.
            boolean newClientNeeded = result;
            log("checkNewClientTaskCallback.onSuccess: newClientNeeded = " + newClientNeeded);

            if (newClientNeeded) {
                NewClientNeededDialog.showIfNotAlreadyShown(getSupportFragmentManager());
            }
        }

        @Override
        public void onError(Exception errorObject) {
            // Errors are only classified and logged. The user is not told that the check failed.
            NetworkTaskErrors.Type errorType = NetworkTaskErrors.getErrorType(errorObject);
            log("checkNewClientTaskCallback.onError: errorType = " + errorType, errorObject);

        }
    };

    private void requestLoadingLocalizedStrings(){
        // Skips the request while the activity is going away, so no task is started for an
        // activity that cannot use it.
        if (isFinishing() || isDestroyed())
            return;

        if (loadLocalizedStringsTask != null){
            loadLocalizedStringsTask.cancel(true);
            // Clearing the old task's callback keeps its late result from nulling the field after
            // the new task has been stored.
            loadLocalizedStringsTask.clearOnResultCallback();
        }

        String taskTag = getLogTag() + ".requestLoadingLocalizedStrings";
        loadLocalizedStringsTask = new LoadLocalizedStringsTask(taskTag, new LoadLocalizedStringsTask.OnResultCallback() {
            @Override
            public void onResult(LoadLocalizedStringsTask task) {
                // The field is cleared only if it still holds this task. A superseded task's
                // result leaves the newer one in place.
                if (task == loadLocalizedStringsTask){
                    loadLocalizedStringsTask = null;
                }
            }
        });

        loadLocalizedStringsTask.start();
    }

}
