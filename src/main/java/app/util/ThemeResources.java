/*
 * Holds the drawable resource id pairs for the start and end screens of each AboutPage and looks
 * them up by page. A static block registers both enum values in resourcesByPage. Each entry is a
 * pair whose first element is the start pair and whose second is the end pair.
 */
package app.util;

import java.util.HashMap;

import milero.activity.R;

/**
 * 关于页面在开始和结束时所使用的资源配置
 */
public final class ThemeResources {
	public enum AboutPage {
		SETTING_ABOUT, HOME_ABOUT
	}

	public static final Pair<Integer, Integer> settingAboutStart = new Pair<Integer, Integer>(R.drawable.about_start_bk,
			R.drawable.about_start_fore);
	public static final Pair<Integer, Integer> settingAboutEnd = new Pair<Integer, Integer>(R.drawable.about_end_bk,
			R.drawable.about_end_fore);
	public static final Pair<Integer, Integer> homeAboutStart = new Pair<Integer, Integer>(
			R.drawable.startup_animator_home_img_1, R.drawable.startup_animator_home_img_4);
	/**
	 * The home page shares startup_animator_home_img_4 between the second id of its start pair and
	 * the first id of its end pair.
	 */
	public static final Pair<Integer, Integer> homeAboutEnd = new Pair<Integer, Integer>(
			R.drawable.startup_animator_home_img_4, R.drawable.startup_animator_home_img_2);

	private static final HashMap<AboutPage, Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>> resourcesByPage = new HashMap<AboutPage, Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>>();

	static {
		resourcesByPage.put(AboutPage.SETTING_ABOUT, new Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>(
				settingAboutStart, settingAboutEnd));
		resourcesByPage.put(AboutPage.HOME_ABOUT, new Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>(
				homeAboutStart, homeAboutEnd));
	}

	/**
	 * Pair.first指的是起始页面，而Pair.second指的是结束页面<br/>
	 * 
	 * @param aboutPage
	 *            使用资源的页面
	 * @param end
	 *            是否是获取结束页面的资源，false则获取开始页面的
	 */
	public static Pair<Integer, Integer> getAboutResource(AboutPage aboutPage, boolean end) {
		// Each registered page returns a pair; a null page finds no entry, and the dereference
		// below then throws NullPointerException.
		Pair<Pair<Integer, Integer>, Pair<Integer, Integer>> ret = resourcesByPage.get(aboutPage);
		if (end)
			return ret.second;
		else
			return ret.first;
	}

}
