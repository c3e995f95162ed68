/*
 * Builds one centred, styled TextView for each page, reusing a recycled view when it is a
 * TextView.
 */
package milero.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The help screen's pages, one text a page.
 */
public class HelpPagerAdapter extends BaseAdapter {
	/**
	 * The array order is the page order, and its length is the page count.
	 */
	private static final int[] PAGES = { R.string.help_page_1, R.string.help_page_2, R.string.help_page_3 };
	private final Context context;

	public HelpPagerAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return PAGES.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the string resource id, boxed as an Integer, not the text.
		return PAGES[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView page = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		page.setGravity(Gravity.CENTER);
		page.setTextSize(20);
		page.setTextColor(0xFF202020);
		page.setBackgroundColor(0xFFF2F2F2);
		// setText with an int looks up the string resource.
		page.setText(PAGES[position]);
		return page;
	}
}
