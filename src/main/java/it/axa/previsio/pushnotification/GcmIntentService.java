package it.axa.previsio.pushnotification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.axa.previsio.R;
import it.axa.previsio.activity.BlogActivity;
import it.axa.previsio.util.Log;

import java.util.Random;

/**
 * Handles intents passed on by GcmBroadcastReceiver and turns received GCM messages into
 * notifications.
 */
public class GcmIntentService extends IntentService {

	private static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	private Bundle mInfo;
    private int mRequestCode;
    private static final String TYPE = "type";
	
	private static final String MESSAGE = "message";
	private static final String ID_POST = "postId";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		mInfo = intent.getExtras();
		
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!mInfo.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				Log.log("Send error: " + mInfo.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				Log.log("Deleted messages on server: "
						+ mInfo.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {

				// Post notification of received message.
				sendNotification();
				Log.log("Received: " + mInfo.toString());

			}

		}
		// Runs for every intent, ignored types included, so the wake lock taken by the receiver is
		// always released.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification() {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Previsio")
				.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
				.setDefaults(Notification.DEFAULT_VIBRATE)
				.setAutoCancel(true);

		// "toAll" marks a new article. Any other or missing type is shown as a new comment, and
		// both show the message extra as text.
		if ("toAll".equals(mInfo.getString(TYPE))) {
			mBuilder.setTicker("Previsio: nuovo articolo");
			mBuilder.setContentText(mInfo.getString(MESSAGE));
		} else {
			mBuilder.setTicker("Previsio: nuovo commento");
			mBuilder.setContentText(mInfo.getString(MESSAGE));
		}

		Intent resultIntent = new Intent(this, BlogActivity.class);
		// The parent stack lets Back from BlogActivity return to its declared parent instead of
		// leaving the app.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(BlogActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
		// PendingIntent.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		
		// A random id keeps each notification separate instead of replacing the previous one,
		// though two equal ids would still replace.
		Random r = new Random(System.currentTimeMillis());
		mNotificationManager.notify(r.nextInt(), mBuilder.build());
	}
	
		
}
