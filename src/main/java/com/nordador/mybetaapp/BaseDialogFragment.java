package com.nordador.mybetaapp;

import androidx.fragment.app.DialogFragment;

import com.nordador.mybetaapp.log.Logger;

/**
 * Base of the app's dialogs: logging under the class name.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected void log(String message) {
        Logger.d(getClass().getSimpleName(), message);
    }
}
