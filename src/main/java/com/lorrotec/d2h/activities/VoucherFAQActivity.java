/*
 * Shows the voucher FAQ page from the admin server in a WebView on a themed screen whose back
 * arrow finishes the activity. onCreate styles the toolbar and status bar, sets up the WebView
 * with JavaScript off and zoom on, then starts loading the page. RealWebViewClient routes link
 * taps, and an anonymous chrome client shows or hides the progress bar as loading advances.
 */
package com.lorrotec.d2h.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.utils.ApiConstants;

public class VoucherFAQActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private WebView packWebView;
    ProgressBar bar;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        bar = (ProgressBar) findViewById(R.id.bar);
        // Status-bar and toolbar styling run only when the layout has a toolbar; the WebView setup
        // below runs either way.
        if (toolbar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(this.getResources().getColor(R.color.tab_tv_guide_dark));
            }
            toolbar.setBackgroundColor(getResources().getColor(R.color.tab_tv_guide));
            toolbar.setTitle("My Voucher FAQ's");
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
            toolbar.setNavigationIcon(R.drawable.back1);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VoucherFAQActivity.this.finish();
                }
            });
        }
        packWebView = (WebView) findViewById(R.id.PackWeb);
        packWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        packWebView.getSettings().setJavaScriptEnabled(false);

        // Overview mode with a wide viewport fits the page's width to the screen at first, and
        // built-in controls let the user zoom in from there.
        packWebView.getSettings().setLoadWithOverviewMode(true);
        packWebView.getSettings().setUseWideViewPort(true);
        packWebView.getSettings().setBuiltInZoomControls(true);
        packWebView.getSettings().setSupportZoom(true);

        try {
            // The page address is the ADMIN_URL constant with the relative FAQ path appended.
            packWebView.loadUrl(ApiConstants.ADMIN_URL + "voucher/faq.html");

            packWebView.setWebViewClient(new RealWebViewClient());

            packWebView.setWebChromeClient(new WebChromeClient() {
                // The activity's progress scale runs to 10000, so a WebView value of 45 becomes
                // 4500. The bar is made visible on every update and hidden only when progress
                // reaches exactly 100.
                public void onProgressChanged(WebView view, int progress) {
                    // Activities and WebViews measure progress with different scores.
                    // The progress meter will automatically disappear when we reach 100%
                    VoucherFAQActivity.this.setProgress(progress * 100);
                    bar.setVisibility(View.VISIBLE);
                    if (progress == 100) {
                        bar.setVisibility(View.GONE);
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Decides how taps on links inside the FAQ page are handled instead of leaving them to the
     * WebView's default.
     */
    private class RealWebViewClient extends WebViewClient {


        /**
         * mailto links open an email composer through ACTION_SENDTO. Any tel link opens the dialer
         * with one fixed number, whatever number the link holds. Every other URL loads in this
         * same WebView. Returning true in all cases means the WebView never handles the URL on its
         * own, and a failed startActivity is only logged.
         */
        @Override

        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            try {
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("tel:")) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:18000000000"));
                    startActivity(callIntent);
                } else {
                    view.loadUrl(url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;

        }

    }
}
