/*
 * Tells the user the server can't be reached and that an Internet connection is needed, in a
 * one-button alert. showIfNotAlreadyShown is called on the main thread and adds the fragment under
 * the class simple name only when the FragmentManager holds no fragment with that tag.
 * onCreateDialog resolves the title, message and button text through LocalizedStrings from the
 * English map. Pressing OK only logs.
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

public class ServerUnreachableDialog extends BaseDialogFragment {

	private static final String TAG = ServerUnreachableDialog.class.getSimpleName();

	/**
	 * Built once when the class loads, as a double-brace anonymous HashMap subclass; its keys must
	 * stay equal to the KEY_ constants.
	 */
	private static final Map<String,String> DEFAULT_LOCALIZATION = new HashMap<String,String>() {{
		put("reachableTitle", "Server unreachable");
		put("reachableMessage", "You must be connected to the Internet to use this app.");
		put("okButtonText", "OK");
	}};

	private static final String KEY_TITLE = "reachableTitle";
	private static final String KEY_MESSAGE = "reachableMessage";
	private static final String KEY_OK = "okButtonText";

	/**
	 * Does nothing but log when a fragment tagged with this class name already exists, so repeated
	 * calls yield one dialog.
	 */
	@MainThread
	public static void showIfNotAlreadyShown(@NonNull FragmentManager fragmentManager) {
		if (fragmentManager.findFragmentByTag(TAG) == null) {
			DialogFragment dialog = new ServerUnreachableDialog();
			dialog.show(fragmentManager, TAG);
		} else {
			Logger.d(TAG, "showIfNotAlreadyShown: "+ TAG +" is already shown, so just do nothing..");
		}
	}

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
					@Override
					public void onButtonClick(@NonNull DialogInterface dialog, int whichButton) {
						log("OK btn clicked");
					}
				})
				.create();
	}

	/**
	 * Logs the cancel, then lets DialogFragment run its own cancel handling.
	 */
	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		log("onCancel");
		super.onCancel(dialog);
	}
}
