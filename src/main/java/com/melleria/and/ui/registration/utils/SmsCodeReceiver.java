/*
 * Watches incoming SMS for a six-digit verification code and stores it in a private
 * SharedPreferences file. popLastSmsCode later reads that code and deletes it, so each stored code
 * is handed out once. Both the receiver and the reader use SMS_CODE_KEY as the preferences file
 * name and as the entry key. isPermissionGranted lets callers check RECEIVE_SMS before relying on
 * the receiver.
 */
package com.melleria.and.ui.registration.utils;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsCodeReceiver extends BroadcastReceiver
{

    private static final String TAG                 = "SmsCodeReceiver";
    private static final String SMS_CODE_KEY        = "SmsCode";
    /**
     * The pattern is anchored at both ends, so the whole body must be six digits followed by the
     * fixed sentence. Group 1 captures the six digits.
     */
    private static final String SMS_WELCOME_SHOT    = "^([0-9]{6}) is your verification code for YESorNO.$";
    private static final String SMS_PDUS            = "pdus";
    private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    /**
     * Extracts the verification code from an incoming SMS and saves it to the `SharedPreferences`.
     */
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // Only the SMS-received broadcast is handled; any other action, or an intent without
        // extras, has no effect.
        if (SMS_RECEIVED_ACTION.equals(intent.getAction()))
        {
            final Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                /*
                 * Obtain SMS message
                 */
                SmsMessage[] msgs = null;
                String msg_from = null;
                String msg_body = null;
                try
                {
                    // The "pdus" extra holds raw PDU byte arrays. Each one is decoded, but
                    // msg_from and msg_body are overwritten on every pass, so only the last PDU's
                    // sender and body reach the check below. A failed cast or decode is logged and
                    // leaves the values from earlier passes, which are null if the first PDU
                    // failed.
                    Object[] pdus = (Object[]) bundle.get(SMS_PDUS);
                    if (pdus != null)
                    {
                        msgs = new SmsMessage[pdus.length];
                        for (int i = 0; i < msgs.length; i++)
                        {
                            msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                            msg_from = msgs[i].getOriginatingAddress();
                            msg_body = msgs[i].getMessageBody();
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, e.toString(), e);
                }

                /*
                 * Check the message and store the code
                 */
                if (msg_from != null && msg_body != null)
                {
                    Pattern p = Pattern.compile(SMS_WELCOME_SHOT);
                    Matcher m = p.matcher(msg_body);

                    // With the anchored pattern, find() succeeds only for a full-body match. A
                    // body starting "123456" followed by the expected sentence stores "123456".
                    if (m.find())
                    {
                        SharedPreferences sharedPreferences = context.getSharedPreferences(SMS_CODE_KEY, Context.MODE_PRIVATE);
                        MatchResult r = m.toMatchResult();
                        String code = r.group(1);
                        // apply() writes in the background, and a newer code replaces any earlier
                        // one under the same key.
                        sharedPreferences.edit().putString(SMS_CODE_KEY, code).apply();
                    }
                }

            }
        }
    }

    public static boolean isPermissionGranted(Context context)
    {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the stored code, or null if none is stored, and removes it. A second call before
     * another matching SMS arrives therefore returns null.
     */
    public static String popLastSmsCode(final Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SMS_CODE_KEY, Context.MODE_PRIVATE);
        String code = sharedPreferences.getString(SMS_CODE_KEY, null);
        sharedPreferences.edit().remove(SMS_CODE_KEY).apply();
        return code;
    }
}
