/*
 * Turns a server error code into a localized message from the app's string resources, matching
 * codes without regard to case.
 */
package com.raldanex.driver.server;

import android.content.Context;

import com.raldanex.driver.R;

public class ServerErrorsManager {
	public static String getServerError(Context context, String code){
		if(code.equalsIgnoreCase("S03")){
			return context.getString(R.string.USER_BANNED);
		}
		if(code.equalsIgnoreCase("S05")){
			return context.getString(R.string.USER_NOT_ACTIVATED);
		}
		if(code.equalsIgnoreCase("L02")){
			return context.getString(R.string.EMPTY_FIELD);
		}
		if(code.equalsIgnoreCase("L03")){
			return context.getString(R.string.EMAIL_ALREADY_USED);
		}
		if(code.equalsIgnoreCase("L04")){
			return context.getString(R.string.EMAIL_NOT_FORMATED);
		}
		if(code.equalsIgnoreCase("L05")){
			return context.getString(R.string.PHONE_NUMBER_USED);
		}
		// Unknown codes give null, so callers need their own fallback text.
		return null;
	}

}
