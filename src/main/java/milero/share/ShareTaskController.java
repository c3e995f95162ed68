/*
 * Queues photo-sharing uploads to social services, keeps them in a keyed map with an ordered key
 * list, and saves them as a JSON array in an app-private file so pending work is reloaded at
 * startup. Callers add tasks, which become runnables in a blocking queue; startShare launches a
 * PoolWorker thread that drains the queue, and each runnable reaches executeShareTask, which
 * resizes the image, builds the post text and uploads through the service object from SnsFactory.
 * A per-upload Timer fails an upload that is still running when it fires. Task state is an int: 2
 * waits in the queue, 0 is uploading, 1 succeeded and -1 failed, and two counters track the last
 * two. The listener given to startShare hears about additions, starts, finishes and clears, and
 * stopShare or updateShare write the list back to the file.
 */
package milero.share;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.torvavio.ExifHelper;
import com.utils.BitmapHelper;
import com.utils.FileHelper;
import com.utils.ToastController;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import milero.activity.R;
import milero.activity.share.ShareTaskService;
import milero.share.snsmanager.AbstractSns;
import milero.share.snsmanager.SnsFactory;
import milero.share.snsmanager.SnsSegment;
import milero.share.snsmanager.SnsUtils;

import wshz.share.ShareHelper;
import wshz.share.utils.ShareTask;
import wshz.share.utils.SnsProtocol;

public class ShareTaskController implements SnsProtocol, SnsSegment {

    /**
     * Single shared instance, created lazily by getSington; the constructor is private, so this is
     * the only way to obtain one.
     */
    private static ShareTaskController mControllerInstance;

    /**
     * Application context supplied by getSington; used for the cache file, resources, the service
     * and toasts.
     */
    private Context mContext;
    /**
     * Every known task, keyed by source path, service name and id concatenated; this same key
     * decides duplicates in each add, delete and state check below.
     */
    private ConcurrentHashMap<String, ShareTask> mTasksMap = new ConcurrentHashMap<String, ShareTask>();
    /**
     * Display order of the map's keys: addShareTask and addShareTasks insert at index 0 so the
     * newest comes first, while tasks restored from the cache keep file order; getShareTask
     * indexes into it.
     */
    private List<String> mTaskKeys = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Runnables waiting for the PoolWorker; a task lands here when added, restored in state 2, or
     * relaunched.
     */
    private LinkedBlockingQueue<Runnable> mTaskQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Tasks queued since the last clear, newest first, read by getCurrentTask; deleteShareTask and
     * clearSucceedTask do not remove entries from it.
     */
    private List<ShareTask> currentQueue = new ArrayList<ShareTask>();
    /**
     * Bound to the looper of the thread that first builds the controller; used to post the
     * network-error toast from the worker thread.
     */
    private Handler mHandler = new Handler();
    private boolean mShouldContinue= true;
    /**
     * Set by startShare and cleared by stopShare or when the worker finishes; every callback site
     * checks it for null first.
     */
    private ShareHelper.ShareTaskListener mListener;
    private PoolWorker mWorker;
    private static final String CACHE_TASKS_FILE_NAME = "tasks_cache";
    /**
     * Running counts of tasks in state 1 and -1, adjusted by the load, execute, timeout, delete,
     * relaunch and clear paths; getTaskSuccessCount and getTaskFailCount instead recount from the
     * map.
     */
    private AtomicInteger mSuccessfulCount = new AtomicInteger();
    private AtomicInteger mFailCount = new AtomicInteger();
    
    /**
     * Loads the cached tasks immediately, so the singleton starts with whatever the file held.
     */
    private ShareTaskController(Context context){
        
        mContext = context;
        init();
    }
    
    /**
     * Synchronized so two threads cannot both create an instance; the application context is
     * stored so the singleton never keeps an activity alive. Later calls ignore their context
     * argument.
     */
    public static synchronized ShareTaskController getSington(Context context){
        
        if (mControllerInstance==null){
        
            mControllerInstance = new ShareTaskController(context.getApplicationContext());
        }
        
        return mControllerInstance;
    }

    /**
     * Public, so a second call re-reads the file; keys already in the map are skipped then.
     */
    public void init(){
        
        getCacheTasksFromJson();
    }
    
