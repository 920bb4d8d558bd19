/*
 * fresh resets the static Globals and the base activities' preference fields, and registers enough
 * free space on /data and external storage. The other helpers drive screens by taking the intent
 * an activity started and building the activity it names, asserting the class at each step. Tests
 * call fresh, then install, then logon with the LogonActivity that install returns. writeNotes
 * uses Globals.databaseName as it stands, so tests call it after install.
 */
package nl.torbevel.snotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;

/**
 * Test helper: clears the static state that outlives a test's Application, gives the host a disk,
 * and walks the app's own screens from its launcher activity.
 */
class AppRun {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Static fields outlive the Application that Robolectric replaces for each test, so each test
     * calls this first to avoid inheriting a previous test's state.
     */
    static void fresh() {
        Globals.password = new Password();
        Globals.noteList = new ArrayList<Globals.Notes>();
        Globals.attempts = 0;
        Globals.timeLocked = 0;
        Globals.hint = null;
        Globals.databaseName = null;
        Globals.fingerprint = false;
        Globals.selectedFile = null;
        Globals.resetFont = false;
        Globals.fontSize = 15;
        Globals.sortType = Globals.CHANGED;
        Globals.sortOrderChanged = Globals.sortOrderName = Globals.sortOrderCreate = Globals.ASCENDING;
        BaseActivity.prefs = null;
        BasePreferenceActivity.prefs = null;
        // Free space is declared here; a test lowers /data to 100 blocks to make a restore fail
        // for lack of storage.
        ShadowStatFs.registerStats("/data", 100000, 100000, 100000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    static EulaActivity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // Confirms that the manifest's launcher is EulaActivity before building it with the same
        // intent.
        assertEquals(EulaActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(EulaActivity.class, intent).setup().get();
    }

    /** The activity that {@code from} started last, created and resumed. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // The shadow removes the intent it returns, so a second call on the same activity gives
        // the activity it started after that one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A fresh install: licence, Accept, new password. Returns the logon screen. */
    static LogonActivity install(String password) {
        EulaActivity eula = launch();
        // Accepting starts LogonActivity. With no notebook yet, the logon screen starts
        // PasswordActivity with "isNew" set, as asserted below.
        eula.accept.performClick();
        LogonActivity logon = next(eula, LogonActivity.class);
        PasswordActivity newPassword = next(logon, PasswordActivity.class);
        assertTrue(newPassword.getIntent().getBooleanExtra("isNew", false));
        newPassword.password1.setText(password);
        newPassword.password2.setText(password);
        newPassword.hint.setText("my hint");
        // Runs PasswordActivity.save; isFinishing afterwards means every check passed and the
        // notebook was written.
        shadowOf(newPassword).clickMenuItem(R.id.menuSave);
        assertTrue(newPassword.isFinishing());
        // The logon screen is still alive, so logon() can type into it.
        return logon;
    }

    static NoteListActivity logon(LogonActivity logon, String password) {
        logon.password.setText(password);
        logon.open.performClick();
        return next(logon, NoteListActivity.class);
    }

    /** Writes the notes into the open notebook, as the app writes it. */
    static void writeNotes(String... titles) {
        for (int i = 0; i < titles.length; i++) {
            Globals.Notes note = new Globals.Notes();
            note.title = titles[i];
            note.text = "text of " + titles[i];
            // Dates fall with position. For ("first", "second"), first gets 2000 and second 1000,
            // so an ascending sort by change date shows "second" first.
            note.createDate = note.changeDate = String.valueOf(1000 * (titles.length - i));
            note.typeFace = Globals.MONOSPACE;
            note.fontSize = "15";
            note.extra = note.reserved1 = note.reserved2 = "";
            Globals.noteList.add(note);
        }
        // Stores the list in the notebook file, so a later logon reads these notes.
        assertTrue(FileIO.write(app(), Globals.databaseName));
    }
}
