/*
 * Gives each fragment logging shortcuts that tag every line with the subclass's simple name, so no
 * subclass needs a tag field of its own.
 */
package com.nordador.mybetaapp;

import androidx.fragment.app.Fragment;

import com.nordador.mybetaapp.log.Logger;

/**
 * Base of the app's fragments: logging under the class name.
 */
public abstract class BaseFragment extends Fragment {

    protected void log(String message) {
        Logger.d(getClass().getSimpleName(), message);
    }

    protected void logI(String message) {
        Logger.i(getClass().getSimpleName(), message);
    }

    protected void logE(String message, Throwable throwable) {
        Logger.e(getClass().getSimpleName(), message, throwable);
    }
}
