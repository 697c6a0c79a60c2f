package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.provider.Settings;

import java.security.Security;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.nordador.mybetaapp.fcm.MyBetaAppFirebaseMessagingService;
import com.nordador.mybetaapp.background.service.DeviceCommunicationService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import autoinjector.Autoinjector;
import server.BetaConnectServer;

/**
 * STAND-IN for the device's side of Android that Robolectric, the app's host here, leaves out: the
 * phone's hardware, settings and network, the DownloadManager finishing a download, the push service. Used by the README's start and by the tests, never by the app.
 */
public final class AndroidHost {

    private static ServiceController<DeviceCommunicationService> deviceService;

    private AndroidHost() {
    }

    /**
     * The phone's hardware, Bluetooth LE and location switched on, its AES provider, the device
     * service created as Android creates it for the app, and the content providers of the manifest, which Android
     * creates at the app's start and Robolectric does not.
     */
    public static void setUp(Context context) {
        if (Security.getProvider("AndroidOpenSSL") == null) Security.addProvider(new AndroidOpenSSLProvider());
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        setLocation(context, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The phone's dialer, mail and browser apps.
        systemApp(context, "com.android.dialer", Intent.ACTION_DIAL, "tel");
        systemApp(context, "com.android.email", Intent.ACTION_SENDTO, "mailto");
        systemApp(context, "com.android.browser", Intent.ACTION_VIEW, "https");
        systemApp(context, "android", Intent.ACTION_CHOOSER, null);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, context.getPackageName() + ".firebaseinitprovider");
        Intent intent = new Intent(context, DeviceCommunicationService.class);
        deviceService = Robolectric.buildService(DeviceCommunicationService.class, intent).create();
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindService(
                intent.getComponent(), deviceService.get().onBind(intent));
    }

    private static void systemApp(Context context, String packageName, String action, String scheme) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** The phone's network: connected, with internet, or gone. */
    public static void setNetwork(Context context, boolean connected) {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        // The phone's one network, which Robolectric hides while no default network is active.
        shadowOf(connectivityManager).setDefaultNetworkActive(true);
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (connected) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(connectivityManager).setNetworkCapabilities(network, capabilities);
        shadowOf(connectivityManager).setDefaultNetworkActive(connected);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
            if (connected) {
                callback.onAvailable(network);
            } else {
                callback.onLost(network);
            }
        }
    }

    /** The user switches Bluetooth on or off; the system tells the apps. */
    public static void setBluetooth(Context context, boolean on) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        int previous = adapter.isEnabled() ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        shadowOf(adapter).setEnabled(on);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    /**
     * Android creates the service that ApplicationState starts and that the screens bind to;
     * Robolectric leaves that to its host. The service's onStartCommand starts its scan loop.
     */
    public static void startDeviceService(Context context) {
        deviceService.startCommand(0, 1);
    }

    /** Android destroys the device service, as it may when the app is in the background. */
    public static void stopDeviceService() {
        deviceService.destroy();
    }

    /**
     * The DownloadManager finishes the download queued last, or fails it; returns the broadcast
     * that tells the apps (Phone.deliver hands it on), or null when none was queued or it has ended.
     */
    public static Intent finishDownload(Context context, boolean success) throws java.io.IOException {
        ShadowDownloadManager downloads = shadowOf(context.getSystemService(DownloadManager.class));
        long id = downloads.getRequestCount() - 1;  // Robolectric numbers them from 0
        if (id < 0) return null;
        DownloadManager.Request request = downloads.getRequest(id);
        ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
        if (shadow.getStatus() == DownloadManager.STATUS_SUCCESSFUL || shadow.getStatus() == DownloadManager.STATUS_FAILED) return null;
        if (success) {
            java.io.File file = new java.io.File(context.getExternalCacheDir(), String.valueOf(shadow.getTitle()));
            java.nio.file.Files.write(file.toPath(), ("downloaded from " + shadow.getUri()).getBytes());
            request.setDestinationUri(android.net.Uri.fromFile(file));
        }
        shadow.setStatus(success ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
        return new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
    }

    /** The push service hands the app a new token, as Firebase calls onNewToken. */
    public static void newPushToken(Context context, String token) {
        Robolectric.buildService(MyBetaAppFirebaseMessagingService.class).create().get().onNewToken(token);
    }

    /** A push message with a notification part (body and tag) reaches the app. */
    public static void pushMessage(Context context, String tag, String body) {
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.body", body);
        if (tag != null) message.putString("gcm.n.tag", tag);
        Robolectric.buildService(MyBetaAppFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
    }

    /** The user switches the phone's location on or off. */
    public static void setLocation(Context context, boolean on) {
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                on ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
    }

    /**
     * What an earlier run of the app left: the autoinjector registered at the server to the account
     * of demo-session, and stored by the app as a known device.
     */
    public static void pairedBefore(Context context, BetaConnectServer server, Autoinjector autoinjector) throws JSONException {
        JSONArray devices = new JSONArray().put(new JSONObject().put("name", autoinjector.serialNumber)
                .put("address", autoinjector.address).put("token", server.pair(autoinjector.serialNumber, "demo-session")));
        context.getSharedPreferences("LBPrefsFile", Context.MODE_PRIVATE).edit().putString("DEVICES", devices.toString()).commit();
    }
}
