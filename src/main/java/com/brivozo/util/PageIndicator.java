/*
 * Contract for a pager indicator that listens to ViewPager page changes and accepts the adapter
 * plus an extra page-change listener.
 */
package com.brivozo.util;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
	  void setAdapter(PagerAdapter adapter);
	  void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
