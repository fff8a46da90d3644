/*
 * JavaScript bridge methods for a WebView, built on MainJSAction. CloseCurrentWebview stores the
 * value returned by AppJSUtil in a static field and finishes the Activity. ReadDeviceNo switches
 * to the UI thread and calls back into the page with the machine id. setWebView must be called
 * before ReadDeviceNo, because the callback uses mWebView.
 */
package com.brivozo.webapp.action;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.brivozo.util.AppJSUtil;
import com.brivozo.util.UserInfo;

//JS handling class
public class JSAction extends MainJSAction{
	/**
	 * Callback after close page
	 */
	public static String sCloseCallBack = null;

	public JSAction(Activity activity, View contentView) {
		super(activity, contentView);
	}


	@JavascriptInterface
	public void CloseCurrentWebview(String jsData) {
		//close the page
		Log.d("JSAction", "CloseCurrentWebview() jsData = " + jsData);
		// Held in a static field, so the value outlives this Activity after finish.
		sCloseCallBack = AppJSUtil.closeWebPage(jsData);
		mActivity.finish();
	}

	@Override
	@JavascriptInterface
	public void CreateWebview(String jsData) {
		AppJSUtil.createWebView(jsData, mActivity);
	}

	@Override
	@JavascriptInterface
	public void ReadDeviceNo(final String callback){
		System.out.println(callback);
		// loadUrl must run on the UI thread, but JavascriptInterface methods are called on a
		// background thread.
		mActivity.runOnUiThread(new Runnable(){
			
			@Override
			public void run() {
				
				String machineId = UserInfo.getInstance().getMachineID();
				// For callback "onDevice" and machine id "A1", this builds
				// javascript:onDevice('A1').
				String url = String.format("javascript:%s('%s')",callback,machineId);
				mWebView.loadUrl(url);
				
			}
		});
	}


	

	@Override
	public void onCreate() {
		super.onCreate();
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}
	
	@Override
	public void setWebView(WebView webView) {
		mWebView = webView;
		
	}
}
