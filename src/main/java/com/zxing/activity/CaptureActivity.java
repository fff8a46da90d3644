package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.brivozo.webapp.CameraDialog;

/**
 * Scans a barcode with CameraDialog and returns its text as the extra "result".
 */
public class CaptureActivity extends Activity implements CameraDialog.BarcodeDetector {
	private CameraDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialog = new CameraDialog(this);
		dialog.setBarcodeDetector(this);
		dialog.show();
	}

	@Override
	public boolean OnDetected(String barcode, String err) {
		if (barcode != null) {
			Intent data = new Intent();
			data.putExtra("result", barcode);
			setResult(RESULT_OK, data);
			finish();
			return true;
		}
		// A cancel arrives once the dialog is closed and ends the scan; other errors are shown
		// and the scan goes on.
		if (dialog.isShowing())
			Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
		else
			finish();
		return false;
	}

	@Override
	public void OnShot(Bitmap bitmap) {
	}

	@Override
	protected void onDestroy() {
		if (dialog.isShowing())
			dialog.dismiss();
		super.onDestroy();
	}
}
