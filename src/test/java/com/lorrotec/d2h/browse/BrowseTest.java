/*
 * Drives MainActivity under Robolectric against the test backend. Each test signs in a new user
 * through TestSession, opens a drawer entry, waits for a fragment's list to finish loading, then
 * checks item codes, taps, row menus, dialogs and started intents. The helpers share the a and
 * profile fields that open() sets, so open() comes first in every test. Waits go through
 * TestSession.waitFor, which advances the main looper while replies arrive on other threads; taps
 * and page changes idle the looper once, so the resulting fragment changes run before the next
 * assertion.
 */
package com.lorrotec.d2h.browse;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrotec.d2h.R;
import com.lorrotec.d2h.TestBackend;
import com.lorrotec.d2h.TestSession;
import com.lorrotec.d2h.activities.MainActivity;
import com.lorrotec.d2h.adapters.MyPlayListContainerAdapter;
import com.lorrotec.d2h.adapters.TvShowSeasonOptionsItemsAdapter;
import com.lorrotec.d2h.adapters.TvShowsContainerAdapter;
import com.lorrotec.d2h.adapters.TvShowsEpisodeContainerAdapter;
import com.lorrotec.d2h.models.CategoriesContentModel;
import com.lorrotec.d2h.models.ShowModel;
import com.lorrotec.d2h.models.TvShowSeasonModel;
import com.lorrotec.d2h.payment.SelectPackActivity;
import com.lorrotec.d2h.utils.AppSharedPrefrence;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Channel lists, TV shows, movies and playlists from MainActivity's menu against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * The activity built by open(); the helpers below read it and are null-unsafe before open()
     * has run.
     */
    private MainActivity a;
    /**
     * Sign-in reply from open(); session() reads its result.sessionId for the direct POSTs that
     * set up backend data.
     */
    private JSONObject profile;

    /**
     * TestBackend.url() has to run before app classes read d2h.base.url, so it runs once before
     * any test.
     */
    @BeforeClass
    public static void backend() {
        TestBackend.url();
    }

    /**
     * Every call signs up a fresh mobile, so each test starts with its own account, then builds
     * MainActivity through setup() and clicks the drawer row whose text contains entry; idle()
     * lets the resulting fragment transaction run.
     */
    private void open(String entry) throws Exception {
        profile = TestSession.signIn(RuntimeEnvironment.getApplication());
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((ListView) a.findViewById(R.id.drawer_list)).clickFirstItemContainingText(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String session() throws Exception {
        return profile.getJSONObject("result").getString("sessionId");
    }

    /**
     * Looked up on every call because taps replace the fragment in content_frame, so a stored
     * reference would go stale.
     */
    private Fragment content() {
        return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Looked up on every call; the pager's adapter changes type as the screens change (shows,
     * episodes, playlists).
     */
    private ViewPager pager() {
        return (ViewPager) a.findViewById(R.id.viewpager);
    }

    /** The fragment's list once its reply has been shown. */
    private AbsListView list(final Fragment f) throws Exception {
        // The list counts as ready when its progress bar is gone and it has an adapter, or when
        // the empty text is visible; in the empty case the list is still returned, so callers can
        // assert getCount() is 0.
        TestSession.waitFor(() -> f.getView() != null && f.getView().findViewById(R.id.browse_bar).getVisibility() == View.GONE
                && ((AbsListView) f.getView().findViewById(R.id.browse_list)).getAdapter() != null
                || f.getView() != null && f.getView().findViewById(R.id.browse_empty).getVisibility() == View.VISIBLE);
        return (AbsListView) f.getView().findViewById(R.id.browse_list);
    }

    /**
     * ShowModel rows give their code and every other item is cast to CategoriesContentModel for
     * its _id; an item of any other type throws ClassCastException.
     */
    private List<String> codes(AbsListView list) {
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            codes.add(item instanceof ShowModel ? ((ShowModel) item).code : ((CategoriesContentModel) item)._id);
        }
        return codes;
    }

    /**
     * The idle() call runs what the click posted, such as a fragment replacement or a started
     * request, before the caller checks the result.
     */
    private void tap(AbsListView list, int position) {
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A laid-out row of the list. */
    private View row(AbsListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // The list is measured and laid out at a fixed 1080x1920 so that it creates child views
        // for the current data.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // getChildAt counts only the laid-out children, so the adapter position is offset by the
        // first visible one; position 2 with first visible 0 gives child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Setting the item and idling lets the pager create that page's fragment before it is fetched
     * from the adapter's registry.
     */
    private Fragment page(int index) {
        pager().setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        Object adapter = pager().getAdapter();
        if (adapter instanceof TvShowsContainerAdapter)
            return ((TvShowsContainerAdapter) adapter).getRegisteredFragment(index);
        if (adapter instanceof TvShowsEpisodeContainerAdapter)
            return ((TvShowsEpisodeContainerAdapter) adapter).getRegisteredFragment(index);
        // Any adapter that is neither of the two TV types is taken to be the playlist adapter;
        // another type throws ClassCastException.
        return ((MyPlayListContainerAdapter) adapter).getRegisteredFragment(index);
    }

    private List<String> pageTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager().getAdapter().getCount(); i++)
            titles.add(pager().getAdapter().getPageTitle(i).toString());
        return titles;
    }

    /**
     * Depth-first in child order, with v itself checked first; returns the first match, or null
     * when the tree has none.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static Bitmap thumbnail(View row) {
        Drawable d = ((ImageView) row.findViewById(R.id.thumbnail)).getDrawable();
        // Null for any drawable that is not a BitmapDrawable, so only a decoded bitmap can be
        // compared with assertSame.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** Binds one row to the second item, then to the first and back while the first's image is still loading: the row keeps the second's. */
    private void recycledRowKeepsItsImage(ListAdapter adapter, ViewGroup list) throws Exception {
        // Waiting for pb_thumbnail to leave VISIBLE means the second item's image reply has been
        // handled for this row.
        final View row = adapter.getView(1, null, list);
        TestSession.waitFor(() -> row.findViewById(R.id.pb_thumbnail).getVisibility() != View.VISIBLE);
        Bitmap second = thumbnail(row);
        // The row is bound to item 0, which starts that image's request, and is then at once
        // rebound to item 1, so a reply for item 0 can arrive after the row shows item 1 again.
        adapter.getView(1, adapter.getView(0, row, list), list);
        // A separate view bound to item 0 shows when that image has come back; once its progress
        // bar hides, a late reply for item 0 has had its chance to reach the row.
        final View first = adapter.getView(0, null, list);
        TestSession.waitFor(() -> first.findViewById(R.id.pb_thumbnail).getVisibility() != View.VISIBLE);
        // assertSame needs the very same Bitmap object, so any reply for item 0 that had been
        // applied to the row would fail here.
        assertSame(second, thumbnail(row));
    }

    private AlertDialog dialog() throws Exception {
        // Waits for the newest dialog to be a showing AlertDialog, so a dialog shown earlier does
        // not satisfy a later call.
        TestSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void liveTvListsChannelsAndTapPlays() throws Exception {
        open("Live TV");
        AbsListView list = list(content());
        assertEquals(Arrays.asList("LIV001", "LIV002", "LIV003"), codes(list));
        // Position 0 is LIV001; the player should become visible with its title and a stream URL
        // that ends in that code.
        tap(list, 0);
        TestSession.waitFor(() -> a.findViewById(R.id.player_area).getVisibility() == View.VISIBLE);
        assertEquals("News 24", ((TextView) a.findViewById(R.id.tv_player_title)).getText().toString());
        assertTrue(shadowOf((VideoView) a.findViewById(R.id.video_view)).getVideoURIString().endsWith("video/LIV001.mp4"));
    }

    @Test
    public void tvShowTabsShowSeasonsAndASeasonsItems() throws Exception {
        open("TV Shows");
        // The tabs only appear once the reply has arrived, so this waits for the adapter type
        // rather than idling once.
        TestSession.waitFor(() -> pager().getAdapter() instanceof TvShowsContainerAdapter);
        assertEquals(Arrays.asList("Browse Channel", "Popular Shows"), pageTitles());
        assertEquals(Arrays.asList("LIV001", "LIV002", "LIV003"), codes(list(page(0))));
        // a channel row with its "live" badge, rebound below to a catch-up episode
        View badged = row(list(page(0)), 0);
        AbsListView shows = list(page(1));
        assertEquals(Arrays.asList("SHW1", "SHW2"), codes(shows));
        tap(shows, 0);
        assertTrue(pager().getAdapter() instanceof TvShowsEpisodeContainerAdapter);
        assertEquals(Arrays.asList("Latest", "Episodes", "Seasons"), pageTitles());
        // Latest lists episodes newest first, while the Episodes tab below lists the same four in
        // ascending order.
        assertEquals(Arrays.asList("EPS122", "EPS121", "EPS112", "EPS111"), codes(list(page(0))));
        assertEquals(Arrays.asList("EPS111", "EPS112", "EPS121", "EPS122"), codes(list(page(1))));
        AbsListView seasons = list(page(2));
        assertEquals(2, seasons.getCount());
        // rows of the other show's seasons, whose images no list has loaded yet
        String other = TestSession.post("tvshows/seasons", session(), "show_id=SHW2");
        // The SHW2 seasons are parsed straight from the backend reply and given to a new adapter;
        // the seasons list serves only as the parent view for getView.
        recycledRowKeepsItsImage(new TvShowSeasonOptionsItemsAdapter(a, new ObjectMapper().readValue(other, TvShowSeasonModel.class)), seasons);
        // Tapping a season hides the pager and puts that season's episode list in content_frame.
        tap(seasons, 1);
        assertEquals(View.GONE, a.findViewById(R.id.pager_area).getVisibility());
        AbsListView episodes = list(content());
        assertEquals(Arrays.asList("EPS121", "EPS122"), codes(episodes));
        // The channel row laid out earlier is rebound to an episode, and its tv_exclusive badge
        // has to become GONE, so a reused row drops the badge.
        assertEquals(View.GONE, episodes.getAdapter().getView(0, badged, episodes).findViewById(R.id.tv_exclusive).getVisibility());
    }

    @Test
    public void moviesCategoriesThenACategorysItems() throws Exception {
        open("Movies");
        AbsListView categories = list(content());
        assertEquals(Arrays.asList("CAT1", "CAT2", "CAT3"), codes(categories));
        tap(categories, 0);
        // Only three of the items are expected for category 0, the first of the three categories.
        assertEquals(Arrays.asList("MOV101", "MOV103", "MOV105"), codes(list(content())));
    }

    @Test
    public void addToNewPlaylistThenSeeAndDeleteIt() throws Exception {
        open("Live TV");
        AbsListView list = list(content());
        // row() is called again after the menu click so the list is laid out anew before
        // tv_add_playlist is clicked.
        row(list, 1).findViewById(R.id.iv_menu).performClick();
        row(list, 1).findViewById(R.id.tv_add_playlist).performClick();
        AlertDialog add = dialog();
        ((EditText) find(add.getWindow().getDecorView(), EditText.class)).setText("Evening");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast confirms that the add reply came back with the new playlist's name.
        TestSession.waitFor(() -> "Added to Evening".equals(ShadowToast.getTextOfLatestToast()));

        shadowOf((ListView) a.findViewById(R.id.drawer_list)).clickFirstItemContainingText("My Playlist");
        TestSession.waitFor(() -> pager().getAdapter() instanceof MyPlayListContainerAdapter);
        assertEquals(Arrays.asList("Evening"), pageTitles());
        AbsListView items = list(page(0));
        assertEquals(Arrays.asList("LIV002"), codes(items));
        // Deleting needs a confirmation dialog; the empty text becoming visible shows the reload
        // after the delete, and the same list view then holds 0 items.
        row(items, 0).findViewById(R.id.iv_delete).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final View empty = page(0).getView().findViewById(R.id.browse_empty);
        TestSession.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, items.getCount());
    }

    @Test
    public void paidLiveChannelOpensThePackScreen() throws Exception {
        open("Live TV");
        // Position 2 is LIV003, which opens SelectPackActivity with its charge code and pack
        // instead of playing, so player_area stays GONE.
        tap(list(content()), 2);
        TestSession.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(SelectPackActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("LIV003", intent.getStringExtra("charge_code"));
        assertEquals("PM103", intent.getStringExtra("packs"));
        assertEquals(View.GONE, a.findViewById(R.id.player_area).getVisibility());
    }

    @Test
    public void categoryWithEveryItemBlockedShowsEmptyText() throws Exception {
        open("Movies");
        // Blocking language pa for this account before the category is tapped leaves category 3
        // with no items, so the empty text has to show.
        TestSession.post("languages/block", session(), "language_code=pa");
        tap(list(content()), 2);
        AbsListView items = list(content());
        assertEquals(View.VISIBLE, content().getView().findViewById(R.id.browse_empty).getVisibility());
        assertEquals(0, items.getCount());
    }

    @Test
    public void rowMenuAddsToAnExistingPlaylist() throws Exception {
        open("Live TV");
        // The playlist Old is made by a direct POST before the list loads, so the dialog offers it
        // as its first entry.
        TestSession.post("playlists/add", session(), "asset_id=aliv001&name=Old");
        AbsListView list = list(content());
        row(list, 2).findViewById(R.id.iv_menu).performClick();
        row(list, 2).findViewById(R.id.tv_add_playlist).performClick();
        shadowOf(dialog().getListView()).performItemClick(0);
        TestSession.waitFor(() -> "Added to Old".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rowMenuSharesTheChannel() throws Exception {
        open("Live TV");
        AbsListView list = list(content());
        row(list, 0).findViewById(R.id.iv_menu).performClick();
        row(list, 0).findViewById(R.id.tv_share).performClick();
        // The started intent is a chooser whose EXTRA_INTENT carries the text: title, base URL,
        // then share/<code>/<name in lowercase with hyphens>.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("News 24 " + TestBackend.url() + "share/LIV001/news-24", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playlistPageShowsAgainAfterSwipingAwayAndKeepsRowImages() throws Exception {
        open("Live TV");
        // Builds three playlists: One holds LIV001 and then LIV002, added through its playlistid,
        // while Two and Three each hold LIV003.
        JSONObject added = new JSONObject(TestSession.post("playlists/add", session(), "asset_id=aliv001&name=One"));
        TestSession.post("playlists/add", session(), "asset_id=aliv002&playlistid=" + added.getJSONObject("result").getString("playlistid"));
        TestSession.post("playlists/add", session(), "asset_id=aliv003&name=Two");
        TestSession.post("playlists/add", session(), "asset_id=aliv003&name=Three");
        shadowOf((ListView) a.findViewById(R.id.drawer_list)).clickFirstItemContainingText("My Playlist");
        TestSession.waitFor(() -> pager().getAdapter() instanceof MyPlayListContainerAdapter);
        AbsListView items = list(page(0));
        // thumbnails are sized, and so get new URLs, once the first row is drawn
        TestSession.waitFor(() -> AppSharedPrefrence.getImageSize(a, "width") > 0);
        recycledRowKeepsItsImage(items.getAdapter(), items);
        // swiped two pages away and back
        page(1);
        // On page 2, page 0 is two away, beyond ViewPager's default offscreen limit of one, so its
        // fragment is destroyed; going back to page 1 has to recreate it and reload its items.
        list(page(2));
        page(1);
        assertEquals(Arrays.asList("LIV001", "LIV002"), codes(list(page(0))));
    }
}
