package com.lorrotec.d2h.activities;

import android.graphics.Color;
import android.os.Build;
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
import com.lorrotec.d2h.utils.AppSharedPrefrence;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared by the account screens: the toolbar with its back arrow, the request headers and, for
 * About us / Privacy / Help, the server's page in a WebView.
 */
public abstract class BaseAccountActivity extends AppCompatActivity {

    ProgressBar bar;

    /** Toolbar title and back arrow (back goes through onBackPressed); also binds the progress bar. */
    protected void setUpToolbar(int title) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.tab_tv_guide));
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.back1);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        bar = (ProgressBar) findViewById(R.id.bar);
    }

    Map<String, String> headers() {
        Map<String, String> header = new HashMap<>();
        header.put("appinventiv", "digivive");
        header.put("authorization", AppSharedPrefrence.getString(this, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));
        return header;
    }

    /** Shows the server page at BASE_URL + page.path under a toolbar titled title. */
    protected void showPage(int title, ApiConstants.API_ADDRESS page) {
        setContentView(R.layout.activity_web_page);
        setUpToolbar(title);
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                bar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
            }
        });
        webView.loadUrl(ApiConstants.BASE_URL + page.path);
    }
}
