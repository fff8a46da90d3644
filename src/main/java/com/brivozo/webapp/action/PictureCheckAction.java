/*
 * Lets an activity get a picture from the album, the camera or a general file chooser, optionally
 * crop it, compress it and report a local path to a PictureCheckedCallBack. The public methods
 * start system activities with the request codes below. The host must pass onActivityResult,
 * onRequestPermissionsResult and onResume through so that results reach the switch here. The
 * tempFile and imageUri fields carry one pick through capture, crop and compression. The camera is
 * opened only after a permission check succeeds.
 */
package com.brivozo.webapp.action;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.brivozo.util.AppUtil;
import com.brivozo.util.BitmapUtils;
import com.brivozo.util.DataCleanManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PictureCheckAction extends BaseAction {
	public static final int REQUEST_ALBUM = 2100;
	public static final int REQUEST_CAMERA = 2101;
	public static final int REQUEST_CROP = 2102;
	public static final int REQUEST_FILE = 2103;
	private CameraCheckAction cameraCheckAction;
	private PictureCheckedCallBack callBack;
	/**
	 * The camera writes its capture here, crop writes here for non-camera sources, and default
	 * compression writes its final image here; resetTempFile replaces it.
	 */
	private File tempFile;
	private int maxWidth = 500;
	private int maxHeight = 350;
	/**
	 * The source image of the current pick; it is set in onActivityResult and read by
	 * dispatchResult and by the crop result that comes back without an intent.
	 */
	private Uri imageUri;
	private boolean needCrop = false;

	public PictureCheckAction(Activity activity) {
		super(activity, null);
	}

	/**
	 * Deletes the previous temp file and creates a new one named from the current milliseconds, so
	 * each pick gets its own file; imageUri is cleared so an old source is not reused.
	 */
	private void resetTempFile() {
		if (tempFile != null) {
			DataCleanManager.deleteDir(tempFile);
		}
		imageUri = null;
		tempFile = AppUtil.createTempFile(getAppApplication(), "image", System.currentTimeMillis() + "temp_pic.jpg");
	}

	/**
	 * When needCrop is set the image goes to the crop screen first; otherwise it is compressed and
	 * reported straight away.
	 */
	private void dispatchResult(int from) {
		if (needCrop) {
			startCrop(imageUri, from);
		} else {
			compressAndCheck(imageUri);
		}
	}

	/**
	 * Tries three sources in order: the returned URI, then tempFile, then the "data" bitmap extra.
	 * The bitmap only confirms that a crop exists, since the reported path is always tempFile's
	 * path; a recycled bitmap reports nothing.
	 */
	private void handleCropResult(Intent intent) {
		Uri uri = intent.getData();
		Bitmap bitmap = null;
		if (uri != null) {
			InputStream in;
			try {
				in = mActivity.getContentResolver().openInputStream(uri);
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		if(bitmap == null){
			// fall back to the crop output written to the temp file
			InputStream inFile = null;
			try
			{
				inFile = mActivity.getContentResolver().openInputStream(Uri.fromFile(tempFile));
				bitmap = BitmapFactory.decodeStream(inFile);
				inFile.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}

			if(bitmap == null){
				Bundle extras = intent.getExtras();
				if (extras != null) {
					bitmap = extras.getParcelable("data");
				}
			}
		}
		if (bitmap != null) {
			if (bitmap.isRecycled()) {
				return;
			}
			notifyChecked(tempFile.getPath());
		}
	}

	/**
	 * Resolves the URI to a file path and lets the callback compress it first; only a null or
	 * empty answer falls back to the default compression.
	 */
	private void compressAndCheck(Uri uri) {
		String result = null;
		String resultFile = null;
		String path = BitmapUtils.getAbsoluteImagePath(uri, mActivity);
		if (callBack != null) {
			resultFile = callBack.onCompressionPicture(path, tempFile);
		} 
		if (TextUtils.isEmpty(resultFile)) {
			result = tempFile.getPath();
			// Decodes the image bounded to 1080 by 1080, then compresses it with a limit of 2048
			// into tempFile, whose path is reported.
			Bitmap bitmap = BitmapUtils.getSmallBitmap(path, 1080, 1080);

			BitmapUtils.compressAndGenImage(bitmap, 2048, result);

		} else {
			result = resultFile;
		}
		
		notifyChecked(result);
	}

	private void startCrop(Uri uri, int from) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		
		//7.0  and higher
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){  
			String imgPath = BitmapUtils.getAbsoluteImagePath(uri, mActivity);
    		File imgFile = new File(imgPath);
    		
    		uri = BitmapUtils.getImageContentUri(mActivity, imgFile);
    	} 
		
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("return-data", false);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		
		// A camera crop writes back over the source URI, which already points at tempFile; other
		// sources write to tempFile, which handleCropResult reads as its fallback and reports.
		if(from == REQUEST_CAMERA){
			intent.putExtra("output", uri);
		}  else {
			intent.putExtra("output", Uri.fromFile(tempFile));
		}
		
		mActivity.startActivityForResult(intent, REQUEST_CROP);
	}



	private void notifyChecked(String path) {
		if (callBack != null) {
			callBack.onChecked(path);
		}
	}

	/**
	 * Below Android 7.0 the camera gets a plain file URI; from 7.0 a media store row whose DATA is
	 * the temp path is inserted and its content URI is used instead.
	 */
	private void openCamera() {
		resetTempFile();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Uri imgUri;
			
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
				imgUri = Uri.fromFile(tempFile);
			} else{
				ContentValues contentValues = new ContentValues(1);
				contentValues.put(MediaStore.Images.Media.DATA, tempFile.getAbsolutePath());
				imgUri = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI , contentValues);
			}
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
			mActivity.startActivityForResult(cameraIntent, REQUEST_CAMERA);
		} else {
			Toast.makeText(getAppApplication(), "请确认已经插入SD卡", Toast.LENGTH_LONG).show();
		}
	}

	public void getFile() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		mActivity.startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), REQUEST_FILE);
	}

	/**
	 * 相册
	 */
	public void getImageFromAlbum() {
		resetTempFile();
		Intent intent = new Intent(Intent.ACTION_PICK, 
				null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		mActivity.startActivityForResult(intent, REQUEST_ALBUM);
	}

	/**
	 * 相机
	 */
	public void getImageFromCamera() {
		// A new permission helper is made on each call; openCamera runs only on a granted result,
		// which needs the host to forward permission results and onResume.
		cameraCheckAction = new CameraCheckAction(mActivity, null);
		cameraCheckAction.onCreate();
		cameraCheckAction.setOnCheckPermissionCallBack(new PermissionCheckAction.OnCheckPermissionCallBack() {
			@Override
			public void onResult(boolean isOk) {
				if (isOk) {
					openCamera();
				}
			}
		});
		cameraCheckAction.permissionCheck();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("PictureCheckAction", "requestCode = " + requestCode + ". resultCode = " + resultCode);
		switch (requestCode) {
		case REQUEST_ALBUM:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					imageUri = data.getData();
					dispatchResult(REQUEST_ALBUM);
				}
			}
			break;
		case REQUEST_CAMERA:
			if (resultCode == Activity.RESULT_OK) {
				// The capture went to tempFile, so its existence is the success check; the result
				// is then read through a file URI.
				if (tempFile.exists()) {
					imageUri = Uri.fromFile(tempFile);
					dispatchResult(REQUEST_CAMERA);
				}
			}
			break;
		case REQUEST_CROP:
			if (resultCode == Activity.RESULT_OK) {
				// A crop that returns no intent falls back to compressing the original image.
				if (data == null) {
					compressAndCheck(imageUri);
				} else {
					handleCropResult(data);
				}
			}
			break;
		case REQUEST_FILE:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Uri originUri = data.getData();
					String path = BitmapUtils.getFilePath(mActivity, originUri);
					// Image files take the album path, so a crop writes to a fresh tempFile; other
					// files are reported as they are, without compression.
					if(BitmapUtils.isBitmap(path))
					{
						resetTempFile();
						imageUri = Uri.parse(path);
						
						dispatchResult(REQUEST_ALBUM);
					} else {
						notifyChecked(path);
					}
				}
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// With the callback cleared, any result that arrives later reports nothing.
		callBack = null;
	}

	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (cameraCheckAction != null) {
			cameraCheckAction.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (cameraCheckAction != null) {
			cameraCheckAction.onResume();
		}
	}


	public void setNeedCrop(boolean needCrop) {
		this.needCrop = needCrop;
	}


	public void setPictureCheckedCallBack(PictureCheckedCallBack callBack) {
		this.callBack = callBack;
	}

	public void setSizeScale(int width, int height) {
		maxWidth = width;
		maxHeight = height;
	}




}
