package com.nordador.mybetaapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.nordador.mybetaapp.utils.DialogButtonClickListener;
import com.nordador.mybetaapp.utils.LocalizedStrings;
import com.nordador.mybetaapp.utils.NetworkTaskErrors;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a simple information dialog with just an OK button.
 */

public class InfoDialog extends BaseDialogFragment {
    /**
     * Same key as the OK text in the other dialogs, so one localized string serves all of them.
     */
    private static final String KEY_OK_BUTTON = "okButtonText";

    private static final String KEY_NO_NETWORK_MESSAGE = "noNetworkMessage";
    private static final String KEY_HTTP_REQUEST_TIMED_OUT_MESSAGE = "httpRequestTimedOutMessage";
    private static final String KEY_GENERIC_ERROR_MESSAGE = "genericErrorMessage";
    private static final String KEY_ERROR_CODE_LABEL = "errorCodeLabel";

    /**
     * An object that sets up an InfoDialog's specification.
     */
    public static class SpecBuilder {
        /**
         * Each value has a matching Set flag because false and null are valid values and could not
         * otherwise show that a setter was never called.
         */
        private String titleKey;
        private boolean titleKeySet = false;
        private String titleDefault;
        private boolean titleDefaultSet = false;

        private String messageKey;
        private boolean messageKeySet = false;
        private String messageDefault;
        private boolean messageDefaultSet = false;

        private NetworkTaskErrors.Type errorType;
        private boolean errorTypeSet = false;

        private boolean isCancellable;
        private boolean isCancellableSet = false;

        private boolean finishActivityOnDismiss;
        private boolean finishActivityOnDismissSet = false;

        /**
         * Sets localization keys for dialog's title.
         *
         * @param titleKey Title localization key.
         * @return The builder itself to allow chained calls.
         */
        public SpecBuilder setTitleKey(@NonNull String titleKey) {
            Objects.requireNonNull(titleKey, "titleKey can not be null");

            this.titleKey = titleKey;
            titleKeySet = true;
            return this;
        }

        /**
         * Sets default text value for dialog's title.
         *
         * @param titleDefault Default text value for title.
         * @return The builder itself to allow chained calls.
         */
        public SpecBuilder setTitleDefault(@NonNull String titleDefault) {
            Objects.requireNonNull(titleDefault, "titleDefault can not be null");

            this.titleDefault = titleDefault;
            titleDefaultSet = true;
            return this;
        }

        /**
         * Sets localization key for dialog's message.
         * This can be set or {@link #setErrorType}, but not both.
         * If this isn't set, then {@link #setErrorType} should be set.
         *
         * @param messageKey Localization key for dialog's message.
         * @return The builder itself to allow chained calls.
         */
        public SpecBuilder setMessageKey(@NonNull String messageKey) {
            Objects.requireNonNull(messageKey, "messageKey can not be null");

            this.messageKey = messageKey;
            messageKeySet = true;
            return this;
        }

        /**
         * Sets default text value for dialog's message.
         * This can be set or {@link #setErrorType}, but not both.
         * If this isn't set, then {@link #setErrorType} should be set.
         *
         * @param messageDefault Default text value for message.
         * @return The builder itself to allow chained calls.
         */
        public SpecBuilder setMessageDefault(@NonNull String messageDefault) {
            Objects.requireNonNull(messageDefault, "messageDefault can not be null");

            this.messageDefault = messageDefault;
            messageDefaultSet = true;
            return this;
        }

        /**
         * Sets the error type used for the dialog's message.
         * This can be set or {@link #setMessageKey} along with {@link #setMessageDefault}, but not both.
         * If this isn't set, then {@link #setMessageKey} along with {@link #setMessageDefault} should be set.
         *
         * @param errorType Error type used for dialog's message.
         * @return The builder itself to allow chained calls.
         */
        public SpecBuilder setErrorType(@NonNull NetworkTaskErrors.Type errorType) {
            Objects.requireNonNull(errorType, "errorType can not be null");

            this.errorType = errorType;
            errorTypeSet = true;
            return this;
        }

        /**
         * Sets whether the dialog is cancellable by tapping outside of the dialog or pressing Back button.
         *
         * @param cancellable True if the dialog is cancellable by tapping outside of the dialog or
         *                    pressing Back button. False otherwise.
         * @return The builder itself to allow chained calls.
         */
        public SpecBuilder setCancellable(boolean cancellable) {
            isCancellable = cancellable;
            isCancellableSet = true;
            return this;
        }

