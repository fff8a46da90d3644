/*
 * Checks the launch path for a saved advertisement. A JSON ad list is Base64-encoded and stored
 * through the login screen, then the splash screen runs until it is finishing, and the test reads
 * which screens it started. A current ad yields an ad screen plus the login screen, while an
 * expired one yields only the login screen and its image is never fetched. setUp serves a 7x5 PNG
 * from a stub server, and tearDown clears the static bitmap on AdvertiseUI so an image decoded in
 * one test cannot show in another.
 */
package com.brivozo.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.brivozo.TestSupport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.WebServerStub;

/** The launcher shows a current saved advertisement over the login screen, and skips an expired one. */
@RunWith(RobolectricTestRunner.class)
public class AdvertiseTest {
	private WebServerStub server;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshUserInfo();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
		server = new WebServerStub().file("/ad.png", png.toByteArray(), "image/png");
	}

	@After
	public void tearDown() {
		server.stop();
		AdvertiseUI.bitmap = null;
	}

	/** @return the advertisement screen the launcher started over the login screen, or null */
	private Intent launch(long endOffset) throws Exception {
		// Begin and end times are written in this text form. Begin is always one hour before now,
		// so only endOffset decides whether the ad is current.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		String json = "{\"ver\":1,\"tabbar\":[],\"ad\":[{\"id\":1,\"image\":\"http://" + server.address()
				+ "/ad.png\",\"image_width\":7,\"image_height\":5,\"url\":\"http://ad.example/x\",\"display_time\":3,"
				+ "\"display_interval\":0,\"begin_time\":\"" + format.format(new Date(now - 3600000))
				+ "\",\"end_time\":\"" + format.format(new Date(now + endOffset)) + "\"}]}";
		// The LoginActivity is only created, not started or resumed, just to reach
		// saveAdvertisements, which takes the Base64 of the JSON.
		Robolectric.buildActivity(LoginActivity.class).create().get()
				.saveAdvertisements(Base64.getEncoder().encodeToString(json.getBytes()));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Nothing is read from the queue of started activities until the splash screen is
		// finishing.
		TestSupport.waitFor(() -> splash.isFinishing());
		// Started activities come out in start order. With two, the first is the ad and the second
		// is the login screen. With one, the second read is null, and the swap below moves that
		// lone intent into login.
		Intent ad = shadowOf(splash).getNextStartedActivity(), login = shadowOf(splash).getNextStartedActivity();
		if (login == null) {
			login = ad;
			ad = null;
		}
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The login screen must learn through the SPLASH extra that the splash screen opened it.
		assertTrue(login.getBooleanExtra(LoginActivity.SPLASH, false));
		return ad;
	}

	@Test
	public void currentAdShownTappedAndTimedOut() throws Exception {
		// An end one hour ahead keeps the ad current.
		Intent adIntent = launch(3600000);
		assertEquals(AdvertiseUI.class.getName(), adIntent.getComponent().getClassName());
		AdvertiseUI ui = Robolectric.buildActivity(AdvertiseUI.class, adIntent).setup().get();
		ImageView image = ui.findViewById(R.id.tv_image);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(7, shown.getWidth());
		assertEquals(5, shown.getHeight());
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ad.example/x"));
		ComponentName otherBrowser = new ComponentName("org.other.browser", "org.other.browser.Main");
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addCategory(Intent.CATEGORY_DEFAULT);
		links.addDataScheme("http");
		shadowOf(ui.getPackageManager()).addActivityIfNotPresent(otherBrowser);
		shadowOf(ui.getPackageManager()).addIntentFilterForActivity(otherBrowser, links);
		// checkActivities makes Robolectric refuse intents that no activity can handle, so the
		// browser registered above is what lets the click's VIEW intent through.
		shadowOf(ui.getApplication()).checkActivities(true);
		// Clicking the image must start a VIEW intent for the ad's url and close the ad screen.
		image.performClick();
		Intent browse = shadowOf(ui).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(view.getData(), browse.getData());
		assertTrue(ui.isFinishing());

		// A second ad screen is left alone to check the 3-second display_time: at 2900 ms it is
		// still open, and 200 ms later, 3100 ms in all, it has finished.
		AdvertiseUI idle = Robolectric.buildActivity(AdvertiseUI.class, adIntent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertFalse(idle.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(idle.isFinishing());
	}

	@Test
	public void expiredAdSkipped() throws Exception {
		// With an end one minute in the past, no ad screen starts and the image url gets zero
		// hits, so the expiry check happens before any download.
		assertNull(launch(-60000));
		assertEquals(0, server.hits("/ad.png"));
	}
}
