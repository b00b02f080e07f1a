package com.quavaren.wallaby.api;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

/**
 * API model for the Twitter API
 *
 */
public class Twitter extends Api {
	protected String _consumerKey;
	protected String _consumerSecret;
	protected String _callbackUrl;
	
	public Twitter(@NonNull JsonObject settings) {
		super(ApiType.TWITTER, settings);
		_consumerKey = getSettingString("consumer_key");
		_consumerSecret = getSettingString("consumer_secret");
		_callbackUrl = getSettingString("callback_url");
	}
	
	/**
	 * Get the Twitter consumer key of this App
	 * @return The consumer key
	 */
	@NonNull
	public String getConsumerKey() {
		return _consumerKey;
	}
	
	/**
	 * Get the Twitter consumer secret of this App
	 * @return The consumer secret
	 */
	@NonNull
	public String getConsumerSecret() {
		return _consumerSecret;
	}
}
