/*
 * Runs the main screen, switching among three areas: a fragment container, a tabbed pager, and a
 * video player with recommendations beneath it. selectMenu is reached from the drawer, the bottom
 * tabs, Back and launch intents. It either swaps in a fragment through loadFragment, opens another
 * activity, or sends a request whose reply builds a pager through showPager; both swap paths call
 * leaveScreen first to tear down what was showing. Playback starts from a charge code resolved to
 * a URL, or from a local file, and the stop position of online titles is saved to preferences. An
 * offline save fetches a download URL, writes a thumbnail and hands the job to DownloadService,
 * whose local broadcasts refresh My Downloads while it is showing.
 */
package com.lorrotec.d2h.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrotec.d2h.R;
import com.lorrotec.d2h.adapters.MyPlayListContainerAdapter;
import com.lorrotec.d2h.adapters.TvShowsContainerAdapter;
import com.lorrotec.d2h.adapters.TvShowsEpisodeContainerAdapter;
import com.lorrotec.d2h.application.NexgTvApplication;
import com.lorrotec.d2h.database.DataBaseHelper;
import com.lorrotec.d2h.fragments.ChannelFragment;
import com.lorrotec.d2h.fragments.FragmentPlayList;
import com.lorrotec.d2h.fragments.HomeFragment;
import com.lorrotec.d2h.fragments.RecommendFragment;
import com.lorrotec.d2h.fragments.RewardsFragment;
import com.lorrotec.d2h.fragments.SettingsFragment;
import com.lorrotec.d2h.fragments.TvShowsFragment;
import com.lorrotec.d2h.interfaces.ApiResponseListener;
import com.lorrotec.d2h.models.AppInfo;
import com.lorrotec.d2h.models.AssetModel;
import com.lorrotec.d2h.models.AssetResponseModel;
import com.lorrotec.d2h.models.MenuTabModel;
import com.lorrotec.d2h.models.MoviesContentModel;
import com.lorrotec.d2h.models.MoviesModel;
import com.lorrotec.d2h.models.OfflineModel;
import com.lorrotec.d2h.models.PlayListModel;
import com.lorrotec.d2h.models.TvShowModel;
import com.lorrotec.d2h.payment.SelectPackActivity;
import com.lorrotec.d2h.services.DownloadService;
import com.lorrotec.d2h.utils.ApiCall;
import com.lorrotec.d2h.utils.ApiConstants;
import com.lorrotec.d2h.utils.AppSharedPrefrence;
import com.lorrotec.d2h.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The hub: drawer menu, toolbar (title, spinner, search, filter mark), one fragment container, one
 * pager area for the pager adapters, the player with its recommendations below it, and the hooks of
 * the offline downloads. Request codes: 1 video url, 2 TV show tabs, 3 playlists for the add dialog,
 * 4 playlists for My Playlist, 5 add to playlist, 6 delete from playlist, 7 download url.
 */
public class MainActivity extends AppCompatActivity implements ApiResponseListener {
    // indexes of R.array.main_menu; the first four are also the bottom tabs
    private static final int MENU_HOME = 0, MENU_LIVE_TV = 1, MENU_TV_SHOWS = 2, MENU_MOVIES = 3,
            MENU_PLAYLIST = 4, MENU_DOWNLOADS = 5, MENU_VOUCHERS = 6, MENU_LANGUAGE = 7, MENU_REWARDS = 8,
            MENU_SETTINGS = 9;

    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    /**
     * These are public state that other screens set and read. charge_code is the title to resolve
     * to a video URL; packs goes to the pack screen on a 402 reply; asset_id is the target of
     * add-to-playlist. search_name is set by search() and cleared once a video URL resolves.
     */
    public String charge_code = "", packs = "", asset_id = "", currentTab = "1", search_name = "";
    /**
     * When true, the next resolved URL starts at resumeProgress instead of 0.
     */
    public boolean isResume;
    public ImageView iv_clicked_image;
    /**
     * Holds milliseconds taken from VideoView.getCurrentPosition by saveResumePosition.
     */
    public long resumeProgress;
    public AssetResponseModel resumeModel;
    /**
     * The first entry of pipModel.result supplies the Up next label in setDataIntoPlayerPip.
     */
    public MoviesContentModel pipModel;

