/*
 * Shows a home grid of shows fetched page by page from the server, with a news ticker strip above
 * it and a "resume watching" header that appears only when resume data comes back. onCreateView
 * wires the views and starts the first request, and every server reply comes back through
 * onResponse or onError, which tell requests apart by an integer code: 1 for home pages, 3 for
 * profile updates, 5 for resume video data and 6 for the ticker. Tapping a show copies its details
 * onto MainActivity before playback starts. Shows flagged adult are gated first by date of birth
 * and then by a 4-digit PIN taken from the stored profile. The params map and the pagination
 * fields are shared between the request builders, and a Timer re-requests the ticker until a
 * scroll or onDestroy cancels it.
 */
package com.lorrotec.d2h.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.thin.downloadmanager.util.Log;
import com.lorrotec.d2h.R;
import com.lorrotec.d2h.activities.MainActivity;
import com.lorrotec.d2h.activities.SplashActivity;
import com.lorrotec.d2h.adapters.HomeOptionsItemsAdapter;
import com.lorrotec.d2h.application.NexgTvApplication;
import com.lorrotec.d2h.datepickers.AgeConfirmationDialog;
import com.lorrotec.d2h.firebase.FirebaseTracker;
import com.lorrotec.d2h.interfaces.ApiResponseListener;
import com.lorrotec.d2h.models.AssetModel;
import com.lorrotec.d2h.models.AssetResponseModel;
import com.lorrotec.d2h.models.HomeContentModel;
import com.lorrotec.d2h.models.HomeModel;
import com.lorrotec.d2h.utils.ApiCall;
import com.lorrotec.d2h.utils.ApiConstants;
import com.lorrotec.d2h.utils.AppConstants;
import com.lorrotec.d2h.utils.AppSharedPrefrence;
import com.lorrotec.d2h.utils.AppUtils;
import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives network results as ApiResponseListener, pull-to-refresh as the SwipeRefreshLayout
 * listener, and the chosen birth date from AgeConfirmationDialog as its OnDateSetListener.
 */
public class HomeFragment extends Fragment implements View.OnClickListener, ApiResponseListener, SwipeRefreshLayout.OnRefreshListener, AgeConfirmationDialog.OnDateSetListener {
    /**
     * Cached host set in onCreateView; most methods cast it to MainActivity to push playback state
     * or switch fragments.
     */
    private Activity activity;
    private View mView,headerView;
    /**
     * Prefix for preference keys, so the filters are read from "homelanguage" and "homegenre".
     */
    private String module = "home";
    /**
     * Request parameters shared by hitServiceForHome, its paging overload and
     * getDataForUpdateProfile; each clears it before filling it.
     */
    HashMap<String, String> params = new HashMap<>();
    private HomeOptionsItemsAdapter adapter;
    private HomeContentModel homeContentModel;
    private HomeModel showModel;
    /**
     * Page size used to compute totalPageCount; the requests themselves send the literal "10" as
     * limit.
     */
    private int limit=10;
    /**
     * 1-based page index; reset to 1 by hitServiceForHome and advanced by the scroll listener.
     */
    private int currentPage=1;
    /**
     * Computed from the server's total count only while the list is empty, so it comes from the
     * first page's reply.
     */
    private int totalPageCount=1;
    /**
     * Set to true when a next-page request is sent.
     */
    boolean loadingMore = false;
    ProgressBar bar;
    TextView tv_breaking_news,empty_state_text;
    LinearLayout lin_empty_state;
    private ObjectMapper objectMapper;
    SwipeRefreshLayout swipeRefreshLayout;
    private String name, mobile,dob,email,pin;
    /**
     * isPinCreated sends the profile-update reply straight to playback; isPullToRefresh is read
     * once and then reset; isPagination makes onResponse append instead of replace; isHeader marks
     * that resume data was requested, which suppresses the empty state.
     */
    private Boolean isPinCreated=false,isHeaderAdded=false,isPullToRefresh =false,isPagination=false,isHeader=false;

    /**
     * assetResumeModel holds the code-5 reply that fills the resume header.
     */
    private AssetResponseModel assetResponseModel,assetResumeModel;


    /**
     * Latest ticker text, written by the code-1 and code-6 replies and read by
     * TickerTimerAsyncTask.
     */
    String tickerString =null;

    GridViewWithHeaderAndFooter mlistView;

    /**
     * The Handler is created on the thread that calls tickerAsynchronousTask, so the timer's
     * background runs post the AsyncTask launch back to that thread.
     */
    Handler tickerHandler;
    Timer tickerTimer;
    TickerTimerAsyncTask tickerTimerAsyncTask;

    /**
     * Ticker refresh period in seconds; 60 until a home reply supplies news_ticker_time.
     */
    int tickerTimeInSeconds = 60;

    /**
     * Container inside headerView that stays hidden until a successful code-5 reply.
     */
    private FrameLayout fl_resume;


