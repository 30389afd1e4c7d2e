/*
 * Feeds a caller-built list of fragments to a ViewPager: the page count is the list size, and page
 * n is the n-th fragment. The list is kept by reference without a copy, so later changes by the
 * caller change the pages.
 */
package dvt.com.router.api2.adapter.home_view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the home screen's function pager, one fragment per page.
 */
public class FunctionViewpagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragmentList;

    public FunctionViewpagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
        super(fm);
        this.fragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }
}
