/*
 * Lists pending share uploads from ShareTaskManager, showing each task's thumbnail, file name,
 * target service, size and state, with buttons to cancel a task or retry a failed one. The list
 * redraws when the "task_state_changed" broadcast arrives, which is received between onResume and
 * onPause, and after its own button actions. TaskHandler holds the activity weakly and handles
 * paging the ad ViewPager, a success toast and scrolling the list to the running task. A Timer
 * running RefreshTask advances the pager every five seconds while started, and touches on the
 * title stop and restart it.
 */
package milero.activity.share;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.advertisement.AdItem;
import app.advertisement.AdManager;
import app.dialog.ResizingDialog;
import app.util.ApplicationUtils;
import app.util.FileUtils;
import app.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import milero.activity.ActivityHelper;
import milero.activity.BaseActivity;
import milero.share.ImageLoader;
import milero.share.PhotoTarget;
import milero.share.ShareTaskManager;
import milero.share.provider.ShareLabels;
import milero.share.provider.ShareTarget;
import milero.share.provider.ShareUtils;

import wshz.share.utils.ShareTask;

/**
 * 待上传列表页，对分享任务进行监控管理.
 */
public class ShareTasksActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    private ViewPager viewPager;
    private TaskPagerAdapter pagerAdapter;
    /**
     * Ad items behind the pager; their count is the modulus used when paging wraps around.
     */
    private ArrayList<AdItem> tasks = new ArrayList<AdItem>();
    private ListView listView;
    private TaskAdapter taskAdapter;
    private AdManager adManager;
    private View emptyView;

    private ShareTaskManager shareManager;
    private ImageLoader imageLoader;
    private NotificationManager notificationManager;

    private Timer refreshTimer;
    private Handler handler;
    /**
     * Position of the task last drawn in the uploading state, or -1 if none has been; message 3
     * scrolls to it.
     */
    private int runningIndex = -1;
    private ResizingDialog progressDialog;
    private UploadListReceiver uploadReceiver;

    // 接收到广播后刷新任务列表
    public class UploadListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
           
            taskAdapter.notifyDataSetChanged();
            if (taskAdapter.getCount() == 0) {
                notificationManager.cancelAll();
            } else {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }


    private void unregisterUploadReceiver() {
        if (uploadReceiver != null) {
            unregisterReceiver(uploadReceiver);
        }
    }

    private void init() {
        // Created here but not scheduled; only startRefreshTimer schedules paging.
        refreshTimer = new Timer();
        handler = new TaskHandler(this);

        adManager = new AdManager(this, handler);
        shareManager = ShareTaskManager.getInstance(this);
        imageLoader = new ImageLoader(new Handler());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        setupViews();
        loadAds();
    }

    private void loadAds() {
        adManager.reloadAds();
    }

    
    private void setupViews() {
        findViewById(R.id.share_tasks_back).setOnClickListener(this);
        findViewById(R.id.share_tasks_clear).setOnClickListener(this);

        emptyView = findViewById(R.id.share_tasks_empty);
        listView = (ListView) findViewById(R.id.share_tasks_list);
        taskAdapter = new TaskAdapter();
        listView.setAdapter(taskAdapter);
    }

    /**
     * Posts the next page to the handler instead of touching the pager directly, because
     * RefreshTask calls this on the Timer thread while view changes belong on the handler's
     * thread.
     */
    private void advancePage() {
        int currentItem = viewPager.getCurrentItem();
        Message msg = handler.obtainMessage(0);
        msg.arg1 = currentItem + 1;
        msg.sendToTarget();
    }

    private void startRefreshTimer() {
        // Any earlier timer is cancelled first, so only one timer pages the ads.
        if (refreshTimer != null) {
            stopRefreshTimer();
        }
        refreshTimer = new Timer();
        // First run after 5000 ms, then every 5000 ms.
        refreshTimer.schedule(new RefreshTask(this), 5000, 5000);
    }

    private void registerUploadReceiver() {
        uploadReceiver = new UploadListReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("task_state_changed");
        registerReceiver(uploadReceiver, intentFilter);
    }

    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
    }



    private static class TaskHandler extends Handler {

        private WeakReference<ShareTasksActivity> activityRef;

        public TaskHandler(ShareTasksActivity activity) {
            activityRef = new WeakReference<ShareTasksActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages can arrive after the activity is gone; they are ignored once the weak
            // reference is cleared.
            ShareTasksActivity activity = activityRef.get();
            if (activity != null)
                switch (msg.what) {
                case 0:
                    // Wraps past the last ad: with 3 ads and the pager on item 2, arg1 is 3 and 3
                    // % 3 selects item 0. Skipped when there are no ads, which avoids a division
                    // by zero.
                    int position = msg.arg1;
                    int count = activity.tasks.size();
                    if (count > 0) {
                        activity.viewPager.setCurrentItem(position % count, true);
                    }
                    break;
                case 1:
                    break;
                case 2:
                    // Shows the success toast only when arg1 is 1.
                    if (msg.arg1 == 1) {
                        ToastUtil.showResId(activity, R.string.sendSuccessfully, Toast.LENGTH_LONG);
                    }

                    break;
                case 3: {
                    int targetPos;
                    // With no uploading task seen, the target is the task count, the end of the
                    // list; otherwise it is the uploading row.
                    if (activity.runningIndex == -1)
                        targetPos = activity.taskAdapter.getCount();
                    else
                        targetPos = activity.runningIndex;

                    activity.listView.clearFocus();
                    activity.taskAdapter.notifyDataSetChanged();
                    activity.listView.setSelection(targetPos);

                    break;
                }
                default:
                    break;
                }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.share_tasks_back:
            ActivityHelper.finishActivitiesOfClass(ShareTasksActivity.class);
            finish();
            break;
        case R.id.share_tasks_clear:
            // Drops finished tasks from the manager, cancels all notifications and redraws the
            // list.
            shareManager.clearFinished();
            notificationManager.cancelAll();        
            taskAdapter.notifyDataSetChanged();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_tasks);
        ApplicationUtils.setRepeatTileBackground(findViewById(R.id.share_tasks_root));
        init();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // Dialog id 1 is a progress dialog that the user cannot cancel.
        case 1:
            progressDialog = new ResizingDialog(this, R.style.ChoiceDialogTheme);
            progressDialog.setCancelable(false);
            return progressDialog;
        default:
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the image loader and the pager adapter and empties the ad list before the
        // activity goes away.
        if(imageLoader!=null){
            imageLoader.release();
        }
        imageLoader = null;
        if (pagerAdapter != null) {
            pagerAdapter.release();
        }
        tasks.clear();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Paired with onResume, which registers a new receiver each time, so only one registration
        // exists while the screen is visible.
        unregisterUploadReceiver();
        stopRefreshTimer();
        super.onPause();

    }

    @Override
    protected void onResume() {
        registerUploadReceiver();
        taskAdapter.notifyDataSetChanged();
       
        // Chooses between the list and the empty view from the manager's current count, cancelling
        // notifications when it is empty.
        if (shareManager.getTaskCount() == 0) {
            notificationManager.cancelAll();
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        // Delayed 200 ms so message 3 runs after this refresh has been processed; it then scrolls
        // to the running task or to the end.
        handler.sendEmptyMessageDelayed(3, 200);

        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Pressing the title stops ad paging and releasing it restarts paging; returning false leaves
     * the touch event unconsumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motion) {
        int id = view.getId();
        switch (id) {
        case R.id.share_tasks_title:
            int action = motion.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                stopRefreshTimer();
            } else if (action == MotionEvent.ACTION_UP) {
                startRefreshTimer();
            }
            break;
        }

        return false;
    }


    
    private class TaskAdapter extends BaseAdapter implements View.OnClickListener {
        @Override
        public int getCount() {
            return shareManager.getTaskCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            TaskViewHolder viewHolder = null;
            // Rows are recycled: a view holder is made once per inflated row and read back from
            // the tag afterwards.
            if (view == null) {
                viewHolder = new TaskViewHolder();
                view = LayoutInflater.from(ShareTasksActivity.this).inflate(R.layout.item_share_task, null);
                viewHolder.thumbnail = (ImageView) view.findViewById(R.id.task_thumbnail);
                viewHolder.nameText = (TextView) view.findViewById(R.id.task_name);
                viewHolder.sizeText = (TextView) view.findViewById(R.id.task_size);
                viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.task_progress);
                viewHolder.snsText = (TextView) view.findViewById(R.id.task_sns);
                viewHolder.statusIcon = (ImageView) view.findViewById(R.id.task_status_icon);
                viewHolder.uploadButton = (Button) view.findViewById(R.id.task_upload);
                viewHolder.cancelButton = (Button) view.findViewById(R.id.task_cancel);
                view.setTag(viewHolder);
            } else {
                viewHolder = (TaskViewHolder) view.getTag();
            }

            // Both buttons carry the row position in their tag, which onClick uses to look the
            // task up again.
            viewHolder.uploadButton.setTag(position);
            viewHolder.uploadButton.setOnClickListener(this);
            viewHolder.cancelButton.setTag(position);
            viewHolder.cancelButton.setOnClickListener(this);
            final ShareTask task = shareManager.getTaskAt(position);
            if (task != null) {
                // Each state sets the progress bar, status icon, retry button and size together,
                // because a recycled row may still hold another state's settings. Only a failed
                // task shows the retry button, and only an uploading task shows the progress bar
                // and records runningIndex.
                switch (task.getTaskState()) {
                case ShareTask.STATE_FAIL:
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.statusIcon.setVisibility(View.VISIBLE);
                    viewHolder.statusIcon.setImageResource(R.drawable.share_task_failed);
                    viewHolder.uploadButton.setVisibility(View.VISIBLE);
                    // Bytes are truncated to whole KB. Under 1024 KB the size shows as KB,
                    // otherwise as MB with two decimals: 512,000 bytes gives 500KB, while
                    // 5,242,880 gives 5120 KB and then 5.00MB. String.format uses the default
                    // locale, so the decimal separator follows it.
                    int size = (int) (task.getRealSize() / 1024);
                    if (size < 1024) {
                        viewHolder.sizeText.setText(size + "KB");
                    } else {
                        viewHolder.sizeText.setText(String.format("%.2f", (float) size / 1024) + "MB");
                    }
                    viewHolder.sizeText.setVisibility(View.VISIBLE);

                    break;
                case ShareTask.STATE_DOING:
                    viewHolder.statusIcon.setVisibility(View.GONE);
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                    viewHolder.uploadButton.setVisibility(View.GONE);
                    size = (int) (task.getRealSize() / 1024);
                    if (size < 1024) {
                        viewHolder.sizeText.setText(size + "KB");
                    } else {
                        viewHolder.sizeText.setText(String.format("%.2f", (float) size / 1024) + "MB");
                    }
                    viewHolder.sizeText.setVisibility(View.VISIBLE);
                    runningIndex = position;
                    break;
                case ShareTask.STATE_WAIT:
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.statusIcon.setVisibility(View.VISIBLE);
                    viewHolder.statusIcon.setImageResource(R.drawable.share_task_waiting);
                    viewHolder.uploadButton.setVisibility(View.GONE);
                    viewHolder.sizeText.setVisibility(View.GONE);
                    break;
                case ShareTask.STATE_SUCC:
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.statusIcon.setVisibility(View.VISIBLE);
                    viewHolder.statusIcon.setImageResource(R.drawable.share_task_done);
                    viewHolder.uploadButton.setVisibility(View.GONE);
                    size = (int) (task.getRealSize() / 1024);
                    if (size < 1024) {
                        viewHolder.sizeText.setText(size + "KB");
                    } else {
                        viewHolder.sizeText.setText(String.format("%.2f", (float) size / 1024) + "MB");
                    }
                    viewHolder.sizeText.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
                }

                // Reset to the placeholder first, so a recycled row does not keep the previous
                // task's image until the loader sets the new one.
                viewHolder.thumbnail.setImageResource(R.drawable.share_task_thumb_placeholder);
                imageLoader.load(new PhotoTarget(viewHolder.thumbnail, task.getSourceFilePath()));
                String fileName = task.getSourceFilePath();
                fileName = FileUtils.getFileName(fileName);
                viewHolder.nameText.setText(fileName);
                // The service label comes from ShareLabels.aliases at the index
                // ShareUtils.indexOfSns returns, and is set only when that index is not negative.
                if (ShareUtils.indexOfSns(task.getSnsName()) >= 0) {
                    viewHolder.snsText.setText(ShareLabels.aliases[ShareUtils.indexOfSns(task.getSnsName())]);
                }
            }

            return view;
        }

        @Override
        public void onClick(View v) {
            // The position comes from the tag set in getView; when no task exists at that position
            // the click is ignored.
            int position = (Integer) v.getTag();
            final ShareTask task = shareManager.getTaskAt(position);
            if (task != null) {
                switch (v.getId()) {
                case R.id.task_cancel:
                    shareManager.remove(task);

                    taskAdapter.notifyDataSetChanged();
                    break;
                case R.id.task_upload:
                    // Retry applies only to failed tasks. Without a network it shows a toast and
                    // returns before redrawing. Otherwise the task is marked waiting at once so
                    // the row redraws as waiting, and resubmit runs on a separate thread.
                    if (task.getTaskState() == ShareTask.STATE_FAIL) {
                        int networkType = ShareUtils.getNetworkType(ShareTasksActivity.this);
                        if (networkType == ShareTarget.CONN_TYPE_NONE) {
                            ToastUtil.showResId(getApplicationContext(), R.string.networkError, Toast.LENGTH_SHORT);
                            return;
                        } else {
                            task.setTaskState(ShareTask.STATE_WAIT);
                            Thread worker = new Thread() {
                                public void run() {
                                    shareManager.resubmit(task);
                                }
                            };
                            worker.start();
                        }
                    }
                    taskAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }


    private class TaskPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return tasks.size();
        }

        public void release() {
           
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        
    }
    

    /**
     * Holds the activity weakly so a pending timer does not keep a finished activity in memory;
     * each run does nothing once the activity is collected.
     */
    private static class RefreshTask extends TimerTask {
        // 避免memory leak
        private WeakReference<ShareTasksActivity> activityRef;

        RefreshTask(ShareTasksActivity activity) {
            activityRef = new WeakReference<ShareTasksActivity>(activity);
        }

        @Override
        public void run() {
            ShareTasksActivity activity = activityRef.get();
            if (activity != null) {
                activity.advancePage();
            }
        }

    }

    private static class TaskViewHolder {
        ImageView thumbnail;
        TextView nameText;
        ProgressBar progressBar;
        TextView snsText;
        TextView sizeText;
        ImageView statusIcon;
        Button uploadButton;
        Button cancelButton;
    }
}
