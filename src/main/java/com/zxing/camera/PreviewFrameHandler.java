/*
 * Passes one camera preview frame to a Handler as a message: the camera resolution's width goes in
 * arg1, its height in arg2, and the raw frame bytes in obj.
 */
package com.zxing.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class PreviewFrameHandler implements Camera.PreviewCallback {

	private static final String logTag = "PreviewFrameHandler";

	private final CameraConfigHolder cameraConfig;
	private final boolean oneShot;

	PreviewFrameHandler(CameraConfigHolder cameraConfig, boolean oneShot) {
		this.cameraConfig = cameraConfig;
		this.oneShot = oneShot;
	}
	
	private Handler previewHandler;
	private int previewMessageWhat;

	void setPreviewHandler(Handler previewHandler, int previewMessageWhat) {
		this.previewHandler = previewHandler;
		this.previewMessageWhat = previewMessageWhat;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Point cameraResolution = cameraConfig.getCameraResolution();
		if (!oneShot) {
			camera.setPreviewCallback(null);
		}
		if (previewHandler != null) {
			Message message = previewHandler.obtainMessage(previewMessageWhat, cameraResolution.x,
					cameraResolution.y, data);
			message.sendToTarget();
			// The handler is cleared after one delivery, so later frames only log until
			// setPreviewHandler is called again.
			previewHandler = null;
		} else {
			Log.d(logTag, "Got preview callback, but no handler for it");
		}
	}

}
