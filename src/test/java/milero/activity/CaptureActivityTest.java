package milero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.util.MediaStorage;
import app.util.PrefsUtil;
import com.camera.CameraManager;
import com.camera.Size;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import milero.mall.MallActivity;
import stubs.engine.Faces;

/**
 * The camera screen as the program runs it: the launcher opens it (the startup option set to the
 * camera), the surface comes up, the device stand-in streams preview frames, and the user's
 * touches on the screen work its controls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {
    private ActivityController<CaptureActivity> controller;

    @Before
    public void freshSettings() throws Exception {
        // The settings holder outlives one test's application; each test starts from its own.
        java.lang.reflect.Field instance = PrefsUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PrefsUtil.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void closeScreen() {
        if (controller != null) controller.pause().stop().destroy();
        Faces.show();
    }

    private CaptureActivity start() throws Exception {
        PrefsUtil.putBoolean("preview", false);
        PrefsUtil.putInt("startup_option", milero.activity.setting.ItemStartup.STARTUP_CAPTURE);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        controller = Robolectric.buildActivity(CaptureActivity.class, shadowOf(launch).getNextStartedActivity()).setup();
        CaptureActivity activity = controller.get();
        // The host's part: the window's surface exists.
        activity.surfaceCreated(((SurfaceView) activity.findViewById(2131231910)).getHolder());
        for (int i = 0; i < 50 && activity.getModeHolder().getModelLayout() == null; i++) {
            run(100);
        }
        return activity;
    }

    /** Runs the main looper for ms of its clock and gives the worker threads real time too. */
    private static void run(long ms) throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static List<File> photos() {
        List<File> jpegs = new ArrayList<File>();
        File[] files = new File(MediaStorage.getImageDir()).getParentFile().listFiles();
        if (files != null)
            for (File f : files)
                if (f.isFile() && f.getName().endsWith(".jpg"))
                    jpegs.add(f);
        return jpegs;
    }

    /** Waits until the screen has counted the shots as taken (after saving them). */
    private static List<File> waitForShots(int count) throws Exception {
        for (int i = 0; i < 100 && PrefsUtil.getInt("phototakencount", 0) < count; i++) {
            run(100);
        }
        return photos();
    }

    private static void shutter(CaptureActivity activity) {
        tap(activity.findViewById(R.id.bottombar_mode_button));
    }

    /** The user's touch: pressed and released through its window at the view's centre. */
    private static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idle(); // the window is laid out before the user sees it
        assertTrue(view.isShown());
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BitmapFactory.Options size(File jpeg) throws Exception {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        FileInputStream in = new FileInputStream(jpeg);
        BitmapFactory.decodeStream(in, null, o);
        in.close();
        return o;
    }

    @Test
    public void shutterOnTheScreenSavesAJpegInThePhotoFolder() throws Exception {
        CaptureActivity activity = start();
        shutter(activity);
        List<File> saved = waitForShots(1);
        assertEquals(1, saved.size());
        byte[] head = new byte[2];
        FileInputStream in = new FileInputStream(saved.get(0));
        in.read(head);
        in.close();
        assertTrue((head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8);
    }

    @Test
    public void savedPhotoStandsTheWayTheDeviceWasHeld() throws Exception {
        CaptureActivity activity = start();
        activity.onOrientationChange(0, 0);
        shutter(activity);
        BitmapFactory.Options upright = size(waitForShots(1).get(0));
        assertTrue(upright.outHeight > upright.outWidth);

        for (File f : photos()) f.delete();
        Thread.sleep(600); // the bar takes one tap per 500 ms
        activity.onOrientationChange(270, 270);
        shutter(activity);
        BitmapFactory.Options turned = size(waitForShots(2).get(0));
        assertTrue(turned.outWidth > turned.outHeight);
    }

    @Test
    public void timerFiresTheShotAfterItsCount() throws Exception {
        PrefsUtil.putInt("time_smile_steady", 2);
        PrefsUtil.putInt("CameraTimgLength", 3);
        assertShotAfter(start(), 3000);
    }

    @Test
    public void timerButtonSetsTheCountThatDelaysTheShot() throws Exception {
        CaptureActivity activity = start();
        tap(activity.findViewById(R.id.btn_timer));
        assertEquals(5, PrefsUtil.getInt("CameraTimgLength", -1));
        assertShotAfter(activity, 5000);
    }

    private void assertShotAfter(CaptureActivity activity, long count) throws Exception {
        long pressed = android.os.SystemClock.uptimeMillis();
        shutter(activity);
        // The shot stops the preview; until then the frames keep coming.
        while (activity.getCameraController().isPreviewRunning()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        long shot = android.os.SystemClock.uptimeMillis() - pressed;
        assertTrue("shot after " + shot + " ms", shot >= count && shot < count + 500);
        assertEquals(1, waitForShots(1).size());
    }

    @Test
    public void splitFrameAndTiltShiftScreensDrawAfterSwitchingAndShooting() throws Exception {
        PrefsUtil.putInt("capture_mode", 16);
        CaptureActivity activity = start();
        for (int i = 0; i < 20; i++) run(100);
        drawScreen(activity);
        // The mode selector and the mall's Use button switch modes this way.
        PrefsUtil.putInt("capture_mode", 5);
        activity.layoutSurfaceView(true);
        run(100);
        drawScreen(activity);
        Thread.sleep(600);
        shutter(activity);
        assertEquals(1, waitForShots(1).size());
        drawScreen(activity);
    }

    @Test
    public void choosingSplitFrameAfterMultiGridLeavesAScreenThatDraws() throws Exception {
        PrefsUtil.putInt("capture_mode", 9);
        CaptureActivity activity = start();
        for (int i = 0; i < 20; i++) run(100);
        shutter(activity);
        for (int i = 0; i < 10; i++) run(100);
        Thread.sleep(600);
        // The bar's modes button opens the picker, whose third mode is split-frame.
        tap(activity.findViewById(R.id.bottombar_switch_layout));
        run(500);
        androidx.viewpager.widget.ViewPager modes = activity.findViewById(R.id.model_select_pager);
        tap(((android.widget.GridView) modes.getChildAt(0)).getChildAt(2));
        run(500);
        assertEquals(16, activity.getModeHolder().getModelLayout().getType());
        // The multi-grid layout, removed with a fade, is drawn once more.
        drawScreen(activity);
    }

    private static void drawScreen(CaptureActivity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void videoRecordedFromTheShutterLandsAsAnMp4WithItsFrames() throws Exception {
        // The user's grants, and a card with room: the recorder stops below 5 MB free.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        PrefsUtil.putInt("capture_mode", 10);
        CaptureActivity activity = start();
        for (int i = 0; i < 20; i++) run(100);
        shutter(activity);
        // Recording starts 500 ms after the press and can't be stopped in its first two seconds.
        for (int i = 0; i < 30; i++) run(100);
        assertTrue(activity.getCameraController().isRecording());
        Thread.sleep(600);
        shutter(activity);
        // The screen keeps the clip once it has read a frame from it, and then counts it.
        for (int i = 0; i < 100 && PrefsUtil.getInt("CaptureNumber", 0) == 0; i++) run(100);
        File[] clips = new File(MediaStorage.getRootDir()).listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, clips.length);
        assertTrue(clips[0].length() > 640 * 480 * 3 / 2);
    }

    @Test
    public void backPressedBeforeTheRecordingStartsLeavesNoneRunning() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PrefsUtil.putInt("capture_mode", 10);
        CaptureActivity activity = start();
        for (int i = 0; i < 20; i++) run(100);
        shutter(activity);
        // Back within the 500 ms before the recorder starts.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        for (int i = 0; i < 10; i++) run(100);
        assertTrue(!activity.getCameraController().isRecording());
        // The bar shows its idle row again, not the clock.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filter_gpu).getVisibility());
    }

    @Test
    public void zoomBarAndVolumeKeysSetToZoomChangeTheCamerasZoom() throws Exception {
        PrefsUtil.putBoolean("volume_as_photo", false);
        CaptureActivity activity = start();
        View bar = activity.findViewById(R.id.seek_zoom);
        assertTrue(bar.isShown());
        // The user touches the bar three quarters of the way up: step 5 of the device's 6.
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2, bar.getHeight() / 4, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() / 2, bar.getHeight() / 4, 0));
        assertEquals(5, CameraManager.getCamera().getParameters().getZoom());
        // Each press of a volume key moves the bar a tenth of its range.
        for (int i = 0; i < 3; i++) {
            activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        }
        assertEquals(3, CameraManager.getCamera().getParameters().getZoom());
    }

    @Test
    public void settingsPopupSoundItemTurnsTheSoundOnAndShowsItOnReopening() throws Exception {
        CaptureActivity activity = start();
        View settings = activity.findViewById(R.id.ibtn_effect_setting);
        tap(settings);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        tap(popup.getContentView().findViewById(R.id.tgg_sound_enable));
        assertTrue(PrefsUtil.getBoolean("sound", false));
        // The sound tip shows its one button as OK.
        View ok = ShadowDialog.getLatestDialog().findViewById(R.id.dlg_first_button);
        assertEquals(activity.getString(R.string.common_ok), ((TextView) ok).getText().toString());
        tap(ok);
        tap(settings);
        tap(settings);
        ImageView sound = popup.getContentView().findViewById(R.id.btn_sound_enable);
        assertEquals(R.drawable.capture_settings_sound_on, shadowOf(sound.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void panoramaSavesOneJpegOfItsPreviewFramesPutTogether() throws Exception {
        PrefsUtil.putInt("capture_mode", 1);
        CaptureActivity activity = start();
        for (int i = 0; i < 20; i++) run(100);
        // The first press focuses and starts the sweep, the second ends it.
        shutter(activity);
        for (int i = 0; i < 8; i++) run(100);
        Thread.sleep(1100);
        shutter(activity);
        List<File> saved = waitForShots(1);
        assertEquals(1, saved.size());
        Size frame = activity.getCameraController().getPreviewSize();
        BitmapFactory.Options pano = size(saved.get(0));
        // The preview stands at 90 degrees: the frames are put top to bottom.
        assertEquals(frame.width, pano.outWidth);
        assertTrue(pano.outHeight >= 2 * frame.height);
        assertEquals(0, pano.outHeight % frame.height);
    }

    @Test
    public void multiGridSavesOneFileComposedOfItsCells() throws Exception {
        PrefsUtil.putInt("capture_mode", 9);
        PrefsUtil.putString("multi_grid_type", "1x2");
        PrefsUtil.putBoolean("live_effect", false);
        CaptureActivity activity = start();
        for (int i = 0; i < 20; i++) run(100);
        shutter(activity);
        for (int i = 0; i < 10; i++) run(100);
        Thread.sleep(600);
        shutter(activity);
        List<File> saved = waitForShots(1);
        assertEquals(1, saved.size());
        BitmapFactory.Options grid = size(saved.get(0));
        // One column of two 3:4 cells.
        assertEquals(grid.outWidth * 8 / 3, grid.outHeight);
    }

    @Test
    public void multiGridWithLiveEffectComposesTheRenderedPreviewFrames() throws Exception {
        PrefsUtil.putInt("capture_mode", 9);
        PrefsUtil.putString("multi_grid_type", "1x2");
        CaptureActivity activity = start();
        for (int i = 0; i < 20; i++) run(100);
        for (int shot = 0; shot < 2; shot++) {
            shutter(activity);
            for (int i = 0; i < 10; i++) run(100);
            Thread.sleep(600);
        }
        BitmapFactory.Options grid = size(waitForShots(1).get(0));
        android.view.View preview = activity.findViewById(2131230912);
        assertEquals(preview.getWidth(), grid.outWidth);
        assertEquals(2 * preview.getHeight(), grid.outHeight);
    }

    @Test
    public void splitFrameModeShootsItsSlotsFromTheRenderedPreviewAndSavesOneJpeg() throws Exception {
        // Mode 16 reads each slot from the frame the GL renderer draws (live effect on).
        splitFrameShots(1, 3);
        List<File> saved = waitForShots(1);
        assertEquals(1, saved.size());
        BitmapFactory.Options split = size(saved.get(0));
        assertTrue(split.outWidth > 0 && split.outHeight > 0);
    }

    @Test
    public void splitFrameShotsTappedOneAfterTheOtherStillDraw() throws Exception {
        CaptureActivity activity = splitFrameShots(2, 2);
        // The user taps the first shot to remove it, then the second one instead.
        activity.findViewById(R.id.ivv1_3).performClick();
        activity.findViewById(R.id.ivv2_3).performClick();
        drawScreen(activity);
    }

    /** Opens split-frame mode with the given frame type and takes the given number of shots. */
    private CaptureActivity splitFrameShots(int fragmentType, int shots) throws Exception {
        PrefsUtil.putInt("capture_mode", 16);
        PrefsUtil.putInt("fragment_type", fragmentType);
        CaptureActivity activity = start();
        for (int i = 0; i < 20; i++) run(100);
        for (int shot = 0; shot < shots; shot++) {
            shutter(activity);
            for (int i = 0; i < 10; i++) run(100);
            Thread.sleep(600);
        }
        return activity;
    }

    /** Taps a button of the level-up dialog: the filter page opens (the store, as no package 1 is stored). */
    private static void openFilters(CaptureActivity activity, int button) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog has no title: it shows no placeholder in its place.
        assertEquals("", ((TextView) dialog.findViewById(R.id.dlg_title_view)).getText().toString());
        tap(dialog.findViewById(button));
        run(200);
        assertEquals(MallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void goNowInTheLevelUpDialogOpensTheFilterPage() throws Exception {
        // The fifth photo, with auto review off, reaches level 2: "Go now" is the first button.
        PrefsUtil.putInt("phototakencount", 4);
        CaptureActivity activity = start();
        shutter(activity);
        waitForShots(5);
        openFilters(activity, R.id.dlg_first_button);
        // Photos counted elsewhere (level 3 at ten): back on the screen it asks "Later" or "OK".
        PrefsUtil.putInt("phototakencount", 10);
        controller.pause().resume();
        openFilters(activity, R.id.dlg_second_button);
    }

    @Test
    public void screenOpensForAHundredThousandPhotos() throws Exception {
        // Past level 15 every level asks for 100000 photos: the count stops at level 16.
        PrefsUtil.putInt("phototakencount", 100000);
        start();
        assertEquals(16, PrefsUtil.getInt("viplevel", 1));
    }

    @Test
    public void flashButtonCyclesThroughTheDevicesModesAndSetsThem() throws Exception {
        CaptureActivity activity = start();
        android.view.View flash = activity.findViewById(R.id.btn_flash);
        String[] expected = {"auto", "on", "off", "auto"};
        for (String mode : expected) {
            tap(flash);
            assertEquals(mode, PrefsUtil.getString("CameraFlash", null));
            assertEquals(mode, activity.getCameraController().getCameraParams().getFlashMode());
        }
    }

    @Test
    public void pictureSizeIsTheLargestFourByThreeThenTheRememberedOne() throws Exception {
        CaptureActivity activity = start();
        assertEquals("800x600", activity.getCameraController().getCameraParams().getPictureSize().toString());
        assertEquals("800x600", PrefsUtil.getString("back_superpicsize", ""));
        closeScreen();
        PrefsUtil.putString("back_superpicsize", "640x480");
        activity = start();
        assertEquals("640x480", activity.getCameraController().getCameraParams().getPictureSize().toString());
    }

    @Test
    public void volumeKeyTakesThePhoto() throws Exception {
        CaptureActivity activity = start();
        android.view.KeyEvent down = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_DOWN);
        activity.onKeyDown(down.getKeyCode(), down);
        activity.onKeyUp(down.getKeyCode(), new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, down.getKeyCode()));
        assertEquals(1, waitForShots(1).size());
    }

    @Test
    public void smileModeShootsOnceTheFacesBeforeTheCameraSmile() throws Exception {
        PrefsUtil.putInt("capture_mode", 7);
        CaptureActivity activity = start();
        for (int i = 0; i < 10; i++) run(100);
        shutter(activity);
        // Two faces, centre 100 from the top and 80 and 200 from the right, 60 high and wide.
        Faces.show(100, 80, 60, 60, 0, 100, 200, 60, 60, 0);
        for (int i = 0; i < 10; i++) run(100);
        assertEquals(0, photos().size());
        Faces.show(100, 80, 60, 60, 5, 100, 200, 60, 60, 5);
        run(200);
        // Detection starts again after the shot: the faces leave so that no second one follows.
        Faces.show();
        assertEquals(1, waitForShots(1).size());
    }
}