    //resume video progressbar and details
    private ProgressBar showProgress,thumbnailProgressBar;
    private TextView tvStartTime,tvEndTime,tv_title,tv_marked_watched;
    private NetworkImageView channelLogo;
    private ImageView thumbnailIV;
    private Button bt_resume;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated before anything else because every later lookup goes through
        // mView.
        mView = inflater.inflate(R.layout.fragment_home, container, false);
        activity = getActivity();
        // Registers the home tab title with the application and then with Firebase tracking.
        NexgTvApplication.getInstance().startNewGAStack(getString(R.string.tab_home));
        // Tracking errors are caught and printed so the screen still builds if tracking fails.
        try {
            FirebaseTracker.getInstance(activity).trackScreenView(getString(R.string.tab_home));
            FirebaseTracker.getInstance(activity).trackScreenEvent(getString(R.string.tab_home),"Visit");
        } catch (Exception e) {
            e.printStackTrace();
        }
        //resume on home
        headerView = LayoutInflater.from(activity).inflate(R.layout.header_resume_on_home, null);
        fl_resume=(FrameLayout) headerView.findViewById(R.id.fl_resume);

        bar = (ProgressBar) mView.findViewById(R.id.bar);
        empty_state_text = (TextView) mView.findViewById(R.id.empty_text);
        lin_empty_state = (LinearLayout) mView.findViewById(R.id.empty_state);
        tv_breaking_news = (TextView) mView.findViewById(R.id.tv_breaking_news);
        mlistView = (GridViewWithHeaderAndFooter)mView.findViewById(R.id.listView);
        swipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Hides the action-bar spinner, recolours the status bar and toolbar for the home tab, and
        // shows the bottom tabs.
        updateActionBarUI();
        // When offline no request is made: pull-to-refresh is disabled and the empty state shows
        // the no-connection message.
        if (AppUtils.isInternetOn(activity)) {
            bar.setVisibility(View.VISIBLE);
            hitServiceForHome();
        } else {
            swipeRefreshLayout.setEnabled(false);
            bar.setVisibility(View.GONE);
            lin_empty_state.setVisibility(View.VISIBLE);
            empty_state_text.setText(getResources().getString(R.string.no_internet_connection));
        }

        // onResponse reads homeContentModel and adapter, so both must be set before any reply is
        // delivered.
        homeContentModel = new HomeContentModel();
        mlistView.addHeaderView(headerView);
        adapter = new HomeOptionsItemsAdapter(activity, homeContentModel);
        mlistView.setAdapter(adapter);
        ((RelativeLayout) mView.findViewById(R.id.tab_top_exclusive)).setOnClickListener(this);
        ((RelativeLayout) mView.findViewById(R.id.tab_top_spotlight)).setOnClickListener(this);
        ((RelativeLayout) mView.findViewById(R.id.tab_top_original)).setOnClickListener(this);
        ((ImageView) mView.findViewById(R.id.iv_quicky)).setOnClickListener(this);

