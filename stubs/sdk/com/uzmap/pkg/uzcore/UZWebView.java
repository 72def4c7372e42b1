package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.webkit.WebView;

/**
 * Stand-in for the engine SDK's web view, which runs the app's scripts and hosts its modules.
 */
public class UZWebView extends WebView {

	public UZWebView(Context context) {
		super(context);
	}
}
