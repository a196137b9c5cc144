/*
 * Settings menu. Most rows open a screen, the subscription and activation rows first query the
 * server, and a toggle switches push notifications. onCreateView sends every row's clicks to
 * onClick and sets the toggle from the stored "isNotification" preference. It also reads the first
 * name and email from the stored profile JSON. onClick opens the plain screens directly. For the
 * subscription and activation rows it sends a GET with request codes 11 and 21. For the toggle it
 * POSTs the notification status with code 5. onResponse and onError branch on that code. For code
 * 5, the isNotification field links the request, the stored preference and a rollback of the
 * toggle.
 */
package com.lorrotec.d2h.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrotec.d2h.R;
import com.lorrotec.d2h.activities.AboutUsActivity;
import com.lorrotec.d2h.activities.ActivationCodeActivity;
import com.lorrotec.d2h.activities.FeedBackScreen;
import com.lorrotec.d2h.activities.HelpActivity;
import com.lorrotec.d2h.activities.MainActivity;
import com.lorrotec.d2h.activities.MyProfileActivity;
import com.lorrotec.d2h.activities.MyRemindersActivity;
import com.lorrotec.d2h.activities.MySubscriptionActivity;
import com.lorrotec.d2h.activities.NumberValidation;
import com.lorrotec.d2h.activities.PrivacyActivity;
import com.lorrotec.d2h.activities.LorrotecSignUpActivity;
import com.lorrotec.d2h.application.NexgTvApplication;
import com.lorrotec.d2h.firebase.FirebaseTracker;
import com.lorrotec.d2h.interfaces.ApiResponseListener;
import com.lorrotec.d2h.models.SubscriptionResponseModel;
import com.lorrotec.d2h.utils.ApiCall;
import com.lorrotec.d2h.utils.ApiConstants;
import com.lorrotec.d2h.utils.AppSharedPrefrence;
import com.lorrotec.d2h.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment implements View.OnClickListener, ApiResponseListener {

    /**
     * Cached in onCreateView; the request helpers and the response callbacks use it as their
     * context.
     */
    private Activity activity;
    private ObjectMapper objectMapper;
    private ProgressBar bar;
    private ToggleButton toggleButton;
    /**
     * Shared request body for the toggle POST; getDataForUpdateProfile clears it before each fill.
     */
    HashMap<String,String> params = new HashMap<String,String>();
    /**
     * Stays "" unless the stored profile parses and has error_code 200 or 212.
     */
    private String name = "";
    private String email = "";
    /**
     * Status asked for by the latest toggle request; it is flipped back when the server rejects
     * the request or the request fails.
     */
    private boolean isNotification = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        activity = getActivity();
        bar = (ProgressBar) view.findViewById(R.id.bar);
        ((TextView) view.findViewById(R.id.my_profile)).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.tv_activation)).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.my_remindres)).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.privacy)).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.about_us)).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.my_subscription)).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.help)).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.feedback)).setOnClickListener(this);
        toggleButton = (ToggleButton)view.findViewById(R.id.toggleButton1);
        toggleButton.setOnClickListener(this);
        // The toggle is on when the stored value is "1" or empty, and off for anything else, such
        // as "0".
        if(AppSharedPrefrence.getString(activity,"isNotification").equalsIgnoreCase("1")
                || AppSharedPrefrence.getString(activity,"isNotification").equalsIgnoreCase("")){
            toggleButton.setChecked(true);
        }else{
            toggleButton.setChecked(false);
        }

        String user_info = AppSharedPrefrence.getString(getActivity(), AppSharedPrefrence.PREF_KEY.USER_PROFILE_INFO);

        // With no stored profile, the parsing is skipped. Bad JSON or a missing key is only
        // logged, and name and email stay "".
        if (user_info != null) {
            try {
                JSONObject object = new JSONObject(user_info);
                // getString returns the error_code as text, so both 200 and "200" match; 212 is
                // also taken as a usable profile.
                if ((object.getString("error_code").equals("200")) || (object.getString("error_code").equals("212"))) {
                    name=object.getJSONObject("result").getString("first_name");
                    email=object.getJSONObject("result").getString("email");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is set through MainActivity, so a host reaching this branch must be a
        // MainActivity for the cast to work.
        if (activity instanceof AppCompatActivity) {
            ((MainActivity) activity).setScreenTitle(getString(R.string.settings));
        }
    }

    /**
     * GET to the subscribe-pack endpoint with no query parameters. Request code 11 makes
     * onResponse open the subscription screen on success. The caller shows the progress bar first.
     */
    public void getMySubscription() {
        HashMap<String, String> headerList = new HashMap<>();
        Map<String, String> headRequest = new HashMap<>();
        headRequest.put("appinventiv", "digivive");
        headRequest.put("authorization", AppSharedPrefrence.getString(activity, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));
        ApiCall.getInstance().makeGetRequest(activity, ApiConstants.API_ADDRESS.SUBSCRIBE_PACK.path, headerList, headRequest, this, "subscription", 11);

    }

    /**
     * Same endpoint and tag as getMySubscription. Only request code 21 tells onResponse to open
     * the activation screen instead.
     */
    public void getMyActivation() {
        HashMap<String, String> headerList = new HashMap<>();
        Map<String, String> headRequest = new HashMap<>();
        headRequest.put("appinventiv", "digivive");
        headRequest.put("authorization", AppSharedPrefrence.getString(activity, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));
        ApiCall.getInstance().makeGetRequest(activity, ApiConstants.API_ADDRESS.SUBSCRIBE_PACK.path, headerList, headRequest, this, "subscription", 21);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_profile:
                activity.startActivity(new Intent(getActivity(), MyProfileActivity.class));
                FirebaseTracker.getInstance(getActivity()).trackScreenView("My Profile");
                break;
            case R.id.tv_activation:
                // The bar is shown before the request because onResponse and onError hide it. When
                // offline, only a toast appears, and the screen-view event is not tracked.
                if (AppUtils.isInternetOn(activity)) {
                    bar.setVisibility(View.VISIBLE);
                    getMyActivation();
                    FirebaseTracker.getInstance(getActivity()).trackScreenView("Activation code");
                } else {
                    AppUtils.showToast(activity, getResources().getString(R.string.no_internet_connection));
                }

                break;
            case R.id.privacy:
                activity.startActivity(new Intent(getActivity(), PrivacyActivity.class));
                FirebaseTracker.getInstance(getActivity()).trackScreenView("Privacy Policy");
                break;

            case R.id.about_us:
                activity.startActivity(new Intent(getActivity(), AboutUsActivity.class));
                FirebaseTracker.getInstance(getActivity()).trackScreenView("About Us");
                break;

            // The Help event is tracked whether or not the screen opened.
            case R.id.help:
                if (AppUtils.isInternetOn(activity)) {
                activity.startActivity(new Intent(getActivity(), HelpActivity.class));
            } else {
                AppUtils.showToast(activity, getResources().getString(R.string.no_internet_connection));
            }
            FirebaseTracker.getInstance(getActivity()).trackScreenView("Help");
            break;

            case R.id.feedback:
                if (AppUtils.isInternetOn(activity)) {
                    // An IS_REGISTERED value of "0" sends the user to sign-up with empty customer
                    // id and mobile. Other users open the feedback screen. The event is logged as
                    // "Faq" either way.
                    if(AppSharedPrefrence.getString(
                            getActivity(), AppSharedPrefrence.PREF_KEY.IS_REGISTERED)
                            .equalsIgnoreCase("0")){
                        Intent inSighn = new Intent(
                                getActivity(), LorrotecSignUpActivity.class);
                        inSighn.putExtra("CUSTOMER_ID", "");
                        inSighn.putExtra("MOBILE", "");
                        inSighn.putExtra("FROM", "mainActivity");
                        startActivity(inSighn);

                    }else{
                        startActivity(new Intent(getActivity(), FeedBackScreen.class));
                    }
                } else {
                    AppUtils.showToast(activity, getResources().getString(R.string.no_internet_connection));
                }
                FirebaseTracker.getInstance(getActivity()).trackScreenView("Faq");

                break;
            // My Subscription is tracked even when offline, unlike the activation row.
            case R.id.my_subscription:
                if (AppUtils.isInternetOn(activity)) {
                    bar.setVisibility(View.VISIBLE);
                    getMySubscription();

                } else {
                    AppUtils.showToast(activity, getResources().getString(R.string.no_internet_connection));
                }
                FirebaseTracker.getInstance(getActivity()).trackScreenView("My Subscription");
                break;

            case R.id.my_remindres:
                if (AppUtils.isInternetOn(activity)) {
                Intent myReminderIntent = new Intent(getActivity(), MyRemindersActivity.class);
                // Started from the host activity with request 778, so the result reaches the
                // activity, not this fragment.
                activity.startActivityForResult(myReminderIntent, 778);
            } else {
                AppUtils.showToast(activity, getResources().getString(R.string.no_internet_connection));
            }
            FirebaseTracker.getInstance(getActivity()).trackScreenView("My Reminders");

            break;
            case R.id.toggleButton1:
                // By the time the click listener runs, the toggle has already switched, so
                // isChecked gives the state the user just chose.
                if (toggleButton.isChecked()) {
                    isNotification = true;
                    getDataForUpdateProfile();
                } else {
                    isNotification = false;
                    getDataForUpdateProfile();
                }
                FirebaseTracker.getInstance(getActivity()).trackScreenView("Notification on/off");

                break;
            default:
                break;

        }


    }

    /**
     * Builds and sends the POST that changes the notification status for this device token. If no
     * token is stored, it first asks the application for a push token. It then sends whatever
     * DEVICE_TOKEN reads at that moment.
     */
    private void getDataForUpdateProfile() {
        if(AppSharedPrefrence.getString(activity, AppSharedPrefrence.PREF_KEY.DEVICE_TOKEN) != null){
            bar.setVisibility(View.VISIBLE);
            // params is a field shared across calls, so clearing it drops entries left by an
            // earlier toggle.
            params.clear();
            if (isNotification) {
                params.put("notification_status", "1");
            } else {
                params.put("notification_status", "0");
            }
            params.put("device_token", AppSharedPrefrence.getString(activity, AppSharedPrefrence.PREF_KEY.DEVICE_TOKEN));
            HashMap<String, String> headerList = new HashMap<>();
            headerList.put("appinventiv", "digivive");
            headerList.put("authorization", AppSharedPrefrence.getString(activity, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));
            // Request code 5 sends the answer to the notification branch of onResponse and
            // onError.
            ApiCall.getInstance().makePostRequest(activity, ApiConstants.API_ADDRESS.UPDATE_DEVICE_TOKEN.path, params, headerList, this, "ProfileActivity", 5);
        }else{
            NexgTvApplication.getInstance().getDeviceTokenForPush();
            bar.setVisibility(View.VISIBLE);
            params.clear();
            if (isNotification) {
                params.put("notification_status", "1");
            } else {
                params.put("notification_status", "0");
            }
            params.put("device_token", AppSharedPrefrence.getString(activity, AppSharedPrefrence.PREF_KEY.DEVICE_TOKEN));
            HashMap<String, String> headerList = new HashMap<>();
            headerList.put("appinventiv", "digivive");
            headerList.put("authorization", AppSharedPrefrence.getString(activity, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));
            ApiCall.getInstance().makePostRequest(activity, ApiConstants.API_ADDRESS.UPDATE_DEVICE_TOKEN.path, params, headerList, this, "ProfileActivity", 5);
        }
    }

    @Override
    public void onResponse(String response, int requestCode) {
        if (activity.isFinishing() || !isAdded()) {
            return;
        }
        // The bar is hidden for every request code before the code is checked.
        bar.setVisibility(View.GONE);
        if (requestCode == 11) {
            objectMapper = new ObjectMapper();
            try {
                SubscriptionResponseModel subscribeResponseModel = objectMapper.readValue(response, SubscriptionResponseModel.class);
                if (subscribeResponseModel.error_code == 200) {
                    // CLEAR_TOP plus SINGLE_TOP reuses a subscription screen already in the task
                    // instead of stacking a second one.
                    activity.startActivity(new Intent(getActivity(), MySubscriptionActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                } else if (subscribeResponseModel.error_code == 219
                        || subscribeResponseModel.error_code == 214) {
                    // Codes 219 and 214 send the user to number validation. The two lists are
                    // filled in step, so index i in both refers to the same operator: full_name
                    // goes into "operators" and name into "operatorsNames". A null operator list
                    // gives two empty lists.
                    ArrayList<String> operators = new ArrayList<>();
                    ArrayList<String> operatorsNames = new ArrayList<>();
                    if (subscribeResponseModel.operator != null) {
                        for (int i = 0; i < subscribeResponseModel.operator.size(); i++) {
                            operators.add(subscribeResponseModel.operator.get(i).full_name);
                            operatorsNames.add(subscribeResponseModel.operator.get(i).name);
                        }
                    }
                    Intent intent = new Intent(activity, NumberValidation.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putStringArrayListExtra("operators", operators);
                    intent.putStringArrayListExtra("operatorsNames", operatorsNames);
                    // The mobile extra is added only when it has exactly 10 characters; an
                    // 11-character value is left out.
                    if (subscribeResponseModel.mobile != null &&
                            subscribeResponseModel.mobile.length() == 10) {
                        intent.putExtra("mobile", subscribeResponseModel.mobile);
                    }

                    // Request 2001 marks the validation as started from the subscription row; the
                    // activation flow uses 2011.
                    activity.startActivityForResult(intent, 2001);
                } else if (subscribeResponseModel.error_code == 221) {
                    // For 221, the mobile number is stored without a length check. The screen is
                    // opened with from=phone, and the selected operator id and name are saved to
                    // preferences before it starts.
                    AppSharedPrefrence.putString(activity, AppSharedPrefrence.PREF_KEY.MOBILE_NUMBER, subscribeResponseModel.mobile);
                    Intent intent = new Intent(activity, NumberValidation.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    ArrayList<String> operators = new ArrayList<>();
                    ArrayList<String> operatorsNames = new ArrayList<>();
                    if (subscribeResponseModel.operator != null) {
                        for (int i = 0; i < subscribeResponseModel.operator.size(); i++) {
                            operators.add(subscribeResponseModel.operator.get(i).full_name);
                            operatorsNames.add(subscribeResponseModel.operator.get(i).name);
                        }
                    }
                    intent.putExtra("from", "phone");
                    intent.putStringArrayListExtra("operators", operators);
                    intent.putStringArrayListExtra("operatorsNames", operatorsNames);
                    AppSharedPrefrence.putString(activity, "selectedOperator", subscribeResponseModel.selected_operator);
                    AppSharedPrefrence.putString(activity, "selectedOperatorName", subscribeResponseModel.selected_operator_name);
                    activity.startActivityForResult(intent, 2001);
                }
            } catch (Exception e) {
                // A body that fails to parse is only logged; the bar is already hidden and no
                // screen opens.
                e.printStackTrace();
            }
        } else if (requestCode == 21) {

            objectMapper = new ObjectMapper();
            try {
                SubscriptionResponseModel subscribeResponseModel = objectMapper.readValue(response, SubscriptionResponseModel.class);
                if (subscribeResponseModel.error_code == 200) {
                    // Opened for result 10203 on the host activity, with the same flags as the
                    // subscription screen.
                    activity.startActivityForResult(new Intent(getActivity(), ActivationCodeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), 10203);
                } else if (subscribeResponseModel.error_code == 219
                        || subscribeResponseModel.error_code == 214) {
                    ArrayList<String> operators = new ArrayList<>();
                    ArrayList<String> operatorsNames = new ArrayList<>();
                    if (subscribeResponseModel.operator != null) {
                        for (int i = 0; i < subscribeResponseModel.operator.size(); i++) {
                            operators.add(subscribeResponseModel.operator.get(i).full_name);
                            operatorsNames.add(subscribeResponseModel.operator.get(i).name);
                        }
                    }
                    Intent intent = new Intent(activity, NumberValidation.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putStringArrayListExtra("operators", operators);
                    intent.putStringArrayListExtra("operatorsNames", operatorsNames);
                    if (subscribeResponseModel.mobile != null &&
                            subscribeResponseModel.mobile.length() == 10) {
                        intent.putExtra("mobile", subscribeResponseModel.mobile);
                    }
                    // Same validation screen as for code 11, told apart only by request code 2011.
                    activity.startActivityForResult(intent, 2011);
                } else if (subscribeResponseModel.error_code == 221) {
                    AppSharedPrefrence.putString(activity, AppSharedPrefrence.PREF_KEY.MOBILE_NUMBER, subscribeResponseModel.mobile);
                    Intent intent = new Intent(activity, NumberValidation.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    ArrayList<String> operators = new ArrayList<>();
                    ArrayList<String> operatorsNames = new ArrayList<>();
                    if (subscribeResponseModel.operator != null) {
                        for (int i = 0; i < subscribeResponseModel.operator.size(); i++) {
                            operators.add(subscribeResponseModel.operator.get(i).full_name);
                            operatorsNames.add(subscribeResponseModel.operator.get(i).name);
                        }
                    }
                    intent.putExtra("from", "phone");
                    intent.putStringArrayListExtra("operators", operators);
                    intent.putStringArrayListExtra("operatorsNames", operatorsNames);
                    AppSharedPrefrence.putString(activity, "selectedOperator", subscribeResponseModel.selected_operator);
                    AppSharedPrefrence.putString(activity, "selectedOperatorName", subscribeResponseModel.selected_operator_name);
                    activity.startActivityForResult(intent, 2011);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 5){
            // A null body changes nothing: the flag, the toggle and the preference all stay as
            // they were.
            if (response != null) {
                try {
                    JSONObject object = new JSONObject(response);
                    // org.json getString turns a numeric error_code into text, so 200 matches
                    // whether it was sent as a number or a string. The stored preference changes
                    // only on success; another code flips the flag and the toggle back.
                    if(object.getString("error_code").equals("200")){
                    AppUtils.showToast(activity, activity.getResources().getString(R.string.notification_setting));
                    if(isNotification){
                        AppSharedPrefrence.putString(activity,"isNotification","1");
                    }else{
                        AppSharedPrefrence.putString(activity,"isNotification","0");
                    }

                } else {
                    isNotification = !isNotification;
                    // setChecked does not fire the click listener, so undoing the toggle here does
                    // not start another request.
                    toggleButton.setChecked(isNotification);
                    AppUtils.showToast(activity, activity.getResources().getString(R.string.notification_not_setting));

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    }

    @Override
    public void onError(String error, int requestCode) {
        if (!isAdded() || activity.isFinishing()) {
            return;
        }
        // On a failed request 11, the subscription screen still opens, without the flags used on
        // success. Request 21 has no branch here, so only the bar is hidden.
        if (requestCode == 11) {
            activity.startActivity(new Intent(getActivity(), MySubscriptionActivity.class));
        } else if (requestCode == 5) {
            // Undoes the optimistic toggle, as a rejected response does: for example, a failed
            // request to turn notifications on leaves the flag and the toggle off.
            if(isNotification){
                isNotification = false;
                toggleButton.setChecked(false);
            }else{
                isNotification = true;
                toggleButton.setChecked(true);
            }
            AppUtils.showToast(activity, getResources().getString(R.string.notification_not_setting));
        }
        bar.setVisibility(View.GONE);

    }

    /**
     * Starts sign-up with SCREEN "LT" for request 5000. It uses the fragment's own
     * startActivityForResult, not the host's as the other screens do.
     */
    public void makeRegistrationOfUser() {
        Intent inSighn = new Intent(
                activity, LorrotecSignUpActivity.class);
        inSighn.putExtra("SCREEN", "LT");
        startActivityForResult(inSighn, 5000);
    }
}
