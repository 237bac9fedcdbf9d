/*
 * Drives whole print runs: a saved printer whose socket output lands in printed, a launch that
 * waits for the connection toast, and a customer number set through the JsHandler bridge. passTime
 * moves the main looper's clock so that the poll's scheduled fetches run. Afterwards the tests
 * check the statuses the backend received per order id, the bytes written to the printer, and that
 * nothing stays scheduled once the activity is gone.
 */
package de.elrolio.clickPrint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderPrintingTest extends AppHarness {
	/**
	 * ESC @, LF, then GS v 0 with mode 0; the raster's size bytes depend on the image, so the
	 * prefix stops here.
	 */
	private static final byte[] START = { 27, 64, 10, 29, 118, 48, 0 };		// init, line feed, raster
	/**
	 * ESC J 30, GS V 1 (partial cut), ESC @, written once after each printed order.
	 */
	private static final byte[] END = { 27, 74, 30, 29, 86, 1, 27, 64 };	// feed 30, cut, init

	/**
	 * The address and the shared socket must exist before launch, so the activity finds and
	 * connects them at start; the toast marks the finished connect.
	 */
	private MainActivity launchConnected(String kundennummer) throws Exception {
		savePrinter();
		printerSocket();
		MainActivity activity = launch();
		waitForToast("Connected to Printer");
		((MainActivity) shadowOf(webView(activity)).getJavascriptInterface("JsHandler")).setKundennummer(kundennummer);
		return activity;
	}

	@Test
	public void newOrdersArePrintedAndReportedOneAfterTheOther() throws Exception {
		launchConnected("4711");
		// 40 seconds of looper time is enough to poll and print both of customer 4711's orders one
		// after the other.
		passTime(40);

		List<String> printedAndDone = List.of("image for print downloaded", "success");
		assertEquals(printedAndDone, backend.statuses("1"));
		assertEquals(printedAndDone, backend.statuses("2"));
		byte[] bytes = printed.toByteArray();
		assertArrayEquals(START, Arrays.copyOf(bytes, START.length));
		// Two tails for two orders, and the output ends with one, so nothing follows the last cut.
		assertEquals(2, count(bytes, END));
		assertArrayEquals(END, Arrays.copyOfRange(bytes, bytes.length - END.length, bytes.length));
		// once printed the orders are no longer listed, and polling goes on
		assertTrue(backend.requests.stream().filter(url -> url.contains("get-new-bestellungen?kundenNr=4711")).count() >= 2);
	}

	@Test
	public void noOrdersOrABackendErrorPrintNothing() throws Exception {
		MainActivity activity = launchConnected("4712");
		passTime(10);
		// Customer 4712 has an empty list, so this poll finds nothing to print.
		assertTrue(backend.requests.contains("http://backend.orderhub.example/site/get-new-bestellungen?kundenNr=4712&format=text"));

		activity.setKundennummer("0815");
		passTime(10);
		// The backend answers 404 for an unknown customer; the error is reported under the id
		// string "null", because no order was read.
		assertEquals(List.of("Error: response_code: 404"), backend.statuses("null"));
		assertEquals(0, printed.toByteArray().length);
	}

	@Test
	public void orderWhoseImageCannotBeHadIsReportedAsError() throws Exception {
		MainActivity activity = launchConnected("4711");
		// Order 99 is not in the backend, so its image fetch fails: first the exception is
		// reported, then the summary, and no byte reaches the printer.
		activity.printOrder("99");
		idle();

		List<String> statuses = backend.statuses("99");
		assertTrue(statuses.get(0).startsWith("Error: download image for print: java.io.FileNotFoundException"));
		assertEquals("Error: Could not download image", statuses.get(1));
		assertEquals(0, printed.toByteArray().length);
	}

	@Test
	public void closedAppLeavesNoPollBehind() {
		launch();
		app.destroy();
		app = null;
		passTime(30);
		// Taken as proof that destroy left no task, such as a pending poll, on the main looper.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	/**
	 * Counts matches at every offset, overlaps included; {1,1,1} holds {1,1} twice.
	 */
	private static int count(byte[] bytes, byte[] part) {
		int count = 0;
		for (int i = 0; i + part.length <= bytes.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(bytes, i, i + part.length), part)) count++;
		}
		return count;
	}
}
