/*
 * Exists only to show one dialog. The positive button opens the library's download link through an
 * ACTION_VIEW intent. Any dismissal, from either button or otherwise, finishes the activity.
 */
package com.brivozo.webapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelrofen.openapilib.OpenApi;

/**
 * Says that the name-card app is missing and offers its download.
 */
public class CardPromptActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this).setTitle("提示")
				.setMessage("未安装名片识别应用，是否下载？")
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String link = OpenApi.instance("").getDownloadLink();
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
					}
				})
				.setNegativeButton("取消", null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Finishing on dismiss means this activity never stays open without UI,
						// including after a tap on the download button starts the viewer.
						finish();
					}
				}).show();
	}
}
