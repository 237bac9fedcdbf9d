package de.elrolio.clickPrint;

import android.app.Activity;
import android.webkit.WebViewClient;

/** Keeps the order web app's links inside the activity's WebView instead of the browser. */
public class MyWebViewClient extends WebViewClient {

	public MyWebViewClient(Activity activity) {
	}
}
