package milero.activity.gallery;

import android.content.Context;
import android.util.AttributeSet;

import com.ui.MyViewPager;

/**
 * The album screen's pager: a {@link MyViewPager} whose paging the selection mode turns off.
 */
public class AlbumViewPager extends MyViewPager {

    public AlbumViewPager(Context context) {
        super(context);
    }

    public AlbumViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        setScroll(enabled);
    }
}
