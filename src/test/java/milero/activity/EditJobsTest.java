/*
 * Robolectric tests drive EditActivity over a 400x300 JPEG that photo() writes into the shadowed
 * storage's DCIM/Camera folder before each test. Each test opens the editor through open() and
 * reaches a tool through tap(), which clicks a toolbar tab and then the view tagged with the
 * wanted EditItem. The more_edit button keeps the chosen step. Tests then either read the crop
 * view's frame, or save and check the bounds decoded from the overwritten photo. The save finishes
 * off the main thread, so idleUntilSaved keeps idling until the activity has started its next
 * screen.
 */
package milero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import milero.activity.crop.CropView;
import milero.activity.crop.EditItem;
import milero.activity.crop.TiltShiftView;
import milero.activity.share.ShareMultiActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** The editor as home's picker opens it: crop, undo order, save. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditJobsTest {
	/**
	 * The photo the editor is given; the save writes back over this same path, which is why the
	 * size checks decode this file.
	 */
	private File photo;

	@Before
	public void photo() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dcim.mkdirs();
		// StatFs queries on the storage root report 100000 total, free and available blocks, so
		// any free-space check made while opening or saving sees room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		photo = new File(dcim, "shot.jpg");
		// A 4:3 solid-colour image: every expected size below is derived from these 400x300
		// pixels, while the colour and the JPEG quality only affect the file's bytes.
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(200, 120, 40));
		try (FileOutputStream out = new FileOutputStream(photo)) {
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
	}

	private EditActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class);
		intent.putExtra("newImage", photo.getPath());
		intent.putExtra("from_home", true);
		intent.putExtra("image_folder", "Camera");
		// setup() runs create, start and resume; the window is then given focus as on a device and
		// the looper idled, so work the editor posts once shown has run before any tap.
		ActivityController<EditActivity> c = Robolectric.buildActivity(EditActivity.class, intent).setup();
		c.windowFocusChanged(true);
		idle();
		return c.get();
	}

	/**
	 * Each of twenty rounds advances the main looper's clock by one second, which runs delayed
	 * messages, and sleeps 50 ms of real time so the editor's background threads can progress; the
	 * final idle runs whatever those threads posted.
	 */
	private static void idle() {
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			try { Thread.sleep(50); } catch (InterruptedException e) { }
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the editor's save thread finish: it ends by opening the next screen. */
	private static void idleUntilSaved(EditActivity a) {
		// Up to 300 idle() rounds of about one second each; peekNextStartedActivity leaves the
		// intent in place, so the test can still take it with getNextStartedActivity, and if
		// nothing starts the loop just ends and the size assertion fails.
		for (int i = 0; i < 300 && shadowOf(a).peekNextStartedActivity() == null; i++) {
			idle();
		}
	}

	/**
	 * Depth-first search for the first view whose tag is an EditItem with this tool and index, or
	 * null; the index is EditItem's own value, e.g. 1 or 4 for crop ratios but 90 for the rotate
	 * item.
	 */
	private static View item(View v, EditItem.EditTool tool, int index) {
		if (v.getTag() instanceof EditItem && ((EditItem) v.getTag()).getTool() == tool
				&& ((EditItem) v.getTag()).getIndex() == index) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = item(((ViewGroup) v).getChildAt(i), tool, index);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void tap(EditActivity a, int tab, EditItem.EditTool tool, int index) {
		a.findViewById(tab).performClick();
		idle();
		// The idle after the tab click lets its tool row be built first; if no item matches,
		// item() returns null and this line throws, failing the test.
		item(a.getWindow().getDecorView(), tool, index).performClick();
		idle();
	}

	private static int[] sizeOf(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		return new int[] { o.outWidth, o.outHeight };
	}

	/** 1:1 crop of the 400x300 photo, kept (More), saved: the file is 300x300 and goes on through save-and-share to the share screen. */
	@Test
	public void cropSavesTheCroppedSize() {
		EditActivity a = open();
		tap(a, R.id.tab_crop, EditItem.EditTool.CROP, 1);
		a.findViewById(R.id.more_edit).performClick();
		a.findViewById(R.id.save).performClick();
		idleUntilSaved(a);
		// The 1:1 frame on a 400x300 image spans the full 300-pixel height, so the saved file is
		// 300x300.
		assertArrayEquals(new int[] { 300, 300 }, sizeOf(photo.getPath()));
		// This takes the intent that idleUntilSaved only peeked at.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SaveAndShareActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(photo.getPath(), next.getStringArrayListExtra("image_paths").get(0));
		// save-and-share hands the saved file to the share screen
		SaveAndShareActivity share = Robolectric.buildActivity(SaveAndShareActivity.class, next).setup().get();
		share.findViewById(R.id.share).performClick();
		Intent toShare = shadowOf(share).getNextStartedActivity();
		assertEquals(ShareMultiActivity.class.getName(), toShare.getComponent().getClassName());
		assertEquals(photo.getPath(), toShare.getStringArrayListExtra("image_paths").get(0));
	}

	/** The crop buttons labelled 16:9 and 2:1 frame the photo at those ratios. */
	@Test
	public void cropButtonsFrameTheirLabelsRatio() {
		EditActivity a = open();
		String[] labels = { "16:9", "2:1" };
		float[] ratios = { 16f / 9, 2f };
		// Items 3 and 4 are the 16:9 and 2:1 buttons; the crop tab is clicked again each round
		// before its item.
		for (int i = 0; i < 2; i++) {
			tap(a, R.id.tab_crop, EditItem.EditTool.CROP, 3 + i);
			TextView button = (TextView) item(a.getWindow().getDecorView(), EditItem.EditTool.CROP, 3 + i);
			assertEquals(labels[i], button.getText().toString());
			Rect frame = cropView(a.getWindow().getDecorView()).getGridRect();
			// The grid rect is in whole pixels, so the ratio is compared within 0.02; e.g. a
			// 355-pixel-wide 16:9 frame rounds to 200 high, giving 1.775.
			assertEquals(ratios[i], (float) frame.width() / frame.height(), 0.02f);
		}
	}

	private static CropView cropView(View v) {
		if (v instanceof CropView) {
			return (CropView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				CropView found = cropView(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Back in the tilt-shift mode cancels it, and its overlay goes with it. */
	@Test
	public void backOutOfTiltShiftTakesItsOverlayAway() {
		EditActivity a = open();
		tap(a, R.id.tab_tiltshift, EditItem.EditTool.TILTSHIFT, 1);
		assertEquals(1, count(a.getWindow().getDecorView(), TiltShiftView.class));
		// onKeyDown is called on the activity directly, so only its own back handling runs, with
		// no dispatch through the window.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(0, count(a.getWindow().getDecorView(), TiltShiftView.class));
	}

	private static int count(View v, Class<?> type) {
		int n = type.isInstance(v) ? 1 : 0;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				n += count(((ViewGroup) v).getChildAt(i), type);
			}
		}
		return n;
	}

	/** Crop 1:1, undo, redo, then crop 2:1: the second crop is taken from the redone 300x300 square. */
	@Test
	public void aCropAfterARedoneCropCropsTheRedoneImage() {
		EditActivity a = open();
		// Trace: 1:1 gives 300x300, undo returns to 400x300, redo to 300x300; a 2:1 crop of that
		// square is 300x150, while one taken from the untouched photo would be 400x200.
		tap(a, R.id.tab_crop, EditItem.EditTool.CROP, 1);
		a.findViewById(R.id.more_edit).performClick();
		idle();
		a.findViewById(R.id.undo).performClick();
		a.findViewById(R.id.redo).performClick();
		tap(a, R.id.tab_crop, EditItem.EditTool.CROP, 4);
		a.findViewById(R.id.more_edit).performClick();
		a.findViewById(R.id.save).performClick();
		idleUntilSaved(a);
		assertArrayEquals(new int[] { 300, 150 }, sizeOf(photo.getPath()));
	}

	/** Crop 2:1 (the toolbar's fifth ratio), then a quarter turn; undo takes the turn back first, so the save keeps only the crop. */
	@Test
	public void undoTakesTheLastStepBackFirst() {
		EditActivity a = open();
		// Trace: the 2:1 crop gives 400x200 and the quarter turn 200x400; undoing only the turn
		// leaves 400x200, which is what the save writes.
		tap(a, R.id.tab_crop, EditItem.EditTool.CROP, 4);
		a.findViewById(R.id.more_edit).performClick();
		tap(a, R.id.tab_rotate, EditItem.EditTool.ROTATE, 90);
		a.findViewById(R.id.more_edit).performClick();
		idle();
		a.findViewById(R.id.undo).performClick();
		// Redo being enabled shows that the undone turn is kept for redoing rather than dropped.
		assertTrue(a.findViewById(R.id.redo).isEnabled());
		a.findViewById(R.id.save).performClick();
		idleUntilSaved(a);
		assertArrayEquals(new int[] { 400, 200 }, sizeOf(photo.getPath()));
	}
}
