/*
 * Backs a gallery list whose flat item array mixes date title rows with image rows of up to four
 * thumbnails. getView builds a new title or thumbnail row view on every call. Selection is kept in
 * two MarkUtil bit sets: one indexed by global image position, one by title index. A title's mark
 * is refreshed when its row is drawn and toggles its whole group in groupSelectChange. Touches on
 * rows write their tag into a shared OnTouchPosition record. setListItems must run before rows are
 * drawn, and setThumbnailCache before any image row is drawn.
 */
package milero.activity.gallery;

import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import milero.activity.GalleryGridActivity;
import milero.activity.GalleryGridActivity.GalleryListImageItem;
import milero.activity.GalleryGridActivity.GalleryListTitleItem;
import milero.activity.R;

public class GalleryListAdapter extends BaseAdapter
{
	
	public static final int IMAGE_NUM_PER_LINE = 4;
	
	public static final int IMAGE_DEFAULT_IMAGE_MARGIN = 1;
	
	public static final int IMAGE_PARENT_LAYOUT_LEFT_PADDING_DP = 10;
	
	private ContextWrapper context;
	private Handler uiHandler;
	private LayoutInflater layoutInflater;
	private GalleryThumbnailCache thumbnailCache;
	/**
	 * Each entry is either a GalleryListTitleItem or a GalleryListImageItem. A title is expected
	 * to be followed by the image rows of its group.
	 */
	private Object[] listItems;
	
	private OnTouchPosition onTouchPostion;
	private SimpleDateFormat dateFormatter;
	private int imageLayoutLeftPadding;
	private int imageLayoutPaddingVertical;
	private int imageMarginHorizontal;
	private int imageMarginVertical;
	private int imageItemWidth;
	private int imageItemHeight;
	private int imageItemMargin;
	private MarkUtil thumbMarkUtil;
	private MarkUtil titleMarkUtil;
	private static final int DEFAULT_SELECTED_DRAWABLE_WIDTH_DP = 30;
	private static final int DEFAULT_SELECTED_DRAWABLE_HEIGHT_DP = 30;
	private static final int DEFAULT_SELECTED_DRAWABLE_MARGIN_DP = 2;
	private Drawable selectedDrawable;
	private boolean selectMode;
	
	public GalleryListAdapter(ContextWrapper context, Handler uiHandler)
	{
		super();
		this.context = context;
		this.uiHandler = uiHandler;
		
		this.layoutInflater = LayoutInflater.from(context);
		onTouchPostion = new OnTouchPosition(false, Integer.MIN_VALUE);
		dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		thumbMarkUtil = new MarkUtil();
		titleMarkUtil = new MarkUtil();
		
		measure();
		initDrawable(context);
	}
	
	/**
	 * Splits the screen width, minus 10dp padding on each side, into four equal square cells. For
	 * example, on a 1080px screen where 10dp is 30px: (1080 - 60) / 4 = 255px per thumbnail.
	 */
	private void measure()
	{
		
		imageMarginHorizontal = 0;
		imageMarginVertical = 0;
		imageLayoutLeftPadding = Utils.dpToPixel(IMAGE_PARENT_LAYOUT_LEFT_PADDING_DP);
		imageLayoutPaddingVertical =0;
		
		int maxWidthPerLine = Utils.getScreenWidth() - imageLayoutLeftPadding * 2;
		int width = maxWidthPerLine / GalleryListAdapter.IMAGE_NUM_PER_LINE;
		imageItemWidth = width - imageMarginHorizontal * 2;
		imageItemHeight = imageItemWidth;
		imageItemMargin = Utils.dpToPixel(IMAGE_DEFAULT_IMAGE_MARGIN);
	}
	
	/**
	 * Pins the check mark to the bottom-right corner of a thumbnail. With a 255px cell, a 90px
	 * mark and a 6px margin, the bounds are 159,159 to 249,249.
	 */
	private void initDrawable(ContextWrapper context)
	{
		int selectedDrawableWidth = Utils.dpToPixel(DEFAULT_SELECTED_DRAWABLE_WIDTH_DP);
		int selectedDrawableHeight = Utils.dpToPixel(DEFAULT_SELECTED_DRAWABLE_HEIGHT_DP);
		int selectedDrawableMargin = Utils.dpToPixel(DEFAULT_SELECTED_DRAWABLE_MARGIN_DP);
		
		selectedDrawable = context.getResources().getDrawable(R.drawable.edit_determine);
		selectedDrawable.setBounds(
				imageItemWidth - selectedDrawableWidth - selectedDrawableMargin,
				imageItemHeight - selectedDrawableHeight - selectedDrawableMargin,
				imageItemWidth - selectedDrawableMargin,
				imageItemHeight - selectedDrawableMargin);
	}
	
