package com.brivozo.util;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import com.brivozo.webapp.WebPageActivity;
import com.brivozo.webapp.action.JSAction;

import org.json.JSONException;
import org.json.JSONObject;

public class AppJSUtil {

    /**
     * Close the WebPageActivity.
     *
     * @param jsData Base64 encoded json holding the js callback
     *
     * @return js code for execution, or null if the json is invalid
     */
    public static String closeWebPage(String jsData) {
        // Only JSONException is caught below; input that is not valid Base64 makes decode throw
        // IllegalArgumentException to the caller.
        jsData = new String(Base64.decode(jsData, Base64.DEFAULT));
        Log.d("AppJSUtil", "closeWebPage() jsData = " + jsData);
        String javaScriptCode = null;
        try {
            JSONObject object = new JSONObject(jsData);
            // A missing callback key yields an empty string, so the result is "javascript:" rather
            // than null.
            String closeDataCallback = object.optString("callback");
            javaScriptCode = String.format("javascript:%s", closeDataCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return javaScriptCode;
    }

    public static void closeWebPageCallBack(WebView webView) {
        // The stored callback runs at most once, because clearing it stops later calls from
        // replaying it.
        if (!TextUtils.isEmpty(JSAction.sCloseCallBack)) {
            webView.loadUrl(JSAction.sCloseCallBack);
            JSAction.sCloseCallBack = null;
        }
    }

    /**
     * Start new WebPageActivity.
     *
     * @param jsData The Base64 encoded json parameter.
     * @param activity The activity.
     */
    public static void createWebView(String jsData, Activity activity) {
        jsData = new String(Base64.decode(jsData, Base64.DEFAULT));
        Log.d("AppJSUtil", "createWebView() jsData = " + jsData);
        WebPageActivity.start(activity, jsData);
    }
}
