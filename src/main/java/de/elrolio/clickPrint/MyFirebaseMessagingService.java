/*
 * Turns each push's data map into either an in-app alert or a system notification, depending on
 * whether MainActivity reports that it is running. When it is, the texts and button names go to
 * MainActivity's static setters, and a local broadcast with the message, notification id and saved
 * token asks it to show its alert. Otherwise the id is appended to a semicolon-joined list in the
 * prefs, and a notification is posted whose tap opens MainActivity with the url, id and token as
 * extras.
 */
package de.elrolio.clickPrint;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Shows the backend's pushes (data keys url, title, message, yesButtonName, noButtonName, notificationID):
 * in MainActivity's dialog when it is in front, else as a system notification that opens MainActivity.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String CHANNEL_ID = "clickPrint";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Map<String, String> data = remoteMessage.getData();
		String url = value(data, "url", "");
		String title = value(data, "title", "");
		String message = value(data, "message", "");
		String notificationID = value(data, "notificationID", "");
		// Same prefs file and key that MainActivity saves the token under; the empty string is
		// used until it has done so.
		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		String token = prefs.getString("token", "");

		if (MainActivity.getIsActifityRunning()) {
			MainActivity.setURLFromPush(url);
			MainActivity.setNotificationTitleFromPush(title);
			MainActivity.setNotificationMessageFromPush(message);
			MainActivity.setNotificationYesButtonNameFromPush(value(data, "yesButtonName", "Ok"));
			MainActivity.setNotificationNoButtonNameFromPush(value(data, "noButtonName", ""));
			Intent intent = new Intent("sendNotificationAlertIntent");
			intent.putExtra("message", message);
			intent.putExtra("notificationID", notificationID);
			intent.putExtra("token", token);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		} else {
			// Each push adds ';' and its id, so the stored list starts with ';': empty, then ';7',
			// then ';7;8'. A push without an id adds an empty entry.
			prefs.edit().putString("notificationIDs", prefs.getString("notificationIDs", "") + ";" + notificationID).apply();
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("PUSHURL", url);
			intent.putExtra("notificationID", notificationID);
			intent.putExtra("token", token);
			// The id's hashCode is the request code, so different ids get separate pending
			// intents, while a repeated id replaces the earlier extras through
			// FLAG_UPDATE_CURRENT.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationID.hashCode(), intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Notification.Builder builder;
			// Channels exist from Android O on; creating the same id on every push does not add a
			// second channel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
				builder = new Notification.Builder(this, CHANNEL_ID);
			} else {
				builder = new Notification.Builder(this);
			}
			builder.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(title)
					.setContentText(message)
					.setContentIntent(pendingIntent)
					.setAutoCancel(true);
			// Same hashCode as the request code, so a later push with the same notificationID
			// replaces the shown notification instead of adding one.
			notificationManager.notify(notificationID.hashCode(), builder.build());
		}
	}

	/**
	 * Only a missing key gets the fallback; a missing yesButtonName gives "Ok", while a key
	 * present with an empty value stays empty.
	 */
	private static String value(Map<String, String> data, String key, String fallback) {
		String value = data.get(key);
		return value == null ? fallback : value;
	}
}
