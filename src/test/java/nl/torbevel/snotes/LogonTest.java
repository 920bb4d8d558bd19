/*
 * Drives LogonActivity on a notebook that AppRun.install created with the password "secret12". It
 * covers the note list shown after a right password, the countdown of wrong attempts and the lock
 * that follows, and how the lock is kept in the Globals.CHECKLOCK file and ends after the unlock
 * time. It also covers the notebook field that picks another notebook file. Limits come from
 * Globals fields or from preferences, and the app reads the preferences again at each launch.
 */
package nl.torbevel.snotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LogonTest {

    @Before
    public void setUp() {
        AppRun.fresh();
    }

    /**
     * The status, hint and open views are all read through this cast, so each must be a TextView
     * (a Button is one).
     */
    private static String text(View view) {
        return ((android.widget.TextView) view).getText().toString();
    }

    @Test
    public void rightPasswordOpensNoteListSortedByName() {
        LogonActivity logon = AppRun.install("secret12");
        Globals.sortType = Globals.NAME;
        AppRun.writeNotes("b", "C", "a");
        // Emptying the in-memory list means the titles shown after logon must come from reading
        // the notebook file.
        Globals.noteList.clear();

        NoteListActivity list = AppRun.logon(logon, "secret12");
        ListAdapter titles = list.noteList.getAdapter();
        assertEquals(3, titles.getCount());
        // "C" sorts after "b", so the name order ignores case; plain String.compareTo would put
        // "C" first, since 'C' is 67 and 'a' is 97.
        assertEquals("a", titles.getItem(0));
        assertEquals("b", titles.getItem(1));
        assertEquals("C", titles.getItem(2));
    }

    @Test
    public void wrongPasswordsCountDownShowTheHintThenLockAndResetDeletesTheNotebook() {
        LogonActivity logon = AppRun.install("secret12");
        Globals.maxPasswords = 3;
        // With autoUnlock at 0, the lock ends in a reset button instead of the close button seen
        // in the next test.
        Globals.autoUnlock = 0;

        logon.open.performClick();
        // An empty password is refused without using up an attempt. Trace with 3 allowed: the
        // first wrong password leaves 2, the second leaves 1, and the third locks.
        assertEquals(logon.getString(R.string.enterPassword), logon.password.getError().toString());

        logon.password.setText("wrong");
        logon.open.performClick();
        assertTrue(text(logon.status).contains("(2 attempts left)."));
        // The hint stays hidden until only one attempt is left.
        assertEquals("", text(logon.hint));

        logon.password.setText("wrong");
        logon.open.performClick();
        assertTrue(text(logon.status).contains(logon.getString(R.string.lastAttempt)));
        assertTrue(text(logon.status).contains("(1 attempt left)."));
        assertTrue(text(logon.hint).endsWith("my hint"));

        logon.password.setText("wrong");
        logon.open.performClick();
        assertTrue(text(logon.status).startsWith(logon.getString(R.string.notesLocked)));
        assertEquals(logon.getString(R.string.resetNotes), text(logon.open));

        // On a locked notebook, the open button is now the reset button. It deletes the notebook,
        // so isNew turns true, and it closes the screen without starting another.
        logon.open.performClick();
        assertTrue(logon.isFinishing());
        assertTrue(FileIO.isNew(AppRun.app()));
        assertNull(shadowOf(logon).getNextStartedActivity());
    }

    @Test
    public void lockWithAutoUnlockClosesAndEndsAfterItsMinutes() throws Exception {
        AppRun.install("secret12");
        // Stored as a string like a list preference; the next launch picks it up, so a single
        // wrong password locks.
        PreferenceManager.getDefaultSharedPreferences(AppRun.app()).edit().putString("maxPasswords", "1").apply();
        LogonActivity logon = AppRun.next(AppRun.launch(), LogonActivity.class);

        logon.password.setText("wrong");
        logon.open.performClick();
        assertEquals(logon.getString(R.string.closeNotes), text(logon.open));

        // While locked, a new launch refuses even the right password and starts nothing.
        LogonActivity again = AppRun.next(AppRun.launch(), LogonActivity.class);
        again.password.setText("secret12");
        again.open.performClick();
        assertTrue(text(again.status).startsWith(logon.getString(R.string.notesLocked)));
        assertNull(shadowOf(again).getNextStartedActivity());

        // the lock file as FileIO keeps it: attempts, hint, time locked, here two minutes ago
        DataOutputStream lock = new DataOutputStream(AppRun.app().openFileOutput(Globals.CHECKLOCK, Context.MODE_PRIVATE));
        // Each field is written with writeUTF in this order, so whatever reads the file must read
        // three UTF strings back in the same order.
        lock.writeUTF("1");
        lock.writeUTF("my hint");
        lock.writeUTF(Long.toString(System.currentTimeMillis() - 120000));
        lock.close();
        // The lock time is now 120000 ms (2 × 60 × 1000) in the past, and logon goes through, so
        // the unlock time in effect has passed.
        AppRun.logon(AppRun.next(AppRun.launch(), LogonActivity.class), "secret12");
    }

    @Test
    public void notebookNameAtLogonPicksItsFileAndAnUnknownNameIsRefused() {
        AppRun.install("secret12");
        // FileIO.write only succeeds with a password set, as RulesTest shows, and install has set
        // one here.
        assertTrue(FileIO.write(AppRun.app(), Globals.SAFENOTES_PAID + ".work"));
        PreferenceManager.getDefaultSharedPreferences(AppRun.app()).edit().putBoolean("logonNotebooks", true).apply();

        LogonActivity logon = AppRun.next(AppRun.launch(), LogonActivity.class);
        assertEquals(View.VISIBLE, logon.notebook.getVisibility());

        logon.notebook.setText("home");
        logon.password.setText("secret12");
        logon.open.performClick();
        // "home" has no file, so logon stops at the notebook field and starts nothing.
        assertEquals(logon.getString(R.string.validNotebook), logon.notebook.getError().toString());
        assertNull(shadowOf(logon).getNextStartedActivity());

        logon.notebook.setText("work");
        AppRun.logon(logon, "secret12");
        // The typed name is appended after a dot to the base file name.
        assertEquals(Globals.SAFENOTES_PAID + ".work", Globals.databaseName);
    }
}
