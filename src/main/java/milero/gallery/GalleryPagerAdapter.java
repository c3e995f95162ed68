/*
 * Feeds a ViewPager one ImageFragment per file path and tracks the selected page. Each fragment
 * first shows a small preview; the selected one becomes primary and gets a screen-sized decode
 * from a ThumbnailLoader thread, with results posted back through the given looper. Fragments
 * register by position in a shared static weak map when their view is built, which is how
 * onPageSelected finds the fragment to promote.
 */
package milero.gallery;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;
import java.util.WeakHashMap;

import milero.activity.R;

/**
 * page adapter for gallery.
 */
public class GalleryPagerAdapter extends FragmentStatePagerAdapter implements
        ViewPager.OnPageChangeListener {
    /**
     * Static, so shared by every adapter instance; keys are weak references, and
     * ImageFragment.onDestroy removes entries explicitly.
     */
    private static WeakHashMap<Integer, ImageFragment> fragmentCache;
    private int currentPosition;
    private ImageFragment primaryFragment;
    private ThumbnailLoader loader;
    private NewGalleryActivity activity;
    private TextView counterView;
    private LinearLayout bottomBar;
    private List<String> paths;
    /**
     * Last state from onPageScrollStateChanged; onPageScrolled resets it to 0 after acting on a
     * settle.
     */
    int scrollState = 0;

    public GalleryPagerAdapter(final NewGalleryActivity galleryActivity, FragmentManager manager, Looper looper,
            TextView cv, LinearLayout bar) {
        super(manager);
        activity = galleryActivity;
        counterView = cv;
        bottomBar = bar;
        loader = new ThumbnailLoader(looper);
        currentPosition = 0;
        loader.start();
    }

    private void updateUi() {
        if (counterView != null) {
            if (currentPosition >= 0) {
                int count = getCount();
                if (count > 0) {
                    // One-based counter: position 2 of 10 pages reads "3/10".
                    counterView.setText(String.format("%d/%d", currentPosition + 1, count));
                }
            }
        }
        if (paths != null && paths.size() > currentPosition) {
            String imagePath = paths.get(currentPosition);
            // Everything after the last dot; a path with no dot yields the whole path, and the
            // match is case-sensitive.
            String extension = imagePath.substring(imagePath.lastIndexOf(".") + 1);
            // Videos cannot be shared or edited, so those buttons are disabled; photos_info is
            // only ever enabled here.
            if(extension.equals("mp4") || extension.equals("3gp")) {
                bottomBar.findViewById(R.id.share).setEnabled(false);
                bottomBar.findViewById(R.id.edit).setEnabled(false);
            } else {
                bottomBar.findViewById(R.id.share).setEnabled(true);
                bottomBar.findViewById(R.id.edit).setEnabled(true);
                bottomBar.findViewById(R.id.photos_info).setEnabled(true);
            }
        }
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
        updateUi();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes every data-set change rebuild all pages instead of reusing existing
        // fragments.
        return PagerAdapter.POSITION_NONE;
    }

    private void setPrimary(ImageFragment fragment) {
        if (primaryFragment != null) {
            // Passing null drops the old primary's full-size bitmap and puts its small preview
            // back.
            primaryFragment.showBitmap((Bitmap) null);
            primaryFragment.setPrimary(false);
        }
        if (fragment != null) {
            fragment.setPrimary(true);
            // Clears queued requests so only the newest page is decoded, after a 300 ms delay that
            // lets quick swipes pass.
            loader.loadThumbnail(fragment.getPath(), fragment, 300, true);
        }
        primaryFragment = fragment;
    }

    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
        updateUi();
        // May be null when the page's view is not built yet; setPrimary then only demotes the old
        // primary.
        ImageFragment fragment = getFragmentCache().get(position);
        setPrimary(fragment);
        activity.showFileInfo(paths.get(position));
    }

    public void clearPrimaryBitmap() {
        if (primaryFragment != null) {
            primaryFragment.showBitmap((Bitmap) null);
        }
    }

    @Override
    public Fragment getItem(int position) {
        ImageFragment f = ImageFragment.newInstance(position, paths.get(position));
        // A page created already at the current position gets its full decode without waiting for
        // a selection event.
        if (position == currentPosition) {
            setPrimary(f);
        }
        activity.scrollToInfo();
        return f;
    }

    public void destroy() {
        if (loader != null) {
            loader.release();
            loader = null;
        }
        if (paths != null) {
            // setPaths keeps the caller's list itself, so this also empties that list.
            paths.clear();
            paths = null;
        }
        counterView = null;
        bottomBar = null;
        activity = null;
    }

    public String getPath(int i) {
        if (paths != null && i >= 0 && i < paths.size()) {
            return paths.get(i);
        }
        return null;
    }

    @Override
    public int getCount() {
        return paths == null ? 0 : paths.size();
    }

    static WeakHashMap<Integer, ImageFragment> getFragmentCache() {
        if (fragmentCache == null) {
            fragmentCache = new WeakHashMap<Integer, ImageFragment>(5);
        }
        return fragmentCache;
    }

    public void refreshCurrent() {
        if (primaryFragment != null) {
            loader.loadThumbnail(primaryFragment.getPath(), primaryFragment, 300, true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if(scrollState == ViewPager.SCROLL_STATE_SETTLING){
            // 0 equals SCROLL_STATE_IDLE, so scrollToInfo runs once per settling swipe.
            scrollState = 0;
            activity.scrollToInfo();
        }
    }

    public void removeItem(int id) {
        if(id > -1 && id < getCount()) {
            paths.remove(id);
            updateUi();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
    }
}
