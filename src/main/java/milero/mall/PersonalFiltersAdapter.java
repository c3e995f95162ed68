/*
 * Shows the filters of one package as list rows, each with a demo image, a title and a button that
 * either downloads the filter's zip or opens the capture screen with it. Callers add rows through
 * addFilterInfor, which reads saved download progress from the database and decodes the demo image
 * into a bitmap slot at the same index. getView binds each row from its status code: 0 for none, 1
 * for queued or downloading, 2 for complete and 3 for partial. notifyItem lets download progress
 * update the matching on-screen row in place through updateView, which needs setListView to have
 * been called first.
 */
package milero.mall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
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
import com.evrilia.EffectHelper;
import com.ui.ProcessView;
import com.utils.BitmapHelper;
import com.utils.MediaFile;
import com.utils.NetworkUtility;
import com.utils.SharedPrefsUtil;
import com.utils.ToastController;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import milero.activity.ActivityHelp;
import milero.activity.CaptureActivity;
import milero.activity.R;
import milero.mall.download.FileDownloaderManager;

public class PersonalFiltersAdapter extends BaseAdapter {

	private Context mContext;
	private Handler mOutHandler;
	private int mPackageID;
	private LayoutInflater mInflater;
	private List<FilterInfor> mFilterInforList = new ArrayList<FilterInfor>();
	/**
	 * One entry per filter, at the same index as mFilterInforList. An entry may be null or cleared
	 * by the garbage collector, and getView decodes the image again in that case.
	 */
	private List<SoftReference<Bitmap>> mBitmapList = new ArrayList<SoftReference<Bitmap>>();
	/**
	 * Target directory handed to the downloader for every zip of this package.
	 */
	private File mPackageFilterDir;
	private String mPackageFiltersPicUrl;
	private ListView mListView;

	public PersonalFiltersAdapter(Context context, Handler handler,
			int packageid, String packageFiltersPicUrl) {
		this.mContext = context;
		this.mOutHandler = handler;
		mPackageID = packageid;
		mPackageFiltersPicUrl = packageFiltersPicUrl;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// mkdir creates only one level, so the package directory is created before its filter_
		// subdirectory.
		File f = new File(MediaFile.getFiltersPath() + mPackageID);
		if (!f.exists()) {
			f.mkdir();
		}
		mPackageFilterDir = new File(MediaFile.getFiltersPath() + mPackageID
				+ File.separator + "filter_" + mPackageID);
		if (!mPackageFilterDir.exists()) {
			mPackageFilterDir.mkdir();
		}
	}

	/**
	 * Cleared references and null slots give null from get(), and that null is passed straight to
	 * BitmapHelper.recycle.
	 */
	public void recyleBmps() {
		for (SoftReference<Bitmap> softReference : mBitmapList) {
			if (softReference != null) {
				BitmapHelper.recycle(softReference.get());
			}
		}
	}

	public void setListView(ListView lv) {
		mListView = lv;
	}

	/**
	 * Sums the map keys as downloaded lengths and takes the value of the last entry iterated as
	 * the file length. Example: {300→1000, 200→1000} gives a total of 500 and a file length of
	 * 1000, so progress is 50 and status is 3; a total of 1000 gives status 2 and progress 100. An
	 * empty map or a zero length yields status 0 and percent 0.
	 */
	private void setFilterStatus(FilterInfor fi) {
		Map<Integer, Integer> logdata = DataBaseManager.getInstance()
				.getDownLen_Filelen(fi.getFilterName());
		int downLenTotal = 0, filelen = 0;
		if (logdata.size() > 0) {
			for (Map.Entry<Integer, Integer> entry : logdata.entrySet()) {
				downLenTotal += entry.getKey();
				filelen = entry.getValue();
			}
		}
		if (filelen > 0) {
			// The float cast keeps integer division from truncating the ratio to 0 before it is
			// scaled to a percentage.
			int progress = (int) (((float) downLenTotal / filelen) * 100);
			if (downLenTotal > 0 && downLenTotal < filelen) {
				fi.setDownloadStatus(3);
			} else if (downLenTotal > 0 && downLenTotal == filelen) {
				fi.setDownloadStatus(2);
			} else {
				fi.setDownloadStatus(0);
			}
			fi.setDownloadPercent(progress);
		} else {
			fi.setDownloadStatus(0);
			fi.setDownloadPercent(0);
		}
	}

	/**
	 * Adds the info entry and the bitmap slot in the same call so both lists stay aligned by
	 * index. RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha.
	 */
	public void addFilterInfor(String filterName, String filterTitle) {
		String path = MediaFile.getFiltersPath() + mPackageID + File.separator
				+ "demo_" + mPackageID + File.separator + filterName + ".png";
		FilterInfor fi = new FilterInfor(filterName, filterTitle);
		setFilterStatus(fi);
		mFilterInforList.add(fi);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		try {
			Bitmap bmp = BitmapFactory.decodeFile(path, opts);
			mBitmapList.add(new SoftReference<Bitmap>(bmp));
		} catch (OutOfMemoryError e) {
			// A null slot is still added so later indexes keep matching their filters.
			mBitmapList.add(new SoftReference<Bitmap>(null));

		}
	}