    private String[] menu;
    private TextView tvTitle, tvFilterMark, tvPlayerTitle, tvUpNext;
    private Spinner spinner;
    private EditText etSearch;
    private View searchBox, contentFrame, pagerArea, playerArea, bottomTabs;
    private TabLayout tabs;
    private ViewPager viewPager;
    private VideoView videoView;
    private Fragment currentFragment;
    /**
     * True while a local file plays, so that file's position is never saved as the online resume
     * point.
     */
    private boolean playingOffline;
    /**
     * Holds the item whose download-URL request (code 7) is in flight. It is read when the reply
     * arrives, and a later save overwrites it.
     */
    private OfflineModel pendingOffline;
    /**
     * A single mapper is shared by every reply parsed in onResponse.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Registered in onCreate and unregistered in onDestroy. It acts only while My Downloads is the
     * attached current fragment.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (currentFragment instanceof MyDownloadActivity && currentFragment.isAdded()) {
                MyDownloadActivity downloads = (MyDownloadActivity) currentFragment;
                AppInfo appInfo = (AppInfo) intent.getSerializableExtra(DownloadService.EXTRA_APP_INFO);
                // a download started while the list is open has a row the list hasn't loaded yet
                if (appInfo != null && !downloads.holds(appInfo.code)) {
                    downloads.newAdapter();
                } else {
                    downloads.notifiyAdapter();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // setStatusBarColor exists only from Lollipop on, so older devices keep their default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.tab_home_dark));
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        tvTitle = (TextView) findViewById(R.id.tv_main_title);
        tvFilterMark = (TextView) findViewById(R.id.tv_filter_mark);
        spinner = (Spinner) findViewById(R.id.toolbar_spinner);
        searchBox = findViewById(R.id.ll_search);
        etSearch = (EditText) findViewById(R.id.et_search);
        contentFrame = findViewById(R.id.content_frame);
        pagerArea = findViewById(R.id.pager_area);
        tabs = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        playerArea = findViewById(R.id.player_area);
        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        tvPlayerTitle = (TextView) findViewById(R.id.tv_player_title);
        tvUpNext = (TextView) findViewById(R.id.tv_up_next);
        bottomTabs = findViewById(R.id.bottom_tabs);

        // The toggle puts the drawer icon on the toolbar; syncState matches that icon to the
        // drawer's starting state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.main_drawer_open, R.string.main_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        // menu is indexed by the MENU_ constants and also supplies the screen titles, so the
        // resource's order must match those constants.
        menu = getResources().getStringArray(R.array.main_menu);
        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, menu));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectMenu(position);
            }
        });
        // Each child of the bottom bar is cast to TextView and takes the label at the same index,
        // so the bar needs no more children than menu has entries. The loop index is copied to a
        // final local so each listener keeps its own value.
        ViewGroup tabBar = (ViewGroup) bottomTabs;
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            final int index = i;
            ((TextView) tabBar.getChildAt(i)).setText(menu[i]);
            tabBar.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectMenu(index);
                }
            });
        }
        findViewById(R.id.iv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's Search action runs a search; returning true consumes it,
                // while any other action goes on to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.iv_player_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePlayer();
            }
        });
        // The receiver is registered before the first screen loads, so progress from a download
        // that is already running still reaches My Downloads.
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver,
                new IntentFilter(DownloadService.ACTION_DOWNLOAD_BROAD_CAST));
        // the download notification opens My Downloads; a push carries the code of a title to play
        selectMenu("STOPOPEN".equals(getIntent().getAction()) ? MENU_DOWNLOADS : MENU_HOME);
        // This runs after the first screen is loaded, so a pushed title opens the player over it.
        playPushedCode(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent and its extras, not the launch
        // one.
        setIntent(intent);
        if ("STOPOPEN".equals(intent.getAction())) {
            selectMenu(MENU_DOWNLOADS);
        }
        playPushedCode(intent);
    }

    private void playPushedCode(Intent intent) {
        String code = intent.getStringExtra("code");
        // A missing or blank code does nothing, so ordinary launches and the downloads
        // notification never start playback.
        if (code != null && code.trim().length() > 0) {
            // A pushed title resets packs and asset_id to "" and turns resume off, so it starts
            // from 0 and carries no values from the title before it.
            charge_code = code;
            packs = "";
            asset_id = "";
            isResume = false;
            getVideoUrlFromChargeCode();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only while the player is visible: its position is saved, then playback pauses.
        if (playerArea.getVisibility() == View.VISIBLE) {
            saveResumePosition();
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered so no broadcast reaches a destroyed activity, and the
        // downloads timer is cancelled as leaveScreen would do.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        if (currentFragment instanceof MyDownloadActivity) {
            ((MyDownloadActivity) currentFragment).cancelTask();
        }
        videoView.stopPlayback();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back unwinds in a fixed order: first the drawer, then the player, then any screen other
        // than Home returns to Home. Only from Home does the activity close.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else if (playerArea.getVisibility() == View.VISIBLE) {
            closePlayer();
        } else if (!(currentFragment instanceof HomeFragment)) {
            selectMenu(MENU_HOME);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super hands results of fragment-started requests (5000) on to the fragment
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored. 778 opens Live TV; 2001 and 2011 reload the
        // subscription or the activation, but only if Settings is still the current screen.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 778) {
            selectMenu(MENU_LIVE_TV);
        } else if (requestCode == 2001 && currentFragment instanceof SettingsFragment) {
            ((SettingsFragment) currentFragment).getMySubscription();
        } else if (requestCode == 2011 && currentFragment instanceof SettingsFragment) {
            ((SettingsFragment) currentFragment).getMyActivation();
        }
    }

    /**
     * TV shows and Playlist only send a request here; their pager appears when reply 2 or 4
     * arrives, and nothing changes if that reply fails.
     */
    private void selectMenu(int index) {
        drawerLayout.closeDrawers();
        switch (index) {
            case MENU_HOME:
                loadFragment(new HomeFragment());
                break;
            case MENU_LIVE_TV:
                loadChannelFragment("livetv");
                break;
            case MENU_TV_SHOWS:
                get(ApiConstants.API_ADDRESS.TVSHOW_TABS.path, new HashMap<String, String>(), 2);
                break;
            case MENU_MOVIES:
                Bundle args = new Bundle();
                args.putString("from", "vod");
                TvShowsFragment movies = new TvShowsFragment();
                movies.setArguments(args);
                loadFragment(movies);
                break;
            case MENU_PLAYLIST:
                get(ApiConstants.API_ADDRESS.PLAYLISTS.path, new HashMap<String, String>(), 4);
                break;
            case MENU_DOWNLOADS:
                loadFragment(new MyDownloadActivity());
                break;
            // Vouchers and Language open their own activities and return early, so the title and
            // the current screen stay as they were.
            case MENU_VOUCHERS:
                startActivity(new Intent(this, MyVouchersActivity.class));
                return;
            case MENU_LANGUAGE:
                startActivity(new Intent(this, ManageLanguageActivity.class));
                return;
            case MENU_REWARDS:
                loadFragment(new RewardsFragment());
                break;
            case MENU_SETTINGS:
                loadFragment(new SettingsFragment());
                break;
        }
        // The title is set straight away, so for TV shows and Playlist it changes even before, or
        // without, a successful reply.
        setScreenTitle(menu[index]);
    }

