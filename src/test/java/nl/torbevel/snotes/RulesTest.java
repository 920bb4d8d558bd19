/*
 * Calls Globals, PasswordActivity, Crypto and FileIO directly, without screens, and checks the
 * results through shared static state. Sorting works on Globals.noteList in place, using
 * Globals.sortType and the sort order for that type. Crypto must be opened before encrypt or
 * decrypt and closed afterwards. FileIO reports why it refused through Globals.logReason.
 */
package nl.torbevel.snotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.security.GeneralSecurityException;

/** The rules the app rests on: sorting, password strength, key sizes and the refusals of FileIO. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() {
        AppRun.fresh();
    }

    /**
     * The titles are joined in list order, so "zxy" means z first, then x, then y.
     */
    private static String titles() {
        StringBuilder order = new StringBuilder();
        for (Globals.Notes note : Globals.noteList) order.append(note.title);
        return order.toString();
    }

    @Test
    public void sortByCreationIsNumericDescendingReversesAndUnknownTypeKeepsOrder() {
        // The creation dates are strings chosen so that text order (1500, 200, 30) differs from
        // numeric order (30, 200, 1500).
        for (String[] note : new String[][]{{"x", "200"}, {"y", "1500"}, {"z", "30"}}) {
            Globals.Notes n = new Globals.Notes();
            n.title = note[0];
            n.createDate = note[1];
            Globals.noteList.add(n);
        }
        Globals.sortType = Globals.CREATE;
        Globals.sortOrderCreate = Globals.ASCENDING;
        Globals.sortList();
        // The ascending numeric order 30, 200, 1500 gives "zxy"; if the dates were compared as
        // text, the order would be "yxz".
        assertEquals("zxy", titles());

        Globals.sortType = Globals.NAME;
        Globals.sortOrderName = Globals.DESCENDING;
        Globals.sortList();
        assertEquals("zyx", titles());

        // A sort type that matches no known type leaves the list exactly as the previous sort left
        // it.
        Globals.sortType = 7;
        Globals.sortList();
        assertEquals("zyx", titles());
    }

    @Test
    public void passwordStrengthRisesWithLengthAndKindsOfCharacters() {
        // "Ab1!x" has all four kinds of character and is still VERY_WEAK at five characters, while
        // "Abcde1!" with the same kinds at seven characters is STRONG, so length limits the
        // rating.
        assertEquals(Globals.VERY_WEAK, PasswordActivity.strength("Ab1!x"));
        assertEquals(Globals.VERY_WEAK, PasswordActivity.strength("abcdef"));
        // Adding a digit to six lower-case letters raises the rating from VERY_WEAK to WEAK.
        assertEquals(Globals.WEAK, PasswordActivity.strength("abcdef1"));
        assertEquals(Globals.STRONG, PasswordActivity.strength("Abcde1!"));
        assertEquals(Globals.VERY_STRONG, PasswordActivity.strength("Abcdefgh1!"));
    }

    @Test
    public void keySizesRoundTripAndOthersAreRefused() throws Exception {
        // Decryption needs the same password, key size and iteration count, plus the header bytes
        // that openEncrypt wrote to the stream.
        for (int keySize : new int[]{192, 256}) {
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            Crypto.openEncrypt("pass", keySize, new DataOutputStream(header), 1000);
            String secret = Crypto.encrypt("note text");
            Crypto.closeEncrypt();
            Crypto.openDecrypt("pass", keySize, new DataInputStream(new ByteArrayInputStream(header.toByteArray())), 1000);
            assertEquals("note text", Crypto.decrypt(secret));
            Crypto.closeDecrypt();
        }
        try {
            // A key size of 100 bits is refused with an unchecked SecurityException.
            Crypto.openEncrypt("pass", 100, new DataOutputStream(new ByteArrayOutputStream()), 1000);
            fail("key size 100 accepted");
        } catch (SecurityException expected) {
        }
        // After closeEncrypt, and after the refused open, encrypting throws, so the closed state
        // is checked on every call.
        try {
            Crypto.encrypt("after close");
            fail("encrypted while closed");
        } catch (GeneralSecurityException expected) {
        }
    }

    @Test
    public void writeAndExportRefuseWithoutPasswordOrStorage() {
        assertFalse(FileIO.write(AppRun.app(), Globals.SAFENOTES_FREE));
        // With no password set, write refuses before touching storage and records this exact
        // reason.
        assertEquals("write: Internal error, no password provided", Globals.logReason);

        Globals.password.setPassword("secret12");
        // Robolectric reports only 100 free blocks under /data, too few for write, which fails
        // with noStorage.
        ShadowStatFs.registerStats("/data", 100, 100, 100);
        assertFalse(FileIO.write(AppRun.app(), Globals.SAFENOTES_FREE));
        assertEquals(AppRun.app().getString(R.string.noStorage), Globals.logReason);

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        // Export checks free space on its target directory the same way, here with key size 128.
        assertFalse(FileIO.export(AppRun.app(), "backup", Environment.getExternalStorageDirectory().getPath(), "b", 128));
        assertEquals(AppRun.app().getString(R.string.noStorage), Globals.logReason);
        // None of the refused writes left a notebook file behind.
        assertFalse(AppRun.app().getFileStreamPath(Globals.SAFENOTES_FREE).exists());
    }
}
