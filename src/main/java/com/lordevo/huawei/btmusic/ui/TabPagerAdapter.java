/*
 * Keeps an ordered list of fragments and a matching list of tab titles for a FragmentPagerAdapter.
 * Call addFragment for each page before the pager asks for counts, titles or items. When a
 * different page becomes primary, it asks the containing CustomPager to lay out again.
 */
package com.lordevo.huawei.btmusic.ui;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    /**
     * Holds the position that last caused a relayout; it starts at -1 so the first page shown
     * always causes one.
     */
    private int lastPosition = -1;

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        super.setPrimaryItem(container, position, object);

        // re-layout the pager once whenever the shown page changes
        if (position != lastPosition)
        {
            Fragment f = (Fragment)object;
            // The container must be a CustomPager, or this cast throws.
            CustomPager pager = ((CustomPager)container);
            // lastPosition changes only once the fragment has a view, so a page whose view isn't
            // created yet tries again on the next call.
            if (f != null && f.getView() != null)
            {
                lastPosition = position;
                pager.relayout(f.getView());
            } 
        }

    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
}
