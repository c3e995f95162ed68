/*
 * Backs a list of camera modes, each row showing an icon, a title, a description, a price-or-open
 * button and a progress bar. The constructor builds one CameraInfor per mode and reads saved
 * download lengths from DataBaseManager to set each item's status and percent; setAllCameraStatus
 * repeats that read. Tapping the button on a finished item unzips its archive when needed and
 * starts CaptureActivity with a stored capture_mode; otherwise it queues a download or runs a
 * timed progress sequence that posts messages to the outer Handler. Progress comes back through
 * notifyItem, which patches only the visible row and needs setListView to have been called first.
 */
package milero.mall;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.database.DataBaseManager;
import com.rensabex.CpuFeatures;
import com.ui.ProcessView;
import com.utils.MediaFile;
import com.utils.NetworkUtility;
import com.utils.SharedPrefsUtil;
import com.utils.ToastController;
import com.utils.Utils;
import com.utils.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import milero.activity.ActivityHelp;
import milero.activity.CaptureActivity;
import milero.activity.R;
import milero.mall.download.FileDownloaderManager;

public class GoodsCamerasAdapter extends BaseAdapter {

	/**
	 * These names key the download records in DataBaseManager, form the zip file and folder names
	 * under the cameras path, and select the capture mode in openCamera, so renaming one affects
	 * all three.
	 */
	public static String GOODS_PANORAMACAMERA = "PanoramaCamera";
	public static String GOODS_FACECAMERA = "FaceCamera";
	public static String GOODS_VIDEORECCAMERA = "VideoRecCamera";
	public static String GOODS_DECOLORCAMERA = "DecolorCamera";
	public static String GOODS_TILTSHIFTCAMERA = "TiltShiftCamera";

	// camera item View
	static class HelpViewHolder {
		/**
		 * Row views are looked up once and kept in this holder as the row's tag, so recycled rows
		 * skip findViewById.
		 */
		ImageView mImageCamera;
		TextView mCameraTitle;
		TextView mCameraDescpt;
		TextView mFree;
		RelativeLayout mFreeRL;
		ProcessView mProcessView;
	}

	// camera信息
	private class CameraInfor {
		private int mResID;
		/**
		 * Status codes as this class uses them: 0 nothing saved, 1 set while a download runs, 2
		 * finished so the button reads open, 3 a partial saved download.
		 */
		private int mDownloadStatus;
		private String mStrCameraname;
		private String mStrTitle;
		private String mStrDescription;
		private boolean mIsFree;
		/**
		 * Percent from 0 to 100 drawn by the ProcessView; notifyItem treats 100 as finished.
		 */
		private int mDownloadPercent;

		/**
		 * Download status and percent start at 0 here; setCameraStatus fills them in.
		 */
		public CameraInfor(int resID, String cameraname, String title, String descriptin, boolean isFree) {
			mResID = resID;
			mStrCameraname = cameraname;
			mStrTitle = title;
			mStrDescription = descriptin;
			mIsFree = isFree;
		}

		public int getResID() {
			return mResID;
		}

		public String getcameraname() {
			return mStrCameraname;
		}

		public void setcameraname(String cameraname) {
			this.mStrCameraname = cameraname;
		}

		public String getTitle() {
			return mStrTitle;
		}

		public void setTitle(String title) {
			this.mStrTitle = title;
		}

		public String getdescription() {
			return mStrDescription;
		}

		public void setdescription(String description) {
			this.mStrDescription = description;
		}

		public boolean isFree() {
			return mIsFree;
		}

		public void setFree(boolean free) {
			this.mIsFree = free;
		}

		public int getDownloadStatus() {
			return mDownloadStatus;
		}

		public void setDownloadStatus(int downloadstatus) {
			this.mDownloadStatus = downloadstatus;
		}

		public int getDownloadPercent() {
			return mDownloadPercent;
		}

