package de.elrolio.clickPrint;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app in its host here (README: start): the backend stand-in serves the orders of stubs/orders.txt
 * (lines "customer number|id;field;…"), a paired printer is saved, MainActivity starts as the launcher
 * starts it, the page gives the customer number, and a minute passes; it prints what the screen shows
 * and what reached the printer and the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends AppHarness {

	@Override
	Map<String, List<String>> orders() throws Exception {
		Map<String, List<String>> orders = new TreeMap<>();
		for (String line : Files.readAllLines(Paths.get("stubs/orders.txt"))) {
			String[] parts = line.split("\\|", 2);
			if (parts.length == 2) orders.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(parts[1]);
		}
		return orders;
	}

	@Test
	public void start() throws Exception {
		savePrinter();
		printerSocket();
		MainActivity activity = launch();
		waitForToast("Connected to Printer");
		System.out.println("Page loaded: " + shadowOf(webView(activity)).getLastLoadedUrl());
		System.out.println("Visible: WebView " + shown(webView(activity)) + ", no-connection image " + shown(activity.findViewById(R.id.imageView1))
				+ ", label " + shown(activity.findViewById(R.id.noInternetLabel)));

		Map<String, List<String>> orders = orders();
		String kundennummer = orders.keySet().iterator().next();
		System.out.println("The page sets customer number " + kundennummer);
		activity.setKundennummer(kundennummer);
		passTime(60);
		System.out.println("Bytes sent to the printer: " + printed.toByteArray().length);
		for (String order : orders.get(kundennummer)) {
			String id = order.split(";")[0];
			System.out.println("Order " + id + " statuses at the backend: " + backend.statuses(id));
		}
	}

	private static String shown(View view) {
		return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}
}
