package com.zxing.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Forwards one auto-focus result to a Handler. setFocusHandler must be called again before each
 * new focus result is delivered.
 */
final class AutoFocusHandler implements Camera.AutoFocusCallback {

	private final static String logTag = "AutoFocusHandler";

	private Handler focusHandler;
	private int focusMessageWhat;

	/**
	 * Sets the <code>focusMessageWhat</code> message in the <code>focusHandler</code>
	 * handler when autofocusing, with the result as the message contents.
	 *
	 * @param focusHandler handler to send messages to
	 * @param focusMessageWhat identifies the type of message to send
	 */
	void setFocusHandler(Handler focusHandler, int focusMessageWhat) {
		this.focusHandler = focusHandler;
		this.focusMessageWhat = focusMessageWhat;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (focusHandler != null) {
			// The success flag goes in obj, and focusMessageWhat goes in what.
			Message message = focusHandler.obtainMessage(focusMessageWhat, success);
			// Deliver the result after 1500 milliseconds; the handler is used only once.
			focusHandler.sendMessageDelayed(message, 1500L);
			// Cleared so that any later callback is only logged.
			focusHandler = null;
		} else {
			Log.d(logTag, "Got auto-focus callback, but no handler for it");
		}
	}

}