		public void setDownloadPercent(int downloadPercent) {
			this.mDownloadPercent = downloadPercent;
		}
	}

	/**
	 * Receives the progress messages sent from the background thread in downCamera.
	 */
	private Handler mOutHandler;
	private List<CameraInfor> mCameraInforList = new ArrayList<CameraInfor>();
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Set only by setListView; updateView uses it without a null check, so it must be set before
	 * any notifyItem call.
	 */
	private ListView mListView;

	public GoodsCamerasAdapter(Context context, Handler handler) {
		this.mContext = context;
		mOutHandler = handler;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 最初仅仅添加列表项，下载状态以后再调整
		CameraInfor cameraVideoRec = new CameraInfor(R.drawable.cameras_videorec_selector, GOODS_VIDEORECCAMERA,
				mContext.getResources().getString(R.string.model_video), "VideoRecCamera is VideoRecCamera", true);
		// Status is read for every item, including the video item, which may not be added to the
		// list below.
		setCameraStatus(cameraVideoRec);
		CameraInfor cameraFace = new CameraInfor(R.drawable.cameras_face_selector, GOODS_FACECAMERA,
				mContext.getResources().getString(R.string.capture_smile), "FaceCamera is FaceCamera", true);
		setCameraStatus(cameraFace);
		CameraInfor cameraParorama = new CameraInfor(R.drawable.cameras_panorama_selector, GOODS_PANORAMACAMERA,
				mContext.getResources().getString(R.string.capture_panorama), "ParoramaCamera is Parorama", true);
		setCameraStatus(cameraParorama);
		CameraInfor cameraDecolor = new CameraInfor(R.drawable.cameras_decolor_selector, GOODS_DECOLORCAMERA,
				mContext.getResources().getString(R.string.capture_decolor), "DecolorCamera is DecolorCamera", true);
		setCameraStatus(cameraDecolor);
		CameraInfor cameraTiltShift = new CameraInfor(R.drawable.cameras_tiltshift_selector, GOODS_TILTSHIFTCAMERA,
				mContext.getResources().getString(R.string.capture_tiltshift_f), "TiltShiftCamera is TiltShiftCamera",
				true);
		setCameraStatus(cameraTiltShift);
		// The video item is left out where Utils.notSupportVideoEffect returns true, so list
		// positions shift by one and cannot serve as fixed camera indexes.
		if (!Utils.notSupportVideoEffect())
			mCameraInforList.add(cameraVideoRec);
		mCameraInforList.add(cameraFace);
		mCameraInforList.add(cameraParorama);
		mCameraInforList.add(cameraDecolor);
		mCameraInforList.add(cameraTiltShift);
	}

	/**
	 * Rebuilds status and percent from the saved record for this camera name. The keys of the
	 * stored map are summed as downloaded length, and the value of the last entry iterated is
	 * taken as the file length.
	 */
	private void setCameraStatus(CameraInfor cameraParorama) {
		int downLenTotal = 0;
		int filelen = 0;
		Map<Integer, Integer> logdata = DataBaseManager.getInstance().getDownLen_Filelen(cameraParorama.getcameraname());
		if (logdata.size() > 0) {
			for (Map.Entry<Integer, Integer> entry : logdata.entrySet()) {
				downLenTotal += entry.getKey();
				filelen = entry.getValue();
			}
		}
		int progress = 0;
		// Example: entries 300→1000 and 200→1000 give downLenTotal 500, filelen 1000 and progress
		// (int)(100 × 0.5) = 50, and the check below then sets status 3.
		if (filelen > 0)
			progress = (int) ((float) 100 * (((float) downLenTotal / filelen)));
		// With no positive file length the item resets to status 0 at 0%. Otherwise a total equal
		// to the length means finished (2), a smaller positive total means partial (3), and zero
		// or a larger total falls back to 0 while keeping the computed percent.
		if (filelen > 0) {
			if (downLenTotal > 0 && downLenTotal < filelen) {
				cameraParorama.setDownloadStatus(3);
			} else if (downLenTotal > 0 && downLenTotal == filelen) {
				cameraParorama.setDownloadStatus(2);
			} else {
				cameraParorama.setDownloadStatus(0);
			}
			cameraParorama.setDownloadPercent(progress);
		} else {
			cameraParorama.setDownloadStatus(0);
			cameraParorama.setDownloadPercent(0);
		}
	}

