/*
 * Packs two files into one zip archive and extracts every file entry of an archive into a folder.
 * Both directions stream through the shared copy loop. Entries are stored under bare file names,
 * so the archive is flat and unpacks the same way into any folder.
 */
package nl.torbevel.snotes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs the data and hash files of a backup into one zip file, and unpacks it again.
 */
class Zip {

    static void zipFiles(String dataFile, String hashFile, String backupFile) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backupFile));
        try {
            for (String name : new String[]{dataFile, hashFile}) {
                // Only the last path part becomes the entry name, so the source directories are
                // not kept.
                zip.putNextEntry(new ZipEntry(new File(name).getName()));
                InputStream in = new FileInputStream(name);
                try {
                    // copy leaves the zip stream open; each entry is ended by closeEntry, and the
                    // archive is closed once at the end.
                    copy(in, zip);
                } finally {
                    in.close();
                }
                zip.closeEntry();
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Each entry is written under its own file name into folder.
     */
    static void unzipFiles(String backupFile, String folder) throws IOException {
        ZipInputStream zip = new ZipInputStream(new FileInputStream(backupFile));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                // getName drops any directory part of the entry name, so every entry is written
                // directly in folder. An entry with the same name as an earlier one overwrites it.
                OutputStream out = new FileOutputStream(new File(folder, new File(entry.getName()).getName()));
                try {
                    // The ZipInputStream returns -1 at the end of the current entry, so copy stops
                    // there and getNextEntry moves on.
                    copy(zip, out);
                } finally {
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The last read may fill only part of the buffer, so only n bytes are written each time.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
    }
}
