/*
 * Runs MainActivity as the login screen opens it, using the auth code from a real login against a
 * web server stub, and then calls the JavaScript bridge object registered on its WebView directly.
 * Each bridge call answers by loading a javascript: url that calls the named callback on the page,
 * so most checks read the WebView's last loaded url. Tabs come from a tabbar file saved through
 * LoginActivity. tearDown clears JSAction's static close callback so a pending callback cannot
 * reach a later test.
 */
package com.brivozo.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivozo.TestSupport;
import com.brivozo.util.MsgCarrier;
import com.brivozo.util.UserInfo;
import com.brivozo.webapp.action.JSAction;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.WebServerStub;

/** The main screen as LoginActivity opens it, its tabs and the JavaScript bridge it gives the page. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Field initialisers run for each test instance, so every test gets its own server with one
	 * account.
	 */
	private final WebServerStub server = new WebServerStub().account("u", "p");
	private String code;
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private WebView web;
	private JSAction js;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshUserInfo();
		MsgCarrier<String> carrier = new MsgCarrier<String>();
		// The login leaves a query string with the auth code in the carrier, and start passes it
		// to MainActivity as the authCode extra.
		assertTrue(UserInfo.getInstance().login(false, false, "", "u", "p", server.address(), carrier));
		code = carrier.getMsg();
	}

	@After
	public void tearDown() {
		server.stop();
		JSAction.sCloseCallBack = null;
	}

	private void start() {
		controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("authCode", code)).setup();
		main = controller.get();
		web = main.findViewById(R.id.webview);
		// The bridge object is fetched under the name the page sees, so calls made here go to the
		// same object the page would use.
		js = (JSAction) shadowOf(web).getJavascriptInterface(WebPageActivity.JS_NAME);
	}

	private static String b64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes());
	}

	private String loaded() {
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void pageAndTabs() {
		start();
		// The first load is the server root plus the auth code query, and with no tabbar saved the
		// indicator has no tabs.
		assertEquals("http://" + server.address() + "/?authcode=" + server.lastCode(), loaded());
		assertEquals(0, ((ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0)).getChildCount());

		// After saving a tabbar with three entries and starting again, there are three tabs in
		// order, and clicking one loads its url in the same WebView.
		Robolectric.buildActivity(LoginActivity.class).create().get().saveAdvertisements(b64("{\"ver\":1,\"ad\":[],\"tabbar\":["
				+ "{\"title\":\"首页\",\"url\":\"http://s/a\"},{\"title\":\"消息\",\"url\":\"http://s/b\"},{\"title\":\"我的\",\"url\":\"http://s/c\"}]}"));
		start();
		ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0);
		assertEquals(3, tabs.getChildCount());
		String[] titles = {"首页", "消息", "我的"};
		for (int i = 0; i < 3; i++)
			assertEquals(titles[i], ((TextView) tabs.getChildAt(i).findViewById(R.id.tab_text)).getText().toString());
		tabs.getChildAt(2).performClick();
		assertEquals("http://s/c", loaded());

		// An indicator given an adapter that is only a PagerAdapter still builds one tab per page.
		IconTabPageIndicator plain = new IconTabPageIndicator(main);
		plain.setAdapter(new PagerAdapter() {
			public int getCount() { return 2; }
			public boolean isViewFromObject(View view, Object page) { return view == page; }
		});
		assertEquals(2, ((ViewGroup) plain.getChildAt(0)).getChildCount());
	}

	@Test
	public void readDeviceNo() {
		start();
		js.ReadDeviceNo("cb");
		assertEquals("javascript:cb('" + UserInfo.getInstance().getMachineID() + "')", loaded());
	}

	@Test
	public void clearCache() throws Exception {
		start();
		File inner = new File(app.getCacheDir(), "d/f");
		inner.getParentFile().mkdirs();
		assertTrue(inner.createNewFile());
		// External storage must be mounted for the external cache dir to exist. The bridge empties
		// both caches, nested folders included, and reports 1.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File outer = new File(app.getExternalCacheDir(), "g");
		assertTrue(outer.createNewFile());
		js.ClearCache("cb");
		assertFalse(new File(app.getCacheDir(), "d").exists());
		assertFalse(outer.exists());
		assertEquals("javascript:cb('1')", loaded());
	}

	@Test
	public void localCache() {
		start();
		// The value contains a quote. GetLocalCache escapes it as \' so the callback's string
		// literal stays closed, and a missing key yields an empty string.
		js.SetLocalCache("{\"key\":\"k\",\"value\":\"v'1\",\"callback\":\"saved\"}");
		assertEquals("javascript:saved('1')", loaded());
		js.GetLocalCache("{\"key\":\"k\",\"callback\":\"got\"}");
		assertEquals("javascript:got('v\\'1')", loaded());
		js.GetLocalCache("{\"key\":\"none\",\"callback\":\"got\"}");
		assertEquals("javascript:got('')", loaded());
	}

	@Test
	public void createAndCloseWebview() {
		start();
		// The argument is Base64-encoded JSON holding the url for the new page.
		js.CreateWebview(b64("{\"url\":\"http://s/page\"}"));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(WebPageActivity.class.getName(), intent.getComponent().getClassName());
		WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();
		WebView pageWeb = page.findViewById(R.id.webview);
		assertEquals("http://s/page", shadowOf(pageWeb).getLastLoadedUrl());

		// The main screen is paused before the page closes, as it is while another screen covers
		// it. The close callback runs in the main WebView only on resume, and only once, so a
		// second pause and resume leaves the last url alone.
		controller.pause();
		((JSAction) shadowOf(pageWeb).getJavascriptInterface(WebPageActivity.JS_NAME))
				.CloseCurrentWebview(b64("{\"callback\":\"done()\"}"));
		assertTrue(page.isFinishing());
		controller.resume();
		assertEquals("javascript:done()", loaded());
		web.loadUrl("about:blank");
		controller.pause().resume();
		assertEquals("about:blank", loaded());
	}

	@Test
	public void openUrl() {
		start();
		js.OpenUrl("http://s/other");
		WebActivity shown = Robolectric.buildActivity(WebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		WebView view = (WebView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://s/other", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void openFile() throws Exception {
		start();
		server.file("/docs/a.pdf", "%PDF-1.4".getBytes(), "application/pdf").file("/docs/a.zip", new byte[] {1}, "application/zip");
		String url = "http://" + server.address() + "/docs/a.pdf";
		// getFormatFilename maps a url to the local path where its download is saved.
		String path = MainActivity.getFormatFilename(url);
		// The file is opened twice but the stub counts only one hit, because the second open finds
		// the file on disk and reuses it.
		for (int i = 0; i < 2; i++) {
			js.OpenFile(url);
			TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
			Intent view = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("application/pdf", view.getType());
			assertEquals(Uri.fromFile(new File(path)), view.getData());
			assertEquals("%PDF-1.4", new String(Files.readAllBytes(new File(path).toPath())));
		}
		assertEquals(1, server.hits("/docs/a.pdf"));
		// A zip is neither opened nor downloaded. The sleep and the idle give any background work
		// time to start an activity if it were going to.
		js.OpenFile("http://" + server.address() + "/docs/a.zip");
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(0, server.hits("/docs/a.zip"));

		// A one-shot server sends a chunked response with a single chunk and then closes without
		// the final chunk, so the body ends early. After the progress dialog closes, no file may
		// remain at the target path.
		try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = cut.accept()) {
					s.getInputStream().read(new byte[4096]);
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n6\r\n%PDF-1\r\n".getBytes());
				} catch (IOException e) {
				}
			}).start();
			String cutUrl = "http://127.0.0.1:" + cut.getLocalPort() + "/docs/b.pdf";
			js.OpenFile(cutUrl);
			TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			assertFalse(new File(MainActivity.getFormatFilename(cutUrl)).exists());
		}
	}

	@Test
	public void showMsgCopyTextAndLogout() {
		start();
		// ShowMsg takes Base64 text and posts the decoded text as a notification.
		js.ShowMsg(b64("hello"));
		Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("hello", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		js.copyText("abc");
		assertEquals("abc", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		// logout opens the login screen with FLAG_ACTIVITY_CLEAR_TOP and finishes the main screen.
		js.logout();
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(main.isFinishing());
	}
}