	/**
	 * Rereads every listed item from the database; the adapter is not notified here, so rows show
	 * the new values only after the next redraw.
	 */
	public void setAllCameraStatus() {
		for (int i = 0; i < mCameraInforList.size(); i++) {
			setCameraStatus(mCameraInforList.get(i));
		}
	}

	public void setListView(ListView listView) {
		mListView = listView;
	}

	@Override
	public int getCount() {
		return mCameraInforList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCameraInforList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as IDs, so the IDs differ when the video item is absent.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int pos = position;
		HelpViewHolder holder;
		// Views are inflated and cached only when no recycled row is given; a recycled row brings
		// its holder through the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.mall_goods_cameras_item, parent, false);
			holder = new HelpViewHolder();
			holder.mImageCamera = (ImageView) convertView.findViewById(R.id.camera_iv);
			holder.mCameraTitle = (TextView) convertView.findViewById(R.id.title_tv);
			holder.mCameraDescpt = (TextView) convertView.findViewById(R.id.descrpt_tv);
			holder.mFree = (TextView) convertView.findViewById(R.id.free_tv);
			holder.mFreeRL = (RelativeLayout) convertView.findViewById(R.id.free_rl);
			holder.mProcessView = (ProcessView) convertView.findViewById(R.id.process_view);
			convertView.setTag(holder);
		} else {
			holder = (HelpViewHolder) convertView.getTag();
		}

		// Statuses 0 and 2 hide the progress bar; 1 and 3 show it with the stored percent, so a
		// partial download read from the database still shows its bar.
		if (mCameraInforList.get(position).getDownloadStatus() == 0
				|| mCameraInforList.get(position).getDownloadStatus() == 2) {
			holder.mProcessView.setVisibility(View.GONE);
			convertView.setBackgroundResource(R.drawable.cameras_item_bg_selecter);
		} else {
			holder.mProcessView.setVisibility(View.VISIBLE);
			holder.mProcessView.setColor(mContext.getResources().getColor(R.color.color_white),
					mContext.getResources().getColor(R.color.color_sky_blue));
			holder.mProcessView.setProgress(mCameraInforList.get(position).getDownloadPercent());
		}

