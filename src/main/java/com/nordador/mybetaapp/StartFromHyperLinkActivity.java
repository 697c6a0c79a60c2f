/*
 * Forwards a link launch to SplashScreen in a new task and finishes itself, so the splash runs the
 * startup steps.
 */
package com.nordador.mybetaapp;

import android.content.Intent;
import android.os.Bundle;

public class StartFromHyperLinkActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = new Intent(this, SplashScreen.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		finish();
	}
}