        /**
         * Sets whether the activity, where the dialog is displayed, should be finished on dialog dismiss.
         *
         * @param finishActivityOnDismiss True to finish the activity on dismiss. False otherwise.
         * @return The builder itself to allow chained calls.
         */
        public SpecBuilder setFinishActivityOnDismiss(boolean finishActivityOnDismiss) {
            this.finishActivityOnDismiss = finishActivityOnDismiss;
            finishActivityOnDismissSet = true;
            return this;
        }

        /**
         * Creates new spec for a dialog with parameters set to the builder.
         *
         * @return The spec.
         */
        @NonNull
        public Spec build() {
            // Checks run in this order, and the first missing parameter is the one named in the
            // exception.
            if (!titleKeySet) {
                fail("titleKey");
            }
            if (!titleDefaultSet) {
                fail("titleDefault");
            }
            // errorType alone satisfies both message checks. If both errorType and a message are
            // set, errorType decides the text in onCreateDialog.
            if (!errorTypeSet && !messageKeySet) {
                fail("errorType or messageKey");
            }
            if (!errorTypeSet && !messageDefaultSet) {
                fail("errorType or messageDefault");
            }
            if (!isCancellableSet) {
                fail("isCancellable");
            }
            if (!finishActivityOnDismissSet) {
                fail("finishActivityOnDismiss");
            }

            return new Spec(titleKey, titleDefault, messageKey, messageDefault, errorType, isCancellable, finishActivityOnDismiss);
        }

        private void fail(String parameterName) {
            throw new RuntimeException("Unable to create " + Spec.class.getName() + " - " + parameterName + " must be specified");
        }
    }

    /**
     * Complete specification for a dialog.
     */
    public static class Spec implements Serializable {
        public final String titleKey;
        public final String titleDefault;

        public final String messageKey;
        public final String messageDefault;

        public final NetworkTaskErrors.Type errorType;

        public final boolean isCancellable;
        public final boolean finishActivityOnDismiss;

        public Spec(
                String titleKey,
                String titleDefault,
                String messageKey,
                String messageDefault,
                NetworkTaskErrors.Type errorType,
                boolean isCancellable,
                boolean finishActivityOnDismiss)
        {
            this.titleKey = titleKey;
            this.titleDefault = titleDefault;
            this.messageKey = messageKey;
            this.messageDefault = messageDefault;
            this.errorType = errorType;
            this.isCancellable = isCancellable;
            this.finishActivityOnDismiss = finishActivityOnDismiss;
        }

        @Override
        public String toString() {
            return "Spec{" +
                    "titleKey='" + titleKey + '\'' +
                    ", titleDefault='" + titleDefault + '\'' +
                    ", messageKey='" + messageKey + '\'' +
                    ", messageDefault='" + messageDefault + '\'' +
                    ", errorType=" + errorType +
                    ", isCancellable=" + isCancellable +
                    ", finishActivityOnDismiss=" + finishActivityOnDismiss +
                    '}';
        }
    }

    /**
     * Prefixed with the class name so the key cannot clash with other entries in the arguments
     * Bundle.
     */
    private static final String KEY_SPEC = InfoDialog.class.getName() + ".KEY_SPEC";
    private static final String TAG = InfoDialog.class.getSimpleName();

    /**
     * Shows a dialog.
     *
     * @param fragmentManager Fragment manager to be used to show the dialog.
     * @param spec Specification for the dialog.
     */
    public static void show(FragmentManager fragmentManager, Spec spec) {
        final Bundle args = new Bundle();
        args.putSerializable(KEY_SPEC, spec);

        final InfoDialog dialog = new InfoDialog();
        dialog.setArguments(args);
        dialog.show(fragmentManager, TAG);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Spec spec = getSpecArgs();
        log("onCreate: spec = " + spec);

        // DialogFragment applies its own cancelable flag to the dialog, so this call is the one
        // that governs Back and outside taps.
        setCancelable(spec.isCancellable);
    }

    /**
     * Creates the dialog with localized title, message and an "OK" button.
     *
     * @param savedInstanceState Saved state bundle.
     * @return Instantiated dialog.
     */
    @NonNull @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        log("onCreateDialog: savedInstanceState = " + savedInstanceState);

        final Spec spec = getSpecArgs();

        // Each lookup below uses a key put into this map, so every key read later must have a
        // default here.
        final Map<String, String> localizationDefault = new HashMap<>();
        localizationDefault.put(KEY_OK_BUTTON, "OK");
        localizationDefault.put(spec.titleKey, spec.titleDefault);
        localizationDefault.put(spec.messageKey, spec.messageDefault);

