package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * STAND-IN for the device's side of Android that Robolectric, the app's host here, leaves out: the
 * phone's network. Used by the README's start and by the tests, never by the app.
 */
public final class AndroidHost {

    private AndroidHost() {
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
    }
}
