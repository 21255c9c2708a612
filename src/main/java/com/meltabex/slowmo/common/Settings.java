/*
 * Stores an "applyCounter" count in the default shared preferences, read with a default of 0 and
 * written asynchronously through apply().
 */
package com.meltabex.slowmo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings{
	private SharedPreferences sharedPref; 

	public Settings(Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public int getApplyCounter() {
		return sharedPref.getInt("applyCounter", 0);
	}
	
	public void setApplyCounter(int applyCounter) {
		sharedPref.edit().putInt("applyCounter", applyCounter).apply();
	}
	
}
