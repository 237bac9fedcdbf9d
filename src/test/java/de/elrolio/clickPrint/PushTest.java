/*
 * Robolectric tests that deliver a push to MyFirebaseMessagingService as a MESSAGING_EVENT intent,
 * whose extras become the message data, and then check what the app shows and what it sends. With
 * MainActivity in front, the push becomes a dialog and a pushRead request. With the activity
 * paused, it becomes a notification whose content intent reopens the activity on the URL. Each
 * test calls launch() before pushing, and the pushRead URLs it expects carry the token that is
 * stored in "prefs".
 */
package de.elrolio.clickPrint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppHarness {
	private static final String URL = "https://live.orderhub.example/bestellung/7";

	private void push(String notificationID) {
		Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
				.putExtra("url", URL).putExtra("title", "Neue Bestellung").putExtra("message", "Tisch 4")
				.putExtra("yesButtonName", "Zeigen").putExtra("noButtonName", "Später")
				.putExtra("notificationID", notificationID);
		// startCommand runs onStartCommand with startId 1, which passes the intent extras to
		// onMessageReceived as the message data.
		Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
		idle();
	}

	@Test
	public void pushWithTheAppInFrontShowsADialogWhoseFirstButtonLoadsTheUrl() {
		MainActivity activity = launch();
		// The token is read before the push so that the expected pushRead URL can be built from
		// it.
		String token = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("token", "");
		push("17");

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Neue Bestellung", shadowOf(dialog).getTitle());
		assertEquals("Tisch 4", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals("Später", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertTrue(backend.requests.contains("https://kundenapp.orderhub.example/clickPrint?cl=api&mt=pushRead&token=" + token + "&notificationID=17"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(URL, shadowOf(webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void pushWithoutIdSendsNoPushRead() {
		launch();
		// An empty notificationID still shows the dialog but must not trigger pushRead.
		push("");
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
		assertTrue(backend.requests.stream().noneMatch(url -> url.contains("pushRead")));
	}

	@Test
	public void pushWithTheAppAwayPostsANotificationThatOpensTheUrl() throws Exception {
		launch();
		// Pausing the activity takes the app out of the front, so the push is posted as a
		// notification instead of a dialog.
		app.pause();
		String token = context().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("token", "");
		push("18");

		NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
		// Each posted ID is stored with a leading ';', so starting from an empty list, push 18
		// leaves ";18".
		assertEquals(";18", context().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("notificationIDs", ""));

		notification.contentIntent.send();
		Intent opened = shadowOf(context()).getNextStartedActivity();
		// The old activity is torn down and a new one is built from the notification's started
		// intent, as a tap would do.
		app.stop().destroy();
		app = Robolectric.buildActivity(MainActivity.class, opened).setup();
		MainActivity activity = app.get();
		idle();
		assertEquals(URL, shadowOf(webView(activity)).getLastLoadedUrl());
		// Opening from the notification empties the stored ID list and sends pushRead for 18.
		assertEquals("", activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("notificationIDs", null));
		assertTrue(backend.requests.contains("https://kundenapp.orderhub.example/clickPrint?cl=api&mt=pushRead&token=" + token + "&notificationID=18"));
	}
}
