/*
 * Runs named downloads on their own threads and reports progress, completion and failure as
 * Messages to one shared Handler. A single process-wide instance from getSington keeps a queue of
 * tasks keyed by download name. addTask starts or restarts a task, while the stop methods and
 * isTaskRunning look tasks up in that queue. Each DownloadTask drives a FileDownloaderSingle,
 * turns its progress callbacks into Messages, unpacks zip downloads when they finish, and then
 * drops out of the queue. setOutHandler must be called before any task runs, since every message
 * is sent to that Handler without a null check.
 */
package milero.mall.download;

import android.os.Handler;
import android.os.Message;

import com.utils.MediaFile;
import com.utils.ZipUtil;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

import milero.activity.WSApplication;

public class   FileDownloaderManager {
	
	public static String mCamerasHttpPath="http://files.example/files/cameras/"; 

	
	public static final int PROCESSING=1;
	public static final int FAILURE=-1;
	public static final int PROCESSFIN=2;
	/**
	 * Holds tasks that have been started and have neither finished nor been stopped; entries are
	 * matched by download name, not by path.
	 */
	private LinkedBlockingQueue<DownloadTask> mTaskQueue=new LinkedBlockingQueue<DownloadTask>();
	private Handler mOutHandler;
	private static FileDownloaderManager mDownloaderManager;
	
	/**
	 * Lazily creates the shared instance; synchronized so that two threads calling at once cannot
	 * create two managers with separate queues.
	 */
	public static synchronized FileDownloaderManager getSington() {
		if(mDownloaderManager==null){
			mDownloaderManager=new FileDownloaderManager();
		}
		return mDownloaderManager;
	}
	
	public void setOutHandler(Handler handler){
		mOutHandler=handler;
	}

	/**
	 * Synchronized so that two calls for the same name cannot both miss the queue and start
	 * duplicate tasks.
	 */
	public synchronized void addTask(String path,String downname,File saveDir){
		 
		// If a task with this name is already queued, path and saveDir are ignored: the existing
		// task is restarted only when it is not running, otherwise the call does nothing.
		for(DownloadTask task:mTaskQueue){
			if(task.getDownname().equals(downname))	{
				 if(!task.isDownloading()){
					// The flag is set before the thread starts, so isTaskRunning and a repeated
					// addTask see the task as running at once.
					task.mIsRunning = true;
					new Thread(task).start();
				}
				return;
			}
		}
		DownloadTask task=new DownloadTask(path,downname,saveDir);
		mTaskQueue.add(task);
		task.mIsRunning = true;
		new Thread(task).start();
	}

	/**
	 * Asks every queued task's loader to exit and empties the queue; a task whose loader has not
	 * been created yet is only dropped from the queue.
	 */
	public void stop(){
		for(DownloadTask task: mTaskQueue)
			task.exit();
		mTaskQueue.clear();
	}
	
	public void stop(String downname){
	  for(DownloadTask task: mTaskQueue)
	  	if(task.getDownname().equals(downname)) {
	  		task.exit();
	  		// The break ends the loop right after the removal, so iteration does not continue over
	  		// the changed queue.
	  		mTaskQueue.remove(task);
	  		break;
	  	}
	}
	
	public boolean isTaskRunning(String downname){
		for(DownloadTask task:mTaskQueue){
			if(task.getDownname().equals(downname)&&task.isDownloading()){
				return true;
			}
		}
		return false;
	}

	/**
	 * Inner, non-static class, so it uses the manager's queue and Handler directly; mIsRunning is
	 * volatile because it is written by the download thread and read by callers on other threads.
	 */
	private final class DownloadTask implements Runnable {
		private FileDownloaderSingle mLoader;
		private String mPath;
		private File mSaveDir;
		private long mFileLen;
		private long mDownLen;
		private volatile boolean mIsRunning;
		private String mDownname;
		public DownloadTask(String path, String downname, File saveDir) {
			 mDownname=downname;
			 mPath=path;
			 mSaveDir=saveDir;
			 
		}
		public void exit() {
			if(mLoader!=null){
				mLoader.exit();
			}
		}

