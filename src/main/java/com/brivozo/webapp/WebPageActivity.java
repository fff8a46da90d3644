/*
 * onCreate builds the WebView from activity_main, turns on JavaScript and DOM storage, and exposes
 * one JSAction to the page under JS_NAME before loading getPageUrl(). Activity results, permission
 * results, resume and destroy are all forwarded to that same JSAction, so work it starts finishes
 * through these calls. start opens this class with the url taken from a JSON string.
 */
package com.brivozo.webapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivozo.util.AppJSUtil;
import com.brivozo.webapp.action.JSAction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of the app in a WebView whose JavaScript reaches the phone through JSAction.
 */
public class WebPageActivity extends FragmentActivity {
	/**
	 * The name under which pages call the bridge.
	 */
	public static final String JS_NAME = "android";
	/**
	 * Assigned in onCreate, so subclasses can use it only after super.onCreate returns.
	 */
	protected WebView webView;
	protected JSAction jsAction;

	/**
	 * @param json the page's parameters, {"url":"..."}
	 */
	public static void start(Activity activity, String json) {
		// Bad JSON or a missing url is only printed, and no screen opens.
		try {
			Intent intent = new Intent(activity, WebPageActivity.class);
			intent.putExtra("url", new JSONObject(json).getString("url"));
			activity.startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected String getPageUrl() {
		return getIntent().getStringExtra("url");
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		webView = findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		jsAction = new JSAction(this, findViewById(R.id.activity_layout));
		// The bridge receives the view before loadUrl, so it holds the WebView before the page can
		// call it.
		jsAction.setWebView(webView);
		webView.addJavascriptInterface(jsAction, JS_NAME);
		// This runs inside the parent's onCreate, so an override must not rely on anything a
		// subclass sets after super.onCreate.
		webView.loadUrl(getPageUrl());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The bridge receives the same request and result codes after the framework's own
		// handling.
		jsAction.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		jsAction.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		jsAction.onResume();
		// Runs the callback that a page closed above this one left behind.
		AppJSUtil.closeWebPageCallBack(webView);
	}

	@Override
	protected void onDestroy() {
		// The bridge is torn down before the activity's own destroy runs.
		jsAction.onDestroy();
		super.onDestroy();
	}
}
