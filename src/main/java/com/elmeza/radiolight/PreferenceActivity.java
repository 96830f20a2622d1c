package com.elmeza.radiolight;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * The Options screen: what the app is, and links to its home page and its store page.
 */
public class PreferenceActivity extends SherlockPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        screen.addPreference(entry("Powered by", Constants.POWERED_BY, null));
        screen.addPreference(entry("Copyright", Constants.COPYRIGHT, null));
        screen.addPreference(entry("Home page", Constants.HOME_PAGE, Constants.HOME_PAGE));
        screen.addPreference(entry("Rate this app", "Open the app's store page", Constants.PLAYSTORE_URI));
        setPreferenceScreen(screen);
    }

    // An entry with a URI opens it when tapped.
    private Preference entry(String title, String summary, String uri) {
        Preference preference = new Preference(this);
        preference.setTitle(title);
        preference.setSummary(summary);
        if (uri != null) {
            preference.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        }
        return preference;
    }
}
