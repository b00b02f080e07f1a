package com.quavaren.wallaby.api;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

/**
 * Data for a Facebook API
 *
 */
public class Facebook extends Api {
	protected String _applicationId;
	protected String _applicationSecret;
	
	public Facebook(@NonNull JsonObject settings) {
		super(ApiType.FACEBOOK, settings);
		_applicationId = getSettingString("application_id");
		_applicationSecret = getSettingString("secret");
	}
	
	/**
	 * Get the Facebook application Id for this App
	 * @return The application ID
	 */
	@NonNull
	public String getApplicationId() {
		return _applicationId;
	}
	
	/**
	 * Get the Facebook application secret for this App
	 * @return The application secret
	 */
	@NonNull
	public String getApplicationSecret() {
		return _applicationSecret;
	}
}
