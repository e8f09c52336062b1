/*
 * Static helpers around WebView calls, each marked with the API level it targets, plus a factory
 * for the custom MyWebView.
 */
package it.lannorio.newsengine;

import android.annotation.TargetApi;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import CustomWebView.MyWebView;

public class HigherAPILevelFunctions {
	/**
	 * Builds the article WebView.
	 */
	public static MyWebView getMyWebView(Context context) {
		return new MyWebView(context);
	}

	@TargetApi(5)
	public static void setWebViewDatabasePath(WebView webView,
			Context appContext) {
		WebSettings webSettings = webView.getSettings();
		// Uses the app's private databases directory, which getDir creates when absent.
		String databasePath = appContext.getDir("databases", Context.MODE_PRIVATE).getPath();
		webSettings.setDatabasePath(databasePath);	
	}

	
	@TargetApi(11)
	public static void onPauseWebView(WebView webView) {	
			webView.onPause();
	}
	
	@TargetApi(11)
	public static void onResumeWebView(WebView webView) {	
			webView.onResume();
	}


}
