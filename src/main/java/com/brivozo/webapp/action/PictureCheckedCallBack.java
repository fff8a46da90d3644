package com.brivozo.webapp.action;

import java.io.File;

public interface PictureCheckedCallBack {
	/**
	 * When the user chose a picture
	 *
	 * @param path picture local path
	 */
	void onChecked(String path);
	/**
	 * Lets the caller apply its own compression; returning null or empty uses the default compression
	 *
	 * @param sourceFilePath picture local path
	 */
	String onCompressionPicture(String sourceFilePath,File tempfile);

}
