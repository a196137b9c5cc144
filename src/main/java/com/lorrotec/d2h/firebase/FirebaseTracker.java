/*
 * Wraps Firebase Analytics to log app events. Screen views and screen events are logged as
 * select_content, player items as view_item, pack purchases as ecommerce_purchase and user profile
 * data as sign_up. getInstance must run first, because it sets the static analytics handle that
 * every tracking method uses. Each method builds a Bundle of string parameters and logs it,
 * printing and catching any exception. The profile method reads fields from a JSON object, puts
 * defaults in place of empty values and adds device, Android and app version details.
 */
package com.lorrotec.d2h.firebase;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorrotec.d2h.application.NexgTvApplication;
import com.lorrotec.d2h.utils.AppUtils;

import org.json.JSONObject;

public class FirebaseTracker {

    /**
     * Replaced by a new object on every getInstance call. Only the static analytics handle is
     * created once and then shared.
     */
    static FirebaseTracker firebaseTracker;
    private Context mContext;
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Synchronized so that concurrent callers cannot both create the analytics handle. If
     * FirebaseAnalytics.getInstance throws, the tracker from the previous call is returned, or
     * null on the very first call.
     */
    public static synchronized FirebaseTracker getInstance(Context context) {
        try {
            if (mFirebaseAnalytics == null) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            }
            firebaseTracker = new FirebaseTracker();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return firebaseTracker;
    }

    public void trackScreenView(String type, String name) {
        try {
            Bundle params = new Bundle();
            params.putString("Name", name);
            params.putString("Type", type);
            // Logs the same event name as the one-argument overload and trackScreenEvent. Unlike
            // trackScreenEvent, this method takes type before name.
            mFirebaseAnalytics.logEvent("select_content", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An absent key leaves its value as "", while a present but empty value gets a default. For
     * example, {"first_name":""} logs Name "Guest User", but an object without first_name logs
     * Name "".
     */
    public void trackUserInfo(JSONObject object) {
        try {
            String name = "";
            String plan = "";
            String crnnumber = "";
            String loginstatus = "";
            String pack_status = "";

            if (object.has("first_name")) {
                name = object.getString("first_name");
                if (name == null || name.length() == 0)
                    name = "Guest User";
            }

            if (object.has("crnnumber")) {
                crnnumber = object.getString("crnnumber");
                if (crnnumber == null || crnnumber.length() == 0)
                    crnnumber = "CRN Not Found";
            }

            if (object.has("vidstatus")) {
                loginstatus = object.getString("vidstatus");
                if (loginstatus == null || loginstatus.length() == 0)
                    loginstatus = "NotLogin";
            }

            if (object.has("cus_pack_status")) {
                pack_status = object.getString("cus_pack_status");
                if (pack_status == null || pack_status.length() == 0)
                    pack_status = "E";
            }

            if (object.has("status")) {
                plan = object.getString("status");
                if (plan == null || plan.length() == 0)
                    plan = "0";
            }

            // The version lookup has its own catch, so an unknown package name still logs the
            // event, with App_Version "Not Available".
            PackageManager manager = NexgTvApplication.getInstance().getPackageManager();
            String myVersionName = "";
            try {
                PackageInfo info = manager.getPackageInfo(
                        NexgTvApplication.getInstance().getPackageName(), 0);
                myVersionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                myVersionName = "Not Available";
            }
            Bundle params = new Bundle();
            params.putString("Name", name);
            params.putString("Status", plan);
            params.putString("Crn_Number", crnnumber);
            params.putString("Login_status", loginstatus);
            params.putString("Pack_Status", pack_status);
            params.putString("Device_Id", AppUtils.getDeviceId(NexgTvApplication.getInstance()));
            params.putString("Android_Version", Build.VERSION.RELEASE);
            params.putString("App_Version", myVersionName);
            mFirebaseAnalytics.logEvent("sign_up", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trackScreenView(String name) {
        try {
            Bundle params = new Bundle();
            params.putString("Name", name);
            mFirebaseAnalytics.logEvent("select_content", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trackPackPurchase(String id, String pack_name, String price, String time) {
        try {
            Bundle params = new Bundle();
            // Concatenating with "" turns a null id into the text "null" instead of a null string
            // extra.
            params.putString("ID", "" + id);
            params.putString("PackName", pack_name);
            params.putString("Price", price);
            params.putString("TimePeriod", time);
            mFirebaseAnalytics.logEvent("ecommerce_purchase", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trackException(Exception e) {
    }

    public void trackScreenEvent(String name, String type) {
        try {
            Bundle params = new Bundle();
            params.putString("Name", name);
            params.putString("Type", type);
            mFirebaseAnalytics.logEvent("select_content", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the view_item event and adds Category and ID, which keeps player views apart from the
     * select_content screen events.
     */
    public void trackScreenEventForPlayer(String type, String name, String category, String id) {
        try {
            Bundle params = new Bundle();
            params.putString("ID", id);
            params.putString("Name", name);
            params.putString("Category", category);
            params.putString("Type", type);
            mFirebaseAnalytics.logEvent("view_item", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public enum Target {
        APP
    }
}
