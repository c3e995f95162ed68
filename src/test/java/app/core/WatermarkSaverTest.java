package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Review's date stamp and watermark land in the corner the setting names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatermarkSaverTest {

	private static Bitmap photo() {
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLACK);
		return b;
	}

	private static Bitmap mark() {
		Bitmap m = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		m.eraseColor(Color.WHITE);
		return m;
	}

	@Test
	public void stampGoesToTheChosenCorner() {
		// position 2 is top left: the watermark sits at the margin (300/30 = 10), bottom right stays black
		Bitmap topLeft = photo();
		WatermarkSaver.drawTimeStamp(null, topLeft, mark(), 2);
		assertEquals(Color.WHITE, topLeft.getPixel(12, 12));
		assertEquals(Color.BLACK, topLeft.getPixel(395, 295));

		// position 0 is bottom right: the top-left corner stays black
		Bitmap bottomRight = photo();
		WatermarkSaver.drawTimeStamp(null, bottomRight, mark(), 0);
		assertEquals(Color.BLACK, bottomRight.getPixel(12, 12));
		assertNotEquals(Color.BLACK, bottomRight.getPixel(400 - 10 - 80 + 5, 300 - 10 - 5 - 13));
	}
}
