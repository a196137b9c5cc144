/*
 * Collects a customer ID or mobile number, checks it, and posts a sign-up request with device
 * details to the server. The reply's error code then picks the next screen. onCreate builds the
 * views, fills a header map with the stored OTP session ID, clears offline data and may prefill
 * one field from the launching intent. A submit tap shows the progress dialog, then validate
 * either dismisses it with a snackbar or calls makeRegistration. The asynchronous reply comes back
 * through onResponse or onError, and a reply with error code 210 stores the new session and
 * profile in shared preferences before opening the OTP screen.
 */
package com.lorrotec.d2h.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.lorrotec.d2h.R;
import com.lorrotec.d2h.database.DataBaseHelper;
import com.lorrotec.d2h.firebase.FirebaseTracker;
import com.lorrotec.d2h.firebase.RegistrationIntentService;
import com.lorrotec.d2h.interfaces.ApiResponseListener;
import com.lorrotec.d2h.utils.ApiCall;
import com.lorrotec.d2h.utils.ApiConstants;
import com.lorrotec.d2h.utils.AppConstants;
import com.lorrotec.d2h.utils.AppSharedPrefrence;
import com.lorrotec.d2h.utils.AppUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, Google API connection and API response listener, so button taps,
 * connection callbacks and server replies all reach methods of this one instance.
 */
public class LorrotecSignUpActivity extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ApiResponseListener {

    /**
     * Request codes compared in onActivityResult; results carrying the RC_SIGN_IN, TWITTER or FB
     * code return there without further work.
     */
    private static final int RC_SIGN_IN = 0;
    private static final int TWITTER = 140;
    private static final int FB = 0xFACE;
    ProgressBar bar;
    TextInputLayout layoutCustomerID, layoutCustomerMobileNumber;
    private Button buttonSubmit, buttonBack;
    /**
     * Trimmed form input captured on submit and forwarded as MOBILE and CUSTOMER_ID extras by
     * onResponse, so they must be set before the reply arrives; from records the FROM extra of the
     * launching intent.
     */
    private String customerIdString = "", customerMobileNubnerString = "", from = "";
    private EditText customerId, customerMobileNumber, dobET;
    private GoogleApiClient mGoogleApiClient;
    private SimpleDateFormat simpleDateFormat;
    /**
     * Instance-level header and body maps used by the profile-update path; makeRegistration builds
     * its own local maps, so entries added here never reach the sign-up request.
     */
    private Map<String, String> header;
    private HashMap<String, String> params;
    private ProgressDialog progressDialog;
    private FirebaseAuth mAuth;
    private boolean mSignInClicked;
    private String name, email, userProfilePicUrl, screenName, dob;

