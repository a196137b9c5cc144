/*
 * Reads the SMS PDUs from an incoming broadcast and passes a six-character code to
 * EnterOtpScreen.setOtp. Each message body of six or more characters is cut to its first six, and
 * the last such message wins. If no body is long enough, or parsing throws, an empty string is
 * passed.
 */
package com.lorrotec.d2h.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.lorrotec.d2h.activities.EnterOtpScreen;

public class SmsBroadCastReceiver extends BroadcastReceiver {

    public static final String SMS_BUNDLE = "pdus";

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle intentExtras = intent.getExtras();
        if (intentExtras != null) {
            Object[] sms = (Object[]) intentExtras.get(SMS_BUNDLE);
            String smsMessageStr = "";

            try{

                // With no "pdus" extra, sms is null and this loop throws; the catch below swallows
                // that, and setOtp still runs with "".
                for (int i = 0; i < sms.length; ++i) {
                    byte[] pdu = (byte[]) sms[i];

                 SmsMessage smsMessage = SmsMessage.createFromPdu(pdu);

                    // the OTP is the first six characters of the message body
                    String messageBody = smsMessage.getMessageBody();
                    if (messageBody.length()>=6) {
                        messageBody = messageBody.substring(0,6);

                        smsMessageStr = messageBody;
                    }
                }

            }catch(Exception e){
                e.printStackTrace();
            }

            EnterOtpScreen.setOtp(smsMessageStr);

        }

    }
}
