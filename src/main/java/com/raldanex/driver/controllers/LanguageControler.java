/*
 * Applies the language code saved in the "CommonPrefs" preferences to the app's default locale and
 * resource configuration: setLanguage reads the stored value, and when one exists, changeLang
 * saves it again and updates the resources.
 */
package com.raldanex.driver.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

public class LanguageControler {

	/**
	 * Does nothing when no language was ever saved, because the preference lookup falls back to an
	 * empty string.
	 */
	public static void setLanguage(Context ctx){
		String lang = getSavedCurrentLanguage(ctx);
		if(lang.length()!=0)
			changeLang(lang,ctx);
	}

	private static void changeLang(String lang, Context ctx) {
		if (lang.equalsIgnoreCase(""))
			return;
		Locale myLocale = new Locale(lang);
		saveLanguageLocale(lang,ctx);
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());
	}

	private static void saveLanguageLocale(String lang,Context ctx){
		String langPref = "Language";
		SharedPreferences prefs = ctx.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(langPref, lang);
		editor.commit();
	}

	private static String getSavedCurrentLanguage(Context ctx){
		String langPref = "Language";
		return ctx.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).getString(langPref, "");
	}

}
