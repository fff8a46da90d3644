/*
 * Row of equal-width tabs, one per adapter page, each with a title, an optional icon and a URL
 * tag. setAdapter stores the adapter and builds the tabs through notifyDataSetChanged, which needs
 * a non-null adapter. setCurrentItem and the pager callbacks set the selected tab. A tab tap
 * updates only selectedIndex and sends the tab's URL to OnTabReselectedListener. onMeasure
 * computes tabWidth, which each TabView reads to force its own width.
 */
package com.brivozo.webapp;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivozo.util.IconPagerAdapter;
import com.brivozo.util.PageIndicator;

public class IconTabPageIndicator extends LinearLayout implements PageIndicator
{  
    /**
     * Title used when the adapter returns null for a page.
     */
    private static final CharSequence defaultTitle = "\\";
    private final LinearLayout tabContainer;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private PagerAdapter adapter;
    private Runnable scrollRunnable;
    /**
     * Set only through setCurrentItem and clamped by notifyDataSetChanged.
     */
    private int currentItem;
    /**
     * Follows setCurrentItem and also tab taps. The tap listener compares against it to tell
     * whether a different tab was tapped.
     */
    private int selectedIndex = 0;
    /**
     * Written in onMeasure and read by each TabView during the same pass. -1 means no forced
     * width.
     */
    private int tabWidth;
    private IconTabPageIndicator.OnTabReselectedListener tabReselectedListener;
    /**
     * Does not change the selected look or move a pager. The listener gets the tapped tab's URL
     * only when it differs from selectedIndex: with 0 selected, tapping tab 2 calls it, and
     * tapping tab 2 again does not.
     */
    private final View.OnClickListener tabClickListener = new View.OnClickListener() {      
        public void onClick(View view) {
			IconTabPageIndicator.TabView tabView = (IconTabPageIndicator.TabView)view;
			
			int oldSelected = selectedIndex;
			int newSelected = tabView.getTabIndex();
			
			selectedIndex = newSelected;
			
			if(oldSelected != newSelected && tabReselectedListener != null) 
			{
				tabReselectedListener.onTabReselected((String)tabView.getTag());
			}
        }
    };

    public IconTabPageIndicator(Context context) {
        this(context, null);
    }

    public IconTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Inner container styled by the tabPageIndicator attribute. Tab indices are positions
        // among its children.
        this.tabContainer = new LinearLayout(context, null, R.attr.tabPageIndicator);
        this.addView(this.tabContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Cancels any pending runnable before posting a new one, so at most one is queued. Posting
     * defers the work until after layout, when getLeft and getWidth are set.
     */
    private void scrollToTab(int index) {
        final View tabView = this.tabContainer.getChildAt(index);
        if(this.scrollRunnable != null) {
            this.removeCallbacks(this.scrollRunnable);
        }

        this.scrollRunnable = new Runnable() {
            public void run() {
                int scrollPos = tabView.getLeft();
                int half = (IconTabPageIndicator.this.getWidth() - tabView.getWidth()) / 2;
                scrollPos -= half;
	
            	// 暂缺滚动功能

                IconTabPageIndicator.this.scrollRunnable = null;
            }
        };
        this.post(this.scrollRunnable);
    }

    /**
     * Zero width with weight 1 gives every tab an equal share. The URL tag is what the tap
     * listener passes on, and the icon is set only for positive ids.
     */
    private void addTab(int index, CharSequence text, int iconResId, String url) {
        IconTabPageIndicator.TabView tabView = new IconTabPageIndicator.TabView(this.getContext());
        tabView.tabIndex = index;
        tabView.setOnClickListener(this.tabClickListener);
        tabView.setTitleText(text);
        tabView.setGravity(Gravity.CENTER);
        tabView.setTag(url);
        
        if(iconResId > 0) 
        {
        	tabView.setIconResource(iconResId);
        }
        
        this.tabContainer.addView(tabView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0F));
    }

