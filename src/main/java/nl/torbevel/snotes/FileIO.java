/*
 * Keeps the notes held in Globals in an encrypted private file and restores them, exports them to
 * zipped backups with a SHA-1 checksum, and imports such backups in the current or legacy format.
 * Crypto holds the key between an open call and its close call: openEncrypt or openDecrypt is
 * bound to the stream, then encrypt or decrypt is called once per field, then closeEncrypt or
 * closeDecrypt. Each writer emits its fields in a fixed order, and the matching reader must
 * consume them in that same order. A lock file shared by read, checkLock and setLock holds the
 * failed-password count, the hint and the lock time.
 */
package nl.torbevel.snotes;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;

public class FileIO {
    final static String LOG_TAG = "safenotes+.FileIO";

    /*
     * Check de invoer
     */
    public static boolean check(Context context, int keyLength) {

        // Tests whether a key can be derived from the current password and the challenge
        // encrypted, by writing to a scratch file in private storage. The key length is fixed at
        // 128 and the internal iteration count is used, as in write. The scratch file is deleted
        // on the success path and in both handlers; on failure logReason is set and false is
        // returned.
        DataOutputStream o = null;
        final String filename = "crypto_check";

        try {
            try {
                o = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));

                // The key opened here stays in Crypto until closeEncrypt, so each exit below
                // closes it before returning.
                Crypto.openEncrypt(Globals.password.getPassword(), 128, o, Globals.keygenIterationsIntern);

                // write the challenge
                final String CrypText = Crypto.encrypt("challenge");
                o.writeUTF(CrypText);
            } catch (IOException e) {
                // problem writing
                Globals.logReason = context.getString(R.string.errorWriteGlobals) + e;
                o.close();
                Log.e(LOG_TAG, "check", e);
                Crypto.closeEncrypt();
                // Removing the scratch file on failure too keeps no partial crypto_check file in
                // the private directory.
                context.deleteFile(filename);
                return false;
            }
            Crypto.closeEncrypt();
            context.deleteFile(filename);
            o.close();
        } catch (Exception e) {
            // any other problem
            Globals.logReason = context.getString(R.string.errorWriteGlobals);
            Log.e(LOG_TAG, "check", e);
            Crypto.closeEncrypt();
            context.deleteFile(filename);
            return false;
        }

        Crypto.closeEncrypt();
        Log.i(LOG_TAG, "check successfull");
        context.deleteFile(filename);

        return true;
    }

    /*
     * Read all data with the current password
     */
    static boolean read(Context context, String inputFilename) {

        // Delegates with the stored password; the three-argument read describes the layout and the
        // attempt counting.
        return read(context, inputFilename, Globals.password.getPassword());
    }

    /*
     * Lees data in globals
     */
    static boolean read(Context context, String inputFilename, String password) {

        // Restores Globals from the private database file. It refuses while the lock is active,
        // then checks the password by decrypting the challenge, then reads the fields in the order
        // write emits them. A failed password check increments Globals.attempts and persists it
        // through setLock, while a full success resets it to 0. Returns true on success, and also
        // when the outer handler catches a FileNotFoundException, which reports newNotes.
        DataInputStream i = null;
        Globals.logReason = context.getString(R.string.success);

        Log.i(LOG_TAG, "read, decrypting data");

        try {

            // checkLock also loads attempts, hint and timeLocked from the lock file, so the
            // counting below starts from the persisted values.
            final boolean locked = checkLock(context);
            if (locked) {
                // free attempts used
                Globals.logReason = context.getString(R.string.notesLocked);
                Log.e(LOG_TAG, "read attempt, notes are locked");
                return false;
            }

            final String challenge;
            try {
                i = new DataInputStream(context.openFileInput(inputFilename));

                final String version = i.readUTF();
                // A version mismatch only sets logReason and logs; reading continues.
                if (!version.equals(Globals.version)) {
                    Globals.logReason = context.getString(R.string.internalError);
                    Log.i(LOG_TAG, "Globals version (" + Globals.version + "} doesn't match with export version (" + version + ")");
                }
                // openDecrypt reads from the same stream, so it must come after the clear version
                // string and before the encrypted challenge.
                Crypto.openDecrypt(password, 128, i, Globals.keygenIterationsIntern);
                // The encrypted challenge is kept in Globals.challenge as well as being decrypted.
                Globals.challenge = i.readUTF();
                challenge = Crypto.decrypt(Globals.challenge);
                // a wrong password that still decrypts is counted like any other
                if (!challenge.equals("challenge")) {
                    throw new InvalidKeyException(context.getString(R.string.invalidPassword));
                }
            } catch (final FileNotFoundException e) {
                Globals.logReason = context.getString(R.string.internalError);
                Log.e(LOG_TAG, "read, can't find database", e);
                return false;
            } catch (final Exception e) {
                i.close();
                Globals.logReason = context.getString(R.string.invalidPassword);
                Log.e(LOG_TAG, "read, decrypt exception", e);
                // Example: with maxPasswords 5 and attempts loaded as 4, this failure makes
                // attempts 5, and 5 - 5 = 0, so timeLocked becomes now. The next read then finds
                // attempts >= maxPasswords in checkLock and refuses until autoUnlock minutes pass.
                // When maxPasswords is 99, timeLocked is set to 0 instead.
                Globals.attempts++;
                if ((Globals.maxPasswords - Globals.attempts) <= 0 && Globals.maxPasswords != 99) {
                    Globals.timeLocked = Calendar.getInstance().getTimeInMillis();
                } else {
                    Globals.timeLocked = 0;
                }
                // Writing the count at once means closing the app does not reset it.
                setLock(context);
                Globals.logReason = context.getString(R.string.invalidPassword);
                return false;
            }

            // From here the password is known to be right. The fields follow write's order: eight
            // reserved strings, installDate, four sort values stored as plain decimal strings, the
            // note count, then the notes.
            String CrypText = i.readUTF();
            Globals.reserved0 = Crypto.decrypt(CrypText);
            Globals.reserved1 = Crypto.decrypt(i.readUTF());
            Globals.reserved2 = Crypto.decrypt(i.readUTF());
            Globals.reserved3 = Crypto.decrypt(i.readUTF());
            Globals.reserved4 = Crypto.decrypt(i.readUTF());
            Globals.reserved5 = Crypto.decrypt(i.readUTF());
            Globals.reserved6 = Crypto.decrypt(i.readUTF());
            Globals.reserved7 = Crypto.decrypt(i.readUTF());
            Globals.installDate = Crypto.decrypt(i.readUTF());
            // Sort values and counts are stored as decimal text, so a damaged value throws
            // NumberFormatException, which the outer handler reports as errorReadGlobals.
            Globals.sortType = Integer.parseInt(i.readUTF());
            Globals.sortOrderName = Integer.parseInt(i.readUTF());
            Globals.sortOrderCreate = Integer.parseInt(i.readUTF());
            Globals.sortOrderChanged = Integer.parseInt(i.readUTF());
            Globals.noteCount = Integer.parseInt(i.readUTF());
            // The list is cleared before any note is read, so an exception inside the loop leaves
            // only the notes read so far in noteList.
            Globals.noteList.clear();
            for (int p = 0; p < Globals.noteCount; p++) {
                final Globals.Notes note = new Globals.Notes();

                note.title = Crypto.decrypt(i.readUTF());

                // Note text is a raw encrypted byte block preceded by its length as a decimal
                // string, unlike the other fields, which are writeUTF strings. readFully waits for
                // exactly len bytes or throws EOFException.
                final int len = Integer.parseInt(i.readUTF());
                final byte[] CryptBin = new byte[len];
                i.readFully(CryptBin, 0, len);
                note.text = new String(Crypto.decrypt(CryptBin), "UTF-8");
                note.createDate = Crypto.decrypt(i.readUTF());
                note.changeDate = Crypto.decrypt(i.readUTF());
                note.typeFace = Crypto.decrypt(i.readUTF());
                note.fontSize = Crypto.decrypt(i.readUTF());
                note.extra = Crypto.decrypt(i.readUTF());
                note.reserved1 = Crypto.decrypt(i.readUTF());
                note.reserved2 = Crypto.decrypt(i.readUTF());

                Globals.noteList.add(note);
            }

            i.close();

        } catch (final FileNotFoundException e) {
            Globals.logReason = context.getString(R.string.newNotes);
            Log.e(LOG_TAG, "read", e);
            return true;
        } catch (final Exception e) {
            // Failures after the challenge has passed, such as a truncated file, leave
            // Globals.attempts and the lock file unchanged.
            Globals.logReason = context.getString(R.string.errorReadGlobals) + e.getMessage();
            Log.e(LOG_TAG, "read", e);
            try {
                if (i != null) i.close();
            } catch (final IOException ce) {
                Log.e(LOG_TAG, "read, close", ce);
            }
            return false;
        }

        // The challenge matched, so the failed-attempt count restarts at 0 and is written to the
        // lock file.
        Globals.attempts = 0;
        setLock(context);

        Log.i(LOG_TAG, "read successfull");

        return true;
    }

    /*
     * Write all application 'state' related stuff
     */
    public static boolean write(Context context, String outputFilename) {

        // Uses the stored password and writes every note in noteList.
        return write(context, outputFilename, Globals.password.getPassword(), false);
    }

    public static boolean write(Context context, String outputFilename, String password, boolean emptyDatabase) {

        // Writes Globals to the private file named outputFilename. It refuses an empty password,
        // and it refuses when free space on /data is below the size estimate plus a margin. With
        // emptyDatabase true, the header and settings are written, but the note count is 0 and no
        // notes follow. On failure it sets logReason and returns false.
        DataOutputStream o = null;
        long calcBytes = 0;
        int noteCount = 0;

        Log.i(LOG_TAG, "writing data");

        if (password.equals("")) {
            Globals.logReason = "write: Internal error, no password provided";
            Log.i(LOG_TAG, "write: Internal error, no password provided");
            return false;
        }

        // Example: a note with a 10-char title and 1000-char text adds 10 + 4000 + 100 = 4110.
        // With the 256-byte header the total is 4366, so the write is refused below 504366 free
        // bytes. Below 1004366 it is flagged lowStorage but still goes ahead.
        for (int i = 0; i < Globals.noteList.size(); i++) {
            calcBytes = calcBytes + Globals.noteList.get(i).title.length();
            calcBytes = calcBytes + (Globals.noteList.get(i).text.length() * 4) + 100; // excessive
        }
        calcBytes = calcBytes + 256; // header
        if (Globals.freeSpace("/data") < calcBytes + 500000) {
            Globals.logReason = context.getString(R.string.noStorage);
            return false;
        }
        if (Globals.freeSpace("/data") < calcBytes + 1000000) {
            Globals.logReason = context.getString(R.string.lowStorage);
        }

        try {
            try {
                // store the current lock state
                setLock(context);
                o = new DataOutputStream(context.openFileOutput(outputFilename, Context.MODE_PRIVATE));
                // The version goes out unencrypted ahead of openEncrypt, because read compares it
                // before opening decryption.
                o.writeUTF(Globals.version);
                if (password.length() == 0) {
                    Crypto.openEncrypt(Globals.password.getPassword(), 128, o, Globals.keygenIterationsIntern);
                } else {
                    Crypto.openEncrypt(password, 128, o, Globals.keygenIterationsIntern);
                }

                // write the challenge
                String CrypText = Crypto.encrypt("challenge");
                o.writeUTF(CrypText);

                CrypText = Crypto.encrypt(Globals.reserved0);
                o.writeUTF(CrypText);

                CrypText = Crypto.encrypt(Globals.reserved1);
                o.writeUTF(CrypText);

                CrypText = Crypto.encrypt(Globals.reserved2);
                o.writeUTF(CrypText);

                CrypText = Crypto.encrypt(Globals.reserved3);
                o.writeUTF(CrypText);

                CrypText = Crypto.encrypt(Globals.reserved4);
                o.writeUTF(CrypText);

                CrypText = Crypto.encrypt(Globals.reserved5);
                o.writeUTF(CrypText);

                CrypText = Crypto.encrypt(Globals.reserved6);
                o.writeUTF(CrypText);

                CrypText = Crypto.encrypt(Globals.reserved7);
                o.writeUTF(CrypText);

                CrypText = Crypto.encrypt(Globals.installDate);
                o.writeUTF(CrypText);
                o.writeUTF(Integer.toString(Globals.sortType));
                o.writeUTF(Integer.toString(Globals.sortOrderName));
                o.writeUTF(Integer.toString(Globals.sortOrderCreate));
                o.writeUTF(Integer.toString(Globals.sortOrderChanged));

                // noteCount sets both the count written to the file and the loop bound, so the two
                // agree.
                if (emptyDatabase == true) {
                    noteCount = 0;
                } else {
                    noteCount = Globals.noteList.size();
                }
                o.writeUTF(Integer.toString(noteCount));

                for (int i = 0; i < noteCount; i++) {
                    CrypText = Crypto.encrypt(Globals.noteList.get(i).title);
                    o.writeUTF(CrypText);

                    final byte[] CryptBin = Crypto.encrypt(Globals.noteList.get(i).text.getBytes());
                    final int len = CryptBin.length;
                    // The written length is that of the ciphertext, because read allocates exactly
                    // that many bytes for readFully.
                    o.writeUTF(Integer.toString(len));
                    o.write(CryptBin);

                    CrypText = Crypto.encrypt(Globals.noteList.get(i).createDate);
                    o.writeUTF(CrypText);

                    CrypText = Crypto.encrypt(Globals.noteList.get(i).changeDate);
                    o.writeUTF(CrypText);

                    CrypText = Crypto.encrypt(Globals.noteList.get(i).typeFace);
                    o.writeUTF(CrypText);

                    CrypText = Crypto.encrypt(Globals.noteList.get(i).fontSize);
                    o.writeUTF(CrypText);

                    CrypText = Crypto.encrypt(Globals.noteList.get(i).extra);
                    o.writeUTF(CrypText);

                    CrypText = Crypto.encrypt(Globals.noteList.get(i).reserved1);
                    o.writeUTF(CrypText);

                    CrypText = Crypto.encrypt(Globals.noteList.get(i).reserved2);
                    o.writeUTF(CrypText);
                }
            } catch (final IOException e) {
                // problem writing
                Globals.logReason = context.getString(R.string.errorWriteGlobals) + e;
                o.close();
                Log.e(LOG_TAG, "write", e);
                Crypto.closeEncrypt();
                return false;
            }

            Crypto.closeEncrypt();

            o.close();
        } catch (final Exception e) {
            // any other problem
            Globals.logReason = context.getString(R.string.errorWriteGlobals);
            Log.e(LOG_TAG, "write", e);
            Crypto.closeEncrypt();
            try {
                if (o != null) o.close();
            } catch (final IOException ce) {
                Log.e(LOG_TAG, "write, close", ce);
            }
            return false;
        }

        Log.i(LOG_TAG, "write successfull");

        Crypto.closeEncrypt();
        return true;

    }

    /*
     * File import export
     */
    public static boolean export(Context context, String filename, String path, String password, int keyLength) {
        // Builds a backup in directory path. It writes an encrypted data file with the given
        // password and key length, then writes the SHA-1 hex of that file to a hash file. It then
        // zips the two into filename plus ZIP_EXTENSION and deletes the loose files. The key uses
        // keygenIterationsExtern rather than the internal count. On failure it sets logReason and
        // returns false.
        DataOutputStream o = null;
        FileOutputStream f = null;
        FileOutputStream s = null;
        String CrypText;
        long calcBytes = 0;

        final String filenameData = path + File.separator + Globals.DATA_FILENAME;
        final String filenameHash = path + File.separator + Globals.SHA1_FILENAME;
        final String filenameBackup = path + File.separator + filename + Globals.ZIP_EXTENSION;
        Log.i(LOG_TAG, "exportDb " + filenameBackup);

        for (int i = 0; i < Globals.noteList.size(); i++) {
            {
                calcBytes = calcBytes + Globals.noteList.get(i).title.length();
                calcBytes = calcBytes + (Globals.noteList.get(i).text.length() * 4) + 100;
            }
        }
        // The estimate is doubled, e.g. the note from write's example gives (4110 + 256) * 2 =
        // 8732 bytes, checked against free space on the external storage root.
        calcBytes = (calcBytes + 256) * 2; // too much
        if (Globals.freeSpace(Environment.getExternalStorageDirectory().getPath()) < calcBytes + 500000) {
            Globals.logReason = context.getString(R.string.noStorage);
            return false;
        }
        if (Globals.freeSpace(Environment.getExternalStorageDirectory().getPath()) < calcBytes + 1000000) {
            Globals.logReason = context.getString(R.string.lowStorage);
        }
        try {
            try {
                f = new FileOutputStream(filenameData);
                o = new DataOutputStream(f);
                o.writeUTF(Globals.version);
                // The key length is stored in clear after the version so importNew can read it
                // before openDecrypt; importNew accepts only 128, 192 or 256.
                o.writeUTF(String.valueOf(keyLength));
                Crypto.openEncrypt(password, keyLength, o, Globals.keygenIterationsExtern);

                // write the challenge
                CrypText = Crypto.encrypt("challenge");
                o.writeUTF(CrypText);

                // Unlike the private file, the backup header holds AppType in place of the eight
                // reserved strings; importNew decrypts it and discards it.
                CrypText = Crypto.encrypt(Globals.AppType);
                o.writeUTF(CrypText);

                CrypText = Crypto.encrypt(Globals.installDate);
                o.writeUTF(CrypText);
                o.writeUTF(Integer.toString(Globals.sortType));
                o.writeUTF(Integer.toString(Globals.sortOrderName));
                o.writeUTF(Integer.toString(Globals.sortOrderCreate));
                o.writeUTF(Integer.toString(Globals.sortOrderChanged));

                o.writeUTF(Integer.toString(Globals.noteList.size()));

                for (int i = 0; i < Globals.noteList.size(); i++) {
                    CrypText = Crypto.encrypt(Globals.noteList.get(i).title);
                    o.writeUTF(CrypText);

                    final byte[] CryptBin = Crypto.encrypt(Globals.noteList.get(i).text.getBytes());
                    o.writeUTF(Integer.toString(CryptBin.length));
                    o.write(CryptBin);

                    CrypText = Crypto.encrypt(Globals.noteList.get(i).createDate);
                    o.writeUTF(CrypText);

                    CrypText = Crypto.encrypt(Globals.noteList.get(i).changeDate);
                    o.writeUTF(CrypText);

                    CrypText = Crypto.encrypt(Globals.noteList.get(i).typeFace);
                    o.writeUTF(CrypText);

                    CrypText = Crypto.encrypt(Globals.noteList.get(i).fontSize);
                    o.writeUTF(CrypText);

                    CrypText = Crypto.encrypt(Globals.noteList.get(i).extra);
                    o.writeUTF(CrypText);

                    CrypText = Crypto.encrypt(Globals.noteList.get(i).reserved1);
                    o.writeUTF(CrypText);

                    CrypText = Crypto.encrypt(Globals.noteList.get(i).reserved2);
                    o.writeUTF(CrypText);
                }
            } catch (final Exception e) {
                Globals.logReason = context.getString(R.string.errorWriteBackup);
                Log.e(LOG_TAG, "exportDb", e);
                o.close();
                f.close();
                // The partial data file is removed so no incomplete data file is left in path.
                new File(filenameData).delete();
                Crypto.closeEncrypt();
                return false;
            }
            Crypto.closeEncrypt();
            o.close();
            f.close();

            try {
                // The hash is computed after the data stream is closed, so it covers every byte
                // written.
                final String backupPw = checkSha1(filenameData);
                s = new FileOutputStream(filenameHash);
                final DataOutputStream op = new DataOutputStream(s);
                op.writeUTF(backupPw);
                op.close();
                s.close();
            } catch (final Exception e1) {
                Globals.logReason = context.getString(R.string.errorWriteChecksum);
                Log.e(LOG_TAG, "exportDb", e1);
                new File(filenameHash).delete();
                new File(filenameData).delete();
                Crypto.closeEncrypt();
                return false;
            }

            try {
                // The data file and hash file go into one archive, which the import methods unzip
                // back into path.
                Zip.zipFiles(filenameData, filenameHash, filenameBackup);
            } catch (final Exception ze) {
                Globals.logReason = context.getString(R.string.errorWriteBackup) + ze;
                ze.printStackTrace();
                Log.e(LOG_TAG, "exportDb", ze);
                new File(filenameHash).delete();
                new File(filenameData).delete();
                Crypto.closeEncrypt();
                return false;
            }

            // remove data and hash
            new File(filenameData).delete();
            new File(filenameHash).delete();

        } catch (final Exception e2) {
            Globals.logReason = context.getString(R.string.errorWriteBackup) + e2;
            Log.e(LOG_TAG, "exportDb", e2);
            new File(filenameData).delete();
            Crypto.closeEncrypt();
            return false;
        }

        Crypto.closeEncrypt();

        Log.i(LOG_TAG, "exportDb successfull");

        return true;
    }

    /*
     * Import data
     */
    @SuppressWarnings("null")
    public static boolean importNew(Context context, String inputFilename, String path, String password) {

        // Restores notes from a backup made by export. It unzips into path, compares the SHA-1 of
        // the extracted data file with the stored hash, and reads the clear version and key
        // length. It then decrypts the challenge and the fields in export's order into Globals. If
        // isNew reports no local database, it returns true at once without touching the backup.
        // Globals.attempts is reset to 0 on success.
        final String filenameData = path + File.separator + Globals.DATA_FILENAME;
        final String filenameHash = path + File.separator + Globals.SHA1_FILENAME;
        final String filenameBackup = path + File.separator + inputFilename + Globals.ZIP_EXTENSION;

        int iterations;

        Log.i(LOG_TAG, "ImportActivity " + inputFilename);

        Globals.logReason = context.getString(R.string.success);

        DataInputStream i = null;

        try {

            final boolean isNew = FileIO.isNew(context);
            if (isNew) {
                return true;
            }

            Zip.unzipFiles(filenameBackup, path);

            try {
                final String backupTestPw = FileIO.checkSha1(filenameData);

                final FileInputStream f = new FileInputStream(filenameHash);
                final DataInputStream p = new DataInputStream(f);
                final String backupPw = p.readUTF();
                p.close();
                f.close();
                // A mismatch means the data file is not the one hashed at export, so nothing is
                // decrypted.
                if (!backupPw.equals(backupTestPw)) {
                    Globals.logReason = context.getString(R.string.errorChecksum);
                    new File(filenameHash).delete();
                    new File(filenameData).delete();
                    Crypto.closeDecrypt();
                    Log.e(LOG_TAG, "activity_import checksum fail");
                    return false;
                }
            } catch (final Exception e1) {
                Globals.logReason = e1.getMessage();
                new File(filenameHash).delete();
                new File(filenameData).delete();
                Crypto.closeDecrypt();
                Log.e(LOG_TAG, "activity_import", e1);
                return false;
            }

            final String challenge;
            try {
                Log.i(LOG_TAG, "Checksum ok, decrypting file...");

                final FileInputStream f = new FileInputStream(filenameData);
                i = new DataInputStream(f);

                final String version = i.readUTF();

                // key derivation iterations, FREE backups use fewer
                iterations = Globals.keygenIterationsExtern;
                if (version.endsWith(Globals.FREE_SUFFIX)) {
                    iterations = Globals.ITERATIONS_FREE_EXTERN;
                }
                final int keyLength = Integer.valueOf(i.readUTF());

                // Any other value, e.g. 64, stops the import before openDecrypt with
                // noValidBackup.
                if (keyLength != 128 && keyLength != 192 && keyLength != 256) {
                    Globals.logReason = context.getString(R.string.noValidBackup);
                    Log.e(LOG_TAG, "Keylength (" + keyLength + ") not 128, 192 or 256");
                    i.close();
                    return false;
                }

                Crypto.openDecrypt(password, keyLength, i, iterations);

                // A wrong password shows up either as an exception here, caught below as
                // invalidPassword, or as a challenge that does not match. Unlike read, neither
                // case changes Globals.attempts.
                challenge = Crypto.decrypt(i.readUTF());
            } catch (final FileNotFoundException e) {
                Globals.logReason = context.getString(R.string.noBackup);
                Log.e(LOG_TAG, "activity_import", e);
                Crypto.closeDecrypt();
                return false;
            } catch (final Exception e2) {
                i.close();
                Globals.logReason = context.getString(R.string.invalidPassword);
                Log.e(LOG_TAG, "activity_import", e2);
                Crypto.closeDecrypt();
                return false;
            }

            if (!challenge.equals("challenge")) {
                i.close();
                Log.e(LOG_TAG, "activity_import challenge failed");
                Globals.logReason = context.getString(R.string.invalidPassword);
                // not a sensible password
                new File(filenameHash).delete();
                new File(filenameData).delete();
                Crypto.closeDecrypt();
                return false;
            }
            // application type, not used
            Crypto.decrypt(i.readUTF());
            Globals.installDate = Crypto.decrypt(i.readUTF());
            Globals.sortType = Integer.parseInt(i.readUTF());
            Globals.sortOrderName = Integer.parseInt(i.readUTF());
            Globals.sortOrderCreate = Integer.parseInt(i.readUTF());
            Globals.sortOrderChanged = Integer.parseInt(i.readUTF());
            Globals.noteCount = Integer.parseInt(i.readUTF());
            Globals.noteList.clear();
            // The file size bounds every block length: no block can be longer than the whole file,
            // so allocateBlock rejects such a length before allocating.
            final long dataLength = new File(filenameData).length();
            for (int p = 0; p < Globals.noteCount; p++) {
                final Globals.Notes note = new Globals.Notes();

                note.title = Crypto.decrypt(i.readUTF());

                final int len = Integer.parseInt(i.readUTF());
                final byte[] CryptBin = allocateBlock(len, dataLength);
                i.readFully(CryptBin, 0, len);
                note.text = new String(Crypto.decrypt(CryptBin), "UTF-8");
                note.createDate = Crypto.decrypt(i.readUTF());
                note.changeDate = Crypto.decrypt(i.readUTF());
                note.typeFace = Crypto.decrypt(i.readUTF());
                // The ciphertext is read even when resetFont discards it, so the stream stays
                // positioned at the next field.
                final String CrypText = i.readUTF();
                if (Globals.resetFont == true) {
                    note.fontSize = Float.toString(Globals.fontSize);
                } else {
                    note.fontSize = Crypto.decrypt(CrypText);
                }
                note.extra = Crypto.decrypt(i.readUTF());
                note.reserved1 = Crypto.decrypt(i.readUTF());
                note.reserved2 = Crypto.decrypt(i.readUTF());

                Globals.noteList.add(note);
            }

            i.close();

            new File(filenameHash).delete();
            new File(filenameData).delete();

            Crypto.closeDecrypt();

        } catch (final FileNotFoundException e) {
            Globals.logReason = context.getString(R.string.newNotes);
            Log.e(LOG_TAG, "activity_import", e);
            new File(filenameHash).delete();
            new File(filenameData).delete();
            Crypto.closeDecrypt();
            return true;
        } catch (final Exception e) {
            Globals.logReason = context.getString(R.string.errorReadRestore) + e.getMessage();
            Log.e(LOG_TAG, "activity_import", e);
            new File(filenameHash).delete();
            new File(filenameData).delete();
            Crypto.closeDecrypt();
            return false;
        }
        // As in read, a completed restore clears the in-memory failed-attempt count.
        Globals.attempts = 0;

        // delete hash and data
        new File(filenameHash).delete();
        new File(filenameData).delete();

        Log.i(LOG_TAG, "activity_import successfull");

        Crypto.closeDecrypt();
        return true;

    }

    /*
     * Import legacy data from keynotes
     */
    public static boolean importLegacy(Context context, String inputFilename, String path, String password) {

        // Follows the same sequence as importNew for the legacy backup format, with the legacy
        // file names, the legacy extension and a fixed ITERATIONS_LEGACY_EXTERN. The layout
        // differs in three places: sort type and order share one two-digit string, note fields
        // come in another order, and typeface and font size share one string. An exception during
        // the checksum step reports errorReadChecksum rather than the exception message.
        final String filenameData = path + File.separator + Globals.DATA_LEGACY_FILENAME;
        final String filenameHash = path + File.separator + Globals.SHA1_LEGACY_FILENAME;
        final String filenameBackup = path + File.separator + inputFilename + Globals.ZIP_LEGACY_EXTENSION;

        int iterations;

        Log.i(LOG_TAG, "ImportActivity " + inputFilename);

        Globals.logReason = context.getString(R.string.success);

        DataInputStream i = null;

        try {

            final boolean isNew = FileIO.isNew(context);
            if (isNew) {
                return true;
            }

            Zip.unzipFiles(filenameBackup, path);

            try {
                final String backupTestPw = FileIO.checkSha1(filenameData);

                final FileInputStream f = new FileInputStream(filenameHash);
                final DataInputStream p = new DataInputStream(f);
                final String backupPw = p.readUTF();
                p.close();
                f.close();
                if (!backupPw.equals(backupTestPw)) {
                    Globals.logReason = context.getString(R.string.errorChecksum);
                    new File(filenameHash).delete();
                    new File(filenameData).delete();
                    Crypto.closeDecrypt();
                    Log.e(LOG_TAG, "activity_import checksum fail");
                    return false;
                }
            } catch (final Exception e1) {
                Globals.logReason = context.getString(R.string.errorReadChecksum);
                new File(filenameHash).delete();
                new File(filenameData).delete();
                Crypto.closeDecrypt();
                Log.e(LOG_TAG, "activity_import", e1);
                return false;
            }

            final String challenge;
            try {
                Log.i(LOG_TAG, "Checksum ok, decrypting file...");

                final FileInputStream f = new FileInputStream(filenameData);
                i = new DataInputStream(f);

                // version of the legacy app, not used
                i.readUTF();

                // key derivation iterations of legacy backups
                iterations = Globals.ITERATIONS_LEGACY_EXTERN;

                final int keyLength = Integer.valueOf(i.readUTF());

                if (keyLength != 128 && keyLength != 192 && keyLength != 256) {
                    Globals.logReason = context.getString(R.string.noValidBackup);
                    Log.e(LOG_TAG, "Keylength (" + keyLength + ") not 128, 192 or 256");
                    i.close();
                    return false;
                }

                Crypto.openDecrypt(password, keyLength, i, iterations);

                challenge = Crypto.decrypt(i.readUTF());
            } catch (final FileNotFoundException e) {
                Globals.logReason = context.getString(R.string.noBackup);
                Log.e(LOG_TAG, "activity_import", e);
                Crypto.closeDecrypt();
                return false;
            } catch (final Exception e2) {
                i.close();
                Globals.logReason = context.getString(R.string.invalidPassword);
                Log.e(LOG_TAG, "activity_import", e2);
                Crypto.closeDecrypt();
                return false;
            }

            if (!challenge.equals("challenge")) {
                i.close();
                Log.e(LOG_TAG, "activity_import challenge");
                Globals.logReason = context.getString(R.string.invalidPassword);
                // not a sensible password
                new File(filenameHash).delete();
                new File(filenameData).delete();
                Crypto.closeDecrypt();
                return false;
            }
            // application type, not used
            Crypto.decrypt(i.readUTF());
            Globals.installDate = Crypto.decrypt(i.readUTF());
            // Example: "21" gives sortType 2 and legacySortOrder 1. Subtracting '0' turns a digit
            // char into its value, and only the first two chars are used.
            Globals.sortTypeAndOrder = i.readUTF();
            Globals.sortType = Globals.sortTypeAndOrder.charAt(0) - '0';
            Globals.legacySortOrder = Globals.sortTypeAndOrder.charAt(1) - '0';
            Globals.noteCount = Integer.parseInt(i.readUTF());
            Globals.noteList.clear();
            final long dataLength = new File(filenameData).length();
            for (int p = 0; p < Globals.noteCount; p++) {
                final Globals.Notes note = new Globals.Notes();

                note.title = Crypto.decrypt(i.readUTF());

                final int len = Integer.parseInt(i.readUTF());
                final byte[] CryptBin = allocateBlock(len, dataLength);
                i.readFully(CryptBin, 0, len);
                note.text = new String(Crypto.decrypt(CryptBin), "UTF-8");
                note.createDate = Crypto.decrypt(i.readUTF());
                // The legacy order puts reserved1 between createDate and changeDate, and reserved2
                // after changeDate, so the reads must stay in this order.
                note.reserved1 = Crypto.decrypt(i.readUTF());
                note.changeDate = Crypto.decrypt(i.readUTF());
                note.reserved2 = Crypto.decrypt(i.readUTF());

                // hack, backward compatibility
                final String tempFont = Crypto.decrypt(i.readUTF());
                // Example: "serif;14.0" splits into typeFace "serif" and fontSize "14.0". The size
                // part is used only when resetFont is false.
                final String[] fontInfo = tempFont.split(";");
                note.typeFace = fontInfo[0];

                if (Globals.resetFont == true) {
                    note.fontSize = Float.toString(Globals.fontSize);
                } else {
                    note.fontSize = fontInfo[1];
                }

                note.extra = Crypto.decrypt(i.readUTF());

                Globals.noteList.add(note);
            }

            i.close();

            new File(filenameHash).delete();
            new File(filenameData).delete();

            Crypto.closeDecrypt();

        } catch (final FileNotFoundException e) {
            Globals.logReason = context.getString(R.string.newNotes);
            Log.e(LOG_TAG, "activity_import", e);
            new File(filenameHash).delete();
            new File(filenameData).delete();
            Crypto.closeDecrypt();
            return true;
        } catch (final Exception e) {
            Globals.logReason = context.getString(R.string.errorReadRestore) + e.getMessage();
            Log.e(LOG_TAG, "activity_import", e);
            new File(filenameHash).delete();
            new File(filenameData).delete();
            Crypto.closeDecrypt();
            return false;
        }
        Globals.attempts = 0;

        // delete hash and data
        new File(filenameHash).delete();
        new File(filenameData).delete();

        Log.i(LOG_TAG, "activity_import successfull");

        Crypto.closeDecrypt();
        return true;

    }

    /*
     * Allocate a buffer for a block whose length is read from a backup file
     */
    private static byte[] allocateBlock(int len, long limit) throws IOException {
        // Negative lengths and lengths above limit raise an IOException, which the caller's
        // general handler reports as errorReadRestore. With limit as the data file size, a length
        // of 5000 in a 4000-byte file fails here rather than allocating.
        if (len < 0 || len > limit) {
            throw new IOException("invalid block length " + len);
        }
        return new byte[len];
    }

    /*
     * Create a sha1 checksum
     */
    private static String checkSha1(String path) throws NoSuchAlgorithmException, IOException {
        // Streams the file through SHA-1 in 1024-byte chunks, closing it in finally even if a read
        // throws. It returns the 20-byte digest as 40 lowercase hex characters. Export stores this
        // string, and both import methods compare against it.
        final MessageDigest md = MessageDigest.getInstance("SHA1");
        final FileInputStream fis = new FileInputStream(path);
        final byte[] dataBytes = new byte[1024];

        int nread = 0;
        try {
            while ((nread = fis.read(dataBytes)) != -1) {
                md.update(dataBytes, 0, nread);
            }
        } finally {
            fis.close();
        }

        final byte[] mdbytes = md.digest();

        // convert the byte to hex format
        final StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < mdbytes.length; i++) {
            // Adding 0x100 forces three hex digits so that substring(1) keeps a leading zero: byte
            // 0x0a becomes 0x10a, "10a", then "0a". The mask first turns a negative byte such as
            // -1 into 255.
            sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    /*
     * Read attempt lock
     */

    private static boolean checkLock(Context context) {
        // Loads attempts, hint and timeLocked from the lock file into Globals and returns true
        // when reading must be refused. A missing file, or one that ends early with EOFException,
        // counts as unlocked. Other IO errors count as locked, with corruptLock in logReason. A
        // lapsed timed lock clears attempts and timeLocked only in memory; setLock writes them to
        // disk later.
        DataInputStream i = null;

        try {
            final String filename = Globals.CHECKLOCK;

            i = new DataInputStream(context.openFileInput(filename));
            Globals.attempts = Integer.parseInt(i.readUTF());
            Globals.hint = i.readUTF();
            Globals.timeLocked = Long.parseLong(i.readUTF());

            i.close();
            final int minutes = timeDifference(Globals.timeLocked, Calendar.getInstance().getTimeInMillis());

            // Example: with timeLocked set 30 minutes ago and autoUnlock 30, minutes is 30 >= 30,
            // so both values reset. An autoUnlock of 0 disables this, and a timeLocked of 0 never
            // unlocks here.
            if (Globals.timeLocked > 0 && Globals.autoUnlock > 0 && minutes >= Globals.autoUnlock) {
                Globals.attempts = 0;
                Globals.timeLocked = 0;
            }
        } catch (final FileNotFoundException e) {
            Log.i(LOG_TAG, "checkLock firsttime", e);
            return false;
        } catch (final EOFException e) {
            Log.i(LOG_TAG, "checkLock nohint", e);
            return false;
        } catch (final IOException e) {
            // some error or corruption
            Globals.logReason = context.getString(R.string.corruptLock) + e;
            Log.e(LOG_TAG, "checklock, lockfile corrupt.");
            return true;
        }

        // The comparison uses the possibly cleared count, so an expired lock reports free.
        if (Globals.attempts >= Globals.maxPasswords) {
            Log.e(LOG_TAG, "checkLock too many attempts");
            return true;
        }

        Log.i(LOG_TAG, "lock checked: free");

        return false;
    }

    /**
     * Writes attempts, hint and timeLocked as three writeUTF strings, in the order checkLock reads
     * them. A null hint is first replaced by the noHint text, because writeUTF cannot take null.
     * Returns true whether or not the write succeeded; a failure shows only in logReason and the
     * log.
     */
    private static boolean setLock(Context context) {
        DataOutputStream o = null;

        try {
            final String filename = Globals.CHECKLOCK;

            o = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
            o.writeUTF(Integer.toString(Globals.attempts));

            if (Globals.hint == null) {
                Globals.hint = context.getString(R.string.noHint);
                Log.e(LOG_TAG, "setLock hint==null");
            }
            o.writeUTF(Globals.hint);
            o.writeUTF(Long.toString(Globals.timeLocked));
            o.close();
        } catch (final IOException e) {
            // problem with lock file
            Globals.logReason = context.getString(R.string.errorWriteLock) + e;
            Log.e(LOG_TAG, "setLock", e);
            return true;
        }

        Log.i(LOG_TAG, "lock set");

        return true;
    }

    // minutes between two times in milliseconds
    private static int timeDifference(long thenTime, long nowTime) {
        // Counts whole minutes by integer division, so 119999 ms gives 1, and a thenTime in the
        // future gives a negative count.
        return (int) ((nowTime - thenTime) / 60000);
    }

    /*
     * Delete all
     */
    static void reset(Context context) {
        // Deletes the private database and the lock file, each through both File.delete and
        // Context.deleteFile, then replaces noteList with a new empty list. rc counts the delete
        // calls that returned false and is only logged; nothing is returned.
        int rc = 0;
        File file = null;
        file = context.getFileStreamPath(Globals.databaseName);
        if (!file.delete()) {
            rc++;
        }
        if (!context.deleteFile(Globals.databaseName)) {
            rc++;
        }
        file = context.getFileStreamPath(Globals.CHECKLOCK);
        if (!file.delete()) {
            rc++;
        }
        if (!context.deleteFile(Globals.CHECKLOCK)) {
            rc++;
        }
        Globals.noteList = new ArrayList<Globals.Notes>();

        Log.i(LOG_TAG, "list reset, errors: " + rc);
    }

    /*
     * Determine 'new' situation
     */
    static boolean isNew(Context context) {
        // Returns false only when databaseName is set and that file exists in the app's files
        // directory; a null name counts as new. Both import methods return true without restoring
        // when this returns true.
        if (Globals.databaseName != null) {
            final File file = context.getFileStreamPath(Globals.databaseName);
            if (file.exists()) {
                return false;
            }
            Log.i(LOG_TAG, "isNew");
        }

        return true;
    }

}
