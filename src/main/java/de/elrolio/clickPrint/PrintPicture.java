package de.elrolio.clickPrint;

import android.graphics.Bitmap;
import android.graphics.Color;

/** Turns a picture into an ESC/POS raster image (GS v 0) for the receipt printer. */
public class PrintPicture {

	/**
	 * Scales the bitmap to the paper width (rounded up to whole bytes), makes it black and white
	 * and returns "GS v 0 m xL xH yL yH" followed by the raster, one bit a dot, 1 printing black.
	 */
	public static byte[] POS_PrintBMP(Bitmap mBitmap, int nWidth, int nMode) {
		int width = (nWidth + 7) / 8 * 8;
		int height = mBitmap.getHeight() * width / mBitmap.getWidth();
		Bitmap bitmap = Bitmap.createScaledBitmap(mBitmap, width, height, true);
		int bytesPerRow = width / 8;
		byte[] data = new byte[8 + bytesPerRow * height];
		data[0] = 29;
		data[1] = 118;
		data[2] = 48;
		data[3] = (byte) nMode;
		data[4] = (byte) (bytesPerRow % 256);
		data[5] = (byte) (bytesPerRow / 256);
		data[6] = (byte) (height % 256);
		data[7] = (byte) (height / 256);
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (isBlack(pixels[y * width + x])) {
					data[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return data;
	}

	// dark, not transparent pixels print
	private static boolean isBlack(int color) {
		int gray = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
		return Color.alpha(color) >= 128 && gray < 128;
	}
}
