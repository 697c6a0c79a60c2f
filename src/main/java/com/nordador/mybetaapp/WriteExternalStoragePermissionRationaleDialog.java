/*
 * Explains why storage access is needed before a permission request and, on OK, notifies the
 * hosting activity through Listener. show adds a new instance under the class-name tag. Cancelling
 * is turned off both on the fragment in onCreate and on the AlertDialog, so OK is the only way to
 * close it. Its texts come from LocalizedStrings with the English defaults passed in.
 */
package com.nordador.mybetaapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.nordador.mybetaapp.utils.DialogButtonClickListener;
import com.nordador.mybetaapp.utils.LocalizedStrings;

import java.util.HashMap;
import java.util.Map;

public class WriteExternalStoragePermissionRationaleDialog extends BaseDialogFragment {
	
	private static final String TAG = WriteExternalStoragePermissionRationaleDialog.class.getSimpleName();

	private static final Map<String,String> DEFAULT_LOCALIZATION = new HashMap<String,String>() {{
		put("WriteExternalStoragePermissionRationale", "Storage access must be allowed in order to export injections log.\n\nUpon clicking OK button, the permission request will be presented.");
		put("okButtonText", "OK");
	}};

	private static final String KEY_MESSAGE = "WriteExternalStoragePermissionRationale";
	private static final String KEY_OK = "okButtonText";

	/**
	 * The activity hosting this dialog must implement this, because the OK handler casts
	 * requireActivity() to it and throws ClassCastException otherwise.
	 */
	public interface Listener {
		void onWriteExternalStoragePermissionRationaleDialogOkClicked();
	}

	public static void show(@NonNull FragmentManager fmgr) {
		new WriteExternalStoragePermissionRationaleDialog().show(fmgr, TAG);
	}

	/**
	 * Makes the fragment non-cancelable, so back presses and outside touches can't dismiss it and
	 * the user must press OK.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		log("onCreateDialog: savedInstanceState = "+ savedInstanceState);

		LocalizedStrings.Info localizedStrings = LocalizedStrings.getLocalizedStrings(DEFAULT_LOCALIZATION);

		String message = localizedStrings.get(KEY_MESSAGE);
		String okButtonText = localizedStrings.get(KEY_OK);

		return new AlertDialog.Builder(getActivity()).setMessage(message)
				.setNeutralButton(okButtonText, new DialogButtonClickListener() {
					// requireActivity throws IllegalStateException if the fragment is no longer
					// attached when the click arrives.
					@Override
					public void onButtonClick(@NonNull DialogInterface dialog, int whichButton) {
						((Listener)requireActivity()).onWriteExternalStoragePermissionRationaleDialogOkClicked();
					}
				})
				.setCancelable(false)
				.create();
	}
}
