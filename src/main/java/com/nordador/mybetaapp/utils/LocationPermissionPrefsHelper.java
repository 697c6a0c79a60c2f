/*
 * Remembers, in a private preferences file, whether the location permission has ever been
 * requested; the flag defaults to false.
 */
package com.nordador.mybetaapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class LocationPermissionPrefsHelper {

    public static boolean isLocationPermissionEverRequested(Context c) {
        return getPrefs(c).getBoolean("location_permission_requested", false);
    }

    /**
     * It only ever sets the flag to true, and commit writes it synchronously.
     */
    public static void setLocationPermissionEverRequested(Context c) {
        getPrefs(c)
                .edit()
                .putBoolean("location_permission_requested", true)
                .commit();
    }

    private static SharedPreferences getPrefs(Context c) {
        return c.getSharedPreferences("location_permission_check", Context.MODE_PRIVATE);
    }
}
