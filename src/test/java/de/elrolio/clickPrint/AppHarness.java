package de.elrolio.clickPrint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import orderhub.OrderBackend;

/** The host's part for the tests: the backend stand-in, a paired printer, MainActivity started as the launcher does. */
public abstract class AppHarness {
	static final String PRINTER = "00:11:22:33:44:55";

	OrderBackend backend;
	BluetoothAdapter adapter;
	BluetoothDevice printer;
	ActivityController<MainActivity> app;
	final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Before
	public void host() throws Exception {
		// background work runs where it is started; its results still go through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		backend = new OrderBackend(orders());
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		printer = adapter.getRemoteDevice(PRINTER);
		shadowOf(printer).setName("Printer");
		shadowOf(adapter).setBondedDevices(Set.of(printer));
	}

	/** The backend's orders: customer number to its orders "id;field;…". */
	Map<String, List<String>> orders() throws Exception {
		return Map.of("4711", List.of("1;Pizza Margherita;8.50", "2;Salat;5.00"), "4712", List.of());
	}

	@After
	public void closeApp() throws Exception {
		// the activity goes, and with it its receivers, which support-v4's LocalBroadcastManager would keep
		if (app != null) app.destroy();
		backend.close();
	}

	Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Saves the printer as MainActivity does after it was chosen. */
	void savePrinter() throws Exception {
		try (OutputStream out = context().openFileOutput("config.json", Context.MODE_PRIVATE)) {
			out.write(("{\"deviceAddress\":\"" + PRINTER + "\"}").getBytes());
		}
	}

	MainActivity launch() {
		Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		app = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity activity = app.get();
		idle();
		// the WebView's page ends up in its history once it has loaded
		String url = shadowOf(webView(activity)).getLastLoadedUrl();
		if (url != null) shadowOf(webView(activity)).pushEntryToHistory(url);
		return activity;
	}

	WebView webView(MainActivity activity) {
		return activity.findViewById(R.id.webView1);
	}

	/** The printer's socket, shared by Robolectric's Bluetooth shadow; what the app writes to it is kept in printed. */
	BluetoothSocket printerSocket() throws Exception {
		BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		shadowOf(socket).setOutputStream(new PipedOutputStream() {
			@Override
			public void write(byte[] b, int off, int len) {
				printed.write(b, off, len);
			}

			@Override
			public void write(int b) {
				printed.write(b);
			}
		});
		return socket;
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void passTime(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Runs the main looper until the condition holds, while the printer's threads work. */
	void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	void waitForToast(String text) throws InterruptedException {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	void assertPrinterListOpened(MainActivity activity) {
		assertEquals(DeviceListActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
