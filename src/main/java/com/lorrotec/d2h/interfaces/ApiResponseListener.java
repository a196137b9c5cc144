/*
 * Receives either a reply body or an error text, each with a request code.
 */
package com.lorrotec.d2h.interfaces;

import java.io.IOException;

public interface ApiResponseListener {

    void onResponse(String response, int requestCode) throws IOException;

    void onError(String error, int requestCode);
}