	@Override
	public int getCount() {
		return mFilterInforList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mFilterInforList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The final copy lets the click listener capture the row position.
		final int pos = position;
		final HelpViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.mall_personal_filters_item,
					parent, false);
			holder = new HelpViewHolder();
			holder.mImageFilter = (ImageView) convertView
					.findViewById(R.id.filter_iv);
			holder.mFilterTitle = (TextView) convertView
					.findViewById(R.id.title_tv);
			holder.mOpen = (TextView) convertView.findViewById(R.id.open_tv);
			holder.mOpenRL = (RelativeLayout) convertView.findViewById(R.id.open_rl);
			holder.mProcessView = (ProcessView) convertView
					.findViewById(R.id.process_view);
			convertView.setTag(holder);
		} else {
			holder = (HelpViewHolder) convertView.getTag();
		}
		/*
		 * 显示demo图片的bitmap
		 */
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		try {
			// The soft reference may have been cleared under memory pressure, so the image is
			// decoded again from the demo path and the slot is replaced.
			Bitmap bmp = mBitmapList.get(pos).get();
			if (bmp == null) {
				String path = MediaFile.getFiltersPath() + mPackageID
						+ File.separator + "demo_" + mPackageID
						+ File.separator
						+ mFilterInforList.get(pos).getFilterName() + ".png";
				bmp = BitmapFactory.decodeFile(path, opts);
				mBitmapList.set(pos, new SoftReference<Bitmap>(bmp));
			}
			holder.mImageFilter.setImageBitmap(bmp);
		} catch (OutOfMemoryError e) {

		}

		holder.mFilterTitle.setText(mFilterInforList.get(pos).getFilterTitle());
		// Statuses 0 and 2 hide the progress view. Statuses 1 and 3 show it with the stored
		// percent.
		if (mFilterInforList.get(position).getDownloadStatus() == 0
				|| mFilterInforList.get(position).getDownloadStatus() == 2) {
			holder.mProcessView.setVisibility(View.GONE);
			convertView
					.setBackgroundResource(R.drawable.cameras_item_bg_selecter);
		} else {
			holder.mProcessView.setVisibility(View.VISIBLE);
			holder.mProcessView.setColor(mContext.getResources().getColor(
					R.color.color_white), mContext.getResources().getColor(
					R.color.color_sky_blue));
			holder.mProcessView.setProgress(mFilterInforList.get(position)
					.getDownloadPercent());
		}
		// Only status 1 disables the button, so a filter that is already queued cannot be queued a
		// second time.
		if(mFilterInforList.get(pos).getDownloadStatus() == 1){
			holder.mOpenRL.setEnabled(false);
			holder.mOpen.setEnabled(false);
		}else{
			holder.mOpenRL.setEnabled(true);
			holder.mOpen.setEnabled(true);
		}
		if (mFilterInforList.get(position).getDownloadStatus() == 2) {
			holder.mOpen.setBackgroundDrawable(mContext.getResources()
					.getDrawable(R.drawable.btn_fee_bg));
			holder.mOpen.setText(R.string.open);
			holder.mOpen.setTextColor(mContext.getResources().getColor(
					R.color.color_sky_blue));
		} else {
			holder.mOpen.setBackgroundDrawable(mContext.getResources()
					.getDrawable(R.drawable.btn_free_bg));
			holder.mOpen.setText(R.string.free);
			if(mFilterInforList.get(position).getDownloadStatus() == 1)
				holder.mOpen.setTextColor(mContext.getResources()
					.getColor(R.color.color_gray_light));
			else holder.mOpen.setTextColor(mContext.getResources()
					.getColor(R.color.color_orange));
		}
		// The listener is replaced on every bind and captures this binding's pos and holder. A
		// complete filter opens at once. Otherwise the row is marked status 1 and redrawn, but
		// only if the download was actually queued.
		holder.mOpenRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mFilterInforList.get(pos).getDownloadStatus() == 2) {
					openFilter(pos);
				} else if (downPackagefilter(pos)) {
					mFilterInforList.get(pos).setDownloadStatus(1);
					holder.mOpenRL.setEnabled(false);
					holder.mOpen.setEnabled(false);
					notifyDataSetChanged();
				}
			}
		});
		return convertView;
	}

	private void openFilter(int pos) {
		// Example: package 3 at position 2 gives effect id 4296 + 60 + 2 = 4358 and current type
		// 12003. Capture mode 0 is saved before CaptureActivity is launched.
		int effectid = 4296 + 20 * mPackageID + pos;
		SharedPrefsUtil.saveInt("effect_type_id",
				effectid);
		EffectHelper.setCurType(12000 + mPackageID);
		SharedPrefsUtil
				.saveInt("capture_mode", 0);
		ActivityHelp.gotoActivity(mContext, CaptureActivity.class);
	}
	
	/**
	 * Returns true only when a base URL exists and the network is up. The filter name and ".zip"
	 * are appended directly, so the base URL must already end with its separator. With no URL the
	 * method returns false without a message, and with no network it shows a toast.
	 */
	private boolean downPackagefilter(int pos) {
		if (mPackageFiltersPicUrl != null) {
			if (NetworkUtility.isNetworkAvailable(mContext)) {
				String httppath = mPackageFiltersPicUrl
						+ mFilterInforList.get(pos).getFilterName() + ".zip";
				FileDownloaderManager.getSington().addTask(httppath,
						mFilterInforList.get(pos).getFilterName(),
						mPackageFilterDir);
				return true;
			} else {
				ToastController.showToast(mContext, mContext.getResources().getString(R.string.networkError), Toast.LENGTH_LONG);
			}
		}
		return false;
	}

	/**
	 * Updates the first filter whose name matches. A percent below 100 means status 1, and 100 or
	 * more means status 2. updateView changes views, so calls must come from the UI thread.
	 */
	protected synchronized void notifyItem(String downname, int downpercent) {
		for (int i = 0; i < mFilterInforList.size(); i++) {
			String name = mFilterInforList.get(i).getFilterName();
			if (downname.equals(name)) {
				mFilterInforList.get(i).setDownloadPercent(downpercent);
				if (downpercent < 100)
					mFilterInforList.get(i).setDownloadStatus(1);
				else
					mFilterInforList.get(i).setDownloadStatus(2);
				updateView(i);
				break;
			}
		}
	}

	/**
	 * Converts the adapter position into a child index by subtracting the first visible position.
	 * Example: with first visible 5, position 7 maps to child 2. Off-screen rows return null and
	 * are skipped, and their new state is applied when getView next binds them.
	 */
	private void updateView(int position) {
		int visiblePostion = mListView.getFirstVisiblePosition();
		View convertView = mListView.getChildAt(position - visiblePostion);
		if (convertView != null) {
			int percent = mFilterInforList.get(position).getDownloadPercent();
			HelpViewHolder holder = (HelpViewHolder) convertView.getTag();
			if (holder != null) {
				if (percent == 100) {
					holder.mProcessView.setVisibility(View.GONE);
					holder.mOpen.setText(R.string.open);
					holder.mOpenRL.setEnabled(true);
					holder.mOpen.setEnabled(true);
					holder.mOpen.setBackgroundDrawable(mContext.getResources()
							.getDrawable(R.drawable.btn_fee_bg));
					holder.mOpen.setTextColor(mContext.getResources().getColor(
							R.color.color_sky_blue));
				} else {
					holder.mProcessView.setProgress(percent);
					holder.mProcessView.invalidate();
					holder.mOpen.setText(R.string.free);
					holder.mOpenRL.setEnabled(false);
					holder.mOpen.setEnabled(false);
					holder.mOpen.setBackgroundDrawable(mContext.getResources()
							.getDrawable(R.drawable.btn_free_bg));
					holder.mOpen.setTextColor(mContext.getResources().getColor(
							R.color.color_gray_light));
				}
			}
		}
	}

	/**
	 * The status and percent start at 0 and are set by setFilterStatus, the click listener and
	 * notifyItem.
	 */
	private class FilterInfor {

		private String mFilterName;
		private String mFilterTitle;
		private int mDownloadStatus;
		private int mDownloadPercent;

		public FilterInfor(String filterName, String filterTitle) {
			this.mFilterName = filterName;
			this.mFilterTitle = filterTitle;
		}

		public String getFilterName() {
			return mFilterName;
		}

		public void setFilterName(String filterName) {
			this.mFilterName = filterName;
		}

		public String getFilterTitle() {
			return mFilterTitle;
		}

		public void setFilterTitle(String filterTitle) {
			this.mFilterTitle = filterTitle;
		}

		public int getDownloadStatus() {
			return mDownloadStatus;
		}

		public void setDownloadStatus(int downloadstatus) {
			mDownloadStatus = downloadstatus;
		}

		public int getDownloadPercent() {
			return mDownloadPercent;
		}

		public void setDownloadPercent(int downloadPercent) {
			mDownloadPercent = downloadPercent;
		}

	}

	/**
	 * Stored in each row's tag so recycled rows skip the findViewById lookups.
	 */
	static class HelpViewHolder {
		RelativeLayout mOpenRL;
		ImageView mImageFilter;
		TextView mFilterTitle;
		ProcessView mProcessView;
		TextView mOpen;
	}

}
