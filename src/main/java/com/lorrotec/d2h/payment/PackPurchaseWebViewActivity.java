/*
 * Loads the purchase page given as the "url" extra in a JavaScript-enabled WebView.
 * RealWebViewClient intercepts every link navigation, loads it itself and registers a JavaScript
 * object named submitB. When a page calls submitB.performClick(), the activity returns RESULT_OK
 * with an empty intent and closes. A chrome client reports load progress through the activity
 * title and progress bar.
 */
package com.lorrotec.d2h.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.utils.AppUtils;

@SuppressLint("SetJavaScriptEnabled")
public class PackPurchaseWebViewActivity extends Activity {

    private TextView tv_title;
    private Toolbar toolbar;
    private WebView packWebView;
    private String url;
    final Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_payment_webview);


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tv_title = (TextView) toolbar.findViewById(R.id.tv_screen_title);

        // getExtras returns null when the intent carries no extras, so callers must supply "url".
        Bundle extra = getIntent().getExtras();
        url = extra.getString("url");
        tv_title.setText(R.string.app_name);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.tab_tv_guide_dark));
        }
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppUtils.hideKeyBoard(PackPurchaseWebViewActivity.this);
                finish();
            }
        });

        packWebView = (WebView) findViewById(R.id.PackWeb);
        packWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        packWebView.getSettings().setJavaScriptEnabled(true);
        packWebView.getSettings().setLoadWithOverviewMode(true);
        packWebView.getSettings().setUseWideViewPort(true);
        packWebView.getSettings().setBuiltInZoomControls(true);
        packWebView.getSettings().setSupportZoom(true);
        // Passing true also clears cached disk files, so each visit fetches the page fresh.
        packWebView.clearCache(true);



        try {

            packWebView.loadUrl(url);
            packWebView.setWebViewClient(new RealWebViewClient());

            packWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // Activities and WebViews measure progress with different scales.
                    activity.setTitle("Loading...");
                    // The activity's progress scale runs to 10000, so a WebView value of 45
                    // becomes 4500 and 100 becomes 10000.
                    activity.setProgress(progress * 100);
                    if (progress == 100) {
                        activity.setTitle(R.string.app_name);
                    }
                }
            });


        } catch (Exception e) {

            AppUtils.showToast(PackPurchaseWebViewActivity.this, e.getMessage());
            Log.e("Web Error", e.getMessage());

        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    private class RealWebViewClient extends WebViewClient {
        /** {@inheritDoc} */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                                                final String url) {

            // Loading the link here and returning true keeps navigation inside this WebView.
            view.loadUrl(url);

            // The bridge is attached only when a navigation is intercepted, and a new interface
            // applies to pages loaded afterwards, so the initial url page does not see submitB.
            view.addJavascriptInterface(new Object() {
                @JavascriptInterface
                // must be added for API 17 or higher
                public void performClick() {

                    // Runs on a WebView background thread. The result carries no extras, so
                    // RESULT_OK alone signals completion.
                    Intent date=new Intent();
                    setResult(RESULT_OK,date);
                    finish();

                }
            }, "submitB");

            return true;


        }
    }

}
