/*
 * Bridges JavaScript in a WebView to native Android features. Page script calls the
 * @JavascriptInterface methods with a callback function name to start scanning, contact picking,
 * photo capture, card recognition, file opening or cache work. Results go back by loading a
 * javascript: URL into mWebView. Calls that finish in another activity first store their callback
 * name in a field, and onActivityResult matches the request code to pick that name and build the
 * payload. runJsFunction Base64-encodes each payload value, wraps the map as JSON and runs the
 * call on the UI thread. Photo requests go to a lazily created PictureAction, which also receives
 * forwarded activity results, permission results, resume and destroy events.
 */
package com.brivozo.webapp.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pelrofen.openapilib.OpenApi;
import com.pelrofen.openapilib.OpenApiParams;
import com.brivozo.util.AppJSUtil;
import com.brivozo.util.DataCleanManager;
import com.brivozo.util.Logger;
import com.brivozo.util.UserInfo;
import com.brivozo.util.Util;
import com.brivozo.webapp.CardPromptActivity;
import com.brivozo.webapp.LoginActivity;
import com.brivozo.webapp.MainActivity;
import com.brivozo.webapp.R;
import com.brivozo.webapp.WebActivity;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

public class MainJSAction extends BaseAction {
	/**
	 * Keys of the JSON payload handed to the JS callbacks; strVCF is shared by the contact picker
	 * and card recognition.
	 */
	final static protected String JSCB_PARNAME_BARC = "barCode";
	final static protected String JSCB_PARNAME_VCF = "strVCF";
	protected static final String TAG = "MainJSAction";
	/**
	 * Request codes told apart in onActivityResult; every result is also forwarded to
	 * PictureAction, so that object sees these codes too.
	 */
	protected static final int REQ_CODE_SCAN = 1236;
	protected static final int REQ_CODE_WEB_SHOT = 101;
	protected static final int REQ_CODE_APP_REG_ENT = 102;
    protected static final int REQ_CODE_CONTACT = 3000;

	//以下参数用于缓存JS回调的函数名。
	private String contact_callback_jsfunc;
    /**
     * Target of every JS callback; it must be set through setWebView before any callback runs, and
     * it is used only on the UI thread.
     */
    protected WebView mWebView;
	/**
	 * jsFuncScanBarc, jsFuncNameCard and jsFuncShot each hold the callback name given by the JS
	 * call that started the matching activity until onActivityResult uses it; a second request
	 * before the first returns overwrites it.
	 */
	protected String jsFuncScanBarc;
    protected String jsFuncNameCard;
    protected String jsFuncShot;
	/**
	 * Photo destination created by shot and handed to the camera through EXTRA_OUTPUT.
	 */
	private File tmpFilePic = null;//缓冲拍摄文件。
	/**
	 * Null until the first OpenCamera call, which is why every forwarding method checks it.
	 */
	protected PictureAction mPictureAction;
	private static final String[] PHONES_PROJECTION = new String[]{
			ContactsContract.PhoneLookup.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.NUMBER};

	public MainJSAction(Activity context, View containView){
		super(context, containView);
	}

