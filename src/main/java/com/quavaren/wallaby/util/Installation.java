/*
 * Gives each app installation an identifier: a random UUID stored as text in a file named
 * installation in the app's files directory, then cached in a static field. getIdentifier creates
 * the file when it is missing or empty, and the class cannot be instantiated.
 */
package com.quavaren.wallaby.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Installation {
    /**
     * volatile lets the unlocked first read in getIdentifier see a value that was written inside
     * the lock.
     */
    private static volatile String __identifier = null;

    public static String getIdentifier(Context context) {
        String identifier = __identifier;
        if (identifier == null) {
            synchronized (Installation.class) {
                // Read again under the lock so that a thread which waited does not write a second
                // file after another thread has filled the cache.
                identifier = __identifier;
                if (identifier == null) {
                    File installation = new File(context.getFilesDir(), "installation");
                    try {
                        if (!installation.exists())
                            writeInstallationFile(installation);
                        identifier = __identifier = readInstallationFile(installation);
                        // A file that exists but is empty is overwritten with a new UUID and read
                        // once more.
                        if (TextUtils.isEmpty(identifier)) {
                            writeInstallationFile(installation);
                            identifier = __identifier = readInstallationFile(installation);
                        }
                    } catch (Exception ex) {
                        // I/O failures are rethrown unchecked, so callers get an exception and
                        // never null.
                        throw new RuntimeException(ex);
                    }
                }
            }
        }
        return identifier;
    }

    /**
     * Prevent instantiation
     */
    @SuppressWarnings("unused")
    private Installation() {
        throw new UnsupportedOperationException("Instantiation of this class is not allowed.");
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(installation, "r");
            // Reads the whole file into one array; it holds the 36-character UUID text, far below
            // the int range of the cast.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes);
        }
        finally {
            if (f != null)
                f.close();
        }
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(installation);
            String id = UUID.randomUUID().toString();
            // Written with the default charset and decoded the same way on read; UUID text is all
            // ASCII, so it reads back unchanged.
            out.write(id.getBytes());
        }
        finally {
            if (out != null)
                out.close();
        }
    }
}
