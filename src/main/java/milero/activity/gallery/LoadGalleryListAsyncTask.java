/*
 * Builds the flat item list for the gallery grid from an ordered collection of IContent items.
 * onPreExecute reads the column count and storage state on the UI thread. doInBackground then
 * groups items by calendar day into title items, each followed by image rows of at most that many
 * columns. onPostExecute hands the list to the adapter, toggles the empty view and starts
 * thumbnail loading for the visible rows. When file checking is requested, items whose source is
 * missing go into the dirty lists that callers read through the getters.
 */
package milero.activity.gallery;

import android.os.AsyncTask;
import android.view.View;

import com.database.IContent;
import com.utils.BitmapHelper;
import com.utils.FileHelper;
import com.utils.ThumbnailManager;
import com.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import milero.activity.GalleryGridActivity;
import milero.activity.R;

/**
 * 异步整理图片列表、检查图片是否存在以及删除无效的缩略图等
 */
public class LoadGalleryListAsyncTask extends AsyncTask<Object, Integer, Boolean> {
	private int imgPerLine;
	private boolean sdCardExist;
	private boolean stop;
	private Collection<?> contents;

	private boolean checkFile;
	private List<Integer> dirtyImageIDList;// 不存在的图片的ID列表
	private List<String> dirtyImagePathList;// 不存在的图片的路径列表

	/**
	 * Counts of images placed in groups and of groups built; reset at the start of each run.
	 */
	private int totalImgCount;
	private int totalGroupCount;

	private List<Object> listItemList;
	private GalleryGridActivity galleryGridActivity;
	private GalleryListAdapter listAdapter;

	public LoadGalleryListAsyncTask(GalleryGridActivity activity) {
		this.galleryGridActivity = activity;
		this.listAdapter = activity.listAdapter;
	}

	@Override
	protected void onPreExecute() {
		imgPerLine = listAdapter.getListNumColumns();
		sdCardExist = this.galleryGridActivity.hasStorageSpace();
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		stop = false;
		totalImgCount = 0;
		totalGroupCount = 0;

		// params[0] holds the items in display order and params[1] a Boolean telling whether to
		// check files on disk; the dirty lists are reused across runs and filled only when
		// checking.
		contents = (Collection<?>) params[0];
		checkFile = (Boolean) params[1];
		if (checkFile) {
			if (dirtyImageIDList == null) {
				dirtyImageIDList = new ArrayList<Integer>();
			} else {
				dirtyImageIDList.clear();
			}

			if (dirtyImagePathList == null) {
				dirtyImagePathList = new ArrayList<String>();
			} else {
				dirtyImagePathList.clear();
			}

		}

		return doTask();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// False when storage is missing or the task was cancelled, and then the adapter keeps its
		// old items.
		if (result) {
			listAdapter.setListItems(listItemList.toArray(new Object[listItemList.size()]), totalImgCount, totalGroupCount);
			listAdapter.notifyDataSetChanged();

			galleryGridActivity.hideProgessBar();
			galleryGridActivity.totalImageCount = totalImgCount;
			if (totalImgCount <= 0) {
				galleryGridActivity.setNoneText();
				galleryGridActivity.findViewById(R.id.layout_none).setVisibility(View.VISIBLE);
			} else {
				galleryGridActivity.findViewById(R.id.layout_none).setVisibility(View.GONE);

				int first = galleryGridActivity.gallery_list.getFirstVisiblePosition();
				// 屏幕高度除以缩略图高度
				int maxVisibleLineCount = Utils.getScreenHeight() / ThumbnailManager.THUMBNAIL_DEFALUT_HEIGHT;
				// Integer division, so a partly visible last row is not counted; loading starts at
				// the first visible row.
				galleryGridActivity.loadThumbnail(first, maxVisibleLineCount);

			}
		}
	}

	@Override
	protected void onCancelled() {
		stop = true;
		super.onCancelled();
	}

	public List<Integer> getDirtyImageIDList() {
		return dirtyImageIDList;
	}

	public List<String> getDirtyImagePathList() {
		return dirtyImagePathList;
	}

