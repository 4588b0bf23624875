package com.dalnoto.smarttaskkiller.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.ui.fragments.MainFragment;
import app.ui.fragments.TabIndicatorView;

import com.dalnoto.smarttaskkiller.R;

/**
 * To be used with ViewPager to provide a tab indicator component which give constant feedback as to
 * the user's scroll progress.
 * <p/>
 * To use the component, simply add it to your view hierarchy. Then call
 * {@link #setViewPager(ViewPager)} providing it the ViewPager this layout is being used for.
 * <p/>
 * The colors can be customized via {@link #setDividerColors(int...)},
 * {@link #setSelectedIndicatorColors(int...)} or a {@link TabColorizer}.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public ViewPager viewPager;
    /**
     * setViewPager installs its own listener on the pager, so outside listeners go here and are
     * called after the tab strip is updated.
     */
    public ViewPager.OnPageChangeListener pageListener;
    /**
     * 24 dp in pixels (48 px at density 2.0). It is subtracted from the scroll target so the
     * selected tab sits that far from the left edge.
     */
    public int titleOffset;
    /**
     * 0 means every tab is built as the default TextView; otherwise tabTitleId is looked up inside
     * the inflated layout.
     */
    public int tabViewLayoutId;
    public int tabTitleId;

    public final TabIndicatorView tabStrip;

    /**
     * Set the custom {@link TabColorizer} to be used.
     * <p/>
     * If you only require simple custmisation then you can use
     * {@link #setDividerColors(int...)} and {@link TabIndicatorView} will manage the color
     * for you.
     */
    public void setCustomTabColorizer(SlidingTabLayout.TabColorizer tabColorizer) {
        TabIndicatorView tabStrip = this.tabStrip;
        tabStrip.colorizer = tabColorizer;
        tabStrip.invalidate();
    }

    /**
     * Sets the colors to be used for the dividers and clears any custom {@link TabColorizer}.
     */
    public void setDividerColors(int ... colors) {
        TabIndicatorView tabStrip = this.tabStrip;
        tabStrip.colorizer = null;
        tabStrip.defaultColors.dividerColors = colors;
        tabStrip.invalidate();
    }

    /**
     * Sets the colors to be used for indicating the selected tab and clears any custom
     * {@link TabColorizer}.
     */
    public void setSelectedIndicatorColors(int ... colors) {
        TabIndicatorView tabStrip = this.tabStrip;
        tabStrip.colorizer = null;
        tabStrip.defaultColors.indicatorColors = colors;
        tabStrip.invalidate();
    }

    /**
     * Custom colorizer for the tab strip.
     */
    public interface TabColorizer {

    }

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        titleOffset = (int) (getResources().getDisplayMetrics().density * 24);

        tabStrip = new TabIndicatorView(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Set the {@link ViewPager.OnPageChangeListener}. When using {@link SlidingTabLayout} you are
     * required to set any {@link ViewPager.OnPageChangeListener} through this method. This is so
     * that the layout can update it's scroll position correctly.
     *
     * @see ViewPager#setOnPageChangeListener(ViewPager.OnPageChangeListener)
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageListener = listener;
    }

    /**
     * Sets the associated view pager. Note that the assumption here is that the pager content
     * (number of tabs and tab titles) does not change after this call has been made.
     */
    public void setViewPager(ViewPager viewPager) {
        // Cleared first so repeated calls never stack a second set of tabs.
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            // Replaces any listener already on the pager; use setOnPageChangeListener on this
            // class instead.
            viewPager.setOnPageChangeListener(new PageChangeListener());

            // The adapter must be a MainFragment.TabAdapter whose fragment is attached, since tab
            // titles are read through its activity.
            final MainFragment.TabAdapter adapter = (MainFragment.TabAdapter) this.viewPager.getAdapter();
            TabClickListener tabClickListener = new TabClickListener();

            // the pager always holds four tabs
            for (int i = 0; i < 4; i++) {
                View tabView = null;
                TextView tabTitleView = null;

                if (tabViewLayoutId != 0) {
                    // If there is a custom tab view layout id set, try and inflate it
                    tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip,
                            false);
                    tabTitleView = (TextView) tabView.findViewById(tabTitleId);
                }

                if (tabView == null) {
                    // Default tab: a bold, padded, all-caps TextView
                    Context context = getContext();
                    TextView defaultTabView = new TextView(context);
                    defaultTabView.setGravity(Gravity.CENTER);
                    defaultTabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                    defaultTabView.setTypeface(Typeface.DEFAULT_BOLD);
                    TypedValue outValue = new TypedValue();
                    getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    defaultTabView.setBackgroundResource(outValue.resourceId);
                    defaultTabView.setAllCaps(true);
                    int padding = (int) (getResources().getDisplayMetrics().density * 16.0f);
                    defaultTabView.setPadding(padding, padding, padding, padding);
                    tabView = defaultTabView;
                }

                // A custom layout must either contain tabTitleId or be a TextView itself;
                // otherwise there is no title view to set.
                if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                    tabTitleView = (TextView) tabView;
                }

                Typeface typeFaceLight = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Light.ttf");
                if (i == 0) {
                    tabTitleView.setText(adapter.fragment.getActivity().getString(R.string.tab_kill));
                } else if (i == 1) {
                    tabTitleView.setText(adapter.fragment.getActivity().getString(R.string.tab_loglist));
                } else if (i == 2) {
                    tabTitleView.setText(adapter.fragment.getActivity().getString(R.string.tab_applist));
                } else if (i == 3) {
                    tabTitleView.setText(adapter.fragment.getActivity().getString(R.string.tab_preference));
                } else {
                    tabTitleView.setText("");
                }
                tabTitleView.setTypeface(typeFaceLight);
                tabView.setOnClickListener(tabClickListener);


                // A tab view without an ImageView with id tab_icon, like the default tab, gets no icon.
                ImageView imageView = (ImageView) tabView.findViewById(R.id.tab_icon);
                if (imageView == null) {
                } else if (i == 0) {
                    imageView.setImageResource(R.drawable.tab0);
                } else if (i == 1) {
                    imageView.setImageResource(R.drawable.tab1);
                } else if (i == 2) {
                    imageView.setImageResource(R.drawable.tab2);
                } else if (i == 3) {
                    imageView.setImageResource(R.drawable.tab3);
                }

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // Equal weight on all four tabs shares any spare width evenly.
                lp.weight = 1;
                tabStrip.addView(tabView, lp);
            }
        }
    }

    /**
     * off is the number of pixels into the tab; an empty strip or an out-of-range index leaves the
     * scroll unchanged.
     */
    public void scrollToTab(int tab, int off) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if (tabStripChildCount == 0 || tab < 0 || tab >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tab);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + off;

            // Only tab 0 with no offset skips titleOffset, so the first tab stays flush at 0. Tab
            // 2 with left 400, off 50 and titleOffset 48 scrolls to 402.
            if (tab > 0 || off > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= titleOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            // Realigns the strip to the pager's current page whenever the view is attached.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        public int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }

            tabStrip.selectedPosition = position;
            tabStrip.positionOffset = positionOffset;
            tabStrip.invalidate();

            View selectedTitle = tabStrip.getChildAt(position);
            // The fraction of the way to the next page, in pixels of the current tab: 0.25 of a
            // 200 px tab is 50.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);

            if (pageListener != null) {
                pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;

            if (pageListener != null) {
                pageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // During a drag or settle, onPageScrolled already moves the strip; only a selection
            // made while idle (such as a non-smooth setCurrentItem) needs to jump here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.selectedPosition = position;
                tabStrip.positionOffset = 0;
                tabStrip.invalidate();
                scrollToTab(position, 0);
            }

            if (pageListener != null) {
                pageListener.onPageSelected(position);
            }
        }

    }

    public class TabClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Matches the clicked view to its tab index by identity; clicks on any other view are
            // ignored.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

}
