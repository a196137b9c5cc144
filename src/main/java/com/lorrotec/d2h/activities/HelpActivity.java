/*
 * Shows the server's help page in the shared WebView screen of BaseAccountActivity, under the help
 * toolbar title.
 */
package com.lorrotec.d2h.activities;

import android.os.Bundle;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.utils.ApiConstants;

public class HelpActivity extends BaseAccountActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPage(R.string.acc_help, ApiConstants.API_ADDRESS.HELP);
    }
}
