/*
 * Reads the "theme" preference on each create, applies the matching style to subclasses, and keeps
 * it statically for getCurrentTheme.
 */
package nl.torbevel.snotes;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    static String theme;
    static int stijl;
    static SharedPreferences prefs = null;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences handle is fetched once and shared statically by all subclasses.
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(this);

        theme = prefs.getString("theme","hop");

        // An unmatched value, such as the "hop" default, sets no theme and leaves stijl unchanged,
        // 0 before any match.
        if (theme.equals("AppTheme")) {
            stijl = R.style.AppTheme;
            super.setTheme(R.style.AppTheme);
        } else if (theme.equals("DarkTheme")) {
            stijl = R.style.DarkTheme;
            super.setTheme(R.style.DarkTheme);
        }else if (theme.equals("HansTheme")) {
                stijl = R.style.ClassicTheme;
                super.setTheme(R.style.ClassicTheme);
        }
    }
    public static int getCurrentTheme() { return stijl; }
}
