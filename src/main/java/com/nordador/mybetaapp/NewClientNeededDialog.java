/*
 * Shows a one-button alert saying a newer app version exists. A caller on the main thread uses
 * showIfNotAlreadyShown, which adds the fragment under its class-name tag only when no fragment
 * with that tag is present. onCreateDialog then builds the AlertDialog from texts looked up
 * through LocalizedStrings, with the English texts in DEFAULT_LOCALIZATION passed in. The OK
 * button and a cancel only log.
 */
package com.nordador.mybetaapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.nordador.mybetaapp.log.Logger;
import com.nordador.mybetaapp.utils.DialogButtonClickListener;
import com.nordador.mybetaapp.utils.LocalizedStrings;

import java.util.HashMap;
import java.util.Map;

public class NewClientNeededDialog extends BaseDialogFragment {
	
	private static final String TAG = NewClientNeededDialog.class.getSimpleName();

	/**
	 * English texts handed to LocalizedStrings; each key here must equal KEY_TITLE, KEY_MESSAGE or
	 * KEY_OK below, or that lookup will not match this entry.
	 */
	private static final Map<String,String> DEFAULT_LOCALIZATION = new HashMap<String,String>() {{
		put("newClientNeededTitle", "Update app");
		put("newClientNeededMessage", "There is a new version of this app available, please update as soon as possible.");
		put("okButtonText", "OK");
	}};

	private static final String KEY_TITLE = "newClientNeededTitle";
	private static final String KEY_MESSAGE = "newClientNeededMessage";
	private static final String KEY_OK = "okButtonText";

	/**
	 * The tag lookup stops a second call from adding another copy while one is already attached to
	 * this FragmentManager.
	 */
	@MainThread
	public static void showIfNotAlreadyShown(@NonNull FragmentManager fragmentManager) {
		if (fragmentManager.findFragmentByTag(TAG) == null) {
			DialogFragment dialog = new NewClientNeededDialog();
			dialog.show(fragmentManager, TAG);
		} else {
			Logger.d(TAG, "showIfNotAlreadyShown: "+ TAG +" is already shown, so just do nothing..");
		}
	}

	/**
	 * Runs on each dialog creation, including after recreation with a saved state, so the texts
	 * are looked up again every time.
	 */
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		log("onCreateDialog: savedInstanceState = "+ savedInstanceState);

		LocalizedStrings.Info localizedStrings = LocalizedStrings.getLocalizedStrings(DEFAULT_LOCALIZATION);

		String title = localizedStrings.get(KEY_TITLE);
		String message = localizedStrings.get(KEY_MESSAGE);
		String okButtonText = localizedStrings.get(KEY_OK);

		return new AlertDialog.Builder(getActivity()).setMessage(message).setTitle(title)
				.setNeutralButton(okButtonText, new DialogButtonClickListener() {
					// Only logs; the button carries no other action.
					@Override
					public void onButtonClick(@NonNull DialogInterface dialog, int whichButton) {
						log("OK btn clicked");
					}
				})
				.create();
	}

	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		log("onCancel");
		super.onCancel(dialog);
	}
}
