package com.ui;

import androidx.viewpager.widget.ViewPager;

/**
 * Declares nothing itself; all members come from ViewPager.i_2.
 */
public interface PagerListener extends ViewPager.i_2 {

}
