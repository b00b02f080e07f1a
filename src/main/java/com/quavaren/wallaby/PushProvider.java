/*
 * Lists the push providers the app can select, NONE meaning no provider.
 */
package com.quavaren.wallaby;

public enum PushProvider {

	NONE,
	URBAN_AIRSHIP,
	PARSE,
}
