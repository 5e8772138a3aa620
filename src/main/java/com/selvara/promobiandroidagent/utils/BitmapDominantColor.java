/*
 * Finds the most common color in a bitmap by counting every twentieth entry of the flat row-major
 * pixel array in a sparse color-to-count map, then scanning that map for the highest count and
 * logging how long each phase took.
 */
package com.selvara.promobiandroidagent.utils;

import android.graphics.Bitmap;
import android.util.SparseIntArray;

import com.selvara.logutils.Log;

import java.util.Locale;

public class BitmapDominantColor {



	public static int getDominantColor(Bitmap image) {

		int height = image.getHeight();
		int width = image.getWidth();

		long start = System.nanoTime();

		int[] pixels = new int[width * height];
		image.getPixels(pixels, 0, width, 0, 0, width, height);

		SparseIntArray color2counter = new SparseIntArray(width * height);
		// A stride of 20 over the flat array means a 100x100 image gives 500 samples, and an empty
		// bitmap gives none, so 0 is returned.
		for (int i = 0; i < pixels.length; i += 20) {

			int pixelColor = pixels[i];
			int occurrences = color2counter.get(pixelColor);
			color2counter.put(pixelColor, occurrences + 1);
		}

		long breakpoint = System.nanoTime();

		long firstElapsedTime = ((breakpoint - start) / 1000) / 1000;

		int maxRGB = 0;
		int highestOccurences = 0;

		for (int i = 0; i < color2counter.size(); i++) {

			int color = color2counter.keyAt(i);
			int occurrences = color2counter.get(color);
			// The strict comparison keeps the first color reached on a tie, and keys iterate in
			// ascending order.
			if (occurrences > highestOccurences) {
				highestOccurences = occurrences;
				maxRGB = color;
			}
		}

		long secondElapsedTime = ((System.nanoTime() - breakpoint) / 1000) / 1000;

		long elapsedTime = firstElapsedTime + secondElapsedTime;

		Log.i(BitmapDominantColor.class.getName(), String.format(Locale.ENGLISH,
				"Elapsed time for getDominantColor %d ms (compute: %d ms, max: %d ms)", elapsedTime, firstElapsedTime,
				secondElapsedTime));

		return maxRGB;

	}
}