        // The profile is stored as a raw JSON string. Both error codes 200 and 212 are accepted
        // here. getString throws when a key is missing, which stops the parsing and leaves the
        // later fields unset; pin is read only if present.
        String profile_detail = AppSharedPrefrence.getString(getActivity(), AppSharedPrefrence.PREF_KEY.USER_PROFILE_INFO);
        if (profile_detail != null) {
            try {
                JSONObject jsonObject = new JSONObject(profile_detail);
                if (jsonObject.getString("error_code").equals("200")|| jsonObject.getString("error_code").equals("212")) {
                    name = jsonObject.getJSONObject("result").getString("first_name");
                    mobile = jsonObject.getJSONObject("result").getString("mobile");
                    dob=jsonObject.getJSONObject("result").getString("dob");
                    email = jsonObject.getJSONObject("result").getString("email");
                    if (jsonObject.getJSONObject("result").has("pin")){
                        pin=jsonObject.getJSONObject("result").getString("pin");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A tap prepares MainActivity for playback and then decides whether an age or PIN check
        // comes first.
        mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long idx) {
            try {
                   if (activity instanceof MainActivity) {
                       // The charge code, packs and id are copied to MainActivity before any
                       // dialog, because getVideoUrlFromChargeCode later plays from those fields,
                       // not from the model.
                       showModel = homeContentModel.getResult().get(position);
                       ((MainActivity) activity).charge_code=showModel.code;
                       ((MainActivity) activity).packs=showModel.getPacks();
                       ((MainActivity) activity).asset_id=showModel._id;
                       ((MainActivity) activity).isResume =false;
                       ((MainActivity) activity).currentTab = "1";
                       ((MainActivity) activity).iv_clicked_image = (ImageView) view.findViewById(R.id.thumbnail);
                       // A null or non-"yes" is_adult plays at once. For "YES" (case ignored), an
                       // empty dob opens the date picker, an adult dob goes to the PIN check, and
                       // any other dob gets the failure dialog.
                       if (showModel.is_adult!=null) {
                           if (showModel.is_adult.equalsIgnoreCase("yes")) {
                             if (dob!=null && !dob.equalsIgnoreCase("")) {
                               if (AppUtils.isAdult(dob)) {
                                  checkUserPinAvailable(showModel);
                               } else {
                                 ageValidationfailedDialog();
                               }
                             } else {
                                setUSerDate(showModel);
                             }
                           } else {
                             ((MainActivity) activity).getVideoUrlFromChargeCode();
                           }
                       } else {
                          ((MainActivity) activity).getVideoUrlFromChargeCode();
                       }
                   }
                } catch (Exception e) {
                    // Any exception during the tap, including a failed cast or a bad index, is
                    // printed and the tap is ignored.
                    e.printStackTrace();
                }

            }
        });
        //if you scroll grid it will stop updates of nes ticker.
        mlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int newState) {
                if (tickerTimer!=null) {
                    tickerTimer.cancel();
                }

                if (tickerTimerAsyncTask!=null) {
                    tickerTimerAsyncTask.cancel(true);
                }
                // With threshold 1 the next page loads once the last item is visible: count 11 and
                // last visible position 10 gives 10 >= 10.
                int threshold = 1;
                int count = mlistView.getCount();
                // Paging is checked only when scrolling stops, not on every scroll step.
                if (newState == SCROLL_STATE_IDLE) {
                    if (mlistView.getLastVisiblePosition() >= count - threshold) {
                       if (currentPage< totalPageCount) {
                           if (currentPage < totalPageCount) {
                               // The page is advanced before the request, and isPagination makes
                               // the reply append to the list rather than replace it.
                               currentPage = currentPage + 1;
                               isPagination=true;
                               hitServiceForHome(currentPage);
                           }
                       }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        return mView;
    }

    /**
     * Reloads from page 1; used on first load and on pull-to-refresh.
     */
    public void hitServiceForHome() {
        // Clears the shared map so no stale keys, such as pin from a profile update, go with the
        // home request.
        params.clear();
        if (AppUtils.isInternetOn(activity)) {
            isPagination=false;
            // The progress bar is skipped when the call comes from pull-to-refresh, and the flag
            // is reset so the next call shows it again.
            if (!isPullToRefresh) {
                bar.setVisibility(View.VISIBLE);
            }
            currentPage=1;
            isPullToRefresh =false;
            // More than 5 characters after trimming in either stored filter counts as a filter
            // being applied; two empty strings report no filter.
            String language = AppSharedPrefrence.getString(activity, module+ "language");
            String genre = AppSharedPrefrence.getString(activity, module+ "genre");
            if (language.trim().length()>5 || genre.trim().length()>5) {
                ((MainActivity) activity).isFilterApplied(true);
            } else {
                ((MainActivity) activity).isFilterApplied(false);
            }
            // genre and language are sent as stored, even when empty.
            params.put("genre", genre);
            params.put("language", language);
            params.put("home", "1");
            params.put("plateform", "mobile_app");
            params.put("catlogue", AppConstants.catlogue);
            params.put("limit",""+10);
            params.put("page_no","1");
            // The stored OTP session id is sent as the authorization header.
            Map<String, String> headesrs = new HashMap<>();
            headesrs.put("appinventiv","digivive");
            headesrs.put("authorization",AppSharedPrefrence.getString(activity,
                    AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));
            // Request code 1 routes the reply to the home-page branch of onResponse.
            ApiCall.getInstance().makeGetRequest(activity, ApiConstants.API_ADDRESS.URL.path, params,headesrs, this, "LiveTv",
                    1);
        }
    }

    /**
     * Fetches a later page. Unlike the public overload it does no connectivity check, does not
     * touch the progress bar and does not reset currentPage; the parameter carries the same value
     * as the field.
     */
    private void hitServiceForHome(int currentPage) {
        params.clear();
            String language = AppSharedPrefrence.getString(activity, module+ "language");
            String genre = AppSharedPrefrence.getString(activity, module+ "genre");
            if (language.trim().length()>5 || genre.trim().length()>5) {
                ((MainActivity) activity).isFilterApplied(true);
            } else {
                ((MainActivity) activity).isFilterApplied(false);
            }
            params.put("genre", genre);
            params.put("language", language);
            params.put("home", "1");
            params.put("plateform", "mobile_app");
            params.put("catlogue", AppConstants.catlogue);
            params.put("limit",""+10);
            // The page number comes from the parameter; limit stays "10".
            params.put("page_no",""+currentPage);
            loadingMore = true;
            Map<String, String> headesrs = new HashMap<>();
            headesrs.put("appinventiv","digivive");
            headesrs.put("authorization",AppSharedPrefrence.getString(activity,
                    AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));
            ApiCall.getInstance().makeGetRequest(activity, ApiConstants.API_ADDRESS.URL.path, params,headesrs, this, "LiveTv",
                    1);
    }

    /**
     * The three top tabs highlight themselves and ask MainActivity to load their fragment; the
     * quicky icon first checks for a connection.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_top_exclusive:
                // Index mapping for changeSelectedTabColor: exclusive is 0, original is 1,
                // spotlight is 2.
                changeSelectedTabColor(0);
                ((MainActivity) activity).loadNonStopNewsFragment();
                break;
            case R.id.tab_top_spotlight:
                changeSelectedTabColor(2);
                ((MainActivity) activity).loadSpotlightFragment();
                break;
            case R.id.tab_top_original:
                changeSelectedTabColor(1);
                ((MainActivity) activity).loadOriginalFragment();
                break;
            case R.id.iv_quicky:
                if (AppUtils.isInternetOn(activity)) {
                    ((MainActivity) activity).loadQuickyFragment();
                } else {
                    AppUtils.showToast(activity, activity.getResources().getString(R.string.no_internet_connection));
                }
                break;
        }
    }

    /**
     * Marks exactly one of the three top tabs as selected. An index outside 0 to 2 leaves all
     * three unchanged.
     */
    private void changeSelectedTabColor(int selectedPositon) {
        switch (selectedPositon) {
            case 0:
                ((RelativeLayout) mView.findViewById(R.id.tab_top_exclusive)).setSelected(true);
                ((RelativeLayout) mView.findViewById(R.id.tab_top_spotlight)).setSelected(false);
                ((RelativeLayout) mView.findViewById(R.id.tab_top_original)).setSelected(false);
                break;
            case 1:
                ((RelativeLayout) mView.findViewById(R.id.tab_top_exclusive)).setSelected(false);
                ((RelativeLayout) mView.findViewById(R.id.tab_top_spotlight)).setSelected(false);
                ((RelativeLayout) mView.findViewById(R.id.tab_top_original)).setSelected(true);
                break;
            case 2:
                ((RelativeLayout) mView.findViewById(R.id.tab_top_exclusive)).setSelected(false);
                ((RelativeLayout) mView.findViewById(R.id.tab_top_spotlight)).setSelected(true);
                ((RelativeLayout) mView.findViewById(R.id.tab_top_original)).setSelected(false);
                break;
        }
    }

    /**
     * The title is set here because the host activity is attached by this point.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (activity instanceof AppCompatActivity) {
            ((MainActivity) activity).setScreenTitle(getResources().getString(R.string.home_screen_title));
        }
    }

    /**
     * Public way to reapply the home title through MainActivity.
     */
    public void setFragmentTitle() {
        if (activity instanceof AppCompatActivity) {
            ((MainActivity) activity).setScreenTitle(getResources().getString(R.string.home_screen_title));
        }
    }

    /**
     * Restyles MainActivity's action bar for this tab; runs during onCreateView.
     */
    private void updateActionBarUI() {
        if (activity instanceof AppCompatActivity) {
            ((MainActivity) activity).getSpinnnerInActionBar().setVisibility(View.GONE);
            ((MainActivity) activity).drawerLayout.setStatusBarBackground(R.color.tab_home_dark);
            ((MainActivity) activity).toolbar.setBackgroundColor(getResources().getColor(R.color.tab_home));
            ((MainActivity) activity).showBottomTab();
        }
    }

    /**
     * Handles every request this fragment sends; requestCode picks the branch and the cleanup at
     * the end runs for all codes.
     */
    @Override
    public void onResponse(String response, int requestCode) {
        // Replies that arrive after the fragment is detached or the activity is finishing are
        // dropped, because the views and the activity may no longer be usable.
        if (isAdded() && !activity.isFinishing()) {
            if (requestCode == 1) {
                // The mapper is created here and reused by the code-5 branch; the code-5 request
                // sent below is issued after this assignment.
                objectMapper = new ObjectMapper();
                try {
                    lin_empty_state.setVisibility(View.GONE);
                    bar.setVisibility(View.GONE);
                    // Jackson maps the reply to HomeContentModel. An IOException is printed, and
                    // the empty state and bar, already hidden above, stay hidden.
                    HomeContentModel content =  objectMapper.readValue(response, HomeContentModel.class);
                    if (content.getError_code()==200) {
                        tickerString=content.news_ticker;
                        if (tickerString != null && tickerString.trim().length()>0) {
                            // news_ticker_time is parsed as whole seconds, so "30" makes the timer
                            // fire every 30000 ms; a non-numeric value throws.
                            tickerTimeInSeconds =Integer.parseInt(content.news_ticker_time);
                            tv_breaking_news.setVisibility(View.VISIBLE);
                            tv_breaking_news.setText(tickerString);
                            tv_breaking_news.setFocusable(true);
                            tv_breaking_news.setSelected(true);
                            // Restarts the ticker timer with the new period; the first run happens
                            // at once.
                            tickerAsynchronousTask();
                        } else {
                            tv_breaking_news.setVisibility(View.GONE);
                        }
                        lin_empty_state.setVisibility(View.GONE);
                        // The page count is computed only while the list is empty. With count 23
                        // and limit 10: 23 / 10 = 2, remainder 3, so there are 3 pages; count 10
                        // gives 1 page.
                        if (homeContentModel.getResult().size()== 0) {
                            if ((content.count) <= limit) {
                                totalPageCount = 1;
                            } else {
                                totalPageCount = (content.count / (limit));
                                int modulo = content.count % (limit);
                                if (modulo > 0) {
                                    totalPageCount = (totalPageCount + 1);
                                }
                            }
                        }

                        // The resume header is hidden on every home reply and shown again only by
                        // a successful code-5 reply.
                        fl_resume.setVisibility(View.GONE);
                        // Without pagination the old items are dropped, so a refresh replaces the
                        // list instead of growing it.
                        if (homeContentModel != null && !isPagination) {
                            if (homeContentModel.getResult().size() > 0) {
                                homeContentModel.getResult().clear();
                            }
                        }
                        homeContentModel.addDataToList(content.getResult());
                        adapter.notifyDataSetChanged();
                            // A stored charge code that is non-empty and does not contain "LIV"
                            // triggers a code-5 resume lookup. An empty code clears isHeader; a
                            // code containing "LIV" leaves isHeader as it was.
                            if (!AppSharedPrefrence.getString(activity, "charge_code").equalsIgnoreCase("")) {
                                if (!AppSharedPrefrence.getString(activity, "charge_code").contains("LIV")) {
                                    getVideoDataFromChargeCode(AppSharedPrefrence.getString(activity, "charge_code"));
                                    isHeader=true;
                                }
                            } else {
                                isHeader=false;
                            }

                        // "No record found" is shown only when the list is empty and no resume
                        // header is expected.
                        if (homeContentModel.getResult().size() == 0 && !isHeader) {
                            lin_empty_state.setVisibility(View.VISIBLE);
                            empty_state_text.setText("No record found");
                        }
                    }
                    else if (content.getError_code()==220 || content.getError_code()==201) {
                        AppSharedPrefrence.clearAllPrefs(activity);
                        startActivity(new Intent(activity, SplashActivity.class));
                        activity.finish();
                    } else {
                        // Any other error code shows the empty state only when nothing has been
                        // loaded yet.
                        if (homeContentModel.getResult().size() == 0) {
                            lin_empty_state.setVisibility(View.VISIBLE);
                            empty_state_text.setText ("No record found");
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else if (requestCode == 3) {
                if (response != null) {
                    try {
                        AppSharedPrefrence.putString(activity, AppSharedPrefrence.PREF_KEY.USER_PROFILE_INFO, response);
                        JSONObject jsonObject = new JSONObject(response);
                        // Only 200 is accepted here, while onCreateView also accepted 212.
                        if (jsonObject.getString("error_code").equals("200")) {
                            name = jsonObject.getJSONObject("result").getString("first_name");
                            mobile = jsonObject.getJSONObject("result").getString("mobile");
                            dob=jsonObject.getJSONObject("result").getString("dob");
                            // A result with no pin key opens create-PIN. An empty pin also does,
                            // for an adult dob. Otherwise a PIN created in this session plays at
                            // once, and a stored PIN is asked for again against showModel.
                            if (jsonObject.getJSONObject("result").has("pin")){
                                pin=jsonObject.getJSONObject("result").getString("pin");
                                // An empty or under-age dob does nothing here; onDateSet has
                                // already shown the failure dialog for under-age dates.
                                if(!dob.equalsIgnoreCase("")) {
                                    if (AppUtils.isAdult(dob)) {
                                        if (pin == null || pin.trim().equalsIgnoreCase("")) {
                                            createNewPinDialog();
                                        } else {
                                            //else enter pin dialog
                                            if (isPinCreated) {
                                                ((MainActivity) activity).getVideoUrlFromChargeCode();
                                            } else {
                                                confirmPinDialog(showModel);
                                            }
                                        }
                                    }
                                }
                            }else
                                createNewPinDialog();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == 5) {
                try {
                    JSONObject object=new JSONObject(response);
                  if (object.getInt("error_code")==200) {
                      isHeaderAdded=true;
                      assetResumeModel=objectMapper.readValue(response,AssetResponseModel.class);
                      fl_resume.setVisibility(View.VISIBLE);
                      // Binds the header views to the new model; notifyDataSetChanged makes the
                      // grid re-layout around the now-visible header.
                      showCurretShowUi(headerView);
                      adapter.notifyDataSetChanged();
                  }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }   else if (requestCode == 6) {
                try {
                    JSONObject object=new JSONObject(response);
                    if (object.getInt("error_code")==200) {
                        tickerString=object.getString("news_ticker");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // For every request code the bar and the refresh spinner are stopped.
            bar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Fills the resume header from assetResumeModel.assetData. The stored "resumeProgress" string
     * is the position in milliseconds.
     */
    private void showCurretShowUi(View headerView) {
        final AssetModel model=assetResumeModel.assetData;
        showProgress=(ProgressBar)headerView.findViewById(R.id.progressBar);
        thumbnailProgressBar= (ProgressBar) headerView.findViewById(R.id.pb_thumbnail);
        tvStartTime=(TextView)headerView.findViewById(R.id.tv_start_time);
        tvEndTime=(TextView)headerView.findViewById(R.id.tv_end_time);
        tv_title=(TextView)headerView.findViewById(R.id.tv_title);
        tv_marked_watched=(TextView)headerView.findViewById(R.id.tv_marked_watch);
        channelLogo=(NetworkImageView)headerView.findViewById(R.id.iv_channel_logo);
        thumbnailIV=(ImageView)headerView.findViewById(R.id.thumbnail);
        bt_resume=(Button) headerView.findViewById(R.id.button);
        ImageLoader imageLoader = NexgTvApplication.getInstance().getImageLoader();
        tv_title.setText(model.name);
        // The stored string must parse as a long. It is captured as final so the resume button
        // uses the value read here.
        final long resumeTimeInLong=Long.parseLong(AppSharedPrefrence.getString(activity, "resumeProgress"));
        Log.d("resumeTimeInLong",""+resumeTimeInLong);
        // These logs show the long and the int-cast forms of the same percentage.
        Log.d("resumeTimeInLong pre",""+(resumeTimeInLong*100)/AppUtils.getShowPassedDurationInMilliSeconds(model.hours,model.min,model.sec));
        Log.d("resumeTimeInLong Int",""+(((int)resumeTimeInLong)*100)/AppUtils.getShowPassedDurationInMilliSeconds(model.hours,model.min,model.sec));
        // The percentage is resume * 100 divided by AppUtils' duration from hours, min and sec. If
        // that duration is 1800000, a resume of 600000 gives 33. Multiplying in long before the
        // cast keeps large values from overflowing.
        showProgress.setProgress((int)((resumeTimeInLong*100)/(AppUtils.getShowPassedDurationInMilliSeconds(model.hours, model.min, model.sec))));
        // The start label comes from stringForTime; the end label joins hours, min and sec as
        // given, without padding.
        tvStartTime.setText(stringForTime(resumeTimeInLong));
        tvEndTime.setText(model.hours+":"+model.min+":"+model.sec);
        // The thumbnail loads through Volley's ImageLoader. The spinner is hidden on success or
        // error, but a callback with no bitmap leaves it showing.
        imageLoader.get(model.image,
                new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (response != null && response.getBitmap() != null) {
                            thumbnailIV.setImageBitmap(response.getBitmap());
                            thumbnailProgressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        thumbnailProgressBar.setVisibility(View.INVISIBLE);
                    }
                });
        // Resume tells MainActivity to play from the saved position instead of from the start.
        bt_resume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) activity).isResume = true;
                ((MainActivity) activity).charge_code=model.code;
                ((MainActivity) activity).asset_id=model._id;
                // Falls back to 0 when no progress string is stored.
                if (AppSharedPrefrence.getString(activity,"resumeProgress")!=null) {
                    ((MainActivity) activity).resumeProgress = resumeTimeInLong;
                } else {
                    ((MainActivity) activity).resumeProgress = 0;
                }
                ((MainActivity) activity).getVideoUrlFromChargeCode();
            }
        });
        // Marking as watched clears MainActivity's resume state and the stored charge code, so the
        // next home reply finds an empty code and asks for no resume data.
        tv_marked_watched.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) activity).resumeModel = null;
                ((MainActivity) activity).resumeProgress = 0;
                ((MainActivity) activity).charge_code ="";
                ((MainActivity) activity).isResume =false;
                AppSharedPrefrence.putString(activity, "charge_code","");
                AppSharedPrefrence.putCount(activity, "resumeProgress",0);
                fl_resume.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Formats milliseconds as h:m:s without padding: 3725000 ms is 3725 s, giving hours 1, minutes
     * 62 % 60 = 2, seconds 5, so "1:2:5".
     */
    public String stringForTime(long timeMs) {
        long totalSecondsLong = timeMs / 1000;
        int totalSeconds = (int) totalSecondsLong;

        int seconds = totalSeconds % 60;
        // Minutes are taken from the long total before the int cast.
        int minutes = (int) (totalSecondsLong / 60) % 60;
        int hours = totalSeconds / 3600;
        return hours + ":" + minutes + ":" + seconds;
    }

    /**
     * Only a failed home request shows the empty state, and only when nothing is loaded; every
     * failure stops both spinners.
     */
    @Override
    public void onError(String error, int requestCode) {
        if (isAdded() && !activity.isFinishing()) {
          if (requestCode == 1) {
                if (homeContentModel.getResult().size()==0) {
                    lin_empty_state.setVisibility(View.VISIBLE);
                    empty_state_text.setText("No record found");
                }
            }
            bar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
        }
    }


    /**
     * Opens a date picker set to today with today as the latest date; the choice comes back
     * through onDateSet.
     */
    private void setUSerDate(HomeModel model) {
        final Calendar c = Calendar.getInstance();
        AgeConfirmationDialog datePickerFragment = AgeConfirmationDialog.newInstance(HomeFragment.this,
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        // Uses the activity's framework FragmentManager, not the support one.
        datePickerFragment.show(activity.getFragmentManager(), "Datepickerdialog");
        datePickerFragment.setMaxDate(c);
    }

    /**
     * With no stored PIN the user creates one; otherwise they must enter the stored PIN.
     */
    private void checkUserPinAvailable(HomeModel model) {
        if (pin == null || pin.equalsIgnoreCase("")) {
            createNewPinDialog();
        } else {
            //else enter pin dialog
            confirmPinDialog(model);
        }

    }

    /**
     * Tells the user the age check failed; OK only closes the dialog.
     */
    private void ageValidationfailedDialog() {
        final Dialog age_failed_dialog = new Dialog(activity, R.style.Theme_CustomDialog);
        age_failed_dialog.setContentView(R.layout.dialog_age_validation_failed);
        TextView tv_age_failed_ok = (TextView) age_failed_dialog.findViewById(R.id.tv_age_failed_ok);
        tv_age_failed_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                age_failed_dialog.cancel();
            }
        });
        age_failed_dialog.show();
    }

    /**
     * Asks for a new PIN twice. Both entries must be exactly 4 characters and equal; a length
     * check is all that is done.
     */
    private void createNewPinDialog() {
        final Dialog crete_pin_dialog = new Dialog(activity, R.style.Theme_CustomDialog);
        crete_pin_dialog.setContentView(R.layout.dialog_age_create_pin);
        final TextView tvDone = (TextView) crete_pin_dialog.findViewById(R.id.tv_done);
        TextView tvSkip = (TextView) crete_pin_dialog.findViewById(R.id.tv_skip);
        final EditText et_new_pin = (EditText) crete_pin_dialog.findViewById(R.id.et_new_pin);
        final EditText et_new_pin_confirm = (EditText) crete_pin_dialog.findViewById(R.id.et_new_pin_confirm);

        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (et_new_pin.getText().toString().length()==4 && et_new_pin_confirm.getText().toString().length()==4) {
                    if (et_new_pin.getText().toString().equalsIgnoreCase(et_new_pin_confirm.getText().toString())) {
                        // Set before the update request so the code-3 reply starts playback
                        // instead of asking for the PIN again.
                        isPinCreated=true;
                        getDataForUpdateProfile(et_new_pin.getText().toString());
                        crete_pin_dialog.cancel();
                    } else {
                        AppUtils.showToast(activity, "PIN not matched");
                    }
                } else {
                    AppUtils.showToast(activity, "Please enter 4 digit PIN.");
                }
            }
        });

        // Skip closes the dialog without saving a PIN or starting playback.
        tvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                crete_pin_dialog.cancel();
            }
        });
        crete_pin_dialog.show();
    }

