/*
 * Shows a list of recommended titles fetched from the server for a code and the host activity's
 * search text, and gates playback of adult titles behind a birth-date check and a four-digit PIN.
 * The list request and the profile update both go through ApiCall with this fragment as listener,
 * and onResponse tells them apart by request codes 1 and 5. Profile fields (name, dob, email, pin)
 * read from the stored profile JSON are shared by the click handler, the PIN dialogs and the
 * profile update. A row tap copies the title's charge code, packs and id onto MainActivity before
 * any check, so a later playVideo call finds them in place. openOptionDialog records a row in pos,
 * which the share, playlist and save-offline actions then read.
 */
package com.lorrotec.d2h.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrotec.d2h.R;
import com.lorrotec.d2h.activities.MainActivity;
import com.lorrotec.d2h.adapters.RecommendListAdapter;
import com.lorrotec.d2h.datepickers.AgeConfirmationDialog;
import com.lorrotec.d2h.interfaces.ApiResponseListener;
import com.lorrotec.d2h.models.MoviesContentModel;
import com.lorrotec.d2h.models.MoviesModel;
import com.lorrotec.d2h.models.OfflineModel;
import com.lorrotec.d2h.utils.ApiCall;
import com.lorrotec.d2h.utils.ApiConstants;
import com.lorrotec.d2h.utils.AppSharedPrefrence;
import com.lorrotec.d2h.utils.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendFragment extends Fragment implements ApiResponseListener, AgeConfirmationDialog.OnDateSetListener {
    private LinearLayout lin_background;
    private TextView tv_share, tvAddPlaylist, tv_save_offline;
    private ListView list_recommend;
    private LinearLayout lin_dialog;
    private RecommendListAdapter listAdapter;
    private MoviesContentModel moviesContentModel;
    private MoviesModel moviesModel;
    private Activity mActivity;
    private ObjectMapper objectMapper;
    private List<String> pOrigionalList = new ArrayList<>();
    /**
     * Index of the row whose option menu was last opened by openOptionDialog; the share, playlist
     * and save-offline handlers all read the item at this index.
     */
    private int pos;
    private View view;
    /**
     * Sent as the code parameter of the recommendations request; stays empty when the no-argument
     * constructor is used.
     */
    private String code = "";
    /**
     * Set once the user creates a PIN here, so the profile-update reply plays the video at once
     * instead of asking for the new PIN again.
     */
    private Boolean isPinCreated = false;
    /**
     * Only checked for null before the recommendations request is made.
     */
    private List<OfflineModel> offlineData;

    /**
     * The framework re-creates fragments through this no-argument constructor, in which case code
     * keeps its empty default.
     */
    public RecommendFragment() {
        // Required empty public constructor
    }

    public RecommendFragment(String code) {
        this.code = code;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_recommend, container, false);
        mActivity = getActivity();
        list_recommend = view.findViewById(R.id.list_recommend);
        lin_background = view.findViewById(R.id.rel_background);
        lin_dialog = view.findViewById(R.id.lin_option_dialog);
        this.tvAddPlaylist = (TextView) view.findViewById(R.id.tv_add_playlist);
        tv_share = (TextView) view.findViewById(R.id.tv_share);
        tv_save_offline = (TextView) view.findViewById(R.id.tv_save_offline);
        // The option menu and its dimming background start hidden; openOptionDialog shows both,
        // and every menu action or a touch on the background hides both again.
        lin_dialog.setVisibility(View.GONE);
        lin_background.setVisibility(View.GONE);
        // Starts the recommendations request; the reply arrives later in onResponse with request
        // code 1.
        if (offlineData == null) {
            getRecommendedData();
        }

        // Reads the cached profile reply; fields are taken only when error_code is 200 or 212, and
        // pin only when the result has one, so pin stays null for a profile without it.
        String profileInfo = AppSharedPrefrence.getString(getActivity(), AppSharedPrefrence.PREF_KEY.USER_PROFILE_INFO);
        if (profileInfo != null) {
            JSONObject object = null;
            try {
                object = new JSONObject(profileInfo);
                if (object.getString("error_code").equals("200") || object.getString("error_code").equals("212")) {
                    name = object.getJSONObject("result").getString("first_name");
                    mobile = object.getJSONObject("result").getString("mobile");
                    dob = object.getJSONObject("result").getString("dob");
                    email=object.getJSONObject("result").getString("email");
                    if(object.getJSONObject("result").has("pin")) {
                        pin=object.getJSONObject("result").getString("pin");
                    }
                }
            } catch (JSONException e) {
                // A JSON error is printed and leaves set whichever fields were read before it; for
                // example a result missing email still has name, mobile and dob filled.
                e.printStackTrace();
            }
        }
        list_recommend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(AppUtils.isInternetOn(mActivity)) {
                    // The position indexes moviesContentModel.result directly, the same list the
                    // adapter was built from.
                    moviesModel = moviesContentModel.result.get(position);
                    // Copied onto the activity before any age check, so the values are already in
                    // place when playVideo calls into MainActivity.
                    if (mActivity instanceof MainActivity) {
                        ((MainActivity) mActivity).charge_code = moviesModel.code;
                        ((MainActivity) mActivity).packs = moviesModel.getPacks();
                        ((MainActivity) mActivity).asset_id =
                                moviesModel._id;
                        ((MainActivity) mActivity).isResume = false;

                    }
                    // Only is_adult equal to yes, ignoring case, triggers checks; null or any
                    // other value plays at once. For an adult title a known adult dob goes to the
                    // PIN step, a known under-age dob shows the refusal dialog, and a null or
                    // empty dob asks for a birth date first.
                    if (moviesModel.is_adult != null) {
                        if (moviesModel.is_adult.equalsIgnoreCase("yes")) {
                            if(dob!=null && !dob.equalsIgnoreCase("")) {
                                if (AppUtils.isAdult(dob)) {
                                    checkUserPinAvailable(moviesModel);
                                } else {
                                    ageValidationfailedDialog();
                                }
                            }else{
                                setUSerDate(moviesModel);
                            }

                        } else {
                            playVideo();
                        }
                    } else {
                        playVideo();
                    }
                }else{
                    AppUtils.showToast(mActivity,mActivity.getResources().getString(R.string.no_internet_connection));
                }
            }
        });
        list_recommend.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // Stops the parent from intercepting touches while the finger is on the list so
                // the list can scroll inside it, and hands control back on ACTION_UP; returning
                // false lets the list handle the event as usual.
                list_recommend.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        list_recommend.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });
        this.lin_background.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RecommendFragment.this.lin_dialog.setVisibility(View.GONE);
                RecommendFragment.this.lin_background.setVisibility(View.GONE);
            }
        });
        // Hides the menu on the first touch event; returning false still lets the click listener
        // above run.
        this.lin_background.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                RecommendFragment.this.lin_dialog.setVisibility(View.GONE);
                RecommendFragment.this.lin_background.setVisibility(View.GONE);
                return false;
            }
        });
        this.tv_share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((MainActivity) RecommendFragment.this.mActivity).checkPlayerIsRunning();
                RecommendFragment.this.lin_dialog.setVisibility(View.GONE);
                RecommendFragment.this.lin_background.setVisibility(View.GONE);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // Uses the item's name when it is not null, else its title; the shared text is
                // that title, a space, then the link AppUtils.makeShareUrl builds from the title
                // and the item code.
                String title = moviesContentModel.result.get(pos).name != null ?
                        moviesContentModel.result.get(pos).name :
                        moviesContentModel.result.get(pos).title;
                sendIntent.putExtra(Intent.EXTRA_TEXT, title + " " + AppUtils.makeShareUrl(title,moviesContentModel.result.get(pos).code));
                Intent shareIntent = Intent.createChooser(sendIntent, "Choose to share");
                RecommendFragment.this.mActivity.startActivity(shareIntent);
            }
        });
        this.tvAddPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecommendFragment.this.lin_dialog.setVisibility(View.GONE);
                RecommendFragment.this.lin_background.setVisibility(View.GONE);
                ((MainActivity) RecommendFragment.this.mActivity).asset_id = RecommendFragment.this.moviesContentModel.getResult().get(RecommendFragment.this.pos)._id;
                ((MainActivity) RecommendFragment.this.mActivity).getPlayListFromPlayer();
            }
        });
        this.tv_save_offline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecommendFragment.this.lin_dialog.setVisibility(View.GONE);
                RecommendFragment.this.lin_background.setVisibility(View.GONE);
                // Builds an offline record from the item at pos, copying code, type, the duration
                // as hour, minute and second, the title and the image id, and hands it to
                // MainActivity.saveOffline.
                OfflineModel offlineModel = new OfflineModel();
                offlineModel.code = RecommendFragment.this.moviesContentModel.getResult().get(RecommendFragment.this.pos).code;
                offlineModel.type = RecommendFragment.this.moviesContentModel.getResult().get(RecommendFragment.this.pos).type;
                offlineModel.hour = RecommendFragment.this.moviesContentModel.getResult().get(RecommendFragment.this.pos).hours;
                offlineModel.min = RecommendFragment.this.moviesContentModel.getResult().get(RecommendFragment.this.pos).min;
                offlineModel.sec = RecommendFragment.this.moviesContentModel.getResult().get(RecommendFragment.this.pos).sec;
                // Unlike the share text, an empty name also falls back to the title here.
                if (RecommendFragment.this.moviesContentModel.getResult().get(RecommendFragment.this.pos).name != null && RecommendFragment.this.moviesContentModel.getResult().get(RecommendFragment.this.pos).name.length() > 0) {
                    offlineModel.title = RecommendFragment.this.moviesContentModel.getResult().get(RecommendFragment.this.pos).name;
                } else {
                    offlineModel.title = RecommendFragment.this.moviesContentModel.getResult().get(RecommendFragment.this.pos).title;
                }
                offlineModel.image = RecommendFragment.this.moviesContentModel.getResult().get(RecommendFragment.this.pos).image_public_id;
                ((MainActivity) RecommendFragment.this.mActivity).saveOffline(offlineModel);
            }
        });
        return view;
    }

    private void playVideo(){
        // Does nothing when the host is not MainActivity.
        if(mActivity instanceof MainActivity) {
            ((MainActivity)mActivity).getVideoUrlFromChargeCode();
        }
    }


    private void setUSerDate(MoviesModel moviesModel) {


        Calendar calendar = Calendar.getInstance();
        // Opens the birth-date picker preset to today, with today as the latest allowed date; the
        // chosen date comes back through onDateSet.
        AgeConfirmationDialog datePickerDialog = AgeConfirmationDialog.newInstance(this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show(mActivity.getFragmentManager(), "Datepickerdialog");
        datePickerDialog.setMaxDate(calendar);
    }

    private void checkUserPinAvailable(MoviesModel moviesModel) {
        // A non-empty stored pin leads to the PIN entry dialog; a null or empty one leads to
        // creating a PIN instead.
        if(pin!=null && !pin.equalsIgnoreCase("")){
            confirmPinDialog(moviesModel);
        }else{
            createNewPinDialog();

        }
    }

    private void ageValidationfailedDialog(){
        // Shows the age refusal dialog, whose OK button only closes it, so the title does not
        // play.
        final Dialog age_failed_dialog=new Dialog(mActivity,R.style.Theme_CustomDialog);
        age_failed_dialog.setContentView(R.layout.dialog_age_validation_failed);
        TextView tv_dialog_ok=(TextView)age_failed_dialog.findViewById(R.id.tv_age_failed_ok);
        tv_dialog_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                age_failed_dialog.cancel();
            }
        });
        age_failed_dialog.show();
    }

    private void createNewPinDialog(){
        final Dialog crete_pin_dialog=new Dialog(mActivity,R.style.Theme_CustomDialog);
        crete_pin_dialog.setContentView(R.layout.dialog_age_create_pin);
        TextView doneButton=(TextView)crete_pin_dialog.findViewById(R.id.tv_done);
        TextView skipButton=(TextView)crete_pin_dialog.findViewById(R.id.tv_skip);
        final EditText et_new_pin=(EditText)crete_pin_dialog.findViewById(R.id.et_new_pin);
        final EditText et_new_pin_confirm=(EditText)crete_pin_dialog.findViewById(R.id.et_new_pin_confirm);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must hold exactly four characters and match, compared ignoring case;
                // e.g. 1234 and 1234 are saved, 1234 and 1243 show the mismatch toast, and 123
                // shows the four-digit toast.
                if (et_new_pin.getText().toString().length() == 4 && et_new_pin_confirm.getText().toString().length() == 4) {
                    if (et_new_pin.getText().toString().equalsIgnoreCase(et_new_pin_confirm.getText().toString())) {
                        // Set before the request goes out, so the update reply plays the video
                        // rather than asking for the PIN just created.
                        isPinCreated=true;
                        // The dialog closes straight after sending, without waiting for the reply.
                        getDataForUpdateProfile(et_new_pin.getText().toString());
                        crete_pin_dialog.cancel();

                    } else
                        AppUtils.showToast(mActivity, getResources().getString(R.string.pin_not_match));
                } else
                    AppUtils.showToast(mActivity, getResources().getString(R.string.enter_four_digit));
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping closes the dialog without saving a PIN or playing the title.
                crete_pin_dialog.cancel();
            }
        });
        crete_pin_dialog.show();

    }

    private void confirmPinDialog(final MoviesModel moviesModel){
        final Dialog confirm_pin_dialog=new Dialog(mActivity,R.style.Theme_CustomDialog);
        confirm_pin_dialog.setContentView(R.layout.dialog_age_confirm_pin);
        TextView doneButton=(TextView)confirm_pin_dialog.findViewById(R.id.tv_done);
        TextView cancelButton=(TextView)confirm_pin_dialog.findViewById(R.id.tv_cancel);
        final EditText et_confirm_pin=(EditText)confirm_pin_dialog.findViewById(R.id.et_confirm_pin);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(et_confirm_pin.getText().toString().length()==4){
                    // Compared with the pin held in the field; on a match the video starts from
                    // the values stored on MainActivity at tap time, and the dialog closes.
                    if (pin.equalsIgnoreCase(et_confirm_pin.getText().toString())) {
                        playVideo();
                        confirm_pin_dialog.cancel();

                    } else {
                        AppUtils.showToast(mActivity,getResources().getString(R.string.enter_pin_does_not_match));
                    }

                }else{
                    AppUtils.showToast(mActivity,getResources().getString(R.string.enter_four_digit));
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm_pin_dialog.cancel();
            }
        });
        confirm_pin_dialog.show();
    }

    /**
     * Shared by every profile update and cleared at the start of each, so keys from an earlier
     * call don't carry over.
     */
    HashMap<String, String> params = new HashMap<>();
    /**
     * Filled from the stored profile, from the profile-update reply and, for dob, from the date
     * picker.
     */
    private String pin,name,mobile,dob,email;

    /**
     * Builds the update body from whichever of pin, first name, dob and email are not null;
     * passing null keeps pin out of the body, as onDateSet does. Mobile is never sent.
     */
    private void getDataForUpdateProfile(String pin) {
        params.clear();
        if(pin!=null) {
            params.put("pin",pin);
        }
        if(name!=null) {
            params.put("first_name", name);
        }
        if(dob!=null) {
            params.put("dob", dob);
        }
        if(email!=null) {
            params.put("email", email);
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("appinventiv", "digivive");
        headers.put("authorization", AppSharedPrefrence.getString(mActivity, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));
        // Request code 5 routes the reply to the profile branch of onResponse.
        ApiCall.getInstance().makePostRequest(mActivity, ApiConstants.API_ADDRESS.UPDATE_PROFILE.path, params, headers, this, "ProfileActivity", 5);
    }

    private void getRecommendedData() {
        HashMap<String, String> params = new HashMap<>();
        params.put("code", code);
        // The search text comes from MainActivity's search_name field.
        params.put("search_text", ((MainActivity) mActivity).search_name);
        Map<String, String> headers = new HashMap<>();
        headers.put("appinventiv", "digivive");
        headers.put("authorization", AppSharedPrefrence.getString(mActivity, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));
        // Request code 1 routes the reply to the list branch of onResponse.
        ApiCall.getInstance().makeGetRequest(mActivity, ApiConstants.API_ADDRESS.RECOMMEND.path, params, headers, this, "LiveTv", 1);
    }

    /**
     * Errors from both requests are dropped with no message to the user.
     */
    @Override
    public void onError(String message, int requestCode) {
    }

    @Override
    public void onResponse(String response, int requestCode) throws IOException {
        // Skips replies arriving after the fragment is detached or while its activity is
        // finishing, when its views and resources can't be used.
        if (isAdded() && !mActivity.isFinishing()){
            if (requestCode == 1) {
                this.objectMapper = new ObjectMapper();
                try {
                    // Jackson maps the reply onto MoviesContentModel; on a parse error the
                    // exception is printed and the field keeps its earlier value.
                    this.moviesContentModel = this.objectMapper.readValue(response, MoviesContentModel.class);
                    // Only error_code 200 fills the list; the same model is first handed to
                    // MainActivity as pipModel before setDataIntoPlayerPip is called.
                    if (this.moviesContentModel.getError_code() == 200) {
                        ((MainActivity) this.mActivity).pipModel = this.moviesContentModel;
                        ((MainActivity) this.mActivity).setDataIntoPlayerPip();
                        this.listAdapter = new RecommendListAdapter(this,this.mActivity, this.moviesContentModel);
                        this.list_recommend.setAdapter(this.listAdapter);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else if(requestCode==5){
                if(response!=null) {
                    try {
                        // The raw reply is cached as the profile before its error_code is checked;
                        // onCreateView reads this cache next time.
                        AppSharedPrefrence.putString(mActivity, AppSharedPrefrence.PREF_KEY.USER_PROFILE_INFO, response);
                        JSONObject object = new JSONObject(response);
                        // Unlike onCreateView, only 200 is accepted here, and email is not read
                        // again.
                        if (object.getString("error_code").equals("200")) {
                            name = object.getJSONObject("result").getString("first_name");
                            mobile = object.getJSONObject("result").getString("mobile");
                            dob = object.getJSONObject("result").getString("dob");
                            // With a pin field and a non-empty adult dob, a non-blank pin is asked
                            // for unless it was just created here, in which case the video plays,
                            // and a blank pin leads to creating one. Without a pin field a new PIN
                            // is offered. An under-age or empty dob stops the flow.
                            if(object.getJSONObject("result").has("pin")) {
                                pin = object.getJSONObject("result").getString("pin");
                                if(!dob.equalsIgnoreCase("")) {
                                    if (AppUtils.isAdult(dob)) {
                                        if (pin != null && !pin.trim().equalsIgnoreCase("")) {
                                            if (!isPinCreated) {
                                                confirmPinDialog(moviesModel);
                                            } else {
                                                playVideo();
                                            }
                                        }else{
                                            createNewPinDialog();
                                        }
                                    }
                                }
                            }else{
                                createNewPinDialog();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onDateSet(AgeConfirmationDialog view, int year, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {
        // Joins year, month and day with spaces, adding 1 because the picker's month is
        // zero-based, so month index 0 is stored as 1.
        dob = year + " " + (monthOfYear+1) + " " + dayOfMonth;
        // An under-age date shows the refusal dialog but is still sent; the dob check in the reply
        // then stops the flow.
        if (!AppUtils.isAdult(dob)){
            ageValidationfailedDialog();
        }
        // Sends the date with the other profile fields but no pin; the reply carries on the adult
        // flow in onResponse.
        getDataForUpdateProfile(null);

    }

    public void openOptionDialog(int i) {
        // Save offline is hidden when download_rights is 0 or the type is Live Tv or LiveTv, case
        // ignored; otherwise its label reads remove or save depending on whether MainActivity
        // already holds that code.
        if ((this.moviesContentModel.result.get(i).download_rights != null && this.moviesContentModel.result.get(i).download_rights.equalsIgnoreCase("0")) || this.moviesContentModel.result.get(i).type.equalsIgnoreCase("Live Tv") || this.moviesContentModel.result.get(i).type.equalsIgnoreCase("LiveTv")) {
            this.tv_save_offline.setVisibility(View.GONE);
        } else {
            this.tv_save_offline.setVisibility(View.VISIBLE);
            if (((MainActivity) this.mActivity).checkExistence(this.moviesContentModel.result.get(i).code)) {
                this.tv_save_offline.setText(this.mActivity.getResources().getString(R.string.tv_remove_offline));
            } else {
                this.tv_save_offline.setText(this.mActivity.getResources().getString(R.string.tv_save_offline));
            }
        }
        // Recorded so the menu actions act on this row.
        this.pos = i;
        this.lin_dialog.setVisibility(View.VISIBLE);
        this.lin_background.setVisibility(View.VISIBLE);
    }
}
