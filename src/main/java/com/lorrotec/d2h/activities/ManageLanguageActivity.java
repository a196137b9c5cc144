/*
 * Lets the user choose which content languages are blocked and saves that choice on the server.
 * onCreate sets up the list and sends a GET with request code 1. Its reply fills
 * ManageLanguageAdapter and seeds languageModels with the codes the server already marks as
 * blocked. setLaunguageId toggles codes in that list, and leaving by the toolbar arrow or the back
 * key joins them into languageCode and POSTs them with request code 2. Both the reply and the
 * error for that POST call finish() and show a toast.
 */
package com.lorrotec.d2h.activities;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrotec.d2h.R;
import com.lorrotec.d2h.adapters.ManageLanguageAdapter;
import com.lorrotec.d2h.interfaces.ApiResponseListener;
import com.lorrotec.d2h.models.LanguageResponseModel;
import com.lorrotec.d2h.utils.ApiCall;
import com.lorrotec.d2h.utils.ApiConstants;
import com.lorrotec.d2h.utils.AppConstants;
import com.lorrotec.d2h.utils.AppSharedPrefrence;
import android.support.v7.widget.DividerItemDecoration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManageLanguageActivity extends AppCompatActivity implements ApiResponseListener {
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private Toolbar toolbar;
    private ProgressBar bar, progressBar;
    /**
     * Shared by both requests: the list request puts the two catalogue keys, and the block request
     * puts the same keys again plus language_code, with put replacing any earlier value.
     */
    private HashMap<String, String> params = new HashMap<>();
    LanguageResponseModel responseModel;
    /**
     * Codes of the languages currently chosen as blocked; null until a list reply with error_code
     * 200 arrives, which is the case hitBlockWebServiceOnBack checks for.
     */
    public List<String> languageModels;
    /**
     * Comma-joined form of languageModels, rebuilt just before each block request reads it.
     */
    private String languageCode = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_language);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(this);
        ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        bar = (ProgressBar) findViewById(R.id.bar);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(getResources().getColor(R.color.tab_tv_guide_dark));
            }
            toolbar.setBackgroundColor(getResources().getColor(R.color.tab_tv_guide));
            toolbar.setTitle(getResources().getString(R.string.tv_manage));
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
            toolbar.setNavigationIcon(R.drawable.back1);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The arrow does not finish the screen here; that happens in
                    // hitBlockWebServiceOnBack when nothing loaded, or in the POST's reply or
                    // error callback.
                    hitBlockWebServiceOnBack();

                }
            });

        }
        hitWebservice();
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the current choice is posted, the same way as for the
        // toolbar arrow.
        super.onBackPressed();
        hitBlockWebServiceOnBack();
    }

    private void hitWebservice() {
        bar.setVisibility(View.VISIBLE);
        params.put("plateform", "mobile_app");
        params.put("catlogue", AppConstants.catlogue);
        Map<String, String> header = new HashMap<>();
        header.put("appinventiv", "digivive");
        // The session id saved under OTP_SESSION_ID is sent as the authorization header; both
        // requests build the header the same way.
        header.put("authorization", AppSharedPrefrence.getString(ManageLanguageActivity.this, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));
        // Request code 1 sends the reply to the list branch of onResponse and onError.
        ApiCall.getInstance().makeGetRequest(ManageLanguageActivity.this, ApiConstants.API_ADDRESS.LANGUAGE_FILTER.path, params, header, ManageLanguageActivity.this, "Language", 1);
    }

    private void hitBlockWebservice() {
        bar.setVisibility(View.VISIBLE);
        params.put("plateform", "mobile_app");
        params.put("catlogue", AppConstants.catlogue);
        params.put("language_code", languageCode);
        Map<String, String> header = new HashMap<>();
        header.put("appinventiv", "digivive");
        header.put("authorization", AppSharedPrefrence.getString(ManageLanguageActivity.this, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));
        // Posted with request code 2, so its reply takes the branch that finishes the activity.
        ApiCall.getInstance().makePostRequest(ManageLanguageActivity.this, ApiConstants.API_ADDRESS.LANGUAGE_BLOCK.path, params, header, ManageLanguageActivity.this, "Language", 2);
    }

    @Override
    public void onResponse(String response, int requestCode) {
        if (requestCode == 1) {
            try {
                responseModel = new ObjectMapper().readValue(response, LanguageResponseModel.class);
                // Any other error_code leaves the list without an adapter and languageModels null,
                // so leaving the screen posts nothing.
                if (responseModel.error_code == 200) {
                    mAdapter = new ManageLanguageAdapter(responseModel.result, this);
                    mRecyclerView.setAdapter(mAdapter);
                    languageModels = new ArrayList<>();
                    // Seeds the selection with entries whose isBlock is "1", e.g. hi "1", en "0",
                    // ta "1" gives ["hi","ta"].
                    for (int i = 0; i < responseModel.result.size(); i++) {
                        if (responseModel.result.get(i).isBlock.equalsIgnoreCase("1")) {
                            languageModels.add(responseModel.result.get(i).language_code);
                        }
                    }
                }
            } catch (IOException e) {
                // A parse failure is only logged; the progress bar is still hidden below.
                e.printStackTrace();
            }
        }
        if (requestCode == 2) {
            finish();
            Toast.makeText(this, getResources().getString(R.string.tv_your_not_language), Toast.LENGTH_SHORT).show();

        }
        // Runs for both request codes, including after a parse failure.
        bar.setVisibility(View.GONE);


    }

    @Override
    public void onError(String response, int requestCode) {
        if (requestCode == 1) {
            // A failed list load shows the server's message and leaves the screen open with
            // languageModels still null.
            Toast.makeText(this, response, Toast.LENGTH_SHORT).show();
        } else if (requestCode == 2) {
            finish();
            Toast.makeText(this, getResources().getString(R.string.tv_your_language), Toast.LENGTH_SHORT).show();

        }
        bar.setVisibility(View.GONE);
    }

    /**
     * Toggles code s: a present code is removed and an absent one added, e.g. ["hi","ta"] with
     * "hi" gives ["ta"]. wasChecked is not read. It needs languageModels to be set, which only a
     * 200 list reply does.
     */
    public void setLaunguageId(String s, Boolean wasChecked) {
        if (languageModels.contains(s)) {
            int index = languageModels.indexOf(s);
            languageModels.remove(index);

        } else if (!languageModels.contains(s)) {
            languageModels.add(s);
        }
    }

    private void hitBlockWebServiceOnBack() {
        // the list never loaded, so there are no choices to post: the blocks on the server stay
        if (languageModels == null) {
            finish();
            return;
        }
        // rebuild the comma-separated list from scratch on every call
        languageCode = "";
        for (int i = 0; i < languageModels.size(); i++) {
            languageCode = languageCode + languageModels.get(i) + ",";
        }
        // Drops the trailing comma, e.g. ["hi","ta"] builds "hi,ta," and becomes "hi,ta". An empty
        // list gives "", and the post is still sent.
        if (languageCode.length() > 0) {
            languageCode = languageCode.substring(0, languageCode.length() - 1);
        }
        hitBlockWebservice();
    }
}