	/**
	 * A day change is only noticed between neighbours, so items must arrive sorted by time for
	 * each day to form one group; e.g. dates Mon, Mon, Tue at indexes 0 to 2 emit the Mon group
	 * with startPosition 0, and the next group starts at 2.
	 */
	private boolean doTask() {
		listItemList = new LinkedList<Object>();

		if (!sdCardExist) {
			return false;
		}
		long lastDate = -1;// 上一张图片的拍摄日期
		int startPosition = 0;// 图片起始位置
		// Index into contents that also counts skipped and missing items, so group start positions
		// refer to that collection.
		int i = 0;
		ArrayList<File> outOfDateThumbnails = new ArrayList<File>(0);
		ArrayList<IContent> dayContents = new ArrayList<IContent>();
		long startTime = System.currentTimeMillis();
		for (Object obj : contents) {

			// Cancellation is polled once per item.
			stop = isCancelled();
			if (stop) {
				break;
			}

			if (obj instanceof IContent) {
				IContent item = (IContent) obj;
				if (item == null || item.getImagePath() == null) {
					i++;
					continue;
				}

				String imagePath = item.getImagePath();

				File file = null;
				if (checkFile) {
					file = new File(imagePath);
				}

				// A missing source is recorded as dirty and left out of the list and totals, and
				// its thumbnail file is queued for deletion.
				if (checkFile && (!file.exists())) {
					// 源图片不存在
					if (sdCardExist) {
						dirtyImageIDList.add(item.getID());
						dirtyImagePathList.add(imagePath);
						// 对应的缩略图需要删除
						String thumbpath = ThumbnailManager.getThumbnailFilePath(imagePath);
						File thumbFile = new File(thumbpath);
						outOfDateThumbnails.add(thumbFile);
					}
				} else {
					// 缩略图应有路径
					String thumbpath = ThumbnailManager.getThumbnailFilePath(imagePath);
					if (checkFile) {
						File thumbFile = new File(thumbpath);
						// 修改或删除过期对应的缩略图
						if (thumbFile.exists()) {
							// 若原图像修改过，缩略图也需要重新生成
							long fileTime = file.lastModified();
							long thumbnailTime = thumbFile.lastModified();

							// A thumbnail older than its source is deleted so a new one gets
							// built; a zero time means the time was unavailable and is skipped.
							if (thumbnailTime > 0 && fileTime > thumbnailTime) {
								outOfDateThumbnails.add(thumbFile);
							}
						}
					}

					// 判断日期是否改变，重新分组
					if (lastDate > 0 && !isSameDay(lastDate, item.getModifyTime())) {
						// Reached only on a day change after the first item, since lastDate starts
						// at -1.
						if (!dayContents.isEmpty()) {// 生成上一组数据
							addToList(lastDate, dayContents, startPosition);
							dayContents.clear();
							startPosition = i;
						}
					}

					dayContents.add(item);
					lastDate = item.getModifyTime();
					totalImgCount++;
				}
			}
			i++;
		}

		// Emits the last group even after a cancel, but the false return keeps onPostExecute from
		// using the list.
		if (!dayContents.isEmpty()) {
			addToList(lastDate, dayContents, startPosition);
			dayContents.clear();
		}

		if (stop) {
			return false;
		}

		// Deletion happens only after a full, uncancelled pass.
		if (checkFile) {
			// 删除多余的缓存缩略图
			for (File file : outOfDateThumbnails) {
				FileHelper.delete(file);
			}

		}

		return true;
	}

	/**
	 * 将数据加入到大列表中
	 * 
	 * @param date
	 *            组日期
	 * @param contents
	 *            组内容
	 * @param startPosition
	 *            组内第一个元素在总体内容中的index
	 */
	private void addToList(long date, List<IContent> contents, int startPosition) {
		// 添加组标题
		GalleryGridActivity.GalleryListTitleItem titleitem = new GalleryGridActivity.GalleryListTitleItem(date,
				contents.size(), totalGroupCount++);
		// The title takes the current group count as its index and increments it; each image row
		// of the group carries that index.
		listItemList.add(titleitem);

		// 添加图片
		ArrayList<Integer> tmp = new ArrayList<Integer>(imgPerLine);// imgPerLine
																	// Id
		ArrayList<String> tmpStr = new ArrayList<String>(imgPerLine);// imgPerLine
																		// Path
		ArrayList<Boolean> tmpMode = new ArrayList<Boolean>(imgPerLine);

		// Example: 7 items with imgPerLine 3 and startPosition 10 give rows starting at 10, 13 and
		// 16 holding 3, 3 and 1 items.
		for (IContent item : contents) {
			tmp.add(item.getID());
			tmpStr.add(item.getImagePath());// Path

			// Unknown dimensions are read from the image file and stored back on the item; if that
			// fails they stay unknown and the mode below is false.
			if ((item.getWidth() <= 0) || (item.getHeight() <= 0)) {
				BitmapHelper.Size orgImageSize = BitmapHelper.getImageSize(item.getImagePath());
				if (orgImageSize != null){
					item.setWidth(orgImageSize.width);
					item.setHeight(orgImageSize.height);
				}
			}
			
			// True when the known size is smaller than the default thumbnail in either dimension.
			boolean bMode = false;
			if ((item.getWidth() > 0) && (item.getHeight() > 0)
					&& ((item.getHeight() < ThumbnailManager.THUMBNAIL_DEFALUT_HEIGHT)
							|| (item.getWidth() < ThumbnailManager.THUMBNAIL_DEFALUT_WIDTH))) {
				bMode = true;
			}
			tmpMode.add(bMode);

			if (tmp.size() == imgPerLine) {
				listItemList.add(new GalleryGridActivity.GalleryListImageItem(titleitem.titleIndex,
						tmp.toArray(new Integer[tmp.size()]), tmpStr.toArray(new String[tmpStr.size()]), tmpMode,
						startPosition));
				tmp.clear();
				tmpStr.clear();
				tmpMode.clear();

				startPosition += imgPerLine;
			}
		}
		if (!tmp.isEmpty()) {
			listItemList.add(new GalleryGridActivity.GalleryListImageItem(titleitem.titleIndex,
					tmp.toArray(new Integer[tmp.size()]), tmpStr.toArray(new String[tmpStr.size()]), tmpMode,
					startPosition));
			tmp.clear();
			tmpStr.clear();
			tmpMode.clear();
		}
	}

	/**
	 * Compares year, month and day of month in the default time zone, so two times on either side
	 * of local midnight are different days.
	 */
	private static boolean isSameDay(long day1, long day2) {
		final Calendar c1 = Calendar.getInstance();
		final Calendar c2 = Calendar.getInstance();
		c1.setTimeInMillis(day1);
		c2.setTimeInMillis(day2);
		return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) && (c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH))
				&& (c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH));
	}
}
