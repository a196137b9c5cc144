/*
 * Shows the user's profile from the cached profile JSON and lets the user change their name and
 * picture through a two-tap edit button. The main views show the reply's crnnumber in etEmailId,
 * first_name in nameET, mobile in etBirthdayValue and user_image in profileImageIV. The int field
 * count drives editing: the first tap enables the name field, and the second sends an update
 * through ApiCall. Success replies reset count to 0, while errors and failed checks leave it at 1
 * so the next tap tries again. Camera shots are cropped with CropImage and gallery picks with
 * Crop, and both paths end in handleCrop, which saves a JPEG in file for the next multipart
 * upload. Replies arrive in onResponse, which caches the raw JSON, refreshes the views and, on
 * codes 201 or 220, clears all prefs and restarts at SplashActivity.
 */
package com.lorrotec.d2h.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.CallbackManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.theartofdev.edmodo.cropper.CropImage;
import com.lorrotec.d2h.R;
import com.lorrotec.d2h.application.NexgTvApplication;
import com.soundcloud.android.crop.Crop;
import com.lorrotec.d2h.interfaces.ApiResponseListener;
import com.lorrotec.d2h.utils.ApiCall;
import com.lorrotec.d2h.utils.ApiConstants;
import com.lorrotec.d2h.utils.AppConstants;
import com.lorrotec.d2h.utils.AppSharedPrefrence;
import com.lorrotec.d2h.utils.AppUtils;
import com.lorrotec.d2h.utils.LruBitmapCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileActivity extends AppCompatActivity implements ApiResponseListener, View.OnClickListener
        ,GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * userNameET, emailET and dobET are filled only by the no-argument setProfileInfo and read by
     * getDataForUpdateProfile; nameET is the name field that the edit button enables and
     * updateName sends.
     */
    private EditText userNameET, emailET, dobET, nameET;
    private FirebaseAuth mAuth;
    private TextView emailId, email, birthday;
    private Toolbar toolbar;
    /**
     * Headers for the plain POST updates, built once in onCreate; the multipart upload call is not
     * given this map.
     */
    private Map<String, String> header;
    /**
     * name and userProfilePicUrl are filled from a FirebaseUser in updateUI; userProfilePicUrl,
     * when set, is sent as social_image_url by getDataForUpdateProfile.
     */
    private String name = "", userProfilePicUrl;
    /**
     * profileResponse holds the cached profile JSON read in onCreate; userEmail comes from
     * updateUI.
     */
    private String userEmail="", profileResponse;
    private FrameLayout editIV, picImageFL;
    /**
     * Edit state shared by the click handlers and the response callbacks: 0 means viewing, 1 means
     * editing (name enabled, photo picker allowed), and 2 is reached only by the edit tap that
     * makes updateName send the save. The picture flows force it to 1 so that the next edit tap
     * saves.
     */
    private int count = 0;
    /**
     * Request codes for the single switch in onActivityResult; each must differ from every other
     * case there, including the CropImage code and Crop.REQUEST_CROP.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 3;
    private static final int RC_SIGN_IN = 0;
    private ImageView profileImageIV, edit;
    private SimpleDateFormat df = new SimpleDateFormat("dd MMMM yyyy");

    private TextView birthdayValue;
    private View line_name, line_email, line_birthday;
    private EditText etEmailId, etBirthdayValue;
    /**
     * thumbNailImage receives the path of the last cropped image in handleCrop; dob, when
     * non-empty, is copied into dobET by the no-argument setProfileInfo.
     */
    private String dob="", thumbNailImage="";
    /**
     * Shared request map. updateName replaces it with a new map on each save, but
     * getDataForUpdateProfile and updateUI add to the existing one, so keys that updateUI put in
     * (g_id, tw_id, fb_id) go out with the next full update.
     */
    private HashMap<String, String> params = new HashMap<>();
    /**
     * Cropped JPEG to upload. While null, the next save sends isRemoveImage instead of a file, set
     * to 1 only after a picture change (isCrossClicked).
     */
    private File file = null;
    /**
     * Target the camera writes its photo to. It is set just before each capture intent and read
     * again when PICK_FROM_CAMERA returns, so it must not change in between.
     */
    private Uri mImageCaptureUri;
    private RelativeLayout userImageRL;
    private Uri outputUri;
    /**
     * Marks a picture change since the last save. It is set by the cross button and by handleCrop,
     * and cleared by the index 4 reply and by any reply whose code is not handled. In updateName
     * it selects the branch that sends isRemoveImage 1 when no file is set.
     */
    private Boolean isCrossClicked = false;
    /**
     * Request codes matched only by empty cases in onActivityResult, so their results are consumed
     * without action.
     */
    private static final int FB = 64206;
    private static final int TWITTER = 0x8c;
    private ScrollView nonLoginLayoutSV;
    /**
     * One dialog reused for every request: shown before each update call and dismissed in
     * onResponse, in onError or on a failed check.
     */
    private ProgressDialog progressDialog;
    private CallbackManager callbackManager;
    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        // setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added and
        // FLAG_TRANSLUCENT_STATUS cleared, which is why every colour change in this class repeats
        // the same three calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
        }

        progressDialog = new ProgressDialog(this, R.style.LorrotecProgressDialogStyle);
        progressDialog.setMessage(getString(R.string.dialog_msg));

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getResources().getString(R.string.my_Profile));
            toolbar.setTitleTextColor(getResources().getColor(R.color.color_lorrotec));

            toolbar.setNavigationIcon(R.drawable.back1);

            // The back arrow simply finishes the activity; no unsaved edit is kept.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        toolbar.setBackgroundColor(getResources().getColor(R.color.white));

        nonLoginLayoutSV = (ScrollView) findViewById(R.id.sv_non_login);

        edit = (ImageView) findViewById(R.id.iv_edit);
        email = (TextView) findViewById(R.id.tv_email);
        etEmailId = (EditText) findViewById(R.id.et_email_id);
        line_name = findViewById(R.id.name_line);
        line_email = findViewById(R.id.email_line);
        line_birthday = findViewById(R.id.birthday_line);
        line_birthday.setOnClickListener(this);

        etBirthdayValue = (EditText) findViewById(R.id.et_birthday_value);
        etBirthdayValue.setOnClickListener(this);

        editIV = (FrameLayout) findViewById(R.id.profile_edit_frame);
        edit.setBackgroundResource(R.drawable.ic_edit);
        editIV.setOnClickListener(this);
        nameET = (EditText) findViewById(R.id.profile_name);
        // The fields start read-only; makeTextViewEditable later enables nameET only, and the
        // email and birthday fields stay locked in every state.
        nameET.setEnabled(false);
        nameET.setOnClickListener(this);
        etEmailId.setEnabled(false);

        etBirthdayValue.setEnabled(false);

        dobET = (EditText) findViewById(R.id.et_dob);

        profileImageIV = (ImageView) findViewById(R.id.profile_image);
        picImageFL = (FrameLayout) findViewById(R.id.fl_pic_image);

        userNameET = (EditText) findViewById(R.id.et_name);
        emailET = (EditText) findViewById(R.id.et_email);
        userImageRL = (RelativeLayout) findViewById(R.id.rl_image_bg);



        /*fetch userProfile from sharedPrefrences*/
        profileResponse = AppSharedPrefrence.getString(this, AppSharedPrefrence.PREF_KEY.USER_PROFILE_INFO);
        // With no cached profile the scroll layout is still shown, keeping the values from the
        // layout file.
        if(profileResponse != null) {
            try {
                JSONObject profileObject = new JSONObject(profileResponse);
                // Codes 200 and 212 count as success here and in every other reply check in this
                // class.
                if (profileObject.getString("error_code").equals("200") || profileObject.getString("error_code").equals("212")) {
                    JSONObject resultObject = profileObject.getJSONObject("result");
                    // Only a non-empty crnnumber fills the views from the cache; otherwise the
                    // layout is shown unfilled. A missing key throws JSONException, which is only
                    // logged.
                    if ((!resultObject.getString("crnnumber").equalsIgnoreCase("")) && resultObject.getString("mobile") != null) {
                        nonLoginLayoutSV.setVisibility(View.VISIBLE);
                        setProfileInfo(profileResponse);
                    } else {
                        nonLoginLayoutSV.setVisibility(View.VISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Window window = getWindow();
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                            window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
                        }

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            nonLoginLayoutSV.setVisibility(View.VISIBLE);
        }

        /*----- Header for update profile api ----*/
        header = new HashMap<>();
        header.put("appinventiv", "vendor-example");
        header.put("authorization", AppSharedPrefrence.getString(this, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));

        profileImageIV.setOnClickListener(this);
        TextView crossTV = (TextView) findViewById(R.id.tv_cross);
        TextView galleryTV = (TextView) findViewById(R.id.tv_gallery);
        TextView cameraTV = (TextView) findViewById(R.id.tv_camera);
        RelativeLayout imageRL = (RelativeLayout) findViewById(R.id.rl_image_bg);
        LinearLayout llInfo = (LinearLayout) findViewById(R.id.ll_info);

        // Gallery, camera and cross are the options inside the photo picker frame; taps on the
        // image background or the info area hide that frame.
        crossTV.setOnClickListener(this);
        galleryTV.setOnClickListener(this);
        cameraTV.setOnClickListener(this);
        imageRL.setOnClickListener(this);
        llInfo.setOnClickListener(this);
    }



    /**
     * Runs on every edit tap but acts only when count is 1, the first tap out of viewing mode.
     */
    private void makeTextViewEditable() {

        if(count == 1) {
            if (AppSharedPrefrence.getString(this, AppSharedPrefrence.PREF_KEY.IS_REGISTERED).equalsIgnoreCase("0")) { //... "0" = not registered...
                showSnackBar("You are not a register user!");
                // Going back to 0 rather than staying at 1 means the next tap runs this check
                // again instead of reaching the save in updateName.
                count = 0;
                return;
            }


            // The done icon tells the user that the next tap on the same frame saves.
            edit.setBackgroundResource(R.drawable.ic_done);
            nameET.setEnabled(true);
            line_name.setVisibility(View.VISIBLE);

            // The birthday field is kept disabled and unfocusable even in edit mode; only the name
            // is editable.
            etBirthdayValue.setEnabled(false);
            etBirthdayValue.requestFocus();
            etBirthdayValue.setFocusable(false);
            etBirthdayValue.setClickable(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
            }
            line_birthday.setVisibility(View.GONE);

        }
    }

    /**
     * Sends the save on the second edit tap (count == 2). Both branches need a non-blank name and
     * send first_name, plateform and catlogue. When no cropped file exists, they differ in
     * isRemoveImage: 1 after a picture change, 0 otherwise.
     */
    private void updateName() {

        if(count == 2) {
            if (isCrossClicked) {

                // The progress dialog is shown before the checks, so each failure path below must
                // dismiss it again.
                progressDialog.show();
                params = new HashMap<>();
                params.put("pin", "");
                params.put("first_name", nameET.getText().toString().trim());

                params.put("plateform", "mobile_app");
                params.put("catlogue", AppConstants.catlogue);

                if (nameET.getText().toString().trim() != null && !nameET.getText().toString().trim().equalsIgnoreCase("")) {

                } else {
                    // A blank name drops count back to 1, so the next edit tap (1 to 2) runs the
                    // save again after the user types a name.
                    progressDialog.dismiss();
                    count = 1;
                    Toast.makeText(this, R.string.tv_enter_details, Toast.LENGTH_SHORT).show();
                    return;
                }

                // With no file after a picture change, the picture was removed with the cross (or
                // the crop could not be saved), so the server is told to drop it. The trailing 3
                // matches the plain-update branch in onResponse.
                if (file == null) {
                    params.put("isRemoveImage", "1");
                    ApiCall.getInstance().makePostRequest(this, ApiConstants.API_ADDRESS.UPDATE_PROFILE.path, params, header, this, "ProfileActivity", 3);

                } else {
                    // The multipart upload carries the cropped JPEG and is tagged 10, whose branch
                    // in onResponse reloads the name, email, dob and image from the reply. It is
                    // not given the header map.
                    ApiCall.getInstance().makeMultiPartRequest(this, ApiConstants.API_ADDRESS.UPDATE_PROFILE.path, file, params, this,
                            "ProfileActivity", 10);
                }

            } else {

                params = new HashMap<>();
                progressDialog.show();
                // This branch checks the name before adding it; a blank name returns here with the
                // literal message instead of the string resource.
                if(nameET.getText().toString().trim().length() > 0) {
                    params.put("first_name", nameET.getText().toString().trim());
                }else {
                    count=1;
                    Toast.makeText(this, "Please enter name", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    return;
                }

                params.put("plateform", "mobile_app");
                params.put("catlogue", AppConstants.catlogue);


                if (nameET.getText().toString().trim() != null && !nameET.getText().toString().trim().equalsIgnoreCase("")) {

                } else {
                    progressDialog.dismiss();
                    count = 1;
                    Toast.makeText(this, R.string.tv_enter_details, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (file == null) {
                    // the picture was not touched, so the server keeps it
                    params.put("isRemoveImage", "0");
                    ApiCall.getInstance().makePostRequest(this, ApiConstants.API_ADDRESS.UPDATE_PROFILE.path, params, header, this, "ProfileActivity", 3);

                } else {
                    ApiCall.getInstance().makeMultiPartRequest(this, ApiConstants.API_ADDRESS.UPDATE_PROFILE.path, file, params, this,
                            "ProfileActivity", 10);
                }

            }
        }
    }

    /**
     * Central handler for the edit button, the picker options and the form areas; any id not
     * listed falls to the default case, which hides the photo picker.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_gallery:

                // From Marshmallow on, the gallery needs READ_EXTERNAL_STORAGE at runtime. Key 1
                // brings the flow back to fromGallery, either directly in askForPermission or
                // later in onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    askForPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, 1);
                } else {
                    fromGallery();
                }
                break;
            case R.id.rl_image_bg:
                picImageFL.setVisibility(View.GONE);
                break;
            case R.id.tv_cross:
                // Only the local state changes here: the server drops the picture on the next
                // save, through updateName's isRemoveImage 1 path.
                isCrossClicked = true;
                file = null;
                picImageFL.setVisibility(View.GONE);
                profileImageIV.setImageResource(R.drawable.user_avtar);
                break;
            case R.id.tv_camera:
                // Count 1 keeps edit mode open, so the edit tap after the crop moves to 2 and
                // saves.
                count = 1;
                Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                    mImageCaptureUri = FileProvider.getUriForFile(
                            this,
                            getApplicationContext().getPackageName() + ".provider", photoFile);
                } else {
                    mImageCaptureUri = Uri.fromFile(new File(AppUtils.getFilePath()));
                }
                camIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        mImageCaptureUri);
                try {
                    camIntent.putExtra("return-data", true);
                    // ActivityNotFoundException is thrown when no app handles image capture; it is
                    // only logged and nothing is shown to the user.
                    startActivityForResult(camIntent, PICK_FROM_CAMERA);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.ll_info:
                picImageFL.setVisibility(View.GONE);
                break;

            case R.id.fl_go_to_next:
                getDataForUpdateProfile();
                break;

            // count is raised first, and then both handlers test it. From 0, the first tap gives 1
            // and makeTextViewEditable enables editing; the second gives 2 and updateName saves. A
            // third tap before a reply gives 3, and neither handler acts.
            case R.id.profile_edit_frame:
                count++;
                makeTextViewEditable();
                updateName();
                picImageFL.setVisibility(View.GONE);
                break;

            case R.id.profile_image:
                // The photo picker opens only in edit mode, when count is exactly 1.
                if(count == 1) {
                    togglePhotoPicker();
                }
                break;

            // These ids do nothing on purpose: listing them keeps them out of the default case,
            // which would hide the photo picker.
            case R.id.birthday_line:
                break;

            case R.id.et_birthday_value:
                break;

            case R.id.profile_name:
                picImageFL.setVisibility(View.GONE);
                break;

            case R.id.et_dob:
                break;

            default:
                picImageFL.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Creates a new empty JPEG in the app-specific Pictures folder. createTempFile adds random
     * characters after the timestamp prefix, so two shots in the same second still get separate
     * files. If getExternalFilesDir returns null, createTempFile uses the default temp directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";

        File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {

            case PICK_FROM_CAMERA:
                // The camera result is used only with RESULT_OK and an available SD card. The scan
                // broadcast covers the whole external storage root before the shot at
                // mImageCaptureUri is handed to CropImage, whose result returns under
                // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                if (resultCode == RESULT_OK && AppUtils.isSdCardAvailable()) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE
                                , Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    } else {
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED
                                , Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    }
                    CropImage.activity(mImageCaptureUri)
                            .start(this);

                    count = 1;
                }
                break;

            case PICK_FROM_FILE:
                if (resultCode == RESULT_OK) {
                    // Gallery picks use the Crop helper instead. Its result returns under Crop.REQUEST_CROP.
                    beginCrop(intent.getData());
                }
                // Set even when the pick was cancelled, so edit mode stays open either way.
                count = 1;
                break;

            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // Crop result for the camera path. Only RESULT_OK passes the cropped URI on; on
                // the error code the error is fetched but not shown.
                CropImage.ActivityResult result = CropImage.getActivityResult(intent);
                if (resultCode == RESULT_OK) {
                    handleCrop(result.getUri());
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    result.getError();
                }
                break;

                // Sign-in and social request codes fall into empty cases, so those results are
                // taken without action.
                case RC_SIGN_IN:
                    break;

                case 215:
                    PermissionChecker.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
                    break;

                case FB:
                    break;

                case TWITTER:
                    break;

                case Crop.REQUEST_CROP:
                    // result of the crop started in beginCrop
                    if (resultCode == RESULT_OK) {
                        handleCrop(outputUri);
                    }
                    break;

        }
    }

    /**
     * Copies the values stored by updateUI into the full-update form and then sends them right
     * away through getDataForUpdateProfile.
     */
    private void setProfileInfo() {
        userNameET.setText(name);
        emailET.setText(userEmail);

        if (dob != null && dob.length() > 0) {
            dobET.setText(dob);
        }

        getDataForUpdateProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Each start checks the storage permissions; isReadStorageAllowed makes the request itself
     * when one is missing, so the early return only skips the rest when both are granted.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            if (isReadStorageAllowed()) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //We are calling this method to check the permission status
    private boolean isReadStorageAllowed() {
        //Getting the permission status
        int result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Asks for one permission at a time: READ if it is denied, otherwise WRITE. Request code
        // 10 falls to the default case in onRequestPermissionsResult, so granting it opens neither
        // the gallery nor the camera.
        int result2 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        //If permission is granted returning true
        if (result1 == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED)
            return true;

        else if (result1 == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    10);


        } else if (result2 == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    10);
        }

        else
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    10);
        //If permission is not granted returning false
        return false;

    }

    /**
     * Only the first permission decides the outcome. If granted, key 1 opens the gallery and key 2
     * the camera. If the system would show a rationale, showAlertDialog lets the user ask again.
     * Otherwise the denial is permanent, and an indefinite Snackbar links to the app's settings
     * page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an interrupted request delivers empty arrays
        if (permissions.length == 0) {
            return;
        }
        // This reads the current permission state rather than grantResults, so it reflects the
        // state at this moment even if the arrays differ.
        if (ActivityCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    fromGallery();
                    break;
                case 2:
                    openCamera();
                    break;
                default:
                    break;
            }
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            showAlertDialog(permissions[0], requestCode);

        } else {

            // The settings link uses a fixed package name, not getPackageName.
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "You have previously declined this permission. If you wish to change profile photo" +
                            "then go to \"permissions' in the app settings on your device to give your approval.",
                    Snackbar.LENGTH_INDEFINITE).setAction("Settings", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // responds to click on the action
                    startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:com.lorrotec.d2h")));

                }
            });

            // Let the long message wrap
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setMaxLines(5);
            snackbar.show();

        }
    }


    /**
     * Both rationale branches make the same request, so the rationale itself is shown only later,
     * by onRequestPermissionsResult. When the permission is already held, key 1 opens the gallery
     * and key 2 the camera, the same keys handled there.
     */
    private void askForPermission(String permission, int key) {
        if (ContextCompat.checkSelfPermission(this,
                permission)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        key);

            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        key);
            }
        } else {
            // Permission has already been granted
            if (key == 1) {
                fromGallery();
            } else if (key == 2) {
                openCamera();
            }
        }
    }

    private void openCamera() {
        count = 1;
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                File photoFile = new File(AppUtils.getFilePath());
                mImageCaptureUri = FileProvider.getUriForFile(MyProfileActivity.this, getApplicationContext().getPackageName() + ".provider", photoFile);
            } else {
                mImageCaptureUri = Uri.fromFile(new File(AppUtils.getFilePath()));
            }
            Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    mImageCaptureUri);
            camIntent.putExtra("return-data", true);
            startActivityForResult(camIntent, PICK_FROM_CAMERA);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose: Yes accepts the denial and closes
     * it; No requests the permission again with the same key, so a grant ends in the gallery or
     * camera flow.
     */
    private void showAlertDialog(final String premission, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You will not be able to add or edit your profile picture if you deny this permission. \nDo you still want to deny access?");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                askForPermission(premission, requestCode);
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A chooser over ACTION_PICK on external images; the chosen image returns under
     * PICK_FROM_FILE, where it is passed to beginCrop.
     */
    private void fromGallery() {
        count = 1;
        startActivityForResult(Intent.createChooser(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                getResources().getString(R.string.image_action)), PICK_FROM_FILE);
    }

    private void beginCrop(Uri source) {
        // Kept in a field because the Crop.REQUEST_CROP case reads the crop target from here, not from the
        // returned intent.
        outputUri = Uri.fromFile(new File(AppUtils.getFilePath()));
        // asSquare fixes the crop to a 1:1 ratio; the result returns under Crop.REQUEST_CROP.
        Crop.of(source, outputUri).asSquare().start(this);
    }

    /**
     * The parameter shadows the outputUri field: camera crops pass CropImage's result URI and
     * gallery crops pass the field. The bitmap is decoded through AppUtils.decodeFile with 200 and
     * 200, saved as the upload file and shown at once. Setting isCrossClicked makes the next save
     * treat the picture as changed. Any exception is logged and the later steps are skipped.
     */
    private void handleCrop(Uri outputUri) {
        if(outputUri != null) {

            try {
                String resultPath = outputUri.getPath();
                thumbNailImage = resultPath;
                Bitmap bitmap = AppUtils.decodeFile(resultPath, 200, 200);
                file = resizeProfilePic(bitmap, "profile_pic");
                LruBitmapCache lruBitmapCache = new LruBitmapCache();
                lruBitmapCache.put("profile_pic", bitmap);
                profileImageIV.setImageBitmap(bitmap);
                picImageFL.setVisibility(View.GONE);
                isCrossClicked = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the profile pic bitmap as a JPEG into the app's files directory.
     */
    private File resizeProfilePic(Bitmap input, String uniqueName) {
        File root = NexgTvApplication.getInstance().getFilesDir();
        // The file name is fixed, so each crop overwrites the previous profile_pic.jpg in the
        // app's files folder.
        File file = new File(root, uniqueName + ".jpg");

        try (FileOutputStream fos = new FileOutputStream(file)) {

            // Quality 100 is the highest JPEG quality, and the bitmap is written at its decoded
            // size; no scaling happens in this method.
            input.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();

            return file;

        } catch (Exception e) {
            e.printStackTrace();
            // A null return leaves file null, so the next save sends isRemoveImage instead of
            // uploading.
            return null;
        }
    }

    /**
     * Handles replies by tag: 1 for the full update, 3 for the plain name update and 10 for the
     * multipart upload, plus a branch for 4. Null replies, and any reply after finishing has
     * started, are ignored.
     */
    @Override
    public void onResponse(String result, int index) {
        if (!isFinishing() && result != null) {
            try {

                JSONObject jsonObject = new JSONObject(result);

                if (jsonObject.getString("error_code").equals("200") || jsonObject.getString("error_code").equals("212")) {

                    // The raw reply replaces the cached profile before any view is touched, so
                    // onCreate shows it on the next launch.
                    AppSharedPrefrence.putString(this, AppSharedPrefrence.PREF_KEY.USER_PROFILE_INFO, result);
                    if (index == 1) {
                        nonLoginLayoutSV.setVisibility(View.VISIBLE);
                        setProfileInfo(result);
                        progressDialog.dismiss();
                    } else if (index == 3) {
                        edit.setBackgroundResource(R.drawable.ic_edit);
                        nameET.setEnabled(false);
                        etEmailId.setEnabled(false);
                        etBirthdayValue.setEnabled(false);
                        count = 0;
                        setProfileInfo(result);
                        progressDialog.dismiss();
                    } else if (index == 4) {
                        // Same as the index 3 branch, but it also clears the picture-change flag
                        // and shows the placeholder before refreshing from the reply.
                        isCrossClicked = false;
                        edit.setBackgroundResource(R.drawable.ic_edit);
                        nameET.setEnabled(false);
                        etEmailId.setEnabled(false);
                        etBirthdayValue.setEnabled(false);
                        count = 0;
                        profileImageIV.setImageResource(R.drawable.user_avtar);
                        setProfileInfo(result);
                        progressDialog.dismiss();

                    }  else if (index == 10) {
                        // Upload reply. Its fields are parsed again, and the views refresh only on
                        // code 200, not 212. Here etEmailId gets the email, whereas setProfileInfo
                        // puts crnnumber there, and the dob is formatted through
                        // AppUtils.getUserFormatedDob.
                        count = 0;
                        nameET.setEnabled(false);
                        etEmailId.setEnabled(false);
                        etBirthdayValue.setEnabled(false);
                        edit.setBackgroundResource(R.drawable.ic_edit);

                        try{
                            JSONObject jsObject = new JSONObject(result);
                            if(jsObject.getString("error_code").equals("200")){
                                JSONObject result_obj = jsObject.getJSONObject("result");
                                etEmailId.setText(result_obj.getString("email"));
                                nameET.setText(result_obj.getString("first_name"));
                                String userDob = result_obj.getString("dob");
                                if(userDob != null){
                                    etBirthdayValue.setText(AppUtils.getUserFormatedDob(userDob, true));
                                }
                                String userImage = result_obj.getString("user_image");
                                if(userImage != null && !userImage.equalsIgnoreCase("")){
                                    // Sizes of 0, 0 let Volley decode the image at full size.
                                    NexgTvApplication.getInstance().getImageLoader().get(userImage, new ImageLoader.ImageListener() {
                                        @Override
                                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                            // When the image is not yet cached, Volley first calls
                                            // back at once with a null bitmap, so the placeholder
                                            // and dark grey status bar appear first; a second call
                                            // with the loaded bitmap replaces them.
                                            if (response.getBitmap() != null) {
                                                profileImageIV.setImageBitmap(response.getBitmap());
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                    Window window = getWindow();
                                                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                                    window.setStatusBarColor(getResources().getColor(R.color.drawer_header_dark));
                                                }
                                            }
                                            else{
                                                profileImageIV.setImageResource(R.drawable.user_avtar);
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                    Window window = getWindow();
                                                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                                    window.setStatusBarColor(getResources().getColor(R.color.dark_grey));
                                                }
                                            }
                                        }

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            profileImageIV.setImageResource(R.drawable.user_avtar);
                                        }
                                    }, 0, 0);
                                }

                                // The dialog is closed here only on code 200; the dismiss after
                                // the outer try covers every other case.
                                progressDialog.dismiss();
                            }

                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    AppSharedPrefrence.putString(this, AppSharedPrefrence.PREF_KEY.USER_PROFILE_INFO, result);

                }  else if (jsonObject.getString("error_code").equals("201") || jsonObject.getString("error_code").equals("220")) {
                    AppSharedPrefrence.clearAllPrefs(this);
                    startActivity(new Intent(this, SplashActivity.class));
                    finish();
                }else {
                    // Any other code leaves edit mode and drops the picture-change flag, but keeps
                    // the local file and picture.
                    isCrossClicked = false;
                    edit.setBackgroundResource(R.drawable.ic_edit);
                    nameET.setEnabled(false);
                    etEmailId.setEnabled(false);
                    etBirthdayValue.setEnabled(false);
                    count = 0;
                    progressDialog.dismiss();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs for every non-null reply, including unparseable ones: it closes the dialog and
            // hides the three underline views shown in edit mode.
            progressDialog.dismiss();
            line_name.setVisibility(View.GONE);
            line_email.setVisibility(View.GONE);
            line_birthday.setVisibility(View.GONE);
        }
    }

    /**
     * Any failure closes the dialog. Tags 1, 3, 4 and 10 set count to 1, so edit mode stays open
     * with the done icon and the next edit tap (1 to 2) tries the save again.
     */
    @Override
    public void onError(String error, int index) {
        if (!isFinishing()) {
            progressDialog.dismiss();
            if (index == 3 || index == 1) {
                count = 1;
            }  else if (index == 10) {
                count = 1;
            } else if (index == 4) {
                count = 1;
            }
        }
    }

    /**
     * Fills the main views from a profile reply: crnnumber into etEmailId, first_name into nameET
     * (Guest User when blank), mobile into etBirthdayValue, and user_image into profileImageIV. A
     * missing key throws JSONException, which is logged, and the fields after it keep their old
     * values.
     */
    private void setProfileInfo(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);

            if (jsonObject.getString("error_code").equals("200") || jsonObject.getString("error_code").equals("212")) {
                JSONObject resultObject = jsonObject.getJSONObject("result");

                etEmailId.setText(resultObject.getString("crnnumber"));

                if (resultObject.getString("first_name").trim().length() > 0){
                    nameET.setText(resultObject.getString("first_name"));
                }else {
                    nameET.setText("Guest User");
                }

                String dobValue = resultObject.getString("mobile");
                if (dobValue != null) {
                    etBirthdayValue.setText(dobValue);
                } else {
                    etBirthdayValue.setText("Not found!");
                }

                String userImage = resultObject.getString("user_image");

                // An empty image URL shows the placeholder and sets a dark grey status bar; a
                // loaded image leaves the status bar colour as it was.
                if (userImage != null && userImage.length() > 0) {
                    NexgTvApplication.getInstance().getImageLoader().get(userImage, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            if (response.getBitmap() != null) {
                                profileImageIV.setImageBitmap(response.getBitmap());
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    Window window = getWindow();
                                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                }
                            }
                            else{
                                profileImageIV.setImageResource(R.drawable.user_avtar);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    Window window = getWindow();
                                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                }
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            profileImageIV.setImageResource(R.drawable.user_avtar);
                        }
                    }, 0, 0);
                }
                else {
                    profileImageIV.setImageResource(R.drawable.user_avtar);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Window window = getWindow();
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        window.setStatusBarColor(getResources().getColor(R.color.dark_grey));
                    }
                }
            }

        }catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a full update from userNameET, dobET and emailET in the shared params map and posts
     * it tagged 1. A blank name stops early with a toast; a dob that AppUtils.getUserDob returns
     * null for is left out; an invalid email is only reported by a toast, and the request still
     * goes out without it.
     */
    private void getDataForUpdateProfile() {

        params.put("pin", "");

        // On failure, the keys already added to the shared map stay there for the next request
        // built from it.
        if (userNameET.getText().toString().trim() != null && userNameET.getText().toString().trim().length() > 0) {
            params.put("first_name", userNameET.getText().toString().trim());
        } else {
            Toast.makeText(this,"Please enter name",Toast.LENGTH_SHORT).show();
            userNameET.setText("");
            return;
        }

        if (AppUtils.getUserDob(dobET.getText().toString().trim()) != null) {
            params.put("dob", AppUtils.getUserDob(dobET.getText().toString().trim()));
        }

        if (emailET.getText().toString().trim().length() > 0) {

            if (Patterns.EMAIL_ADDRESS.matcher(emailET.getText().toString().trim()).matches()) {
                params.put("email", emailET.getText().toString().trim());

            } else {
                Toast.makeText(this, R.string.invalid_email, Toast.LENGTH_SHORT).show();
            }
        }

        if (userProfilePicUrl != null) {
            params.put("social_image_url", userProfilePicUrl);
        }

        params.put("plateform", "mobile_app");
        params.put("catlogue", AppConstants.catlogue);

        if (userNameET.getText().toString().length() > 0) {
            progressDialog.show();
            ApiCall.getInstance().makePostRequest(this, ApiConstants.API_ADDRESS.UPDATE_PROFILE.path, params, header, this, "ProfileActivity", 1);
        } else {
            Toast.makeText(this, getResources().getString(R.string.tv_enter_details), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the picker when it is INVISIBLE or GONE and hides it otherwise; count is set to 1 in
     * both cases, keeping edit mode.
     */
    private void togglePhotoPicker() {
        count = 1;
        if(picImageFL.getVisibility() == View.INVISIBLE || picImageFL.getVisibility() == View.GONE) {
            picImageFL.setVisibility(View.VISIBLE);
        } else {
            picImageFL.setVisibility(View.GONE);
        }
    }


    /**
     * The GoogleApiClient connection callbacks are required by the interfaces and do nothing.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * A long Snackbar on parentLayout with the brand background, white text and a yellow OK
     * action. Its listener is empty, but tapping it still closes the bar, as a Snackbar action
     * does.
     */
    public void showSnackBar(String msg){

        Snackbar snackbar = Snackbar.make(this.findViewById(R.id.parentLayout), msg, Snackbar.LENGTH_LONG)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

        snackbar.setActionTextColor(Color.YELLOW);

        View sbView = snackbar.getView();
        sbView.setBackgroundColor(getResources().getColor(R.color.color_lorrotec));
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);

        snackbar.show();

    }


    /**
     * Copies a FirebaseUser's name, photo URL and email into fields, and adds g_id with empty
     * tw_id and fb_id to the shared params. setProfileInfo() then shows these values and sends the
     * full update, so those id keys go out with it.
     */
    private void updateUI(FirebaseUser user) {
        if (user != null) {

            name = user.getDisplayName();

            userProfilePicUrl = user.getPhotoUrl().toString();
            userEmail = user.getEmail();
                 params.put("g_id", user.getUid());
                 params.put("tw_id", "");
                 params.put("fb_id", "");
            setProfileInfo();
        }
    }
}
