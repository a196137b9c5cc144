/*
 * Shows a server reply as a heading and a message, chosen by the caller tag in the "FROM" extra
 * and the JSON reply in the "JSON_STRING" extra. onCreate parses the reply once and picks the
 * heading and text for that caller. For device-check code "2" it wraps the two replace dates in
 * marker characters, so that setColor and setTextColor can paint them red after the markers are
 * removed. For a pack purchase with code "0" it also records the pack as active in shared
 * preferences. The Continue button only closes the screen.
 */
package com.lorrotec.d2h.activities;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.firebase.FirebaseTracker;
import com.lorrotec.d2h.utils.AppSharedPrefrence;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class LorrotecMessageActivity extends AppCompatActivity implements View.OnClickListener{

    private Button buttonContinue;
    private ProgressDialog progressDialog;
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy");
    TextView headingTextView;
    TextView messageTextView;
    ProgressBar bar;
    String jsonString;
    String messageString,dateCurrentString,dateNextString,codeString;
    String from = "";
    Spannable wordtoSpan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lorrotec_message);

        headingTextView = (TextView)findViewById(R.id.tv_personalize);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setIcon(getResources().getDrawable(R.mipmap.icon));
        getSupportActionBar().setTitle(getResources().getString(R.string.app_name));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
        }

        messageTextView = (TextView)findViewById(R.id.tv_message);

        buttonContinue = (Button)findViewById(R.id.buttonContinue);
        buttonContinue.setOnClickListener(this);

        // Any failure here, such as a missing extra, unparsable JSON or an absent key, is printed
        // and leaves later views as the layout defined them, while views set before the failure
        // keep their text; the screen view is tracked either way.
        try {
            from = getIntent().getStringExtra("FROM");
            jsonString = getIntent().getStringExtra("JSON_STRING");
            JSONObject jsonObject = new JSONObject(jsonString);
            messageString = jsonObject.getString("error_string");
            codeString = jsonObject.getString("error_code");
            // Caller tags match without regard to case; a null or unknown tag skips all text
            // setup.
            if(from != null && (from.equalsIgnoreCase("LorrotecRegisterDeivceList")  || from.equalsIgnoreCase("LorrotecSignUpActivity"))){
                headingTextView.setText(getResources().getString(R.string.text_device_check));
                // The two code checks are separate, so a device-check reply with any code other
                // than "2" or "01" shows only the heading.
                if(codeString.equalsIgnoreCase("2")){
                    dateCurrentString = jsonObject.getJSONObject("result").getJSONObject("rep_date").getString("currentReplace");
                    dateNextString = jsonObject.getJSONObject("result").getJSONObject("rep_date").getString("nextReplace");

                    if (dateCurrentString != null && dateCurrentString.trim().length() > 0 ) {
                        // Example: "Valid till currentReplace" with date D1 becomes "Valid till
                        // $D1$"; a blank or null date leaves its placeholder word in the text
                        // unmarked.
                        messageString = messageString.replace("currentReplace","$"+dateCurrentString+"$");
                    }
                    if(dateNextString != null && dateNextString.trim().length()>0){
                        messageString = messageString.replace("nextReplace","#"+dateNextString +"#");
                    }
                    // setColor sets the message text itself, so this branch needs no separate
                    // setText.
                    setColor(messageString);}
                if(codeString.equalsIgnoreCase("01"))
                {
                    messageTextView.setText(messageString);
                }
            }else if(from != null && from.equalsIgnoreCase("SelectPackActivity")){
                if(codeString.equalsIgnoreCase("0")){
                    // Only the success code stores the pack flag; both branches show the same
                    // heading and message.
                    AppSharedPrefrence.putString(this, AppSharedPrefrence.PREF_KEY.IS_PACK_ACTIVE,"A");
                    headingTextView.setText(getResources().getString(R.string.text_pack_purchase));
                    messageTextView.setText(messageString);
                            }
                else
                {
                    headingTextView.setText(getResources().getString(R.string.text_pack_purchase));
                    messageTextView.setText(messageString);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        FirebaseTracker.getInstance(this).trackScreenView("Lorrotec Message");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Continue is the only view given this listener in onCreate.
        switch (v.getId()){
            case R.id.buttonContinue: {
                finish();
            }break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Indices are read before the markers are stripped, so they are positions in the marked
     * string. The '$' pair marks the current replace date and the '#' pair marks the next one. The
     * text needs at most one pair of each, with the '$' pair first, for the spans to land on the
     * dates; a blank date has no pair and no span. A closing marker's index, less the one opening
     * marker before it, is its date's end.
     */
    private void setColor(String newLine) {
        int startindexDate = newLine.indexOf("$");
        int endindexDate = newLine.lastIndexOf("$");
        int startindexPack = newLine.indexOf("#");
        int endindexPack = newLine.lastIndexOf("#");
        newLine = newLine.replace("$", "");
        newLine = newLine.replace("#","");
        // Example: "A $D1$ B #D2#" has '$' at 2 and 5 and '#' at 9 and 12, so the call passes 2,
        // 4, 9 and 11 with the stripped text "A D1 B D2".
        setTextColor(messageTextView, newLine, startindexDate, endindexDate - 1,startindexPack,endindexPack - 1);
    }


    /**
     * Span ends are exclusive, so a span covers startoffset up to endoffset minus one; a negative
     * start, meaning no marker was found, skips that span.
     */
    public void setTextColor(TextView Terms, String wordtotype, int startoffset, int endoffset, int start1, int end1) {
            wordtoSpan = new SpannableString(wordtotype);
            if (startoffset >= 0)
                wordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), startoffset, endoffset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The two removed '$' markers, if any, shift the '#' positions by two
            int shift = startoffset >= 0 ? 2 : 0;
            // Continuing the example, the '#' range 9 to 11 shifted by two becomes 7 to 9, which
            // is "D2" in the stripped text.
            if (start1 >= 0)
                wordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), start1-shift, end1-shift, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            Terms.setText(wordtoSpan);
    }
}
