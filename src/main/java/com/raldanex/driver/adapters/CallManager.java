/*
 * Wraps two telephony tasks: simCardAvailable reports whether a GSM device has a usable SIM, and
 * callPhone opens the dialer with a number filled in.
 */
package com.raldanex.driver.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.talnotix.conceptlib.utils.Log;

public class CallManager {
	public static boolean simCardAvailable(Context ctx){
		boolean result = false;
		TelephonyManager telMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telMgr.getSimState();

		Log.d(""+telMgr.getPhoneType());
		// Non-GSM phone types skip the switch and report false, whatever the SIM state.
		if( telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM ){
			switch (simState) {
			case TelephonyManager.SIM_STATE_ABSENT:
				Log.d("SIM_STATE_ABSENT");
				break;
			// Only this state and READY count as available; absent, PIN, PUK, unknown and any
			// unlisted state leave the result false.
			case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				Log.d("SIM_STATE_NETWORK_LOCKED");
				result = true;
				break;
			case TelephonyManager.SIM_STATE_PIN_REQUIRED:
				Log.d("SIM_STATE_PIN_REQUIRED");
				break;
			case TelephonyManager.SIM_STATE_PUK_REQUIRED:
				Log.d("SIM_STATE_PUK_REQUIRED");
				break;
			case TelephonyManager.SIM_STATE_READY:
				Log.d("SIM_STATE_READY");
				result = true;
				break;
			case TelephonyManager.SIM_STATE_UNKNOWN:
				Log.d("SIM_STATE_UNKNOWN");
				break;
			}
		}
		return result;
	}
	public static void callPhone(String phone_number,Context ctx){
		if( phone_number != null && phone_number.length() > 0 ){
			// ACTION_DIAL only fills in the dialer and the user still places the call. A null or
			// empty number is only logged.
			Intent callIntent = new Intent(android.content.Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:"+phone_number));
			ctx.startActivity(callIntent);
		}else{
			Log.d("Invalid phone number");
		}
	}
}
