package nl.torbevel.snotes;

import android.os.Bundle;

/**
 * The settings of res/xml/preferences.xml. EulaActivity loads them at the next start; the theme
 * applies to the next screen that opens.
 */
public class SettingsActivity extends BasePreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
