package de.elrolio.clickPrint;

import android.webkit.JavascriptInterface;

/** The page's "Android" bridge: MainActivity's calls that the order web app may make. */
public class WebAppInterface {

	private final MainActivity activity;

	public WebAppInterface(MainActivity activity) {
		this.activity = activity;
	}

	@JavascriptInterface
	public void copyStringToClipboard(String text) {
		activity.copyStringToClipboard(text);
	}

	@JavascriptInterface
	public void makeErrorToast(final String errorText) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.makeErrorToast(errorText);
			}
		});
	}
}
