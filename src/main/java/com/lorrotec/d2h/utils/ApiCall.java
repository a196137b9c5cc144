/*
 * Builds GET, POST and multipart requests and passes each through send. send wraps a Volley
 * StringRequest with the headers, the form params or a raw body, and hands the decoded text or an
 * error message to the ApiResponseListener with the caller's requestCode. getInstance hands out
 * one shared ApiCall. Requests go to the application's queue when NexgTvApplication exists, and
 * otherwise to a queue built lazily here. Every request is tagged, not cached, and tried once with
 * a 30 second timeout; a failure while building a multipart body goes straight to the listener and
 * no request is sent.
 */
package com.lorrotec.d2h.utils;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lorrotec.d2h.application.NexgTvApplication;
import com.lorrotec.d2h.interfaces.ApiResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the app's requests through Volley. Paths are relative to ApiConstants.BASE_URL. Replies
 * and failures reach the listener on the main thread with the caller's request code.
 */
public class ApiCall {

    /**
     * Created lazily by getInstance; it keeps no per-call state, so one instance serves all
     * callers.
     */
    private static ApiCall apiCall;
    /**
     * A fallback queue, built only when the application instance is null.
     */
    private static RequestQueue requestQueue;

    /**
     * synchronized so that two threads cannot each create an instance.
     */
    public static synchronized ApiCall getInstance() {
        if (apiCall == null)
            apiCall = new ApiCall();
        return apiCall;
    }

