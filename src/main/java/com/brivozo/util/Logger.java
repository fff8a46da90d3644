/*
 * Formatting wrappers over android.util.Log: each method runs String.format on the pattern and
 * arguments, then logs the text under the tag at error, info or warning level.
 */
package com.brivozo.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * 提供log记录功能,内部使用android.util.Log输出.
 */
public class Logger {
	private static final String logDir = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"MyApp";
	private static final String logFileName = File.separator+"app.log";
	
	public static void e(String tag, String format, Object... args) {
		Log.e(tag, String.format(format, args));
	}
	
	public static void i(String tag, String format, Object... args) {
		Log.i(tag, String.format(format, args));
	}

	public static void w(String tag, String format, Object... args) {
		Log.w(tag, String.format(format, args));
	}
	

}