	/**
	 * Builds vCard 2.1 text for the picked contact. The name comes from the first row of the
	 * returned URI. Every non-empty e-mail and every phone of a listed type is then added from
	 * separate queries keyed by the contact _ID. The text goes to contact_callback_jsfunc under
	 * strVCF. A null intent or null cursor returns without any callback.
	 */
	private void parseContact(Intent data) {
		if (data == null) {
			return;
		}

		Uri uri = data.getData();

		//创建ContentResolver
		ContentResolver resolver = mActivity.getContentResolver();

		//查询
		Cursor cursor = resolver.query(uri, null, null, null, null);
		if (cursor == null) {
			return;
		}
		//只有一个，所以走一次
		cursor.moveToFirst();

		//获取姓名和id
		String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
		String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

		// Example: a contact named Ann starts the text as BEGIN:VCARD, VERSION:2.1 and FN;:Ann,
		// each line ending in CRLF.
		String vcf = "BEGIN:VCARD\r\nVERSION:2.1\r\n" + "FN;:" + name + "\r\n";

		//关闭游标
		if (!cursor.isClosed()) {
			cursor.close();
		}

		// Get all e-mail addresses.
		Cursor emails = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
		while (emails.moveToNext()) {
			String emailAddress = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
			// 部分联系人有空的，需要过滤掉
			if (!TextUtils.isEmpty(emailAddress)) {
				vcf += "EMAIL;PREF;INTERNET:" + emailAddress + "\r\n";
			}
		}
		emails.close();

		// Get all phone numbers.
		Cursor phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
		while (phones.moveToNext()) {
			String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
			int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
			// Only the seven types below produce a line; a mobile number 12345 adds
			// TEL;CELL;VOICE:12345 plus CRLF, and TYPE_CUSTOM is written as a cell line.
			switch (type) {
				case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
					vcf += "TEL;CELL;:";
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
					vcf += "TEL;HOME;VOICE:";
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
					vcf += "TEL;WORK;VOICE:";
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
					vcf += "TEL;CELL;VOICE:";
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
					vcf += "TEL;WORK;FAX:";
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
					vcf += "TEL;HOME;FAX:";
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
					vcf += "TEL;PAGER;VOICE:";
					break;
				// Here continue applies to the while loop, so this phone's number is never
				// appended.
				default:
					// 其他类型的号码不写入
					continue;
			}
			vcf += number + "\r\n";

		}
		phones.close();
		// The closing tag carries no trailing CRLF.
		vcf += "END:VCARD";
		HashMap<String, Object> ret = new HashMap<>();
		ret.put(JSCB_PARNAME_VCF, vcf);
		// runJsFunction Base64-encodes the vCard before the JS function sees it.
		this.runJsFunction(this.contact_callback_jsfunc, ret);

	}


