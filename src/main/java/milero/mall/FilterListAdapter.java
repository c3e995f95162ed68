/*
 * Backs a list of downloadable filters in one filter group, showing each filter's demo image, name
 * and a download-or-use button. Items are added through addItem, which reads saved download
 * progress from the filter database to set each item's state. Demo bitmaps are kept in a second
 * list, indexed in step with the items. Tapping a row either starts a zip download through
 * FilterDownloader or, once the download is complete, stores the effect choice in preferences and
 * opens the capture screen. Progress reports arrive through updateProgress, which repaints only
 * the visible row and needs setListView to have been called first.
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

import app.effect.EffectManager;
import app.util.BitmapHelper;
import app.util.MediaStorage;
import app.util.PrefsUtil;
import app.util.ToastUtil;

import com.database.FilterDbManager;
import com.utils.GlobolConfiguration.CaptureModel;
import com.ui.ProcessView;
import com.utils.NetworkUtility;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import milero.activity.ActivityHelper;
import milero.activity.CaptureActivity;
import milero.mall.download.FilterDownloader;

public class FilterListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Group id used to build the storage folders, the demo image paths and the effect id saved by
     * startCapture.
     */
    private int filterId;
    private LayoutInflater inflater;
    private List<FilterItem> items = new ArrayList<FilterItem>();
    /**
     * Soft references to decoded demo images, one per item at the same index; the garbage
     * collector may clear entries, and getView decodes them again when it does.
     */
    private List<SoftReference<Bitmap>> demoBitmaps = new ArrayList<SoftReference<Bitmap>>();
    /**
     * Set through setListView; updateRow uses it to find the on-screen row for an item.
     */
    private ListView listView;
    /**
     * Prefix for download URLs; when it is null, startDownload does nothing and returns false.
     */
    private String baseUrl;
    /**
     * Folder that FilterDownloader writes this group's downloads into.
     */
    private File filterDir;

    public FilterListAdapter(Context c, Handler handler, int filterId, String baseUrl) {
        super();
        context = c;
        this.filterId = filterId;
        this.baseUrl = baseUrl;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The group folder is created before its filter_ subfolder because mkdir makes only one
        // level and fails when the parent is missing.
        File dir = new File(MediaStorage.getFiltersDir() + filterId);
        if (!dir.exists())
            dir.mkdir();

        this.filterDir = new File(MediaStorage.getFiltersDir() + filterId + File.separator + "filter_"
                + filterId);
        if (!this.filterDir.exists()) {
            this.filterDir.mkdir();
        }

    }

    /**
     * Repaints one row in place without rebuilding the list. Child views are counted from the
     * first visible row, so item 12 with first visible position 10 is child 2. A null child means
     * the row is scrolled off screen, and getView will draw it from the item's state later.
     */
    private void updateRow(int index) {
        int start = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(index - start);

        if (view == null) {
            return;
        }

        int progress = this.items.get(index).getProgress();

        FilterViewHolder holder = (FilterViewHolder) view.getTag();
        if (holder != null) {
            // At 100 the row switches to the finished look, the same one getView gives state 2.
            if (progress == 100) {

                holder.progressView.setVisibility(View.GONE);

                holder.actionButton.setText(R.string.use_it);
                holder.actionLayout.setEnabled(true);
                holder.actionButton.setEnabled(true);
                holder.actionButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.effect_choice_use_bg));
                holder.actionButton.setTextColor(context.getResources().getColor(R.color.effect_bg));

            } else {
                holder.progressView.setProgress(progress);
                holder.progressView.invalidate();

                holder.actionButton.setText(R.string.downloading);
                holder.actionLayout.setEnabled(false);
                holder.actionButton.setEnabled(false);
                holder.actionButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.effect_choice_down_bg));
                holder.actionButton.setTextColor(context.getResources().getColor(R.color.effects_img_txtcol));
            }
        }
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        FilterViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.mall_filter_item, parent, false);
            holder = new FilterViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.filter_image);
            holder.titleView = (TextView) convertView.findViewById(R.id.filter_title);
            holder.actionButton = (TextView) convertView.findViewById(R.id.btn_action);
            holder.actionLayout = (RelativeLayout) convertView.findViewById(R.id.layout_action);
            holder.progressView = (ProcessView) convertView.findViewById(R.id.progressbar);
            convertView.setTag(holder);
        } else {
            holder = (FilterViewHolder) convertView.getTag();
        }

        // RGB_565 uses two bytes per pixel, half the memory of the default ARGB_8888.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        // Running out of memory while decoding is caught and ignored, and the image view keeps
        // whatever it showed before.
        try {
            Bitmap bitmap = demoBitmaps.get(position).get();

            // Null means the reference was cleared or the first decode in addItem failed, so the
            // file is read again and cached at the same index.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeFile(MediaStorage.getFiltersDir() + filterId + File.separator + "demo_" + filterId + File.separator + items.get(position).getId() + ".png", opts);
                demoBitmaps.set(position, new SoftReference<Bitmap>(bitmap));
            }

            holder.imageView.setImageBitmap(bitmap);
        } catch (OutOfMemoryError error) {

        }

        holder.titleView.setText(items.get(position).getName());

        // state: 0 none, 1 downloading, 2 completed, 3 partly downloaded
        if (items.get(position).getState() == 0
                || items.get(position).getState() == 2) {
            holder.progressView.setVisibility(View.GONE);
            convertView.setBackgroundResource(R.drawable.effect_moudle_bg_selector);
        } else {
            // States 1 and 3 show the progress bar with the item's last known percentage.
            holder.progressView.setVisibility(View.VISIBLE);
            holder.progressView.setColors(context.getResources().getColor(R.color.effect_moudle_proc_bg), context.getResources().getColor(R.color.effect_bg));
            holder.progressView.setProgress(items.get(position).getProgress());

        }

        // Only an active download disables the button, so a partly downloaded item can still be
        // tapped to download again.
        if (this.items.get(position).getState() == 1) {
            holder.actionLayout.setEnabled(false);
            holder.actionButton.setEnabled(false);
        } else {
            holder.actionLayout.setEnabled(true);
            holder.actionButton.setEnabled(true);
        }

        if (this.items.get(position).getState() == 2) {
            holder.actionButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.effect_choice_use_bg));
            holder.actionButton.setText(R.string.use_it);
            holder.actionButton.setTextColor(context.getResources().getColor(R.color.effect_bg));
        } else {
            holder.actionButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.effect_choice_down_bg));
            holder.actionButton.setText(R.string.download_now);

            if (this.items.get(position).getState() == 1) {
                holder.actionButton.setTextColor(context.getResources().getColor(R.color.effects_img_txtcol));
            } else {
                holder.actionButton.setTextColor(context.getResources().getColor(R.color.effects_img_title));
            }
        }

        // The listener reads the item's state when the tap happens, not when the row was drawn. A
        // finished item opens capture. Otherwise, if startDownload accepted the request, the item
        // is marked downloading and the list is redrawn so the button shows the disabled look.
        holder.actionLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (items.get(position).getState() == 2) {
                    startCapture(position);
                } else if (startDownload(position)) {
                    items.get(position).setState(1);
                    holder.actionLayout.setEnabled(false);
                    holder.actionButton.setEnabled(false);

                    notifyDataSetChanged();
                }
            }
        });

        return convertView;
    }

    /**
     * Saves an effect id derived from the group and the position; for example, filterId 3 and
     * position 2 give 3*20+4296+2 = 4358. The preferences are written before the activity
     * launches, so they are in place when it starts.
     */
    private void startCapture(int position) {
        PrefsUtil.putInt("effect_type_id", filterId * 20 + 4296 +
                position);
        
        EffectManager.setCurrentGroup(filterId + 12000); // Mall effect :
                                                         // 12000
        PrefsUtil.putInt("capture_mode", CaptureModel.MODEL_EFFECT);
        ActivityHelper.launchActivity(context, CaptureActivity.class);
    }

    /**
     * Recycles each demo bitmap that is still held; a cleared reference passes null to
     * BitmapHelper. Both lists keep their entries.
     */
    public void recycleBitmaps() {
        for (SoftReference<Bitmap> info : demoBitmaps) {
            if (info != null) {
                Bitmap bitmap = info.get();
                BitmapHelper.recycleBitmap(bitmap);
            }
        }
    }

    /**
     * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
     */
    static class FilterViewHolder {
        ImageView imageView;
        TextView titleView;
        TextView actionButton;
        RelativeLayout actionLayout;
        ProcessView progressView;
    }

    /**
     * One filter entry; state uses the codes listed in getView, and progress is a percentage.
     */
    private class FilterItem {
        private String id;
        private String name;
        private int state;
        private int progress;

        public FilterItem(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getProgress() {
            return progress;
        }

        public int getState() {
            return state;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public void setState(int state) {
            this.state = state;
        }
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /**
     * Derives state and progress from the download records stored for this id. The map keys are
     * summed as the amount done, and the last value seen is taken as the total. For example, keys
     * 300 and 200 with value 1000 give 500 of 1000, which is 50 percent and state 3. Equal amounts
     * mark the item complete, and no records or a zero total reset it to state 0.
     */
    private void refreshItemStatus(FilterItem item) {
        Map<Integer, Integer> p = FilterDbManager.getInstance()
                .getDownloadProgressByName(item.getId());
        int current = 0;
        int total = 0;
        if (p.size() > 0) {
            for (Map.Entry<Integer, Integer> entry : p.entrySet()) {
                current += entry.getKey();
                total = entry.getValue();
            }
        }

        if (total > 0) {
            int iprogress = (int) (((float) (current) / (float) (total)) * 100);

            if (current > 0 && current < total) {
                item.setState(3);
            } else if (current > 0 && current == total) {
                item.setState(2);
            } else {
                item.setState(0);
            }
            item.setProgress(iprogress);
        } else {
            item.setState(0);
            item.setProgress(0);
        }
    }

    /**
     * Appends the item and its demo bitmap together so both lists keep the same indices. For the
     * same reason, a failed decode still adds an empty reference.
     */
    public void addItem(String id, String filterName) {
        String path = MediaStorage.getFiltersDir() + filterId + File.separator + "demo_" + filterId
                + File.separator + id + ".png";
        FilterItem it = new FilterItem(id, filterName);

        refreshItemStatus(it);

        items.add(it);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(path, opts);

            demoBitmaps.add(new SoftReference<Bitmap>(bitmap));
        } catch (OutOfMemoryError error) {
            demoBitmaps.add(new SoftReference<Bitmap>(null));

        }
    }

    /**
     * Returns true only when a URL prefix is set and the network is available. The download URL is
     * the prefix followed by the id and .zip, so id 7 requests the prefix plus 7.zip. With no
     * network a toast is shown and false is returned, so the caller leaves the item's state
     * unchanged.
     */
    private boolean startDownload(final int position) {
        if (baseUrl != null) {
            if (NetworkUtility.isNetworkAvailable(context)) {
                String fileUrl = baseUrl + items.get(position).getId() + ".zip";
                FilterDownloader.getInstance().download(fileUrl,
                        items.get(position).getId(),
                        filterDir);

                return true;
            } else {
                ToastUtil.showText(context, context.getResources().getString(R.string.get_data_error), Toast.LENGTH_LONG);
            }
        }

        return false;
    }

    /**
     * Applies a progress report for a filter id: below 100 marks the item downloading, and 100 or
     * more marks it complete. Only the first item with a matching id is updated, and unknown ids
     * are ignored. The method is synchronized so that concurrent reports are applied one at a
     * time.
     */
    protected synchronized void updateProgress(String id, int progress) {
        for (int i = 0; i < items.size(); i++) {
            if (id.equals(items.get(i).getId())) {
                items.get(i).setProgress(progress);

                if (progress < 100) {
                    items.get(i).setState(1);
                } else {
                    items.get(i).setState(2);
                }

                updateRow(i);

                break;
            }
        }
    }
}
