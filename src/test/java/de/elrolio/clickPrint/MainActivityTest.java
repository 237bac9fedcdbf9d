/*
 * Checks MainActivity's own behaviour through the harness's launch: window setup and token
 * registration at start, the progress bar, the no-connection views as the network comes and goes,
 * the two JavaScript bridges given to the page, and the back key and menu. Network changes are
 * simulated by swapping the shadow ConnectivityManager's active network and sending the
 * connectivity broadcast. The tests idle the main looper before asserting, so that posted work has
 * run.
 */
package de.elrolio.clickPrint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric gives each test a fresh application, so prefs, files and toasts of one test do not
 * reach the next.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {

	@Test
	public void startRegistersTheTokenAndLoadsTheOrderApp() {
		MainActivity activity = launch();
		// Read after launch, so it is the token MainActivity registered and saved.
		String token = FirebaseInstanceId.getInstance().getToken();

		assertFalse(activity.getActionBar().isShowing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// backend.requests records each URL the app fetched; contains needs the exact query,
		// parameter order included.
		assertTrue(backend.requests.contains("https://live.orderhub.example/?cl=api&mt=token&os=android&token=" + token + "&version=1.0"));
		assertEquals(token, activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("token", ""));
		WebView webView = webView(activity);
		assertEquals("https://live.orderhub.example", shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.VISIBLE, webView.getVisibility());

		ProgressBar progressBar = activity.findViewById(R.id.progressBar2);
		// The chrome client is driven by hand: below 100 the bar shows the value, and at 100 it is
		// hidden with GONE rather than INVISIBLE.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
		assertEquals(View.VISIBLE, progressBar.getVisibility());
		assertEquals(40, progressBar.getProgress());
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals(View.GONE, progressBar.getVisibility());

		// Read from Activity's internal field through reflection, as filled by the activity's task
		// description call.
		ActivityManager.TaskDescription recents = ReflectionHelpers.getField(activity, "mTaskDescription");
		assertEquals("clickPrint", recents.getLabel());
		assertEquals(Color.parseColor("#1F400F"), recents.getPrimaryColor());
	}

	@Test
	public void connectionLossShowsTheNoConnectionViewsAndItsReturnTheLastPage() {
		MainActivity activity = launch();
		WebView webView = webView(activity);
		// Loaded and pushed into history by hand, since the shadow WebView does neither; this is
		// the page that reconnecting should restore.
		webView.loadUrl("https://live.orderhub.example/bestellungen");
		shadowOf(webView).pushEntryToHistory("https://live.orderhub.example/bestellungen");

		setOnline(false);
		assertEquals(View.INVISIBLE, webView.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView1).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.noInternetLabel).getVisibility());

		setOnline(true);
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageView1).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.noInternetLabel).getVisibility());
		// The last page, not the start page, is loaded again, and the token is registered a second
		// time: once at launch and once on return.
		assertEquals("https://live.orderhub.example/bestellungen", shadowOf(webView).getLastLoadedUrl());
		assertEquals(2, backend.requests.stream().filter(url -> url.contains("mt=token")).count());
	}

	@Test
	public void startOfflineShowsTheNoConnectionViews() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network before onCreate means offline from the start, so no request reaches
		// the backend at all.
		shadowOf(connectivityManager).setActiveNetworkInfo(null);
		MainActivity activity = launch();

		assertEquals(View.INVISIBLE, webView(activity).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView1).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.noInternetLabel).getVisibility());
		assertTrue(backend.requests.isEmpty());
	}

	@Test
	public void pageBridgeJsHandler() {
		MainActivity activity = launch();
		WebView webView = webView(activity);
		// The "JsHandler" bridge is the activity object itself, so page calls go straight to its
		// methods.
		MainActivity jsHandler = (MainActivity) shadowOf(webView).getJavascriptInterface("JsHandler");
		assertSame(activity, jsHandler);

		jsHandler.setKundennummer("4711");
		assertEquals("4711", activity.getKundennummer());
		jsHandler.getToken();
		// getToken answers by evaluating setToken with the token as a quoted string, posted to the
		// main looper, so idle must run before the script shows up.
		idle();
		assertEquals("setToken('" + FirebaseInstanceId.getInstance().getToken() + "')", shadowOf(webView).getLastEvaluatedJavascript());
		jsHandler.requestConnectDevice();
		assertPrinterListOpened(activity);
	}

	@Test
	public void pageBridgeAndroid() {
		MainActivity activity = launch();
		WebAppInterface android = (WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");

		// Both calls post to the main looper; idle runs them before the asserts.
		android.copyStringToClipboard("Bestellung 1");
		idle();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Bestellung 1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		android.makeErrorToast("Drucker fehlt");
		idle();
		assertEquals("Drucker fehlt", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backKeyGoesBackInTheWebViewElseLeavesAndTheMenuOpens() {
		MainActivity activity = launch();
		WebView webView = webView(activity);
		// With history the back key calls goBack once and the activity stays; without history it
		// finishes.
		shadowOf(webView).setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		shadowOf(webView).setCanGoBack(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		// The settings item is handled and reports true.
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
	}

	/**
	 * A connected Wi-Fi info or null becomes the active network; the broadcast makes
	 * MainActivity's receiver react, and idle lets its work finish.
	 */
	private void setOnline(boolean online) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivityManager).setActiveNetworkInfo(online
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: null);
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}
}
