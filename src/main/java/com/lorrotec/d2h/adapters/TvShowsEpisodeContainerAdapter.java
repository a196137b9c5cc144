/*
 * Supplies the pages of a ViewPager for one TV show, titled by the given strings, and passes the
 * same show model to every page. Position 2 becomes the seasons page and every other position an
 * episodes page. Attached fragments are tracked by position between instantiateItem and
 * destroyItem so callers can reach them through getRegisteredFragment.
 */
package com.lorrotec.d2h.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.lorrotec.d2h.fragments.TvShowEpisodeFragment;
import com.lorrotec.d2h.fragments.TvShowSeasonFragment;
import com.lorrotec.d2h.models.TvShowModel;

import java.util.List;

public class TvShowsEpisodeContainerAdapter extends FragmentPagerAdapter
{
    SparseArray<Fragment> registeredFragments = new SparseArray<>();
    private List<String> titles;
    private TvShowModel model;

    public TvShowsEpisodeContainerAdapter(FragmentManager mFragmentManager, List<String> titles, TvShowModel model)
    {
        super(mFragmentManager);
        this.titles = titles;
        this.model=model;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return titles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Registered here because the superclass may return a fragment the manager already holds
        // without calling getItem.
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
     * Returns null when the page at that position is not currently instantiated.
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
        Fragment fragment;
        // The seasons page is tied to index 2, so the titles list must have that tab third; both
        // branches pass the tab title as "type".
        if (position==2)
        {
            Bundle args = new Bundle();
            args.putString("type",titles.get(position));
            fragment = new TvShowSeasonFragment(model);
            fragment.setArguments(args);
        } else
        {
            Bundle args = new Bundle();
            args.putString("type", titles.get(position));
            fragment = new TvShowEpisodeFragment(model);
            fragment.setArguments(args);
        }
        return fragment;
    }
}
