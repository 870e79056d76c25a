package com.valdadex.constants;

import retrofit.RestAdapter;

public class DisplayConstants {

	/**
	 * Retrofit request logging is disabled wherever this level is applied.
	 */
	public static final RestAdapter.LogLevel logLevel = RestAdapter.LogLevel.NONE;
	/**
	 * Boxed Double, so compare with equals or unbox it; using == with another Double compares
	 * references.
	 */
	public static final Double zeroValue=0.0;
	/**
	 * Default for a stored expiration time that is absent: 0 means there is no usable session.
	 */
	public static final Double defaultExpirationTime=0.0;
	/**
	 * Title and body text used when device credential authentication is requested from the user.
	 */
	public static final CharSequence authRequiredTitle="User Authentication Required";
	public static final CharSequence authRequiredMessage="Please use your device password to continue";

}
