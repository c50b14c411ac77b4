/*
 * Opens a screen made only of a WebView created in code; nothing is loaded into it.
 */
package ru.prinoto.stickman;

import android.os.Bundle;
import android.webkit.WebView;

import roboguice.activity.RoboActivity;

public class Help extends RoboActivity {

	private WebView mView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mView = new WebView(this);
		
		setContentView(mView);
		
		
	}
}
