/*
 * Stores whether the paid version is unlocked as a boolean in the app's private SharedPreferences
 * file, named after the package. Callers normally share one lazily created instance.
 */
package com.belvato.waveform.Models;

import android.content.Context;
import android.content.SharedPreferences;

public class AdsSettingManager {
    private static AdsSettingManager singleton;

    private final SharedPreferences sharedPreferences;
    public static AdsSettingManager getInstance(Context context){
        if (singleton == null){
            singleton = new AdsSettingManager(context);
        }
        return singleton;
    }
    /**
     * Public, so extra instances can exist, but each one reads the same package-named preferences
     * file.
     */
    public AdsSettingManager (Context context){
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public void setPaidVersion (boolean flag){
        // apply updates the in-memory value at once and writes to disk in the background.
        sharedPreferences.edit().putBoolean(Constants.PAID_VERSION, flag).apply();
    }

    public boolean getPaidVersion (){
        // Returns false until setPaidVersion has stored a value.
        return sharedPreferences.getBoolean(Constants.PAID_VERSION, false);
    }


}