    public LorrotecSignUpActivity() {
        this.simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy");
        this.params = new HashMap<String, String>();
        this.header = new HashMap<String, String>();
        this.screenName = null;
        this.name = "";
        this.email = "";
        this.dob = "";
        this.userProfilePicUrl = "";
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_lorrotec_signup_screen);
        final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        this.getSupportActionBar().setIcon(this.getResources().getDrawable(R.mipmap.header_logo));
        this.getSupportActionBar().setTitle("");
        try {
            this.params.put("pin", "");
            (this.progressDialog = new ProgressDialog(this, R.style.LorrotecProgressDialogStyle)).setMessage(this.getString(R.string.dialog_msg));
            this.progressDialog.setCancelable(false);
            this.bar = (ProgressBar) this.findViewById(R.id.bar);
            // The authorization header takes whatever session ID an earlier reply stored; it is
            // read once here, and later changes to it do not reach this map.
            this.header.put("appinventiv", "examplevendor");
            this.header.put("authorization", AppSharedPrefrence.getString(this, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));
            // initUI must run before the intent prefill below, because the prefill writes into the
            // EditText fields that initUI looks up; any exception is swallowed by the catch at the
            // end.
            this.initUI();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(this.getResources().getColor(R.color.status_bar_color));
            }
            // Offline data is cleared every time this screen is created.
            new DataBaseHelper(this).deleteAllOfflineData();
            final Intent intent = this.getIntent();
            if (intent != null) {
                // SCREEN decides how a request-code-100 reply ends: null opens MainActivity,
                // anything else returns RESULT_OK to the caller.
                this.screenName = intent.getStringExtra("SCREEN");
                this.from = intent.getStringExtra("FROM");
                if (this.from != null) {
                    // The otp and list branches behave the same: a non-blank customer ID wins, and
                    // the mobile number is prefilled only when the ID is null or blank. For
                    // example, ID "  " with mobile "9876543210" fills only the mobile field.
                    if (this.from.equalsIgnoreCase("otp")) {
                        this.customerMobileNubnerString = intent.getStringExtra("MOBILE");
                        this.customerIdString = intent.getStringExtra("CUSTOMER_ID");
                        if (this.customerIdString != null && this.customerIdString.trim().length() > 0) {
                            customerId.setText(this.customerIdString);
                        } else if (this.customerMobileNubnerString != null && this.customerMobileNubnerString.trim().length() > 0) {
                            customerMobileNumber.setText(this.customerMobileNubnerString);
                        }
                    } else if (this.from.equalsIgnoreCase("list")) {
                        this.customerMobileNubnerString = intent.getStringExtra("MOBILE");
                        this.customerIdString = intent.getStringExtra("CUSTOMER_ID");
                        if (this.customerIdString != null && this.customerIdString.trim().length() > 0) {
                            customerId.setText(this.customerIdString);
                        } else if (this.customerMobileNubnerString != null && this.customerMobileNubnerString.trim().length() > 0) {
                            customerMobileNumber.setText(this.customerMobileNubnerString);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        FirebaseTracker.getInstance(this).trackScreenView("Lorrotec Signup");

    }

    private void initUI() {
        layoutCustomerID = (TextInputLayout) findViewById(R.id.layout_customer_id);
        layoutCustomerMobileNumber = (TextInputLayout) findViewById(R.id.layout_customer_mobile_number);
        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonSubmit = (Button) findViewById(R.id.buttonSubmit);
        customerId = (EditText) findViewById(R.id.customer_id);
        customerMobileNumber = (EditText) findViewById(R.id.customer_mobile_number);

        buttonSubmit.setOnClickListener(this);
        buttonBack.setOnClickListener(this);
    }

    /**
     * Hides the loading bar whenever the screen leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        this.bar.setVisibility(View.GONE);
    }

    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != RC_SIGN_IN) {
            if (requestCode == TWITTER) {
                return;
            }
            if (requestCode == FB) {
                return;
            }
            if (requestCode == 215) {
                PermissionChecker.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
            }
        }
    }

    /**
     * Back asks for confirmation before finishing. Submit shows the progress dialog before
     * validating, so every validation failure path must dismiss it again.
     */
    public void onClick(final View view) {
        final int id = view.getId();
        if (id != R.id.buttonBack) {
            if (id == R.id.buttonSubmit) {
                this.progressDialog.show();
                this.customerIdString = this.customerId.getText().toString().trim();
                this.customerMobileNubnerString = this.customerMobileNumber.getText().toString().trim();
                this.validate(this.customerIdString, this.customerMobileNubnerString);
            }
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(LorrotecSignUpActivity.this, R.style.LorrotecDialogStyle);
            alertDialog.setMessage("Do you want to exit?");
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    finish();
                }
            });
            alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = alertDialog.create();
            alert.show();
        }
    }

    /**
     * A non-blank customer ID goes straight to registration without checking the mobile number.
     * Otherwise the trimmed mobile needs at least 10 characters: "98765" (5) shows the
     * invalid-number message, while "9876543210" registers with an empty crnnumber. If both are
     * blank, the empty-fields message appears.
     */
    private void validate(final String crnNumber, final String mobileNumber) {
        if (crnNumber.trim().length() > 0) {
            this.makeRegistration(crnNumber, mobileNumber);
        } else if (mobileNumber.trim().length() > 0) {
            if (mobileNumber.trim().length() < 10) {
                this.progressDialog.dismiss();
                this.showSnackBar(this.getResources().getString(R.string.text_not_valid_mobile_no));
            } else {
                this.makeRegistration(crnNumber, mobileNumber);
            }
        } else {
            this.progressDialog.dismiss();
            this.showSnackBar(this.getResources().getString(R.string.text_empty_fields));
        }
    }

