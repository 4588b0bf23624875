/*
 * Hosts a four-page ViewPager with a sliding tab strip and keeps the owning MainActivity in step
 * with it. onViewCreated builds the pager, its TabAdapter and the tab strip. onResume may then
 * jump to a tab the activity asked for. Selecting a page writes its index back to the activity and
 * rebuilds the options menu, and scroll-state changes are passed to the memory graph on the first
 * page. The fragment must be attached to a MainActivity, because several callbacks cast
 * getActivity() to it.
 */
package app.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalnoto.smarttaskkiller.R;
import com.dalnoto.smarttaskkiller.view.MainActivity;
import com.dalnoto.smarttaskkiller.view.MemGraphView;
import com.dalnoto.smarttaskkiller.view.SlidingTabLayout;

public class MainFragment extends Fragment implements ViewPager.OnPageChangeListener {

    /**
     * These three are assigned in onViewCreated and read by onResume, the page callbacks and
     * getProcessListFragment, so those calls need the view to exist first.
     */
    public ViewPager viewPager;
    public SlidingTabLayout tabLayout;
    public TabAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(MainFragment.class.getName(),"onCreateView");
        return inflater.inflate(R.layout.main_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(MainFragment.class.getName(),"onActivityCreated");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(MainFragment.class.getName(),"onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(MainFragment.class.getName(), "onResume");
        // defaultTab is a one-shot request: it is read and reset to -1 before use, so a later
        // resume without a new request keeps the current page. For example 2 moves to the third
        // page once, while -1 or any other negative value does nothing.
        MainActivity activity = (MainActivity) getActivity();
        int defaultTab = activity.defaultTab;
        activity.defaultTab = -1;
        if(0 <= defaultTab) {
            viewPager.setCurrentItem(defaultTab);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(MainFragment.class.getName(),"onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(MainFragment.class.getName(),"onStop");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(MainFragment.class.getName(), "onViewCreated");
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The pages are managed by the fragment manager from getFragmentManager(), the one this
        // fragment itself belongs to, not a child manager.
        adapter = new TabAdapter(getFragmentManager());
        viewPager.setAdapter(adapter);

        tabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);

        // Page events reach this fragment through the tab strip's listener, not through one set
        // directly on the pager.
        tabLayout.setOnPageChangeListener(this);

        tabLayout.tabViewLayoutId = R.layout.tab;
        tabLayout.tabTitleId = R.id.tab_text;
        tabLayout.setViewPager(viewPager);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(MainFragment.class.getName(),"onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(MainFragment.class.getName(),"onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(MainFragment.class.getName(),"onDetach");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(MainFragment.class.getName(),"onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(MainFragment.class.getName(),"onCreate");
    }

    // Page scrolled: nothing to do
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    // Page selected: remember the current page and refresh the options menu
    @Override
    public void onPageSelected(int position) {
        Log.d(MainFragment.class.getName(), "onPageSelected("+position+")");
        MainActivity activity = (MainActivity) getActivity();
        // The page index doubles as the activity's view mode, in TabAdapter.getItem order: 0 kill
        // page, 1 log, 2 app list, 3 settings. invalidateOptionsMenu lets the activity rebuild its
        // menu for that mode.
        activity.viewMode = position;
        activity.invalidateOptionsMenu();
    }

    // Page scroll state changed: pass it on to the memory graph
    @Override
    public void onPageScrollStateChanged(int state) {
        Log.d(MainFragment.class.getName(), "onPageScrollStateChanged:"+state);
        // getFragment goes through instantiateItem, so this returns the page already added for
        // position 0 rather than a new one.
        KillPage result = (KillPage) adapter.getFragment(viewPager, 0);
        // Page 0 is expected to be a KillPage. Its graph view can still be null, for example
        // before that page has built its view, so the call is skipped then.
        MemGraphView view = result.memGraph;
        if(view != null) {
            view.setPageScrollState(state);
        }
    }

    /**
     * Supplies the four pages in a fixed order: KillPage, KillLogPage, AppListPage, then
     * SettingsFragment for position 3 and any other position. The fragment field gives holders of
     * the adapter a reference back to the enclosing MainFragment.
     */
    public class TabAdapter extends FragmentPagerAdapter {

        public MainFragment fragment = MainFragment.this;

        public TabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: return new KillPage();
                case 1: return new KillLogPage();
                case 2: return new AppListPage();
                default: return new SettingsFragment();
            }
        }
        /**
         * Returns the page at a position without making a duplicate:
         * FragmentPagerAdapter.instantiateItem looks the page up in the fragment manager and calls
         * getItem only when none is found. For example, position 2 yields the existing AppListPage
         * once it has been added.
         */
        public Fragment getFragment(ViewPager container, int position) {
            Object o = super.instantiateItem(container, position);
            return (Fragment) o;
        }
    }

    /**
     * Gives code outside this fragment the app-list page, the third tab.
     */
    public AppListPage getProcessListFragment() {
        // Page 2 must be an AppListPage, or this cast throws.
        return (AppListPage) adapter.getFragment(viewPager, 2);
    }
}
