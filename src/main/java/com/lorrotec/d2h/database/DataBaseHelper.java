/*
 * Keeps a local SQLite store of three tables for the app: one cached user profile, past search
 * terms, and offline download records keyed by asset code. The helper creates the tables on first
 * open and re-runs the same idempotent create statements on upgrade. The profile arrives as a JSON
 * string from shared preferences and is copied into the user table. Download code first inserts a
 * record with addOfflineData, then changes single columns through the update methods and reads
 * them back through the per-column getters, each matching on the code column. Most writers close
 * the database after use; the getters and deletes leave it open.
 */
package com.lorrotec.d2h.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lorrotec.d2h.models.AppInfo;
import com.lorrotec.d2h.models.LoginBean;
import com.lorrotec.d2h.models.OfflineModel;
import com.lorrotec.d2h.utils.AppSharedPrefrence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DataBaseHelper extends SQLiteOpenHelper {

    /**
     * Needed only by addUserDetail, which reads the stored profile JSON from shared preferences
     * through this context.
     */
    Context mContext;
    /**
     * These statements are built inside onCreate and onUpgrade rather than at construction, so
     * they are null until one of those callbacks has run.
     */
    private String CREATE_SEARCH_DATA, CREATE_OFFLINE_DATA;

    private String CREATE_USER_DATA;

    // Database Version
    private static final int DATABASE_VERSION = 2;

    // Database Name
    private static final String DATABASE_NAME = "nexgtv";

    // Table Name
    private static final String TABLE_SEARCH = "search";
    private static final String TABLE_OFFLINE = "offline";
    private static final String TABLE_USER = "user";

    /**
     * Auto-increment key for the user and search tables; the offline table does not have this
     * column and uses the asset code as its primary key instead.
     */
    private static final String KEY_ID = "id";

    // Search column names
    private static final String KEY_SEARCH_NAME = "search_name";

    // user table columns
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "username";
    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_LAST_NAME = "last_name";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_DOB = "dob";
    private static final String KEY_USER_IMAGE = "user_image";
    private static final String KEY_FB_ID = "fb_id";
    private static final String KEY_GPLUS_ID = "g_id";
    private static final String KEY_TWITTER_ID = "tw_id";
    private static final String KEY_SESSION_ID = "sessionId";
    private static final String KEY_JOINED_ON = "joined";
    private static final String KEY_LAST_ACTIVED_ON = "last_active";
    private static final String KEY_LAST_USED_DEVICE_ID = "last_used_device_id";
    private static final String KEY_OPERATOR = "operator";

    /**
     * Columns of the offline table; every one is declared TEXT, so numbers such as the timestamp
     * and sizes are stored and read back as strings.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_URL = "url";
    private static final String KEY_SIZE = "size";
    private static final String KEY_SIZE_FLOAT = "size_float";
    private static final String KEY_DOWNLOADED_SIZE = "downloaded_size";
    private static final String KEY_STATUS = "status";
    private static final String KEY_CODE = "code";
    private static final String KEY_TYPE = "type";
    private static final String KEY_HOUR = "hour";
    private static final String KEY_MIN = "min";
    private static final String KEY_SEC = "sec";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_DOWNLOAD_STATUS = "download_status";
    private static final String KEY_TIME = "time";
    private static final String KEY_PERCENT = "percent";

    private static final String KEY_APP_VERSION = "app_version";

    public DataBaseHelper(Context context) {
        // No cursor factory is passed, so the default cursors are used; the database file is
        // opened lazily on the first getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Every statement uses IF NOT EXISTS, so running this method again against an existing
        // database leaves present tables and their rows untouched.
        CREATE_USER_DATA = " CREATE TABLE IF NOT EXISTS " + TABLE_USER + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_USER_ID + " TEXT, " + KEY_USER_NAME + " TEXT, " + KEY_FIRST_NAME + " TEXT, " + KEY_LAST_NAME + " TEXT, " + KEY_MOBILE + " TEXT, "
                + KEY_EMAIL + " TEXT, " + KEY_DOB + " TEXT, " + KEY_USER_IMAGE + " TEXT, " + KEY_FB_ID + " TEXT, " + KEY_GPLUS_ID + " TEXT, "
                + KEY_TWITTER_ID + " TEXT, " + KEY_SESSION_ID + " TEXT, " + KEY_JOINED_ON + " TEXT, " + KEY_LAST_ACTIVED_ON + " TEXT, " +
                KEY_LAST_USED_DEVICE_ID + " TEXT, " + KEY_OPERATOR + " TEXT )";

        CREATE_SEARCH_DATA = " CREATE TABLE IF NOT EXISTS " + TABLE_SEARCH + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_SEARCH_NAME + " TEXT )";
        CREATE_OFFLINE_DATA = " CREATE TABLE IF NOT EXISTS " + TABLE_OFFLINE + "(" + KEY_CODE + " TEXT PRIMARY KEY, "
                + KEY_TITLE + " TEXT, " + KEY_URL + " TEXT, " + KEY_SIZE + " TEXT, " + KEY_SIZE_FLOAT + " TEXT, " + KEY_DOWNLOADED_SIZE + " TEXT, "
                + KEY_TYPE + " TEXT, " + KEY_HOUR + " TEXT, " + KEY_MIN + " TEXT, " + KEY_SEC + " TEXT, " + KEY_IMAGE + " TEXT, " + KEY_TIME + " TEXT, "
                + KEY_DOWNLOAD_STATUS + " TEXT, " + KEY_PERCENT + " TEXT, " + KEY_STATUS + " TEXT )";
        // The user table is created first only for logging; the three statements do not depend on
        // each other.
        sqLiteDatabase.execSQL(CREATE_USER_DATA);
        sqLiteDatabase.execSQL(CREATE_SEARCH_DATA);
        sqLiteDatabase.execSQL(CREATE_OFFLINE_DATA);
        Log.w("database creates", CREATE_USER_DATA);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        try {
            // Creates the offline table for databases that did not have it yet. Because of IF NOT
            // EXISTS, a table that already exists keeps its current columns.
            CREATE_OFFLINE_DATA = " CREATE TABLE IF NOT EXISTS " + TABLE_OFFLINE + "(" + KEY_CODE + " TEXT PRIMARY KEY, "
                    + KEY_TITLE + " TEXT, " + KEY_URL + " TEXT, " + KEY_SIZE + " TEXT, " + KEY_SIZE_FLOAT + " TEXT, " + KEY_DOWNLOADED_SIZE + " TEXT, "
                    + KEY_TYPE + " TEXT, " + KEY_HOUR + " TEXT, " + KEY_MIN + " TEXT, " + KEY_SEC + " TEXT, " + KEY_IMAGE + " TEXT, " + KEY_TIME + " TEXT, "
                    + KEY_DOWNLOAD_STATUS + " TEXT, " + KEY_PERCENT + " TEXT, " + KEY_STATUS + " TEXT )";
            sqLiteDatabase.execSQL(CREATE_OFFLINE_DATA);
            // Calling onCreate afterwards adds any of the other tables that are missing; the
            // offline statement is rebuilt there but is a no-op because the table now exists.
            onCreate(sqLiteDatabase);
        } catch (Exception e) {
            // Errors are printed and swallowed, so the helper still records the new version even
            // if a statement failed.
            e.printStackTrace();
        }
    }

    /**
     * Copies the cached login profile into the user table. Nothing happens when no profile string
     * is stored or when its error_code is not the string "200".
     */
    public void addUserDetail() {
        String profileInfoStrResponse = AppSharedPrefrence.getString(mContext, AppSharedPrefrence.PREF_KEY.USER_PROFILE_INFO);
        if (profileInfoStrResponse != null) {
            try {
                JSONObject jsonObject = new JSONObject(profileInfoStrResponse);
                // getString throws JSONException for any missing key, which is caught below, so a
                // profile lacking any required field writes nothing.
                String error_code = jsonObject.getString("error_code");
                if (error_code.equals("200")) {
                    JSONObject result = jsonObject.getJSONObject("result");
                    String mobile_number, first_name, last_name, user_image, fb_id, tw_id, g_id, user_email, user_id, sessionId;
                    mobile_number = result.getString("mobile");
                    first_name = result.getString("first_name");
                    last_name = result.getString("last_name");
                    user_image = result.getString("user_image");
                    fb_id = result.getString("fb_id");
                    tw_id = result.getString("tw_id");
                    g_id = result.getString("g_id");
                    user_email = result.getString("email");
                    // sessionId is the only optional field; when absent an empty string is stored
                    // instead of aborting.
                    if (result.has("sessionId")) {
                        sessionId = result.getString("sessionId");
                    } else {
                        sessionId = "";
                    }
                    String dob = result.getString("dob");
                    // The user id sits one level deeper, as the "$id" member of the "_id" object
                    // inside result.
                    user_id = result.getJSONObject("_id").getString("$id");

                    // store the profile in the user table
                    SQLiteDatabase db = this.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put(KEY_USER_ID, user_id);
                    // The display name is built as first name, one space, last name; for example
                    // first_name "X" and last_name "Y" give "X Y".
                    values.put(KEY_USER_NAME, first_name + " " + last_name);
                    values.put(KEY_FIRST_NAME, first_name);
                    values.put(KEY_LAST_NAME, last_name);
                    values.put(KEY_MOBILE, mobile_number);
                    values.put(KEY_USER_IMAGE, user_image);
                    values.put(KEY_FB_ID, fb_id);
                    values.put(KEY_GPLUS_ID, g_id);
                    values.put(KEY_TWITTER_ID, tw_id);
                    values.put(KEY_SESSION_ID, sessionId);
                    values.put(KEY_EMAIL, user_email);
                    values.put(KEY_DOB, dob);
                    // Each call adds a new row because user_id has no unique constraint; the
                    // joined, last_active, last_used_device_id and operator columns stay null.
                    db.insert(TABLE_USER, null, values);
                    db.close();
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    /**
     * Creates the record for one asset when a download starts. The time column gets the current
     * epoch milliseconds, which getOfflineData uses for ordering.
     */
    public void addOfflineData(AppInfo appInfo, String status, String download_status, String size, String down_size, String sizeFloat, String percent) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CODE, appInfo.code);
        values.put(KEY_TITLE, appInfo.getName());
        values.put(KEY_URL, appInfo.getUrl());
        values.put(KEY_SIZE, size);
        // The size_float column is filled from appInfo.size, not from the method's size
        // parameters.
        values.put(KEY_SIZE_FLOAT, appInfo.size);
        values.put(KEY_DOWNLOADED_SIZE, down_size);
        values.put(KEY_STATUS, status);
        values.put(KEY_TYPE, appInfo.type);
        values.put(KEY_HOUR, appInfo.hour);
        values.put(KEY_MIN, appInfo.min);
        values.put(KEY_SEC, appInfo.sec);
        values.put(KEY_IMAGE, appInfo.getImage());
        values.put(KEY_DOWNLOAD_STATUS, download_status);
        values.put(KEY_TIME, System.currentTimeMillis());
        values.put(KEY_PERCENT, percent);
        // code is the primary key, so inserting a code that already exists fails;
        // SQLiteDatabase.insert reports that by returning -1 rather than throwing.
        db.insert(TABLE_OFFLINE, null, values);
        db.close();
    }

    /**
     * Replaces an asset's record by delete-then-insert, so its title, url, size, type, duration,
     * image, status and download status come from the arguments. The saved time, downloaded size
     * and percent are carried over from the previous row.
     */
    public void updateOfflineData(AppInfo appInfo, String status, String download_status, String size, String down_size, String sizeFloat, String percent) {

        // These reads must happen before the delete below, otherwise they would find no row. If
        // the asset had no row, time and downloaded size come back null and percent comes back
        // "0".
        String downloadTime = getTime(appInfo.code);
        String data = getAssetDownloadSize(appInfo.code);
        String per = getAssetPercent(appInfo.code);
        deleteOfflineData(appInfo.code);

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CODE, appInfo.code);
        values.put(KEY_TITLE, appInfo.getName());
        values.put(KEY_URL, appInfo.getUrl());
        values.put(KEY_SIZE, size);
        values.put(KEY_SIZE_FLOAT, appInfo.size);
        values.put(KEY_DOWNLOADED_SIZE, data);
        values.put(KEY_STATUS, status);
        values.put(KEY_TYPE, appInfo.type);
        values.put(KEY_HOUR, appInfo.hour);
        values.put(KEY_MIN, appInfo.min);
        values.put(KEY_SEC, appInfo.sec);
        values.put(KEY_IMAGE, appInfo.getImage());
        values.put(KEY_DOWNLOAD_STATUS, download_status);
        // Keeping the original time keeps the asset at the same position in the time-ordered list
        // returned by getOfflineData.
        values.put(KEY_TIME, downloadTime);
        values.put(KEY_PERCENT, per);
        db.insert(TABLE_OFFLINE, null, values);
        db.close();
    }

    //add search data
    public void addSearchData(String searchName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_SEARCH_NAME, searchName);
        db.insert(TABLE_SEARCH, null, values);
        db.close();
    }

    // get offline data
    public List<OfflineModel> getOfflineData() {
        List<OfflineModel> offlineList = new ArrayList<OfflineModel>();
        SQLiteDatabase mdb = this.getWritableDatabase();
        // time is a TEXT column, so ordering is by string comparison; this matches numeric order
        // while all stored timestamps have the same number of digits. Rows with a null time sort
        // last under DESC.
        String selectQuery = "SELECT * FROM " + TABLE_OFFLINE + " ORDER BY  " + KEY_TIME + " DESC";
        Cursor cursor = mdb.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getCount();

        // The loop runs exactly getCount times, advancing once per row, so each row yields one
        // model in query order.
        while (count > 0) {
            OfflineModel offlineData = new OfflineModel();
            offlineData.title = cursor.getString(cursor.getColumnIndexOrThrow(KEY_TITLE));
            offlineData.size = cursor.getString(cursor.getColumnIndexOrThrow(KEY_SIZE_FLOAT));
            offlineData.sizeFloat = cursor.getString(cursor.getColumnIndexOrThrow(KEY_SIZE_FLOAT));
            offlineData.url = cursor.getString(cursor.getColumnIndexOrThrow(KEY_URL));
            offlineData.code = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CODE));
            offlineData.status = cursor.getString(cursor.getColumnIndexOrThrow(KEY_STATUS));
            offlineData.download_status = cursor.getString(cursor.getColumnIndexOrThrow(KEY_DOWNLOAD_STATUS));
            offlineData.type = cursor.getString(cursor.getColumnIndexOrThrow(KEY_TYPE));
            offlineData.hour = cursor.getString(cursor.getColumnIndexOrThrow(KEY_HOUR));
            offlineData.min = cursor.getString(cursor.getColumnIndexOrThrow(KEY_MIN));
            offlineData.sec = cursor.getString(cursor.getColumnIndexOrThrow(KEY_SEC));
            offlineData.image = cursor.getString(cursor.getColumnIndexOrThrow(KEY_IMAGE));
            offlineData.download_size = cursor.getString(cursor.getColumnIndexOrThrow(KEY_DOWNLOADED_SIZE));
            offlineData.percent = cursor.getString(cursor.getColumnIndexOrThrow(KEY_PERCENT));
            offlineList.add(offlineData);
            count--;
            cursor.moveToNext();
        }
        if (cursor != null)
            cursor.close();
        return offlineList;
    }

    /**
     * Removes the record whose code equals the argument exactly; a code that matches no row
     * changes nothing.
     */
    public void deleteOfflineData(String asset_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_OFFLINE, KEY_CODE + " = ?",
                new String[]{asset_id});
    }

    //get all search data
    public List<String> getSearchData() {
        List<String> searchList = new ArrayList<String>();
        SQLiteDatabase mdb = this.getWritableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_SEARCH + " ORDER BY  " + KEY_SEARCH_NAME + " ASC";
        Cursor cursor = mdb.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getCount();

        while (count > 0) {

            String search_name = cursor.getString(cursor.getColumnIndexOrThrow(KEY_SEARCH_NAME));
            searchList.add(search_name);
            count--;
            cursor.moveToNext();
        }
        if (cursor != null)
            cursor.close();
        return searchList;
    }

    /**
     * Deletes every row whose term equals the argument, so all duplicate copies of that term go at
     * once.
     */
    public void deleteSearchData(String search_data) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_SEARCH, KEY_SEARCH_NAME + " = ?",
                new String[]{search_data});
    }

    /**
     * Builds one LoginBean from the user table. With several rows each row's values overwrite the
     * previous ones, so the last row read wins; with no rows the bean is returned with its fields
     * unset.
     */
    public LoginBean getAllUserData() {
        LoginBean loginBean = new LoginBean();
        SQLiteDatabase mdb = this.getWritableDatabase();
        String selectQuery = " SELECT * FROM " + TABLE_USER;
        Cursor cursor = mdb.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getCount();
        while (count > 0) {
            loginBean.setFirst_name(cursor.getString(cursor.getColumnIndexOrThrow(KEY_FIRST_NAME)));
            loginBean.setLast_name(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LAST_NAME)));
            loginBean.setId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_USER_ID)));
            loginBean.setUsername(cursor.getString(cursor.getColumnIndexOrThrow(KEY_USER_NAME)));
            loginBean.setMobile(cursor.getString(cursor.getColumnIndexOrThrow(KEY_MOBILE)));
            loginBean.setUser_image(cursor.getString(cursor.getColumnIndexOrThrow(KEY_USER_IMAGE)));
            loginBean.setEmail(cursor.getString(cursor.getColumnIndexOrThrow(KEY_EMAIL)));
            loginBean.setDob(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DOB)));
            count--;
            cursor.moveToNext();
        }
        if (cursor != null)
            cursor.close();
        return loginBean;
    }

    // Deletes every row of the given table
    public void deleteTable(String table_name) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from " + table_name);
    }

    /**
     * Returns true only when at least one row was removed; an already empty table gives false. The
     * first argument is not read.
     */
    public boolean deleteAllData(int unused, String TABLE_NAME) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(TABLE_NAME, null, null) > 0;
    }

    /**
     * Same rule as deleteAllData, applied to the offline table.
     */
    public boolean deleteAllOfflineData() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(TABLE_OFFLINE, null, null) > 0;
    }


    /**
     * Changes only the download status of the matching asset; the other columns, including time,
     * stay as they were. Unlike the getters, the code is matched without trimming.
     */
    public void updateDownloadStatusOfAssets(String code, String downloadStatus) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_DOWNLOAD_STATUS, downloadStatus);
        db.update(TABLE_OFFLINE, values, KEY_CODE + " = ?", new String[]{code});
        db.close();
    }

    /**
     * Changes only the downloaded size of the matching asset; updateOfflineData later carries this
     * value over into the replacement row.
     */
    public void updateDownloadSizeOfAssets(String code, String downloadedSize) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_DOWNLOADED_SIZE, downloadedSize);
        db.update(TABLE_OFFLINE, values, KEY_CODE + " = ?", new String[]{code});
        db.close();
    }

    /**
     * Changes only the percent column; updateOfflineData preserves this value as well.
     */
    public void updatePercent(String code, String percent) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PERCENT, percent);
        db.update(TABLE_OFFLINE, values, KEY_CODE + " = ?", new String[]{code});
        db.close();
    }

    /**
     * Returns the download status for the trimmed code, or null for a null code or when no row
     * matches.
     */
    public String getAssetDownloadStatus(String code) {
        String returnStr = null;
        if (code != null) {
            SQLiteDatabase db = getWritableDatabase();
            String selectQuery = "SELECT " + KEY_DOWNLOAD_STATUS + " FROM " + TABLE_OFFLINE + " WHERE "
                    + KEY_CODE + " = ?";
            Cursor cursor = db.rawQuery(selectQuery, new String[]{code.trim()});
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // The loop keeps the value of the last row read; since code is the primary
                    // key, at most one row can match.
                    do {
                        returnStr = cursor.getString(cursor.getColumnIndex(KEY_DOWNLOAD_STATUS));
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null)
                cursor.close();
        }
        return returnStr;
    }

    /**
     * Returns the stored time string for the asset, or null when there is no such record;
     * updateOfflineData relies on this to keep the original time.
     */
    public String getTime(String code) {
        String returnStr = null;
        if (code != null) {
            SQLiteDatabase db = getWritableDatabase();
            String selectQuery = "SELECT " + KEY_TIME + " FROM " + TABLE_OFFLINE + " WHERE "
                    + KEY_CODE + " = ?";
            Cursor cursor = db.rawQuery(selectQuery, new String[]{code.trim()});
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        returnStr = cursor.getString(cursor.getColumnIndex(KEY_TIME));
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null)
                cursor.close();
        }
        return returnStr;
    }


    /**
     * Returns the stored downloaded size, or null for an unknown asset; updateOfflineData writes
     * this value back unchanged.
     */
    public String getAssetDownloadSize(String code) {
        String returnStr = null;
        if (code != null) {
            SQLiteDatabase db = getWritableDatabase();
            String selectQuery = "SELECT " + KEY_DOWNLOADED_SIZE + " FROM " + TABLE_OFFLINE + " WHERE "
                    + KEY_CODE + " = ?";
            Cursor cursor = db.rawQuery(selectQuery, new String[]{code.trim()});
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        returnStr = cursor.getString(cursor.getColumnIndex(KEY_DOWNLOADED_SIZE));
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null)
                cursor.close();
        }
        return returnStr;
    }

    /**
     * Unlike the other getters, the fallback is "0" rather than null, so a missing asset reads as
     * zero percent.
     */
    public String getAssetPercent(String code) {
        String returnStr = "0";
        if (code != null) {
            SQLiteDatabase db = getWritableDatabase();
            String selectQuery = "SELECT " + KEY_PERCENT + " FROM " + TABLE_OFFLINE + " WHERE "
                    + KEY_CODE + " = ?";
            Cursor cursor = db.rawQuery(selectQuery, new String[]{code.trim()});
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        returnStr = cursor.getString(cursor.getColumnIndex(KEY_PERCENT));
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null)
                cursor.close();
        }
        return returnStr;
    }

    /**
     * Reports whether a record with the trimmed code exists; a null code gives false without
     * querying.
     */
    public boolean checkAssetExistence(String code) {
        if (code != null) {
            SQLiteDatabase db = getWritableDatabase();
            String selectQuery = "SELECT " + KEY_DOWNLOAD_STATUS + " FROM " + TABLE_OFFLINE + " WHERE "
                    + KEY_CODE + " = ?";
            Cursor cursor = db.rawQuery(selectQuery, new String[]{code.trim()});
            if (cursor != null && cursor.getCount() > 0) {
                // The cursor is closed on both branches before returning, since it is only used
                // for its row count.
                cursor.close();
                return true;
            } else {
                if (cursor != null)
                    cursor.close();
                return false;
            }
        }
        return false;
    }

    /**
     * Performs the same update as updateDownloadSizeOfAssets, writing only the downloaded size
     * column.
     */
    public void updateDownLoadSize(String code, String downSize) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_DOWNLOADED_SIZE, downSize);
        db.update(TABLE_OFFLINE, values, KEY_CODE + " = ?", new String[]{code});
        db.close();
    }

    /**
     * Returns the size_float column, which addOfflineData fills from appInfo.size; the fallback is
     * "0" for a null code or an unknown asset.
     */
    public String getVideoTotalSize(String code) {
        String returnStr = "0";
        if (code != null) {
            SQLiteDatabase db = getWritableDatabase();
            String selectQuery = "SELECT " + KEY_SIZE_FLOAT + " FROM " + TABLE_OFFLINE + " WHERE "
                    + KEY_CODE + " = ?";
            Cursor cursor = db.rawQuery(selectQuery, new String[]{code.trim()});
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        returnStr = cursor.getString(cursor.getColumnIndex(KEY_SIZE_FLOAT));
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null)
                cursor.close();
        }
        return returnStr;
    }
}
