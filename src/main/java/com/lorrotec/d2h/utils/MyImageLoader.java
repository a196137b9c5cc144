package com.lorrotec.d2h.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.lorrotec.d2h.application.NexgTvApplication;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads url into the view through the application's ImageLoader: the placeholder first, the
 * bitmap when it arrives, the placeholder again on failure; the progress bar (may be null) is
 * hidden at the end. A reply for a url the (recycled) view no longer shows is dropped.
 */
public class MyImageLoader {

    private static final Map<ImageView, String> shown = new WeakHashMap<>();

    public MyImageLoader(final ImageView imageView, final int placeholder, final String url, final ProgressBar progressBar) {
        imageView.setImageResource(placeholder);
        shown.put(imageView, url);
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        NexgTvApplication.getInstance().getImageLoader().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null && url.equals(shown.get(imageView))) {
                    imageView.setImageBitmap(response.getBitmap());
                    hide(progressBar);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (url.equals(shown.get(imageView))) {
                    imageView.setImageResource(placeholder);
                    hide(progressBar);
                }
            }
        });
    }

    private static void hide(ProgressBar progressBar) {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }
}
