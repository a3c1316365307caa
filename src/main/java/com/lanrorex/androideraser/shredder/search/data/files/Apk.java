/*
 * Finds every file with an "apk" extension anywhere under the external storage root and packages
 * the paths, with duplicates removed and sorted by file name, as one ChildItem group. get() builds
 * the group on the caller's thread and decides, from the purchase flag, the storage permission and
 * the scan flag, whether to search or to record a Reason instead. start() runs the same static
 * search() on the AsyncTask thread pool and reports start and finish through the inherited
 * listener.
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

public class Apk extends SearchChildListener {

    private final Context context;

    private Search searchProcess;

    public Apk(Context context) { this.context = context; }

    /**
     * Wraps search() so it runs off the UI thread. onPreExecute and onPostExecute run on the UI
     * thread, and each checks for a listener first, so the task can run with nobody listening.
     */
    private static class Search extends AsyncTask<Boolean,Void,ChildItem.ChildObject[]> {

        private final Apk activity;

        private Search(Apk activity) { this.activity = activity; }

        @Override
        protected ChildItem.ChildObject[] doInBackground(Boolean... params) {
            return new ChildItem.ChildObject[] { search(activity.context) };
        }

        @Override
        protected void onPostExecute(ChildItem.ChildObject[] apk) {
            super.onPostExecute(apk);
            if(activity.hasSearchListener()) activity.onSearchFinishedListener.onSearchFinished(apk);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(activity.hasSearchListener()) activity.onSearchFinishedListener.onSearchStarted();
        }
    }

    /**
     * The checks run in a fixed order, so a missing purchase hides a missing permission, and both
     * hide a skipped scan. For example, item_buy true with permission granted but scanAPK false
     * gives Reason.skipped and no child data. Only when all three checks pass does the full
     * storage walk run, and it blocks the caller until done.
     */
    public static ChildItem get(Context context, boolean scanAPK, boolean item_buy) {

        ChildItem apk = new ChildItem(
                GroupItem.Type.apk,
                new GroupItem.Header(
                        ContextCompat.getDrawable(context, R.mipmap.ic_apk),
                        context.getString(R.string.apk)
                ),
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                true
        );

        if (!item_buy) apk.setReason(ChildItem.Reason.notBought);
        else if (!Permission.has(context, apk.getPermission())) apk.setReason(ChildItem.Reason.missingPermission);
        else if (!scanAPK) apk.setReason(ChildItem.Reason.skipped);
        else {
            apk.setChildData(new ChildItem.ChildObject[] {
                    search(context)
            });
        }

        return apk;
    }

    public static ChildItem.ChildObject search(Context context) {
        ArrayList<String> data = searchRecursive( Environment.getExternalStorageDirectory() );

        // sort according to file name
        Set<String> dataWithoutDuplicates = new HashSet<>(data);
        ArrayList<String> dataUnique = new ArrayList<String>(dataWithoutDuplicates);

        // Only the file name is compared, case-insensitively, so "/a/Game.apk" and "/b/game.apk"
        // compare equal and keep no fixed order relative to each other.
        Collections.sort(dataUnique, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return Storage.nameFromPath(o1).compareToIgnoreCase(Storage.nameFromPath(o2));
            }
        });

        return new ChildItem.ChildObject(
                context.getResources().getString(R.string.apk),
                dataUnique.toArray()
        );
    }

    /**
     * Walks the tree depth-first. A directory whose listFiles() returns null adds nothing. A plain
     * file is added when its extension equals "apk" in any case, so "Tool.APK" matches.
     */
    private static ArrayList<String> searchRecursive(File dir) {
        ArrayList<String> list = new ArrayList<>();
        if(dir.isDirectory()) {
            File[] files = dir.listFiles();
            if(files != null) {
                if (files.length == 0) return list;
                for (File file : files) {
                    list.addAll(Apk.searchRecursive(file));
                }
            }
        } else {
            if (Storage.getExtension(dir.getName()).equalsIgnoreCase("apk")) list.add(dir.getAbsolutePath());
        }

        return list;
    }

    /**
     * Each call creates a fresh task and replaces the stored reference. The thread-pool executor
     * lets this search run alongside other searches rather than queue behind them.
     */
    public void start() {
        searchProcess = new Search(this);
        searchProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
