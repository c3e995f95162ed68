/*
 * Robolectric test that mocks storage, writes two plain blue JPEGs as a capture's shot and its
 * processed copy, hands them to the review screen through a static field, and drives its buttons:
 * an effect, a watermark pick and confirm, then edit. idle and idleUntil advance the main looper
 * while sleeping in real time so background work can finish between steps. It then checks that the
 * copy on disk carries a watermark in its lower right, keeps the photo's colour in the middle, has
 * a Flash EXIF tag, and is the path handed to the editor.
 */
package milero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import app.util.MediaStorage;

import com.alletro.CaptureInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** The review screen as capture opens it: the photo, an effect, a watermark from its list, the save. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReviewJobsTest {

	/**
	 * Twenty rounds of one second of looper time plus 50 ms of real sleep; an interrupt only cuts
	 * that sleep short.
	 */
	private static void idle() {
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * At most 300 idle calls; if the condition never holds it returns without failing and the
	 * later assertions catch it.
	 */
	private static void idleUntil(java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			idle();
		}
	}

	private static void jpeg(String path) throws Exception {
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		// Blue channel 200 is the value the middle and watermark checks compare against.
		b.eraseColor(Color.rgb(40, 90, 200));
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
	}

	@Test
	public void reviewSavesAnEditedCopy() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// what capture hands over: the shot and its processed copy
		CaptureInfo info = CaptureInfo.create();
		jpeg(info.getFilePath());
		// A fresh photo path that also becomes the temp path; the test reads this file back after
		// the save.
		String saved = MediaStorage.createPhotoPath(MediaStorage.jpgType);
		jpeg(saved);
		info.setTempPath(saved);
		info.width = 400;
		info.height = 300;
		// Set before building the activity, which is started with no intent extras.
		AutoReviewActivity.captureInfo = info;

		AutoReviewActivity a = Robolectric.buildActivity(AutoReviewActivity.class).setup().get();
		View loading = a.findViewById(R.id.review_loading);
		idle();
		// The loading view going GONE marks the photo or effect as done.
		idleUntil(() -> loading.getVisibility() == View.GONE);
		a.findViewById(R.id.review_beauty).performClick();
		idle();
		idleUntil(() -> loading.getVisibility() == View.GONE);
		a.findViewById(R.id.review_watermark).performClick();
		idle();
		GridView marks = (GridView) a.findViewById(R.id.review_watermark_grid);
		marks.performItemClick(null, 2, 2);
		idle();
		a.findViewById(R.id.review_watermark_bk).performClick();
		idle();
		a.findViewById(R.id.review_edit).performClick();
		// peek leaves the started intent in place for getNextStartedActivity below.
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);

		// the watermark sits in the bottom right corner of the saved JPEG, the middle keeps the photo
		Bitmap out = BitmapFactory.decodeFile(saved);
		assertNotNull(out);
		assertEquals(400, out.getWidth());
		int middle = out.getPixel(200, 150);
		// A tolerance of 12 allows for JPEG recompression.
		assertTrue(Math.abs(Color.blue(middle) - 200) < 12);
		boolean marked = false;
		// Scans a 90x90 block near the bottom right in 2-pixel steps, stopping at the first pixel
		// whose blue is more than 40 off the photo's.
		for (int x = 300; x < 390 && !marked; x += 2) {
			for (int y = 200; y < 290 && !marked; y += 2) {
				marked = Math.abs(Color.blue(out.getPixel(x, y)) - 200) > 40;
			}
		}
		assertTrue("watermark drawn", marked);
		assertNotNull(new ExifInterface(saved).getAttribute("Flash"));
		// then on to the editor with the saved copy
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(saved, next.getStringExtra("image_path"));
	}
}