        // Defaults for all error texts are added, because the message is chosen from errorType
        // only after the lookup.
        if (spec.errorType != null) {
            localizationDefault.put(KEY_NO_NETWORK_MESSAGE, "Internet connection required.");
            localizationDefault.put(KEY_HTTP_REQUEST_TIMED_OUT_MESSAGE, "Unable to connect to server. Please retry again in a few minutes. If the problem persists, please contact your local support personnel.");
            localizationDefault.put(KEY_GENERIC_ERROR_MESSAGE, "Unexpected error. Please retry again in a few minutes. If the problem persists, please contact your local support personnel.");
            localizationDefault.put(KEY_ERROR_CODE_LABEL, "(error code: %s)");
        } else {
            localizationDefault.put(spec.messageKey, spec.messageDefault);
        }

        final LocalizedStrings.Info localizedStrings = LocalizedStrings.getLocalizedStrings(localizationDefault);

        final String okText = localizedStrings.get(KEY_OK_BUTTON);
        final String dialogTitle = localizedStrings.get(spec.titleKey);
        final String dialogMessage;
        // errorType takes precedence over messageKey when both are present.
        if (spec.errorType != null) {
            dialogMessage = createMessageForErrorType(spec.errorType, localizedStrings);
        } else {
            dialogMessage = localizedStrings.get(spec.messageKey);
        }

        return new AlertDialog.Builder(getActivity())
                .setMessage(dialogMessage)
                .setTitle(dialogTitle)
                .setNeutralButton(okText, new DialogButtonClickListener() {
                    @Override
                    public void onButtonClick(DialogInterface dialog, int which) {
                        log("OK btn clicked");
                        // The button dismisses the dialog by itself; the activity is finished only
                        // when the spec asks for it.
                        if (spec.finishActivityOnDismiss) {
                            finishActivity("OK_btn");
                        }
                    }
                })
                .setCancelable(spec.isCancellable)
                .create();
    }

    /**
     * Runs on Back or outside tap but not on the OK button, so both ways out finish the activity
     * when the spec asks for it.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        log("onCancel");
        super.onCancel(dialog);

        final Spec spec = getSpecArgs();
        if (spec.finishActivityOnDismiss) {
            finishActivity("onCancel");
        }
    }

    /**
     * Skips a detached fragment with no activity and an activity that is already finishing, so
     * finish runs at most once.
     */
    private void finishActivity(String caller) {
        log("finishActivity: caller " + caller);
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            log("finishActivity: going to finish activity " + activity.getClass().getSimpleName());
            activity.finish();
        }
    }

    /**
     * requireArguments throws IllegalStateException when the dialog was created without arguments,
     * not through show.
     */
    private Spec getSpecArgs() {
        final Bundle args = requireArguments();
        final Spec spec = (Spec) args.getSerializable(KEY_SPEC);
        return spec;
    }

    /**
     * Produces the body, a space, then the label with errorType.errorCode in place of %s. With the
     * defaults, NO_NETWORK gives "Internet connection required. (error code: " followed by the
     * code and ")".
     */
    private String createMessageForErrorType(NetworkTaskErrors.Type errorType, LocalizedStrings.Info localizedStrings) {
        final String bodyText;

        switch (errorType) {
            case NO_NETWORK:
                bodyText = localizedStrings.get(KEY_NO_NETWORK_MESSAGE);
                break;
            case HTTP_REQUEST_TIMED_OUT:
                bodyText = localizedStrings.get(KEY_HTTP_REQUEST_TIMED_OUT_MESSAGE);
                break;
            case HTTP_RESPONSE_CODE_NOT_OK:
            case GENERIC_IO:
            case UNEXPECTED_SERVER_RESPONSE:
            case GENERIC:
                bodyText = localizedStrings.get(KEY_GENERIC_ERROR_MESSAGE);
                break;
            // Any new NetworkTaskErrors.Type constant needs a case here, or showing the dialog
            // throws.
            default:
                throw new RuntimeException("unexpected errorType " + errorType);
        }

        // The label needs a %s. String.format ignores extra arguments, so a label without one
        // drops the code with no error.
        final String format = Objects.requireNonNull(localizedStrings.get(KEY_ERROR_CODE_LABEL));
        final String errorCodeText = String.format(format, errorType.errorCode);
        return bodyText + " " + errorCodeText;
    }
}
