/*
 * Follows the printer's life in MainActivity: choosing one from DeviceListActivity when none is
 * saved, reconnecting a saved one, falling back to the list when connecting fails or the link
 * drops, asking for Bluetooth to be switched on, starting without Bluetooth, and retrying after
 * the list is cancelled. The socket from printerSocket is the one the app's connect gets, so its
 * isConnected shows the app's link. waitUntil and waitForToast poll because the connect runs on
 * BluetoothService's own thread.
 */
package de.elrolio.clickPrint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest extends AppHarness {

	@Test
	public void noSavedPrinterOpensTheListAndTheTappedOneIsSavedAndConnected() throws Exception {
		BluetoothSocket socket = printerSocket();
		MainActivity activity = launch();
		// With no saved address, the activity's first request for a result is the device list.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), request.intent.getComponent().getClassName());

		// The list is built by hand from the request's intent, since the started activity does not
		// run by itself in the test.
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
		ListView listView = list.getListView();
		assertEquals("Printer\n" + PRINTER, listView.getAdapter().getItem(0));
		// Tapping row 0 returns the only paired printer's address as RESULT_OK.
		listView.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		Intent result = shadowOf(list).getResultIntent();
		assertEquals(PRINTER, result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));

		// Feeding the result back makes MainActivity connect and save the address to config.json
		// as JSON.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
		waitForToast("Connected to Printer");
		assertTrue(socket.isConnected());
		assertEquals("{\"deviceAddress\":\"" + PRINTER + "\"}", activity.readFile(activity, "config.json"));
	}

	@Test
	public void savedPrinterIsConnectedAtStartAndItsLossOpensTheList() throws Exception {
		savePrinter();
		BluetoothSocket socket = printerSocket();
		MainActivity activity = launch();
		waitForToast("Connected to Printer");
		assertTrue(socket.isConnected());

		// Closing the feeder ends the socket's input stream, so ConnectedThread's read returns -1
		// and reports a lost connection; the app answers with the toast and the list.
		shadowOf(socket).getInputStreamFeeder().close();
		waitForToast("Device connection was lost");
		assertPrinterListOpened(activity);
	}

	@Test
	public void printerThatCannotBeReachedOpensTheList() throws Exception {
		savePrinter();
		printerSocket().close();	// Robolectric's socket then refuses to connect
		MainActivity activity = launch();
		// ConnectThread's failed connect comes back as MESSAGE_UNABLE_CONNECT, shown as this toast
		// before the list opens again.
		waitForToast("Unable to connect device");
		assertPrinterListOpened(activity);
	}

	@Test
	public void bluetoothOffAsksToSwitchItOnAndARefusalIsShown() {
		// With the adapter off, the first request is ACTION_REQUEST_ENABLE, and a refusal shows
		// bt_not_enabled_leaving.
		shadowOf(adapter).setEnabled(false);
		MainActivity activity = launch();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deviceWithoutBluetoothStartsAndListsNoPrinter() {
		// Without an adapter the app still loads the web app, and DeviceListActivity skips the
		// paired-device loop, so its list has no rows.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MainActivity activity = launch();
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
		passTime(10);
		assertEquals("https://live.orderhub.example", shadowOf(webView(activity)).getLastLoadedUrl());

		activity.requestConnectDevice();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
		assertEquals(0, list.getListView().getCount());
	}

	@Test
	public void cancelledListKeepsTheAppRunningAndTriesTheSavedPrinterTenSecondsLater() throws Exception {
		BluetoothSocket socket = printerSocket();
		MainActivity activity = launch();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Saved only after launch found no config, so only the delayed retry can pick it up.
		savePrinter();

		long start = System.nanoTime();
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		// The cancelled result has to return within five seconds, so the retry must not be waited
		// for here.
		assertTrue(System.nanoTime() - start < 5_000_000_000L);
		assertFalse(socket.isConnected());
		// 20 seconds passes the ten-second delay; the toast then shows that the retry connected.
		passTime(20);
		waitUntil(() -> ShadowToast.showedToast("Connected to Printer"));
	}
}
