/*
 * Screen where the user types a coupon code and hands it back to the screen that started it.
 * Tapping the apply view checks the trimmed text. Empty input shows a toast and keeps the screen
 * open; otherwise the code goes back as the "code" extra with RESULT_OK, which SelectPackActivity
 * reads under request code 12321. Back and the toolbar arrow close the screen without setting a
 * result.
 */
package com.lorrotec.d2h.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.utils.AppUtils;

@SuppressLint("SetJavaScriptEnabled")
public class EnterCouponActivity extends Activity implements View.OnClickListener {

    private TextView tv_title;
    private Toolbar toolbar;
    private WebView packWebView;
    private String url;
    final Activity activity = this;
    private EditText et_coupun;
    private TextView tv_apply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_coupon);
        // Hides the keyboard on entry; it is hidden again before validation and before each exit.
        AppUtils.hideKeyBoard(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tv_title = (TextView) toolbar.findViewById(R.id.tv_screen_title);

        et_coupun = (EditText) findViewById(R.id.et_coupon);
        tv_apply = (TextView) findViewById(R.id.tv_apply);
        tv_apply.setOnClickListener(this);

        if (toolbar != null)
        {

            // setStatusBarColor exists only from API 21, and it takes effect only with the
            // system-bar flag set and translucent status cleared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(getResources().getColor(R.color.tab_tv_guide_dark));
            }
            toolbar.setBackgroundColor(getResources().getColor(R.color.tab_tv_guide));

            toolbar.setTitle("Select payment option");
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
            toolbar.setNavigationIcon(R.drawable.back1);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AppUtils.hideKeyBoard(EnterCouponActivity.this);
                    finish();
                }
            });

        }




    }




    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        AppUtils.hideKeyBoard(this);
        finish();
    }




    /**
     * Only tv_apply registers this listener, so the view argument is not checked.
     */
    @Override
    public void onClick(View v)
    {
        // Trimming makes whitespace-only input count as empty, so "  " becomes "" and triggers the
        // toast.
        String couponCode=et_coupun.getText().toString().trim();

        AppUtils.hideKeyBoard(activity);

        if (couponCode.equalsIgnoreCase(""))
        {
            AppUtils.showToast(activity,"Please enter coupon code");
        }
        else
        {

            Intent data=new Intent();
            data.putExtra("code",couponCode);

            setResult(RESULT_OK, data);
            finish();
        }

    }





}
