package de.elrolio.clickPrint;

import android.app.Application;

/** The app; MainActivity tells it when its screen comes to the front and leaves it. */
public class MyApplication extends Application {

	private static boolean activityVisible;

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
}
