/*
 * Pairs an original DocumentFile with an optional granted one, and hasGranted reports whether a
 * granted one is set.
 */
package com.lanrorex.androideraser.shredder.explorer;

import androidx.documentfile.provider.DocumentFile;

public class ExplorerStorage {
    public DocumentFile original, granted;

    public ExplorerStorage(DocumentFile original, DocumentFile granted) {
        this.original = original;
        this.granted = granted;
    }

    public boolean hasGranted() {
        return granted != null;
    }
}
