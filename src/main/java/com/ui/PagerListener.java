package com.ui;

import androidx.viewpager.widget.ViewPager;

/**
 * Declares nothing itself; all members come from ViewPager.OnPageChangeListener.
 */
public interface PagerListener extends ViewPager.OnPageChangeListener {

}
