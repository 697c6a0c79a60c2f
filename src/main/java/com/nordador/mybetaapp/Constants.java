/*
 * Groups app-wide constants as nested static classes and enums: broadcast action strings,
 * preference file and key names, a notification ID, notification channel definitions and the
 * states of a sync progress. Nothing here holds changing state; every value is either a
 * compile-time constant or an enum field fixed when its constant is built.
 */
package com.nordador.mybetaapp;

import android.app.NotificationManager;

public class Constants {

    /**
     * Each action string has the same text as its constant name.
     */
    public static class Broadcasts {
        public static final String ACTION_LOCALIZED_STRINGS_LOADED_FROM_SERVER = "ACTION_LOCALIZED_STRINGS_LOADED_FROM_SERVER";
        public static final String ACTION_LOCALIZED_STRINGS_LOADED_FROM_PREFS = "ACTION_LOCALIZED_STRINGS_LOADED_FROM_PREFS";
    }

    /**
     * The file name and the key inside that file are kept as separate constants; both are needed
     * to read or write the flag.
     */
    public static class Prefs {
        // Used to store flag whether location permission has been requested or not.
        public static final String LOCATION_PERMISSION_CHECK_FILENAME = "location_permission_check";
        public static final String LOCATION_PERMISSION_REQUESTED_KEY = "location_permission_requested";
    }

    public static class NotificationId {
        /**
         * Notification ID used by Device Communication Service (DCS) to show notifications.
         */
        public static final int DEVICE_COMMUNICATION_SERVICE_MESSAGE = 1;
    }

    /**
     * All Notification Channels to be used across the app.
     */
    public enum NotificationChannelSpec {
        /**
         * Arguments follow the constructor's order: id, name, description, importance, name
         * localization key, description localization key.
         */
        INJECTION_REMINDERS(
                "injection_reminders",
                "Injection Reminders",
                "Reminds when it's time to make a scheduled injection.",
                NotificationManager.IMPORTANCE_DEFAULT,
                "android_notification_channel_injection_reminders_name",
                "android_notification_channel_injection_reminders_description"),
        /**
         * Uses the same importance level as INJECTION_REMINDERS, so both channels are created at
         * NotificationManager.IMPORTANCE_DEFAULT.
         */
        AUTOINJECTOR_SYNC(
                "autoinjector_sync",
                "Injections synchronization",
                "Notifies when synchronization of injections from autoinjector is finished.",
                NotificationManager.IMPORTANCE_DEFAULT,
                "android_notification_channel_autoinjector_sync_name",
                "android_notification_channel_autoinjector_sync_description"),
        /**
         * The semicolon closes the constant list so fields and the constructor can follow; the
         * comma before it is allowed by Java.
         */
        ;

        /**
         * Fields are public and final and are set only in the constructor, so callers read them
         * directly with no getters.
         */
        public final String id;
        public final String name;
        public final String description;
        /**
         * Holds one of the NotificationManager.IMPORTANCE_* values.
         */
        public final int importance;
        /**
         * The two localization keys sit next to the plain English name and description, which give
         * text to fall back on for each channel.
         */
        public final String nameLocalizationKey;
        public final String descriptionLocalizationKey;

        NotificationChannelSpec(String id, String name, String description, int importance, String nameLocalizationKey, String descriptionLocalizationKey) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.importance = importance;
            this.nameLocalizationKey = nameLocalizationKey;
            this.descriptionLocalizationKey = descriptionLocalizationKey;
        }
    }

    public static class SyncProgress {

        /**
         * Lists the stages of a sync, from start through progress updates and finish to the user's
         * acknowledgement.
         */
        public enum Status {
            /**
             * Synchronization started.
             */
            STARTED,
            /**
             * Synchronization progress updated.
             */
            UPDATED,
            /**
             * Synchronization finished.
             */
            FINISHED,
            /**
             * User acknowledged finished synchronization result.
             */
            ACKNOWLEDGED
        }

    }
}
