package com.nordador.mybetaapp.utils;

import android.content.DialogInterface;

/**
 * One-shot listener. After the first click, every later click on this instance is ignored, so each
 * dialog needs a new instance.
 */
public abstract class DialogButtonClickListener implements DialogInterface.OnClickListener {

    /* Since there is no any way to disable a button in a dialog, we need to
     * have this flag set, in order to prevent multiple invocations of onButtonClick()
     * (double click on a button starts another click after some period) */
    private boolean processClick = true;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (processClick) {
            // This flag is never set back to true.
            processClick = !processClick;
            this.onButtonClick(dialog, which);
        }
    }

    public abstract void onButtonClick(DialogInterface dialog, int which);
}
