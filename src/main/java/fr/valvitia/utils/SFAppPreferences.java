/*
 * Wraps one private SharedPreferences file opened through the application context, so an instance
 * holds no activity. language and saveLanguage are the same get/save pair applied to a fixed key,
 * and SFWebServices reads the access token through getVariable.
 */
package fr.valvitia.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings kept in the app's SharedPreferences; saving null removes the key.
 */
public class SFAppPreferences {

    private static final String PREFS_NAME = "fr.valvitia.preferences";
    private static final String KEY_LANGUAGE = "language";

    private final SharedPreferences prefs;

    public SFAppPreferences(Context context)
    {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getVariable(String key)
    {
        return prefs.getString(key, null);
    }

    public void saveVariable(String key, String value)
    {
        if (value == null)
        {
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so a following getVariable already sees the change.
            prefs.edit().remove(key).apply();
        }
        else
        {
            prefs.edit().putString(key, value).apply();
        }
    }

    public String language()
    {
        return getVariable(KEY_LANGUAGE);
    }

    public void saveLanguage(String language)
    {
        saveVariable(KEY_LANGUAGE, language);
    }
}
