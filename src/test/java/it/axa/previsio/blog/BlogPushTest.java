/*
 * Tests the push path under Robolectric. A broadcast shaped like a cloud message reaches the app's
 * receiver, which starts GcmIntentService. The test then runs the service by hand and reads the
 * notifications it posted from the shadow NotificationManager. The message type decides whether a
 * notification is posted and which one.
 */
package it.axa.previsio.blog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import it.axa.previsio.activity.BlogActivity;
import it.axa.previsio.pushnotification.GcmIntentService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages: GCM's broadcast, the receiver, the service and the notification it posts. */
@RunWith(RobolectricTestRunner.class)
public class BlogPushTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aNewArticlePushPostsANotificationThatOpensTheBlog() throws Exception {
		// The action and category must match the receiver's filter or no service would start; the
		// extras carry the message type, the text to show and the post id.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("it.axa.previsio")
				.putExtra("type", "toAll").putExtra("message", "Calcolare la propria pensione").putExtra("postId", "5"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// handleIntent runs the service's work on the test thread, so the notification exists once
		// this call returns.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();

		Notification notification = notifications().get(0);
		assertEquals("Previsio: nuovo articolo", notification.tickerText.toString());
		assertEquals("Calcolare la propria pensione", shadowOf(notification).getContentText().toString());
		// Sending the content intent and then idling the looper reproduces a tap on the
		// notification.
		notification.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BlogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void onlyMessagesPostNotificationsAndAnyOtherTypeIsANewComment() {
		handle(new Intent().putExtra("type", "new_comment").putExtra("message", "Nuovo commento su un post che segui"));
		// Two system message types follow; neither one posts anything, so only the comment message
		// above leaves a notification.
		handle(new Intent().putExtra("message_type", "send_error").putExtra("message", "non inviato"));
		handle(new Intent().putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
		List<Notification> all = notifications();
		assertEquals(1, all.size());
		assertEquals("Previsio: nuovo commento", all.get(0).tickerText.toString());
	}

	private void handle(Intent intent) {
		Robolectric.buildIntentService(GcmIntentService.class, intent).create().handleIntent();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}
}
