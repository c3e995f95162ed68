/*
 * Background service that receives callbacks as share tasks are added, started, progressed,
 * finished, deleted or cleared, and passes each change on. Most callbacks go through refreshState,
 * which broadcasts "task_state_changed", sends the ShareTaskManager to ShareProgressNotifier and
 * persists the manager. Progress updates only reach the notifier. The static running flag keeps
 * start from sending repeat start requests until onDestroy clears it.
 */
package milero.activity.share;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import milero.share.ShareProgressNotifier;
import milero.share.ShareTaskManager;

import wshz.share.ShareHelper;
import wshz.share.utils.ShareTask;

public class ShareTaskService extends Service implements ShareHelper.ShareTaskListener {
    private ShareTaskManager shareManager;
    private static ShareProgressNotifier progressHandler;
    private static boolean running = false;

    public static void start(Context context) {
        // running is set before the service actually starts, so calls made in between are ignored;
        // stop does not reset it, only onDestroy does.
        if (running) return;
        running = true;
        Intent intent = new Intent(context, ShareTaskService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, ShareTaskService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.stopService(intent);
    }

    /**
     * The broadcast action matches the one ShareTasksActivity listens for to redraw its list;
     * persisting comes after both notifications.
     */
    private void refreshState() {
        broadcastTaskState();
        notifyProgressHandler();
        shareManager.persist();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onAllTaskCleared() {
        refreshState();
    }

    @Override
    public void onAllTaskFinised() {
        refreshState();
    }

    /**
     * Clearing running lets the next start call launch the service again; nulling the notifier
     * stops further progress messages.
     */
    @Override
    public void onDestroy() {
        running = false;
        progressHandler = null;

        super.onDestroy();
    }

    /**
     * Progress steps only message the notifier, with the manager as the message object; no
     * broadcast or persist happens per step.
     */
    @Override
    public void onProgress(ShareTask task) {
        if (progressHandler != null) {
            Message msg = progressHandler.obtainMessage();
            msg.obj = shareManager;
            progressHandler.sendMessage(msg);
        }
    }

    /**
     * Creates the notifier and takes the shared manager instance, then hands the manager this
     * service, which implements ShareHelper.ShareTaskListener, when uploading starts.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        running = true;
        progressHandler = new ShareProgressNotifier(this);
        shareManager = ShareTaskManager.getInstance(getApplicationContext());
        shareManager.startUploading(this);
        super.onStart(intent, startId);
    }

    @Override
    public void onTaskAdded() {
        refreshState();
    }

    @Override
    public void onTaskDeleted(ShareTask task) {
        refreshState();
    }

    @Override
    public void onTaskFinished(ShareTask task, boolean success) {
        refreshState();
    }

    @Override
    public void onTaskStarted() {
        refreshState();
    }

    private void notifyProgressHandler() {
        if (progressHandler != null) {
            Message msg = progressHandler.obtainMessage();
            msg.obj = shareManager;
            progressHandler.sendMessage(msg);
        }
    }

    private void broadcastTaskState() {
        Intent taskBroadcast = new Intent("task_state_changed");
        sendBroadcast(taskBroadcast);
    }
}
