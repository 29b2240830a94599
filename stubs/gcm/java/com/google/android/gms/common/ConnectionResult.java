/*
 * Stand-in for the Google Play services result codes, not a rebuild of it: only the code the app
 * compares against.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
