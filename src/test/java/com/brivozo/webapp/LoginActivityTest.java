/*
 * Drives the login screen as the splash screen starts it, with the licence platform stub answering
 * activation requests and a web server stub checking accounts. Helpers fill and click the three
 * login fields, open the saved-login drop-down and click inside its rows, and read the LoginInfoEX
 * table back as JSON. The platform stub is started and reset both before and after each test, so a
 * test that stops it or sets it overdue does not pass that state on.
 */
package com.brivozo.webapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivozo.TestSupport;
import com.brivozo.util.Advertise;
import com.brivozo.util.DBHelper;
import com.brivozo.util.MsgCarrier;
import com.brivozo.util.UserInfo;
import com.brivozo.util.Util;
import com.google.gson.Gson;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.LicencePlatformStub;
import stubs.WebServerStub;

/** The login screen as the launcher starts it, the activation screen it opens, and the login behind the check. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * Holds the activity most recently made by start(), which all the helpers below read from.
	 */
	private LoginActivity a;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshUserInfo();
		LicencePlatformStub.start();
		LicencePlatformStub.reset();
	}

	@After
	public void tearDown() {
		LicencePlatformStub.start();
		LicencePlatformStub.reset();
	}

	/**
	 * Goes through the launcher: the splash screen's first started intent, with its extras, opens
	 * the login screen, and window focus is then given as it would be on a real launch.
	 */
	private LoginActivity start() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		return a = Robolectric.buildActivity(LoginActivity.class, shadowOf(splash).getNextStartedActivity()).setup()
				.windowFocusChanged(true).get();
	}

	/**
	 * Rows come in triples of user, server and password, in the order insertLoginInfo takes them,
	 * and a null password saves a login without one. User state is reset afterwards.
	 */
	private void saved(String... rows) throws Exception {
		for (int i = 0; i < rows.length; i += 3)
			new DBHelper(RuntimeEnvironment.getApplication()).insertLoginInfo(rows[i], rows[i + 1], rows[i + 2]);
		TestSupport.freshUserInfo();
	}

	private TextView view(Activity in, int id) {
		return in.findViewById(id);
	}

	/**
	 * Joins server, user and password with commas, so an empty password shows as a trailing comma,
	 * as in h1:1,u1,.
	 */
	private String fields() {
		return view(a, R.id.login_edit_server).getText() + "," + view(a, R.id.login_edit_opcode).getText() + ","
				+ view(a, R.id.login_edit_password).getText();
	}

	private void login(String user, String pwd, String server) {
		view(a, R.id.login_edit_opcode).setText(user);
		view(a, R.id.login_edit_password).setText(pwd);
		view(a, R.id.login_edit_server).setText(server);
		view(a, R.id.login_but_landing).performClick();
	}

	/**
	 * Polls until the latest toast equals the text, for results that arrive asynchronously.
	 */
	private void toast(String text) throws InterruptedException {
		TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private ListView dropDown() {
		view(a, R.id.down_but).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return (ListView) popup.getContentView();
	}

	/**
	 * Builds row i's view afresh from the adapter and clicks one of its children, then idles the
	 * main looper so that work posted by the click runs before the checks.
	 */
	private void row(ListView list, int i, int id) {
		list.getAdapter().getView(i, null, list).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String loginRows() {
		return new DBHelper(a).query("LoginInfoEX", null);
	}

	@Test
	public void emptyFieldToastsAndSendsNothing() {
		start();
		// Each case is user, password, server and the expected toast. The single-space password
		// shows that whitespace counts as empty.
		String[][] cases = { { "", "p", "h:1", "账号不能为空!" }, { "u", " ", "h:1", "密码不能为空!" }, { "u", "p", "", "服务器地址不能为空!" } };
		for (String[] c : cases) {
			login(c[0], c[1], c[2]);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
			assertTrue(view(a, R.id.login_but_landing).isEnabled());
		}
		// No queryregapp request proves that the field checks stop the login before the platform
		// is contacted.
		assertNull(LicencePlatformStub.lastRequest("queryregapp"));
	}

	@Test
	public void loginRefusedByPlatform() throws Exception {
		start();
		login("u", "p", "h:1");
		// An unregistered machine makes the screen open ActiveActivity for a result with request
		// code 100, after sending the machine id as mcode and the server as ip.
		TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		IntentForResult active = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(100, active.requestCode);
		assertEquals(ActiveActivity.class.getName(), active.intent.getComponent().getClassName());
		assertEquals(Map.of("mcode", UserInfo.getInstance().getMachineID(), "ip", "h:1"), LicencePlatformStub.lastRequest("queryregapp"));
		assertTrue(view(a, R.id.login_but_landing).isEnabled());

		// With mobile and custom saved in preferences, the next login applies for activation by
		// itself and sends them as tel and name. The stub refuses, and that refusal is toasted.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("mobile", "13800138000").putString("custom", "ACME").commit();
		login("u", "p", "h:1");
		toast("激活申请被拒绝,本机未获授权");
		assertEquals("ACME", LicencePlatformStub.lastRequest("applyregapp").get("name"));
		assertEquals("13800138000", LicencePlatformStub.lastRequest("applyregapp").get("tel"));
		assertTrue(view(a, R.id.login_but_landing).isEnabled());

		// With the platform overdue, a dialog other than the progress dialog appears. Its positive
		// button requests a renewal, which the stub also refuses.
		LicencePlatformStub.setOverdue(true);
		login("u", "p", "h:1");
		TestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast("续费失败:未授权,续费被拒绝");

		// With the platform stopped, the login fails with a toast starting with a fixed prefix,
		// and the button is enabled again for a retry.
		LicencePlatformStub.stop();
		login("u", "p", "h:1");
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("登陆失败:"));
		assertTrue(view(a, R.id.login_but_landing).isEnabled());
	}

	@Test
	public void loginBehindCheck() throws Exception {
		// Two accounts let the test see two saved rows side by side.
		WebServerStub web = new WebServerStub().account("u", "p").account("v", "q");
		UserInfo user = UserInfo.getInstance();
		MsgCarrier<String> msg = new MsgCarrier<String>();
		// The second boolean decides whether the password is kept. With false, no last password is
		// stored and the first row's pwd is null. With true, the second row keeps q, and
		// afterwards the server url and last user are stored.
		assertTrue(user.login(false, false, "r", "u", "p", web.address(), msg));
		assertEquals("?authcode=" + web.lastCode(), msg.getMsg());
		assertNull(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("key_last_pwd", null));
		assertTrue(user.login(false, true, "r", "v", "q", web.address(), msg));
		assertEquals(web.address(), PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("key_server_url", null));
		assertEquals("v", user.getLastUser());
		// Rows come back in insert order, each with UserServer, UserName and pwd.
		assertEquals(String.format("[{\"UserServer\":\"%1$s\",\"UserName\":\"u\",\"pwd\":null},{\"UserServer\":\"%1$s\",\"UserName\":\"v\",\"pwd\":\"q\"}]",
				web.address()), new DBHelper(RuntimeEnvironment.getApplication()).query("LoginInfoEX", null));

		// A wrong password and a stopped server leave different messages in the carrier.
		assertFalse(user.login(false, false, "r", "u", "x", web.address(), msg));
		assertEquals("用户名或密码错误", msg.getMsg());
		web.stop();
		assertFalse(user.login(false, false, "r", "u", "p", web.address(), msg));
		assertEquals("通讯错误!", msg.getMsg());
	}

	@Test
	public void saveAdvertisementsStoresAdsAndTabBar() throws Exception {
		start();
		// %d and %1$d both take the single id argument, so one format call fills the id, the image
		// name and the url. The single quotes become double quotes when the full JSON is built
		// below.
		String ad = "{'id':%d,'image':'http://x/%1$d.png','image_width':320,'image_height':480,'url':'http://x/%1$d',"
				+ "'display_time':3,'display_interval':60,'begin_time':'2020-01-02 03:04:05','end_time':'2099-01-01 00:00:00'}";
		String tabbar = "[{'title':'首页','url':'home.html'}]".replace('\'', '"');
		String json = ("{'ver':1,'ad':[" + String.format(ad, 7) + "," + String.format(ad, 8) + "],'tabbar':" + tabbar + "}").replace('\'', '"');
		a.saveAdvertisements(Base64.getEncoder().encodeToString(json.getBytes("UTF-8")));
		// The stored rows come back as a JSON array in insert order. begin is kept in Unix
		// seconds, that is, the local-time text parsed to milliseconds and divided by 1000.
		Advertise[] ads = new Gson().fromJson(new DBHelper(a).query("Advertise", null), Advertise[].class);
		assertEquals(2, ads.length);
		assertEquals("http://x/8", ads[1].getUrl());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-01-02 03:04:05").getTime() / 1000, ads[0].getBegin());
		// The tabbar array is written unchanged to a private file named tabbar.
		assertEquals(tabbar, new String(a.openFileInput("tabbar").readAllBytes(), "UTF-8"));
	}

	@Test
	public void savedLoginSelectFillsAndLogsInWithSavedPassword() throws Exception {
		// The first saved login has no password and the second has one.
		saved("u1", "h1:1", null, "u2", "h2:2", "p2");
		start();
		ListView list = dropDown();
		// Drop-down items read server, a dash, then user.
		assertEquals("h1:1-u1", list.getAdapter().getItem(0));
		assertEquals("h2:2-u2", list.getAdapter().getItem(1));
		row(list, 0, R.id.option_text);
		// Picking a row without a password only fills the fields and leaves the button enabled.
		// Picking one with a password fills it and logs in at once, which shows as a queryregapp
		// request carrying that row's server.
		assertEquals("h1:1,u1,", fields());
		assertTrue(view(a, R.id.login_but_landing).isEnabled());
		row(dropDown(), 1, R.id.option_text);
		assertEquals("h2:2,u2,p2", fields());
		TestSupport.waitFor(() -> LicencePlatformStub.lastRequest("queryregapp") != null);
		assertEquals("h2:2", LicencePlatformStub.lastRequest("queryregapp").get("ip"));
	}

	@Test
	public void savedLoginDelete() throws Exception {
		saved("u1", "h1:1", "p1", "u2", "h2:2", null);
		start();
		ListView list = dropDown();
		// Deleting row 0 removes it from the adapter, from serverList and from the table. Deleting
		// the last remaining row empties the table and closes the popup.
		row(list, 0, R.id.option_delete);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("h2:2-u2", list.getAdapter().getItem(0));
		assertEquals(1, a.serverList.size());
		assertEquals("[{\"UserServer\":\"h2:2\",\"UserName\":\"u2\",\"pwd\":null}]", loginRows());
		row(list, 0, R.id.option_delete);
		assertEquals("[]", loginRows());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void launcherLogsInWithOnlySavedLogin() throws Exception {
		// With exactly one saved login, and that one holding a password, starting the screen fills
		// the fields and logs in without any click.
		saved("u", "h:1", "p");
		start();
		assertEquals("h:1,u,p", fields());
		TestSupport.waitFor(() -> LicencePlatformStub.lastRequest("queryregapp") != null);
		assertEquals("h:1", LicencePlatformStub.lastRequest("queryregapp").get("ip"));
	}

	@Test
	public void rememberKeepsStateAcrossRestarts() {
		// Each pass starts a fresh screen, expects the box to be the opposite of state, clicks it,
		// and expects a restarted screen to show state. So the box starts unchecked, and the
		// second pass undoes the first.
		for (boolean state : new boolean[] { true, false }) {
			CheckBox box = (CheckBox) view(start(), R.id.login_chk_rec);
			assertEquals(!state, box.isChecked());
			box.performClick();
			assertEquals(state, ((CheckBox) view(start(), R.id.login_chk_rec)).isChecked());
		}
	}

	@Test
	public void aboutShowsCodeAndMachineId() throws Exception {
		start();
		// The dialog text is a fixed label, then the bound activation code (empty when there is
		// none), then the machine id.
		String machine = "\n本机机器码：\n" + Util.getMachineID(a);
		view(a, R.id.tvAbout).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前绑定激活码：\n" + machine, shadowOf(about).getMessage().toString());
		// Opening the dialog asks the platform for this machine's code by mcode. The stub returns
		// none, so no code is saved locally.
		assertEquals(Util.getMachineID(a), LicencePlatformStub.lastRequest("queryregcode").get("mcode"));
		assertNull(UserInfo.getInstance().getActiveCode(a));

		about.dismiss();
		// With a code saved locally, a second click shows the same dialog object again, now with
		// the code.
		UserInfo.getInstance().saveActiveCode("C0DE", a);
		view(a, R.id.tvAbout).performClick();
		assertTrue(about.isShowing());
		assertEquals("当前绑定激活码：\nC0DE" + machine, shadowOf(about).getMessage().toString());
	}

	/**
	 * Opens the activation screen from the login screen's link and builds it from the intent that
	 * link started.
	 */
	private ActiveActivity active() {
		view(start(), R.id.tv_active).performClick();
		return Robolectric.buildActivity(ActiveActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	private void apply(ActiveActivity b, String mobile) {
		view(b, R.id.edt_mobile).setText(mobile);
		view(b, R.id.btn_apply).performClick();
	}

	@Test
	public void activeBindChecksNumberAndSendsCustomAndMobile() throws Exception {
		ActiveActivity b = active();
		view(b, R.id.edt_custom).setText("ACME");
		// A ten-digit number fails the local phone check and sends nothing, while eleven digits go
		// through as tel.
		apply(b, "1380013800");
		assertEquals("手机号码错误", ShadowToast.getTextOfLatestToast());
		assertNull(LicencePlatformStub.lastRequest("applyregapp"));
		apply(b, "13800138000");
		toast("激活申请被拒绝,本机未获授权");
		assertEquals(Map.of("mcode", UserInfo.getInstance().getMachineID(), "name", "ACME", "tel", "13800138000"),
				LicencePlatformStub.lastRequest("applyregapp"));
		// A refused application leaves the activation screen open.
		assertFalse(b.isFinishing());
	}

	@Test
	public void activeUnbindAsksForCode() throws Exception {
		// Once the machine is marked activated, the screen hides the customer row and the apply
		// button shows different text.
		UserInfo.getInstance().saveActived(true, RuntimeEnvironment.getApplication());
		ActiveActivity b = active();
		assertEquals(View.INVISIBLE, b.findViewById(R.id.ll_custom).getVisibility());
		assertEquals("解除绑定", view(b, R.id.btn_apply).getText().toString());
		// With no code saved, the screen first asks the platform for one. The stub has none, the
		// toast shows noreg, and no unbind request is sent.
		apply(b, "13800138000");
		toast("noreg");
		assertNotNull(LicencePlatformStub.lastRequest("queryregcode"));
		assertNull(LicencePlatformStub.lastRequest("applyunbindapp"));

		// With a code saved, the unbind request carries mcode, code and tel.
		UserInfo.getInstance().saveActiveCode("C0DE", a);
		apply(active(), "13800138000");
		toast("换绑申请被拒绝,本机未获授权");
		assertEquals(Map.of("mcode", UserInfo.getInstance().getMachineID(), "code", "C0DE", "tel", "13800138000"),
				LicencePlatformStub.lastRequest("applyunbindapp"));
	}

	@Test
	public void applyLinkOpensVendorPage() {
		view(start(), R.id.tv_apply).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.vendor.example/ContactUs/mcontactfeedbook.aspx?type=29", intent.getDataString());
	}

	@Test
	@SuppressWarnings("removal")
	public void backExits() {
		start();
		// A security manager that allows everything except exit turns System.exit into an
		// exception that carries the status. This lets the test check that back exits with status
		// 0 without ending the JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			fail();
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removed in finally, so later tests run without it even when the assertion fails.
			System.setSecurityManager(null);
		}
	}
}
