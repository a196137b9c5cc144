/*
 * Both modes parse into a CategoriesModel and share one grid adapter. isVod reads the "from"
 * argument on each call and picks the endpoint in refresh and the target in onItemTap. For shows,
 * a TvShowModel is built from the row's id, name and image and handed to MainActivity.
 */
package com.lorrotec.d2h.fragments;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrotec.d2h.R;
import com.lorrotec.d2h.activities.MainActivity;
import com.lorrotec.d2h.adapters.VodCategoryContentItemsAdapter;
import com.lorrotec.d2h.models.CategoriesContentModel;
import com.lorrotec.d2h.models.CategoriesModel;
import com.lorrotec.d2h.models.TvShowModel;
import com.lorrotec.d2h.utils.ApiConstants;

import java.io.IOException;

/**
 * Grid of the shows of one TV-shows tab (arguments header_tab_filter, type, from), or of the VOD
 * categories when "from" is "vod". A tap opens the show's pager or the category's items.
 */
public class TvShowsFragment extends ChannelFragment {
    /**
     * Filled by showResult and indexed by onItemTap with the adapter's positions.
     */
    private CategoriesModel categoriesModel;

    public TvShowsFragment() {
        // Set before onCreateView inflates, so the grid layout is used; this fragment's requests
        // read the arguments, not type.
        layout = R.layout.fragment_tv_shows;
    }

    private boolean isVod() {
        // Case-insensitive, so "VOD" also matches; a missing value counts as not VOD.
        return "vod".equalsIgnoreCase(getArguments().getString("from"));
    }

    @Override
    public void refresh() {
        if (isVod())
            load(ApiConstants.API_ADDRESS.VOD_CATEGORIES.path, null, null);
        else
            load(ApiConstants.API_ADDRESS.TVSHOWS.path, "header_tab_filter", getArguments().getString("header_tab_filter"));
    }

    @Override
    protected int showResult(String response) throws IOException {
        categoriesModel = new ObjectMapper().readValue(response, CategoriesModel.class);
        listView.setAdapter(new VodCategoryContentItemsAdapter(activity, categoriesModel));
        return categoriesModel.getResult().size();
    }

    @Override
    protected void onItemTap(int position) {
        CategoriesContentModel item = categoriesModel.getResult().get(position);
        if (isVod()) {
            ((MainActivity) activity).loadChannelFragment(item._id);
        } else {
            // Shows arrive as category rows, so their fields are copied into a new TvShowModel,
            // with category_name becoming the show's name.
            TvShowModel show = new TvShowModel();
            show._id = item._id;
            show.name = item.category_name;
            show.image_public_id = item.image_public_id;
            ((MainActivity) activity).showTvShowDetail(show);
        }
    }
}
