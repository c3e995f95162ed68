/*
 * Feeds a ViewPager from a list of items, each of which supplies its page's view. instantiateItem
 * adds that view and returns it as the page key, so isViewFromObject is an identity check and
 * destroyItem removes the same view.
 */
package milero.activity.gallery;

import androidx.viewpager.widget.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager的适配器
 * 
 * 
 */
public class AlbumContentAdapter extends PagerAdapter {
	private List<ViewPagerItem> mViewList;

	public AlbumContentAdapter(final List<ViewPagerItem> albumContent) {
		mViewList = albumContent;
	}

	// 获取个数
	@Override
	public int getCount() {
		return mViewList != null ? mViewList.size() : 0;
	}

	// 滑动切换的时候销毁当前的组件
	@Override
	public void destroyItem(final ViewGroup container, final int position,
			final Object object) {
		if (mViewList != null) {
			container.removeView(mViewList.get(position).getAlbumView());
		}
	}

	// 每次滑动的时候生成的组件
	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		if (mViewList != null) {
			container.addView(mViewList.get(position).getAlbumView());
			return mViewList.get(position).getAlbumView();
		}
		return null;
	}

	// 判断是否由对象生成界面
	@Override
	public boolean isViewFromObject(final View view, final Object object) {
		return view == object;
	}

	/**
	 * After this the count is zero, and adding or removing pages does nothing.
	 */
	public void clear() {
		mViewList = null;
	}

}
