/*
 * Reports leftover app folders: directories under "data" and "obb" inside the directory given by
 * Storage.getApplicationDirectory whose names match no installed package. get() applies the
 * purchase, permission and clean checks in that order and only then searches synchronously.
 * start() runs search() in a thread-pool AsyncTask that notifies the inherited listener before and
 * after. Unlike the other file groups, the result keeps listing order and is neither sorted nor
 * de-duplicated.
 */
package com.lanrorex.androideraser.shredder.search.data.files;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.shredder.Storage;
import com.lanrorex.androideraser.shredder.search.SearchChildListener;
import com.lanrorex.androideraser.shredder.search.adapter.ChildItem;
import com.lanrorex.androideraser.shredder.search.adapter.GroupItem;
import com.lanrorex.androideraser.utils.Permission;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppResidues extends SearchChildListener {

    private final Context context;

    private Search searchProcess;

    public AppResidues(Context context) { this.context = context; }

    /**
     * Background wrapper around search(). The listener is checked in each UI-thread callback, so a
     * missing listener is tolerated.
     */
    private static class Search extends AsyncTask<Boolean,Void,ChildItem.ChildObject[]> {

        private final AppResidues activity;

        private Search(AppResidues activity) { this.activity = activity; }

        @Override
        protected ChildItem.ChildObject[] doInBackground(Boolean... booleans) {
            return new ChildItem.ChildObject[] { search(activity.context) };
        }

        @Override
        protected void onPostExecute(ChildItem.ChildObject[] data) {
            super.onPostExecute(data);
            if (activity.hasSearchListener()) activity.onSearchFinishedListener.onSearchFinished(data);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activity.hasSearchListener()) activity.onSearchFinishedListener.onSearchStarted();
        }
    }

    /**
     * The purchase check wins over the permission check, which wins over the clean flag. For
     * example, item_buy false always yields Reason.notBought, whatever the other inputs are. Only
     * when all checks pass is search() run inline.
     */
    public static ChildItem get(Context context, boolean clean, boolean item_buy) {

        ChildItem residues = new ChildItem(
                GroupItem.Type.appResidues,
                new GroupItem.Header(
                        ContextCompat.getDrawable(context, R.mipmap.ic_clipboard),
                        context.getString(R.string.child_appleftovers)
                ),
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                true
        );

        if (!item_buy) residues.setReason(ChildItem.Reason.notBought);
        else if (!Permission.has(context, residues.getPermission())) residues.setReason(ChildItem.Reason.missingPermission);
        else if (!clean) residues.setReason(ChildItem.Reason.skipped);
        else {
            residues.setChildData(new ChildItem.ChildObject[] {
                    search(context)
            });
        }

        return residues;
    }

    public static ChildItem.ChildObject search(Context context) {
        ArrayList<String> data = new ArrayList<>();
        // A NullPointerException anywhere in this block is swallowed, and the result then holds
        // whatever paths were collected before it was thrown.
        try {
            File path = Storage.getApplicationDirectory(context);
            File[] defaultDirs = {
                    new File(path, "data"),
                    new File(path, "obb")
            };
            // The package names of installed apps are gathered first, so that each candidate
            // folder can be tested by exact name. Because the list is an ArrayList, each
            // contains() call scans it linearly.
            List<ApplicationInfo> installedApps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            ArrayList<String> installedPackageNames = new ArrayList<String>();
            for (ApplicationInfo p : installedApps) installedPackageNames.add(p.packageName);

            for (File dir : defaultDirs) {
                if (dir.exists()) {
                    File[] files = dir.listFiles();
                    // listFiles() returns null for an unreadable directory, and that directory is
                    // then skipped instead of aborting the loop.
                    if (files == null) continue;

                    // Only subdirectories are considered. A folder named "com.example.app" is
                    // reported only when no installed app has exactly that package name, and plain
                    // files are ignored.
                    for (File file : files)
                        if (file.isDirectory() && !installedPackageNames.contains(file.getName()))
                            data.add(file.getAbsolutePath());
                }
            }
        } catch (NullPointerException e) {
            //do nothing
        }

        return new ChildItem.ChildObject(
                context.getResources().getString(R.string.child_appleftovers),
                data.toArray()
        );
    }


    /**
     * Each call replaces the stored task with a new one running on the shared thread pool.
     */
    public void start() {
        searchProcess = new Search(this);
        searchProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
