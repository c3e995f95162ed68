/*
 * Drives the share flows under Robolectric from the screens through the upload queue
 * (ShareTaskManager) and ShareTaskService. Uploads go to a local StubServer whose ShareHandlers
 * record uploads, friends and follows. setUp points "share.server" at that server and resets the
 * process-wide singletons by reflection, so each test starts with an empty queue and stopped
 * service. It also writes a small photo whose bytes the uploads are compared against. Helpers act
 * for the user and the system: tap sends real touches and draws frames, follow starts the activity
 * a screen asked for, runStartedService starts the service the queue asked for, and idleUntil
 * turns the main looper until a condition holds.
 */
package milero.activity.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.location.GeoAddress;
import com.pelnezo.widgets.LazyListView;
import app.util.PrefsUtil;
import com.utils.SharedPrefsUtil;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXApiStandIn;
import com.tencent.mm.sdk.openapi.WXImageObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import milero.activity.AlbumActivity;
import milero.activity.HomeActivity;
import milero.activity.LaunchActivity;
import milero.activity.LoadPictureActivity;
import milero.activity.PlaybackActivity;
import milero.activity.R;
import milero.activity.SettingActivity;
import milero.activity.setting.InstantSettingActivity;
import milero.activity.wxapi.WXEntryActivity;
import milero.activity.wxapi.WechatShareHelper;
import milero.gallery.NewGalleryActivity;
import milero.share.PhotosView;
import milero.share.ShareTaskManager;
import milero.share.provider.ShareLabels;
import milero.share.provider.ShareTargetFactory;
import milero.share.provider.ShareUtils;
import stubs.server.ShareHandlers;
import stubs.server.StubServer;
import wshz.share.oauth.OAuthHelper;
import wshz.share.sns.FacebookHelper;
import wshz.share.utils.ShareTask;