		holder.mImageCamera.setImageResource(mCameraInforList.get(position).getResID());
		// The icon is enabled only for finished items.
		if (mCameraInforList.get(position).getDownloadStatus() != 2) {
			holder.mImageCamera.setEnabled(false);
		} else {
			holder.mImageCamera.setEnabled(true);
		}
		holder.mCameraTitle.setText(mCameraInforList.get(position).getTitle());
		holder.mCameraDescpt.setText(mCameraInforList.get(position).getdescription());
		// 如果正在下载，则禁用宝贝
		if (mCameraInforList.get(position).getDownloadStatus() == 1) {
			holder.mFreeRL.setEnabled(false);
			holder.mFree.setEnabled(false);
		} else {
			holder.mFreeRL.setEnabled(true);
			holder.mFree.setEnabled(true);
		}
		// 设置Text的背景色，是open还是free
		if (mCameraInforList.get(position).getDownloadStatus() == 2) {
			holder.mFree.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_fee_bg));
			holder.mFree.setText(R.string.open);
			holder.mFree.setTextColor(mContext.getResources().getColor(R.color.color_sky_blue));
		} else {
			holder.mFree.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_free_bg));
			// Every item is built with isFree true, so the price text appears only after
			// setFree(false).
			if (mCameraInforList.get(position).isFree()) {
				holder.mFree.setText(R.string.free);
			} else {
				holder.mFree.setText("$1.0");
			}
			if (mCameraInforList.get(position).getDownloadStatus() == 1) {
				holder.mFree.setTextColor(mContext.getResources().getColor(R.color.color_gray_light));
			} else {
				holder.mFree.setTextColor(mContext.getResources().getColor(R.color.color_orange));
			}
		}
		// A new listener is attached on every bind and captures this row's pos, so a recycled view
		// always acts on the item it currently shows.
		holder.mFreeRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A finished item opens. Any other status tries a download, and only when
				// downCamera returns true is the item marked 1 and the list redrawn, which
				// disables the button while the status stays 1.
				if (getCameraDownloadStatus(pos) == 2) {
					openCamera(pos);
				} else {
					if (downCamera(pos)) {// 仅当下载开始后才做处理
						mCameraInforList.get(pos).setDownloadStatus(1);
						notifyDataSetChanged();
					}
				}
			}

		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}

		});
		return convertView;
	}

	private int getCameraDownloadStatus(int pos) {
		return mCameraInforList.get(pos).getDownloadStatus();
	}

	/**
	 * Returns false only when no network is available, after showing a toast; in every other path
	 * it returns true, including when the package lookup throws and no task is queued.
	 */
	private boolean downCamera(int pos) {
		boolean bDownStart = true;
		if (NetworkUtility.isNetworkAvailable(mContext)) {
			final String cameraname = mCameraInforList.get(pos).getcameraname();
			if (Utils.isNeedDownload(cameraname)) {
				int versionCode = 0;
				try {
					versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
					// The URL is mCamerasHttpPath, then the app's versionCode, the CPU name and
					// the camera name plus ".zip", with File.separator between the parts; the file
					// lands in MediaFile.getCamerasPath().
					String httpPath = FileDownloaderManager.mCamerasHttpPath + versionCode + File.separator
							+ CpuFeatures.getCpuName() + File.separator + cameraname + ".zip";
					FileDownloaderManager.getSington().addTask(httpPath, cameraname, new File(MediaFile.getCamerasPath()));
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				// When no download is needed, a background thread sends 100 messages 50 ms apart,
				// about 5 seconds in all. Each message has what 1, arg1 0, arg2 equal to the step
				// and the camera name under "downname"; the hundredth has what 2 and arg2 100.
				new Thread(new Runnable() {
					@Override
					public void run() {
						for (int i = 1; i < 101; i++) {
							try {
								// An interrupt is only printed and the loop goes on, so all 100
								// messages are still sent.
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Message msg = new Message();
							msg.what = 1;
							msg.arg1 = 0;
							msg.arg2 = i;
							if (msg.arg2 == 100)
								msg.what = 2;
							msg.getData().putString("downname", cameraname);
							mOutHandler.sendMessage(msg);
						}
					}
				}).start();
				// A record is written at once, without waiting for the thread, with a one-entry
				// length map and a file length of 100.
				Map<Integer, Integer> downlenMap = new ConcurrentHashMap<Integer, Integer>();
				downlenMap.put(1, 100);
				DataBaseManager.getInstance().saveDowninfor(cameraname, "", downlenMap, 100L, System.currentTimeMillis());
			}
		} else {
			ToastController.showToast(mContext, mContext.getResources().getString(R.string.networkError),
					Toast.LENGTH_LONG);
			bDownStart = false;
		}
		return bDownStart;
	}

	/**
	 * On every open, cameras for which Utils.isNeedDownload is true have their zip extracted into
	 * a folder named after the camera. The matching capture_mode is then saved in shared
	 * preferences before CaptureActivity starts; a name that matches no constant does nothing.
	 */
	private void openCamera(int pos) {
		String cameraname = mCameraInforList.get(pos).getcameraname();
		if (Utils.isNeedDownload(cameraname)) {
			File zipFile = new File(MediaFile.getCamerasPath() + cameraname + ".zip");
			String folderPath = MediaFile.getCamerasPath() + cameraname + File.separator;
			ZipUtil.upZipFile(zipFile, folderPath);
		}
		if (cameraname.equals(GOODS_PANORAMACAMERA)) {
			SharedPrefsUtil.saveInt("capture_mode", 1);
			ActivityHelp.gotoActivity(mContext, CaptureActivity.class);
		} else if (cameraname.equals(GOODS_FACECAMERA)) {
			SharedPrefsUtil.saveInt("capture_mode", 7);
			ActivityHelp.gotoActivity(mContext, CaptureActivity.class);
		} else if (cameraname.equals(GOODS_VIDEORECCAMERA)) {
			SharedPrefsUtil.saveInt("capture_mode", 10);
			ActivityHelp.gotoActivity(mContext, CaptureActivity.class);
		} else if (cameraname.equals(GOODS_DECOLORCAMERA)) {
			SharedPrefsUtil.saveInt("capture_mode", 2);
			ActivityHelp.gotoActivity(mContext, CaptureActivity.class);
		} else if (cameraname.equals(GOODS_TILTSHIFTCAMERA)) {
			SharedPrefsUtil.saveInt("capture_mode", 5);
			ActivityHelp.gotoActivity(mContext, CaptureActivity.class);
		}
	}

	/**
	 * Finds the first item with this name, stores the percent, marks the item 1 below 100 or 2 at
	 * 100 and above, then patches only that row; an unknown name changes nothing.
	 */
	protected void notifyItem(String camera_name, int downpercent) {
		for (int i = 0; i < mCameraInforList.size(); i++) {
			String cameraname = mCameraInforList.get(i).getcameraname();
			if (cameraname.equals(camera_name)) {
				mCameraInforList.get(i).setDownloadPercent(downpercent);
				if (downpercent < 100) {
					mCameraInforList.get(i).setDownloadStatus(1);
				} else {
					mCameraInforList.get(i).setDownloadStatus(2);
				}
				// 更新第i项的View视图
				updateView(i);
				break;
			}
		}
	}

	/**
	 * Redraws one row in place instead of calling notifyDataSetChanged. The child index is the
	 * list position minus the first visible position; for example, position 3 with first visible 1
	 * gives child 2. A row scrolled off screen yields null and is skipped, but its data is already
	 * updated, so getView shows the new values when the row returns.
	 */
	private void updateView(int position) {
		int visiblePostion = mListView.getFirstVisiblePosition();
		View convertView = mListView.getChildAt(position - visiblePostion);
		if (convertView != null) {
			int percent = mCameraInforList.get(position).getDownloadPercent();
			HelpViewHolder holder = (HelpViewHolder) convertView.getTag();
			if (holder != null) {
				// Exactly 100 switches the row to the open look; any other value shows the
				// progress bar with the icon and button disabled and the label in light gray.
				if (percent == 100) {
					holder.mProcessView.setVisibility(View.GONE);
					holder.mImageCamera.setEnabled(true);
					holder.mFree.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_fee_bg));
					holder.mFreeRL.setEnabled(true);
					holder.mFree.setEnabled(true);
					holder.mFree.setText(R.string.open);
					holder.mFree.setTextColor(mContext.getResources().getColor(R.color.color_sky_blue));
				} else {
					holder.mProcessView.setProgress(percent);
					holder.mProcessView.invalidate();
					holder.mImageCamera.setEnabled(false);
					holder.mFreeRL.setEnabled(false);
					holder.mFree.setEnabled(false);
					holder.mFree.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_free_bg));
					if (mCameraInforList.get(position).isFree()) {
						holder.mFree.setText(R.string.free);
					} else {
						holder.mFree.setText("$1.0");
					}
					holder.mFree.setTextColor(mContext.getResources().getColor(R.color.color_gray_light));
				}
			}
		}
	}
}
