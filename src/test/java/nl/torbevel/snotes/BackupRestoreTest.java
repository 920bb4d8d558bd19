/*
 * End-to-end tests of backup and restore, driven through the note list menu and ImportActivity.
 * Each test starts from a fresh install with password "secret12" and two notes, logged on to the
 * note list. backup fills in the password dialog and checks that the zip file appears. restore
 * selects a file by name, types a password, saves, and polls the main looper until the importer
 * finishes. assertListShows re-runs onResume so the note list is rebuilt from Globals.noteList
 * before it is compared. The tests cover a round trip, a wrong password, a tampered data file, a
 * full disk, folder navigation, and the legacy backup format with a font reset.
 */
package nl.torbevel.snotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    /**
     * Backups are written to, and restores start from, the root of external storage.
     */
    private final File storage = Environment.getExternalStorageDirectory();
    private NoteListActivity list;

    @Before
    public void setUp() {
        AppRun.fresh();
        // The notebook password and the backup passwords differ, so each restore depends on the
        // backup's own password.
        LogonActivity logon = AppRun.install("secret12");
        AppRun.writeNotes("first", "second");
        list = AppRun.logon(logon, "secret12");
    }

    private File backup(String password) {
        shadowOf(list).clickMenuItem(R.id.menuBackup);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // AppCompat places the view passed to setView inside its custom frame, so child 0 is the
        // password field.
        ViewGroup custom = (ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the click queued on the main looper before the file is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The export writes databaseName plus ZIP_EXTENSION, so this expects the database name
        // after install to be SAFENOTES_FREE.
        File file = new File(storage, Globals.SAFENOTES_FREE + Globals.ZIP_EXTENSION);
        // On failure, the assertion message is the latest toast, which carries the export's
        // reason.
        assertTrue(ShadowToast.getTextOfLatestToast(), file.exists());
        return file;
    }

    private ImportActivity openRestore() {
        shadowOf(list).clickMenuItem(R.id.menuRestore);
        ImportActivity importer = AppRun.next(list, ImportActivity.class);
        // The path field shows the "folder" extra that the note list passed.
        assertEquals(storage.getPath(), importer.restorePath.getText().toString());
        return importer;
    }

    /** Picks the file, types the password, saves and waits for the end. */
    private void restore(ImportActivity importer, String fileName, String password) throws Exception {
        int position = 0;
        while (!importer.allFiles[position].getName().equals(fileName)) position++;
        importer.fileList.performItemClick(null, position, position);
        // A fresh view is built with no convertView; it is checked because the click made this
        // file Globals.selectedFile.
        assertTrue(((CheckedTextView) importer.mAdapter.getView(position, null, importer.fileList)).isChecked());
        // Save stays disabled until a password is typed, and typing turns it on.
        assertFalse(importer.enableSave);
        importer.password.setText(password);
        assertTrue(importer.enableSave);
        shadowOf(importer).clickMenuItem(R.id.menuSave);
        // The restore finishes on its own schedule, so this waits up to 600 times 50 ms, about 30
        // seconds, idling the main looper each round so its results are delivered.
        for (int wait = 0; wait < 600 && !importer.isFinishing(); wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(importer.isFinishing());
    }

    private void assertListShows(String... titles) {
        // onResume sorts Globals.noteList and builds a new adapter from it, so the check sees what
        // a returning user would see.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        assertEquals(titles.length, list.noteList.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], list.noteList.getAdapter().getItem(i));
    }

    @Test
    public void backupFromTheMenuRestoresTheSameNotes() throws Exception {
        backup("backup12");
        Globals.noteList.clear();
        // An empty notebook is saved, so only the restore can bring the two notes back.
        assertTrue(FileIO.write(list, Globals.databaseName));

        // the font reset is chosen, then unchosen again
        ImportActivity importer = openRestore();
        // Checking the box opens the font dialog and OK closes it. Unchecking then means no reset,
        // so the stored font size "15" must survive.
        importer.resetFonts.setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        importer.resetFonts.setChecked(false);
        restore(importer, Globals.SAFENOTES_FREE + Globals.ZIP_EXTENSION, "backup12");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(list.getString(R.string.restoreMade)));
        // The order comes from the sort: second has change date 1000 and first has 2000.
        assertListShows("second", "first");
        assertEquals("15", Globals.noteList.get(0).fontSize);

        Globals.noteList.clear();
        // Reading the file back shows that the restore wrote the notebook, not only the list in
        // memory.
        assertTrue(FileIO.read(list, Globals.databaseName));
        assertEquals(2, Globals.noteList.size());
    }

    @Test
    public void wrongPasswordAndChangedFileAreRefused() throws Exception {
        File file = backup("backup12");

        restore(openRestore(), file.getName(), "backup13");
        // A wrong password ends with a toast beginning with noRestoreMade.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(list.getString(R.string.noRestoreMade)));

        File unpacked = new File(storage, "unpacked");
        unpacked.mkdir();
        Zip.unzipFiles(file.getPath(), unpacked.getPath());
        // One byte is appended to the unpacked data file, and the archive is rebuilt with the old
        // hash file. The data then no longer matches its stored hash, so the restore must report
        // errorChecksum.
        RandomAccessFile data = new RandomAccessFile(new File(unpacked, Globals.DATA_FILENAME), "rw");
        data.seek(data.length());
        data.write('x');
        data.close();
        Zip.zipFiles(unpacked + "/" + Globals.DATA_FILENAME, unpacked + "/" + Globals.SHA1_FILENAME, file.getPath());

        restore(openRestore(), file.getName(), "backup12");
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(list.getString(R.string.errorChecksum)));
        // A refused restore leaves the notes as they were.
        assertListShows("second", "first");

        // a sound backup whose notes cannot be written for lack of storage
        backup("backup12");
        // Only 100 blocks on /data, so the restored notebook cannot be written and the toast ends
        // with noStorage.
        ShadowStatFs.registerStats("/data", 100, 100, 100);
        restore(openRestore(), file.getName(), "backup12");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(list.getString(R.string.noRestoreMade)));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(list.getString(R.string.noStorage)));
    }

    @Test
    public void foldersOpenTwoDotsGoesUpAndHiddenFilesAreLeftOut() throws Exception {
        new File(storage, "old").mkdir();
        new File(storage, ".hidden.snb").createNewFile();
        ImportActivity importer = openRestore();
        // FilelistAdapter stops counting at the first null slot. The count is one less than
        // allFiles.length, and the hidden file is not among the shown entries.
        assertEquals(importer.allFiles.length - 1, importer.fileList.getAdapter().getCount());
        // Position 1 is the new folder, with the slash FilelistAdapter adds to directories.
        assertEquals("old/", ((CheckedTextView) importer.mAdapter.getView(1, null, importer.fileList)).getText().toString());

        // Opening a folder starts a new ImportActivity for that folder instead of changing this
        // one.
        importer.fileList.performItemClick(null, 1, 1);
        ImportActivity inner = AppRun.next(importer, ImportActivity.class);
        assertEquals(storage + "/old", inner.restorePath.getText().toString());
        // Position 0 of the inner list leads back up to the parent folder.
        inner.fileList.performItemClick(null, 0, 0);
        assertEquals(storage.getPath(), AppRun.next(inner, ImportActivity.class).restorePath.getText().toString());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void legacyBackupRestoresWithTheChosenFontSize() throws Exception {
        // The legacy backup is built by hand. The text's encrypted length is written as a string
        // before its raw bytes, and the note's remaining fields are each encrypted and written
        // with writeUTF.
        String data = storage + "/" + Globals.DATA_LEGACY_FILENAME;
        String hash = storage + "/" + Globals.SHA1_LEGACY_FILENAME;
        // a legacy backup in the order importLegacy reads it
        DataOutputStream out = new DataOutputStream(new FileOutputStream(data));
        out.writeUTF("1.0");
        out.writeUTF("128");
        Crypto.openEncrypt("legacy12", 128, out, Globals.ITERATIONS_LEGACY_EXTERN);
        out.writeUTF(Crypto.encrypt("challenge"));
        out.writeUTF(Crypto.encrypt("paid"));
        out.writeUTF(Crypto.encrypt("0"));
        out.writeUTF("00");
        out.writeUTF("1");
        out.writeUTF(Crypto.encrypt("old note"));
        byte[] text = Crypto.encrypt("old text".getBytes("UTF-8"));
        out.writeUTF(Integer.toString(text.length));
        out.write(text);
        for (String field : new String[]{"100", "", "200", "", "SERIF;12", ""}) out.writeUTF(Crypto.encrypt(field));
        Crypto.closeEncrypt();
        out.close();
        // The data file's SHA-1 is written as lower-case hex, two digits per byte, and stored with
        // writeUTF as the hash file.
        StringBuilder sha1 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA1").digest(java.nio.file.Files.readAllBytes(new File(data).toPath())))
            sha1.append(String.format("%02x", b));
        DataOutputStream hashOut = new DataOutputStream(new FileOutputStream(hash));
        hashOut.writeUTF(sha1.toString());
        hashOut.close();
        Zip.zipFiles(data, hash, storage + "/old.knb");

        ImportActivity importer = openRestore();
        importer.resetFonts.setChecked(true);
        android.app.Dialog fontDialog = ShadowDialog.getLatestDialog();
        // The font dialog opens at 15, the Globals.fontSize that fresh set.
        assertEquals(15, ((SeekBar) fontDialog.findViewById(R.id.fontSize)).getProgress());
        ((SeekBar) fontDialog.findViewById(R.id.fontSize)).setProgress(20);
        fontDialog.findViewById(R.id.buttonOK).performClick();
        // OK sets Globals.resetFont, so the restore overrides the font size stored in the backup.
        assertTrue(Globals.resetFont);

        restore(importer, "old.knb", "legacy12");
        assertListShows("old note");
        assertEquals("old text", Globals.noteList.get(0).text);
        assertEquals("SERIF", Globals.noteList.get(0).typeFace);
        // The font size stored in the backup ("SERIF;12") is replaced by the chosen 20, saved as
        // "20.0"; the typeface from the backup is kept.
        assertEquals("20.0", Globals.noteList.get(0).fontSize);
    }
}
