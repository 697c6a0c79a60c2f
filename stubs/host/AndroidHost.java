package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.security.Security;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * STAND-IN for the device's side of Android that Robolectric, the app's host here, leaves out: the
 * phone's hardware and network. Used by the README's start and by the tests, never by the app.
 */
public final class AndroidHost {

    private AndroidHost() {
    }

    /**
     * The phone's hardware, Bluetooth LE switched on, its AES provider, and the content providers of the manifest, which Android
     * creates at the app's start and Robolectric does not.
     */
    public static void setUp(Context context) {
        if (Security.getProvider("AndroidOpenSSL") == null) Security.addProvider(new AndroidOpenSSLProvider());
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The phone's dialer, mail and browser apps.
        systemApp(context, "com.android.dialer", Intent.ACTION_DIAL, "tel");
        systemApp(context, "com.android.email", Intent.ACTION_SENDTO, "mailto");
        systemApp(context, "com.android.browser", Intent.ACTION_VIEW, "https");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, context.getPackageName() + ".firebaseinitprovider");
    }

    private static void systemApp(Context context, String packageName, String action, String scheme) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** The phone's network: connected, with internet, or gone. */
    public static void setNetwork(Context context, boolean connected) {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (connected) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
        shadowOf(connectivityManager).setDefaultNetworkActive(connected);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
            if (connected) {
                callback.onAvailable(connectivityManager.getActiveNetwork());
            } else {
                callback.onLost(connectivityManager.getActiveNetwork());
            }
        }
    }
}
