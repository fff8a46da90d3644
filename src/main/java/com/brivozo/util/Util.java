/*
 * Assorted static helpers: the app's version name, a stable device identifier, Base64 decoding to
 * text, a wait dialog, and a notification. It also keeps a key-value store for web pages in the
 * "web_cache" preferences file. saveWebCache and getWebCache read a JSON request and return a
 * javascript: url string that calls the request's callback with the result.
 */
package com.brivozo.util;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class Util {
	/**
	 * Incremented before each notify, so each notification in the process gets a new id and none
	 * replaces an earlier one. The counter starts again at 0 with each new process.
	 */
	private static int sNotifyId = 0;

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package gives an empty string rather than null.
			return "";
		}
	}

	/**
	 * 机器码：由 ANDROID_ID 与设备型号信息生成，同一设备上结果固定
	 */
	public static String getMachineID(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null ANDROID_ID becomes empty, so the seed still carries the build fields.
		// nameUUIDFromBytes is deterministic, so the same seed always gives the same 32 uppercase
		// hex characters once the dashes are removed.
		String seed = (androidId == null ? "" : androidId) + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.BOARD;
		return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString()
				.replace("-", "").toUpperCase(Locale.US);
	}

	public static String getFromBase64(String str) {
		if (str == null)
			return null;
		// Base64.DEFAULT accepts line breaks in the input. Malformed input makes decode throw
		// IllegalArgumentException, which is not caught here.
		return new String(Base64.decode(str, Base64.DEFAULT), StandardCharsets.UTF_8);
	}

	public static ProgressDialog getWaitDialog(Activity activity, String msg) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(msg);
		// A touch outside does not close the dialog, but the back key still can. The caller must
		// call show().
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * jsData: {"key":"k","value":"v","callback":"cb"}，保存后返回 javascript:cb('1')
	 */
	public static String saveWebCache(Application app, String jsData) {
		try {
			JSONObject json = new JSONObject(jsData);
			SharedPreferences sp = app.getSharedPreferences("web_cache", Context.MODE_PRIVATE);
			// commit writes synchronously and its result is ignored. On this path the callback
			// always receives '1'.
			sp.edit().putString(json.getString("key"), json.getString("value")).commit();
			return String.format("javascript:%s('%s')", json.getString("callback"), "1");
		} catch (JSONException e) {
			// Bad JSON, or a missing key, value or callback, gives a bare javascript: url that
			// calls nothing.
			return "javascript:";
		}
	}

	/**
	 * jsData: {"key":"k","callback":"cb"}，返回 javascript:cb('v')，未保存过的 key 返回空串
	 */
	public static String getWebCache(Application app, String jsData) {
		try {
			JSONObject json = new JSONObject(jsData);
			SharedPreferences sp = app.getSharedPreferences("web_cache", Context.MODE_PRIVATE);
			String value = sp.getString(json.getString("key"), "");
			// 转义后放入 JS 单引号字符串
			value = value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
			return String.format("javascript:%s('%s')", json.getString("callback"), value);
		} catch (JSONException e) {
			return "javascript:";
		}
	}

	public static void showUpNotification(Activity activity, String title, String text) {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Android 8.0 and later need a channel. Creating "msg" again on each call with the same id
		// is allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel("msg", "消息", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(activity, "msg");
		} else {
			builder = new Notification.Builder(activity);
		}
		if (title == null)
			title = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
		builder.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(title)
				.setContentText(text)
				.setAutoCancel(true);
		manager.notify(++sNotifyId, builder.build());
	}
}
