/*
 * Lists the devices registered to a customer, taken from the JSON reply in the "JSON_STRING"
 * extra, and lets the user replace one of them. prepareListData fills deviceInfoList and the
 * customer id and mobile fields. A row's button stores its model name in deviceName and asks for
 * confirmation before serverHitForDeleteDevice posts the removal with request code 1. onResponse
 * then either hands the reply to LorrotecMessageActivity, or on success shows a dialog that opens
 * LorrotecSignUpActivity with the saved customer id or mobile. The progress dialog is shown only
 * for the removal request and is dismissed on a reply or error while the screen is still open.
 */
package com.lorrotec.d2h.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.adapters.LorrotecDeviceInfoAdapter;
import com.lorrotec.d2h.firebase.FirebaseTracker;
import com.lorrotec.d2h.interfaces.ApiResponseListener;
import com.lorrotec.d2h.models.LorrotecDeviceInfo;
import com.lorrotec.d2h.utils.ApiCall;
import com.lorrotec.d2h.utils.ApiConstants;
import com.lorrotec.d2h.utils.AppSharedPrefrence;
import android.support.v7.widget.DividerItemDecoration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LorrotecRegisterDeivceList extends AppCompatActivity implements ApiResponseListener {

	private List<LorrotecDeviceInfo> deviceInfoList;
	private RecyclerView recyclerView;
	private LorrotecDeviceInfoAdapter mAdapter;
	private ProgressDialog progressDialog;
	private Activity activity;
	private Context context;
	private Toolbar toolbar;
	TextView no_deivce, deivce_del_Txt;
	private String device_del_str = "Dear User, You are allowed to access My DEN only on two devices. If you want to replace  your previous device and use My DEN on this device, please replace any of the devices below.";
	/**
	 * Customer id and mobile are overwritten for each list entry, so they hold the values of the
	 * last entry read; both the removal request and the sign-up hand-off use them.
	 */
	String customerIdString;
	String customerMobileNubnerString;
	private String userID_str = "";
	private String profileResponse = "";
	/**
	 * Set when a row's button is tapped, and read back after a successful removal for the success
	 * dialog text.
	 */
	private String deviceName = "";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set the user interface layout for this screen
		setContentView(R.layout.lorrotec_device_list);
		context = this;
		activity = this;
		// Initialize the views
		initIds();
		// Get the transferred data from source activity.
		Intent intent = getIntent();
		String json_strings = intent.getStringExtra("JSON_STRING");


		progressDialog = new ProgressDialog(this, R.style.LorrotecProgressDialogStyle);
		progressDialog.setMessage(getString(R.string.dialog_msg));


		// The status bar colour is set only when the layout has a toolbar, because the whole block
		// sits under this check.
		if (toolbar != null) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = this.getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
			}


			toolbar.setBackgroundColor(getResources().getColor(R.color.white));
			toolbar.setTitle(getResources().getString(R.string.text_device_list));
			toolbar.setTitleTextColor(getResources().getColor(R.color.color_lorrotec));
			toolbar.setNavigationIcon(R.drawable.back1);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

		}
		// Prepare the device list from received data.
		prepareListData(json_strings);


		FirebaseTracker.getInstance(this).trackScreenView("Lorrotec Register Device List");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void initIds() {
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		this.no_deivce = (TextView) findViewById(R.id.no_deivce);
		this.deivce_del_Txt = (TextView) findViewById(R.id.device_delete_txt);
		this.toolbar = (Toolbar) findViewById(R.id.toolbar);
	}



	private void prepareListData(String jsonResponseData) {
		// A null or blank extra leaves the list empty, and no adapter is attached.
		if (jsonResponseData != null && jsonResponseData.trim().length() > 0) {
			try {
				JSONObject jsonObjectResponse = new JSONObject(jsonResponseData);
				// The message is read in its own try, so a reply without "error_string" still
				// builds the list; getString throws on a missing key rather than returning null.
				try {
					String msg = jsonObjectResponse.getString("error_string");
					if (msg != null) {
						setMessage(msg); // Show the server message above the list
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}


				// A missing "result" array, or a missing key in any entry, ends parsing; entries
				// added before that point stay in the list and are still shown.
				JSONArray jsonArrayNote = jsonObjectResponse.getJSONArray("result");
				if (jsonArrayNote != null && jsonArrayNote.length() > 0) {

					deviceInfoList = new ArrayList<>();

					for (int i = 0; i < jsonArrayNote.length(); i++) {
						LorrotecDeviceInfo info = new LorrotecDeviceInfo();
						customerIdString = jsonArrayNote.getJSONObject(i).getString("crnnumber");
						customerMobileNubnerString = jsonArrayNote.getJSONObject(i).getString("mobile");

						info.setActivedate(jsonArrayNote.getJSONObject(i).getString("activedate"));
						info.setDevice_model(jsonArrayNote.getJSONObject(i).getString("device_model"));
						info.setLast_device_id(jsonArrayNote.getJSONObject(i).getString("device_id"));
						info.setMobileNo(jsonArrayNote.getJSONObject(i).getString("mobile"));
						// The id comes from the entry's "_id" object under "$oid" and is later
						// sent as the id of the device to remove.
						info.setUserId(jsonArrayNote.getJSONObject(i).getJSONObject("_id").getString("$oid"));
						deviceInfoList.add(info);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The adapter and layout are set up only when at least one entry was parsed.
			if (deviceInfoList != null && deviceInfoList.size() != 0) {
				mAdapter = new LorrotecDeviceInfoAdapter(deviceInfoList, context, new LorrotecDeviceInfoAdapter.ButtonAdapterListener() {
					@Override
					public void OnButtonClick(View v, int position) {
						// The position from the adapter indexes deviceInfoList directly.
						deviceName = deviceInfoList.get(position).getDevice_model();
						askOnDeviceDelete(deviceName, deviceInfoList.get(position).getUserId());
					}
				});
				recyclerView.setHasFixedSize(true);
				RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
				recyclerView.setLayoutManager(mLayoutManager);
				recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
				recyclerView.setItemAnimator(new DefaultItemAnimator());
				recyclerView.setAdapter(mAdapter);
			}
		}

	}

	private void setMessage(String message) {
		// Removes every '|' and '!' character, so "Hello|world!" becomes "Helloworld".
		message = message.replace("|", "");
		message = message.replace("!", "");

		deivce_del_Txt.setText(message);

	}

	private void serverHitForDeleteDevice(String userID) {
		// The dialog opened here is closed in onResponse or onError.
		progressDialog.show();
		HashMap<String, String> params = new HashMap<>();
		params.put("removeuserid", userID);
		// crnnumber is the id from the last parsed entry, which may not be the tapped row's.
		params.put("crnnumber", customerIdString);

		Map<String, String> headers = new HashMap<>();
		headers.put("appinventiv", "digivive");
		// Authorization carries the OTP session id stored in shared preferences.
		headers.put("authorization", AppSharedPrefrence.getString(this, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));

		// Request code 1 is the only code onResponse acts on; both callbacks return to this
		// activity as the listener.
		ApiCall.getInstance().makePostRequest(this, ApiConstants.API_ADDRESS.REMOVE_DEVICE.path, params, headers, this, "device list", 1);
	}


	@Override
	public void onResponse(String responseString, int requestCode) throws IOException {
		String errorCode;
		String errorString;
		// Empty replies and other request codes skip parsing and only close the dialog.
		if (responseString != null && !responseString.equalsIgnoreCase("") && requestCode == 1) {
			try {
				JSONObject jsonObjectResponse = new JSONObject(responseString);
				errorCode = jsonObjectResponse.getString("error_code");
				errorString = jsonObjectResponse.getString("error_string");
				// Code "2" passes the whole reply on. The "LorrotecRegisterDeivceList" tag makes
				// the message screen take its device-check branch. Code "200" means the device was
				// removed.
				if (errorCode.equalsIgnoreCase("2")) {
					Intent in = new Intent(this, LorrotecMessageActivity.class);
					in.putExtra("JSON_STRING", responseString);
					in.putExtra("FROM", "LorrotecRegisterDeivceList");
					startActivity(in);
					// The dialog is dismissed before finish because finish makes isFinishing
					// return true, and the final check below would then skip the dismissal.
					progressDialog.dismiss();
					finish();
				} else if (errorCode.equalsIgnoreCase("200")) {
					successfullyDeleteted(deviceName);
				} else {
					// Any other code shows the code and the server message in a snackbar, as "code
					// : message".
					showSnackBar(errorCode + " : " + errorString);

				}
			} catch (Exception e) {
				e.printStackTrace();
				if (!isFinishing()) {
					progressDialog.dismiss();
				}
			}
		}
		// Runs after every branch, including the success dialog, as long as the screen is still
		// open.
		if (!isFinishing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onError(String errorMessage, int requestCode) {
		// A finishing screen gets neither the dismissal nor the snackbar.
		if (!isFinishing()) {
			progressDialog.dismiss();
			showSnackBar("Server not responding!");
		}

	}

	private void askOnDeviceDelete(String d_name, final String userID) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.LorrotecDialogStyle);

		dialog.setMessage("Are you sure you want to replace \"" + d_name + "\" device?");

		// The dialog can't be cancelled, so the user has to pick Yes or Cancel; only Yes sends the
		// removal request.
		dialog.setCancelable(false);
		dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				serverHitForDeleteDevice(userID);
				dialog.cancel();
			}
		});
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alert = dialog.create();
		alert.show();
	}

	private void successfullyDeleteted(String d_name) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.LorrotecDialogStyle);

		dialog.setMessage("You have deleted  device \"" + d_name + "\" successfully!");

		dialog.setCancelable(false);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(LorrotecRegisterDeivceList.this, LorrotecSignUpActivity.class);
				// A non-blank customer id wins over the mobile number, and the other extra is sent
				// empty; if both are blank, neither extra is added, only "FROM".
				if (customerIdString.trim().length() > 0) {
					intent.putExtra("CUSTOMER_ID", customerIdString);
					intent.putExtra("MOBILE", "");
				} else if (customerMobileNubnerString.trim().length() > 0) {
					intent.putExtra("MOBILE", customerMobileNubnerString);
					intent.putExtra("CUSTOMER_ID", "");
				}
				intent.putExtra("FROM", "list");
				startActivity(intent);
				// This screen closes once the sign-up screen is started.
				finish();
				dialog.cancel();
			}
		});

		AlertDialog alert = dialog.create();
		alert.show();
	}


	/**
	 * Colours the characters from startindex up to but not including endindex in the brand colour,
	 * then shows the text in the given view.
	 */
	public void setTextColor(TextView Terms, String wordtotype, int startindex, int endindex) {
		//Initializing the wordspan Spannable
		Spannable wordtoSpan = new SpannableString(wordtotype);
		wordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_lorrotec)), startindex, endindex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		wordtoSpan.setSpan(null, startindex, endindex, 0);

		Terms.setText(wordtoSpan);
	}


	public void showSnackBar(String msg) {
		// Needs a view with id parentLayout in this layout to anchor the bar.
		Snackbar snackbar = Snackbar.make(findViewById(R.id.parentLayout), msg, Snackbar.LENGTH_LONG)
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


}
