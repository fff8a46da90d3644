/*
 * Calls the app's utility classes directly, without driving any screen: login against a web server
 * stub, polling for new messages, a licence-key query that the platform stub refuses, the timeouts
 * of the HTTP client factory, and a Gson exclusion strategy. Each test starts from fresh user
 * state. setUp builds a stub server with one account, two queued messages for one operator and one
 * text file, and tearDown stops it so no listening server carries over into the next test.
 */
package com.brivozo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.brivozo.TestSupport;
import com.google.gson.GsonBuilder;
import com.pelrofen.BCR_Service_SDK.HttpsUtil;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LicencePlatformStub;
import stubs.WebServerStub;

/** The calls that the app's classes offer their callers. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
	/**
	 * Rebuilt for every test, and the chained builder calls register the account, messages and
	 * file before any request is made.
	 */
	private WebServerStub web;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshUserInfo();
		web = new WebServerStub().account("amy", "pw").message("op1", "hello").message("op1", "bye")
				.file("/page", "page body".getBytes(), "text/plain");
	}

	@After
	public void tearDown() {
		web.stop();
	}

	@Test
	public void loginEX() {
		MsgCarrier<String> msg = new MsgCarrier<String>();
		UserInfo user = UserInfo.getInstance();
		// The first argument is passed empty. A true result means the credentials matched, and the
		// carrier then holds a query string with the code the stub issued.
		assertTrue(user.loginEX("", "amy", "pw", web.address(), msg));
		assertEquals("?authcode=" + web.lastCode(), msg.getMsg());
		assertEquals(web.address(), user.getLastServer());
		assertEquals("amy", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("key_last_user", null));
		// The same user and server with a wrong password fail and replace the earlier auth code in
		// the carrier with an error text.
		assertFalse(user.loginEX("", "amy", "bad", web.address(), msg));
		assertEquals("用户名或密码错误", msg.getMsg());
	}

	@Test
	public void queryNewMessage() {
		String messages = JFPlatformService.queryNewMessage("op1", web.address(), new MsgCarrier<String>());
		assertEquals("[\"hello\",\"bye\"]", messages);
		// Stopping the server partway through shows that an unreachable server yields null rather
		// than an exception or an empty list.
		web.stop();
		assertNull(JFPlatformService.queryNewMessage("op1", web.address(), new MsgCarrier<String>()));
	}

	@Test
	public void queryPelrofenCodeIsRefused() {
		LicencePlatformStub.start();
		MsgCarrier<String> msg = new MsgCarrier<String>();
		assertNull(JFPlatformService.queryPelrofenCode("M1", msg));
		assertEquals("未授权,无法读取平台密钥", msg.getMsg());
	}

	@Test
	public void httpsClientFetchesWithItsTimeouts() throws Exception {
		HttpClient client = HttpsUtil.getNewHttpClient();
		// The default of 0 makes a missing parameter fail the assertion instead of passing.
		assertEquals(8000, client.getParams().getIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 0));
		assertEquals(10000, client.getParams().getIntParameter(CoreConnectionPNames.SO_TIMEOUT, 0));
		// A plain http url is fetched, so the client built here also handles requests without TLS.
		HttpResponse response = client.execute(new HttpGet("http://" + web.address() + "/page"));
		assertEquals("page body", EntityUtils.toString(response.getEntity()));
	}

	static class Card {
		@NoExposeStrategy.NotExpose(secene = NoExposeStrategy.SCENE_UP)
		String secret = "s";
		@NoExposeStrategy.NotExpose(secene = NoExposeStrategy.SCENE_TO_MAP)
		String local = "l";
		String name = "n";
	}

	@Test
	public void noExposeStrategySkipsFieldsOfItsScenes() {
		NoExposeStrategy strategy = new NoExposeStrategy();
		strategy.addFilter(NoExposeStrategy.SCENE_UP);
		// Only SCENE_UP is filtered, so secret is dropped. local survives even though it carries a
		// NotExpose mark, because its scene is not in the filter, and name has no mark at all.
		String json = new GsonBuilder().setExclusionStrategies(strategy).create().toJson(new Card());
		assertEquals("{\"local\":\"l\",\"name\":\"n\"}", json);
	}
}
