/*
 * Shows the preferences from R.xml.preferences and, while the screen is in the foreground, listens
 * for preference changes. A change to "lang" reapplies the app's language and recreates the screen
 * so its texts reload.
 */
package com.fentenix.fiboforexdrive;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fentenix.fiboforexdrive.helpers.AppUtils;

/**
 * The app's settings: language ("lang") and push notifications ("is_notifications").
 */
public class SettingsActivity extends DelegatePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_activity_settings);

        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered here and removed in onPause, so changes are heard only while this screen is
        // visible.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        if ("lang".equals(key))
        {
            // "default" returns to the device's own language.
            AppApplication.applyLanguage(getApplicationContext());
            // recreate rebuilds this activity, so its title and preference texts come back in the
            // new language.
            recreate();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        AppUtils.overrideSlideAnimation(this);
    }
}
