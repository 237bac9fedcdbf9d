/*
 * Checks POS_PrintBMP's raster header and bit layout on tiny bitmaps: which pixels set bits, and
 * how a narrow picture is scaled up to a width of whole bytes.
 */
package de.elrolio.clickPrint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrintPictureTest {

	@Test
	public void darkOpaquePixelsPrintAsBitsOfARasterImage() {
		Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		bitmap.setPixel(0, 0, Color.BLACK);
		bitmap.setPixel(9, 0, Color.DKGRAY);
		bitmap.setPixel(15, 1, Color.BLACK);
		bitmap.setPixel(1, 1, Color.LTGRAY);
		bitmap.setPixel(2, 1, Color.TRANSPARENT);

		// A width of 16 gives 2 bytes a row and 2 rows. Black at x 0 sets 0x80 of row 0's first
		// byte, dark gray at x 9 sets 0x40 of its second, and black at x 15 sets 0x01 of row 1's
		// second byte; light gray and transparent stay 0.
		assertArrayEquals(new byte[] { 29, 118, 48, 0, 2, 0, 2, 0, (byte) 0x80, 0x40, 0, 1 },
				PrintPicture.POS_PrintBMP(bitmap, 16, 0));
	}

	@Test
	public void pictureIsScaledToThePaperWidthInWholeBytes() {
		Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLACK);

		// 10 dots are rounded up to 16, the height follows: 8 rows of two black bytes
		byte[] data = PrintPicture.POS_PrintBMP(bitmap, 10, 0);
		// Height 2 * 16 / 4 = 8. Every pixel stays black, so each byte is 0xFF, which is -1 as a
		// Java byte.
		assertArrayEquals(new byte[] { 29, 118, 48, 0, 2, 0, 8, 0 }, java.util.Arrays.copyOf(data, 8));
		for (int i = 8; i < data.length; i++) {
			assertEquals(-1, data[i]);
		}
	}
}
