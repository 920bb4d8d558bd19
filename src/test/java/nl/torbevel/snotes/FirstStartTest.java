/*
 * Checks the app's first launches through AppRun: the licence screen with its decline path, the
 * accept-then-new-password path, the new-version notice, and the password screen's three refusals.
 * Whether the licence or the new-version screen appears depends on the "versionKey" entry in the
 * default SharedPreferences. Whether a notebook exists is checked through FileIO.isNew.
 */
package nl.torbevel.snotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Before
    public void setUp() {
        // Runs before every test; the tests below expect no notebook to exist at their start, as
        // the last test's final assertion shows.
        AppRun.fresh();
    }

    /**
     * This is the same store the app writes to, since the tests find the app's
     * "keygenIterationsInt" and "versionKey" entries in it.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppRun.app());
    }

    @Test
    public void launcherShowsLicenceAndDeclineCloses() {
        EulaActivity eula = AppRun.launch();
        assertEquals(eula.getString(R.string.eulaTitle), eula.title.getText().toString());
        assertEquals(View.VISIBLE, eula.decline.getVisibility());
        // The iteration setting is already stored at launch, before the user accepts or declines.
        assertTrue(prefs().contains("keygenIterationsInt"));

        eula.decline.performClick();
        assertTrue(eula.isFinishing());
        // With no versionKey stored, the next launch shows the licence again, as it does at the
        // start of the last test.
        assertFalse(prefs().contains("versionKey"));
        assertNull(shadowOf(eula).getNextStartedActivity());
    }

    @Test
    public void acceptThenNewPasswordThenLogonAndSecondStartGoesToLogon() {
        LogonActivity logon = AppRun.install("secret12");
        String stored = prefs().getString("versionKey", null);
        // Installing has written the notebook file, so the app no longer counts as new.
        assertFalse(FileIO.isNew(AppRun.app()));

        AppRun.logon(logon, "secret12");

        EulaActivity again = AppRun.launch();
        // The key saved on accepting matches the one the activity compares against, so this launch
        // skips the licence and goes straight to LogonActivity.
        assertEquals(again.versionKey, stored);
        AppRun.next(again, LogonActivity.class);
    }

    @Test
    public void otherVersionShowsNewVersionWithOneOkButton() {
        AppRun.install("secret12");
        // Any value other than the current key behaves like an older install, which switches the
        // screen to the new-version notice.
        prefs().edit().putString("versionKey", "0").apply();

        EulaActivity eula = AppRun.launch();
        assertEquals(eula.getString(R.string.newVersion), eula.title.getText().toString());
        assertEquals(View.GONE, eula.decline.getVisibility());
        assertEquals("Ok", eula.accept.getText().toString());
        // Nothing is started until Ok is pressed.
        assertNull(shadowOf(eula).getNextStartedActivity());

        eula.accept.performClick();
        // Ok stores the current key, so the next launch goes to logon as in the test above.
        assertEquals(eula.versionKey, prefs().getString("versionKey", null));
        AppRun.next(eula, LogonActivity.class);
    }

    @Test
    public void emptyUnequalOrWeakPasswordsCreateNoNotebook() {
        EulaActivity eula = AppRun.launch();
        eula.accept.performClick();
        // On a fresh start, accepting leads to LogonActivity, which hands straight on to
        // PasswordActivity because no notebook exists yet.
        PasswordActivity newPassword = AppRun.next(AppRun.next(eula, LogonActivity.class), PasswordActivity.class);

        shadowOf(newPassword).clickMenuItem(R.id.menuSave);
        assertEquals(newPassword.getString(R.string.enterPassword), newPassword.password1.getError().toString());

        newPassword.password1.setText("secret12");
        newPassword.password2.setText("secret13");
        shadowOf(newPassword).clickMenuItem(R.id.menuSave);
        assertEquals(newPassword.getString(R.string.passwordsDiffer), newPassword.password2.getError().toString());

        // Six lower-case letters, rated VERY_WEAK in RulesTest like "abcdef", so they fail even
        // though both fields match.
        newPassword.password1.setText("secret");
        newPassword.password2.setText("secret");
        shadowOf(newPassword).clickMenuItem(R.id.menuSave);
        assertEquals(newPassword.getString(R.string.passwordTooWeak), newPassword.password1.getError().toString());

        // None of the three attempts closes the screen or creates the notebook file.
        assertFalse(newPassword.isFinishing());
        assertTrue(FileIO.isNew(AppRun.app()));
    }
}
