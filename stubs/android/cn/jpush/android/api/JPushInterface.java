// Stand-in for the push SDK, which no registry serves: it connects to nothing and registers
// nothing, so the app runs without push messages.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	/**
	 * @return "", as no registration with a push service took place
	 */
	public static String getRegistrationID(Context context) {
		return "";
	}
}
