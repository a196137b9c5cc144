/*
 * Shows the privacy page by passing the acc_privacy title and the PRIVACY API address to the
 * inherited showPage.
 */
package com.lorrotec.d2h.activities;

import android.os.Bundle;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.utils.ApiConstants;

public class PrivacyActivity extends BaseAccountActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPage(R.string.acc_privacy, ApiConstants.API_ADDRESS.PRIVACY);
    }
}
