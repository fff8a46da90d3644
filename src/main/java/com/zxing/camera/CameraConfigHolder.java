/*
 * Reads the preview size once, when constructed, from the camera's parameters at that moment.
 * Later changes to the parameters are not reflected here.
 */
package com.zxing.camera;

import android.graphics.Point;
import android.hardware.Camera;

/**
 * Holds the camera's preview resolution.
 */
final class CameraConfigHolder {
	private final Point cameraResolution;

	@SuppressWarnings("deprecation")
	CameraConfigHolder(Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		cameraResolution = new Point(size.width, size.height);
	}

	Point getCameraResolution() {
		return cameraResolution;
	}
}