    public void setScreenTitle(String title) {
        tvTitle.setText(title);
    }

    public View getSpinnnerInActionBar() {
        return spinner;
    }

    public void showBottomTab() {
        bottomTabs.setVisibility(View.VISIBLE);
    }

    public void isFilterApplied(boolean applied) {
        tvFilterMark.setVisibility(applied ? View.VISIBLE : View.GONE);
    }

    /**
     * This is public so fragments can navigate. leaveScreen runs first so the downloads timer and
     * the old pager pages are released before the container is shown again.
     */
    public void loadFragment(Fragment fragment) {
        leaveScreen();
        pagerArea.setVisibility(View.GONE);
        contentFrame.setVisibility(View.VISIBLE);
        currentFragment = fragment;
        // commitAllowingStateLoss lets this run from network callbacks after state is saved
        // without throwing; such a swap can be lost if the activity is recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
    }

    public void loadChannelFragment(String type) {
        loadFragment(new ChannelFragment(type));
    }

    public void loadNonStopNewsFragment() {
        loadChannelFragment("nonstopnews");
    }

    public void loadSpotlightFragment() {
        loadChannelFragment("spotlight");
    }

    public void loadOriginalFragment() {
        loadChannelFragment("original");
    }

    public void loadQuickyFragment() {
        loadChannelFragment("quicky");
    }