    public void makeGetRequest(Context context, String path, Map<String, String> params, Map<String, String> headers,
                               ApiResponseListener listener, String tag, int requestCode) {
        StringBuilder url = new StringBuilder(ApiConstants.BASE_URL + path);
        // Params go into the query string; a null map sends the bare URL.
        if (params != null) {
            // Starts with '&' when the path already has a query, so "list?page=2" with {q: "a b"}
            // gives "list?page=2&q=a+b".
            char separator = url.indexOf("?") < 0 ? '?' : '&';
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Keys and values are URL-encoded as UTF-8 in the map's iteration order. A null
                // value becomes empty, as in "q=".
                url.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
                separator = '&';
            }
        }
        // GET carries no form params or body, so send gets nulls and Volley's defaults apply.
        send(context, Request.Method.GET, url.toString(), null, headers, null, null, listener, tag, requestCode);
    }

    public void makePostRequest(Context context, String path, Map<String, String> params, Map<String, String> headers,
                                ApiResponseListener listener, String tag, int requestCode) {
        // Volley form-encodes these through getParams. clean drops null keys, sends null values as
        // "", and gives an empty map for null params.
        send(context, Request.Method.POST, ApiConstants.BASE_URL + path, clean(params), headers, null, null, listener, tag, requestCode);
    }

    /**
     * multipart/form-data: the params as fields and the file as part "user_image". The stored
     * session goes as the authorization header, since callers give no headers.
     */
    public void makeMultiPartRequest(Context context, String path, File file, Map<String, String> params,
                                     ApiResponseListener listener, String tag, int requestCode) {
        // The boundary is "d2h" plus the current millis, and it must not occur inside any part's
        // content.
        String boundary = "d2h" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // Each field is written as its own part with CRLF line ends and UTF-8 bytes.
            for (Map.Entry<String, String> entry : clean(params).entrySet()) {
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
            }
            // Without a file, only the fields are sent.
            if (file != null) {
                // The part is labelled image/jpeg and carries the file's own name as filename.
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"user_image\"; filename=\""
                        + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                // The whole file is copied into memory, so the body grows with the image size.
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB blocks until read reports end of stream; finally closes the
                    // stream even if a read throws.
                    for (int n; (n = in.read(buffer)) > 0; )
                        body.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                // The CRLF ends the file part before the closing boundary.
                body.write("\r\n".getBytes("UTF-8"));
            }
            // The boundary with a trailing "--" marks the end of the multipart body.
            body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            // A failed file read ends here: onError runs on the calling thread and no request is
            // queued.
            listener.onError(message(e), requestCode);
            return;
        }
        Map<String, String> headers = new HashMap<>();
        // A missing session reads as null here, and clean in getHeaders sends it as an empty
        // authorization value.
        headers.put("authorization", AppSharedPrefrence.getString(context, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));
        // The prebuilt bytes and the boundary content type replace Volley's form encoding, so
        // params go in as null because they are already in the body.
        send(context, Request.Method.POST, ApiConstants.BASE_URL + path, null, headers, body.toByteArray(),
                "multipart/form-data; boundary=" + boundary, listener, tag, requestCode);
    }

    private void send(Context context, int method, String url, final Map<String, String> params,
                      final Map<String, String> headers, final byte[] body, final String bodyType,
                      final ApiResponseListener listener, String tag, final int requestCode) {
        StringRequest request = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // An IOException thrown by the listener is only printed and never passed to
                    // onError, so the caller hears nothing more for this request.
                    listener.onResponse(response, requestCode);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // message turns the Volley error into text, using the HTTP status when the server
                // replied.
                listener.onError(message(error), requestCode);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Rebuilt on each call: null headers give an empty map, and null values are sent
                // as "".
                return clean(headers);
            }

            @Override
            protected Map<String, String> getParams() {
                // For POST, Volley form-encodes these into the body; null means there is no form
                // body.
                return params;
            }

            @Override
            public byte[] getBody() throws com.android.volley.AuthFailureError {
                // A raw body, set only by makeMultiPartRequest, takes the place of the form
                // params.
                return body != null ? body : super.getBody();
            }

            @Override
            public String getBodyContentType() {
                // Without a raw body, Volley's form-urlencoded content type is used.
                return bodyType != null ? bodyType : super.getBodyContentType();
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    // Decodes with the charset named in the Content-Type header, or UTF-8 when
                    // none is named.
                    return Response.success(new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8")),
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    // An unknown charset name becomes a ParseError, which reaches onErrorResponse.
                    return Response.error(new ParseError(e));
                }
            }
        };
        // The tag lets all requests under it be cancelled together through the queue.
        request.setTag(tag);
        // Replies are not stored in Volley's cache, so every call reaches the server.
        request.setShouldCache(false);
        // One try only: a repeated POST would act twice on the server.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
        // add hands the request to the queue's worker threads and returns at once.
        queue(context).add(request);
    }

    /**
     * synchronized so that the fallback queue is built at most once.
     */
    private static synchronized RequestQueue queue(Context context) {
        // The application's shared queue is preferred whenever its instance exists.
        if (NexgTvApplication.getInstance() != null)
            return NexgTvApplication.getInstance().getRequestQueue();
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    // Null values are sent as "".
    private static Map<String, String> clean(Map<String, String> map) {
        // Always returns a new HashMap, so the caller's map is left unchanged; {"a": null, null:
        // "x"} becomes {"a": ""}.
        Map<String, String> result = new HashMap<>();
        if (map != null)
            for (Map.Entry<String, String> entry : map.entrySet())
                if (entry.getKey() != null)
                    result.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        return result;
    }

    private static String encode(String value) {
        try {
            // Form encoding: a space becomes "+" and other reserved characters become %XX UTF-8
            // bytes.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not expected to run.
            return "";
        }
    }

    private static String message(Exception e) {
        // An error that carried an HTTP reply is reported by its status alone, as in "Server error
        // 404".
        if (e instanceof VolleyError && ((VolleyError) e).networkResponse != null)
            return "Server error " + ((VolleyError) e).networkResponse.statusCode;
        // An exception with no message is named by its class, as in "Server not responding:
        // NoConnectionError".
        return e.getMessage() != null ? e.getMessage() : "Server not responding: " + e.getClass().getSimpleName();
    }
}
