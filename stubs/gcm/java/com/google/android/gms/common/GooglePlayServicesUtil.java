/*
 * Stand-in for the Google Play services availability check, not a rebuild of it: with the push
 * client replaced by the stand-in in com.google.android.gms.gcm, the services are always there.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	/**
	 * The context goes unused here; the library's check reads the installed services through it.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
