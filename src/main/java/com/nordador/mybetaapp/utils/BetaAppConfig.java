/*
 * Constants shared by the app: SharedPreferences keys, server path fragments, timing values, HTTP
 * header names, numeric status codes and JSON field names. Nothing here runs; other classes
 * combine these values, for example BetaAppUtils builds its default server from DEFAULT_SERVER and
 * DEFAULT_LOCALE. The two nested holders supply the exact strings that BetaAppUtils returns when
 * it reports Bluetooth support and screen size. Values inside a group are kept apart by value, but
 * different groups reuse the same numbers, so a code only has meaning together with the group it
 * was checked against.
 */
package com.nordador.mybetaapp.utils;

import com.nordador.mgc.utils.MGCDLConfig;

public class BetaAppConfig extends MGCDLConfig {

    /* Preference name*/
    public static final String PREF_USER = "USER";
    public static final String PREF_TOKEN = "SUCCESS";
    public static final String PREF_SERVER = "SERVER";
    public static final String PREF_DEVICES = "DEVICES";
    public static final String PREF_LOCALIZED_STRING = "LBLocalizedStrings";
    public static final String PREF_LOCALIZED_STRING_RTL = "LBLocalizedStrings_RTL";
    public static final String PREF_LOCALE = "LOCALE";

    /* URL fragment */
    public static final String URL_FRAGMENT_LOGIN = "/betaconnect/login";
    public static final String URL_FRAGMENT_LOCALES = "/betaconnect/locales";
    public static final String URL_FRAGMENT_USER = "/betaconnect/user";
    public static final String URL_FRAGMENT_REGISTER = "/betaconnect/mobile-init";
    public static final String URL_FRAGMENT_REGISTER_FCM_TOKEN = "/betaconnect/notification/token";
    public static final String URL_FRAGMENT_SYNC = "/betaconnect/sync";
    public static final String URL_FRAGMENT_CHECKCLIENT = "/betaconnect/check-client-version";
    public static final String URL_FRAGMENT_LOCALE_FILE = "/betaconnect/locale-mobile-copy";
    public static final String URL_FRAGMENT_FORGOT = "/credentials/forgotten_password";
    public static final String URL_FRAGMENT_UNLOCK = "/credentials/unlock";

    /* Scan period */
    public static final long RETRY_PERIOD = 9 * 1000;
    public static final long SCAN_PERIOD = 3 * 1000;
    public static final String SERVER_URL_SCHEME = "https";
    /**
     * Used as both the desktop and the mobile domain of BetaAppUtils.DEFAULT_BETA_SERVER, with
     * DEFAULT_LOCALE as its locale.
     */
    public static final String DEFAULT_SERVER = "uk.server.example";
    public static final String DEFAULT_LOCALE = "en_US";

    /* MyBetaApp extras intents */
    public static final String EXTRA_URL = "web-url";
    public static final String EXTRA_RECREATE_PARENT = "recreate-parent";
    public static final String EXTRA_NAME = "data";
    public static final int SPLASH_TIME_OUT = 2000;

    /* App Http Header */
    public static final String HEADER_BETACONNECT = "X-App-Betaconnect";
    public static final String DEFAULT_SW_TYPE = "";
    public static final String DEFAULT_CONNECTION = "Bluetooth";
    public static final String DEFAULT_OS = "android";
    public static final String DEFAULT_OS_SHORT = "and";
    public static final String HEADER_OS = "X-App-OS";
    public static final String HEADER_VERSION = "X-App-OS_Version";
    public static final String HEADER_HARDWARE = "X-App-Hardware";

    public static final String HEADER_API_LEVEL = "X-App-Api_level";
    public static final String HEADER_SCREEN_SIZE = "X-App-Screen_size";
    public static final String HEADER_SCREEN_DENSITY = "X-App-Screen_density";
    public static final String HEADER_BLUETOOTH_VERSION = "X-App-Bluetooth_version";

    /* App JSON error code */
    public static final int ERROR_OK = -1;
    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_UNREACHABLE = 2;
    public static final int ERROR_NONJSON = 3;
    public static final int ERROR_MISSING = 4;
    public static final int ERROR_EXPIRED = 1002;
    public static final int ERROR_SERVERFAIL = 500;
    public static final int ERROR_REGISTERED = 2001;

    /**
     * JSON_ERROR shares the value 2 with STRING_DATA_OBJECT, and the HTTP group below reuses 1 and
     * 3, so compare a code only against constants from the group it came from.
     */
    public static final int LOCALIZED_DATA_OBJECT = 3;
    public static final int STRING_DATA_OBJECT = 2;
    public static final int JSON_DATA_OBJECT = 1;
    public static final int JSON_ERROR = 2;
    public static final int LOCALIZED_DATA_FILE = 5;
    public static final int DEVICE_REGISTERED = 6;
    public static final int DEVICE_SYNC = 7;
    public static final int SERVER_REACHABLE = 8;

    public static final int HTTP_OK = 0;
    public static final int HTTP_ERROR = 1;
    public static final int HTTP_TIMEOUT = 3;

    /* JSON field names*/
    public static final String JSON_ERROR_CODE = "error_code";

    // Related JSON fields of tag/<object>
    public static final String JSON_SUCCESS = "success";
    public static final String JSON_VERSION = "client_version";
    public static final String JSON_TOKEN = "session_token";
    public static final String JSON_USERNAME = "username";
    public static final String JSON_PASSWORD = "password";

    // Related JSON fields of tag/mobile-init objects
    public static final String JSON_DESKTOP = "desktop_domain";
    public static final String JSON_MOBILE = "mobile_domain";
    public static final String JSON_LOCALE = "locale";
    public static final String JSON_FALLBACK_LOCALE = "fallback_locale";

    /**
     * {@code true} value indicates that new client is needed to work with current server
     */
    public static final String JSON_NEW_VERSION = "new_client_needed";

    /**
     * Holds information about locale’s name and the related URL to get it, as well as JSON
     * field name which relates to current locale (info about which is stored by {@link #JSON_LOCALE})
     */
    public static final String JSON_LOCALES = "locales";
    public static final String JSON_LOCALE_FILE = "app_language_file";

    public static final String JSON_LOCALE_RIGHT_TO_LEFT = "locale_right_to_left";

    public static final String JSON_SCREEN_SIZE =  "screen_size";
    public static final String JSON_SCREEN_DENSITY = "screen_density";
    public static final String JSON_BLUETOOTH_VERSION = "bluetooth_version";
    public static final String JSON_ANDROID_API_LEVEL = "android_api_level";
    public static final String JSON_OS = "os";
    public static final String JSON_MESSAGE_KEY = "messageKey";

    public static final String JSON_ERRORS = "errors";
    public static final String JSON_MESSAGE = "message";

    /**
     * BetaAppUtils.getBluetoothVersion returns exactly one of these three strings. The holder is
     * an inner class, but its members are compile-time constants, so they are read without any
     * instance.
     */
    public class BluetoothConstants {
        public static final String NOT_PRESENT = "not_present";
        public static final String BLUETOOTH = "bluetooth";
        public static final String BLUETOOTH_LE = "bluetooth_le";
    }

    /**
     * BetaAppUtils.getScreenSizeCategory returns one of these; UNDEFINED covers every size bucket
     * it does not match.
     */
    public class ScreenSizeCategoryConstants {
        public static final String SMALL = "Small";
        public static final String NORMAL = "Normal";
        public static final String LARGE = "Large";
        public static final String XLARGE = "Xlarge";
        public static final String UNDEFINED = "undefined";
    }

}