	/**
	 * JS调用方法：清除缓存
	 *
	 * @param jsFunc 回调的JS函数名
	 */
	@JavascriptInterface
	public void ClearCache(final String jsFunc) {
		Log.d(TAG, "ClearCache() jsFunc = " + jsFunc);
		// Clearing runs on the JS bridge thread before the reply is queued, and the reply is
		// always '1'; no failure value is ever sent.
		DataCleanManager.clearAllCache(mActivity.getApplicationContext());

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Unlike runJsFunction, the argument is inserted raw, with no Base64 or JSON.
				String format = "javascript:%s('%s')";
				String jsFuncTxt = String.format(format, jsFunc, "1");
				mWebView.loadUrl(jsFuncTxt);
			}
		});
	}

	@JavascriptInterface
	public void CreateWebview(String jsFunc) {
		AppJSUtil.createWebView(jsFunc, this.mActivity);
	}

	@JavascriptInterface
	public void GetLocalCache(String cacheKey) {

		// Whatever Util.getWebCache returns for cacheKey is loaded into the WebView as a URL; no
		// callback name is involved.
		String weburl = Util.getWebCache(this.mActivity.getApplication(), cacheKey);
		this.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl(weburl);
			}
		});
	}

	/**
	 * JS调用方法：拍摄照片....
	 * 参数：拍摄参数: {type,fileMaxSize,fileMaxWidth,fileMaxHeight,isCanCut,callBack}
	 */
	@JavascriptInterface
	public void OpenCamera(String jsAction) {
		if(mPictureAction == null){
			// The new PictureAction keeps the WebView that is current at its creation, so a later
			// setWebView on this object does not reach it.
			mPictureAction =  new PictureAction(mActivity, this.findViewById(R.id.activity_layout));
			mPictureAction.setWebView(mWebView);
		}
		// jsAction is the Base64 JSON request described above; PictureAction decodes it.
		mPictureAction.onJSAction(jsAction);
	}

	/**
	 * Downloads a URL to the local path MainActivity.getFormatFilename maps it to, then opens the
	 * file. The progress dialog appears when the task object is constructed, before execute.
	 * finishDownload dismisses it on both success and failure.
	 */
	private class DownloadTask extends AsyncTask<String, Void, Boolean> {
		ProgressDialog progressDialog = ProgressDialog.show(mActivity, "示例",
				"下载中...", false);
		String filePath = null;

		protected Boolean downloadFile(String... urls) {
			/**
			 * 下载文件并保存到本地，在子线程中执行。
			 */
			String url = urls[0];
			this.filePath = MainActivity.getFormatFilename(url);
			FileOutputStream f = null;
			HttpURLConnection conn = null;
			try {
				// The output file is opened before connecting, so a failed connection still leaves
				// an empty file for the catch to remove.
				f = new FileOutputStream(this.filePath);
				conn = (HttpURLConnection) new URL(url).openConnection();
				InputStream input = conn.getInputStream();
				byte[] buffer = new byte[2048];
				int len = 0;
				while ((len = input.read(buffer)) > 0) {
					f.write(buffer, 0, len);
				}
				input.close();
				f.close();
				conn.disconnect();
			} catch (Exception e) {
				// 下载中断时删除残缺文件，下次打开时重新下载。
				try {
					if (f != null)
						f.close();
				} catch (IOException ignored) {
				}
				if (conn != null)
					conn.disconnect();
				// Removing the partial file matters because OpenFile treats any existing non-empty
				// file as complete and would open it instead of downloading again.
				new File(this.filePath).delete();
				return false;
			}
			return true;
		}

		protected void finishDownload(Boolean result) {
			progressDialog.dismiss();
			// Nothing is opened after a failed download.
			if (result && this.filePath != null) {
				MainActivity.openfileByExt(mActivity, this.filePath);
			}
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(String... data) {
			// doInBackground runs on a worker thread and onPostExecute on the UI thread, so the
			// network work and the dialog and file opening stay on their proper threads.
			return downloadFile(data);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			finishDownload(result);
		}

	}

	@JavascriptInterface
	public void OpenFile(String url) {
		String path = MainActivity.getFormatFilename(url);
		// Paths that MainActivity.isSupport rejects are dropped silently, with no callback or
		// message.
		if (!MainActivity.isSupport(path)) {
			return;
		}

		File f = new File(path);

		// An existing non-empty file counts as a finished download and is opened at once; an empty
		// file triggers a fresh download that overwrites it.
		if (f.exists() && f.length() > 0) {
			MainActivity.openfileByExt(mActivity, path);
			return;
		}

		/**
		 * 本地没有时下载文件，下载时显示ProgressDialog，
		 * 下载在子线程中进行。
		 */
		(new DownloadTask()).execute(new String[]{url});
	}

	/**
	 * 打开URL....
	 *
	 * @param url 要打开的地址
	 */
	@JavascriptInterface
	public void OpenUrl(final String url) {
		Log.d(TAG, "OpenUrl() jsFunc = " + url);
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// JS interface methods are not called on the UI thread, so the activity start is
				// posted there.
				WebActivity.start(mActivity, url);
			}
		});
	}

	@JavascriptInterface
	public void ReadContact(String jsFuncContact) {
		// The name is stored before the picker starts; the chosen contact returns through
		// onActivityResult with REQ_CODE_CONTACT and goes to parseContact.
		this.contact_callback_jsfunc = jsFuncContact;
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		this.mActivity.startActivityForResult(intent, REQ_CODE_CONTACT);
	}

	/**
	 * JS调用方法：获取设备号
	 */
	@JavascriptInterface
	public void ReadDeviceNo(final String jsFunc) {
		Log.d(TAG, "ReadDeviceNo() jsFunc = " + jsFunc);

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String format = "javascript:%s('%s')";
				// The machine ID is inserted raw, without Base64, unlike payloads sent through
				// runJsFunction.
				String jsFuncTxt = String.format(format, jsFunc, UserInfo.getInstance().getMachineID());
				mWebView.loadUrl(jsFuncTxt);
			}
		});
	}

	@JavascriptInterface
	public void SetLocalCache(String weburl) {

		// The string saveWebCache returns is what gets loaded, on the UI thread.
		final String callbackUrl = Util.saveWebCache(this.mActivity.getApplication(), weburl);

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl(callbackUrl);
			}
		});
	}

    @Override
    public void onCreate(){
        super.onCreate();
    }

	/**
	 * JS调用方法：消息提示
	 */
	@JavascriptInterface
	public void ShowMsg(final String msg) {
		Log.d(TAG, "ShowMsg() jsFunc = " + msg);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// msg must be Base64; the decoded bytes become text using the platform default
				// charset.
				byte[] encodedMsg = Base64.decode(msg, Base64.DEFAULT);
				String decodedMsg = new String(encodedMsg);
				Util.showUpNotification(mActivity, null, decodedMsg);
			}
		});
	}

	@JavascriptInterface
	public void copyText(final String text) {

		ClipboardManager clip = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Replaces the clipboard content and confirms with a toast; nothing is reported back to
		// JS.
		clip.setText(text);
		Toast.makeText(mActivity, "复制成功", Toast.LENGTH_SHORT).show();
	}

	@JavascriptInterface
	public void logout() {
		Intent intent = new Intent(this.mActivity, LoginActivity.class);

		//目标activity已在栈中时，清除其上方的所有activity
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		this.mActivity.startActivity(intent);
		// Finishing the current activity as well keeps it out of the back stack behind the login
		// screen.
		this.mActivity.finish();
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After this switch, results for every request code, including ones it ignores, are
		// forwarded to mPictureAction, which completes the photo flow that OpenCamera started.
		switch (requestCode) {
			case REQ_CODE_SCAN: { //扫码返回。
				if (Activity.RESULT_OK == resultCode) {
					// The scanner returns its text in the result extra; for example, barcode 123
					// reaches JS as {"barCode":"MTIz"}.
					String barCode = data.getExtras().getString("result");

					HashMap<String, Object> ret = new HashMap<>();
					ret.put(JSCB_PARNAME_BARC, barCode);

					this.runJsFunction(this.jsFuncScanBarc, ret);
				}
			}
			break;
			//拍摄图片后返回，此处任务负责调用JS函数进行回调。
			case REQ_CODE_WEB_SHOT:
				//执行JavaScript函数，不带参数。
				this.runJsFunction(this.jsFuncShot, null);
				break;
			case REQ_CODE_APP_REG_ENT: //名片识别返回。
				if (Activity.RESULT_OK != resultCode) {
					Logger.i(TAG, "Company key failed.");
					// The error code falls back to 200 when there is no intent or no ERROR_CODE
					// extra.
					int errCode = data == null ? 200 : data.getIntExtra(OpenApi.ERROR_CODE, 200);
					String errInfo = data == null ? null : data.getStringExtra(OpenApi.ERROR_MESSAGE);
					Toast.makeText(mActivity, String.format("名片全能王错误:err %d,%s!", errCode, errInfo),
							Toast.LENGTH_SHORT).show();
					break;
				}
				Logger.i(TAG, "Company key success");
				// 返回名片的vcf
				String strVcf = data.getStringExtra(OpenApi.EXTRA_KEY_VCF);
				HashMap<String, Object> ret = new HashMap<>();
				ret.put(JSCB_PARNAME_VCF, strVcf);
				this.runJsFunction(jsFuncNameCard, ret);
				break;
            case REQ_CODE_CONTACT:
            	// A cancelled pick sends nothing to contact_callback_jsfunc.
            	if(resultCode == Activity.RESULT_OK) {
                    parseContact(data);
                }
                break;
		}

		if(mPictureAction != null){
			mPictureAction.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mPictureAction != null){
			mPictureAction.onDestroy();
		}
	}

	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Before OpenCamera has created mPictureAction, permission results and resumes are not
		// passed on.
		if(mPictureAction != null){
			mPictureAction.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		if(mPictureAction != null){
			mPictureAction.onResume();
		}
	}

	/**
	 * A null or empty map gives func(). Otherwise each value is passed through String.valueOf,
	 * Base64-encoded without line breaks, and the map is serialised as JSON inside single quotes,
	 * so {barCode=123} becomes cb('{"barCode":"MTIz"}'). The caller's map is changed in place. A
	 * null jsFunc only logs and shows a toast.
	 */
	protected void runJsFunction(String jsFunc, HashMap<String, Object> ret) {

		/**
		 * 在UI线程中调用JS函数，参数值经Base64编码后以JSON传入。
		 */
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (jsFunc == null) {
					Logger.i(TAG, "调用Js回调时,未指定函数名!");
					Toast.makeText(mActivity.getBaseContext(),
							"调用JS回调:未指定Js回调名!", Toast.LENGTH_SHORT).show();
				} else {
					String jsFuncTxt = null;
					if (ret == null || ret.isEmpty()) {
						String format = "javascript:%s()";
						jsFuncTxt = String.format(format, jsFunc);
					}
					else {
						//加密回调参数们。
						for (String key : ret.keySet()) {
							Object oVal = ret.get(key);
							// Replacing values of existing keys is not a structural change, so
							// putting inside the keySet loop does not disturb the iteration.
							oVal = Base64.encodeToString(String.valueOf(oVal).getBytes(), Base64.NO_WRAP);
							ret.put(key, oVal);
						}


						Gson gson = new Gson();
						String json = gson.toJson(ret);
						String format = "javascript:%s('%s')";
						jsFuncTxt = String.format(format, jsFunc, json);
					}
					System.out.println(mWebView);

					mWebView.loadUrl(jsFuncTxt);
				}
			}
		});
	}

	/**
	 * JS调用方法：调用扫码
	 *
	 * @param jsFuncScanBarc 返回扫码结果的JS函数名。
	 */
	@JavascriptInterface
	public void scanBarcode(String jsFuncScanBarc) {

		// Stored before the scanner starts; onActivityResult reads it on REQ_CODE_SCAN.
		this.jsFuncScanBarc = jsFuncScanBarc;

		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				//启动扫码Activity
				Intent scanIntent = new Intent(mActivity, CaptureActivity.class);
				mActivity.startActivityForResult(scanIntent, REQ_CODE_SCAN);
			}
		});
	}

	public void setWebView(WebView mWebView) {
		this.mWebView = mWebView;
	}

	// 名片回调
	@JavascriptInterface
	public void scanNameCard(String jsFuncNameCard) {
		String msg = "";
		this.jsFuncNameCard = jsFuncNameCard;
		//此处可能为Null和初始化失败，没有安装名片全能王。
		OpenApi openApi = OpenApi.instance("", "");
		if (null == openApi) {
			msg = "名片全能王:初始化失败,用户可能未授权!";
		} else if (openApi.isCamCardInstalled(mActivity.getBaseContext())) {
			//名片打开版本不支持。
			if (openApi.isExistAppSupportOpenApi(mActivity.getBaseContext())) {
				//通过名片全能王SDK开启名片。
				openApi.recognizeCardByCapture(mActivity, REQ_CODE_APP_REG_ENT, camCardParams);
				msg = "名片全能王:开启中...";
			} else {
				msg = "名片全能王:版本低,请升级!";
			}
		} else {
			// When the card app is missing, a prompt activity opens and no toast follows.
			Intent openDialogIntent = new Intent(mActivity, CardPromptActivity.class);
			mActivity.startActivity(openDialogIntent);
			return;
		}

		// The toast reports init failure, launch or an outdated card app.
		Toast.makeText(mActivity.getBaseContext(), msg, Toast.LENGTH_SHORT).show();

	}

	//名片全能王参数。
	private OpenApiParams camCardParams = new OpenApiParams() {
		{
			//设置识别的语言
			setRecognizeLanguage("");
			//设置是否保存图片切图
			setReturnCropImage(true);
			//设置是否保存名片
			setSaveCard(false);

		}
	};

	/**
	 * JS调用方法：拍摄照片，完成后回调jsFuncShot
	 */
	@JavascriptInterface
	public void shot(final String jsFuncShot) {
		// Stored first; onActivityResult calls it for REQ_CODE_WEB_SHOT.
		this.jsFuncShot = jsFuncShot;

		Toast.makeText(mActivity, Thread.currentThread().getName() + ":Shot Request!", Toast.LENGTH_SHORT).show();
		// Photos go to a SampleApp folder on external storage, created when absent.
		String dirName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SampleApp";
		File picture = new File(dirName);
		if (!picture.exists())
			picture.mkdirs();

		String picFmt = "Pic-";
		Date dt = new Date();
		// %tF%tT gives the date and time; dropping dashes, commas and colons leaves a digit stamp,
		// giving names shaped like Pic-yyyyMMddHHmmss.jpeg.
		picFmt += String.format("%tF%tT", dt, dt).replaceAll("[-,:]", "") + ".jpeg";
		tmpFilePic = new File(dirName + File.separator + picFmt);

		if (!picture.exists()) {
			picture.mkdir();
		}

		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

		// The camera app writes the full image to tmpFilePic rather than returning a thumbnail.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFilePic));

		//返回照片
		mActivity.startActivityForResult(intent, REQ_CODE_WEB_SHOT);
	}
}
