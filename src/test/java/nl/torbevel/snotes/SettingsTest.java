/*
 * Opens the settings from the note list and changes the theme and the attempt limit through their
 * ListPreferences. An activity takes its theme when it is created, so only activities built after
 * a change show it. Launching again copies the saved values into BaseActivity and Globals. The
 * colour checks read the theme's theme_dependent_RED attribute.
 */
package nl.torbevel.snotes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.ListPreference;
import android.util.TypedValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        AppRun.fresh();
    }

    private static int red(Activity activity) {
        TypedValue value = new TypedValue();
        // The final true resolves references, so value.data holds the ARGB colour itself.
        activity.getTheme().resolveAttribute(R.attr.theme_dependent_RED, value, true);
        return value.data;
    }

    /**
     * ListPreference.setValue saves to SharedPreferences without calling the change listener, so
     * any effect must come from the app reading the preference later.
     */
    @SuppressWarnings("deprecation")
    private static void choose(SettingsActivity settings, String key, String value) {
        ((ListPreference) settings.findPreference(key)).setValue(value);
    }

    @Test
    public void settingsFromTheNoteListChangeThemeAndLockForTheNextScreenAndStart() {
        NoteListActivity list = AppRun.logon(AppRun.install("secret12"), "secret12");
        int lightRed = red(list);
        shadowOf(list).clickMenuItem(R.id.menuSettings);
        SettingsActivity settings = AppRun.next(list, SettingsActivity.class);
        assertEquals(9, settings.getListView().getAdapter().getCount());

        choose(settings, "theme", "DarkTheme");
        choose(settings, "maxPasswords", "3");
        SettingsActivity darkSettings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A SettingsActivity built after the change takes the dark red, while the note list keeps
        // the red it started with.
        assertEquals(0xFFEF9A9A, red(darkSettings));

        LogonActivity logon = AppRun.next(AppRun.launch(), LogonActivity.class);
        assertEquals(R.style.DarkTheme, BaseActivity.getCurrentTheme());
        assertEquals(0xFFEF9A9A, Globals.themeDependentRed);
        // The saved "3" is turned into the int 3 at launch.
        assertEquals(3, Globals.maxPasswords);

        choose(darkSettings, "theme", "HansTheme");
        NoteListActivity classic = AppRun.logon(logon, "secret12");
        assertEquals(R.style.ClassicTheme, BaseActivity.getCurrentTheme());
        // The "HansTheme" value gives ClassicTheme, and the note list reached by logon already
        // uses it without a new launch.
        assertEquals(0xFFB71C1C, red(classic));
        assertEquals(0xFFC62828, lightRed);
    }
}
