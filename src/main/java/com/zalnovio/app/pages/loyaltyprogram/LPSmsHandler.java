/*
 * Listens for incoming SMS broadcasts and passes the text inside the first pair of square brackets
 * to a callback. Only messages from an allowed sender count, and the allowed list is optional.
 * registerSmsReceiver stores the allowed numbers and the callback, then registers the receiver.
 * onReceive reads those fields and checks each message's sender through
 * validateOriginatingAddress. unRegisterSmsReceiver detaches the same receiver instance.
 */
package com.zalnovio.app.pages.loyaltyprogram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import com.zalnovio.app.core.services.CallBack;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * handles receiving sms messages and passes the code found in square brackets to the callback
 */
public class LPSmsHandler {
	/**
	 * Allowed sender numbers; null or empty means every sender is accepted.
	 */
	private ArrayList<String> mSMSServicePhoneNumbers;
	private CallBack<String> mCallback;

	private final BroadcastReceiver mSmsReceiver = new BroadcastReceiver() {
        private String TAG = getClass().getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            SmsMessage msgs[] = null;
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Retrieve sms incoming message details.
                Object pdus[] = (Object[]) bundle.get("pdus");
                msgs = new SmsMessage[pdus.length];

                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    if (validateOriginatingAddress(msgs[i])) {
                        String smsBody = msgs[i].getMessageBody();
                        // The non-greedy group stops at the first closing bracket: for the body
                        // "Code [4821] expires [10]" the callback gets "4821".
                        Pattern p = Pattern.compile("\\[(.*?)\\]");
                        Matcher m = p.matcher(smsBody);
                        if (m.find()) {
                            String result = m.group(1);
                            mCallback.success(result);
                            // Returning here means the callback fires at most once per broadcast,
                            // for the first allowed message that contains brackets.
                            return;
                        }

                    }

                }
            }

        }
    };

	private boolean validateOriginatingAddress(SmsMessage sms) {
        if (mSMSServicePhoneNumbers == null || mSMSServicePhoneNumbers.isEmpty()) {
            return true;
        }
        String address = sms.getOriginatingAddress();
        if (address == null) {
            return false;
        }
        for (String number : mSMSServicePhoneNumbers) {
            // Exact string equality is tried first; PhoneNumberUtils.compare then matches numbers
            // that differ only in formatting.
            if (number != null && (number.equals(address) || PhoneNumberUtils.compare(number, address))) {
                return true;
            }
        }
        return false;
	}

	public void registerSmsReceiver(Context context, ArrayList<String> phoneNumbers, CallBack<String> cb) {
		// The fields are set before registering, so a broadcast that arrives right after
		// registration already sees the numbers and callback.
		mSMSServicePhoneNumbers = phoneNumbers;
		mCallback = cb;
		if (context != null && mSmsReceiver != null) {
			IntentFilter iFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
			context.registerReceiver(mSmsReceiver, iFilter);
		}
	}

	public void unRegisterSmsReceiver(Context context) {
		if (context != null && mSmsReceiver != null) {
			context.unregisterReceiver(mSmsReceiver);
		}
	}

}