    /**
     * Checks the typed PIN against the pin field from the profile and starts playback on a match;
     * the dialog stays open on a mismatch.
     */
    private void confirmPinDialog(final HomeModel model) {
        final Dialog confirm_pin_dialog = new Dialog(activity, R.style.Theme_CustomDialog);
        confirm_pin_dialog.setContentView(R.layout.dialog_age_confirm_pin);
        final TextView tvDone = (TextView) confirm_pin_dialog.findViewById(R.id.tv_done);
        TextView tv_cancel = (TextView) confirm_pin_dialog.findViewById(R.id.tv_cancel);
        final EditText et_confirm_pin = (EditText) confirm_pin_dialog.findViewById(R.id.et_confirm_pin);
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exactly 4 characters are required before any comparison.
                if (et_confirm_pin.getText().toString().length() == 4) {
                    if (pin.equalsIgnoreCase(et_confirm_pin.getText().toString())) {
                        ((MainActivity) activity).getVideoUrlFromChargeCode();
                        confirm_pin_dialog.cancel();
                    } else {
                        AppUtils.showToast(activity, "Enter PIN does not matched");
                    }
                } else {
                    AppUtils.showToast(activity, "Please enter 4 digit PIN.");
                }
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm_pin_dialog.cancel();
            }
        });
        confirm_pin_dialog.show();
    }

    /**
     * Posts the profile with whichever of pin, name, dob and email are non-null; a null pin, as
     * sent from onDateSet, leaves the pin key out. The reply comes back as code 3.
     */
    private void getDataForUpdateProfile(String pin) {
        bar.setVisibility(View.VISIBLE);
        params.clear();
        if (pin != null) {
            params.put("pin", pin);
        }
        if (name != null) {
            params.put("first_name", name);
        }
        if (dob != null) {
            params.put("dob", dob);
        }
        if (email != null) {
            params.put("email", email);
        }
        Map<String, String> headesrs = new HashMap<>();
        headesrs.put("appinventiv","digivive");
        headesrs.put("authorization",AppSharedPrefrence.getString(activity,
                AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));
        ApiCall.getInstance().makePostRequest(activity, ApiConstants.API_ADDRESS.UPDATE_PROFILE.path, params,headesrs, this, "ProfileActivity", 3);
    }

    /**
     * Clears the shared map but sends a local map holding only charge_code; the reply comes back
     * as code 5.
     */
    public void getVideoDataFromChargeCode(String chargeCode) {
        params.clear();
        HashMap<String, String> param=new HashMap<>();
        param.put("charge_code", chargeCode);
        Map<String, String> headesrs = new HashMap<>();
        headesrs.put("appinventiv","digivive");
        headesrs.put("authorization",AppSharedPrefrence.getString(activity,
                AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));
        ApiCall.getInstance().makeGetRequest(activity, ApiConstants.API_ADDRESS.GETVIDEOURL.path, param,headesrs, this, "home", 5);
    }
    /**
     * Pull-to-refresh reloads page 1 and replaces the list.
     */
    @Override
    public void onRefresh() {
        if (AppUtils.isInternetOn(activity)) {
            swipeRefreshLayout.setRefreshing(true);
            // Clearing isPagination makes the reply replace the list instead of appending to it.
            isPullToRefresh = true;
            isPagination=false;
            bar.setVisibility(View.VISIBLE);
            hitServiceForHome();
        } else {
            // Offline: the spinner stops and swiping stays enabled so the user can try again.
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Builds dob as "year month day" with the month moved from 0-based to 1-based: 5 March 1990
     * arrives as 1990, 2, 5 and becomes "1990 3 5".
     */
    @Override
    public void onDateSet(AgeConfirmationDialog view, int year, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {
        dob = year + " " + (monthOfYear+ 1) + " " + dayOfMonth;
        // The failure dialog is shown for under-age dates, but the new dob is still saved.
        if (!AppUtils.isAdult(dob)) {
            ageValidationfailedDialog();
        }
        // Saves the dob without a PIN; the code-3 reply then decides whether a PIN dialog follows.
        getDataForUpdateProfile(null);
    }

    /**
     * Every thing about news ticker goes here.
     */
    /**
     * call service for news ticker
     */
    public void hitServiceForTickerHome() {
        // Fetches only the ticker text (type "marquee") with a local params map, so the shared
        // field is untouched; the reply comes back as code 6.
        if (AppUtils.isInternetOn(activity)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("type", "marquee");
            params.put("plateform", "mobile_app");
            params.put("catlogue", AppConstants.catlogue);
            Map<String, String> headesrs = new HashMap<>();
            headesrs.put("appinventiv","digivive");
            headesrs.put("authorization",AppSharedPrefrence.getString(activity,
                    AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));
            ApiCall.getInstance().makeGetRequest(activity, ApiConstants.API_ADDRESS.URL.path, params,headesrs, this, "LiveTv",
                    6);
        }
    }

    /**
     * Replaces any running ticker timer with a new one that launches a TickerTimerAsyncTask
     * through the Handler.
     */
    public void tickerAsynchronousTask() {
        if (tickerTimer!=null) {
            tickerTimer.cancel();
        }
        // The Handler is bound to the calling thread's Looper, where AsyncTask.execute is then
        // called.
        tickerHandler = new Handler();
        tickerTimer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                tickerHandler.post(new Runnable() {
                    public void run() {
                        // Exceptions from starting the task are swallowed, so one failed run does
                        // not stop the timer.
                        try {
                            tickerTimerAsyncTask = new TickerTimerAsyncTask();
                            tickerTimerAsyncTask.execute();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // No initial delay, then every tickerTimeInSeconds * 1000 ms: 60 seconds gives 60000 ms.
        tickerTimer.schedule(doAsynchronousTask, 0, (tickerTimeInSeconds * 1000));
    }

    /**
     * Stops the ticker timer and any running task so neither keeps firing after the fragment is
     * gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tickerTimer!=null) {
            tickerTimer.cancel();
        }

        if (tickerTimerAsyncTask!=null) {
            tickerTimerAsyncTask.cancel(true);
        }
    }

    /**
     * Each run sends one ticker request. Before and after that, the strip is shown or hidden
     * according to the current tickerString.
     */
    class TickerTimerAsyncTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Only sends the code-6 request; the new text is set on tickerString later, in
            // onResponse.
            hitServiceForTickerHome();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the ticker strip when there is no text to show.
            if (tickerString != null && tickerString.trim().length()>0) {
                tv_breaking_news.setVisibility(View.VISIBLE);
            } else {
                tv_breaking_news.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Shows whatever tickerString holds when the task ends, which may still be the text
            // from an earlier reply.
            if (tickerString != null && tickerString.trim().length()>0) {
                tv_breaking_news.setVisibility(View.VISIBLE);
                tv_breaking_news.setText(tickerString);
                tv_breaking_news.setFocusable(true);
                tv_breaking_news.setSelected(true);
            } else {
                tv_breaking_news.setVisibility(View.GONE);
            }
        }
    }

}
