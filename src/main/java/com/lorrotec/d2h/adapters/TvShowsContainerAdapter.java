/*
 * Supplies the tabs of a ViewPager from a list of menu entries and uses each entry's menu_name as
 * the tab title. getItem builds a new fragment for each tab. instantiateItem and destroyItem keep
 * the attached fragments in a SparseArray keyed by position, so callers can reach a live page
 * through getRegisteredFragment.
 */
package com.lorrotec.d2h.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.lorrotec.d2h.fragments.ChannelFragment;
import com.lorrotec.d2h.fragments.TvShowsFragment;
import com.lorrotec.d2h.models.MenuTabModel;

import java.util.List;

public class TvShowsContainerAdapter extends FragmentPagerAdapter
{
    SparseArray<Fragment> registeredFragments = new SparseArray<>();
    private List<MenuTabModel> titles;

    public TvShowsContainerAdapter(FragmentManager mFragmentManager, List<MenuTabModel> titles)
    {
        super(mFragmentManager);
        this.titles = titles;
    }
    /**
     * Only swaps the list; the count, titles and new fragments read the new list from the next
     * call on.
     */
    public void setTitles(List<MenuTabModel> titles)
    {
        this.titles = titles;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return titles.get(position).menu_name;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // FragmentPagerAdapter may return a fragment the manager already holds without calling
        // getItem, so registering here also covers restored pages.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns null for a position whose fragment is not currently instantiated.
     */
    public Fragment getRegisteredFragment(int position)
    {
        return registeredFragments.get(position);
    }


    @Override
    public int getCount()
    {
        return titles.size();
    }

    @Override
    public Fragment getItem(int position)
    {
        Fragment fragment = null;
        Bundle args =new Bundle();
        // An entry whose menu_fix_flag matches "Browse Channel", ignoring case, opens a
        // ChannelFragment for "tvshows". Every other entry gets a TvShowsFragment filtered by its
        // menu_id, with its name as type. A null flag would throw here.
        if(titles.get(position).menu_fix_flag.equalsIgnoreCase("Browse Channel")){
             fragment = new ChannelFragment("tvshows");
        }else {
            args.putString("header_tab_filter", titles.get(position).menu_id);
            args.putString("type", titles.get(position).menu_name);
            args.putString("from", "tvshows");
            fragment = new TvShowsFragment();
            fragment.setArguments(args);
        }

        return fragment;

    }
}
