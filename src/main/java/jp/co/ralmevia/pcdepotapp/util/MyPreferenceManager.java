/*
 * Reads and writes boolean, long, String and int values in one private SharedPreferences file
 * named by PREF_NAME. The single instance holds no state of its own; every call fetches the
 * preferences from the given Context, and setValue is overloaded by value type and commits
 * synchronously.
 */
package jp.co.ralmevia.pcdepotapp.util;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreferenceManager {

	private static final MyPreferenceManager instance = new MyPreferenceManager();
	private static final String PREF_NAME = "PREFERENCE_RCE";

	private MyPreferenceManager() {

	}

	public static MyPreferenceManager getInstance() {
		return instance;
	}

	/**
	 * Defaults to false when the key is absent.
	 */
	public boolean getBooleanValue(Context context, String key) {
		return getBooleanValue(context, key, false);
	}

	/**
	 * Reading a key stored under another type makes SharedPreferences throw ClassCastException, so
	 * each key must keep one type.
	 */
	public boolean getBooleanValue(Context context, String key, boolean defaultValue) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return pref.getBoolean(key, defaultValue);
	}

	public void setValue(Context context, String key, boolean value) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// commit writes to disk before returning; its success flag is not checked.
		pref.edit().putBoolean(key, value).commit();
	}

	/**
	 * Defaults to 0 when the key is absent.
	 */
	public long getLongValue(Context context, String key) {
		return getLongValue(context, key, 0L);
	}

	public long getLongValue(Context context, String key, long defaultValue) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return pref.getLong(key, defaultValue);
	}

	public void setValue(Context context, String key, long value) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		pref.edit().putLong(key, value).commit();
	}

	/**
	 * Defaults to null when the key is absent.
	 */
	public String getStringValue(Context context, String key) {
		return getStringValue(context, key, null);
	}

	public String getStringValue(Context context, String key, String defaultValue) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return pref.getString(key, defaultValue);
	}

	public void setValue(Context context, String key, String value) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		pref.edit().putString(key, value).commit();
	}

	/**
	 * Defaults to 0 when the key is absent.
	 */
	public int getIntValue(Context context, String key){
		return getIntValue(context, key, 0);
    }
    
    public int getIntValue(Context context, String key, int defaultValue){
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getInt(key, defaultValue);
    }
    
    public void setValue(Context context, String key, int value){
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        pref.edit().putInt(key, value).commit();
    }
}