    public void showTvShowDetail(TvShowModel show) {
        // Tab titles come from R.array.main_show_tabs and are passed to the episode adapter
        // together with the show.
        List<String> titles = Arrays.asList(getResources().getStringArray(R.array.main_show_tabs));
        showPager(new TvShowsEpisodeContainerAdapter(getSupportFragmentManager(), titles, show));
        setScreenTitle(show.name);
    }

    private void showPager(PagerAdapter adapter) {
        leaveScreen();
        // The container's fragment is removed, not hidden, and currentFragment becomes null. As a
        // result, Back sees a screen other than Home and returns to Home.
        if (currentFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(currentFragment).commitAllowingStateLoss();
            currentFragment = null;
        }
        contentFrame.setVisibility(View.GONE);
        pagerArea.setVisibility(View.VISIBLE);
        viewPager.setAdapter(adapter);
        // One tab is built per adapter page, titled by the adapter's page titles.
        tabs.setupWithViewPager(viewPager);
    }

    /**
     * Ends the screen being left: My Downloads stops its timer and gives the toolbar back; the
     * pager drops its adapter and its pages (FragmentPagerAdapter would otherwise hand the next
     * adapter the old pages, found by their "android:switcher:" tags).
     */
    private void leaveScreen() {
        if (currentFragment instanceof MyDownloadActivity) {
            ((MyDownloadActivity) currentFragment).cancelTask();
            toolbar.setBackgroundColor(getResources().getColor(R.color.tab_home));
            searchBox.setVisibility(View.VISIBLE);
        }
        if (viewPager.getAdapter() != null) {
            // The count is read before the adapter is detached, because the page tags run from 0
            // to count-1. For example, three pages in a pager with id N are tagged
            // "android:switcher:N:0" through ":2".
            int count = viewPager.getAdapter().getCount();
            viewPager.setAdapter(null);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // the pages are detached now, so fm.getFragments() (added ones only) would miss them
            for (int i = 0; i < count; i++) {
                Fragment fragment = fm.findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + i);
                if (fragment != null) {
                    transaction.remove(fragment);
                }
            }
            // commitNow finishes the removals before the caller sets a new adapter or fragment, so
            // the new pager starts with no old pages registered.
            transaction.commitNowAllowingStateLoss();
        }
    }

    // ---- network ----

    private Map<String, String> headers() {
        // These are the same two headers the account screens send; authorization carries the
        // session id stored after OTP verification.
        Map<String, String> headers = new HashMap<>();
        headers.put("appinventiv", "digivive");
        headers.put("authorization", AppSharedPrefrence.getString(this, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));
        return headers;
    }

    private void get(String path, HashMap<String, String> params, int requestCode) {
        // Every request shares the tag "main" and this activity as listener, so only requestCode
        // tells the replies apart in onResponse.
        ApiCall.getInstance().makeGetRequest(this, path, params, headers(), this, "main", requestCode);
    }

    private void post(String path, HashMap<String, String> params, int requestCode) {
        ApiCall.getInstance().makePostRequest(this, path, params, headers(), this, "main", requestCode);
    }

    @Override
    public void onResponse(String response, int requestCode) throws IOException {
        // Replies that arrive while the activity is finishing are dropped, so no toast or fragment
        // transaction touches a closing screen.
        if (isFinishing()) {
            return;
        }
        // readTree throws IOException for a body that is not JSON. path() returns a missing node
        // instead of null, so an absent error_code simply counts as not ok.
        JsonNode root = objectMapper.readTree(response);
        boolean ok = "200".equals(root.path("error_code").asText());
        String message = root.path("error_string").asText();
        switch (requestCode) {
            case 1:
                if (ok) {
                    AssetModel asset = objectMapper.treeToValue(root, AssetResponseModel.class).assetData;
                    // The video resumes only when isResume is set; for example, isResume true with
                    // resumeProgress 90000 seeks to 1:30.
                    play(asset.url, asset.name, isResume ? resumeProgress : 0, false);
                    // charge_code is stored next to resumeProgress, so Home's resume header knows
                    // which title the saved position belongs to.
                    AppSharedPrefrence.putString(this, "charge_code", charge_code);
                    search_name = "";
                    // The recommendations for the resolved asset replace any earlier ones under
                    // the player.
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.recommend_container, new RecommendFragment(asset.code)).commitAllowingStateLoss();
                } else if ("402".equals(root.path("error_code").asText())) {
                    Intent intent = new Intent(this, SelectPackActivity.class);
                    intent.putExtra("FROM", "MainActivity");
                    intent.putExtra("packs", packs);
                    intent.putExtra("charge_code", charge_code);
                    startActivity(intent);
                } else {
                    AppUtils.showToast(this, message);
                }
                break;
            case 2:
                if (ok) {
                    // The result array becomes the tab list. A failed reply shows nothing and
                    // leaves the current screen in place.
                    List<MenuTabModel> menuTabs = objectMapper.convertValue(root.get("result"), new TypeReference<List<MenuTabModel>>() { });
                    showPager(new TvShowsContainerAdapter(getSupportFragmentManager(), menuTabs));
                }
                break;
            case 3:
            case 4:
                // A missing result converts to null, which the add dialog treats as no lists and
                // My Playlist skips. An empty list still opens My Playlist, after the toast.
                List<PlayListModel> lists = objectMapper.convertValue(root.get("result"), new TypeReference<List<PlayListModel>>() { });
                if (requestCode == 3) {
                    showPlaylistDialog(lists);
                } else if (lists != null) {
                    if (lists.isEmpty()) {
                        AppUtils.showToast(this, getString(R.string.main_no_playlist));
                    }
                    showPager(new MyPlayListContainerAdapter(getSupportFragmentManager(), lists));
                }
                break;
            case 5:
                AppUtils.showToast(this, message);
                break;
            case 6:
                AppUtils.showToast(this, message);
                // After a successful delete, only the visible playlist page reloads; it is found
                // through the adapter's registered fragments.
                if (ok && viewPager.getAdapter() instanceof MyPlayListContainerAdapter) {
                    Fragment page = ((MyPlayListContainerAdapter) viewPager.getAdapter()).getRegisteredFragment(viewPager.getCurrentItem());
                    if (page instanceof FragmentPlayList) {
                        ((FragmentPlayList) page).refresh();
                    }
                }
                break;
            case 7:
                if (ok) {
                    // URL and size come from result; the item is pendingOffline, as stored by
                    // requestDownload.
                    startDownload(pendingOffline, root.path("result").path("url").asText(), root.path("result").path("size").asText());
                } else {
                    AppUtils.showToast(this, message);
                }
                break;
        }
    }

    @Override
    public void onError(String error, int requestCode) {
        // Network failures show the error text as a toast unless the activity is finishing.
        if (!isFinishing()) {
            AppUtils.showToast(this, error);
        }
    }

    // ---- player ----

    public void getVideoUrlFromChargeCode() {
        // Callers set charge_code, and isResume, packs and asset_id as needed, before calling; the
        // reply is handled as request 1.
        HashMap<String, String> params = new HashMap<>();
        params.put("charge_code", charge_code);
        get(ApiConstants.API_ADDRESS.GETVIDEOURL.path, params, 1);
    }

    /** Plays a file saved offline; no recommendations are fetched for it. */
    public void openDraggableView(String filePath, String title, List<OfflineModel> all, String code, OfflineModel item, boolean unusedFlag) {
        // Local files start at 0 and are flagged offline, so their position never overwrites the
        // online resume point. The old recommendations are removed because none are fetched for a
        // file.
        play(filePath, title, 0, true);
        Fragment recommend = getSupportFragmentManager().findFragmentById(R.id.recommend_container);
        if (recommend != null) {
            getSupportFragmentManager().beginTransaction().remove(recommend).commitAllowingStateLoss();
        }
    }

    private void play(String url, String title, long position, boolean offline) {
        // Switching titles while the player shows first saves the current position, if the title
        // is online, then stops it.
        if (playerArea.getVisibility() == View.VISIBLE) {
            saveResumePosition();
            videoView.stopPlayback();
        }
        // The flag is set only after the save above, so the position is filed under the title
        // being left, not the new one.
        playingOffline = offline;
        playerArea.setVisibility(View.VISIBLE);
        tvPlayerTitle.setText(title);
        tvUpNext.setVisibility(View.GONE);
        videoView.setVideoURI(Uri.parse(url));
        // seekTo takes milliseconds as an int; a position of 0 skips the seek.
        if (position > 0) {
            videoView.seekTo((int) position);
        }
        videoView.start();
    }

    /** Keeps where an online title stopped, for Home's resume header ("charge_code" + "resumeProgress"). */
    private void saveResumePosition() {
        if (!playingOffline) {
            // The position is kept both in memory for the next resumed play and as a string in
            // preferences for Home.
            resumeProgress = videoView.getCurrentPosition();
            AppSharedPrefrence.putString(this, "resumeProgress", String.valueOf(resumeProgress));
        }
    }

    private void closePlayer() {
        // This returns early when the player is hidden, so search() and Back can call it without
        // checking first.
        if (playerArea.getVisibility() != View.VISIBLE) {
            return;
        }
        saveResumePosition();
        videoView.stopPlayback();
        playerArea.setVisibility(View.GONE);
        Fragment recommend = getSupportFragmentManager().findFragmentById(R.id.recommend_container);
        if (recommend != null) {
            getSupportFragmentManager().beginTransaction().remove(recommend).commitAllowingStateLoss();
        }
        // Home refreshes after the player closes, picking up the position just saved for its
        // resume header.
        if (currentFragment instanceof HomeFragment && currentFragment.isAdded()) {
            ((HomeFragment) currentFragment).hitServiceForHome();
        }
    }

    public boolean checkVideoPlayerIsRunning() {
        // True only while the player is visible and actually playing; a paused video counts as not
        // running.
        return playerArea.getVisibility() == View.VISIBLE && videoView.isPlaying();
    }

    public boolean checkPlayerIsRunning() {
        return checkVideoPlayerIsRunning();
    }

    public void setDataIntoPlayerPip() {
        // The label needs a non-empty pipModel.result. The first item's name, or its title when
        // name is null, fills Up next; otherwise the label is hidden.
        if (pipModel != null && pipModel.result != null && !pipModel.result.isEmpty()) {
            MoviesModel next = pipModel.result.get(0);
            tvUpNext.setText(getString(R.string.main_up_next, next.name != null ? next.name : next.title));
            tvUpNext.setVisibility(View.VISIBLE);
        } else {
            tvUpNext.setVisibility(View.GONE);
        }
    }

    // ---- search ----

    private void search() {
        String term = etSearch.getText().toString().trim();
        // An empty box opens the search history instead of searching.
        if (term.length() == 0) {
            showSearchHistory();
            return;
        }
        DataBaseHelper dataBaseHelper = new DataBaseHelper(this);
        // A term is stored only once, so repeating a search adds no duplicate.
        if (!dataBaseHelper.getSearchData().contains(term)) {
            dataBaseHelper.addSearchData(term);
        }
        AppUtils.hideKeyBoard(this);
        // Closing the player saves its position and stops it before the results screen replaces
        // the content.
        closePlayer();
        search_name = term;
        // RecommendFragment is built here without an asset code, unlike the one placed under the
        // player.
        loadFragment(new RecommendFragment());
        setScreenTitle(term);
    }

    /** Past terms: a tap searches again, a long press removes the term. */
    private void showSearchHistory() {
        // terms is final so both listeners index the same list the dialog's items were built from.
        final List<String> terms = new DataBaseHelper(this).getSearchData();
        if (terms.isEmpty()) {
            AppUtils.showToast(this, getString(R.string.main_no_searches));
            return;
        }
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.main_recent_searches)
                .setItems(terms.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        etSearch.setText(terms.get(which));
                        search();
                    }
                }).create();
        // getListView is available only after create(). A long press deletes the term and reopens
        // the dialog to show the shorter list, or the no-searches toast once the list is empty.
        dialog.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                new DataBaseHelper(MainActivity.this).deleteSearchData(terms.get(position));
                dialog.dismiss();
                showSearchHistory();
                return true;
            }
        });
        dialog.show();
    }

    // ---- playlists ----

    public void getPlayList(String type) {
        get(ApiConstants.API_ADDRESS.PLAYLISTS.path, new HashMap<String, String>(), 3);
    }

    /**
     * The reply, request 3, opens the add-to-playlist dialog for asset_id.
     */
    public void getPlayListFromPlayer() {
        getPlayList("player");
    }

    private void showPlaylistDialog(final List<PlayListModel> lists) {
        final EditText etName = new EditText(this);
        etName.setHint(R.string.main_playlist_new_hint);
        // A null list gives an empty array, so the dialog shows only the name box and its buttons.
        String[] names = new String[lists == null ? 0 : lists.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = lists.get(i).getName();
        }
        new AlertDialog.Builder(this).setTitle(R.string.main_playlist_title).setView(etName)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping an existing list adds the asset to it by playlist id.
                        addToPlaylist("playlistid", lists.get(which).getPlaylistid());
                    }
                })
                .setPositiveButton(R.string.main_add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Add creates a list by the typed name; an empty name sends nothing.
                        String name = etName.getText().toString().trim();
                        if (name.length() > 0) {
                            addToPlaylist("name", name);
                        }
                    }
                })
                .setNegativeButton(R.string.main_cancel, null).show();
    }

    private void addToPlaylist(String key, String value) {
        HashMap<String, String> params = new HashMap<>();
        // asset_id must be set before the dialog opens; the reply, request 5, only shows the
        // server's text.
        params.put("asset_id", asset_id);
        params.put(key, value);
        post(ApiConstants.API_ADDRESS.ADD_TO_PLAYLIST.path, params, 5);
    }

    public void deleteVideoFromPlayList(String assetId, String playlistId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("asset_id", assetId);
        params.put("playlistid", playlistId);
        // The reply, request 6, refreshes the visible playlist page when the delete succeeds.
        post(ApiConstants.API_ADDRESS.DELETE_FROM_PLAYLIST.path, params, 6);
    }

    // ---- offline ----

    public boolean checkExistence(String code) {
        return new DataBaseHelper(this).checkAssetExistence(code);
    }

    public void saveOffline(OfflineModel model) {
        // A title already saved offline gets a delete prompt; otherwise its download URL is
        // fetched first.
        if (checkExistence(model.code)) {
            dialogForDeleteOption(model.code);
        } else {
            requestDownload(model);
        }
    }

    private void requestDownload(OfflineModel model) {
        // Only one item is pending at a time, and the code 7 reply is applied to whatever is
        // stored here when it arrives.
        pendingOffline = model;
        HashMap<String, String> params = new HashMap<>();
        params.put("code", model.code);
        get(ApiConstants.API_ADDRESS.DOWNLOAD_URL.path, params, 7);
    }

    private void startDownload(OfflineModel model, String url, String size) {
        // The item's fields plus the server's URL and size form the AppInfo record handed to
        // DownloadService.
        final AppInfo appInfo = new AppInfo();
        appInfo.code = model.code;
        appInfo.name = model.title;
        appInfo.url = url;
        appInfo.size = size;
        appInfo.type = model.type;
        appInfo.hour = model.hour;
        appInfo.min = model.min;
        appInfo.sec = model.sec;
        appInfo.image = model.image;
        AppUtils.showToast(this, getString(R.string.main_saving));
        String imageUrl = AppUtils.makeCloudinaryImageUrl(0, 0, model.image);
        // A null or blank image URL skips loading and goes straight to the grey placeholder.
        if (imageUrl == null || imageUrl.trim().length() == 0) {
            saveThumbnailAndDownload(appInfo, null);
            return;
        }
        NexgTvApplication.getInstance().getImageLoader().get(imageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley's ImageLoader can call onResponse first with isImmediate true and no
                // bitmap while the image loads. Skipping null waits for the later call that
                // carries the bitmap.
                if (response.getBitmap() != null) {
                    saveThumbnailAndDownload(appInfo, response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed image load still starts the download, using the placeholder.
                saveThumbnailAndDownload(appInfo, null);
            }
        });
    }

    /** MyDownloadAdapter reads the thumbnail from imageDir/<code>.jpg; a plain grey one stands in when none loads. */
    private void saveThumbnailAndDownload(AppInfo appInfo, Bitmap bitmap) {
        if (bitmap == null) {
            // The placeholder is a 160x90 dark grey bitmap.
            bitmap = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.DKGRAY);
        }
        // The file is named by code, so removeOffline can delete the thumbnail by that same name.
        File file = new File(getDir("imageDir", Context.MODE_PRIVATE), appInfo.code + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The image is saved as JPEG at quality 90. A write failure is only logged, and the
            // download still starts.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        DownloadService.intentDownload(this, appInfo, bitmap);
    }

    public void loadMyDownloadFragmentColors() {
        toolbar.setBackgroundColor(getResources().getColor(R.color.tab_home));
        spinner.setVisibility(View.GONE);
        setScreenTitle(getString(R.string.download));
    }

    public void loadMyDownloadFragmentMenu() {
        toolbar.setBackgroundColor(getResources().getColor(R.color.tab_home));
        searchBox.setVisibility(View.VISIBLE);
        setScreenTitle(getString(R.string.download));
    }

    public void loadMyDownloadFragmentMenuOnNoInternet() {
        // Without internet, the toolbar turns dark grey, search is hidden and the title gets the
        // offline suffix. leaveScreen restores the colour and the search box when My Downloads is
        // left.
        toolbar.setBackgroundColor(getResources().getColor(R.color.dark_grey));
        searchBox.setVisibility(View.GONE);
        setScreenTitle(getString(R.string.download) + " " + getString(R.string.main_offline_suffix));
    }

    public void dialogForRetryOption(final OfflineModel model) {
        new AlertDialog.Builder(this).setMessage(R.string.main_retry_offline)
                .setPositiveButton(R.string.main_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry requests a fresh download URL and starts the download over through
                        // the code 7 reply.
                        requestDownload(model);
                    }
                })
                .setNegativeButton(R.string.main_cancel, null).show();
    }

    public void dialogForDeleteOption(final String code) {
        new AlertDialog.Builder(this).setMessage(R.string.main_delete_offline)
                .setPositiveButton(R.string.main_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeOffline(code);
                    }
                })
                .setNegativeButton(R.string.main_cancel, null).show();
    }

    private void removeOffline(String code) {
        AppInfo appInfo = new AppInfo();
        appInfo.code = code;
        // The order is: cancel the transfer, clear its notification, then delete the database row,
        // the video file and the thumbnail. The list is rebuilt afterwards if it is showing.
        startService(new Intent(this, DownloadService.class).setAction(DownloadService.ACTION_CANCEL)
                .putExtra(DownloadService.EXTRA_APP_INFO, appInfo));
        startService(new Intent(this, DownloadService.class).setAction("STOPNOTIFICATION").putExtra("id", code));
        new DataBaseHelper(this).deleteOfflineData(code);
        DownloadService.deleteRecursive(new File(getFilesDir(), "/Downloads/" + code + ".mp4"));
        new File(getDir("imageDir", Context.MODE_PRIVATE), code + ".jpg").delete();
        if (currentFragment instanceof MyDownloadActivity && currentFragment.isAdded()) {
            ((MyDownloadActivity) currentFragment).newAdapter();
        }
        AppUtils.showToast(this, getString(R.string.main_removed));
    }
}
