/*
 * Writes four solid-colour JPEG shots into the cache and hands them to CollageSaver as a 2 x 2
 * grid. The test then blocks on a latch that the save callback releases. After that it decodes the
 * saved file and checks its size, the colour at each cell's centre and at the border, and which
 * files are left on disk.
 */
package milero.activity.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Multi-grid's save (CollageSaver.saveGrid): each photo lands in its own cell, row by row, the border
 * keeps the space colour, and the working copies are removed while the shots stay.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiGridCollageTest {

	/**
	 * JPEG compression shifts colours a little, so each channel may differ by up to 39; alpha is
	 * not compared.
	 */
	private static boolean near(int expected, int actual) {
		return Math.abs(Color.red(expected) - Color.red(actual)) < 40
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 40
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
	}

	@Test
	public void eachPhotoLandsInItsCellRowByRow() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cells");
		dir.mkdirs();
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
		List<String> shots = new ArrayList<String>();
		for (int i = 0; i < colors.length; i++) {
			// 80 x 60 shots in a 2 x 2 grid give the 160 x 120 collage asserted below.
			Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
			b.eraseColor(colors[i]);
			File f = new File(dir, "shot_" + i + ".jpg");
			try (FileOutputStream out = new FileOutputStream(f)) {
				b.compress(Bitmap.CompressFormat.JPEG, 95, out);
			}
			shots.add(f.getPath());
		}

		// One-element arrays let the anonymous callback write results from the saver's thread; the
		// latch's countDown before await returns makes those writes visible to the test thread.
		final String[] saved = new String[1];
		final boolean[] ok = new boolean[1];
		final CountDownLatch done = new CountDownLatch(1);
		CollageSaver saver = new CollageSaver(RuntimeEnvironment.getApplication(), new CollageSaver.SaveCallback() {
			@Override
			public boolean onResult(String imagePath, boolean success) {
				saved[0] = imagePath;
				ok[0] = success;
				done.countDown();
				return true;
			}
		});
		saver.prepareInputs(2, 2, shots);
		saver.saveGrid();
		// Fails if the callback has not run within 20 seconds, rather than hanging the run.
		assertTrue(done.await(20, TimeUnit.SECONDS));

		assertTrue(ok[0]);
		assertNotNull(saved[0]);
		Bitmap collage = BitmapFactory.decodeFile(saved[0]);
		assertNotNull(collage);
		assertEquals(160, collage.getWidth());
		assertEquals(120, collage.getHeight());
		// photo i sits in column i % 2, row i / 2; the light border (the default) stays white
		assertTrue(near(Color.RED, collage.getPixel(40, 30)));
		assertTrue(near(Color.GREEN, collage.getPixel(120, 30)));
		assertTrue(near(Color.BLUE, collage.getPixel(40, 90)));
		assertTrue(near(Color.YELLOW, collage.getPixel(120, 90)));
		// (1, 1) lies in the border, away from every cell centre.
		assertTrue(near(Color.WHITE, collage.getPixel(1, 1)));
		// the working copies are gone, the shots stay
		assertFalse(new File(dir, "0.jpg").exists());
		assertTrue(new File(shots.get(0)).exists());
	}
}
