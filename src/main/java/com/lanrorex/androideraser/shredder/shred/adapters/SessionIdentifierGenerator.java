package com.lanrorex.androideraser.shredder.shred.adapters;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Random identifiers (used as filler text) and the delete calls of the shredder.
 */
public final class SessionIdentifierGenerator {
    private static final SecureRandom random = new SecureRandom();

    private SessionIdentifierGenerator() {
    }

    /**
     * 130 random bits written in base 32, about 26 characters.
     */
    public static String nextSessionId() {
        return new BigInteger(130, random).toString(32);
    }

    /**
     * Deletes a file or an empty folder. A folder that still has contents is kept, so a stopped
     * walk never removes entries it has not overwritten.
     */
    public static boolean delete(Context context, File file) {
        return file.delete();
    }

    /**
     * Deletes everything inside the folder, and the folder itself when deleteFolder is set.
     */
    public static boolean delete(Context context, File folder, boolean deleteFolder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File child : files) {
                if (child.isDirectory())
                    delete(context, child, true);
                else
                    delete(context, child);
            }
        }
        return !deleteFolder || delete(context, folder);
    }

    /**
     * Deletes the document; a folder goes with its contents.
     */
    public static boolean delete(Context context, DocumentFile file) {
        return file.delete();
    }
}