		public String getDownname() {
			return mDownname;
		}

		public boolean isDownloading() {
			return mIsRunning;
		}

		/**
		 * Each callback records the total length and sends a Message whose what is PROCESSING or
		 * PROCESSFIN, obj is the path, arg1 is the goods type and arg2 is a percentage.
		 */
		DownloadProgressListener downloadProgressListener = new DownloadProgressListener() {
			@Override
			public void onDownloadSize(int size,int filelen) {
				mFileLen=filelen;
				Message msg=new Message();
				msg.obj=mPath;
				msg.arg1=getGoodsType();
				if(size<filelen){
					msg.what=PROCESSING;
					// Example: 250 of 1000 bytes gives 0.25 × 100 = 25; the division is done as
					// floats because integer division would give 0.
					msg.arg2=(int) (((float) size / (float) filelen)*100);
				}else{
					msg.what=PROCESSFIN;
					msg.arg2=100;
					// Removing the finished task means a later addTask with the same name creates
					// a new task, and isTaskRunning returns false for it.
					mTaskQueue.remove(DownloadTask.this);
					
					// downloaded archives are unpacked next to the saved file
					if(mPath.contains(".zip")){
						// "filter_1" is checked before "filter_" because every "filter_1" path
						// also contains "filter_"; this archive goes to a fixed folder under the
						// filters path, and all other archives go to saveDir/downname/.
						if(mPath.contains("filter_1")){
							 String upZipPath=MediaFile.getFiltersPath()+"1"+File.separator+"filter_1";
								ZipUtil.upZipFile(mLoader.getFile(), upZipPath);
						}
						else
						{
							if(mPath.contains("filter_"))
							{
								String upZipPath=mSaveDir.getAbsolutePath()+File.separator+mDownname+File.separator;
								ZipUtil.upZipFile(mLoader.getFile(), upZipPath);
							}							
							else
							{
								String upZipPath=mSaveDir.getAbsolutePath()+File.separator+mDownname+File.separator;
								ZipUtil.upZipFile(mLoader.getFile(), upZipPath);
							}
						}
					}
				}
				// Only progress and finish messages carry downname in their data bundle; failure
				// messages from run do not.
				msg.getData().putString("downname", mDownname);
			mOutHandler.sendMessage(msg);
			}
		};

		// 1 for filters, 0 for cameras and everything else
		private int getGoodsType(){
			// The test is a substring match on the absolute path, and "Cameras" is checked first,
			// so a path containing both words gives 0.
			String goodsdir=mSaveDir.getAbsolutePath();
			if(goodsdir.contains("Cameras")){
				return 0;
			}else if(goodsdir.contains("Filters")){
				return   1;
			}
			else{
				return 0;
			}
			
		}
		
		public void run() {
			try {
				mIsRunning = true;
				// A new loader is created on every run, so exit() reaches only the loader of the
				// current or most recent run.
				mLoader = new FileDownloaderSingle(WSApplication.getAppContext(), mDownname, mPath);
				mDownLen=mLoader.download(mSaveDir, downloadProgressListener);
				// The run counts as failed when no length was ever reported (mFileLen stays 0),
				// nothing was downloaded, or the download came up short. For example, with a
				// length of 1000 and a return of 600, a FAILURE message is sent.
				if(mFileLen==0||mDownLen==0||mDownLen<mFileLen){
					Message msg=new Message();
					msg.what=FAILURE;
					msg.obj=mPath;
					msg.arg1=getGoodsType();
				mOutHandler.sendMessage(msg);
				}
				mIsRunning = false;
			} catch (Exception e) {
				e.printStackTrace();
				mIsRunning = false;
				Message msg=new Message();
				msg.what=FAILURE;
				msg.obj=mPath;
				msg.arg1=getGoodsType();
				mOutHandler.sendMessage(msg);
			}
		}
	}
}
