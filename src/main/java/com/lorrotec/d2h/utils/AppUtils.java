package com.lorrotec.d2h.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lorrotec.d2h.application.NexgTvApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

public class AppUtils {

    // The date of birth as the profile screen shows it, and as the server keeps it.
    private static final String SHOWN_DOB = "dd MMMM yyyy";
    private static final String SERVER_DOB = "yyyy M d";

    public static boolean isInternetOn(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message == null ? "" : message, Toast.LENGTH_SHORT).show();
    }

    /**
     * ANDROID_ID, or when the device has none a random id kept in a preference file of its own,
     * so that logging out (clearAllPrefs) does not make the device a new one.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.length() == 0) {
            SharedPreferences prefs = context.getSharedPreferences("d2h_device", Context.MODE_PRIVATE);
            id = prefs.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                prefs.edit().putString("device_id", id).apply();
            }
        }
        return id;
    }

    public static String getDeviceName() {
        return Build.MODEL != null && Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
    }

    // null when the device gives none or the app may not read it.
    @SuppressWarnings("deprecation")
    public static String getDeviceIMEI(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager == null ? null : manager.getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    // The first account named by an email address, or "".
    public static String getEmail(Context context) {
        try {
            for (Account account : AccountManager.get(context).getAccounts())
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches())
                    return account.name;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // "1 hr 5 min", "1 hr", "45 min", or "" when there is no time.
    public static String getDuration(String hours, String min) {
        int h = toInt(hours), m = toInt(min);
        if (h > 0)
            return m > 0 ? h + " hr " + m + " min" : h + " hr";
        return m > 0 ? m + " min" : "";
    }

    public static long getShowPassedDurationInMilliSeconds(String hours, String min, String sec) {
        return (toInt(hours) * 3600L + toInt(min) * 60L + toInt(sec)) * 1000L;
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A writable image file in the app's external Pictures dir (the files dir without external
     * storage); both are FileProvider paths.
     */
    public static String getFilePath() {
        Context context = NexgTvApplication.getInstance();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null)
            dir = context.getFilesDir();
        dir.mkdirs();
        return new File(dir, "profile_image.jpg").getAbsolutePath();
    }

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Decoded at the largest power-of-two reduction that stays at least reqWidth x reqHeight.
    public static Bitmap decodeFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int scale = 1;
        while (options.outWidth / (scale * 2) >= reqWidth && options.outHeight / (scale * 2) >= reqHeight)
            scale *= 2;
        options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(path, options);
    }

    // Whether someone born on the server's "2000 1 5" is 18 today; false when blank or not a date.
    public static boolean isAdult(String serverDob) {
        Calendar eighteenYearsAgo = Calendar.getInstance();
        eighteenYearsAgo.add(Calendar.YEAR, -18);
        try {
            return !new SimpleDateFormat(SERVER_DOB, Locale.US).parse(serverDob.trim()).after(eighteenYearsAgo.getTime());
        } catch (Exception e) {
            return false;
        }
    }

    // Shown "05 January 2000" to the server's "2000 1 5"; null when blank or not a date.
    public static String getUserDob(String shownDob) {
        try {
            return new SimpleDateFormat(SERVER_DOB, Locale.US).format(new SimpleDateFormat(SHOWN_DOB, Locale.getDefault()).parse(shownDob.trim()));
        } catch (Exception e) {
            return null;
        }
    }

    // The server's "2000 1 5" to "05 January 2000" (fullMonth) or "05 Jan 2000"; other text is returned as given.
    public static String getUserFormatedDob(String serverDob, boolean fullMonth) {
        try {
            return new SimpleDateFormat(fullMonth ? SHOWN_DOB : "dd MMM yyyy", Locale.getDefault()).format(new SimpleDateFormat(SERVER_DOB, Locale.US).parse(serverDob.trim()));
        } catch (Exception e) {
            return serverDob;
        }
    }

    public static void hideKeyBoard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null)
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    // The url with the wanted size as a query; "" for a null or blank url.
    public static String resizeImageUrl(int heightPx, int widthPx, String url) {
        if (url == null || url.trim().length() == 0)
            return "";
        if (heightPx <= 0 || widthPx <= 0)
            return url;
        return url + (url.contains("?") ? "&" : "?") + "h=" + heightPx + "&w=" + widthPx;
    }

    public static String makeCloudinaryImageUrl(int height, int width, String imagePublicId) {
        if (imagePublicId == null || imagePublicId.trim().length() == 0)
            return "";
        return resizeImageUrl(height, width, ApiConstants.IMAGE_URL + imagePublicId);
    }

    // A link to the item for sharing: <base>share/<code>/<name as a slug>.
    public static String makeShareUrl(String name, String code) {
        String slug = name == null ? "" : name.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return ApiConstants.BASE_URL + "share/" + code + "/" + slug;
    }
}
