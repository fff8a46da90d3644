package com.pelrofen.openapilib;

import android.content.Intent;

public class OpenApiParams {
	
	/**
	 * Same value as OpenApi.getVersion().
	 */
	public static final String OPENAPILIB_VERSION = "1.5";
	
	//0, do not return the cropped image
    //1, return cropped image
	int returnCropImage = 0;
	//0, do not save card
	//1, save card
	int saveCard = 1;
	String language = "";
	
	/**
	 * Package-private, so only OpenApi builds this intent and then sets the target class.
	 */
	Intent create(String appId, String appKey, String userID) {
		Intent intent = new Intent();
		intent.putExtra("app_id", appId);
		intent.putExtra("app_key", appKey);
		intent.putExtra("user_id", userID);
		intent.putExtra("openapilib_version", OpenApiParams.OPENAPILIB_VERSION);
		// Flags go as int extras 0/1, not booleans; by default the card is saved and no cropped
		// image is returned.
		intent.putExtra("saveCard", saveCard);
		intent.putExtra("returnCropImage", returnCropImage);
		intent.putExtra("language", language);
		return intent;
	}
	
	/**
	 * @param lan recognition language, null for none
	 * @return this
	 */
	public OpenApiParams setRecognizeLanguage(String lan) {
		// Null becomes "", so the language extra is never null.
		this.language = (lan == null) ? "" : lan;
		return this;
	}
	
	/**
	 * @param bool whether the cropped image is requested
	 * @return this
	 */
	public OpenApiParams setReturnCropImage(boolean bool) {
		this.returnCropImage = bool ? 1 : 0;
		return this;
	}
	
	/**
	 * @param bool whether the card is saved
	 * @return this
	 */
	public OpenApiParams setSaveCard(boolean bool) {
		this.saveCard = bool ? 1 : 0;
		return this;
	}
}
