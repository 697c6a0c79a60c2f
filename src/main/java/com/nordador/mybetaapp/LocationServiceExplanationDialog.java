/*
 * Shows a non-cancellable alert explaining that the location service must be on, and passes the OK
 * tap to the hosting activity through the Listener interface. show() adds the fragment under its
 * simple class name as tag. onCreate disables cancellation. onCreateDialog then fetches localized
 * text, with English text passed in as defaults, and renders the HTML tags in the message.
 */
package com.nordador.mybetaapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentManager;

import com.nordador.mybetaapp.utils.DialogButtonClickListener;
import com.nordador.mybetaapp.utils.LocalizedStrings;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class LocationServiceExplanationDialog extends BaseDialogFragment {
    private static final String TAG = LocationServiceExplanationDialog.class.getSimpleName();

    private static final String KEY_MESSAGE = "LocationServiceExplanation";
    private static final String KEY_OK = "okButtonText";

    /**
     * Defaults handed to LocalizedStrings. The message uses bold and line-break HTML tags, which
     * are turned into styled text when the dialog is built.
     */
    private static final Map<String, String> DEFAULT_LOCALIZATION = new HashMap<String, String>() {{
        put(KEY_MESSAGE, "Location service must be turned ON in order to detect autoinjectors via Bluetooth. myBETAapp does <b>NOT</b> use or transmit your location at any time.<br/><br/>Upon clicking OK button, system Location settings will be presented.");
        put(KEY_OK, "OK");
    }};

    /**
     * The OK handler casts requireActivity() to this interface, so the hosting activity must
     * implement it or a ClassCastException follows.
     */
    public interface Listener {
        void onLocationServiceExplanationDialogOkClicked();
    }

    public static void show(FragmentManager fragmentManager) {
        final LocationServiceExplanationDialog dialog = new LocationServiceExplanationDialog();
        dialog.show(fragmentManager, TAG);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cancellation is disabled on the fragment here and again on the AlertDialog, so neither
        // Back nor a tap outside closes the dialog.
        setCancelable(false);
    }

    /**
     * This method will be called after {@link #onCreate(Bundle)} and before {@link #onCreateView}.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        log("onCreateDialog: savedInstanceState = " + savedInstanceState);

        final LocalizedStrings.Info localizedStrings = LocalizedStrings.getLocalizedStrings(DEFAULT_LOCALIZATION);

        // Both lookups go through requireNonNull, so a missing string throws NullPointerException
        // before the dialog is built.
        final String message = Objects.requireNonNull(localizedStrings.get(KEY_MESSAGE));
        final String okButtonText = Objects.requireNonNull(localizedStrings.get(KEY_OK));
        // The message is parsed with FROM_HTML_MODE_LEGACY so the bold and break tags appear as
        // formatting, not as raw text.
        return new AlertDialog.Builder(getActivity())
                .setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setNeutralButton(okButtonText, new DialogButtonClickListener() {
                    @Override
                    public void onButtonClick(DialogInterface dialog, int which) {
                        ((Listener)requireActivity()).onLocationServiceExplanationDialogOkClicked();
                    }
                })
                .setCancelable(false)
                .create();
    }

}
