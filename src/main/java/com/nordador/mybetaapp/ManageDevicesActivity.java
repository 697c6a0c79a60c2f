/*
 * Shows nearby and known Bluetooth autoinjectors in a WebView page and lets the user pair or
 * unpair them with the account. Devices from the BLEDetection singleton are filtered into
 * deviceList and turned into one JavaScript string that rebuilds the page's table; the page
 * answers with back or selectDevice navigation requests. Device state changes run on each Device's
 * MGC thread and UI updates return to the main thread. onResume registers discovery, binds the
 * service and starts a five-second refresh, onPause undoes these, and BlePreconditionsHelper
 * drives the Bluetooth and location prerequisites through dialogs, system screens and result
 * callbacks.
 */
package com.nordador.mybetaapp;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.WebView;

import com.nordador.mgc.MGCCon;
import com.nordador.mgc.callbacks.DeviceDiscoveredCallback;
import com.nordador.mgc.device.BLEDetection;
import com.nordador.mgc.device.Device;
import com.nordador.mgc.device.DeviceMap;
import com.nordador.mgc.utils.MGCDLUtils;
import com.nordador.mybetaapp.background.service.DeviceCommunicationBroadcastReciever;
import com.nordador.mybetaapp.background.service.DeviceCommunicationService;
import com.nordador.mybetaapp.background.service.DeviceCommunicationServiceConnection;
import com.nordador.mybetaapp.background.service.ServiceConnector;
import com.nordador.mybetaapp.log.Logger;
import com.nordador.mybetaapp.server.service.impl.BetaServerService;
import com.nordador.mybetaapp.sync_progress.SyncProgressActivity;
import com.nordador.mybetaapp.sync_progress.SyncProgressSessionManager;
import com.nordador.mybetaapp.utils.BetaAppUtils;
import com.nordador.mybetaapp.utils.DialogButtonClickListener;
import com.nordador.mybetaapp.utils.LocalizedStrings;
import com.nordador.mybetaapp.utils.LocationPermissionPrefsHelper;
import com.nordador.mybetaapp.utils.SyncErrorData;
import com.nordador.mybetaapp.utils.SyncErrorType;
import com.nordador.mybetaapp.webview_client.NavigationClientCallback;
import com.nordador.mybetaapp.webview_client.NavigationClientFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ManageDevicesActivity extends SyncProgressActivity implements ServiceConnector,
        LocationPermissionRationaleDialog.Listener, LocationServiceExplanationDialog.Listener {
    private static final String TAG = ManageDevicesActivity.class.getSimpleName();
    /**
     * Bundle key under which onSaveInstanceState stores the precondition helper's state and
     * onCreate reads it back, so the helper is rebuilt with its earlier state after the activity
     * is recreated.
     */
    private static final String KEY_STATE_BLE_PRECONDITIONS_HELPER = ManageDevicesActivity.class.getSimpleName() + ".ble_preconditions_helper";
    /**
     * Broadcast action that makes this screen rebuild its device list;
     * forceReloadDevicesBroadcastReceiver is registered for it only while isReceiverRegistered is
     * true.
     */
    public static final String ACTION_FORCE_RELOAD_DEVICES_UI_LIST = "com.nordador.mybetaapp.background.service.ACTION_FORCE_RELOAD_DEVICES_UI_LIST";
    /**
     * Extra key for a Serializable SyncErrorData on the reload broadcast; without the extra,
     * getSerializableExtra returns null and the receiver shows no error-specific dialog.
     */
    public static final String ERROR_DATA = ACTION_FORCE_RELOAD_DEVICES_UI_LIST + ".error_data";

    /**
     * Codes matched in onActivityResult; PERMISSION_REQUEST_FINE_LOCATION also uses 0 but comes
     * back through onRequestPermissionsResult, a separate callback, so the values do not clash.
     */
    private static final int REQUEST_CODE_ENABLE_LOCATION = 0;
    private static final int REQUEST_CODE_ENABLE_BT = 1;

    private static final int PERMISSION_REQUEST_FINE_LOCATION = 0;

    private static final String KEY_MANAGE_DEVICE_TITLE = "manageDeviceTitle";

    private static final String KEY_DEVICES_HELP_HTML = "devicesHelpHTML";
    private static final String KEY_BUTTON_TEXT_CONTINUE = "buttonTextContinue";

    private static final String KEY_DEVICE_LIST_EMPTY_HTML = "deviceListEmptyHTML";

    /**
     * Keys read from the LocalizedStrings info built from the matching default map. Several
     * constants share the same key text, such as "okButtonText" and "cancelButtonText", and each
     * is only looked up in the info of its own map.
     */
    private static final String KEY_DEACTIVATE_TITLE = "deactivateTitle";
    private static final String KEY_DEACTIVATE_MESSAGE = "deactivateMessage";
    private static final String KEY_DEACTIVATE_PAIR = "deactivatePair";
    private static final String KEY_DEACTIVATE_CANCEL_BUTTON_TEXT = "cancelButtonText";
    private static final String KEY_ACTIVATE_TITLE = "activateTitle";
    private static final String KEY_ACTIVATE_MESSAGE = "activateMessage";
    private static final String KEY_ACTIVATE_PAIR = "activatePair";
    private static final String KEY_ACTIVATE_CANCEL = "cancelButtonText";
    private static final String KEY_REGISTERING_TITLE = "registeringTitle";
    private static final String KEY_REGISTERING_OK = "okButtonText";
    private static final String KEY_REGISTERING_MESSAGE = "registeringMessage";
    private static final String KEY_GENERAL_FAIL_OK = "okButtonText";
    private static final String KEY_DEVICE_BROADCAST_FAIL_MESSAGE = "deviceBroadcastFailMessage";
    private static final String KEY_DEVICE_BROADCAST_FAIL_OK = "okButtonText";
    private static final String KEY_DEVICE_BROADCAST_FAIL_TITLE = "deviceBroadcastFailTitle";
    private static final String KEY_GENERAL_FAIL_TITLE = "generalFailTitle";
    private static final String KEY_DEVICE_LIST_ITEM_VERSION = "version";
    /**
     * The localized value of this key is sent to the page as the status of an unregistered,
     * non-registering device, unlike the fixed status words used for the other states.
     */
    private static final String KEY_DEVICE_LIST_ITEM_UNPAIRED = "UNPAIRED";

    /**
     * Default texts for the page labels that onPageFinished fills; the map goes to
     * LocalizedStrings.getLocalizedStrings and the same keys are read back from the result.
     */
    private static final Map<String, String> WEB_PAGE_LOADED_DEFAULT_LOCALIZATION = new HashMap<String, String>() {
        {
            put(KEY_MANAGE_DEVICE_TITLE, "Autoinjectors");

            put(KEY_DEVICE_LIST_EMPTY_HTML, "If you have a BETACONNECT™ autoinjector it can automatically record your injections:<ol><li>Turn on your autoinjector</li><li>Tap on the autoinjector serial number (SN) that appears in the list below to register your autoinjector with your myBETAapp™ account.</li></ol>");
            put(KEY_DEVICES_HELP_HTML, "<h1>Devices</h1>" +
                    "If you have a BETACONNECT™ autoinjector you can on this page pair your BETACONNECT™ autoinjector with your myBETAapp™ account. " +
                    "By pairing a BETACONNECT™ autoinjector with your myBETAapp™ account your injection data are automatically transferred from the autoinjector and recorded on your account." +
                    "<ol><li>Turn on your BETACONNECT™ autoinjector™</li><li>Verify that the serial number shown matches your BETACONNECT™ autoinjector serial number</li><li>Tap on the serial number to pair it with your myBETAapp™ account</li></ol>");
            put(KEY_BUTTON_TEXT_CONTINUE, "Continue");
        }
    };
    /**
     * Default texts for the unpair confirmation shown when a registered device is tapped.
     */
    private static final Map<String, String> DEACTIVATE_DEFAULT_LOCALIZATION = new HashMap<String, String>() {
        {
            put(KEY_DEACTIVATE_TITLE, "Do you want to unpair the autoinjector?");
            put(KEY_DEACTIVATE_MESSAGE, "Unpairing will disable data transfer of this autoinjector to your myBETAapp™ account.");
            put(KEY_DEACTIVATE_PAIR, "Unpair");
            put(KEY_DEACTIVATE_CANCEL_BUTTON_TEXT, "Cancel");
        }
    };
    /**
     * Default texts for the notice shown when a device that is already registering is tapped
     * again.
     */
    private static final Map<String, String> REGISTERING_DEFAULT_LOCALIZATION = new HashMap<String, String>() {
        {
            put(KEY_REGISTERING_TITLE, "Please wait");
            put(KEY_REGISTERING_MESSAGE, "This device is already being paired and bound to your account on the server.\nPlease wait.");
            put(KEY_REGISTERING_OK, "OK");
        }
    };
    private static final Map<String, String> ACTIVATE_DEFAULT_LOCALIZATION = new HashMap<String, String>() {
        {
            put(KEY_ACTIVATE_TITLE, "Do you want to pair the autoinjector?");
            put(KEY_ACTIVATE_MESSAGE, "Once paired, the autoinjector will be registered to your myBETAapp™ account. This autoinjector will not be able to be registered with any other patient’s account.");
            put(KEY_ACTIVATE_PAIR, "Pair");
            put(KEY_ACTIVATE_CANCEL, "Cancel");
        }
    };
    /**
     * Default texts for the transfer-failure alert, used both when connect returns false and when
     * reloadDevices finds a pending pairing that ended without registration.
     */
    private static final Map<String, String> DEVICE_BROADCAST_FAILURE_DEFAULT_LOCALIZATION = new HashMap<String, String>() {
        {
            put(KEY_DEVICE_BROADCAST_FAIL_TITLE, "Failed transfer");
            put(KEY_DEVICE_BROADCAST_FAIL_MESSAGE, "The BETACONNECT™ device failed to respond, please ensure that your device is turned on.");
            put(KEY_DEVICE_BROADCAST_FAIL_OK, "OK");
        }
    };
    /**
     * Only the title and button come from here; the body of the general failure alert is the
     * message carried by serviceDeviceErrorRegistering.
     */
    private static final Map<String, String> GENERAL_FAIL_DEFAULT_LOCALIZATION = new HashMap<String, String>() {
        {
            put(KEY_GENERAL_FAIL_TITLE, "Failure");
            put(KEY_GENERAL_FAIL_OK, "OK");
        }
    };
    private static final Map<String, String> DEVICE_LIST_ITEM_DEFAULT_LOCALIZATION = new HashMap<String, String>() {
        {
            put(KEY_DEVICE_LIST_ITEM_VERSION, "Version:");
            put(KEY_DEVICE_LIST_ITEM_UNPAIRED, "UNPAIRED");
        }
    };

    /**
     * Process-wide detection singleton; repopulateList locks on this object while it reads the
     * scanned and connecting device collections.
     */
    private BLEDetection    bleDetection;
    /**
     * The same instance must be passed to MGCCon_RegisterCallbacks in onResume and
     * MGCCon_UnregisterCallbacks in onPause.
     */
    private DeviceDiscoveredCallback deviceDiscoveredCallback;
    private WebView         webView;
    /**
     * Last script sent to the WebView. It starts empty, so the first built script always differs
     * from it and is sent.
     */
    private String          previousJavascript="";
    private BetaServerService serverService;
    private MGCCon          mgcCon;

    /**
     * Rows of the table, ordered and deduplicated by Device's own ordering; repopulateList clears
     * and refills it, while reloadDevices adds the known devices to it without clearing.
     */
    private final TreeSet<Device> deviceList = new TreeSet<>();
    /**
     * Addresses of devices for which pairing was started from this screen and whose
     * outcome has not been handled yet.
     */
    private final Set<String> registerAddresses = new LinkedHashSet<String>();

    // Add small throughput control to avoid update avalanches.
    private long lastTimeJavascriptUsed;
    /**
     * An unforced reload within this many milliseconds of the last sent script is dropped.
     * lastTimeJavascriptUsed starts at 0, so the first unforced reload always passes.
     */
    private static final long MIN_JS_UPDATE_INTERVAL_MS = 1000;

    /**
     * True between serviceConnected and serviceDisconnected; it stops the receivers being
     * registered or unregistered twice, and receiver callbacks check it before touching the UI.
     */
    private boolean isReceiverRegistered;

    private BlePreconditionsHelper blePreconditionsHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_device_layout);

        // When this returns true, setup stops here and fields such as bleDetection and webView are
        // left unset.
        if (restartFromSplashScreenIfAppIsNotInitialized()) {
            return;
        }

        // Null on a first launch; only a recreated activity has saved helper state to restore.
        Bundle blePreconditionsHelperState = null;
        if (savedInstanceState != null) {
            blePreconditionsHelperState =
                    savedInstanceState.getBundle(KEY_STATE_BLE_PRECONDITIONS_HELPER);
        }

        blePreconditionsHelper =
                new BlePreconditionsHelper(blePreconditionsHelperCallback, blePreconditionsHelperState);

        bleDetection = BLEDetection.getInstance(getApplicationContext());
        deviceDiscoveredCallback = new DeviceDiscoveredCallback() {
            @Override
            public int deviceDiscovered(int deviceType, final String address) {
                // repopulateList writes to the WebView, so the refresh is posted to the UI thread
                // whichever thread reports the discovery.
                ManageDevicesActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        repopulateList(false);
                    }
                });

                return 0;
            }
        };

        serverService = BetaServerService.getInstance();
        mgcCon = MGCCon.getInstance(getApplicationContext());

        webView = findViewById(R.id.devicesview);
        // Every change to the page, labels and device rows alike, is made through
        // evaluateJavascript, so scripts must be on.
        webView.getSettings().setJavaScriptEnabled(true);
        // The page functions called later (localize, addDevice, resetDeviceTable and the others)
        // exist only once this page has loaded, which is why the first fill happens in
        // onPageFinished.
        webView.loadUrl("file:///android_asset/html/devices.html");
        Logger.d("onCreate",webView.toString());

        final NavigationClientCallback navigationClientCallback = new NavigationClientCallback() {
            @Override
            public void onPageFinished(WebView view, String url) {
                logI("onPageFinished");
                LocalizedStrings.Info localizedStrings = LocalizedStrings.getLocalizedStrings(WEB_PAGE_LOADED_DEFAULT_LOCALIZATION);

                webView.evaluateJavascript("javascript:localize('manageDeviceTitle','"+escapeJsString(localizedStrings.get(KEY_MANAGE_DEVICE_TITLE))+"');", null);
                webView.evaluateJavascript("javascript:localize('deviceListEmpty','"+escapeJsString(localizedStrings.get(KEY_DEVICE_LIST_EMPTY_HTML))+"');", null);
                webView.evaluateJavascript("javascript:localize('devicesHelpHTML','"+escapeJsString(localizedStrings.get(KEY_DEVICES_HELP_HTML))+"');", null);
                // The first-run flow shows a Continue button with localized text; any other entry
                // shows a Back button instead.
                if (isFirstTimeSetup()) {
                    webView.evaluateJavascript("javascript:showContinueButton();localize('buttonContinue','"+escapeJsString(localizedStrings.get(KEY_BUTTON_TEXT_CONTINUE))+"');", null);
                } else {
                    webView.evaluateJavascript("javascript:showBackButton();", null);
                }
                if (localizedStrings.isRtl()) {
                    webView.evaluateJavascript("javascript:setRightToLeftUI();", null);
                }

                // Forced because a reloaded page starts with an empty table while
                // previousJavascript may still equal the script sent before, which an unforced
                // call would skip.
                repopulateList(true);
            }

            @Override
            public void navigate(Map<String, String> query) {
                // query holds the parameters of a request from the page; its "method" value
                // chooses the action, and any other value is only logged.
                Logger.i(TAG, "navigate params: " + query);
                String method = query.get("method");
                if ("back".equals(method)) {
                    finish();
                    return;
                }

                if ("selectDevice".equals(method)) {
                    // The serial number is matched by a linear scan of deviceList; a missing
                    // serial or one no longer in the list does nothing, for instance when the
                    // device dropped out between drawing and the tap.
                    String serialNumber = query.get("serialNumber");
                    Device device = null;
                    for (Device d : deviceList) {
                        if (null != serialNumber && serialNumber.equals(d.getSerialNumber())) {
                            device = d;
                            break;
                        }
                    }
                    if (null != device) {
                        handleSelectDevice(device);
                    }
                    return;
                }

                Logger.d(TAG, "Unknown method: " + query);
            }

            // Picks one of three flows by device state: registered devices get an unpair
            // confirmation, registering ones get a wait notice, and all others get a pair dialog.
            private void handleSelectDevice(final Device selectedDevice) {
                Logger.i(TAG, "handleSelectDevice: selectedDevice = " + selectedDevice);
                if (selectedDevice.isRegistered()) {
                    LocalizedStrings.Info localizedStrings = LocalizedStrings.getLocalizedStrings(DEACTIVATE_DEFAULT_LOCALIZATION);
                    String dialogTitle = localizedStrings.get(KEY_DEACTIVATE_TITLE);
                    String dialogBody = localizedStrings.get(KEY_DEACTIVATE_MESSAGE);
                    String buttonTextPositive = localizedStrings.get(KEY_DEACTIVATE_PAIR);
                    String buttonTextNegative = localizedStrings.get(KEY_DEACTIVATE_CANCEL_BUTTON_TEXT);

                    BetaAppUtils.showConfirm(ManageDevicesActivity.this, dialogTitle, 
                                        dialogBody, buttonTextPositive, new DialogButtonClickListener() {
                        @Override
                        public void onButtonClick(DialogInterface dialog, int which) {
                            Logger.d("showConfirm", dialog.toString() + " positive " + which);

                            // The sync session manager is told about the unpairing before the
                            // device reset is queued on the MGC thread.
                            SyncProgressSessionManager.getInstance().onDeviceUnpaired(selectedDevice.getSerialNumber());
                            
                            // The device reset runs on the device's MGC thread; the list refresh
                            // is posted back to the UI thread, and settings are stored only after
                            // the reset so the removal is what gets saved.
                            selectedDevice.runOnMgcThread(new Runnable() {
                                @Override
                                public void run() {
                                    mgcCon.removeKnownDevice(17, selectedDevice);
                                    selectedDevice.setServerState(0);
                                    selectedDevice.setSessionToken(null);
                                    selectedDevice.setToken(null);
                                    selectedDevice.setRevision(null);
                                    selectedDevice.setSelected(false);
                                    selectedDevice.deviceDisconnected();

                                    ManageDevicesActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            repopulateList(true);
                                        }
                                    });
                                    serverService.storeSettings(TAG + ".navigationClientCallback.removeDeviceConfirmedByUser");
                                }
                            });
                        }
                    }, buttonTextNegative, new DialogButtonClickListener() {
                        @Override
                        public void onButtonClick(DialogInterface dialog, int which) {
                            Logger.d("showConfirm", dialog.toString() + " negative " + which);
                            // Cancelling clears the selection and forces a redraw so the row loses
                            // any selected look at once.
                            selectedDevice.setSelected(false);
                            reloadDevices(true);
                        }
                    });
                } else {
                    // A registering device cannot be paired or unpaired from here; the alert only
                    // informs and its dismiss listener only logs.
                    if (selectedDevice.isRegistering()) {
                        LocalizedStrings.Info localizedStrings = LocalizedStrings.getLocalizedStrings(REGISTERING_DEFAULT_LOCALIZATION);
                        String dialogTitle = localizedStrings.get(KEY_REGISTERING_TITLE);
                        String dialogBody = localizedStrings.get(KEY_REGISTERING_MESSAGE);
                        String buttonTextPositive = localizedStrings.get(KEY_REGISTERING_OK);

                        BetaAppUtils.showAlert(ManageDevicesActivity.this, dialogTitle, dialogBody, buttonTextPositive, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                Logger.d("showAlert", dialog.toString() + " ");
                            }
                        });
                    } else {
                        // The device is marked selected while the dialog is open; Cancel and
                        // back-key cancellation both unset it.
                        selectedDevice.setSelected(true);
                        // Errors are reset only if the service is bound and reports an error for
                        // this serial number.
                        if ((null != mConnection) && (null != mConnection.getService())) {
                            if (null != mConnection.getService().deviceError(selectedDevice.getSerialNumber())) {
                                mConnection.getService().resetErrors();
                            }
                        }
                        LocalizedStrings.Info localizedStrings = LocalizedStrings.getLocalizedStrings(ACTIVATE_DEFAULT_LOCALIZATION);
                        String dialogTitle = localizedStrings.get(KEY_ACTIVATE_TITLE);
                        String dialogBody = localizedStrings.get(KEY_ACTIVATE_MESSAGE);
                        String buttonTextPositive = localizedStrings.get(KEY_ACTIVATE_PAIR);
                        String buttonTextNegative = localizedStrings.get(KEY_ACTIVATE_CANCEL);
                        // Built directly rather than through showConfirm so an OnCancelListener
                        // can also clear the selection when the dialog is dismissed with the back
                        // key.
                        new AlertDialog.Builder(ManageDevicesActivity.this)
                                .setMessage(dialogBody)
                                .setTitle(dialogTitle)
                                .setPositiveButton(
                                        buttonTextPositive,
                                        new DialogButtonClickListener() {
                                            @Override
                                            public void onButtonClick(DialogInterface dialog, int which) {
                                                Logger.i(TAG, selectedDevice.toString() + " Pair clicked");

                                                // The address is recorded so reloadDevices can
                                                // report a failure if this device later ends up
                                                // neither registered nor registering.
                                                registerAddresses.add(selectedDevice.getAddress());

                                                selectedDevice.setSelected(true);
                                                selectedDevice.setServerState(1);
                                                // Forced so the new state appears at once, bypassing
                                                // both the throttle and the identical-script check.
                                                reloadDevices(true);

                                                selectedDevice.runOnMgcThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // connect runs on the device's MGC thread; when it
                                                        // returns false the alert is posted through handler,
                                                        // which runs on the main looper where dialogs must
                                                        // be shown.
                                                        if (!selectedDevice.connect("ManageDevicesActivity.AlertDialog.Ok")) {
                                                            ManageDevicesActivity.this.handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    LocalizedStrings.Info localizedStrings = LocalizedStrings.getLocalizedStrings(DEVICE_BROADCAST_FAILURE_DEFAULT_LOCALIZATION);
                                                                    String dialogTitle = localizedStrings.get(KEY_DEVICE_BROADCAST_FAIL_TITLE);
                                                                    String dialogBody = localizedStrings.get(KEY_DEVICE_BROADCAST_FAIL_MESSAGE);
                                                                    String buttonTextPositive = localizedStrings.get(KEY_DEVICE_BROADCAST_FAIL_OK);

                                                                    BetaAppUtils.showAlert(ManageDevicesActivity.this, dialogTitle, dialogBody, buttonTextPositive, null);
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                )
                                .setNegativeButton(
                                        buttonTextNegative,
                                        new DialogButtonClickListener() {
                                            @Override
                                            public void onButtonClick(DialogInterface dialog, int which) {
                                                Logger.i(TAG, selectedDevice.toString() + " Cancel");
                                                selectedDevice.setSelected(false);
                                                reloadDevices(true);
                                            }
                                        }
                                )
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                Logger.i(TAG, selectedDevice.toString() + " DialogInterface.OnCancelListener");
                                                selectedDevice.setSelected(false);
                                                reloadDevices(true);
                                            }
                                        }
                                )
                                .create()
                                .show();
                    }
                }
            }
        };
        webView.setWebViewClient(NavigationClientFactory.createClient(TAG, navigationClientCallback));
        Logger.d("onCreate","End");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can hand this state back to a new helper after recreation.
        outState.putBundle(KEY_STATE_BLE_PRECONDITIONS_HELPER, blePreconditionsHelper.getState());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The receivers are removed here; the flag makes any later serviceDisconnected call a
        // no-op.
        serviceDisconnected();
    }

    protected void onResume() {
        super.onResume();
        // Each call here is balanced by the matching unregister, unbind and removeCallbacks in
        // onPause.
        mgcCon.MGCCon_RegisterCallbacks(deviceDiscoveredCallback);
        Intent intent = new Intent(this, DeviceCommunicationService.class);
        bindService(intent,mConnection, Context.BIND_AUTO_CREATE);
        if ((null != mConnection) && (null != mConnection.getService())) {
            mConnection.getService().resetErrors();
        }

        // First periodic refresh five seconds after resuming; the runnable then reschedules
        // itself.
        handler.postDelayed(repopulateListAction, 5000);

        // The prerequisites are checked again every time the screen returns to the foreground.
        blePreconditionsHelper.reassess();
    }

    @Override
    public void onLocationPermissionRationaleDialogOkClicked() {
        log("onLocationPermissionRationaleDialogOkClicked: requesting Location permission..");
        // The user has seen the rationale, so the system permission prompt follows.
        requestLocationPermission();
    }

    @Override
    public void onLocationServiceExplanationDialogOkClicked() {
        log("onLocationServiceExplanationDialogOkClicked: requesting Location service turn-on via system Settings..");
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The result comes back to onActivityResult under REQUEST_CODE_ENABLE_LOCATION.
        startActivityForResult(intent, REQUEST_CODE_ENABLE_LOCATION);
    }

    /**
     * Requests fine location under PERMISSION_REQUEST_FINE_LOCATION, the code that
     * onRequestPermissionsResult matches. The first request is recorded so that startResolution
     * shows the rationale dialog before the very first request.
     */
    private void requestLocationPermission() {
        // The answer comes back to onRequestPermissionsResult under this request code.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                PERMISSION_REQUEST_FINE_LOCATION);

        // This flag sends startResolution straight to the system prompt on later attempts unless
        // the system asks for a rationale.
        if (!LocationPermissionPrefsHelper.isLocationPermissionEverRequested(getApplicationContext())) {
            LocationPermissionPrefsHelper.setLocationPermissionEverRequested(getApplicationContext());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results that arrive while the activity is finishing are ignored and the helper is not
        // notified.
        if (isFinishing()) {
            // Nothing to do when the activity is finishing.
            return;
        }

        if (requestCode == PERMISSION_REQUEST_FINE_LOCATION) {
            // An interrupted request delivers empty results.
            boolean isPermissionGranted = grantResults.length > 0
                    && (android.content.pm.PackageManager.PERMISSION_GRANTED == grantResults[0]);
            blePreconditionsHelper.onResolutionFinished(
                    BlePreconditionsHelper.BlePrecondition.LOCATION_PERMISSION_GRANTED,
                    isPermissionGranted);

            if (!isPermissionGranted) {
                String toastText = LocalizedStrings.getLocalizedString("LocationPermissionRequiredToast",
                        "Location permission is required in order to detect autoinjectors via Bluetooth.");
                // The helper has already been told of the denial; the toast only tells the user
                // why detection needs the permission.
                BetaAppUtils.showToastLong(getApplicationContext(), toastText);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isFinishing()) {
            // Nothing to do when the activity is finishing.
            return;
        }

        if (REQUEST_CODE_ENABLE_LOCATION == requestCode) {
            // Success is taken from the current state of the location service, not from
            // resultCode.
            boolean success = BetaAppUtils.isLocationServiceEnabled();
            log("onActivityResult: REQUEST_CODE_ENABLE_LOCATION, success = " + success);
            blePreconditionsHelper.onResolutionFinished(
                    BlePreconditionsHelper.BlePrecondition.LOCATION_SERVICE_ENABLED, success);
        } else if (REQUEST_CODE_ENABLE_BT == requestCode) {
            // As with location, success comes from whether Bluetooth is now enabled, not from
            // resultCode.
            boolean success = BetaAppUtils.isBluetoothEnabled();
            log("onActivityResult: REQUEST_CODE_ENABLE_BT, success = " + success);
            blePreconditionsHelper.onResolutionFinished(
                    BlePreconditionsHelper.BlePrecondition.BLUETOOTH_ENABLED, success);
        }
    }

    /**
     * Adds every unregistered device, plus registered devices whose session token equals the
     * server service's token. For example, with the server token "A", a registered device holding
     * "B" is left out while an unpaired one is added.
     */
    private void addOnlyOwnAndUnknown(Collection<Device> devList) {
        for (Device dev : devList) {
            if ((dev.isRegistered() && this.serverService.getSessionToken().equals(dev.getSessionToken())) ||
                    !dev.isRegistered()) {
                deviceList.add(dev);
            }
        }
    }

    /**
     * Bound to the main looper, so both the periodic refresh and alerts posted from the MGC thread
     * run on the UI thread.
     */
    private final Handler handler = new Handler(ApplicationState.getAppContext().getMainLooper());
    /**
     * Rebuilds deviceList from scanned and connecting devices, then reloadDevices adds known
     * devices and redraws; withClear is passed on as reloadDevices' forceUpdate.
     */
    private void repopulateList(boolean withClear) {
        deviceList.clear();
        // Both reads happen under the bleDetection lock so the two collections are read together.
        synchronized (bleDetection) {
            addOnlyOwnAndUnknown(bleDetection.getScannedDevices());
            // When devices are connecting, include them in the device list.
            addOnlyOwnAndUnknown(bleDetection.getConnectingDevices());
        }
        reloadDevices(withClear);
    }

    // Periodically repopulates the device list.
    private final Runnable repopulateListAction = new Runnable() {
        @Override
        public void run() {
            logI("repopulateListAction: going to call repopulateList(false)..");
            ManageDevicesActivity.this.repopulateList(false);
            // Reschedules itself every 5000 ms until onPause removes it; being unforced, each run
            // is subject to the identical-script check and the throttle.
            handler.postDelayed(repopulateListAction, 5000);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes onResume: discovery callbacks stop, the service is unbound and the pending
        // refresh is removed.
        mgcCon.MGCCon_UnregisterCallbacks(deviceDiscoveredCallback);
        unbindService(mConnection);
        handler.removeCallbacks(repopulateListAction);
    }

    @Override
    public void serviceConnected() {
        Logger.d(TAG, "Service connected!");
        // The flag keeps repeated connect reports from registering the same receivers twice.
        if (!isReceiverRegistered) {
            isReceiverRegistered = true;
            // Device events come through mReceiver and reload requests through
            // forceReloadDevicesBroadcastReceiver; both stay registered until serviceDisconnected.
            registerLocalReceiver(mReceiver, MGCDLUtils.makeIntentFilter());
            registerLocalReceiver(forceReloadDevicesBroadcastReceiver, new IntentFilter(ACTION_FORCE_RELOAD_DEVICES_UI_LIST));
        }
    }

    @Override
    public void serviceDisconnected() {
        Logger.d(TAG, "Service disconnected!");
        if (isReceiverRegistered) {
            isReceiverRegistered = false;
            unregisterLocalReceiver(mReceiver);
            unregisterLocalReceiver(forceReloadDevicesBroadcastReceiver);
        }
    }

    /**
     * Built with this activity as its ServiceConnector; it is passed to bindService and
     * unbindService, and its getService result is checked for null before use.
     */
    private final DeviceCommunicationServiceConnection mConnection = new DeviceCommunicationServiceConnection(this);

    /**
     * Turns service broadcasts into list updates; each handler looks up the device by handle in
     * DeviceMap, where needed, and redraws only while receivers are registered.
     */
    private final DeviceCommunicationBroadcastReciever mReceiver = new DeviceCommunicationBroadcastReciever() {
        public void serviceDeviceAdded(int deviceHandle) {
            Logger.d(TAG, "serviceDeviceAdded: deviceHandle = " + deviceHandle);
            // An unknown handle gives null and the event is ignored.
            final Device device = DeviceMap.getInstance().findByUID(deviceHandle);
            if (null != device) {
                device.runOnMgcThread(new Runnable() {
                    @Override
                    public void run() {
                        // The device is added to MGCCon's known devices on its MGC thread, after
                        // which the UI is refreshed and settings are stored.
                        mgcCon.addKnownDevice(17, device);
                        ManageDevicesActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because this runs later on the UI thread, and the
                                // receivers may have been unregistered in the meantime.
                                if (isReceiverRegistered) {
                                    reloadDevices(true);
                                }
                            }
                        });
                        serverService.storeSettings(TAG + ".DeviceCommunicationBroadcastReciever.serviceDeviceAdded");
                    }
                });
            }
        }

        public void serviceDeviceRemoved(int deviceHandle) {
            Logger.d(TAG, "serviceDeviceRemoved: deviceHandle = " + deviceHandle);
            if (isReceiverRegistered) {
                final Device device = DeviceMap.getInstance().findByUID(deviceHandle);
                if (null != device) {
                    // Removed straight away so the forced redraw no longer lists it, unless
                    // reloadDevices adds it again from the known devices.
                    deviceList.remove(device);
                }
                reloadDevices(true);
            }
        }

        @Override
        public void serviceDeviceCommDone(int deviceHandle, int messageId, int deviceIndex) {
            Logger.d(TAG, "serviceDeviceCommDone: deviceHandle = " + deviceHandle + ", messageId = " + messageId + ", deviceIndex = " + deviceIndex);
            if (isReceiverRegistered) {
                // Unforced, so bursts of finished messages are throttled to at most one page
                // update per second.
                reloadDevices(false);
            }
        }

        @Override
        public void serviceDeviceNewVersion(int deviceHandle, String version) {
            Logger.d(TAG, "serviceDeviceNewVersion: deviceHandle = " + deviceHandle + ", new version: " + version);
            if (isReceiverRegistered) {
                // Forced so the new revision appears in the Version column at once.
                reloadDevices(true);
            }
        }

        @Override
        public void serviceDeviceErrorRegistering(int deviceHandle, final String msg) {
            Logger.d(TAG, "serviceDeviceErrorRegistering: deviceHandle = " + deviceHandle + ", msg = " + msg);
            final Device device = DeviceMap.getInstance().findByUID(deviceHandle);
            if (null != device) {
                // The pending address is dropped first so reloadDevices does not also show the
                // generic transfer-failure alert for this device.
                registerAddresses.remove(device.getAddress());

                device.runOnMgcThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(TAG, device.toString() + " Device error: " + msg);
                        device.setSelected(false);
                        device.deviceDisconnected();
                        // The device is reset on its MGC thread before the UI thread redraws and
                        // shows the error message.
                        device.setServerState(0);

                        ManageDevicesActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isReceiverRegistered) {
                                    reloadDevices(true);
                                    LocalizedStrings.Info localizedStrings = LocalizedStrings.getLocalizedStrings(GENERAL_FAIL_DEFAULT_LOCALIZATION);
                                    String dialogTitle = localizedStrings.get(KEY_GENERAL_FAIL_TITLE);
                                    // The message carried by the broadcast becomes the alert body;
                                    // only the title and button are localized.
                                    String dialogBody = msg;
                                    String buttonTextPositive = localizedStrings.get(KEY_GENERAL_FAIL_OK);
                                    BetaAppUtils.showAlert(ManageDevicesActivity.this, dialogTitle, dialogBody, buttonTextPositive, null);
                                }
                            }
                        });
                    }
                });
            }
        }

        @Override
        public void serviceDeviceEventRegistered(int deviceHandle, String events) {
            Logger.d(TAG, "serviceDeviceEventRegistered: deviceHandle = " + deviceHandle + ", " +
                    "events registered: " + events);
            if (isReceiverRegistered) {
                reloadDevices(false);
            }
        }
    };

    /**
     * Set only in forceReloadDevicesBroadcastReceiver.onReceive and cleared before it returns, so
     * reloadDevices sees it only during that call.
     */
    private SyncErrorData syncErrorData = null;
    /**
     * First settles pending pairings, then builds the whole table script and sends it unless it is
     * unchanged or throttled; forceUpdate bypasses both of those checks.
     */
    private void reloadDevices(boolean forceUpdate) {
        logI("reloadDevices: entered, force = " + forceUpdate);
        // Make a copy to protect from concurrent modification.
        for(String address : new ArrayList<>(registerAddresses)) {
            log("reloadDevices: Registering address: " + address);
            Device device = bleDetection.getDeviceByAddress(address);
            log("reloadDevices: Registering device: " + device);
            if (null != device) {
                // A pairing that reached registration needs no message, so its address is just
                // dropped.
                if (device.isRegistered()) {
                    log("reloadDevices: device.isRegistered()");
                    registerAddresses.remove(address);
                } else if (!device.isRegistering()) {
                    log("reloadDevices: !device.isRegistering()");
                    registerAddresses.remove(address);
                    boolean useSyncErrorDataAsActualErrorSourceForDialog = false;
                    // Sync error data counts only when its serial number matches this device;
                    // other data is left for the receiver to handle.
                    if ((null != syncErrorData) && syncErrorData.serialNumber.equals(device.getSerialNumber())) {
                        log("reloadDevices: consuming syncErrorData " + syncErrorData);
                        useSyncErrorDataAsActualErrorSourceForDialog = true;
                    }

                    // A missing internet connection gets the server-unreachable dialog; every
                    // other case gets the transfer-failure alert.
                    if (useSyncErrorDataAsActualErrorSourceForDialog && (syncErrorData.errorType == SyncErrorType.NETWORKING_NO_INTERNET)) {
                        showServerUnreachableDialog();
                    } else {
                        log("reloadDevices: TRANSFER FAILURE HERE!");
                        LocalizedStrings.Info localizedStrings = LocalizedStrings.getLocalizedStrings(DEVICE_BROADCAST_FAILURE_DEFAULT_LOCALIZATION);
                        String dialogTitle = localizedStrings.get(KEY_DEVICE_BROADCAST_FAIL_TITLE);
                        String dialogBody = localizedStrings.get(KEY_DEVICE_BROADCAST_FAIL_MESSAGE);
                        String buttonTextPositive = localizedStrings.get(KEY_DEVICE_BROADCAST_FAIL_OK);

                        BetaAppUtils.showAlert(ManageDevicesActivity.this, dialogTitle, dialogBody, buttonTextPositive, null);
                    }
                    if (useSyncErrorDataAsActualErrorSourceForDialog) {
                        // Clearing marks the data as used, so the receiver does not show a second
                        // dialog for it.
                        syncErrorData = null;
                    }
                } else {
                    log("reloadDevices: else");
                }
            } else {
                log("reloadDevices: device is NULL");
            }
        }

        // Known devices are added on every reload, so paired devices stay listed even when they
        // are not currently scanned.
        addOnlyOwnAndUnknown(bleDetection.getKnownDevices());

        StringBuilder javascript = new StringBuilder(100);
        // The script first empties the page table, adds one row per device, then redraws it.
        javascript.append("javascript:resetDeviceTable();");
        LocalizedStrings.Info localizedStrings = LocalizedStrings.getLocalizedStrings(DEVICE_LIST_ITEM_DEFAULT_LOCALIZATION);
        // Iterates a copy of deviceList; rows without a serial number are skipped and only logged.
        for(Device device : new TreeSet<Device>(deviceList)) {
            if (null!=device && null!=device.getSerialNumber()) {
                // The version appears only for registered devices with a non-empty revision; with
                // the default texts, revision "1.2" gives "Version: 1.2" and any other device gets
                // an empty string.
                String deviceVersion = (device.isRegistered() && !TextUtils.isEmpty(device.getRevision())) ?
                        localizedStrings.get(KEY_DEVICE_LIST_ITEM_VERSION) + " " + device.getRevision() : "";
                // A registered device shows "isRegistered" or "notConnected" depending on its
                // connection state, a registering one shows "isRegistering", and all others show
                // the localized unpaired text.
                String nodeStatus = device.isRegistered() ?
                            (device.getConnectionState() >= 6 ? "isRegistered" : "notConnected") :
                                device.isRegistering() ? "isRegistering" : localizedStrings.get(KEY_DEVICE_LIST_ITEM_UNPAIRED);
                javascript.append("addDevice('"+escapeJsString(device.getSerialNumber())+"','"+escapeJsString(deviceVersion)+"','"+escapeJsString(nodeStatus)+"');");
            } else {
                log("reloadDevices: "+String.valueOf(device)+" NOT added in reload");
            }
        }
        javascript.append("reloadDeviceTable();");
        String jsToUse = javascript.toString();

        // Example: with the last update at 10000 ms, an unforced call at 10400 ms with a changed
        // list has 400 ms elapsed, which is within 1000, so it is skipped with 600 ms still to
        // wait.
        if (!previousJavascript.equals(jsToUse) || forceUpdate) {
            long currentTime = System.currentTimeMillis();
            long elapsedSinceLastTime = currentTime - lastTimeJavascriptUsed;
            boolean tooOften = !forceUpdate && (elapsedSinceLastTime <= MIN_JS_UPDATE_INTERVAL_MS);
            if (tooOften) {
                long amountToWait = MIN_JS_UPDATE_INTERVAL_MS - elapsedSinceLastTime;
                logI("reloadDevices: skipping webWiew update, still need to wait " + amountToWait + " ms, skipped js = " + jsToUse);
                // previousJavascript is not updated, so the next call with the same content still
                // differs from it and is sent once the interval has passed.
                return;
            }

            // Both values are updated only when the script is really sent.
            lastTimeJavascriptUsed = currentTime;
            previousJavascript = jsToUse;

            logI("reloadDevices: going to reload with JS: " + jsToUse);
            webView.evaluateJavascript(previousJavascript, null);
        }
    }

    /**
     * Tells the helper how to check each prerequisite and how to start resolving one that is not
     * met; resolutions end in onRequestPermissionsResult or onActivityResult, which report back
     * through onResolutionFinished.
     */
    private final BlePreconditionsHelper.Callback blePreconditionsHelperCallback =
            new BlePreconditionsHelper.Callback() {
                @Override
                public void startResolution(BlePreconditionsHelper.BlePrecondition precondition) {
                    switch (precondition) {
                        case LOCATION_PERMISSION_GRANTED:
                            // The rationale dialog comes before the very first request and
                            // whenever the system asks for one; otherwise the permission is
                            // requested directly.
                            if (!LocationPermissionPrefsHelper.isLocationPermissionEverRequested(getApplicationContext())) {
                                LocationPermissionRationaleDialog.show(getSupportFragmentManager());
                            } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                LocationPermissionRationaleDialog.show(getSupportFragmentManager());
                            } else {
                                requestLocationPermission();
                            }
                            break;

                        case LOCATION_SERVICE_ENABLED:
                            // The explanation dialog's OK opens the system location settings
                            // through onLocationServiceExplanationDialogOkClicked.
                            LocationServiceExplanationDialog.show(getSupportFragmentManager());
                            break;

                        case BLUETOOTH_ENABLED:
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            // Asks the system to enable Bluetooth; the outcome returns to
                            // onActivityResult under REQUEST_CODE_ENABLE_BT.
                            startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BT);
                            break;

                        default:
                            // Any precondition not handled above fails loudly instead of being
                            // ignored.
                            throw new RuntimeException("unexpected precondition " + precondition);
                    }
                }

                @Override
                public boolean isPreconditionMet(BlePreconditionsHelper.BlePrecondition precondition) {
                    boolean retVal;
                    switch (precondition) {
                        case LOCATION_PERMISSION_GRANTED:
                            // Each precondition is read from current system state, so repeated
                            // checks reflect changes made outside the app.
                            retVal = BetaAppUtils.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION);
                            break;

                        case LOCATION_SERVICE_ENABLED:
                            retVal = BetaAppUtils.isLocationServiceEnabled();
                            break;

                        case BLUETOOTH_ENABLED:
                            retVal = BetaAppUtils.isBluetoothEnabled();
                            break;

                        default:
                            throw new RuntimeException("unexpected precondition " + precondition);
                    }

                    return retVal;
                }
            };

    private boolean isFirstTimeSetup() {
        // True only when the "back" extra is exactly "continue"; a missing extra gives null and
        // false.
        return ("continue".equals(getIntent().getStringExtra("back")));
    }

    private static String escapeJsString(String value) {
        if (null == value) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == '\u2028' || c == '\u2029' || c == 0x7f) {
                // Four lowercase hex digits suit every escaped character here, since all of them
                // lie in the Basic Multilingual Plane.
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public void showServerUnreachableDialog() {
        // Delegates to showIfNotAlreadyShown, so the reload receiver and reloadDevices can both
        // call this.
        ServerUnreachableDialog.showIfNotAlreadyShown(getSupportFragmentManager());
    }

    private final BroadcastReceiver forceReloadDevicesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log("forceUpdateUiBroadcastReceiver: onReceive");
            // The error data is stored before the list is rebuilt so that reloadDevices can attach
            // it to the matching pending pairing.
            syncErrorData = (SyncErrorData)intent.getSerializableExtra(ERROR_DATA);
            log("forceUpdateUiBroadcastReceiver: onReceive, syncErrorData = " + String.valueOf(syncErrorData));

            // Forced, so the page is redrawn even if its content is unchanged or the last update
            // was recent.
            repopulateList(true);

            // Still non-null means no pending pairing used it; only a missing internet connection
            // gets a dialog here, and the data is then cleared in every case.
            if (null != syncErrorData) {
                log("forceUpdateUiBroadcastReceiver: onReceive, syncErrorData was not consumed by repopulateList()");
                if (syncErrorData.errorType == SyncErrorType.NETWORKING_NO_INTERNET) {
                    log("forceUpdateUiBroadcastReceiver: onReceive, going to show 'ServerUnreachable' dialog..");
                    showServerUnreachableDialog();
                }
                syncErrorData = null;
            }
        }
    };
}
