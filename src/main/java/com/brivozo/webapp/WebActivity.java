/*
 * A minimal browser screen. start puts the url in the "url" extra, and onCreate makes a
 * JavaScript-enabled WebView the whole content and loads that url.
 */
package com.brivozo.webapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a url that a page asked to open.
 */
public class WebActivity extends Activity {

	public static void start(Activity activity, String url) {
		Intent intent = new Intent(activity, WebActivity.class);
		intent.putExtra("url", url);
		activity.startActivity(intent);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
