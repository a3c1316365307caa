/*
 * Lists the entries in the public Downloads directory as one ChildItem group, sorted by name.
 * get() checks purchase, then permission, then the clean flag, and searches synchronously only
 * when all three pass. start() runs the same search() inside a thread-pool AsyncTask that reports
 * start and finish to the inherited listener.
 */
package com.lanrorex.androideraser.shredder.search.data.files;

import android.Manifest;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.shredder.Storage;
import com.lanrorex.androideraser.shredder.search.SearchChildListener;
import com.lanrorex.androideraser.shredder.search.adapter.ChildItem;
import com.lanrorex.androideraser.shredder.search.adapter.GroupItem;
import com.lanrorex.androideraser.utils.Permission;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class Downloads extends SearchChildListener {

    private final Context context;

    private Search searchProcess;

    public Downloads(Context context) { this.context = context; }

    /**
     * Runs search() in the background. The UI-thread callbacks forward to the listener only when
     * one is set.
     */
    private static class Search extends AsyncTask<Boolean,Void,ChildItem.ChildObject[]> {

        private final Downloads activity;

        private Search(Downloads activity) { this.activity = activity; }

        @Override
        protected ChildItem.ChildObject[] doInBackground(Boolean... params) {
            return new ChildItem.ChildObject[] { search(activity.context) };
        }
        @Override
        protected void onPostExecute(ChildItem.ChildObject[] downloads) {
            super.onPostExecute(downloads);
            if(activity.hasSearchListener()) activity.onSearchFinishedListener.onSearchFinished(downloads);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(activity.hasSearchListener()) activity.onSearchFinishedListener.onSearchStarted();
        }
    }

    /**
     * The order of the checks decides which Reason is shown. With item_buy true, permission
     * granted and clean false, the result is Reason.skipped with no child data.
     */
    public static ChildItem get(Context context, boolean clean, boolean item_buy) {

        ChildItem downloads = new ChildItem(
                GroupItem.Type.download,
                new GroupItem.Header(
                        ContextCompat.getDrawable(context, R.mipmap.ic_download),
                        context.getString(R.string.downloads)
                ),
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                true
        );

        if (!item_buy) downloads.setReason(ChildItem.Reason.notBought);
        else if (!Permission.has(context, downloads.getPermission())) downloads.setReason(ChildItem.Reason.missingPermission);
        else if (!clean) downloads.setReason(ChildItem.Reason.skipped);
        else {
            downloads.setChildData(new ChildItem.ChildObject[]{
                    search(context)
            });
        }

        return downloads;
    }

    public static ChildItem.ChildObject search(Context context) {
        ArrayList<String> data = searchRecursive( Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) );

        // sort according to file name
        Set<String> dataWithoutDuplicates = new HashSet<>(data);
        ArrayList<String> dataUnique = new ArrayList<String>(dataWithoutDuplicates);

        Collections.sort(dataUnique, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return Storage.nameFromPath(o1).compareToIgnoreCase(Storage.nameFromPath(o2));
            }
        });


        return new ChildItem.ChildObject(
                context.getString(R.string.downloads),
                dataUnique.toArray()
        );
    }

    /**
     * Looks at only one level: every direct child is added, files and subfolders alike, and
     * nothing below them is listed. A null listing, from a missing or unreadable directory, gives
     * an empty list.
     */
    private static ArrayList<String> searchRecursive(File dir) {
        ArrayList<String> data = new ArrayList<>();
        File[] children = dir.listFiles();

        if (children != null) {
            for (File child : children) {
                data.add(child.getAbsolutePath());
            }
        }

        return data;
    }

    /**
     * Creates a new task each time and runs it on the thread-pool executor.
     */
    public void start() {
        searchProcess = new Search(this);
        searchProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
