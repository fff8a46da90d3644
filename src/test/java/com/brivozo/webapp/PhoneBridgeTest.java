/*
 * Tests the bridge calls that reach phone hardware and other apps by faking the other side. One
 * ContentProvider class, registered under three authorities, plays the media store, the contacts
 * provider and the name-card app's version source. Intents the activity starts are answered by
 * hand with receiveResult. Each picture test asks for at most 50 KB within 400x400, then decodes
 * the Base64 the bridge passes to the cb callback and checks the image size.
 */
package com.brivozo.webapp;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivozo.TestSupport;
import com.brivozo.webapp.action.JSAction;
import com.zxing.activity.CaptureActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The bridge's jobs that reach the phone: camera, album, crop, shot, contacts, barcode, name card. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBridgeTest {
	private static final String[] CAMERA = {Manifest.permission.CAMERA};
	/**
	 * This is the shared start of a picture request: the size limit in KB, the bounding box and
	 * the callback name. Each test appends its type and closes the object.
	 */
	private static final String PICTURE = "{\"fileMaxSize\":50,\"fileMaxWidth\":400,\"fileMaxHeight\":400,\"callBack\":\"cb\",";
	private MainActivity main;
	private WebView web;
	private JSAction js;
	/**
	 * Two of the provider instances, kept so tests can add image paths and change the reported app
	 * version.
	 */
	private Phone media, card;

	/** The phone's media store, contacts and name-card app (version column). */
	public static class Phone extends ContentProvider {
		/**
		 * The index in this list is the media row id: insert appends a path and returns its index
		 * as the id.
		 */
		final List<String> paths = new ArrayList<>();
		/**
		 * Reported for any authority other than media and contacts.
		 */
		float version = 1.5f;

		@Override
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			String auth = u.getAuthority(), path = u.getPath();
			if (auth.equals("media")) {
				// A query with selection arguments looks a path up and returns its id. One without
				// them reads the id from the uri and returns the path. An unknown path gives no
				// rows.
				int id = a == null ? Integer.parseInt(u.getLastPathSegment()) : paths.indexOf(a[0]);
				return rows(p, id < 0 ? new Object[0][] : new Object[][] {{a == null ? paths.get(id) : id}});
			}
			if (!auth.equals(ContactsContract.AUTHORITY))
				return rows(new String[] {"version"}, new Object[][] {{version}});
			// Contacts holds a single contact with _id 7, and phone and email lookups only find
			// rows for that id.
			if (path.startsWith("/contacts"))
				return rows(new String[] {"_id", "display_name"}, new Object[][] {{"7", "Ann Lee"}});
			if (!a[0].equals("7"))
				return rows(new String[] {"data1", "data2"}, new Object[0][]);
			if (path.endsWith("emails"))
				return rows(new String[] {"data1"}, new Object[][] {{"ann@x.example"}, {""}});
			// Type codes 2 and 3 come out as the CELL and WORK lines, and the number with type 7
			// appears in no line of the expected vCard.
			return rows(new String[] {"data1", "data2"},
					new Object[][] {{"13800000000", 2}, {"01012345678", 3}, {"555", 7}});
		}

		private static Cursor rows(String[] columns, Object[][] rows) {
			MatrixCursor c = new MatrixCursor(columns);
			for (Object[] row : rows)
				c.addRow(row);
			return c;
		}

		@Override
		public Uri insert(Uri u, ContentValues v) {
			paths.add(v.getAsString(MediaStore.MediaColumns.DATA));
			return ContentUris.withAppendedId(u, paths.size() - 1);
		}

		/** The media scanner, which the platform asks to turn a capture's file:// output into a content uri. */
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// Only the scan_file method is expected here, and any other method fails the test.
			assertEquals("scan_file", method);
			ContentValues v = new ContentValues();
			v.put(MediaStore.MediaColumns.DATA, path);
			Bundle out = new Bundle();
			// The uri of the new row is returned under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri u) {
			return null;
		}

		@Override
		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.freshUserInfo();
		// The media and name-card instances are kept, while the contacts instance needs no handle.
		media = Robolectric.setupContentProvider(Phone.class, "media");
		Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
		card = Robolectric.setupContentProvider(Phone.class, "com.pelrofen.provider.asia.openapi");
		// A fixed auth code is enough because no test here loads the page from a server.
		main = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("authCode", "?authcode=1")).setup().get();
		web = main.findViewById(R.id.webview);
		js = (JSAction) shadowOf(web).getJavascriptInterface("android");
	}

	/**
	 * Pops the next activity started for a result and checks its request code, so each test also
	 * pins the code MainActivity uses.
	 */
	private Intent started(int requestCode) {
		ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(requestCode, r.requestCode);
		return r.intent;
	}

	private static String jpeg(String path, int w, int h) throws Exception {
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", new File(path));
		return path;
	}

	/**
	 * Reads the argument of the last cb call, and when a key is given, parses it as JSON and takes
	 * the named field. The value is Base64, decoded as ISO-8859-1 so each byte maps to one char
	 * and binary JPEG data survives the trip through String.
	 */
	private String callback(String key) throws Exception {
		Matcher m = Pattern.compile("javascript:cb\\('(.*)'\\)").matcher(shadowOf(web).getLastLoadedUrl());
		assertTrue(m.matches());
		String arg = key == null ? m.group(1) : new JSONObject(m.group(1)).getString(key);
		return new String(Base64.decode(arg, Base64.DEFAULT), "ISO-8859-1");
	}

	private void assertPicture(int w, int h) throws Exception {
		// Turns the chars back into the same bytes.
		byte[] jpeg = callback(null).getBytes("ISO-8859-1");
		assertTrue(jpeg.length <= 50 * 1024);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
		assertEquals(w + "x" + h, image.getWidth() + "x" + image.getHeight());
	}

	private static String b64(String json) {
		return Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
	}

	@Test
	public void openCameraAsksPermissionThenSendsScaledPhoto() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String camera = b64(PICTURE + "\"type\":1}");
		js.OpenCamera(camera);
		// The first call asks for camera permission. A denial shows a hint dialog whose OK button
		// opens this app's details page in settings.
		assertEquals(CAMERA[0], shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		main.onRequestPermissionsResult(1, CAMERA, new int[] {PackageManager.PERMISSION_DENIED});
		Dialog hint = ShadowDialog.getLatestDialog();
		assertTrue(hint.isShowing());
		assertEquals(main.getString(R.string.no_camera_permission),
				((TextView) hint.findViewById(R.id.tv_hint)).getText().toString());
		hint.findViewById(R.id.tv_ok).performClick();
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + main.getPackageName(), settings.getDataString());

		js.OpenCamera(camera);
		// After a grant, the capture starts with code 2101 and an output uri from the fake media
		// store.
		main.onRequestPermissionsResult(1, CAMERA, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent capture = started(2101);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The fake camera writes a 1000x500 JPEG to the path behind that uri. Scaled to fit
		// 400x400 with the aspect ratio kept, it comes back as 400x200.
		jpeg(media.paths.get((int) ContentUris.parseId(out)), 1000, 500);
		shadowOf(main).receiveResult(capture, RESULT_OK, null);
		assertPicture(400, 200);
	}

	@Test
	public void albumSendsPickedPictureOrItsCrop() throws Exception {
		// Row 0 of the fake media store is a 1000x500 picture in the app's files dir.
		media.paths.add(jpeg(main.getFilesDir() + "/album.jpg", 1000, 500));
		Uri picked = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 0);
		js.OpenCamera(b64(PICTURE + "\"type\":2}"));
		Intent pick = started(2100);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(main).receiveResult(pick, RESULT_OK, new Intent().setData(picked));
		assertPicture(400, 200);

		// With isCanCut set, the picked picture goes to a crop intent with code 2102 on the same
		// uri. The file at its output extra comes back at 120x90, which already fits the limits.
		js.OpenCamera(b64(PICTURE + "\"type\":2,\"isCanCut\":1}"));
		shadowOf(main).receiveResult(started(2100), RESULT_OK, new Intent().setData(picked));
		Intent crop = started(2102);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		jpeg(((Uri) crop.getParcelableExtra("output")).getPath(), 120, 90);
		shadowOf(main).receiveResult(crop, RESULT_OK, new Intent());
		assertPicture(120, 90);
	}

	@Test
	public void shotCapturesNewPictureThenCallsBack() throws Exception {
		// shot starts a capture with code 101 to a file under SampleApp named with a 14-digit
		// timestamp. On success it calls the callback with no arguments.
		js.shot("cb");
		Intent capture = started(101);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		String out = media.paths.get((int) ContentUris.parseId(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		assertTrue(out, out.matches(".*/SampleApp/Pic-\\d{14}\\.jpeg"));
		shadowOf(main).receiveResult(capture, RESULT_OK, null);
		assertEquals("javascript:cb()", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void readContactSendsVCard() throws Exception {
		js.ReadContact("cb");
		Intent pick = started(3000);
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		shadowOf(main).receiveResult(pick, RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
		// The strVCF field holds a vCard 2.1 with the name, the non-empty email and the two typed
		// numbers, with lines joined by CRLF.
		assertEquals("BEGIN:VCARD\r\nVERSION:2.1\r\nFN;:Ann Lee\r\nEMAIL;PREF;INTERNET:ann@x.example\r\n"
				+ "TEL;CELL;VOICE:13800000000\r\nTEL;WORK;VOICE:01012345678\r\nEND:VCARD", callback("strVCF"));
	}

	@Test
	public void scanBarcodeGoesOnAfterBadFrameAndEndsOnCodeOrCancel() throws Exception {
		js.scanBarcode("cb");
		Intent scan = started(1236);
		// With no camera registered, a dialog is showing after setup.
		Robolectric.buildActivity(CaptureActivity.class, scan).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		CameraDialog dialog = (CameraDialog) ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's private camera field is read by reflection so the test can drive its
		// callbacks.
		Field field = CameraDialog.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(dialog);
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// An empty preview frame fails to decode: a toast reports it, and scanning goes on with
		// the dialog still open.
		shadowOf(camera).invokePreviewCallback(new byte[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());
		assertFalse(capture.isFinishing());
		assertEquals("错误:解码出现异常,请重试.", ShadowToast.getTextOfLatestToast());

		// A detected code finishes the screen. Its result, handed back to the main screen, yields
		// the code under barCode.
		capture.OnDetected("6901234567892", null);
		assertTrue(capture.isFinishing());
		shadowOf(main).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals("6901234567892", callback("barCode"));

		String before = shadowOf(web).getLastLoadedUrl();
		capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		// Cancelling the dialog finishes the screen with RESULT_CANCELED, and the main screen
		// loads no callback for it.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(capture.isFinishing());
		assertEquals(RESULT_CANCELED, shadowOf(capture).getResultCode());
		shadowOf(main).receiveResult(scan, RESULT_CANCELED, null);
		assertEquals(before, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void scanNameCardPromptsOrOpensInstalledApp() throws Exception {
		// Without the name-card app installed, a prompt screen opens, and its positive button
		// starts a download of the app.
		js.scanNameCard("cb");
		CardPromptActivity prompt = Robolectric.buildActivity(CardPromptActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(prompt).getNextStartedActivity();
		// Empties the main screen's queue of started activities so that later reads see only new
		// starts.
		shadowOf(main).clearNextStartedActivities();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://static0.example/r/output/CamCard_Lite_OpenApi.apk", download.getDataString());

		PackageInfo app = new PackageInfo();
		app.packageName = "com.pelrofen.BizCardReader";
		shadowOf(main.getPackageManager()).installPackage(app);
		js.scanNameCard("cb");
		// Once installed, the app is opened for a result with code 102, carrying credentials and
		// the version the provider reports as openapilib_version.
		Intent open = started(102);
		assertEquals(app.packageName + "/com.pelrofen.camcard.api.OpenApiActivity", open.getComponent().flattenToString());
		assertTrue(open.getExtras().keySet().containsAll(List.of("app_id", "app_key", "user_id")));
		assertEquals("1.5", open.getStringExtra("openapilib_version"));
		shadowOf(main).receiveResult(open, RESULT_OK, new Intent().putExtra("result_vcf", "BEGIN:VCARD"));
		assertEquals("BEGIN:VCARD", callback("strVCF"));
		// An error result toasts its code and message. Without data, the code falls back to 200
		// and the message to null.
		shadowOf(main).receiveResult(open, RESULT_CANCELED,
				new Intent().putExtra("error-code", 4001).putExtra("error-message", "bad key"));
		assertEquals("名片全能王错误:err 4001,bad key!", ShadowToast.getTextOfLatestToast());
		shadowOf(main).receiveResult(open, RESULT_CANCELED, null);
		assertEquals("名片全能王错误:err 200,null!", ShadowToast.getTextOfLatestToast());

		// Version 1.0 counts as too old: nothing is started, and a toast is shown instead.
		card.version = 1.0f;
		js.scanNameCard("cb");
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertEquals("名片全能王:版本低,请升级!", ShadowToast.getTextOfLatestToast());
	}
}
