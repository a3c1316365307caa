/*
 * Gathers WhatsApp's media files from the Android/media/com.whatsapp/WhatsApp folder on external
 * storage into titled groups of file paths. get builds the list entry and runs search
 * synchronously only when the feature is bought, permitted and requested. start runs the same
 * search on AsyncTask's thread pool and reports the start and finish to the inherited listener.
 * contentToString, which turns file arrays into absolute paths, is also used by the thumbnail
 * search in this package.
 */
package com.lanrorex.androideraser.shredder.search.data.privacy;

import android.Manifest;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.shredder.search.SearchChildListener;
import com.lanrorex.androideraser.shredder.search.adapter.ChildItem;
import com.lanrorex.androideraser.shredder.search.adapter.GroupItem;
import com.lanrorex.androideraser.utils.Permission;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WhatsApp extends SearchChildListener {
    private Search searchProcess;

    /**
     * Returns absolute paths in the same order and count as the input. The array is read directly,
     * so every caller checks it for null first.
     */
    public static String[] contentToString(File[] files) {
        String[] filePath = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            filePath[i] = files[i].getAbsolutePath();
        }
        return filePath;
    }

    public static ChildItem get(Context context, boolean search, boolean isBought) {
        ChildItem child = new ChildItem(GroupItem.Type.whatsapp, new GroupItem.Header(ContextCompat.getDrawable(context, R.mipmap.ic_whatsapp), "WhatsApp"), new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, true);
        if (!isBought) {
            child.setReason(ChildItem.Reason.notBought);
        } else if (Permission.has(context, child.getPermission())) {
            if (search) {
                // The data is null when the WhatsApp folder does not exist, and an empty array
                // when the folder exists but holds nothing to list.
                child.setChildData(search());
            } else {
                child.setReason(ChildItem.Reason.skipped);
            }
        } else {
            child.setReason(ChildItem.Reason.missingPermission);
        }
        return child;
    }

    /**
     * Each entry of the Media folder is treated as a category. The files and folders inside a
     * category form one group named after it, except a subfolder called Sent, whose contents
     * become a separate group titled with the category name plus Sent. Every other top-level
     * directory with content becomes one group of its direct entries. Top-level plain files are
     * skipped, because listFiles returns null for them, and empty groups are never added.
     */
    public static ChildItem.ChildObject[] search() {
        ChildItem.ChildObject[] result = null;
        File directory = new File(Environment.getExternalStorageDirectory(), "Android/media/com.whatsapp/WhatsApp");
        if (directory.exists()) {
            List<ChildItem.ChildObject> items = new ArrayList<>();
            File[] files = directory.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.getName().equals("Media")) {
                        File[] mediaFolder = file.listFiles();
                        if (mediaFolder != null && mediaFolder.length > 0) {
                            for (File mediaCategory : mediaFolder) {
                                File[] categoryFolder = mediaCategory.listFiles();
                                if (categoryFolder != null && categoryFolder.length > 0) {
                                    List<String> categoryFiles = new ArrayList<>();
                                    for (File categoryFile : categoryFolder) {
                                        // A plain file named Sent fails the directory check and is
                                        // listed with the category's other files. Other subfolders
                                        // are listed by their path and are not opened.
                                        if (categoryFile.isDirectory() && categoryFile.getName().equals("Sent")) {
                                            File[] sentFolder = categoryFile.listFiles();
                                            if (sentFolder != null && sentFolder.length > 0) {
                                                items.add(new ChildItem.ChildObject(mediaCategory.getName() + " Sent", contentToString(sentFolder)));
                                            }
                                        } else {
                                            categoryFiles.add(categoryFile.getAbsolutePath());
                                        }
                                    }
                                    if (categoryFiles.size() > 0) {
                                        items.add(new ChildItem.ChildObject(mediaCategory.getName(), categoryFiles.toArray()));
                                    }
                                }
                            }
                        }
                    } else {
                        File[] subFiles = file.listFiles();
                        if (subFiles != null && subFiles.length > 0) {
                            items.add(new ChildItem.ChildObject(file.getName(), contentToString(subFiles)));
                        }
                    }
                }
            }
            // Groups are sorted by title, ignoring case. For example, logs, Images Sent and Images
            // become Images, Images Sent, logs, because a title that is a prefix of another sorts
            // first.
            Collections.sort(items, new Comparator<ChildItem.ChildObject>() {
                @Override
                public int compare(ChildItem.ChildObject item1, ChildItem.ChildObject item2) {
                    return item1.getTitle().compareToIgnoreCase(item2.getTitle());
                }
            });
            result = new ChildItem.ChildObject[items.size()];
            for (int i = 0; i < items.size(); i++) {
                result[i] = items.get(i);
            }
        }
        return result;
    }


    /**
     * Each call creates a new task, because an AsyncTask instance can execute only once.
     */
    public void start() {
        searchProcess = new Search(this);
        searchProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Looks up the listener at start and again at finish, rather than capturing it once.
     */
    private static class Search extends AsyncTask<Boolean, Void, ChildItem.ChildObject[]> {
        private final WhatsApp activity;

        private Search(WhatsApp activity) {
            this.activity = activity;
        }

        @Override
        protected ChildItem.ChildObject[] doInBackground(Boolean... params) {
            // Runs on a pool thread; null means the WhatsApp folder is missing.
            return WhatsApp.search();
        }

        @Override
        protected void onPostExecute(ChildItem.ChildObject[] result) {
            super.onPostExecute(result);
            if (activity.hasSearchListener()) {
                activity.onSearchFinishedListener.onSearchFinished(result);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activity.hasSearchListener()) {
                activity.onSearchFinishedListener.onSearchStarted();
            }
        }
    }
}
