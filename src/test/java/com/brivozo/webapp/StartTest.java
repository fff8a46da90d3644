/*
 * Drives the app's launch under Robolectric and checks that it ends on LoginActivity. The test
 * calls TestSupport.freshUserInfo and starts both local servers before any activity exists. It
 * then finds and builds the launcher activity through the package manager and takes the intent
 * that activity started. That intent is passed unchanged to a built LoginActivity, whose fields
 * are checked and whose visible text is written out by the recursive print helper.
 */
package com.brivozo.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brivozo.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LicencePlatformStub;
import stubs.WebServerStub;

/** The start: the stand-ins, then the manifest's launcher, with the manifest's Application, ends on the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsLoginScreen() throws Exception {
		// Robolectric creates the application class the manifest declares, so this fails unless
		// that class is BrivozoApp or a subclass of it.
		assertTrue(RuntimeEnvironment.getApplication() instanceof BrivozoApp);
		TestSupport.freshUserInfo();
		// start() returns at once when it is already started, and it treats a port that is already
		// bound as running, so calling it again does not throw.
		LicencePlatformStub.start();
		System.out.println("Licence platform stand-in: api.platform.example:8086; web server stand-in: "
				+ new WebServerStub().address());
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Returns null when no activity matches, and the next statement would then fail with a
		// NullPointerException.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		Activity splash = Robolectric.buildActivity(
				Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
		// Removes and returns the first intent the launcher activity started, or null if it
		// started none.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra(LoginActivity.SPLASH, false));

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertTrue(login.findViewById(R.id.login_edit_server) instanceof EditText);
		assertTrue(login.findViewById(R.id.login_edit_opcode) instanceof EditText);
		assertTrue(login.findViewById(R.id.login_edit_password) instanceof EditText);
		assertTrue(login.findViewById(R.id.login_chk_rec) instanceof CheckBox);
		assertEquals("关于本机@版本:V1.0", ((TextView) login.findViewById(R.id.tvAbout)).getText().toString());
		System.out.println("Login screen shows:");
		print(login.getWindow().getDecorView());
	}

	/**
	 * Skips any view that is not VISIBLE together with all its children. EditText and CheckBox
	 * take the TextView branch, so an empty field with the hint Code prints "  EditText: [Code]",
	 * and a null hint prints "[null]".
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText()
					+ (text.getText().length() == 0 ? "[" + text.getHint() + "]" : "")
					+ (view instanceof CheckBox ? (((CheckBox) view).isChecked() ? " (x)" : " ( )") : ""));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
