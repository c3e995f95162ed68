/*
 * Feeds a three-column photo grid whose items are grouped under sticky date headers, and fills
 * cells with thumbnails decoded off the UI thread. setCurrentList must be called first: it stores
 * the PhotoData list, counts photos per dayTime and builds loadImageList, a copy of the paths
 * padded with nulls for header rows and row-end gaps. getView and getHeaderView bind cells and
 * headers from that list and those counts. The scroll callbacks record the visible range and start
 * BitmapWorkerTask jobs for the non-null paths in it; finished tasks put bitmaps in a memory cache
 * keyed by path and into whichever cell view is tagged with that path. Selection state lives on
 * each PhotoData and is read back by the header icon, the count methods and the delete methods.
 */
package milero.activity.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import androidx.collection.LruCache;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.utils.BitmapHelper;
import com.utils.MediaFile;
import com.utils.Utils;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import milero.activity.R;

/**
 * One object serves as item adapter, header source and scroll listener; thumbnail loading only
 * starts once onScroll reaches it.
 */
public class AlbumListAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter,
        AbsListView.OnScrollListener {
    /**
     * Holds the views of one inflated album_head_item header, so a recycled header skips the
     * findViewById calls.
     */
    protected class HeaderViewHolder {
        public TextView head_time;
        public ImageView head_album_img;
        public TextView head_day_time;
        public TextView head_time_week;
        public TextView head_time_count;
    }

    protected class ViewHolder {
        public ImageView album_body_img;
        public ImageView album_body_select;
    }

    /**
     * Tag of each cell built in getView: the checkable thumbnail and the centered play icon shown
     * for video files.
     */
    public class Holder {
        public CheckableImageView imgView;
        public ImageView playView;
    }

    private Context context;
    private GridView photoView;
    /**
     * Photos in display order; getCount, getItem and the header ids all index into it, and each
     * entry's select flag is the selection state.
     */
    private List<PhotoData> currentList;
    /**
     * Paths laid out by grid cell, with three nulls for each header row and nulls filling each
     * group's last row; loadBitmaps indexes it with the first visible position and count from
     * onScroll and never loads the null entries.
     */
    private List<String> loadImageList;

    /**
     * The same pattern formats the header tags and parses them back in setDayTimeSelected, so the
     * two stay compatible.
     */
    private SimpleDateFormat dateFormatter;

    private LayoutInflater layoutInflater;

    private Bitmap defaultIcon;
    /**
     * Weekday names from DateFormatSymbols; entry 0 is empty and entries 1 to 7 line up with
     * Calendar.SUNDAY to SATURDAY, so getWeek indexes it with DAY_OF_WEEK unchanged.
     */
    private String[] dayList;

    /**
     * Tasks started by loadBitmaps; onPostExecute removes a finished task and cancelAllTasks
     * cancels every task still in it.
     */
    private Set<BitmapWorkerTask> taskCollection;
    private LruCache<String, Bitmap> mMemoryCache;
    private int imageLayoutLeftPadding;
    private int imageItemWidth;
    private int imageItemHeight;
    /**
     * Raw pixels, not dp, used as left padding of the header texts.
     */
    private int imageHeadPadding; 
    public final static int IMAGE_SPACE_WIDTH = 5;
    public final static int IMAGE_PARENT_LAYOUT_LEFT_PADDING_DP = 0;
    public final static int IMAGE_NUM_PER_LINE = 3;
    /**
     * Distinct dayTime values in order of first appearance in currentList.
     */
    private ArrayList<Long> dayTimeList;
    /**
     * Photo count per dayTime; read by the header count text, the select-all check and the header
     * select icon.
     */
    private Map<Long, Integer> dayTimeMapCount;
    /**
     * Last values seen by onScroll, reused by onScrollStateChanged, which receives no positions of
     * its own.
     */
    private int firstItem;
    private int visibleCount;
    private int totalCount;
    /**
     * Set by setCurrentList and cleared after the first onScroll that reports visible items, so
     * each new list gets one initial load.
     */
    private boolean mIsFirstEnter;
    private boolean isSelectMode = false;
    private Drawable selectedDrawable;
    //绘制勾号的相关参数
    private static final int DEFAULT_SELECTED_DRAWABLE_WIDTH_DP = 30;
    private static final int DEFAULT_SELECTED_DRAWABLE_HEIGHT_DP = 30;
    private static final int DEFAULT_SELECTED_DRAWABLE_MARGIN_DP = 2;
    
    public final static int IMAGE_DEFAULT_IMAGE_MARGIN = 1;

    public AlbumListAdapter(Context context, GridView photoView) {
        this.context = context;
        this.photoView = photoView;
        this.layoutInflater = LayoutInflater.from(context);
        this.dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        // Placeholder shown in any cell whose thumbnail is not cached yet.
        this.defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.album_photo_bg);
        // 实例化存放任务的集合
        taskCollection = new HashSet<BitmapWorkerTask>();
        // 获取应用程序最大内存
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // 设置图片缓存大小为程序最大可用内存的1/8
        int cacheSize = maxMemory / 8;
        // Capacity is in bytes because sizeOf returns rowBytes times height; with a 256 MB heap
        // limit the cache holds 32 MB, about 66 square ARGB_8888 thumbnails of 356 px at 356*4*356
        // = 506,944 bytes each.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
        DateFormatSymbols dfs = new DateFormatSymbols();
        dayList = dfs.getWeekdays();
        
        //初始化背景和选中框多图
        initDrawable();
        photoView.setNumColumns(IMAGE_NUM_PER_LINE);
        photoView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        photoView.setColumnWidth(imageItemWidth);
        photoView.setHorizontalSpacing(IMAGE_SPACE_WIDTH);
        photoView.setVerticalSpacing(IMAGE_SPACE_WIDTH);
    }

    /**
     * 计算每个Cell的尺寸
     */
    private void initDrawable() {        
        //图片宽度尺寸
        imageLayoutLeftPadding = Utils.dpToPixel(IMAGE_PARENT_LAYOUT_LEFT_PADDING_DP);//图片最左端屏幕边界间距，单位为象素
        imageHeadPadding = 7;//时间文本的间距
        // Example: a 1080 px screen with zero padding leaves 1080 - 0 - 5*2 = 1070 px, and integer
        // division gives 356 px cells; the 2 px remainder is left to the grid's stretch mode.
        int maxWidthPerLine = Utils.getScreenWidth() - imageLayoutLeftPadding * 2 - (IMAGE_SPACE_WIDTH * (IMAGE_NUM_PER_LINE - 1));//为扣除空余后的每行最大可用显示区域
        imageItemWidth = maxWidthPerLine / IMAGE_NUM_PER_LINE;
        // Cells are square.
        imageItemHeight = imageItemWidth;
        int selectedDrawableWidth = Utils.dpToPixel(DEFAULT_SELECTED_DRAWABLE_WIDTH_DP);
        int selectedDrawableHeight = Utils.dpToPixel(DEFAULT_SELECTED_DRAWABLE_HEIGHT_DP);
        int selectedDrawableMargin = Utils.dpToPixel(DEFAULT_SELECTED_DRAWABLE_MARGIN_DP);
        
        //获取勾号的Drawable对象
        selectedDrawable = context.getResources().getDrawable(
                R.drawable.edit_determine);
        // Pins the check mark to the cell's bottom-right corner: if dpToPixel gives 90 for 30 and
        // 6 for 2, a 356 px cell gets bounds 260,260 to 350,350.
        selectedDrawable.setBounds(imageItemWidth - selectedDrawableWidth - selectedDrawableMargin,
                imageItemHeight - selectedDrawableHeight - selectedDrawableMargin,
                imageItemWidth - selectedDrawableMargin,
                imageItemHeight - selectedDrawableMargin);
    }
    
    /**
     * 每个Cell的尺寸
     * @return 返回默认的图片尺寸，单位为像素
     */
    public int getItemWidth(){
        return imageItemWidth;
    }

    /**
     * Rebuilds every piece of per-list state that the scroll and header methods read. Grouping
     * assumes each day's photos are contiguous in currentList, since paths are copied in list
     * order and padding is inserted by a running count.
     */
    public void setCurrentList(List<PhotoData> currentList) {
        mIsFirstEnter = true;
        loadImageList  = new ArrayList<String>();//需要开启线程加载的文件列表
        dayTimeList    = new ArrayList<Long>();//档案不同dayTime列表
      
        this.currentList = currentList;
        dayTimeMapCount = new TreeMap<Long, Integer>();//不同dayTime下面对应的数目
        if(currentList != null) {
            int i = 0,j = 0;
            // First pass copies paths and counts photos per day.
            for(i = 0; i < this.currentList.size(); i++){
                //添加显示图片列表地址
                loadImageList.add(this.currentList.get(i).getImagePath());
                //构建不同dayTime下面对应的数目
                int dayCount = 0;
                long dayTime = this.currentList.get(i).getDayTime();
                if(!dayTimeList.contains(dayTime)){
                    dayTimeList.add(dayTime);
                }
                if(dayTimeMapCount.containsKey(dayTime)){
                    dayCount = dayTimeMapCount.get(dayTime);
                }
                dayCount ++;
                dayTimeMapCount.put(dayTime, dayCount);
            }
                        
            //加载图片路径构造
            int count = 0;
            // Second pass inserts a header row before each group and blank cells after it. Trace
            // with days A (4 photos) and B (2): after A's header the list is 3 nulls, A1..A4, B1,
            // B2; count becomes 0+4+3 = 7, two blanks go in at 7 and count is 9, where B's header
            // goes; B then gets one blank at 14, for 15 cells in 5 rows.
            for(i = 0; i < dayTimeList.size(); i++){
                //header插入相应位置
                addHeadImageLoad(count,loadImageList);
                //每组日期之间补充空白
                Long date = dayTimeList.get(i);
                int blankCount = IMAGE_NUM_PER_LINE - dayTimeMapCount.get(date) % IMAGE_NUM_PER_LINE;                
                // A group that already fills its last row needs no blanks; without this a group of
                // 3 would get 3 blanks.
                blankCount =  dayTimeMapCount.get(date) % IMAGE_NUM_PER_LINE == 0 ? 0 : blankCount;
                // count now points just past this group's photos, counting the header row inserted
                // above them.
                count += dayTimeMapCount.get(date) + IMAGE_NUM_PER_LINE;
                
                //图片插入相应位置
                List<String> tempList = new ArrayList<String>(blankCount);
                if(blankCount > 0){
                    for (j = 0; j < blankCount; j++) {
                        tempList.add(null);
                    }
                    loadImageList.addAll(count,tempList);
                }
                count += blankCount;
                tempList.clear();
            }  
        }     
    }
    
    /**
     * 添加一个日期的表头
     * @param position
     * @param loadImageList
     */
    private void addHeadImageLoad(int position,List<String> loadImageList) {
        // A header row occupies a full line of IMAGE_NUM_PER_LINE null cells.
        List<String> tempList = new ArrayList<String>(IMAGE_NUM_PER_LINE + 1);
        for (int j = 0; j < IMAGE_NUM_PER_LINE; j++) {
            tempList.add(null);
        }
        loadImageList.addAll(position,tempList);
        tempList.clear();
    }    

    /**
     * Linear scan of the whole list, run for each header bound in select mode.
     */
    public int getDayTimeSelectedCount(long dayTime) {
        int count = 0;
        if(currentList != null) {
            for (int i = 0; i < currentList.size(); i++) {
                PhotoData photoData = currentList.get(i);
                if (photoData.getDayTime() == dayTime) {
                    if (photoData.isSelect()) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Toggles a whole day: if every photo of that day is selected they are all deselected,
     * otherwise all become selected. time must be yyyy-MM-dd, as stored in head_time's tag, and
     * the parsed midnight in the default time zone must equal the stored dayTime values exactly; a
     * malformed string is only logged.
     */
    public void setDayTimeSelected(String time) {
        try {
            Date date = dateFormatter.parse(time);
            int count = getDayTimeSelectedCount(date.getTime());
            boolean isSelect = true;
            // Full selection of the day means the toggle deselects.
            if (count == dayTimeMapCount.get(date.getTime())) {
                isSelect = false;
            }
            if(currentList != null) {
                for (int i = 0; i < currentList.size(); i++) {
                    PhotoData photoData = currentList.get(i);
                    if (photoData.getDayTime() == date.getTime()) {
                        photoData.setSelect(isSelect);
                    }
                }
            }
        } catch (ParseException e) {

            e.printStackTrace();
        }

    }

    public boolean isSelectMode() {
        return isSelectMode;
    }

    public void setSelectMode(boolean isSelectMode) {
        this.isSelectMode = isSelectMode;
    }

    public int getSelectedCount() {
        int count = 0;
        if(currentList != null) {
            for (int i = 0; i < currentList.size(); i++) {
                PhotoData photoData = currentList.get(i);
                if (photoData.isSelect()) {
                    count++;
                }
            }
        }
        return count;
    }

    public void clearAllSelect() {
        if(currentList != null) {
            for (int i = 0; i < currentList.size(); i++) {
                PhotoData photoData = currentList.get(i);
                photoData.setSelect(false);
            }
        }
    }

    public void selectAll() {
        if(currentList != null) {
            for (int i = 0; i < currentList.size(); i++) {
                PhotoData photoData = currentList.get(i);
                photoData.setSelect(true);
            }
        }
    }

    public ArrayList<String> getImagePathList() {

        ArrayList<String> pathList = new ArrayList<String>();
        if(currentList != null) {
            for (int i = 0; i < currentList.size(); i++) {
                PhotoData photoData = currentList.get(i);
                pathList.add(photoData.getImagePath());
            }
        }
        return pathList;
    }

    public ArrayList<String> getSelectedPath() {
        ArrayList<String> pathList = new ArrayList<String>();
        if(currentList != null) {
            for (int i = 0; i < currentList.size(); i++) {
                PhotoData photoData = currentList.get(i);
                if (photoData.isSelect()) {
                    pathList.add(photoData.getImagePath());
                }
            }
        }
        return pathList;
    }

    public ArrayList<PhotoData> getSelectedList() {
        ArrayList<PhotoData> pathList = new ArrayList<PhotoData>();
        if(currentList != null) {
            for (int i = 0; i < currentList.size(); i++) {
                PhotoData photoData = currentList.get(i);
                if (photoData.isSelect()) {
                    pathList.add(photoData);
                }
            }
        }
        return pathList;
    }

    /**
     * Removes the given photo only if it is marked selected.
     */
    public synchronized void deleteSelectedData(PhotoData photoData) {
        if(currentList != null) {
            if (photoData.isSelect()) {
                currentList.remove(photoData);
            }
        }
    }

    /**
     * Removes every selected photo; iterating over a copy lets currentList shrink without
     * disturbing the loop index.
     */
    public void delectSelectedPath() {
        if(currentList != null) {
            List<PhotoData> myList = new ArrayList<PhotoData>(currentList);

            for (int i = myList.size() - 1; i >= 0; i--) {
                PhotoData photoData = myList.get(i);
                if (photoData.isSelect()) {
                    currentList.remove(photoData);
                }
            }
            myList.clear();
        }
    }

    /**
     * Flips one photo's flag; positions outside the list are ignored.
     */
    public void selectChange(int position) {
        if(currentList != null && currentList.size() > position && position > -1) {
            this.currentList.get(position).setSelect(!currentList.get(position).isSelect());
        }
    }

    @Override
    public int getCount() {
        return currentList != null ? currentList.size() : 0;
    }

    /**
     * Returns null past the end of the list or when no list is set.
     */
    public PhotoData getCurrentPositionData(int position) {
        return currentList != null && currentList.size() > position ? currentList.get(position)
                : null;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for out-of-range positions, which makes getView and getHeaderView return
        // null too.
        return currentList != null ? (position < 0 || position >= currentList.size() ? null
                : currentList.get(position)) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Both branches bind the cell the same way; the first also builds the FrameLayout, check
        // overlay and play icon when nothing is recycled.
        Object item = this.getItem(position);
        if (item == null) {
            return null;
        }else if(convertView == null){
            Holder holder;
            AbsListView.LayoutParams param;
            
            holder = new Holder();
            FrameLayout bodyLayout = new FrameLayout(context);
            param = new AbsListView.LayoutParams(imageItemWidth, imageItemHeight);
            bodyLayout.setLayoutParams(param);
            
            // Each cell gets the shared check mark drawable with the bounds set in initDrawable.
            holder.imgView = new CheckableImageView(context, selectedDrawable);
            ViewGroup.LayoutParams layout = new FrameLayout.LayoutParams(imageItemWidth, imageItemHeight);
            holder.imgView.setLayoutParams(layout);
            bodyLayout.addView(holder.imgView);

            holder.playView = new ImageView(context);
            // The play icon is a third of the cell in each direction, centered.
            FrameLayout.LayoutParams playLayoutParam = new FrameLayout.LayoutParams(imageItemWidth/3, imageItemHeight/3);
            playLayoutParam.gravity = Gravity.CENTER;
            holder.playView.setLayoutParams(playLayoutParam);
            bodyLayout.addView(holder.playView);
            holder.playView.setImageResource(R.drawable.video_play);

            convertView = bodyLayout;
            convertView.setTag(holder);
            
            String imagePath = currentList.get(position).getImagePath();
            // Tagging the image view with its path is what lets loadBitmaps and onPostExecute find
            // this cell later through findViewWithTag.
            holder.imgView.setTag(imagePath);
            // Cached thumbnail if present, otherwise the placeholder until a task delivers one.
            Bitmap bitmap = getBitmapFromMemoryCache(currentList.get(position).getImagePath());
            if (bitmap != null) {
                holder.imgView.setImageBitmap(bitmap);
            } else {
                holder.imgView.setImageBitmap(defaultIcon);
            }
            holder.imgView.setChecked((currentList.get(position).isSelect()));
            
            // The extension is the text after the last dot, compared case-sensitively, so
            // "clip.MP4" gets no play icon; a path without a dot yields the whole path.
            String fileType = imagePath.substring(imagePath.lastIndexOf(".") + 1);
            if ("mp4".equals(fileType) || "3gp".equals(fileType)) {
                holder.playView.setVisibility(View.VISIBLE);
            } else {
                holder.playView.setVisibility(View.GONE);
            }
            return convertView;
        }
        else{
            Holder holder = (Holder) convertView.getTag();
            
            String imagePath = currentList.get(position).getImagePath();
            // Retagging a recycled cell means a task still loading its previous path no longer
            // finds this view.
            holder.imgView.setTag(imagePath);
            Bitmap bitmap = getBitmapFromMemoryCache(currentList.get(position).getImagePath());
            if (bitmap != null) {
                holder.imgView.setImageBitmap(bitmap);
            } else {
                holder.imgView.setImageBitmap(defaultIcon);
            }
            holder.imgView.setChecked((currentList.get(position).isSelect()));
            
            String fileType = imagePath.substring(imagePath.lastIndexOf(".") + 1);
            if ("mp4".equals(fileType) || "3gp".equals(fileType)) {
                holder.playView.setVisibility(View.VISIBLE);
            } else {
                holder.playView.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * 添加bitmap到缓存
     * @param key
     * @param bitmap
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Only the first bitmap for a key is kept; later puts for an already cached path are
        // dropped. Does nothing once clear has nulled the cache.
        if (getBitmapFromMemoryCache(key) == null) {
            if (mMemoryCache != null) {
                mMemoryCache.put(key, bitmap);
            }
        }
    }

    /**
     * 根据key从Cache中获取Bitmap
     * @param key
     * @return
     */
    public Bitmap getBitmapFromMemoryCache(String key) {
        // A null key or a cleared cache gives null, which callers treat as not yet loaded.
        if (mMemoryCache != null && key != null) {
            return mMemoryCache.get(key);
        }
        return null;
    }


    /**
     * Abbreviated month and day, with the year added only for dates outside the current year.
     */
    private String getFormattedTimeText(long date) {
        if (isThisYear(date)) {
            return DateUtils.formatDateTime(context, date,
                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
        } else {
            return DateUtils.formatDateTime(context, date,
                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
        }
    }

    /**
     * Compares the calendar years of date and now in the default time zone.
     */
    public boolean isThisYear(long date) {
        Time time = new Time();
        time.set(date);
        int thenYear = time.year;
        time.set(System.currentTimeMillis());
        return thenYear == time.year;
    }

    /**
     * Date string stored as the tag of the header's time text.
     */
    private String getFormattedTimeTag(long date) {
        return dateFormatter.format(new Date(date));
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        // The header is bound from the photo at position; its dayTime drives every field below.
        Object item = this.getItem(position);
        if (item == null) {
            return null;
        }
        HeaderViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.album_head_item, parent, false);

            holder = new HeaderViewHolder();
            holder.head_time_count = (TextView) convertView.findViewById(R.id.head_time_count);
            holder.head_time_week = (TextView) convertView.findViewById(R.id.head_time_week);
            holder.head_time = (TextView) convertView.findViewById(R.id.head_time);
            holder.head_day_time = (TextView) convertView.findViewById(R.id.head_day_time);
            holder.head_album_img = (ImageView) convertView.findViewById(R.id.head_album_img);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        holder.head_day_time.setTextSize(20);
        long date = currentList.get(position).getDayTime();
        holder.head_time.setText(getFormattedTimeText(date));
        holder.head_time.setTag(getFormattedTimeTag(date));
        // getWeek also shows or hides head_day_time, so it must run before the visibility test
        // below.
        holder.head_time_week.setText(getWeek(date, holder.head_day_time));

        //设置不同状况下的属性
        if (holder.head_day_time.getVisibility() == View.GONE) {
            holder.head_time.setTextSize(20);
            holder.head_time.setTextColor(context.getResources().getColor(R.color.album_title_text_color));//字体颜色
            holder.head_time.setPadding(imageHeadPadding, 0, 0, 0);
        } else {
            holder.head_time.setTextColor(context.getResources().getColor(R.color.album_text_color));    
            holder.head_time.setTextSize(14);
            //调整其与上面日期的间距 
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.head_time.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,holder.head_day_time.getId());
                holder.head_time.setLayoutParams(layoutParams);
            }
        }
        
        holder.head_time_count.setPadding(imageHeadPadding, 0, 0, 0);
        // Shows the day's photo count from dayTimeMapCount, e.g. "(4" followed by the tips string
        // and ")".
        holder.head_time_count.setText("("
                + Integer.toString(dayTimeMapCount.get(date))
                + context.getResources().getString(R.string.tips) + ")");

        // The icon reflects how many of the day's photos are selected: all, none or some.
        if (this.isSelectMode) {
            holder.head_album_img.setVisibility(View.VISIBLE);
            int selectCount = getDayTimeSelectedCount(date);
            if (selectCount == dayTimeMapCount.get(date)) {
                holder.head_album_img.setImageResource(R.drawable.gallery_select_all);
            } else if (selectCount == 0) {
                holder.head_album_img.setImageResource(R.drawable.gallery_select_none);
            } else {
                holder.head_album_img.setImageResource(R.drawable.gallery_select_some);
            }
        } else {
            holder.head_album_img.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Returns the weekday name for date and, as a side effect, sets headDay to Today, Yesterday or
     * hidden.
     */
    private String getWeek(long date, TextView headDay) {

        StringBuilder result = new StringBuilder();

        Calendar currentCal = Calendar.getInstance();
        Calendar dateCal = Calendar.getInstance();
        Calendar dateCalTmp = Calendar.getInstance();

        currentCal.setTimeInMillis(System.currentTimeMillis());
        dateCal.setTimeInMillis(date);
        String daytime = "";
        // Same year, month and day as now means today.
        if (currentCal.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR) && currentCal.get(Calendar.MONTH) == dateCal.get(Calendar.MONTH) && currentCal.get(Calendar.DATE) == dateCal.get(Calendar.DATE)) {
            daytime = context.getResources().getString(R.string.today);
        } else {

            // If adding 24 hours lands on today, date is yesterday; e.g. midnight of the 9th plus
            // one day is the 10th when today is the 10th.
            long oneDay = 24*60*60*1000;
            dateCalTmp.setTimeInMillis(date+oneDay);
            if (currentCal.get(Calendar.YEAR) == dateCalTmp.get(Calendar.YEAR) && currentCal.get(Calendar.MONTH) == dateCalTmp.get(Calendar.MONTH) && currentCal.get(Calendar.DATE) == dateCalTmp.get(Calendar.DATE)) {
                daytime = context.getResources().getString(R.string.yesterday);
            }
        }

        // Neither today nor yesterday: the label is removed from layout with zero padding.
        if (daytime.equals("")) {
            headDay.setPadding(0, 0, 0, 0);
            headDay.setVisibility(View.GONE);
        } else {
            headDay.setVisibility(View.VISIBLE);
            headDay.setText(daytime);
            headDay.setPadding(imageHeadPadding,0, Utils.dpToPixel(3), 0);
        }
        result.append(dayList[dateCal.get(Calendar.DAY_OF_WEEK)]);

        return result.toString();
    }

    @Override
    public long getHeaderId(int position) {
        // With no list every position shares header id 0.
        if(currentList == null) {
            return 0;
        }else {
            // Consecutive positions with the same dayTime share one header.
            return currentList.get(position).getDayTime();
        }
    }

    /**
     * 滑动状态的变化
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 仅当GridView静止时才去加载图片，GridView滑动时取消所有正在加载的任务
            if (scrollState != SCROLL_STATE_IDLE) {
				// While the grid moves, all tasks are cancelled unless the first visible item is 0
				// or the last item is visible, in which case loading starts even during the
				// scroll; e.g. first 6, visible 9, total 30 cancels.
				if (firstItem != 0 && firstItem + visibleCount!= totalCount) {
					cancelAllTasks();
				} else {
					loadBitmaps(firstItem, visibleCount);
				}	
			} else {
				
				// Once the grid is idle, thumbnails for the visible range are requested.
				loadBitmaps(firstItem, visibleCount);
			}
    }

    /**
     * 当前用户正在滑动视图
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Stored for onScrollStateChanged.
        firstItem = firstVisibleItem;
        visibleCount = visibleItemCount;
        totalCount = totalItemCount;
        // 在第一次进入时触发查询
		if (mIsFirstEnter && visibleItemCount > 0) {
			// Initial load for a new list without waiting for a scroll-state change; a call
			// reporting no visible items leaves the flag set so a later call does it.
			loadBitmaps(firstVisibleItem, visibleItemCount);
			mIsFirstEnter = false;
		}
    }

    /**
     * 加载bitmap对象
     * 
     * @param firstVisibleItem
     * @param visibleItemCount
     */
    private void loadBitmaps(int firstVisibleItem, int visibleItemCount) {
        // Catches everything, so an error such as loadImageList being null before setCurrentList
        // or after clear ends the rest of the range and is only logged.
        try {
            // The end is clamped to the padded list, so a range reported past its end is cut
            // short.
            for (int i = firstVisibleItem; i < Math.min(loadImageList.size(),firstVisibleItem + visibleItemCount); i++) {
                String imageUrl = loadImageList.get(i);
                // Null entries are header or blank cells.
                if (imageUrl != null) {
                    Bitmap bitmap = getBitmapFromMemoryCache(imageUrl);
                    if (bitmap == null) {
                        // One task per uncached path, run through AsyncTask.execute.
                        BitmapWorkerTask task = new BitmapWorkerTask();
                        taskCollection.add(task);
                        task.execute(imageUrl);
                    } else {
                        // A cached bitmap goes straight into the cell tagged with its path, if
                        // such a view is found.
                        ImageView imageView = (ImageView) photoView.findViewWithTag(imageUrl);
                        if (imageView != null && bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 取消所有正在加载或等待加载的任务。
     */
    public void cancelAllTasks() {
        // cancel(true) may interrupt a decode in progress; a cancelled task does not run
        // onPostExecute.
        if (taskCollection != null) {
            for (BitmapWorkerTask task : taskCollection) {
                task.cancel(true);

            }
        }
    }

    /**
     * 异步加载图片的任务。
     * 
     */
    public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * 图片的路径
         */
        private String imageUrl;

        /**
         * Runs off the UI thread: video files get a thumbnail from MediaFile, all others from
         * BitmapHelper.decodeThumb, both sized to the cell, and non-null results are cached under
         * the path.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            // Kept in a field so onPostExecute can look up the cell by the same path.
            imageUrl = params[0];
            Bitmap bitmap = null;
            String fileType = imageUrl.substring(imageUrl.lastIndexOf(".") + 1);
            if (fileType.equals("mp4") || fileType.equals("3gp")) {
                bitmap = MediaFile.getVideoThumbnail(imageUrl, imageItemWidth,imageItemHeight, MediaStore.Images.Thumbnails.MICRO_KIND ,true);
            } else {
                bitmap = BitmapHelper.decodeThumb(imageUrl, imageItemWidth,imageItemHeight);
            }

            if (bitmap != null) {
                addBitmapToMemoryCache(params[0], bitmap);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Looked up by tag on the UI thread, so a cell already retagged for another path does
            // not get this bitmap.
            ImageView imageView = (ImageView) photoView.findViewWithTag(imageUrl);
            if (imageView != null && bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
            // Drops the finished task so cancelAllTasks no longer reaches it.
            taskCollection.remove(this);
        }

    }


	public Set<BitmapWorkerTask> getTaskCollection() {
		return taskCollection;
	}


	/**
	 * Replacing the set changes where loadBitmaps adds tasks, which tasks cancelAllTasks reaches
	 * and where onPostExecute removes finished ones.
	 */
	public void setTaskCollection(Set<BitmapWorkerTask> taskCollection) {
		this.taskCollection = taskCollection;
	}
    
    
    /**
     * Recycles each cached thumbnail of a listed path, drops the cache and the load list, and
     * recycles the placeholder. Afterwards cache lookups return null and puts do nothing;
     * setCurrentList rebuilds loadImageList but not the cache.
     */
    public void clear(){
        if(loadImageList != null){
            Bitmap tmpBitmap;
            for(int i = 0; i < loadImageList.size(); i++){
                if(mMemoryCache != null && loadImageList.get(i) != null){
                    tmpBitmap = mMemoryCache.get(loadImageList.get(i));
                    BitmapHelper.recycle(tmpBitmap);
                }
            }
            mMemoryCache = null;
            loadImageList.clear();
            loadImageList = null;
        }
        dayList = null;
        BitmapHelper.recycle(defaultIcon);
        defaultIcon = null;
        selectedDrawable = null;
        if (loadImageList != null) {
            currentList.clear();
            currentList = null;
            loadImageList.clear();
            loadImageList = null;
        }
    }
}
