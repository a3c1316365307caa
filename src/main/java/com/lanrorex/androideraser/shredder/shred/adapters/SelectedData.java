package com.lanrorex.androideraser.shredder.shred.adapters;

import androidx.documentfile.provider.DocumentFile;

import com.lanrorex.androideraser.shredder.Storage;
import com.lanrorex.androideraser.shredder.explorer.ExplorerStorage;
import com.lanrorex.androideraser.shredder.search.adapter.GroupItem;
import com.lanrorex.androideraser.shredder.search.data.cache.AppCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The selected objects of one type, handed to ShredderData. For free space and complete erase
 * (items are ExplorerStorage) it also holds, per storage, the chunk size and the progress steps.
 */
public class SelectedData {
    /**
     * Upper bound of one free-space chunk, in bytes.
     */
    private static final int MEMORY = 1024 * 1024;

    public final GroupItem.Type mType;
    public final ArrayList<Object> data = new ArrayList<>();

    /**
     * Per storage: progress steps of all passes (chunks per pass times cycles), set by getSize.
     */
    public final ArrayList<Integer> max = new ArrayList<>();
    /**
     * Per storage: bytes of one free-space chunk.
     */
    public final ArrayList<Integer> maxMemory = new ArrayList<>();
    /**
     * Per storage: chunks per pass, the size to fill divided by the chunk size. The extra chunk
     * ShredderData appends after them covers the remainder.
     */
    private final ArrayList<Integer> parts = new ArrayList<>();

    public SelectedData(GroupItem.Type type, Object[] objects) {
        this(type, new ArrayList<>(Arrays.asList(objects)));
    }

    public SelectedData(GroupItem.Type type, ArrayList<Object> objects) {
        mType = type;
        expand(objects);
    }

    public void expand(ArrayList<Object> objects) {
        for (Object object : objects) {
            data.add(object);
            if (mType == GroupItem.Type.freespace || mType == GroupItem.Type.completeErase) {
                // Free space is filled up to the available size, a complete erase up to the
                // total size, the same measures the selection shows.
                long bytes = Storage.getObjectSize(mType, object);
                int memory = (int) Math.max(1, Math.min(MEMORY, bytes));
                maxMemory.add(memory);
                parts.add((int) (bytes / memory));
            }
        }
    }

    /**
     * The progress ticks ShredderData sends for this data with the given cycle count: one per pass
     * for each file it overwrites, one per contact, one for the clipboard, and per writable
     * storage one per free-space chunk of every pass (a complete erase adds one per pass for
     * overwriting the storage first). Also sets max for the storages.
     */
    public int getSize(int cycles) {
        int size = 0;
        switch (mType) {
            case whatsapp:
            case appResidues:
            case file:
            case faceRecognize:
            case thumbnails:
            case download:
            case apk:
            case emptyFolder:
                for (Object object : data) {
                    if (object instanceof DocumentFile) {
                        DocumentFile file = (DocumentFile) object;
                        if (file.exists() && file.canWrite())
                            size += cycles;
                    } else if (new File((String) object).exists()) {
                        size += cycles;
                    }
                }
                break;
            case cache:
                for (Object object : data) {
                    AppCache.CacheItem item = (AppCache.CacheItem) object;
                    if (item.isFile() && new File(item.getFile()).exists())
                        size += cycles;
                }
                break;
            case photos:
            case videos:
            case music:
                size += data.size() * cycles;
                break;
            case clipboard:
                size += 1;
                break;
            case contacts:
                size += data.size();
                break;
            case freespace:
            case completeErase:
                max.clear();
                for (int i = 0; i < data.size(); i++) {
                    max.add(parts.get(i) * cycles);
                    DocumentFile granted = ((ExplorerStorage) data.get(i)).granted;
                    if (granted != null && granted.exists() && granted.canWrite()) {
                        size += max.get(i);
                        if (mType == GroupItem.Type.completeErase)
                            size += cycles;
                    }
                }
                break;
        }
        return size;
    }
}
