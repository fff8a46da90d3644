package com.pelrofen.openapilib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * BCR Open API
 */
public class OpenApi {

	/**
	 * BCR正常返回的结果，JPeg格式的图片数据源
	 */
	public static final String EXTRA_KEY_IMAGE = "result_trimed_image";
	/**
	 * BCR正常返回的结果，vCard格式的名片数据源
	 */
	public static final String EXTRA_KEY_VCF = "result_vcf";
	/**
	 * BCR返回的错误代码
	 */
	public static final String ERROR_CODE = "error-code";
	/**
	 * BCR返回的对错误代码的描述
	 */
	public static final String ERROR_MESSAGE = "error-message";
	
	/**
	 * Parallel to packageNames: provider i belongs to package i, and chooseWhichPackageName
	 * indexes both.
	 */
	private static final String[] providers = new String[] {
		"content://com.pelrofen.provider.asia.openapi/",
		"content://com.pelrofen.provider.lite.openapi/",
		"content://com.pelrofen.provider.litecn.openapi/",
		"content://com.pelrofen.provider.latam.openapi/"
	};
	private static final String[] packageNames = new String[] {
		"com.pelrofen.BizCardReader",
		"com.pelrofen.BCRLite",
		"com.pelrofen.BCRLite_cn",
		"com.pelrofen.BCRLatam"
	};
	
	/**
	 * Stays -1 until isExistAppSupportOpenApi gets a version row from some provider.
	 */
	private int chooseWhichPackageName = -1;

	/**
	 * Open API v1.5
	 */
	public String getVersion() {
		return "1.5";
	}
	
	/**
	 * @return download link 
	 */
	public String getDownloadLink() {
		return downloadLinks;
	}
	
	private String downloadLinks = "http://static0.example/r/output/CamCard_Lite_OpenApi.apk";
	
	private String appId;
	private String appKey;
	private String userID;
	
	private OpenApi(String appId, String appKey, String userID) {
		this.appId = appId;
		this.appKey = appKey;
		this.userID = userID;
	}
	
	/**
	 * Get OpenApi instance, must be call first for {@linkplain #recognizeCardByCapture} or {@linkplain #recognizeCardByImage}.
	 * @param appKey the app key
	 * @return OpenApi instance
	 */
	public static OpenApi instance(String appKey) {
		// appId and userID default to empty strings and are still sent as extras.
		return new OpenApi("", appKey, "");
	}
	
	/**
	 * Get OpenApi instance, must be call first for {@linkplain #recognizeCardByCapture} or {@linkplain #recognizeCardByImage}.
	 * @param appKey the app key
	 * @param userID The user id to upload card to user account, and this userID can display card for web client
	 * @return OpenApi instance 
	 */
	public static OpenApi instance(String appKey, String userID) {
		return new OpenApi("", appKey, userID);
	}
	
	public static OpenApi instance(String appId, String appKey, String userID) {
		return new OpenApi(appId, appKey, userID);
	}
	
	/**
	 * Get whether CamCard installed
	 * @return true:installed 
	 */
	public boolean isCamCardInstalled(Context context) {
		PackageManager pm = context.getPackageManager();
		// Returns true as soon as any one package is found; it does not set
		// chooseWhichPackageName, so the recognize calls still need isExistAppSupportOpenApi.
		for (int i=0; i<packageNames.length; ++i) {
			try {
				pm.getPackageInfo(packageNames[i], PackageManager.GET_ACTIVITIES);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				continue;
			}
		}
		return false;
	}

	/**
	 * Get whether AppSupportOpenApi exist
	 * @return true if installed and support OpenApi
	 */
	public boolean isExistAppSupportOpenApi(Context context) {
		float localInstalledVersion = -1;
		for (int i=0; i<providers.length; ++i) {
			float currVersion = -1;
			Uri uri = Uri.parse(providers[i]);
			Cursor c = context.getContentResolver().query(uri,
					new String[] {"version"}, null, null, null);
			// A null cursor or an empty result leaves this provider out.
			if (c != null) {
				if (c.moveToFirst()) {
					currVersion = c.getFloat(0);
					// Strictly greater, so on equal versions the earlier provider wins.
					if (currVersion > localInstalledVersion) {
						localInstalledVersion = currVersion;
						chooseWhichPackageName = i;
					}
				}
				c.close();
			}
		}

		// The highest version is chosen even when below 1.5, so chooseWhichPackageName can be set
		// while this returns false.
		if (Float.valueOf(getVersion()) <= localInstalledVersion) {
			return true;
		}
		return false;
	}
	
	/**
	 * Go To CamCard; throws ActivityNotFoundException if no app supporting the OpenAPI is found.
	 */
	public void openCamCard(Activity activity) {
		// Probes here so openCamCard works without a prior check.
		if (chooseWhichPackageName == -1) {
			isExistAppSupportOpenApi(activity);
		}
		
		if (chooseWhichPackageName == -1) {
			throw new ActivityNotFoundException("ActivityNotFound!");
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		// startActivity can still throw if the chosen package lacks this activity.
		intent.setClassName(packageNames[chooseWhichPackageName], "com.pelrofen.camcard.BcrFirstLaunchGuide");
		activity.startActivity(intent);
	}
	
	/**
	 * Capture a name card by CamCard.
	 * @param activity current activity
	 * @see #recognizeCardByImage(Activity, String, int, OpenApiParams)
	 * @param requestCode You define request code, returned to the activity's onActivityResult.
	 */
	public void recognizeCardByCapture(Activity activity, int requestCode, OpenApiParams params) {
		if (params == null) {
			params = new OpenApiParams();
		}
		Intent intent = params.create(appId, appKey, userID);
		// Does nothing when no package was chosen; unlike openCamCard this never probes, so call
		// isExistAppSupportOpenApi first.
		if (chooseWhichPackageName != -1) {
			intent.setClassName(packageNames[chooseWhichPackageName], "com.pelrofen.camcard.api.OpenApiActivity");
			activity.startActivityForResult(intent, requestCode);
		}
	}
	
	/**
	 * Recognize a name card from your app used CamCard.
	 * @param imagePath imagePath
	 */
	public void recognizeCardByImage(Activity activity, String imagePath, int requestCode, OpenApiParams params) {
		if (params == null) {
			params = new OpenApiParams();
		}
		Intent intent = params.create(appId, appKey, userID);
		if (chooseWhichPackageName != -1) {
			intent.setClassName(packageNames[chooseWhichPackageName], "com.pelrofen.camcard.api.OpenApiActivity");
			if (!TextUtils.isEmpty(imagePath)) {
				intent.setData(Uri.parse("file://" + imagePath));
			}
			activity.startActivityForResult(intent, requestCode);
		}
	}
}