	/**
	 * Skips the refresh while a WHAT_REFRESH_LIST message is still queued on the UI handler, so
	 * the pending refresh does the redraw.
	 */
	@Override
	public void notifyDataSetChanged()
	{
		if (!this.uiHandler.hasMessages(GalleryGridActivity.WHAT_REFRESH_LIST))
			super.notifyDataSetChanged();
	}
	
	public void setThumbnailCache(GalleryThumbnailCache toNewThumbnailCache)
	{
		thumbnailCache = toNewThumbnailCache;
	}
	
	/**
	 * Resizes both selection sets to the new sizes. Marks at indices that exist in both sizes are
	 * kept.
	 */
	public void setListItems(Object[] toNewListItem, int thumbMarkSize, int titleMarkSize)
	{
		listItems = toNewListItem;
		thumbMarkUtil.setCount(thumbMarkSize);
		titleMarkUtil.setCount(titleMarkSize);
	}
	
	public boolean initialized()
	{
		return this.listItems != null;
	}
	
	public void destroy()
	{
		selectedDrawable = null;
		uiHandler = null;
	}
	
	public int getListNumColumns()
	{
		return GalleryListAdapter.IMAGE_NUM_PER_LINE;
	}
	
	public OnTouchPosition getOnTouchPostion()
	{
		return onTouchPostion;
	}
	
	public void clearOnTouchPostion()
	{
		onTouchPostion.setValue(false, Integer.MIN_VALUE);
	}
	
	@Override
	public int getCount()
	{
		return this.listItems != null ? this.listItems.length : 0;
	}
	
