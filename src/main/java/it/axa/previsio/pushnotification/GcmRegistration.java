/*
 * Registers the device with GCM once and keeps the registration id in private SharedPreferences.
 * register checks Play services and the stored id on the caller's thread. It then runs the network
 * registration in an AsyncTask, which saves the id on success and only logs on IOException.
 * getRegistrationId reads the same preference and returns an empty string until a registration has
 * succeeded.
 */
package it.axa.previsio.pushnotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.axa.previsio.util.Log;

import java.io.IOException;

/**
 * Registrazione del dispositivo a GCM. L'id di registrazione resta nelle SharedPreferences ed è
 * il token usato dal blog per le notifiche.
 */
public class GcmRegistration {

	/**
	 * Numero di progetto GCM del mittente delle notifiche.
	 */
	private static final String SENDER_ID = "000000000000";

	private static final String PREFS_NAME = "gcm_registration";
	private static final String PROPERTY_REG_ID = "registration_id";

	/**
	 * Used for the Play services check and the stored-id lookup. The background task holds the
	 * application context instead, which outlives an activity passed here.
	 */
	private Context mContext;

	public GcmRegistration(Context context) {
		mContext = context;
	}

	/**
	 * Registra il dispositivo in background, solo se non ha ancora un id.
	 */
	public void register() {
		// A failed earlier attempt stored no id, so the next call tries again.
		if (!checkPlayServices() || !getRegistrationId(mContext).isEmpty()) {
			return;
		}
		final Context appContext = mContext.getApplicationContext();
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					String regId = GoogleCloudMessaging.getInstance(appContext).register(SENDER_ID);
					// commit writes synchronously, here on the background thread.
					getPreferences(appContext).edit().putString(PROPERTY_REG_ID, regId).commit();
					Log.log("GCM registration id: " + regId);
				} catch (IOException e) {
					Log.log("GCM registration failed: " + e.getMessage());
				}
				return null;
			}
		}.execute();
	}

	/**
	 * @return true se i Google Play services sono disponibili sul dispositivo
	 */
	public boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		if (resultCode != ConnectionResult.SUCCESS) {
			Log.log("Google Play services not available: " + resultCode);
			return false;
		}
		return true;
	}

	/**
	 * @return l'id di registrazione, o la stringa vuota se il dispositivo non è registrato
	 */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
