package com.belvidex.FitnessFactory.library;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings kept in the app preferences. Changes are held until savePreferences.
 */
public class PreferencesHelper {

    private static final String KEY_AUTOMATIC_LOGIN = "automaticLogin";

    private final SharedPreferences prefs;
    private boolean boolAutomaticLogin;

    public PreferencesHelper(Context context) {
        prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        boolAutomaticLogin = prefs.getBoolean(KEY_AUTOMATIC_LOGIN, true);
    }

    /** Whether a stored user signs in automatically when the app starts (default true). */
    public boolean getBoolAutomaticLogin() {
        return boolAutomaticLogin;
    }

    public void setBoolAutomaticLogin(boolean boolAutomaticLogin) {
        this.boolAutomaticLogin = boolAutomaticLogin;
    }

    public void savePreferences() {
        prefs.edit().putBoolean(KEY_AUTOMATIC_LOGIN, boolAutomaticLogin).apply();
    }
}
