/*
 * Adds nothing to ViewPager: both constructors pass straight through, so it can be created in code
 * or inflated from XML.
 */
package milero.gallery;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The photo pager of {@link NewGalleryActivity}.
 */
public class WsViewPager extends ViewPager {

    public WsViewPager(Context context) {
        super(context);
    }

    public WsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
