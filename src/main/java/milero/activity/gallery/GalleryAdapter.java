/*
 * Backs a three-column grid of photos and videos grouped by day. setItems turns the items into a
 * flat paths list. In it, each day group starts with a three-cell header row of nulls and ends
 * with null padding up to a full row, and itemIndexes maps each grid position back to its item.
 * getView draws header and padding cells as TextViews, and items as checkable thumbnails taken
 * from an LRU cache. A cache miss shows a placeholder until an ImageLoadTask, started by the
 * scroll callbacks through loadVisibleBitmaps, fills the tagged view. Selection state lives on the
 * GalleryItem objects themselves.
 */
package milero.activity.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.MediaStorage;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import milero.R;

public class GalleryAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    private Context context;

    private List<String> paths;
    private androidx.collection.LruCache<String, Bitmap> cache;
    private Bitmap placeholder;

    private GridView gridView;
    private boolean needLoad;
    private int firstVisible;
    private boolean scrolling = false;
    private int visibleCount;
    private int totalCount;
    private Set<ImageLoadTask> tasks;

    private List<GalleryItem> items;

    private int itemHeight, itemWidth;
    private int paddingH;
    private Map<Long, Integer> groupCounts;
    private ArrayList<Long> groupIds;
    // the index in items of each position of paths, -1 for header and padding slots
    private int[] itemIndexes;

    private Drawable checkOverlay;
    private SimpleDateFormat simpleDateFormat;
    private String[] weekNames;

    public GalleryAdapter(Context context, GridView gridView) {
        this.context = context;
        this.gridView = gridView;
        LayoutInflater.from(context);
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.album_item_placeholder);
        tasks = new HashSet<ImageLoadTask>();
        // The cache budget is an eighth of the heap in bytes, matching sizeOf, which counts bytes;
        // for example, a 256 MB heap gives a 32 MB cache.
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        int cacheSize = maxMemory / 8;
        cache = new androidx.collection.LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }

        };
        DateFormatSymbols symbol = new DateFormatSymbols();
        weekNames = symbol.getWeekdays();
        initSizes();
        // Three columns with two 5-pixel gaps is why initSizes subtracts 10 from the width.
        gridView.setNumColumns(3);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setColumnWidth(itemWidth);
        gridView.setHorizontalSpacing(5);
        gridView.setVerticalSpacing(5);
    }

    private void initSizes() {
        paddingH = ApplicationUtils.dpToPx(0);
        // Worked example: a 1080-pixel short side gives (1080 - 0 - 10) / 3 = 356 pixels per cell,
        // with square cells.
        itemWidth = (ApplicationUtils.getScreenShortSide() - paddingH * 2 - 10) / 3;
        itemHeight = itemWidth;
        int checkH = ApplicationUtils.dpToPx(30);
        int checkW = ApplicationUtils.dpToPx(30);
        int margin = ApplicationUtils.dpToPx(2);
        checkOverlay = context.getResources().getDrawable(R.drawable.btn_check_on_holo_light_small);
        // Places the check mark as a 30dp square in the cell's bottom-right corner, inset 2dp, in
        // the cell's own coordinates.
        checkOverlay.setBounds(itemWidth - checkW - margin, itemHeight - checkH - margin, itemWidth - margin,
                itemHeight - margin);
    }

    public int getSelectedCount() {

        int count = 0;
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isSelected()) {
                    count++;
                }
            }
        }
        return count;
    }

    public ArrayList<GalleryItem> getSelectedItems() {

        ArrayList<GalleryItem> selectedItems = new ArrayList<GalleryItem>();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                GalleryItem item = items.get(i);
                if (item.isSelected()) {
                    selectedItems.add(item);
                }
            }
        }
        return selectedItems;
    }

    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> selecteds = new ArrayList<String>();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                GalleryItem item = items.get(i);
                if (item.isSelected()) {
                    selecteds.add(item.getImagePath());
                }
            }
        }
        return selecteds;
    }

    @Override
    public int getCount() {
        return paths != null ? paths.size() : 0;
    }

    /** Grid positions index paths: a header or padding slot gives -1, a photo its index in items. */
    public int getItemIndex(int position) {
        return itemIndexes != null && position >= 0 && position < itemIndexes.length ? itemIndexes[position] : -1;
    }

    @Override
    public Object getItem(int position) {
        int index = getItemIndex(position);
        return items != null && index >= 0 && index < items.size() ? items.get(index) : null;
    }

    @Override
    public int getViewTypeCount() {
        // Header and padding cells, which are TextViews, and item cells, which are FrameLayouts,
        // use separate view types so a recycled view is never reused for the other kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) == null ? 1 : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header and padding cells can't be clicked.
        return getItem(position) != null;
    }

    /**
     * A header row shows the day of the group below it: the date in its first cell and the weekday
     * in the second. A group's padding cells stay blank at the row's full height.
     */
    private View getHeaderView(int position, View convertView) {
        TextView header = convertView != null ? (TextView) convertView : new TextView(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setTextColor(0xFFFFFFFF);
        // A header row is all nulls and the first cell of the row below it is an item. A padding
        // cell sits in a row that begins with an item, so it gets no text. Worked example: with
        // paths [n,n,n,a1,a2,n], position 1 has rowStart 0 and the item a1 at 3, so it shows the
        // weekday; position 5 has rowStart 3, where a1 is non-null, so it stays blank.
        int rowStart = position - position % 3;
        GalleryItem first = (GalleryItem) getItem(rowStart + 3);
        if (paths.get(rowStart) == null && first != null) {
            header.setLayoutParams(new AbsListView.LayoutParams(itemWidth, ApplicationUtils.dpToPx(30)));
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(first.getDayTime());
            // getWeekdays is indexed by Calendar.SUNDAY (1) through SATURDAY (7), so DAY_OF_WEEK
            // indexes it directly.
            header.setText(position % 3 == 0 ? simpleDateFormat.format(day.getTime())
                    : position % 3 == 1 ? weekNames[day.get(Calendar.DAY_OF_WEEK)] : null);
        } else {
            header.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
            header.setText(null);
        }
        return header;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GalleryItem item = (GalleryItem) getItem(position);
        if (item == null) {
            return getHeaderView(position, convertView);
        }
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            // The play icon is added to every item cell once, and only its visibility changes per
            // item.
            convertView = new FrameLayout(context);
            convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));

            holder.thumbnail = new CheckableImageView(context, checkOverlay);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemWidth, itemHeight);
            holder.thumbnail.setLayoutParams(params);
            ((FrameLayout) convertView).addView(holder.thumbnail);

            holder.typeIcon = new ImageView(context);
            params = new FrameLayout.LayoutParams(itemWidth / 3, itemHeight / 3);
            params.gravity = Gravity.CENTER;
            holder.typeIcon.setLayoutParams(params);
            ((FrameLayout) convertView).addView(holder.typeIcon);
            holder.typeIcon.setImageResource(R.drawable.ic_trans_play);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String image = item.getImagePath();
        // The thumbnail is tagged with its path so that an image load finishing later can find it
        // with findViewWithTag; a recycled view's new tag stops a late load from landing in the
        // wrong cell.
        holder.thumbnail.setTag(image);
        Bitmap bitmap = getBitmap(image);
        if (bitmap != null) {
            holder.thumbnail.setImageBitmap(bitmap);
        } else {
            holder.thumbnail.setImageBitmap(placeholder);
        }
        holder.thumbnail.setChecked(item.isSelected());

        String ext = image.substring(image.lastIndexOf(".") + 1);
        if (ext.equals("mp4") || ext.equals("3gp")) {
            holder.typeIcon.setVisibility(View.VISIBLE);
        } else {
            holder.typeIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public void selectAll() {

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                items.get(i).setSelected(true);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        firstVisible = firstVisibleItem;
        visibleCount = visibleItemCount;
        totalCount = totalItemCount;
        // setItems sets needLoad so that the first scroll callback with visible rows loads them
        // once, even before the user scrolls.
        if (needLoad && visibleItemCount > 0) {
            loadVisibleBitmaps(firstVisibleItem, visibleItemCount);
            needLoad = false;
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads when scrolling stops, or when the list sits at the top or bottom edge; while
        // scrolling mid-list, pending loads are cancelled instead.
        if (scrollState == SCROLL_STATE_IDLE || firstVisible == 0 || firstVisible + visibleCount == totalCount) {
            loadVisibleBitmaps(firstVisible, visibleCount);
        } else {
            cancelLoading();
        }
    }

    public void setItems(List<GalleryItem> items) {
        // paths is built from scratch, so positions computed from a previous list are no longer
        // valid after this call.
        needLoad = true;
        paths = new ArrayList<String>();
        groupIds = new ArrayList<Long>();
        this.items = items;

        groupCounts = new TreeMap<Long, Integer>();
        if (this.items != null) {
            for (int i = 0; i < this.items.size(); i++) {
                paths.add(this.items.get(i).getImagePath());
                long dayTime = this.items.get(i).getDayTime();
                // The layout below assumes each day's items are contiguous in items, with groupIds
                // in order of first appearance.
                if (!groupIds.contains(dayTime)) {
                    groupIds.add(dayTime);
                }
                int count = groupCounts.containsKey(dayTime) ? groupCounts.get(dayTime) : 0;
                groupCounts.put(dayTime, ++count);
            }
            // Worked example: day A with 4 items and day B with 2. A gets a header at 0-2, its
            // items at 3-6 and 2 padding cells at 7-8; B's header goes at 9-11, its items at 12-13
            // and 1 padding cell at 14, giving 15 cells in all.
            for (int i = 0, startPosition = 0; i < groupIds.size(); i++) {
                insertPadding(startPosition, paths);
                Long startDay = groupIds.get(i);
                // A count that divides by 3 gives 3 here and 0 padding after the subtraction; a
                // count of 4 gives 1, and so 2 padding cells.
                int padding = (groupCounts.get(startDay) % 3 == 0 ? 3 : groupCounts.get(startDay) % 3);
                padding = 3 - padding;
                int index = (startPosition + groupCounts.get(startDay) + 3);
                ArrayList<String> tmpPaddings = new ArrayList<String>(padding);
                if (padding > 0) {
                    for (int j = 0; j < padding; j++) {
                        tmpPaddings.add(null);
                    }
                    paths.addAll(index, tmpPaddings);
                }
                startPosition = (index + padding);
                tmpPaddings.clear();
            }
        }
        itemIndexes = new int[paths.size()];
        for (int i = 0, index = 0; i < itemIndexes.length; i++) {
            // Item cells get consecutive indexes; in the example above, position 3 maps to 0 and
            // position 12 to 4.
            itemIndexes[i] = paths.get(i) != null ? index++ : -1;
        }
    }

    public void toggleSelection(int position) {
        // Header, padding and out-of-range positions are ignored.
        GalleryItem item = (GalleryItem) getItem(position);
        if (item != null) {
            item.setSelected(!item.isSelected());
        }
    }

    public void clearSelection() {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                items.get(i).setSelected(false);
            }
        }
    }

    public ArrayList<String> getAllPaths() {
        ArrayList<String> temp = new ArrayList<String>();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                temp.add(items.get(i).getImagePath());
            }
        }
        return temp;
    }

    public void release() {
        // Recycles every cached bitmap for the current paths. After that the cache is gone, so
        // getBitmap returns null, cacheBitmap does nothing and getCount returns 0.
        if (paths != null) {
            for (int i = 0; i < paths.size(); i++) {
                if (cache != null && paths.get(i) != null) {
                    BitmapHelper.recycleBitmap(cache.get(paths.get(i)));
                }
            }
            cache = null;
            paths.clear();
            paths = null;
        }
        BitmapHelper.recycleBitmap(placeholder);
        placeholder = null;
        checkOverlay = null;
        if (this.paths != null) {
            this.items.clear();
            this.items = null;
            paths.clear();
            this.paths = null;
        }
    }

    private void insertPadding(int startIndex, List<String> paths) {
        ArrayList<String> tmpPaddings = new ArrayList<String>(4);
        for (int j = 0; j < 3; j++) {
            tmpPaddings.add(null);
        }
        paths.addAll(startIndex, tmpPaddings);
        tmpPaddings.clear();
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;

    }

    public class ViewHolder {
        public CheckableImageView thumbnail;
        public ImageView typeIcon;
    }

    public synchronized void removeItem(GalleryItem item) {
        // Only a selected item is removed. paths and itemIndexes are not rebuilt here, so grid
        // positions keep the old layout until setItems runs again.
        if (items != null && item.isSelected()) {
            items.remove(item);
        }
    }

    public GalleryItem getItemAt(int position) {
        // Takes an index into items, not a grid position as getItem does.
        if (items != null && items.size() > position) {
            return items.get(position);
        }
        return null;
    }

    public void cacheBitmap(String filepath, Bitmap bitmap) {
        // Keeps the first bitmap cached for a path; a later one for the same path is not stored.
        if (getBitmap(filepath) == null && cache != null) {
            cache.put(filepath, bitmap);
        }
    }

    public Bitmap getBitmap(String filepath) {
        if (cache != null && filepath != null) {
            return cache.get(filepath);
        }

        return null;
    }

    private void loadVisibleBitmaps(int firstVisibleItem, int visibleItemCount) {
        try {
            // No check is made for a task already loading the same path, so one path may be loaded
            // twice; the first result cached is kept.
            for (int i = firstVisibleItem; i < Math.min(paths.size(), firstVisibleItem + visibleItemCount); i++) {
                String imagePath = paths.get(i);
                if (imagePath != null) {
                    Bitmap bitmap = getBitmap(imagePath);
                    if (bitmap == null) {
                        ImageLoadTask task = new ImageLoadTask();
                        tasks.add(task);
                        task.execute(imagePath);
                    } else {
                        ImageView imageView = (ImageView) (gridView.findViewWithTag(imagePath));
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

    public void cancelLoading() {
        if (tasks != null) {
            for (ImageLoadTask task : tasks) {
                // A cancelled AsyncTask does not run onPostExecute, so its bitmap is never applied
                // to a view.
                task.cancel(true);
            }
        }
    }

    public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        private String path;


        @Override
        protected Bitmap doInBackground(String... params) {
            path = params[0];

            Bitmap bitmap = null;

            // Files ending in mp4 or 3gp get a video thumbnail, and all other files get a scaled
            // bitmap, both at cell size.
            String ext = path.substring(path.lastIndexOf(".") + 1);
            if (ext.equals("mp4") || ext.equals("3gp")) {
                bitmap = MediaStorage
                        .createVideoThumbnail(path, itemWidth, itemHeight, 3, true);
            } else {
                bitmap = BitmapHelper.loadScaledBitmap(path, itemWidth, itemHeight);
            }

            if (bitmap != null) {
                cacheBitmap(params[0], bitmap);
            }
            return bitmap;
        }


        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Runs on the UI thread; the view is looked up by path at this point, so a cell
            // recycled for another path in the meantime is left alone.
            ImageView imageView = (ImageView) (gridView.findViewWithTag(path));
            if (imageView != null && bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
            tasks.remove(this);
        }

    }

}