    /**
     * Rebuilds tasks from the JSON cache file. A missing or unreadable file, or text that is not a
     * JSON array, leaves the controller empty; an entry missing any field is skipped on its own.
     * Only tasks in state 2 are re-queued and start the service; tasks saved in state 0 are
     * restored but neither queued nor counted.
     */
    private void getCacheTasksFromJson(){
        
        String taskString = null;
        
        try
        {
            taskString = FileHelper.readFileAsString(mContext.getFileStreamPath(CACHE_TASKS_FILE_NAME));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        JSONArray tasks = null;
        
        if (taskString != null) {
            
            try
            {
                tasks = new JSONArray(taskString);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            
            if (tasks != null) {
                
                int nums = tasks.length();
                
                for(int i=0; i<nums; i++) {
                    
                    JSONObject taskObject;
                    try
                    {
                        taskObject = tasks.getJSONObject(i);
                        
                        String path = taskObject.getString("source_file_path");
                        String snsName = taskObject.getString("sns_name");
                        String status = taskObject.getString("status");
                        String locationName = taskObject.getString("location_name");
                        String latitude = taskObject.getString("lat");
                        String longitude = taskObject.getString("long");
                        String id = taskObject.getString("id");
                        
                        ShareTask task = new ShareTask(path, snsName, status, locationName, latitude, longitude, id);
                        
                        int taskState = taskObject.getInt("task_state");
                        task.setTaskState(taskState);
                        
                        int realSize = taskObject.getInt("real_size");
                        task.setRealSize(realSize);
                        
                        // Same key formula as addShareTask; e.g. path /a.jpg, service sina and id
                        // 7 give /a.jpgsina7.
                        String key = path + snsName + id;
                        
                        if (!mTasksMap.containsKey(key)) {
                            
                            // Removes any stale copy of the key before appending, so the list
                            // holds it exactly once.
                            mTaskKeys.remove(key);
                            mTaskKeys.add(key);
                            mTasksMap.put(key, task);
                            
                            if (taskState == 2) {
                                
                                mTaskQueue.add(new ShareTaskRunnable(task, this));
                                currentQueue.add(0, task);
                                ShareTaskService.startService(mContext);
                            }
                            else if (taskState == -1) {
                                
                                if (mTasksMap.containsKey(key)) {
                                    
                                    mFailCount.incrementAndGet();
                                }
                            }
                            else if (taskState == 1) {
                                
                                mSuccessfulCount.incrementAndGet();
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        
    }
    
    /**
     * Rewrites the cache in mTaskKeys order, skipping keys with no map entry. The old file is
     * deleted first and a new one written only when at least one task exists, so an empty task
     * list leaves no file and the next load finds nothing. A write failure is only logged.
     */
    private void cacheTasksInFile(){
        
        JSONArray cacheTasksArray = new JSONArray();
        
        FileHelper.delete(mContext.getFileStreamPath(CACHE_TASKS_FILE_NAME));
        
        for (String key : mTaskKeys) {
            
            ShareTask cacheTask = mTasksMap.get(key);
            
            if (cacheTask != null) {
                
                JSONObject cacheTaskObject = cacheTaskInFile(cacheTask);
                
                cacheTasksArray.put(cacheTaskObject);
            }
        }
        
        if (cacheTasksArray.length()>0) {
            
            try {
                
                FileHelper.writeStringToFile(mContext.getFileStreamPath(CACHE_TASKS_FILE_NAME), cacheTasksArray.toString());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Serialises one task under the same field names getCacheTasksFromJson reads; returns null if
     * a put throws.
     */
    private JSONObject cacheTaskInFile(ShareTask task) {
        
        JSONObject cache = new JSONObject();
        
        try
        {
            cache.put("source_file_path", task.getSourceFilePath());
            cache.put("sns_name", task.getSnsName());
            cache.put("status", task.getStatus());
            cache.put("task_state", task.getTaskState());
            cache.put("real_size", task.getRealSize());
            cache.put("lat", task.getLatitude());
            cache.put("long", task.getLongitude());
            cache.put("location_name", task.getLocationName());
            cache.put("id", task.getId());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            cache = null;
        }
        
        return cache;
    }

    public int getSuccessfulCount(){
        
        return mSuccessfulCount.get();
    }
    
    public int getFailCount(){
        
        return mFailCount.get();
    }
    
    /**
     * Adds a task unless its key is already known, placing it first in the list and at the tail of
     * the run queue, then starts the service and notifies the listener. A duplicate returns false
     * with nothing changed. The task's state is not set here; doShareTaskRun only executes it if
     * it is 2 when dequeued.
     */
    public boolean addShareTask(ShareTask task) {
        
        boolean isSuccess = false;
        
        String key = task.getSourceFilePath() + task.getSnsName() + task.getId();
        
        if(!mTasksMap.containsKey(key)) {
            
            mTaskKeys.add(0, key);
            mTasksMap.put(key, task);
            mTaskQueue.add(new ShareTaskRunnable(task, this));
            currentQueue.add(0, task);
            
            ShareTaskService.startService(mContext);
            
            if(mListener != null) {
                
                mListener.onTaskAdded();
            }
            
            isSuccess = true;
            
        }
      return isSuccess;
    }
    
    /**
     * Batch form of addShareTask: duplicates are skipped one by one, and the service start and the
     * single onTaskAdded happen only if at least one task was new. An empty list returns false at
     * once. Each new key goes to index 0, so adding A, B, C yields the list order C, B, A.
     */
    public boolean addShareTasks(ArrayList<ShareTask> tasks){
        
        boolean isSuccess = false;
        
        if (tasks.size()==0) {
            
            return isSuccess;
        }
        
        for (ShareTask task : tasks) {
            
            String key = task.getSourceFilePath() + task.getSnsName() + task.getId();
            
            if (!mTasksMap.containsKey(key)){
                
                mTaskKeys.add(0, key);
                mTasksMap.put(key, task);
                mTaskQueue.add(new ShareTaskRunnable(task, this));
                currentQueue.add(0, task);
                
                isSuccess = true;
            }
        }
        
        if (isSuccess) {
            
            ShareTaskService.startService(mContext);
            
            if(mListener != null) {
                
                mListener.onTaskAdded();
            }
        }
        
        return isSuccess;
    }
    
    /**
     * Re-queues a task without checking its key and decrements the failure counter once for it.
     * The runnable still skips the task unless its state is 2 when dequeued, so the caller sets
     * that first.
     */
    public void reLaunchTask(ShareTask task){
        
        mFailCount.decrementAndGet();
        mTaskQueue.add(new ShareTaskRunnable(task, this));
        currentQueue.add(0, task);
        
        ShareTaskService.startService(mContext);
    }
    
    /**
     * Reads the key list, while getTaskCount reads the map; the two agree as long as both are
     * changed together.
     */
    public int getShareTaskCount(){
        
        return mTaskKeys.size();
    }
    
    public int getTaskCount(){
        
        return mTasksMap.size();
    }
    
    /**
     * Walks the map and counts state 1 directly, unlike getSuccessfulCount, which returns the
     * running counter. The loop bound is the size read before iterating.
     */
    public int getTaskSuccessCount(){
       
        int succeedNumbs=0;
        
        int mapsize = mTasksMap.size();
        
        Iterator<Map.Entry<String, ShareTask>> it1 = mTasksMap.entrySet().iterator();
        
        for(int i=0;i<mapsize;i++)
        {
            Map.Entry<String, ShareTask> entry = it1.next();
            
            ShareTask shareTask = entry.getValue();
            
            if(shareTask.getTaskState() == 1)
            {
                succeedNumbs++;
            }
        }
        
        return succeedNumbs;
    }
    
    /**
     * Same walk as getTaskSuccessCount, counting state -1.
     */
    public int getTaskFailCount(){
       
        int failNumbs=0;
        
        int mapsize = mTasksMap.size();
        
        Iterator<Map.Entry<String, ShareTask>> it1 = mTasksMap.entrySet().iterator();
        
        for(int i=0;i<mapsize;i++)
        {
            Map.Entry<String, ShareTask> entry = it1.next();
            
            ShareTask shareTask = entry.getValue();
            
            if(shareTask.getTaskState() == -1)
            {
                failNumbs++;
            }
        }
        
        return failNumbs;
    }
    
    public int getCurrentTaskCount(){
        
        return currentQueue.size();
    }
    
    /**
     * A null listener throws. The worker thread starts only if something is queued; with an empty
     * queue the listener is not even stored. Each call with a non-empty queue starts another
     * PoolWorker, and all of them pull from the same queue.
     */
    public void startShare(ShareHelper.ShareTaskListener listener){
        
        if(listener==null) {
            
            throw new RuntimeException("ShareTaskListener mustn't be null");
        }
        
        if(mTaskQueue.size()!=0) {
            
            mListener = listener;
            mWorker = new PoolWorker();
            mWorker.start();
        }
      
    }
    
    /**
     * Saves the list, then drops the listener and the worker reference; the running thread is not
     * interrupted and keeps draining the queue.
     */
    public void stopShare(){
        
        cacheTasksInFile();
        
        mListener= null;
        mWorker = null;
        
    }
    
    /**
     * Saves the current list to the cache file without touching the worker or listener.
     */
    public void updateShare(){
        
        cacheTasksInFile();
    }
    
    /**
     * Removes a task by key and returns the stored instance, or null if the key is unknown.
     * Counters are adjusted from the passed task's state. A task in state 0 is uploading, so its
     * service is told to cancel on a new thread and the task is marked -1; with its key gone,
     * executeShareTask's later checks skip counting it.
     */
    public ShareTask deleteShareTask(ShareTask task){
        
        ShareTask removedTask = null;
        String key = task.getSourceFilePath() + task.getSnsName() + task.getId();
        
        if (!mTaskKeys.contains(key)){
            
            return removedTask;
        }
        
        mTaskKeys.remove(key);
        removedTask = mTasksMap.remove(key);
        
        int taskState = task.getTaskState();
        
        if (taskState == -1) {
            
            mFailCount.decrementAndGet();
        }
        else if (taskState == 1) {
            
            mSuccessfulCount.decrementAndGet();
        }
        
        if (taskState == 0) {
            
            // the upload is still running, cancel it off the calling thread
            new Thread(){
                @Override
                public void run()
                {
                    AbstractSns sns = SnsFactory.getSns(mContext, task.getSnsName());
                    sns.cancelFileUpload();
                }
            }.start();
            
            task.setTaskState(-1);
        }

        if(mListener != null) {
            
            mListener.onTaskDeleted(task);
        }
        
        // Saves right away so the deleted task does not come back on the next load.
        cacheTasksInFile();
        
        return removedTask;
    }
    
    /**
     * Removes every state-1 task from the list and map. After removing index i the loop steps back
     * one, so the element shifted into slot i is still examined. The success counter is reset to
     * 0, and onAllTaskCleared is sent while failed and pending tasks stay.
     */
    public void clearSucceedTask(){
        
        for(int i=0; i<mTaskKeys.size(); i++) {
            
            String key = mTaskKeys.get(i);
            
            ShareTask task = mTasksMap.get(key);
            
            if (task != null) {
                
                if (task.getTaskState() == 1) {
                    mTasksMap.remove(key);
                    mTaskKeys.remove(i);
                    i--;
                }
            }
            
        }
        
        if (mListener != null) {
            
            mListener.onAllTaskCleared();
        }
        
        mSuccessfulCount.set(0);
        
        cacheTasksInFile();
    }
    
    /**
     * Drops every task, including queued runnables the worker has not taken yet, resets both
     * counters and saves the empty state, which deletes the cache file.
     */
    public void clearShareTaskAll(){
        
        mTaskKeys.clear();
        mTasksMap.clear();
        mTaskQueue.clear();
        currentQueue.clear();

        if(mListener != null) {
            
            mListener.onAllTaskCleared();
        }
        
        mFailCount.set(0);
        mSuccessfulCount.set(0);
        
        cacheTasksInFile();
    }
    
    /**
     * Empties only the current-queue view; tasks remain in the map and the run queue.
     */
    public void clearCurrentTask(){
        
        currentQueue.clear();
    }

    /**
     * Returns null past the end; a negative position reaches ArrayList.get and throws.
     */
    public ShareTask getCurrentTask(int position){
        
        if(position >= currentQueue.size()){
            
            return null;
        }
        
        return currentQueue.get(position);
    }
    
    /**
     * Maps a list position to its task through the key list; returns null past the end or when the
     * key has no map entry.
     */
    public ShareTask getShareTask(int position){
        
        if(position >= mTaskKeys.size()){
            
            return null;
        }
        
        String key = mTaskKeys.get(position);
        
        return mTasksMap.get(key);
    }
    
    /**
     * Runs on the worker thread and blocks through the upload. It prepares the image, fails early
     * if the file is missing or networkInfo is 0, builds the post text, arms the timeout, then
     * uploads and records the result. Failures are counted only while the task's key is still in
     * the map, so a task deleted meanwhile changes no counter.
     */
    private void executeShareTask(ShareTask shareTask){
        
        String snsName = shareTask.getSnsName();
        String content = shareTask.getStatus();
        
        String sourcePath = shareTask.getSourceFilePath();
        
        int orientation = 0;
        
        // For every service except kanbox, the EXIF orientation is read before JPEG conversion so
        // it can be written back after scaling.
        if(snsName.equals("kanbox") == false) {
            
            orientation = ExifHelper.getOrientation(sourcePath);
            sourcePath = SnsUtils.convertToJpegIfNeeded(sourcePath);
        }

        File imgFile = new File(sourcePath);
        
        // A missing file fails the task before the network is checked, and no real path or size is
        // recorded.
        if (!imgFile.exists()) {
            
            shareTask.setTaskState(-1);
            
            if (mListener != null) {
                
                mListener.onTaskFinished(shareTask, false);
            }
            
            if (mTasksMap.containsKey(shareTask.getSourceFilePath() + shareTask.getSnsName() + shareTask.getId())) {
                
                mFailCount.incrementAndGet();
            }
            
            return;
        }
        
        AbstractSns sns = SnsFactory.getSns(mContext, snsName);
        
        int networkInfo = SnsUtils.getNetworkInfo(mContext);
        
        int supportedFileSize = sns.getSupportedFileSize(networkInfo);
        // Size in KB, truncated; e.g. 3,500,000 bytes gives 3417.
        int sourceFileSize = (int) (imgFile.length() / 1024L);
        int scaleValue = 0;
        int quality = 100;
        
        // pick quality from the network type and scale from the pixel count
        if (sourceFileSize > supportedFileSize) {
            
            // Only files over the service's limit for this network get reduced quality and a scale
            // factor; otherwise scaleValue stays 0 and quality stays 100.
            BitmapHelper.Size srcImageSize = BitmapHelper.getImageSize(sourcePath);
            
            // E.g. networkInfo 1 with a 3417 KB file gives 85 and with a 1500 KB file gives 90;
            // networkInfo 2 with a 5000 KB file gives 90; any other value keeps 100.
            switch (networkInfo)
            {
                case 1:
                    quality = (sourceFileSize > 2048) ? 85 : 90;
                    break;

                case 2:
                    quality = (sourceFileSize > 4096) ? 90 : 95;
                    break;

                default:
                    quality = 100;
                    break;
            }
            
            // Scale grows with pixel count: 1000×1000 = 1,000,000 gives 1, 2000×1500 = 3,000,000
            // gives 2, 4000×3000 = 12,000,000 gives 4, and anything from 16,777,216 up gives 8.
            if (srcImageSize.width * srcImageSize.height < 1363148.8) {
                scaleValue = 1;
            }
            else if (srcImageSize.width * srcImageSize.height < 5242880) {
                scaleValue = 2;
            }
            else if (srcImageSize.width * srcImageSize.height < 16777216) {
                scaleValue = 4;
            }
            else {
                scaleValue = 8;
            }
        }
        
        if (snsName.equalsIgnoreCase("kanbox") == false) {
            
            // getScaledFile returns the path actually uploaded. Orientation is written back only
            // for EXIF values 2 to 8, since 1 is the normal orientation; for kanbox it stays 0.
            sourcePath = SnsUtils.getScaledFile(sourcePath, scaleValue, quality, networkInfo);
            
            if (orientation > 1 && orientation <9) {
                
                ExifHelper.setOrientation(sourcePath, orientation);
            }
        }
        
        // realSize is stored in bytes, then reduced to KB for the timeout; for kanbox the original
        // file is measured unchanged.
        int sourceFileSizeAfter = (int) (new File(sourcePath).length());
        shareTask.setRealFilePath(sourcePath);
        shareTask.setRealSize(sourceFileSizeAfter);
        sourceFileSizeAfter = sourceFileSizeAfter / 1024;
         
        // networkInfo 0 fails the task, and the toast is posted through mHandler rather than shown
        // from the worker thread.
        if (networkInfo == 0) {
            
            mHandler.post(new ToastRunnable(R.string.networkError, mContext));
            shareTask.setTaskState(-1);
            
            if (mListener != null) {
                
                mListener.onTaskFinished(shareTask, false);
            }
            
            if (mTasksMap.containsKey(shareTask.getSourceFilePath() + shareTask.getSnsName() + shareTask.getId())) {
                
                mFailCount.incrementAndGet();
            }
            
            return;
        }
        
        // Empty text gets a default description for tencent or sina. Every post then gets a
        // suffix: one topic string for twitter, facebook and tumblr, and another for all other
        // services.
        StringBuffer stringBuffer = new StringBuffer(content);
        
        if(stringBuffer.toString().equals("")) {
            
            if (snsName.equals("tencent") == true) {
                
                stringBuffer.append(mContext.getResources().getString(R.string.share_default_imgdesc_tencent));
            }
            else if (snsName.equals("sina") == true) {
                
                stringBuffer.append(mContext.getResources().getString(R.string.share_default_imgdesc_sina));
            }
        }
        
        if (snsName.equals("twitter")==true || (snsName.equals("facebook")==true || snsName.equals("tumblr")==true)) {
            
            stringBuffer = stringBuffer.append(mContext.getString(R.string.share_empty)
                    + mContext.getString(R.string.app_topic_forgn_sns));
        }
        else {
            
            stringBuffer = stringBuffer.append(mContext.getString(R.string.share_empty)
                    + mContext.getString(R.string.app_topic_china_sns));
        }

        Log.i("MileRo", shareTask.toString());
        
        // The timeout defaults to 300,000 ms. On networkInfo 1, a file over 100 KB gets half a
        // second per KB: 400 KB gives 200 × 1000 = 200,000 ms, and 1000 KB gives 500,000 ms.
        int millisecond = 5 * 60 * 1000;
        
        if(networkInfo == 1){
            
            if (sourceFileSizeAfter>100) {
                
                millisecond = (sourceFileSizeAfter / 2) * 1000;
            }
        }
        
        String key = shareTask.getSourceFilePath() + shareTask.getSnsName() + shareTask.getId();
        
        // The key is checked again because the task may have been deleted while the image was
        // prepared; a deleted task is neither timed nor uploaded.
        if (mTasksMap.containsKey(key)) {
            
            // fails the task if the upload is still running when the timer fires
            Timer timer = new Timer();
            // Armed just before the state becomes 0; doShareTimeRun acts only if the task is still
            // in state 0 when this fires.
            timer.schedule(new ShareTimer(shareTask, this), millisecond);
            
            shareTask.setTaskState(0);
            
            if(mListener != null) {
                
                mListener.onTaskStarted();
            }
            
            // uploadPhoto blocks until it finishes. Success is recorded only if the task is still
            // in the map and still in state 0; if the timer or a delete already set -1, the result
            // is ignored, so nothing is counted twice.
            if(sns.uploadPhoto(stringBuffer.toString(),sourcePath, shareTask, mListener)==true) {
                
                if (mTasksMap.containsKey(key)) {
                    
                    if (shareTask.getTaskState() == 0) {
                        
                        shareTask.setTaskState(1);
                    
                        if(mListener != null) {
                            
                            mListener.onTaskFinished(shareTask, true);
                        }
                        
                        mSuccessfulCount.incrementAndGet();
                    }
                }
            }
            else {
                
                // Failure is recorded only for tasks still in the map.
                if(mTasksMap.containsKey(key)) {
                    
                    shareTask.setTaskState(-1);
                    
                    if(mListener != null) {
                        mListener.onTaskFinished(shareTask, false);
                    }
                    
                    if (mTasksMap.containsKey(shareTask.getSourceFilePath() + shareTask.getSnsName() + shareTask.getId())) {
                        mFailCount.incrementAndGet();
                    }
                }
                
            }
            
        }
        
    }
    
    /**
     * Entry point from ShareTaskRunnable. It skips null tasks, tasks not in state 2 (e.g. already
     * finished, or relaunched without resetting the state), and tasks deleted since they were
     * queued.
     */
    private void doShareTaskRun(ShareTask shareTask){
        
        if (shareTask == null || shareTask.getTaskState() != 2) {
            
            return;
        }
        
        String key = shareTask.getSourceFilePath() + shareTask.getSnsName() + shareTask.getId();
        
        if (mTasksMap.containsKey(key)) {
            
            executeShareTask(shareTask);
        }
    }
    
    /**
     * Timer callback, on the Timer's own thread. A task no longer in state 0 has already finished,
     * so nothing happens; otherwise the service's upload is cancelled and, if the task is still in
     * the map, it is failed and counted.
     */
    private void doShareTimeRun(ShareTask shareTask) {
        
        if (shareTask.getTaskState() != 0) {
            
            return;
        }
        
        AbstractSns sns = SnsFactory.getSns(mContext, shareTask.getSnsName());
        sns.cancelFileUpload();
        
        if (mTasksMap.containsKey(shareTask.getSourceFilePath() + shareTask.getSnsName() + shareTask.getId())) {
            
            shareTask.setTaskState(-1);
            mFailCount.incrementAndGet();
            
            if (mListener != null) {
                
                mListener.onTaskFinished(shareTask, false);
            }
        }
    }
    
    /**
     * Holds the controller weakly so a pending timer does not keep it reachable; if it has been
     * collected, the run does nothing.
     */
    private static class ShareTimer extends TimerTask
    {
        private ShareTask shareTask;
        private WeakReference<ShareTaskController> mReference;

        public ShareTimer(ShareTask task, ShareTaskController context){
            
            this.shareTask = task;
            mReference = new WeakReference<ShareTaskController>(context);
        }
        
        @Override
        public void run()
        {
            
            ShareTaskController context = mReference.get();
            
            if (context == null) {
                
                return;
            }
            
            context.doShareTimeRun(shareTask);
        }
    }
    
    /**
     * Shows a long toast from a string resource; the context is held weakly, and the toast is
     * skipped if it has been collected.
     */
    private static class ToastRunnable implements Runnable{
        
        private int resId;
        private WeakReference<Context> contextWeakRef;
        
        public ToastRunnable(int resId, Context context)
        {
            this.resId = resId;
            contextWeakRef = new WeakReference<Context>(context);
        }
        
        @Override
        public void run()
        {
            Context context = contextWeakRef.get();
            
            if (context == null) {
                return;
            }
            
            ToastController.showToast(context, resId, Toast.LENGTH_LONG);
        }
    }
    
    /**
     * Queue element that binds a task to the controller through a weak reference; running it does
     * nothing once the controller is gone.
     */
    private static class ShareTaskRunnable implements Runnable{
        
        private ShareTask shareTask;
        private WeakReference<ShareTaskController> mReference;
        
        public ShareTaskRunnable(ShareTask task, ShareTaskController service){
            this.shareTask = task;
            mReference = new WeakReference<ShareTaskController>(service);
        }
        
        public ShareTask getShareTask(){
            return shareTask;
        }
        
        @Override
        public void run()
        {
            ShareTaskController service = mReference.get();
            if(service == null){
                return;
            }
            
            service.doShareTaskRun(shareTask);
        }
        
    }
    
    /**
     * Drains mTaskQueue one runnable at a time, running each upload on this thread. Any exception,
     * whether from an empty queue or thrown by a task, ends the loop: the listener gets
     * onAllTaskFinised, is cleared, and the service is stopped. Tasks added after that wait until
     * startShare is called again.
     */
    private class PoolWorker extends Thread
    {
        @Override
        public void run()
        {
            while (mShouldContinue)
            {
                Runnable r;
                try
                {
                    // remove() throws once the queue is empty, which ends the worker
                    r = mTaskQueue.remove();
                    r.run();
                }
                catch (Exception e)
                {
                    if(mListener != null) {
                        mListener.onAllTaskFinised();
                    }
                    
                    mListener = null;
                    
                    ShareTaskService.stopService(mContext);
                    break;
                }
            }
        }
    }
    
}
