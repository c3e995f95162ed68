package milero.activity.crop;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The crop frame keeps the chosen ratio inside the photo and never leaves it. */
@RunWith(RobolectricTestRunner.class)
public class CropRatioTest {

	private final CropView view = new CropView(RuntimeEnvironment.getApplication(), null);

	@Test
	public void fixedRatiosFitTheLargestCenteredFrame() {
		view.setCropRectWithType(0, 0, 800, 600, (byte) 3); // 16:9 is limited by the width
		assertEquals(new Rect(0, 75, 800, 525), view.getGridRect());
		view.setCropRectWithType(0, 0, 800, 600, (byte) 1); // 1:1 is limited by the height
		assertEquals(new Rect(100, 0, 700, 600), view.getGridRect());
		view.setCropRectWithType(0, 0, 800, 600, (byte) 0); // free takes the whole photo
		assertEquals(new Rect(0, 0, 800, 600), view.getGridRect());
	}

	@Test
	public void aFrameReachingPastThePhotoIsMovedBackInWhole() {
		view.setCropRect(0, 0, 800, 600, new Rect(700, 500, 900, 700));
		assertEquals(new Rect(600, 400, 800, 600), view.getGridRect());
	}
}
