/*
 * Static helpers for dialogs and toasts, JSON-to-map conversion, device probes, notification
 * channels and system locales. The device probes cover Bluetooth support, density, screen size,
 * SDK level, location mode, permissions and Bluetooth state. Several helpers read from
 * ApplicationState's app context rather than a caller's context. Channel code runs in two steps:
 * ensureNotificationChannelsExist creates missing channels, and
 * updateNotificationChannelsLocalization only touches channels that already exist. That update
 * then renames them with strings from LocalizedStrings, so the create step must run first for the
 * update to have any effect.
 */
package com.nordador.mybetaapp.utils;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.nordador.mgc.utils.MGCDLUtils;
import com.nordador.mybetaapp.ApplicationState;
import com.nordador.mybetaapp.Constants;
import com.nordador.mybetaapp.R;
import com.nordador.mybetaapp.model.BetaServer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BetaAppUtils extends MGCDLUtils {

    /**
     * Double-brace initialisation makes an anonymous BetaServer subclass whose desktop and mobile
     * domains are both DEFAULT_SERVER; this one instance is shared by every caller.
     */
    public final static BetaServer DEFAULT_BETA_SERVER = new BetaServer() {{
        setDesktopDomain(BetaAppConfig.DEFAULT_SERVER);
        setMobileDomain(BetaAppConfig.DEFAULT_SERVER);
        setLocale(BetaAppConfig.DEFAULT_LOCALE);
    }};

    public static void showAlert(Context context, String title, String message, String buttonTitle, DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(message).setTitle(title);
        // DialogButtonClickListener lets only the first click through, so repeated taps dismiss
        // once; that dismissal then fires the listener attached below.
        builder.setNeutralButton(buttonTitle, new DialogButtonClickListener() {
            @Override
            public void onButtonClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        // Set on the built dialog, so dismissListener runs on any dismissal, whether by the button
        // or by other means.
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    /**
     * Unlike showAlert, the buttons get the caller's plain listeners, so repeated taps are not
     * filtered here and no dismiss listener is attached.
     */
    public static void showConfirm(Context context, String title, String message, String pTxt, DialogInterface.OnClickListener pClick, String nTxt, DialogInterface.OnClickListener nClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(pTxt, pClick);
        builder.setNegativeButton(nTxt, nClick);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Every value goes through getString, which in Android's org.json turns non-string values into
     * their text form; for example {"a":1,"b":true} gives "a"→"1" and "b"→"true".
     */
    public static Map<String, String> toMap(JSONObject jsonObject) throws JSONException {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = jsonObject.getString(key);
            map.put(key, value);
        }
        return map;
    }

    public static String getBluetoothVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // LE is checked first, so a device reporting both features yields bluetooth_le.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return BetaAppConfig.BluetoothConstants.BLUETOOTH_LE;
        else if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH))
            return BetaAppConfig.BluetoothConstants.BLUETOOTH;
        else
            return BetaAppConfig.BluetoothConstants.NOT_PRESENT;
    }

    public static String getScreenDensityClassification(Context context) {
        // The id comes from a string resource; only tvdpi is rewritten, and every other id passes
        // through unchanged.
        String id = context.getString(R.string.screen_density_id);
        // "tvdpi" is reported as "mdpi"
        if ("tvdpi".equals(id)) {
            id = "mdpi";
        }
        return id;
    }

    public static String getScreenSizeCategory(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // screenLayout packs other flags besides the size, so the mask keeps only the size bits;
        // SCREENLAYOUT_SIZE_UNDEFINED and any unknown value fall to the default branch.
        switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case (Configuration.SCREENLAYOUT_SIZE_SMALL):
                return BetaAppConfig.ScreenSizeCategoryConstants.SMALL;
            case (Configuration.SCREENLAYOUT_SIZE_NORMAL):
                return BetaAppConfig.ScreenSizeCategoryConstants.NORMAL;
            case (Configuration.SCREENLAYOUT_SIZE_LARGE):
                return BetaAppConfig.ScreenSizeCategoryConstants.LARGE;
            case (Configuration.SCREENLAYOUT_SIZE_XLARGE):
                return BetaAppConfig.ScreenSizeCategoryConstants.XLARGE;
            default:
                return BetaAppConfig.ScreenSizeCategoryConstants.UNDEFINED;
        }
    }

    /**
     * Each isAtLeast check is true on the named release and every later one.
     */
    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAtLeastPie() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isAtLeastAndroid10() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * A missing setting defaults to LOCATION_MODE_OFF and counts as disabled; any other mode
     * counts as enabled.
     */
    public static boolean isLocationServiceEnabled() {
        ContentResolver contentResolver = ApplicationState.getAppContext().getContentResolver();
        return Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }

    public static boolean isPermissionGranted(String permission) {
        return ApplicationState.getAppContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothManager bluetoothManager =
                (BluetoothManager) ApplicationState.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter.isEnabled();
    }

    public static void showToastLong(Context context, String text) {
        showToast(context, text, Toast.LENGTH_LONG);
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    /**
     * Only channels whose id is not yet registered are created. Existing channels keep their
     * current name and description, so repeated calls change nothing.
     */
    public static void ensureNotificationChannelsExist(Context context, Constants.NotificationChannelSpec[] channelSpecs) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        for (Constants.NotificationChannelSpec channelSpec : channelSpecs) {
            NotificationChannel channel = notificationManager.getNotificationChannel(channelSpec.id);

            if (channel == null) {
                channel = new NotificationChannel(channelSpec.id, channelSpec.name, channelSpec.importance);
                channel.setDescription(channelSpec.description);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public static void updateNotificationChannelsLocalization(Context context, Constants.NotificationChannelSpec[] channelSpecs) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        for (Constants.NotificationChannelSpec channelSpec : channelSpecs) {
            NotificationChannel channel = notificationManager.getNotificationChannel(channelSpec.id);

            if (channel != null) {
                // The spec's name and description act as defaults, so getLocalizedStrings falls
                // back to them for keys with no loaded string. If both localization keys are
                // equal, the description entry replaces the name entry.
                Map<String, String> keysMap = new HashMap<>();

                keysMap.put(channelSpec.nameLocalizationKey, channelSpec.name);
                keysMap.put(channelSpec.descriptionLocalizationKey, channelSpec.description);

                LocalizedStrings.Info localizedStrings = LocalizedStrings.getLocalizedStrings(keysMap);

                String actualName = localizedStrings.get(channelSpec.nameLocalizationKey);
                String actualDescription = localizedStrings.get(channelSpec.descriptionLocalizationKey);

                boolean requiresUpdate = false;

                // TextUtils.equals also accepts nulls. Creating a channel with an existing id
                // updates its name and description, and this happens only when one of them
                // changed.
                if (!TextUtils.equals(actualName, channel.getName())) {
                    requiresUpdate = true;
                    channel.setName(actualName);
                }

                if (!TextUtils.equals(actualDescription, channel.getDescription())) {
                    requiresUpdate = true;
                    channel.setDescription(actualDescription);
                }

                if (requiresUpdate) {
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }
    }

    /**
     * Keeps the configuration's locale order and puts the default locale first only when it is
     * absent, so the list is never empty; for example [fr_FR, en_US] with default de_DE becomes
     * [de_DE, fr_FR, en_US], while default en_US leaves it unchanged.
     */
    public static List<Locale> getSystemLocales() {
        LinkedList<Locale> locales = new LinkedList<>();

        Resources resources = ApplicationState.getAppContext().getResources();
        Configuration configuration = resources.getConfiguration();

        LocaleListCompat localeListCompat = ConfigurationCompat.getLocales(configuration);
        for (int i = 0, size = localeListCompat.size(); i < size; i++) {
            locales.add(localeListCompat.get(i));
        }

        Locale defPrefLoc = Locale.getDefault();
        if (locales.isEmpty() || !locales.contains(defPrefLoc))
            locales.addFirst(defPrefLoc);

        return locales;
    }
}
