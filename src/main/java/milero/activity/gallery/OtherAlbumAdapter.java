/*
 * Grid adapter for the gallery's other albums, sized for two square cells per row. Each position
 * maps through otherAlbumIdList to a bucket id. getView looks that id up in the activity's
 * otherAlbumMap to show the album name, the item count and up to four image paths in an
 * AlbumLayout. The id list and the activity's map have to stay in step, because every id shown is
 * read from the map.
 */
package milero.activity.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.utils.BitmapHelper;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import milero.activity.AlbumActivity;
import milero.activity.R;

public class OtherAlbumAdapter extends BaseAdapter {
    private AlbumActivity albumctivity;
    private LayoutInflater layoutInflater;
    private int imageLayoutLeftPadding;
    /**
     * Computed once in initView from the screen width; getView uses this value for both the width
     * and the height of each cell.
     */
    private int imageItemWidth;
    private int imageItemHeight;
    public static final int IMAGE_NUM_PER_LINE = 2;
    public static final int IMAGE_DEFAULT_IMAGE_MARGIN = 1;
    public static final int IMAGE_PARENT_LAYOUT_LEFT_PADDING_DP = 10; // Left side margin, 10dp
    private List<String> otherAlbumIdList;
    public Bitmap errorBitmap;
    public Bitmap bitmap;
    public OtherAlbumAdapter(AlbumActivity albumctivity) {
        this.albumctivity = albumctivity;
        this.otherAlbumIdList = new ArrayList<String>();
        layoutInflater = LayoutInflater.from(albumctivity);
        initView();
    }

    private void initView() {
        imageLayoutLeftPadding =  Utils.dpToPixel(IMAGE_PARENT_LAYOUT_LEFT_PADDING_DP);
        // Example: if the padding comes to 30 px on a 1080 px wide screen, the usable width is
        // 1020 px and each cell is 510 px square.
        int maxWidthPerLine = Utils.getScreenWidth() - 2 * imageLayoutLeftPadding;
        imageItemWidth = maxWidthPerLine / IMAGE_NUM_PER_LINE;
        imageItemHeight = imageItemWidth;
        // One placeholder, decoded once and passed to every cell through setImages.
        bitmap = BitmapFactory.decodeResource(albumctivity.getResources(), R.drawable.album_photo_bg);
    }

    public void setOtherAlbumIdList(List<String> otherAlbumIdList) {
        // Stored by reference and does not refresh the grid; the caller has to trigger that.
        this.otherAlbumIdList = otherAlbumIdList;
    }

    public List<String> getOtherAlbumIdList(){
        return this.otherAlbumIdList;
    }
    @Override
    public int getCount() {
        return otherAlbumIdList.size();
    }

    @Override
    public Object getItem(int position) {
        return otherAlbumIdList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // New rows inflate the layout and keep their child views in a ViewHolder tag; recycled
        // rows reuse that holder.
        if(convertView == null){
             convertView = layoutInflater.inflate(R.layout.album_other_album_item, parent, false);
             holder = new ViewHolder();
             holder.other_album_count = (TextView) convertView.findViewById(R.id.other_album_count);
             holder.other_album_img = (AlbumLayout) convertView.findViewById(R.id.other_album_img);
             convertView.setTag(holder);
        }else{
        holder = (ViewHolder) convertView.getTag();
        }
        // The size is set on every bind, so recycled rows also get the current cell size.
        ViewGroup.LayoutParams lp = holder.other_album_img.getLayoutParams();
        if(lp != null){
            lp.width = imageItemWidth;
            lp.height = imageItemWidth;
            holder.other_album_img.setLayoutParams(lp);
        }else{
            holder.other_album_img.setLayoutParams(new RelativeLayout.LayoutParams(imageItemWidth,imageItemWidth));
        }
            // An id missing from the map throws here, and so does an empty list on the next line;
            // the album name is taken from the first item.
            List<PhotoData> dataList = albumctivity.otherAlbumMap.get(otherAlbumIdList.get(position));
            holder.other_album_count.setText(dataList.get(0).getAlbumName()+" ("+dataList.size()+")");
            ArrayList<String> pathList = new ArrayList<String>();
            // Takes at most the first four paths; e.g. an album of 2 items yields 2 paths.
            for (int j = 0; j < 4; j++) {
                if (j < dataList.size()) {
                    pathList.add(dataList.get(j).getImagePath());
                }
            }
            holder.other_album_img.setImages(pathList,bitmap,imageItemWidth);
        return convertView;
    }

    /**
     * Recycles both bitmaps and drops every reference; after this getCount would fail, so the
     * adapter must no longer be attached to a grid.
     */
    public void clear() {
        albumctivity = null;
        layoutInflater = null;
        BitmapHelper.recycle(bitmap);
        bitmap = null;
        BitmapHelper.recycle(errorBitmap);
        errorBitmap = null;
        otherAlbumIdList = null;
    }

    protected class ViewHolder {
        public TextView other_album_name;
        public TextView other_album_count;
        public AlbumLayout other_album_img;
    }

}