/**
 * Signing in and sharing from the share screens and the instant share settings, through the
 * upload queue and its service, to the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
    private StubServer server;
    /**
     * Records what the server received: uploads with their fields and files, the friends list
     * offered, and follows made.
     */
    private ShareHandlers networks;
    private Application app;
    private File photo;
    /**
     * Not a real JPEG; the upload tests compare the sent file with these bytes byte for byte.
     */
    private final byte[] bytes = "photo-bytes".getBytes();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        networks = ShareHandlers.registerOn(server);
        // Set before any screen or queue is built, so their requests reach this test's server.
        System.setProperty("share.server", server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        // The queue and its service are process singletons; each test is a fresh process.
        Field f = ShareTaskManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        // Clearing the instance means the next getInstance builds a new, empty queue.
        f.set(null, null);
        f = ShareTaskService.class.getDeclaredField("running");
        f.setAccessible(true);
        // With running false, the next enqueue asks for the service again, which runStartedService
        // relies on.
        f.set(null, false);
        f = WechatShareHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        // Cleared as well, so no state from another test is left in this helper.
        f.set(null, null);
        // PrefsUtil keeps the first application it was opened with; each test has a new one.
        f = PrefsUtil.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // Re-opened with this test's application, since the old instance would still hold the
        // previous one.
        PrefsUtil.init(app);
        photo = new File(app.getCacheDir(), "shot.jpg");
        // Rewritten for every test, so each test starts with the same photo bytes.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(bytes);
        }
    }

    @After
    public void tearDown() {
        System.clearProperty("share.server");
        server.stop();
        // Also undoes the inline AsyncTask executor that shareSheetFromTheStart installs.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * A finger's tap at the view's centre, dispatched to its window's decor view; then the
     * display's part, a second of the window's frames, so the scrolls it starts run to their end.
     */
    public static void tap(View view) {
        // The centre of the view in window coordinates, e.g. a 100 x 40 view at (20, 300) is
        // tapped at (70, 320). The touch is dispatched to the root view so normal hit testing
        // picks the target, unlike performClick. The window must already be laid out, because a
        // zero-sized bitmap cannot be created for the frames.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Ten rounds of 100 ms of looper time, each followed by a draw, so animations and scrolls
        // started by the tap run to their end.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            window.draw(frame);
        }
    }

    /** The host's part: starts the activity that the screen opened. */
    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Consumes the recorded intent; if the screen started nothing, next is null and the test
        // fails here.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Built from the recorded intent so the new screen gets the extras the previous one sent.
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        // A second of main-looper time for work the new screen posts while starting.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    /** From the program's start to the home screen, whose privacy panel a first-time user agrees to. */
    private static HomeActivity homeFromTheStart() {
        HomeActivity home = follow(Robolectric.buildActivity(LaunchActivity.class).setup().get(), HomeActivity.class);
        // The services the launcher starts (update check, mall list) are other jobs': not run here.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        // Three seconds of looper time let home's delayed work run before the privacy panel is
        // tapped.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        tap(home.findViewById(R.id.cancellation));
        return home;
    }

    /**
     * Up to 400 rounds of a 25 ms sleep plus a looper idle, at least ten seconds in all. The
     * assignment inside the loop condition keeps the last result for the final assertion.
     */
    private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        boolean ok = false;
        for (int i = 0; i < 400 && !(ok = done.call()); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(ok);
    }

    private void signIn(Activity activity) throws Exception {
        signIn(activity, "sina");
    }

    private void signIn(Activity activity, String network) throws Exception {
        final AtomicReference<Boolean> ok = new AtomicReference<Boolean>();
        // The callback's second argument is whether sign-in succeeded; ok stays null until the
        // callback runs.
        ShareTargetFactory.getByName(activity, network).onLogon((id, done) -> ok.set(done), activity);
        idleUntil(() -> ok.get() != null);
        assertEquals(Boolean.TRUE, ok.get());
    }

    /** Starts the service the queue asked for, as the system would. */
    private ServiceController<ShareTaskService> runStartedService() {
        // Consumes the started-service intent and fails unless it names ShareTaskService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ShareTaskService.class.getName(), started.getComponent().getClassName());
        // Created from the same intent and sent one start command, with flags 0 and start id 1.
        return Robolectric.buildService(ShareTaskService.class, started).create().startCommand(0, 1);
    }

    /** The worker stops the service when the queue runs dry; the system then destroys it. */
    private void destroyWhenStopped(ServiceController<ShareTaskService> service) throws Exception {
        // Waits for a stop-service intent naming ShareTaskService before destroying it, as the
        // system would.
        idleUntil(() -> {
            Intent stopped = shadowOf(app).getNextStoppedService();
            return stopped != null && stopped.getComponent().getClassName().equals(ShareTaskService.class.getName());
        });
        service.destroy();
    }

    private static View row(android.widget.AbsListView list, int position) {
        // Measures unbounded and lays out 2000 tall, so every row up to the given position exists
        // as a child; position is a child index, not an adapter position.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        return list.getChildAt(position);
    }

    /** Another app shares the photo: the system offers the screens whose filter takes it, the user picks ShareActivity. */
    private ShareActivity sendFromOtherApp(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)).putExtra(Intent.EXTRA_TEXT, text);
        List<String> offered = new ArrayList<String>();
        // Resolves against the manifest's intent filters, so it also checks that both share
        // screens accept an image send.
        for (ResolveInfo r : app.getPackageManager().queryIntentActivities(send, PackageManager.MATCH_DEFAULT_ONLY)) {
            offered.add(r.activityInfo.name);
        }
        assertTrue(offered.containsAll(Arrays.asList(ShareActivity.class.getName(), ShareMultiActivity.class.getName())));
        // Made explicit, like the user's pick from the chooser.
        send.setClassName(app, ShareActivity.class.getName());
        return Robolectric.buildActivity(ShareActivity.class, send).setup().get();
    }

    /** As the share sheet opens the multi-share screen, with the photo. */
    private ShareMultiActivity openShareMulti() {
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(photo.getPath());
        // The photo goes in the "image_paths" extra, as the multi-share screen reads it.
        Intent open = new Intent(app, ShareMultiActivity.class).putStringArrayListExtra("image_paths", paths);
        return Robolectric.buildActivity(ShareMultiActivity.class, open).setup().get();
    }

    private static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        // Writes a real 40 x 30 JPEG, creating parent folders first, for code that decodes the
        // file.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    @Test
    public void imageSentFromAnotherAppOpensTheShareScreenWithIt() {
        ShareActivity activity = sendFromOtherApp("Sunset at the lake");
        // The photo's view carries its path as its tag.
        assertNotNull(activity.getWindow().getDecorView().findViewWithTag(photo.getPath()));
        assertEquals("Sunset at the lake",
                ((EditText) activity.findViewById(R.id.share_status_title)).getText().toString());
    }

    @Test
    public void photoSharedFromShareScreenReachesServerAfterTheConfirmDialog() throws Exception {
        ShareActivity activity = sendFromOtherApp(null);
        ListView networksList = (ListView) activity.findViewById(R.id.sns_lists);
        CheckBox sina = (CheckBox) row(networksList, 0).findViewById(R.id.check);

        // The first check starts sign-in, the test waits for the stored "sina" flag, and the box
        // must come back unchecked.
        sina.setChecked(true); // not signed in yet: the sign-in page opens and the box stays off
        idleUntil(() -> PrefsUtil.getBoolean("sina", false));
        assertTrue(!sina.isChecked());
        // Signed in now, the second check stays on.
        sina.setChecked(true);
        ((EditText) activity.findViewById(R.id.share_status_title)).setText("Hello from the share screen");
        tap(activity.findViewById(R.id.share_button));
        // share_confirm was never set false in this test, so the share button opens the confirm
        // dialog first.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals("Share this photo with MileRo?", ((TextView) confirm.findViewById(R.id.dlg_message_view)).getText().toString());
        assertEquals("OK", ((TextView) confirm.findViewById(R.id.dlg_first_button)).getText().toString());
        assertEquals("Cancel", ((TextView) confirm.findViewById(R.id.dlg_second_button)).getText().toString());
        assertEquals("Don't ask again", ((TextView) confirm.findViewById(R.id.dlg_dont_ask_again)).getText().toString());
        tap(confirm.findViewById(R.id.dlg_first_button));

        // Confirming opens the task list and queues the upload.
        assertEquals(ShareTasksActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Read before the service runs; its state becomes 1 once the upload succeeds.
        ShareTask task = ShareTaskManager.getInstance(app).getTaskAt(0);
        runStartedService();
        idleUntil(() -> task.getTaskState() == 1);
        ShareHandlers.Upload up = networks.uploads.get(0);
        // The typed status is sent with " Shot with #MileRo#" appended.
        assertEquals("Hello from the share screen Shot with #MileRo#", up.fields.get("status"));
        assertArrayEquals(bytes, up.files.get("pic"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The finished upload also leaves a notification posted under id 1943.
        assertNotNull(shadowOf(nm).getNotification(1943));
    }

    @Test
    public void titleSetOnTheShareConfirmDialogIsShown() throws Exception {
        ShareActivity activity = shareScreenWithSinaChosen();
        // Turned on after the screen was built with it off, so this tap shows the dialog anyway.
        PrefsUtil.putBoolean("share_confirm", true);
        tap(activity.findViewById(R.id.share_button));
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The title must show even though it is set after the dialog is already showing.
        confirm.setTitle("Share now?");
        TextView title = (TextView) confirm.findViewById(R.id.dlg_title_view);
        assertTrue(title.isShown());
        assertEquals("Share now?", title.getText().toString());
    }

    /** The share screen on the photo, without the confirm dialog, with sina signed in and chosen. */
    private ShareActivity shareScreenWithSinaChosen() throws Exception {
        // Off, so the share button queues the upload without asking.
        PrefsUtil.putBoolean("share_confirm", false);
        Intent open = new Intent(app, ShareActivity.class).putExtra("image_path", photo.getPath());
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, open).setup().get();
        CheckBox sina = (CheckBox) row((ListView) activity.findViewById(R.id.sns_lists), 0).findViewById(R.id.check);
        // The first check starts sign-in and the second, after the flag is stored, keeps the box
        // on.
        sina.setChecked(true);
        idleUntil(() -> PrefsUtil.getBoolean("sina", false));
        sina.setChecked(true);
        return activity;
    }

    @Test
    public void friendFoundBySearchIsMentionedInSharedStatus() throws Exception {
        ShareActivity activity = shareScreenWithSinaChosen();
        activity.findViewById(R.id.friend_mention_button).performClick();
        // The picker is opened for a result; its intent builds MentionActivity and later carries
        // the result back.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();

        MentionActivity mention = Robolectric.buildActivity(MentionActivity.class, pick.intent).setup().get();
        LazyListView friends = (LazyListView) mention.findViewById(R.id.lazy_list);
        // First waits for the full friends list from the server; the search for "bo" then narrows
        // it to one row.
        idleUntil(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == networks.friends.size());
        ((EditText) mention.findViewById(R.id.search_input)).setText("bo");
        idleUntil(() -> friends.getAdapter().getCount() == 1);
        View bob = row(friends.getListView(), 0);
        assertEquals("Bob Li", ((TextView) bob.findViewById(R.id.user_name)).getText().toString());
        bob.findViewById(R.id.mention_checkbox).performClick();
        mention.findViewById(R.id.confirm_btn).performClick();

        // The picker's result is handed back by hand, as the system would on its return.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(mention).getResultIntent());
        assertEquals("1", ((TextView) activity.findViewById(R.id.friend_mention_count)).getText().toString());
        ((EditText) activity.findViewById(R.id.share_status_title)).setText("hello");
        activity.findViewById(R.id.share_button).performClick();
        runStartedService();
        idleUntil(() -> networks.uploads.size() == 1);
        // The mention comes before the status text, as "@Bob Li hello".
        assertTrue(networks.uploads.get(0).fields.get("status").startsWith("@Bob Li hello"));
    }

    @Test
    public void placeChosenBeforeTheFriendPickerIsKeptForTheShare() throws Exception {
        ShareActivity activity = shareScreenWithSinaChosen();
        tap(activity.findViewById(R.id.location_title));
        GeoAddress lake = new GeoAddress();
        lake.latitude = "31.2";
        lake.longitude = "121.5";
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("location", lake));
        tap(activity.findViewById(R.id.friend_mention_button)); // opened, then left with Back
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        tap(activity.findViewById(R.id.share_button));
        // The latitude string is kept on the queued task.
        assertEquals("31.2", ShareTaskManager.getInstance(app).getTaskAt(0).getLatitude());
    }

    @Test
    public void failedUploadShowsAsFailedAndIsRetriedFromTaskList() throws Exception {
        // Sign-in needs an activity but no share screen, so a bare Activity is used.
        signIn(Robolectric.buildActivity(Activity.class).setup().get());
        ShareTask task = new ShareTask(photo.getPath(), "sina", "Second try", "7");
        ArrayList<ShareTask> tasks = new ArrayList<ShareTask>();
        tasks.add(task);
        // Makes the server fail the next upload, so the task ends with state -1.
        networks.failNextUploads.set(1);
        assertTrue(ShareTaskManager.getInstance(app).addAll(tasks));
        ServiceController<ShareTaskService> service = runStartedService();
        idleUntil(() -> task.getTaskState() == -1);
        destroyWhenStopped(service);

        ShareTasksActivity list = Robolectric.buildActivity(ShareTasksActivity.class).setup().get();
        View row = row((ListView) list.findViewById(R.id.share_tasks_list), 0);
        View retry = row.findViewById(R.id.task_upload);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(R.drawable.share_task_failed, shadowOf(((ImageView) row.findViewById(R.id.task_status_icon))
                .getDrawable()).getCreatedFromResId());
        assertEquals("shot.jpg", ((TextView) row.findViewById(R.id.task_name)).getText().toString());
        // The failed upload is not recorded by the server.
        assertTrue(networks.uploads.isEmpty());

        retry.performClick();
        // Peeks without consuming, so runStartedService can still take the intent.
        idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        runStartedService();
        idleUntil(() -> task.getTaskState() == 1);
        // The first ten characters are exactly "Second try", the text of the retried task.
        assertEquals("Second try", networks.uploads.get(0).fields.get("status").substring(0, 10));
        row = row((ListView) list.findViewById(R.id.share_tasks_list), 0);
        // After the success, the refreshed row hides the retry control.
        assertEquals(View.GONE, row.findViewById(R.id.task_upload).getVisibility());
    }

    @Test
    public void taskStillWaitingWhenTheAppEndsIsUploadedAfterTheNextStart() throws Exception {
        signIn(Robolectric.buildActivity(Activity.class).setup().get());
        ArrayList<ShareTask> tasks = new ArrayList<ShareTask>();
        tasks.add(new ShareTask(photo.getPath(), "sina", "After the restart", "8"));
        assertTrue(ShareTaskManager.getInstance(app).addAll(tasks));
        // Saved to storage; the singletons are then cleared and pending service intents drained,
        // as if the process ended here.
        ShareTaskManager.getInstance(app).persist();
        Field f = ShareTaskManager.class.getDeclaredField("instance"); // the process ends before the service runs
        f.setAccessible(true);
        f.set(null, null);
        f = ShareTaskService.class.getDeclaredField("running");
        f.setAccessible(true);
        f.set(null, false);
        while (shadowOf(app).getNextStartedService() != null) {
        }

        // A fresh queue loads the saved task and asks for the service again, which
        // runStartedService then starts.
        ShareTaskManager.getInstance(app);
        runStartedService();
        idleUntil(() -> networks.uploads.size() == 1);
        assertTrue(networks.uploads.get(0).fields.get("status").startsWith("After the restart"));
    }

    @Test
    public void oneShotShareToAnInstantAccountNoLongerOfferedOpensTheShareScreen() throws Exception {
        // This singleton also keeps the first application it saw, so it is cleared and rebuilt
        // with this test's one.
        Field f = SharedPrefsUtil.class.getDeclaredField("shareprefsUtil"); // kept from the first application
        f.setAccessible(true);
        f.set(null, null);
        SharedPrefsUtil.CreateShareprefsUtilSington(app);
        PrefsUtil.putBoolean("oneshot_share_swit", true);
        // 1002 is a selection that is no longer offered, so the share button opens ShareActivity
        // with the photo instead of sharing at once.
        PrefsUtil.putInt("instant_current_selection", 1002); // chosen in an earlier version
        Intent open = new Intent(app, PlaybackActivity.class).putExtra("image_path", photo.getPath());
        PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class, open).setup().get();

        tap(playback.findViewById(R.id.button_share));
        Intent next = shadowOf(playback).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(photo.getPath(), next.getStringExtra("image_path"));
    }

    @Test
    public void taskListFirstSeenEmptyShowsTheTaskSharedBeforeTheUserComesBack() throws Exception {
        ActivityController<ShareTasksActivity> list = Robolectric.buildActivity(ShareTasksActivity.class).setup();
        assertEquals(View.GONE, list.get().findViewById(R.id.share_tasks_list).getVisibility());
        // The task is queued while the list is stopped; on its restart the list must show it.
        list.pause().stop();
        ArrayList<ShareTask> tasks = new ArrayList<ShareTask>();
        tasks.add(new ShareTask(photo.getPath(), "sina", "Later", "8"));
        assertTrue(ShareTaskManager.getInstance(app).addAll(tasks));
        list.restart().start().resume();
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.share_tasks_list).getVisibility());
    }

    @Test
    public void photoSharedToWeChatFromThePagerIsAnsweredOnce() throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Installing a package under that name makes the app treat WeChat as present.
        shadowOf(app.getPackageManager()).installPackage(wechat);
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(jpeg(new File(app.getCacheDir(), "lake.jpg")).getPath());
        Intent open = new Intent(app, NewGalleryActivity.class).putStringArrayListExtra("image_path_list", paths)
                .putExtra("comeMode", "Album");
        NewGalleryActivity pager = Robolectric.buildActivity(NewGalleryActivity.class, open).setup().get();
        // The pager takes its photos once its database load has ended.
        idleUntil(() -> pager.findViewById(R.id.layout_loading).getVisibility() != View.VISIBLE);
        Thread.sleep(250); // the pager drops a share tap within 200 ms of its start
        // SENT is static and persists across tests, so only its growth during this test is
        // counted.
        int sent = WXApiStandIn.SENT.size();

        pager.findViewById(R.id.share).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewWithTag("com.tencent.mm.friends").performClick();
        // Runs the main looper one task at a time so the sheet's closing and the share are each
        // run, and the share is seen to happen exactly once.
        for (int i = 0; i < 300; i++) { // the sheet slides away, then the pager shares, once
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }

        assertEquals(sent + 1, WXApiStandIn.SENT.size());
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXApiStandIn.SENT.get(sent);
        assertEquals(paths.get(0), ((WXImageObject) req.message.mediaObject).imagePath);
        assertNotNull(req.message.thumbData);
        // The reply starts WXEntryActivity, which finishes as soon as it is built.
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals("milero.activity.wxapi.WXEntryActivity", answer.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
    }

    @Test
    public void photoSharedToTwoNetworksAtOnce() throws Exception {
        Intent open = new Intent(app, ShareMultiActivity.class);
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(photo.getPath());
        open.putStringArrayListExtra("image_paths", paths);
        ShareMultiActivity activity = Robolectric.buildActivity(ShareMultiActivity.class, open).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.grid1);
        for (int i = 0; i < 2; i++) { // sina, then tencent: each signs in and is chosen
            final String key = ShareLabels.labels[i];
            // Clicking a cell of a signed-out network starts its sign-in; once the flag is stored,
            // the network is chosen.
            grid.performItemClick(row(grid, i), i, i);
            idleUntil(() -> PrefsUtil.getBoolean(key, false));
        }
        TextView shownName = (TextView) row(grid, 0).findViewById(R.id.name);
        // After sign-in the cell shows the user name the server gave, which starts with "user".
        assertTrue(shownName.getText().toString().startsWith("user"));
        ((EditText) activity.findViewById(R.id.status_edit)).setText("Two networks");
        activity.findViewById(R.id.share_button).performClick();

        // Sharing queues the uploads and closes the screen.
        assertTrue(activity.isFinishing());
        runStartedService();
        idleUntil(() -> ShareTaskManager.getInstance(app).getSucceededCount() == 2);
        ArrayList<String> reached = new ArrayList<String>();
        for (ShareHandlers.Upload up : networks.uploads) {
            reached.add(up.path);
            assertArrayEquals(bytes, up.files.get("pic"));
        }
        // One upload reached each network's own path on the server.
        assertTrue(reached.contains("/2/statuses/upload.json"));
        assertTrue(reached.contains("/api/t/add_pic"));
    }

    @Test
    public void networkLeftInTheLastSelectionAndSignedInAgainCanBeTurnedOff() throws Exception {
        // Stored as the last selection from an earlier share, while sina is not signed in.
        PrefsUtil.putString("last_sns_selection", "[sina]"); // chosen last time, signed out since
        ShareMultiActivity activity = openShareMulti();
        GridView grid = (GridView) activity.findViewById(R.id.grid1);
        tap(row(grid, 0)); // signs in and is chosen
        idleUntil(() -> PrefsUtil.getBoolean("sina", false));
        tap(row(grid, 0)); // off: none chosen
        tap(activity.findViewById(R.id.share_button));
        // The second tap must turn sina off even though it came from the last selection, so
        // nothing is queued.
        assertEquals(0, ShareTaskManager.getInstance(app).getTaskCount());
    }

    @Test
    public void networkTurnedOffAndOnAgainIsTheOnlyOneSharedTo() throws Exception {
        ShareMultiActivity activity = openShareMulti();
        GridView grid = (GridView) activity.findViewById(R.id.grid1);
        tap(row(grid, 0)); // signs in and is chosen
        idleUntil(() -> PrefsUtil.getBoolean("sina", false));
        tap(row(grid, 0)); // off: none chosen
        tap(row(grid, 0)); // on again
        tap(activity.findViewById(R.id.share_button));
        // Off then on again leaves exactly one task, not one per tap.
        assertEquals(1, ShareTaskManager.getInstance(app).getTaskCount());
    }

    @Test
    public void photosPickedBeforeTheScreenTurnsAreTheOnesShared() throws Exception {
        ActivityController<ShareMultiActivity> screen = Robolectric.buildActivity(ShareMultiActivity.class,
                new Intent(app, ShareMultiActivity.class).putStringArrayListExtra("image_paths",
                        new ArrayList<String>(Arrays.asList(photo.getPath())))).setup();
        GridView grid = (GridView) screen.get().findViewById(R.id.grid1);
        tap(row(grid, 0));
        idleUntil(() -> PrefsUtil.getBoolean("sina", false));
        // Starts the picker for a result; the test then feeds back two paths with result code 2.
        screen.get().onAddPhotoClicked(); // the strip's add tile: a second photo is picked
        File second = new File(app.getCacheDir(), "second.jpg");
        Files.write(second.toPath(), bytes);
        Intent picked = new Intent().putStringArrayListExtra("image_paths",
                new ArrayList<String>(Arrays.asList(photo.getPath(), second.getPath())));
        shadowOf(screen.get()).receiveResult(shadowOf(screen.get()).getNextStartedActivityForResult().intent, 2, picked);
        // The screen is rebuilt as on rotation; the two photos picked before must survive it.
        screen.recreate(); // the device is turned
        tap(screen.get().findViewById(R.id.share_button));
        // Two photos to one network make two tasks.
        assertEquals(2, ShareTaskManager.getInstance(app).getTaskCount());
    }

    @Test
    public void twitterTumblrAndSohuSignInFromTheInstantShareSettingsStoreTheirTokens() throws Exception {
        ListView rows = instantShareRowsFromTheStart();
        for (String name : new String[] { "twitter", "tumblr", "sohu" }) {
            int position = Arrays.asList(ShareLabels.labels).indexOf(name);
            // Turns the adapter position into a child index for the rows now on screen.
            tap(rows.getChildAt(position - rows.getFirstVisiblePosition())); // OAuth 1.0a: request token, sign-in page, access token
            idleUntil(() -> PrefsUtil.getBoolean(name, false));

            // A new helper built from the stored tokens shows that sign-in saved them.
            OAuthHelper stored = new OAuthHelper(ShareUtils.getSnsId(name), "YOUR_APP_KEY", "YOUR_APP_SECRET",
                    "http://callback.milero.app/oauth/" + name, false, app);
            assertEquals(1, stored.getOauthState());
            assertTrue(stored.getUserName().startsWith("user")); // read from the network with the stored token
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            View row = rows.getChildAt(position - rows.getFirstVisiblePosition());
            // After a second of looper time the row shows the same user name.
            assertEquals(stored.getUserName(), ((TextView) row.findViewById(R.id.share_item_state)).getText().toString());
        }
    }

    @Test
    public void networkTickedInTheInstantShareSettingsIsKeptAsTheInstantChoice() throws Exception {
        ListView rows = instantShareRowsFromTheStart();
        tap(rows.getChildAt(0).findViewById(R.id.share_item_check)); // Sina, signed out: its sign-in
        idleUntil(() -> PrefsUtil.getBoolean("sina", false));
        tap(rows.getChildAt(0).findViewById(R.id.share_item_check)); // signed in: ticked
        tap(rows.getRootView().findViewById(R.id.setting_back));
        // Leaving the screen stores the ticked network's id as the instant choice.
        assertEquals(ShareUtils.getSnsId("sina"), PrefsUtil.getInt("instant_current_selection", -1));
    }

    @Test
    public void followUsBoxOfTheSinaSignInFollowsTheAppsAccountOnlyWhenOn() throws Exception {
        ListView rows = instantShareRowsFromTheStart();
        // Holds the sign-in page's server response until the test has set the box.
        CountDownLatch boxSet = new CountDownLatch(1); // the sign-in page waits while the user sets the box
        // Every request to this server waits on the latch, then goes to the share handlers.
        StubServer page = StubServer.start().register("/", ex -> {
            try {
                boxSet.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            networks.handle(ex);
        });
        // From here on, sign-in requests go to this server instead of the one from setUp.
        System.setProperty("share.server", page.getBaseUrl());

        tap(rows.getChildAt(0)); // Sina's sign-in, its Follow-us box turned off
        CheckBox followUs = (CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.follow_switch);
        tap(followUs);
        assertTrue(!followUs.isChecked());
        boxSet.countDown();
        idleUntil(() -> PrefsUtil.getBoolean("sina", false));
        tap(rows.getChildAt(0)); // signed out
        // Signing out asks for confirmation; its first button signs out.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.dlg_first_button));
        tap(rows.getChildAt(0)); // signed in again, the box left on
        idleUntil(() -> !networks.follows.isEmpty());
        page.stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String user = ((TextView) rows.getChildAt(0).findViewById(R.id.share_item_state)).getText().toString();
        // Only the second sign-in, with the box left on, followed the account, so there is exactly
        // one entry: this user to "MileRoCamera".
        assertEquals(Collections.singletonMap(user, Arrays.asList("MileRoCamera")), networks.follows);
    }

    /** The networks' rows of the instant share settings, opened from the start: home, Settings, Instant share. */
    private ListView instantShareRowsFromTheStart() throws Exception {
        HomeActivity home = homeFromTheStart();
        tap(home.findViewById(R.id.btn_setting));
        SettingActivity settings = follow(home, SettingActivity.class);
        tap(settings.findViewById(R.id.btn_fastshare));
        InstantSettingActivity instant = follow(settings, InstantSettingActivity.class);
        return (ListView) instant.findViewById(R.id.share_list);
    }

    /** A photo in the media store's Pictures/Trip album, written where the store put its file. */
    private File albumPhoto() throws Exception {
        // The media store needs mounted storage to accept the row.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "lake.jpg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Trip/");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, "11");
        // The store picks the file's path; it is read from the DATA column, and a real JPEG is
        // written there.
        Uri entry = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (android.database.Cursor c = app.getContentResolver().query(entry,
                new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
            c.moveToFirst();
            return jpeg(new File(c.getString(0)));
        }
    }

    /** From the program's start: Home's gallery tile, the album, its photo, the share sheet's networks row. */
    private ShareMultiActivity composeFromTheStart() throws Exception {
        NewGalleryActivity pager = shareSheetFromTheStart();
        tap(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.share_multi_layout));
        return follow(pager, ShareMultiActivity.class);
    }

    /** From the program's start: Home's gallery tile, the album, its photo, its share sheet. */
    private NewGalleryActivity shareSheetFromTheStart() throws Exception {
        // The permission and the free-space figures let the gallery open, and running AsyncTasks
        // inline makes the albums load as soon as they are asked for.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the albums load as soon as asked
        BitmapFactory.decodeFile(photo.getPath()); // the first decode on the main thread
        HomeActivity home = homeFromTheStart();
        // The third child of the pager's first page is the gallery tile.
        tap(((ViewGroup) ((ViewPager) home.findViewById(R.id.pager)).getChildAt(0)).getChildAt(2));
        AlbumActivity albums = follow(home, AlbumActivity.class);
        tap(albums.findViewById(R.id.other_album_tab));
        GridView grid = (GridView) ((ViewGroup) albums.findViewById(R.id.album_pager)).getChildAt(1).findViewById(R.id.photo_grid);
        // The first cell opens the album; the fourth, below the day's heading, opens its photo in
        // the pager.
        tap(grid.getChildAt(0));
        tap(grid.getChildAt(3)); // below the day's heading
        NewGalleryActivity pager = follow(albums, NewGalleryActivity.class);
        idleUntil(() -> pager.findViewById(R.id.layout_loading).getVisibility() != View.VISIBLE);
        // Without this wait, the share tap would be dropped and the sheet would never open.
        Thread.sleep(250); // the pager drops a share tap within 200 ms of its start
        tap(pager.findViewById(R.id.share));
        return pager;
    }

    @Test
    public void signedInNetworkInTheShareSheetsRowOpensTheComposeScreenWithThePhoto() throws Exception {
        photo = albumPhoto();
        signIn(Robolectric.buildActivity(Activity.class).setup().get(), "facebook");
        NewGalleryActivity pager = shareSheetFromTheStart();
        // the row of network icons beside "to networks": facebook, signed in, is live
        ViewGroup row = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.share_more_layout);
        // The first icon in that row is the signed-in network, and tapping it opens the compose
        // screen.
        tap(row.getChildAt(0));
        ShareMultiActivity compose = follow(pager, ShareMultiActivity.class);
        assertEquals(Collections.singletonList(photo.getPath()), compose.getIntent().getStringArrayListExtra("image_paths"));
    }

    @Test
    public void photoSharedFromTheComposeScreenToEveryNetworkReachesEachOnce() throws Exception {
        photo = albumPhoto();
        ShareMultiActivity compose = composeFromTheStart();
        GridView grid = (GridView) compose.findViewById(R.id.grid1);
        for (int i = 0; i < ShareLabels.labels.length; i++) { // each signs in and is chosen
            final String key = ShareLabels.labels[i];
            // When the next network's cell is below the visible rows, the grid is scrolled by one
            // screen first.
            if (grid.getLastVisiblePosition() < i) {
                grid.scrollListBy(grid.getHeight()); // the user scrolls to the row
                ShadowLooper.idleMainLooper();
            }
            tap(grid.getChildAt(i - grid.getFirstVisiblePosition()));
            idleUntil(() -> PrefsUtil.getBoolean(key, false));
        }
        tap(compose.findViewById(R.id.share_button));

        runStartedService();
        // Every network must report success before uploads are read.
        idleUntil(() -> ShareTaskManager.getInstance(app).getSucceededCount() == ShareLabels.labels.length);
        byte[] sent = Files.readAllBytes(photo.toPath());
        HashSet<String> hosts = new HashSet<String>();
        for (ShareHandlers.Upload up : networks.uploads) {
            hosts.add(up.host);
            assertEquals(1, up.files.size());
            assertArrayEquals(sent, up.files.values().iterator().next());
        }
        assertEquals(ShareLabels.labels.length, networks.uploads.size());
        // Each network got exactly one upload, each to its own host and each with the photo's
        // bytes as its only file.
        assertEquals(ShareLabels.labels.length, hosts.size());
    }

    @Test
    public void facebookSignInFromTheShareGridStoresItsToken() throws Exception {
        ShareMultiActivity activity = openShareMulti();
        GridView grid = (GridView) activity.findViewById(R.id.grid1);
        int facebook = Arrays.asList(ShareLabels.labels).indexOf("facebook");
        grid.performItemClick(row(grid, facebook), facebook, facebook);
        idleUntil(() -> PrefsUtil.getBoolean("facebook", false));

        String shown = ((TextView) row(grid, facebook).findViewById(R.id.name)).getText().toString();
        assertTrue(shown.startsWith("user")); // the name the network gave for the token
        // A new helper reads what sign-in stored; state 1 and the same account name show the token
        // was kept.
        FacebookHelper restarted = new FacebookHelper(app, "YOUR_APP_KEY", "YOUR_APP_SECRET",
                "http://callback.milero.app/oauth/facebook");
        assertEquals(1, restarted.getOAuthState());
        assertEquals(shown, restarted.getAccount());
    }

    @Test
    public void facebookSignInWithATokenThatNeverExpiresStoresIt() throws Exception {
        // Everything goes to the share handlers except the sign-in dialog, which redirects
        // straight back with the token.
        StubServer page = StubServer.start().register("/", networks).register("/dialog/oauth", ex -> {
            ex.getResponseHeaders().set("Location", "http://callback.milero.app/oauth/facebook#access_token=t1");
            // With a length of -1, HttpServer sends the headers and no body.
            ex.sendResponseHeaders(302, -1); // the token comes back with no expires_in
            ex.close();
        });
        System.setProperty("share.server", page.getBaseUrl());
        ShareMultiActivity activity = openShareMulti();
        GridView grid = (GridView) activity.findViewById(R.id.grid1);
        int facebook = Arrays.asList(ShareLabels.labels).indexOf("facebook");
        grid.performItemClick(row(grid, facebook), facebook, facebook);
        idleUntil(() -> PrefsUtil.getBoolean("facebook", false));
        // The helper built after sign-in must still report state 1.
        page.stop();

        assertEquals(1, new FacebookHelper(app, "YOUR_APP_KEY", "YOUR_APP_SECRET",
                "http://callback.milero.app/oauth/facebook").getOAuthState());
    }

    @Test
    public void photoChosenThroughTheStripsAddTileJoinsTheStrip() throws Exception {
        String chosen = albumPhoto().getPath();
        ShareMultiActivity activity = openShareMulti();
        PhotosView strip = null;
        ViewGroup box = (ViewGroup) activity.findViewById(R.id.status_edit).getParent();
        for (int i = 0; i < box.getChildCount(); i++) {
            // Keeps the last PhotosView among the status box's children.
            strip = box.getChildAt(i) instanceof PhotosView ? (PhotosView) box.getChildAt(i) : strip;
        }

        strip.performClick();
        ShadowLooper.idleMainLooper(); // the popup's grid is laid out with its add tile and the photo
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ((GridView) popup.getContentView().findViewById(R.id.photo_gridview)).performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        LoadPictureActivity picker = Robolectric.buildActivity(LoadPictureActivity.class, pick.intent).setup().get();
        // The picker needs a calling activity to return its result.
        shadowOf(picker).setCallingActivity(activity.getComponentName());
        ListView folders = (ListView) picker.findViewById(R.id.view_folder_list);
        idleUntil(() -> folders.getAdapter().getCount() > 0);
        folders.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        ((android.widget.AbsListView) picker.findViewById(R.id.view_image_grid)).performItemClick(null, 0, 0);
        picker.findViewById(R.id.btn_bottommenu_right).performClick();
        // The picker's result code and intent are handed back to the share screen.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // The strip now holds two photos, each findable by its path tag.
        assertEquals("2", ((TextView) strip.findViewById(R.id.photo_thumb_count)).getText().toString());
        assertNotNull(strip.findViewWithTag(chosen));
        assertNotNull(strip.findViewWithTag(photo.getPath()));
    }

    @Test
    public void stripsAddTileOpensThePickerOnAShareScreenWithoutPhotos() {
        // Opened with no extras, and given window focus before the test taps on it.
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().windowFocusChanged(true).get(); // no photo, as HomePageActivity's share item opens it
        ShadowLooper.idleMainLooper();
        // The first child of the status box's parent is the photo strip.
        tap(((ViewGroup) activity.findViewById(R.id.share_status_title).getParent()).getChildAt(0));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        tap(((GridView) popup.getContentView().findViewById(R.id.photo_gridview)).getChildAt(0));
        assertEquals(LoadPictureActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void statusIsHeldToHundredFortyCharacters() {
        Intent open = new Intent(app, ShareMultiActivity.class);
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(photo.getPath());
        open.putStringArrayListExtra("image_paths", paths);
        ShareMultiActivity activity = Robolectric.buildActivity(ShareMultiActivity.class, open).setup().get();
        EditText status = (EditText) activity.findViewById(R.id.status_edit);
        TextView counter = (TextView) activity.findViewById(R.id.wordCount);
        StringBuilder s = new StringBuilder();
        // 138 digits, two short of the 140 limit.
        for (int i = 0; i < 138; i++) {
            s.append(i % 10);
        }
        status.setText(s);
        status.setSelection(138);
        // Five appended characters are cut to two, reaching 138 + 2 = 140.
        status.getText().append("abcde"); // a paste over the limit is cut to 140
        assertEquals(s + "ab", status.getText().toString());
        assertEquals("140/140", counter.getText().toString());

        status.getText().append("z"); // a full status takes no more
        assertEquals(s + "ab", status.getText().toString());

        status.setText("short");
        status.setSelection(5);
        activity.findViewById(R.id.topicBtn).performClick();
        // With the cursor at the end, the topic button inserts "##".
        assertEquals("short##", status.getText().toString());
    }
}
