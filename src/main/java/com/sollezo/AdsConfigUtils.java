/*
 * Returns the ads configuration held by an AdsSharedPrefs instance that is newly built from the
 * given activity on each call.
 */
package com.sollezo;

import android.app.Activity;

import com.sollezo.models.AdsVariableMode;
import com.sollezo.utils.AdsSharedPrefs;

public abstract class AdsConfigUtils {
    /**
     * Read the saved ads configuration
     */
    public static AdsVariableMode readAdsConfig(Activity activity){
        AdsSharedPrefs prefs = new AdsSharedPrefs(activity);

        return prefs.getAdsConfig();
    }
}