    /**
     * Builds the sign-up body from the form values plus device, catalogue, OS and app-version
     * details. The reply is delivered to onResponse or onError with request code 1, the last
     * argument of makePostRequest.
     */
    private void makeRegistration(final String crnNumber, final String mobileNumber) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("crnnumber", crnNumber);
        params.put("mobile", mobileNumber);
        // The device ID sent is the device identifier with the catalogue name constant appended.
        params.put("device_id", AppUtils.getDeviceId(this) + AppConstants.catName);
        params.put("device_model", AppUtils.getDeviceName());
        params.put("plateform", "Android");
        params.put("catlogue", AppConstants.catlogue);
        params.put("os_version", (Build.VERSION.RELEASE + ""));
        params.put("status", "firsttime");
        params.put("refresh", "false");
        params.put("app_version", this.getVersionName());
        // This can be an empty string: when no push token is stored yet, getDeviceTokenForPush
        // starts the registration service and returns "" for this request.
        params.put("device_token", this.getDeviceTokenForPush());
        params.put("os_version", Build.VERSION.RELEASE + "");
        params.put("status", "firsttime");
        params.put("refresh", "false");
        final String deviceIMEI = AppUtils.getDeviceIMEI(this);
        // A null or blank IMEI is sent as an empty string, so the imei key is present in every
        // request.
        if (deviceIMEI == null || deviceIMEI.trim().length() == 0) {
            params.put("imei", "");
        } else {
            params.put("imei", deviceIMEI);
        }
        final Map<String, String> header = new HashMap<String, String>();
        // This header is rebuilt on each call, so it carries the session ID stored at the moment
        // of submit rather than the one read in onCreate.
        header.put("authorization", AppSharedPrefrence.getString(this, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));
        header.put("appinventiv", "examplevendor");
        ApiCall.getInstance().makePostRequest(this, ApiConstants.API_ADDRESS.SIGN_UP.path, params, header, this, "Opt", 1);
    }

    /**
     * Only delegates. setProfileInfoOnServer just adds the catalogue to the shared params map, so
     * neither method sends a request.
     */
    private void setProfileInfo() {
        this.setProfileInfoOnServer();
    }

    private void setProfileInfoOnServer() {
        this.params.put("catlogue", AppConstants.catlogue);
    }

    /**
     * Both connection callbacks only hide the loading bar.
     */
    public void onConnected(final Bundle bundle) {
        this.bar.setVisibility(View.GONE);
    }

    public void onConnectionFailed(final ConnectionResult connectionResult) {
        this.bar.setVisibility(View.GONE);
    }

    public void onConnectionSuspended(final int cause) {
    }

    protected void onResume() {
        super.onResume();
        this.mSignInClicked = false;
    }

    /**
     * For each signing certificate of the named package, this computes a SHA digest of the
     * certificate bytes, Base64-encodes it and logs it. If that package is not installed, it logs
     * the exception and nothing else.
     */
    public void generateFBKeyHash() {
        try {
            for (final Signature signature : this.getPackageManager().getPackageInfo("com.lorrotec.d2h.development", PackageManager.GET_SIGNATURES).signatures) {
                final MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                Log.e("KeyHash:", Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        } catch (NoSuchAlgorithmException ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Sends the shared params and header maps to the profile-update endpoint only when the mobile
     * field has text; otherwise it shows the enter-details toast. The reply arrives under request
     * code 1.
     */
    private void getDataForUpdateProfile() {
        if (this.customerId.getText().toString().trim().length() != 0 || this.customerId.getText().toString().trim().length() != 0) {
            if (this.customerId.getText().toString().trim().length() > 0) {
                this.params.put("first_name", this.customerId.getText().toString().trim());
            }
            if (this.customerMobileNumber.getText().toString().length() > 0) {
                this.progressDialog.show();
                this.params.put("catlogue", AppConstants.catlogue);
                ApiCall.getInstance().makePostRequest(this, ApiConstants.API_ADDRESS.UPDATE_PROFILE.path, this.params, this.header, this, "ProfileActivity", 1);
                return;
            }
        } else {
            Toast.makeText(this, R.string.tv_enter_details, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, this.getResources().getString(R.string.tv_enter_details), Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing once the activity is finishing. Otherwise it dismisses the dialog and branches
     * on request code: 1 is the sign-up reply and 100 is a profile reply. A missing error_code,
     * error_string or result key throws JSONException, which shows the no-response snackbar in the
     * code-1 branch.
     */
    @Override
    public void onResponse(String response, int requestCode) {
        if (!isFinishing()) {
            progressDialog.dismiss();
            if (requestCode == 1) {
                if (response != null) {
                    try {
                        final JSONObject jsonObject = new JSONObject(response);
                        final String errorCode = jsonObject.getString("error_code");
                        final String errorMsg = jsonObject.getString("error_string");
                        // On code 210, the result's sessionId, the whole response, and the mobile
                        // and crnnumber values are saved to preferences before addUserDetail runs
                        // and before the OTP screen opens. The saved session ID becomes the
                        // authorization header of later requests.
                        if (errorCode.equals("210")) {
                            final String otpSessionId = jsonObject.getJSONObject("result").getString("sessionId");
                            AppSharedPrefrence.putString(this, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID, otpSessionId);
                            AppSharedPrefrence.putString(this, AppSharedPrefrence.PREF_KEY.USER_PROFILE_INFO, response);
                            AppSharedPrefrence.putString(this, AppSharedPrefrence.PREF_KEY.MOBILE_NUMBER, jsonObject.getJSONObject("result").getString("mobile"));
                            AppSharedPrefrence.putString(this, AppSharedPrefrence.PREF_KEY.CRN_NUMBER, jsonObject.getJSONObject("result").getString("crnnumber"));
                            new DataBaseHelper(this).addUserDetail();
                            Intent i = new Intent(LorrotecSignUpActivity.this, EnterOtpScreen.class);
                            i.putExtra("MOBILE", customerMobileNubnerString);
                            i.putExtra("CUSTOMER_ID", customerIdString);
                            startActivity(i);
                            finish();
                        } else if (errorCode.equals("2121")) {
                            Intent i = new Intent(LorrotecSignUpActivity.this, LorrotecRegisterDeivceList.class);
                            i.putExtra("MOBILE", customerMobileNubnerString);
                            i.putExtra("CUSTOMER_ID", customerIdString);
                            i.putExtra("JSON_STRING", response);
                            startActivity(i);
                            finish();
                        } else if (errorCode.equals("01")) {
                            Intent i = new Intent(LorrotecSignUpActivity.this, LorrotecMessageActivity.class);
                            i.putExtra("MOBILE", customerMobileNubnerString);
                            i.putExtra("CUSTOMER_ID", customerIdString);
                            i.putExtra("JSON_STRING", response);
                            i.putExtra("FROM", "LorrotecSignUpActivity");
                            startActivity(i);
                        } else {
                            showSnackBar(errorCode + " : " + errorMsg);
                        }
                    } catch (final JSONException e) {
                        e.printStackTrace();
                        showSnackBar("no response from server");
                    }
                }
            } else if (requestCode == 100) {
                try {
                    final JSONObject jsonObject = new JSONObject(response);
                    // Codes 200 and 212 count as success. 220 clears every preference and restarts
                    // at the splash screen, and any other code shows the server's error_string as
                    // a toast.
                    if (jsonObject.getString("error_code").equals("200") || jsonObject.getString("error_code").equals("212")) {
                        AppSharedPrefrence.putString(this, AppSharedPrefrence.PREF_KEY.USER_PROFILE_INFO, response);
                        final DataBaseHelper dbh = new DataBaseHelper(this);
                        dbh.addUserDetail();
                        if (screenName == null) {
                            startActivity(new Intent(this, MainActivity.class));
                            finish();
                        } else {
                            final Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    } else if (jsonObject.getString("error_code").equalsIgnoreCase("220")) {
                        AppSharedPrefrence.clearAllPrefs(this);
                        Intent intent = new Intent(LorrotecSignUpActivity.this, SplashActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        AppUtils.showToast(this, jsonObject.getString("error_string"));
                    }
                } catch (final JSONException e2) {
                    e2.printStackTrace();
                }
            } else {
                showSnackBar("no response from server");
            }
        }
    }

    /**
     * The snackbar appears only for request code 1 while the activity is not finishing, but the
     * progress dialog is dismissed in every case.
     */
    @Override
    public void onError(String error, int requestCode) {
        if (!isFinishing()) {
            if (requestCode == 1) {
                showSnackBar("Server not responding!");
            }
        }
        progressDialog.dismiss();
    }

    /**
     * Returns the stored push token, or "" after starting RegistrationIntentService when none has
     * been stored yet.
     */
    public String getDeviceTokenForPush() {
        String token = "";
        if (AppSharedPrefrence.getString(this, AppSharedPrefrence.PREF_KEY.DEVICE_TOKEN) == null) {
            final Intent intent = new Intent(this, RegistrationIntentService.class);
            this.startService(intent);
        } else {
            token = AppSharedPrefrence.getString(this, AppSharedPrefrence.PREF_KEY.DEVICE_TOKEN);
        }
        return token;
    }

    /**
     * Falls back to "1.0" if the app's own package info cannot be found.
     */
    private String getVersionName() {
        final PackageManager packageManager = this.getPackageManager();
        String versionName;
        try {
            versionName = packageManager.getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            versionName = "1.0";
        }
        return versionName;
    }


    /**
     * Needs a view with id parentLayout in the current layout. The OK action has an empty handler,
     * so tapping it only closes the snackbar. The snackbar shows white text on the brand colour
     * with a yellow action.
     */
    public void showSnackBar(final String s) {
        final Snackbar snackbar = Snackbar.make(this.findViewById(R.id.parentLayout), s, Snackbar.LENGTH_LONG).setAction("OK", new View.OnClickListener() {
            public void onClick(final View view) {
            }
        });
        snackbar.setActionTextColor(Color.YELLOW);
        final View view = snackbar.getView();
        view.setBackgroundColor(this.getResources().getColor(R.color.color_lorrotec));
        ((TextView) view.findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Turns the Google account's ID token into a Firebase credential and signs in. The completion
     * listener is bound to this activity, and both outcomes go through updateUI; a failure passes
     * null, so updateUI changes nothing.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d("MyProfileActivity Test", "firebaseAuthWithGoogle:" + acct.getId());
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    Log.d("MyProfileActivity Test", "signInWithCredential:success");
                    FirebaseUser user = mAuth.getCurrentUser();
                    updateUI(user);
                } else {
                    // If sign in fails, display a message to the user.
                    Log.w("MyProfileActivity Test", "signInWithCredential:failure", task.getException());
                    Toast.makeText(LorrotecSignUpActivity.this, "Authentication failed.",
                            Toast.LENGTH_SHORT).show();
                    updateUI(null);
                }
            }
        });
    }

    /**
     * Copies the user's display name, photo URL and email into fields. It puts the Google UID in
     * the shared params and blank Twitter and Facebook IDs, then the two profile helpers add the
     * catalogue; no request is sent from here.
     */
    private void updateUI(FirebaseUser user) {
        if (user != null) {
            name = user.getDisplayName();
            userProfilePicUrl = user.getPhotoUrl().toString();
            email = user.getEmail();
            params.put("g_id", user.getUid());
            params.put("tw_id", "");
            params.put("fb_id", "");

            setProfileInfoOnServer();
            setProfileInfo();
        }
    }

}
