package nl.torbevel.snotes;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * This class is used to make sure that new theming is applied to all PreferenceActivity that
 * extend this class
 */
public class BasePreferenceActivity extends PreferenceActivity {

    /**
     * Separate cache from BaseActivity.prefs; it is filled by the first preference screen created.
     */
    static SharedPreferences prefs = null;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        // apply defined style to preference screen, must be set before onCreate  is called
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // An unknown or missing theme name skips all branches, leaving the activity's declared
        // theme in place.
        String thema = prefs.getString("theme","hop");

        if (thema.equals("AppTheme")) {
            super.setTheme(R.style.AppTheme);
        } else if (thema.equals("DarkTheme")) {
            super.setTheme(R.style.DarkTheme);
        } else if (thema.equals("HansTheme")) {
                super.setTheme(R.style.ClassicTheme);
        }

        super.onCreate(savedInstanceState);
    }
}
