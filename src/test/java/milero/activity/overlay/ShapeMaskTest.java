package milero.activity.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Each tilt-shift shape the editor offers keeps its focus area clear and dims the rest. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShapeMaskTest {

	@Test
	public void eachMaskCoversTheShapeChosen() {
		ShapeFactory.reset();
		for (byte type : ShapeFactory.TYPES) {
			ShapeOverlay mask = ShapeFactory.create(type, null, true);
			mask.setSize(300, 200);
			Bitmap out = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
			mask.draw(new Canvas(out));

			// the focus is punched out of the dimmed layer (down to the outline paint's leftover)
			int focus = out.getPixel(150, 100) >>> 24;
			int corner = out.getPixel(2, 2) >>> 24;
			assertTrue("type " + type + ": focus " + focus + ", corner " + corner, corner > 4 * focus);
			assertEquals(type, mask.computeState().getType());
		}
	}
}