	@Override
	public Object getItem(int position)
	{
		return this.listItems != null && position >= 0 && position < this.listItems.length ? this.listItems[position] : null;
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		
		// A null result is returned for positions outside the array.
		View view;
		Object obj = getItem(position);
		if (obj == null)
		{
			view = null;
		}
		else if (obj instanceof GalleryListImageItem)
		{
			GalleryListImageItem imageItem = (GalleryListImageItem) obj;
			
			LinearLayout parentLayout = new LinearLayout(context);
			parentLayout.setPadding(imageLayoutLeftPadding, imageLayoutPaddingVertical,
					imageLayoutLeftPadding, imageLayoutPaddingVertical);
			// Image rows are tagged with the negated list position, while each thumbnail is tagged
			// with its global image position; title rows use the positive position.
			parentLayout.setTag(-position);
			
			String[] imgPaths = imageItem.imgPaths;
			if (imgPaths != null)
			{
				String paths;
				int imgPosition;
				for (int i = 0; i < imgPaths.length; i++)
				{
					paths = imgPaths[i];
					if (paths != null)
					{
						imgPosition = i + imageItem.firstImagePosition;
						
						ThumbnailView iv = new ThumbnailView(context, onTouchPostion, selectedDrawable);
						iv.setTag(imgPosition);
						
						// A thumbnail missing from the cache falls back to a placeholder drawable.
						Bitmap bmp = thumbnailCache.getThumbnail(paths);
						if (bmp != null)
						{
							iv.setImageBitmap(bmp);
							iv.setScaleType(ImageView.ScaleType.FIT_XY);
						}
						else
						{
							iv.setImageResource(R.drawable.gallery_pictures);
							iv.setScaleType(ImageView.ScaleType.FIT_XY);
						}
						
						iv.setPadding(imageItemMargin, imageItemMargin, imageItemMargin, imageItemMargin);
						iv.setChecked(thumbMarkUtil.getValue(imgPosition));
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageItemWidth, imageItemHeight);
						layoutParams.leftMargin = imageMarginHorizontal;
						layoutParams.rightMargin = imageMarginHorizontal;
						layoutParams.topMargin = imageMarginVertical;
						layoutParams.bottomMargin = imageMarginVertical;
						iv.setLayoutParams(layoutParams);
						parentLayout.addView(iv);
					}
				}
			}
			view = parentLayout;
		}
		else
		{
			GalleryListTitleItem titleItem = (GalleryListTitleItem) obj;
			GalleryListItemViewGroup listItemLayout = (GalleryListItemViewGroup) layoutInflater.inflate(R.layout.item_gallery_list, null);
			TextView timeText = (TextView) listItemLayout.findViewById(R.id.gallery_item_time);
			timeText.setText(getFormattedTime(titleItem.time));
			listItemLayout.findViewById(R.id.gallery_item_sel).setVisibility(selectMode ? View.VISIBLE : View.INVISIBLE);
			
			int currentImagePos;
			GalleryListImageItem currentImageItem;
			int selectedCount = 0;
			// Walks the image rows after the title, counting selected thumbnails. It stops once
			// imageCount images have been seen, the array ends, or a non-image item is reached.
			for (int i = 0, j = position + 1; i < titleItem.imageCount && j < listItems.length; j++)
			{
				currentImageItem = getItem(j) instanceof GalleryListImageItem ? (GalleryListImageItem) getItem(j) : null;
				if (currentImageItem == null)
					break;
				currentImagePos = currentImageItem.firstImagePosition;
				for (int k = 0; k < currentImageItem.imgIDs.length; k++, currentImagePos++, i++)
				{
					if (thumbMarkUtil.getValue(currentImagePos))
						selectedCount++;
				}
			}
			// The title counts as fully selected only when every image is marked. With an
			// imageCount of 0 both counts are 0, so the all-selected icon is chosen.
			titleMarkUtil.setValue(titleItem.titleIndex, selectedCount == titleItem.imageCount);
			((ImageView) listItemLayout.findViewById(R.id.gallery_item_sel)).setImageResource(
					selectedCount == titleItem.imageCount ?
							R.drawable.gallery_select_all :
							selectedCount == 0 ? R.drawable.gallery_select_none : R.drawable.gallery_select_some);
			listItemLayout.setTag(position);
			listItemLayout.setOnTouchPostionRecorder(onTouchPostion);
			view = listItemLayout;
		}
		return view;
	}
	
	private String getFormattedTime(long time)
	{
		return dateFormatter.format(new Date(time));
	}
	
	public boolean isSelectMode()
	{
		return selectMode;
	}
	
	public void setSelectMode(boolean isSelectMode)
	{
		selectMode = isSelectMode;
	}
	
	public void selectChange(int thumbIndex)
	{
		thumbMarkUtil.changeValue(thumbIndex);
	}
	
	public void clearAllSelect()
	{
		thumbMarkUtil.clear();
		titleMarkUtil.clear();
	}
	
	public void selectAll()
	{
		Object imgObj;
		GalleryListImageItem imgItem;
		int imgItemPosition;
		int i;
		
		int thumbCount = getCount();
		for (int positionID = 0; positionID < thumbCount; positionID++)
		{
			imgObj = getItem(positionID);
			if (!(imgObj instanceof GalleryListImageItem))
			{
				continue;
			}
			imgItem = (GalleryListImageItem) imgObj;
			imgItemPosition = imgItem.firstImagePosition;
			for (i = 0; i < imgItem.imgIDs.length; i++, imgItemPosition++)
			{
				thumbMarkUtil.setValue(imgItemPosition, true);
			}
		}
	}
	
	public void groupSelectChange(int groupPosition)
	{
		Object obj = getItem(groupPosition);
		if (!(obj instanceof GalleryListTitleItem))
		{
			return;
		}
		GalleryListTitleItem titleItem = (GalleryListTitleItem) obj;
		// Row count is the ceiling of imageCount / 4; for example, 9 images give 2 + 1 = 3 rows.
		int maxGroupCount =
				titleItem.imageCount / GalleryListAdapter.IMAGE_NUM_PER_LINE
						+ (titleItem.imageCount % GalleryListAdapter.IMAGE_NUM_PER_LINE == 0 ? 0 : 1);
		maxGroupCount = Math.min(maxGroupCount, getCount());
		// Toggles the group: if the title is currently marked, all its images are cleared,
		// otherwise all are marked.
		boolean newValue =
		titleMarkUtil.getValue(titleItem.titleIndex) ?
				false :
				true;


		for (int positionID = groupPosition + 1, go = 0; go < maxGroupCount; positionID++, go++)
		{
			Object imgObj = getItem(positionID);
			if (!(imgObj instanceof GalleryListImageItem))
				break;
			GalleryListImageItem imgItem = (GalleryListImageItem) imgObj;
			int imgItemPosition = imgItem.firstImagePosition;
			for (int i = 0; i < imgItem.imgIDs.length; i++, imgItemPosition++)
			{
				thumbMarkUtil.setValue(imgItemPosition, newValue);
			}
		}
		titleMarkUtil.setValue(titleItem.titleIndex, newValue);
	}
	
	/**
	 * Appends, in list order, the id and path of each marked image to the given lists without
	 * clearing them first. The two lists stay index-aligned.
	 */
	public void getSelected(List<Integer> idList, List<String> nameList)
	{
		Object imgObj;
		GalleryListImageItem imgItem;
		int imgItemPosition;
		
		int thumbCount = getCount();
		for (int positionID = 0; positionID < thumbCount; positionID++)
		{
			imgObj = getItem(positionID);
			if (!(imgObj instanceof GalleryListImageItem))
			{
				continue;
			}
			imgItem = (GalleryListImageItem) imgObj;
			imgItemPosition = imgItem.firstImagePosition;
			for (int i = 0; i < imgItem.imgIDs.length; i++, imgItemPosition++)
			{
				if (thumbMarkUtil.getValue(imgItemPosition))
				{
					idList.add(imgItem.imgIDs[i]);
					nameList.add(imgItem.imgPaths[i]);
				}
			}
		}
	}
	
	public ArrayList<String> getSelectedName()
	{
		ArrayList<String> ids = new ArrayList<String>();
		Object imgObj;
		GalleryListImageItem imgItem;
		int imgItemPosition;
		
		int thumbCount = getCount();
		for (int positionID = 0; positionID < thumbCount; positionID++)
		{
			imgObj = getItem(positionID);
			if (!(imgObj instanceof GalleryListImageItem))
			{
				continue;
			}
			imgItem = (GalleryListImageItem) imgObj;
			imgItemPosition = imgItem.firstImagePosition;
			for (int i = 0; i < imgItem.imgIDs.length; i++, imgItemPosition++)
			{
				if (thumbMarkUtil.getValue(imgItemPosition))
				{
					ids.add(imgItem.imgPaths[i]);
				}
			}
		}
		return ids;
	}
	
	public int getSelectedCount()
	{
		return thumbMarkUtil.trueCount();
	}
	
	/**
	 * Bit set with a running count of true entries. Indices outside the array are ignored on write
	 * and read as false.
	 */
	private static class MarkUtil
	{
		private boolean[] mark;
		private int trueCount;
		
		private void setCount(int count)
		{
			// Negative counts and unchanged sizes are ignored. trueCount is reset only when no
			// array existed before.
			if (count > -1 && (mark == null || mark.length != count))
			{
				boolean[] newMark = new boolean[count];
				if (mark != null)
				{
					System.arraycopy(
							mark, 0,
							newMark, 0,
							Math.min(mark.length, newMark.length)
							);
				}
				else
					trueCount = 0;
				mark = newMark;
			}
		}
		
		private void clear()
		{
			if (mark != null)
			{
				mark = new boolean[mark.length];
				trueCount = 0;
			}
		}
		
		private void changeValue(int index)
		{
			if (mark != null && index > -1 && index < mark.length)
			{
				mark[index] = !mark[index];
				if (mark[index])
					trueCount++;
				else
					trueCount--;
			}
		}
		
		private void setValue(int index, boolean newValue)
		{
			// Changes the count only when the value actually flips, so repeated calls with the
			// same value do not count twice.
			if (mark != null && index > -1 && index < mark.length && mark[index] != newValue)
			{
				mark[index] = newValue;
				if (mark[index])
					trueCount++;
				else
					trueCount--;
			}
		}
		
		private boolean getValue(int index)
		{
			return mark != null && index > -1 && index < mark.length ? mark[index] : false;
		}
		
		private int trueCount()
		{
			return trueCount;
		}
	}
	
	/**
	 * Mutable record shared by the adapter and its row views. Integer.MIN_VALUE means no position,
	 * and a null value is stored as that.
	 */
	public class OnTouchPosition
	{
		public int value;
		public boolean isImg;
		
		OnTouchPosition(boolean isImg, Integer value)
		{
			setValue(isImg, value);
		}
		
		public void setValue(boolean isImg, Integer newValue)
		{
			this.isImg = isImg;
			this.value = newValue == null ? Integer.MIN_VALUE : newValue;
		}
	}
	
	
}
