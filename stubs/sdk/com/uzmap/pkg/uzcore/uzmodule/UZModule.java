package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

/**
 * Stand-in for the engine SDK's module base: a module lives on the web view that loaded it.
 * widget:// paths lead to the app's bundled files, here the folder that the system property
 * "widget" names (default ./widget); fs:// paths to the app's files folder.
 */
public class UZModule {

	private final UZWebView webView;

	public UZModule(UZWebView webView) {
		this.webView = webView;
	}

	public Context context() {
		return webView.getContext();
	}

	public Activity activity() {
		return (Activity) webView.getContext();
	}

	public void startActivity(Intent intent) {
		activity().startActivity(intent);
	}

	public String makeRealPath(String path) {
		if (path.startsWith("widget://")) {
			return new File(System.getProperty("widget", "widget"), path.substring(9)).getPath();
		}
		if (path.startsWith("fs://")) {
			return new File(context().getFilesDir(), path.substring(5)).getPath();
		}
		return path;
	}
}
