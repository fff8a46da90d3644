package com.brivozo.webapp;

import android.app.Application;
import android.os.StrictMode;

import com.brivozo.util.UserInfo;

/**
 * The application: loads the machine code and the saved logins once per process.
 */
public class BrivozoApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// Photos, crops and downloaded files are handed to other apps as file:// uris.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		UserInfo.getInstance().init(this);
	}
}