    /**
     * Removes all tabs and rebuilds one per page. Icons and URLs come only from an
     * IconPagerAdapter. currentItem is clamped: with 5 pages and item 7 it becomes 4; with 0 pages
     * it becomes -1 and no tab is selected.
     */
    public void notifyDataSetChanged() {
        this.tabContainer.removeAllViews();
        PagerAdapter adapter = this.adapter;
        IconPagerAdapter iconAdapter = null;
        if(adapter instanceof IconPagerAdapter) {
            iconAdapter = (IconPagerAdapter)adapter;
        }

        int count = adapter.getCount();
        
        for(int i = 0; i < count; ++i) 
        {
            CharSequence title = adapter.getPageTitle(i);
            if(title == null) 
            {
                title = defaultTitle;
            }
            
            this.addTab(i, title, iconAdapter == null ? 0 : iconAdapter.getIconResId(i),
                    iconAdapter == null ? null : iconAdapter.getUrl(i));
        }

        if(this.currentItem >= count) 
        {
            this.currentItem = count - 1;
        }

        this.setCurrentItem(this.currentItem);
        this.requestLayout();
    }

    /**
     * A runnable kept while detached is posted again on attach.
     */
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(this.scrollRunnable != null) {
            this.post(this.scrollRunnable);
        }

    }

    /**
     * Removes the pending runnable when the view leaves the window; the field keeps it for
     * re-posting on attach.
     */
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(this.scrollRunnable != null) {
            this.removeCallbacks(this.scrollRunnable);
        }

    }

    /**
     * tabWidth must be set before super.onMeasure, because the children read it while being
     * measured. For example, an exact width of 720 with 4 tabs gives 180. One tab or an
     * UNSPECIFIED width leaves -1.
     */
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        boolean lockedExpanded = widthMode == MeasureSpec.EXACTLY;
        int childCount = this.tabContainer.getChildCount();
        this.tabWidth = -1;

        if(childCount > 1 && (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)) 
        {
            this.tabWidth = MeasureSpec.getSize(widthMeasureSpec) / childCount;
        }

        int oldWidth = this.getMeasuredWidth();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int newWidth = this.getMeasuredWidth();
        // When an exact width changes, the selection is applied again so the centring runnable
        // runs with the new sizes.
        if(lockedExpanded && oldWidth != newWidth) 
        {
            this.setCurrentItem(this.currentItem);
        }

    }

    public void onPageScrollStateChanged(int state) {
        if(this.pageChangeListener != null) {
            this.pageChangeListener.onPageScrollStateChanged(state);
        }

    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if(this.pageChangeListener != null) {
            this.pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    /**
     * Tabs are updated before the event is forwarded to the outer listener.
     */
    public void onPageSelected(int position) {
        this.setCurrentItem(position);
        if(this.pageChangeListener != null) {
            this.pageChangeListener.onPageSelected(position);
        }
    }

    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        this.notifyDataSetChanged();
    }

    /**
     * Sets both currentItem and selectedIndex, and marks only the matching child as selected. An
     * out-of-range item leaves every tab unselected and posts no runnable.
     */
    public void setCurrentItem(int item) {
        this.currentItem = item;
        this.selectedIndex = this.currentItem;
        int tabCount = this.tabContainer.getChildCount();

        for(int i = 0; i < tabCount; ++i) 
        {
            View child = this.tabContainer.getChildAt(i);
            boolean isSelected = i == item;
            child.setSelected(isSelected);
            if(isSelected) 
            {
                this.scrollToTab(item);
            }
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setOnTabReselectedListener(IconTabPageIndicator.OnTabReselectedListener listener) {
        this.tabReselectedListener = listener;
    }

    public interface OnTabReselectedListener {
        void onTabReselected(String url);
    }

    /**
     * Wraps the inflated tab_view layout. addTab fills in tabIndex.
     */
    private class TabView extends LinearLayout {
        private int tabIndex;
        private ImageView iconView;
        private TextView titleView;

        public TabView(Context context) 
        {
        	super(context, null, R.attr.tabView);
        	View view = inflate(context, R.layout.tab_view, null);
				
			iconView = view.findViewById(R.id.tab_image);
			titleView = view.findViewById(R.id.tab_text);
				
			addView(view);
        }

        public int getTabIndex() {
            return this.tabIndex;
        }

        /**
         * Non-positive ids are ignored, keeping the layout's default image.
         */
        public void setIconResource(int resId) {
            if(resId > 0) {
                this.iconView.setImageResource(resId);
            }

        }

        public void setTitleText(CharSequence text) {
            this.titleView.setText(text);
        }
        
        /**
         * Measures normally, then measures again with an exact width when the parent set a
         * positive tabWidth.
         */
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if(tabWidth > 0) 
            {
                super.onMeasure(MeasureSpec.makeMeasureSpec(tabWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        }
    }
}
