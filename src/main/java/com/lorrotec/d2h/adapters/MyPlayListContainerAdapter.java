/*
 * Pages the playlists, with one FragmentPlayList per PlayListModel, titled by its name and built
 * from its playlist id. instantiateItem records each page's fragment by position in
 * registeredFragments, where getRegisteredFragment reads it back.
 */
package com.lorrotec.d2h.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.lorrotec.d2h.fragments.FragmentPlayList;
import com.lorrotec.d2h.models.PlayListModel;

import java.util.List;

public class MyPlayListContainerAdapter extends FragmentStatePagerAdapter {

	private List<PlayListModel> titles;

	/**
	 * Maps position to fragment; an entry is replaced whenever its position is instantiated again.
	 */
	SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

	public MyPlayListContainerAdapter(FragmentManager fm,
								   List<PlayListModel> titles) {
		super(fm);
		this.titles = titles;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position).getName();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		registeredFragments.put(position, fragment);
		return fragment;
	}

	public Fragment getRegisteredFragment(int position) {
		return registeredFragments.get(position);
	}

	/**
	 * Lets super drop the page and keep its state, so swiping back makes it anew, then removes the
	 * fragment in its own transaction as well.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object){

		super.destroyItem(container, position, object);
		Fragment fragment = (Fragment)object;


		FragmentTransaction trans = fragment.getFragmentManager().beginTransaction();
		trans.remove(fragment);
		trans.commit();
	}
	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public Fragment getItem(int position) {
		// A new fragment is built each time the pager needs this page. getCount follows
		// titles.size(), so any change to titles needs a notifyDataSetChanged on this adapter.
		return new FragmentPlayList(titles.get(position).getPlaylistid());
	}

}
