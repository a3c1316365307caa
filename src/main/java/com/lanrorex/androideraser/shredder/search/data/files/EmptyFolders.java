/*
 * Walks external storage for directories that are empty or hold only a ".nomedia" file, and
 * reports them as one ChildItem group sorted by name. When such a folder is the only entry in a
 * writable parent, the parent's path is reported instead. get() applies the purchase, permission
 * and scan checks before searching synchronously. start() runs search() in a thread-pool AsyncTask
 * that notifies the inherited listener.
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

public class EmptyFolders extends SearchChildListener {

    private final Context context;

    private Search searchProcess;

    public EmptyFolders(Context context) { this.context = context; }

    /**
     * Background wrapper for search(). The listener is consulted on the UI thread only if one is
     * registered.
     */
    private static class Search extends AsyncTask<Boolean,Void,ChildItem.ChildObject[]> {

        private final EmptyFolders activity;

        private Search(EmptyFolders activity) { this.activity = activity; }

        @Override
        protected ChildItem.ChildObject[] doInBackground(Boolean... params) {
            return new ChildItem.ChildObject[] { search(activity.context) };
        }
        @Override
        protected void onPostExecute(ChildItem.ChildObject[] folders) {
            super.onPostExecute(folders);
            if(activity.hasSearchListener()) activity.onSearchFinishedListener.onSearchFinished(folders);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(activity.hasSearchListener()) activity.onSearchFinishedListener.onSearchStarted();
        }
    }

    /**
     * isPurchase is checked first, then the storage permission, then isScan. Only when all three
     * pass does the full recursive walk run on the caller's thread.
     */
    public static ChildItem get(Context context, boolean isScan, boolean isPurchase) {

        ChildItem folders = new ChildItem(
                GroupItem.Type.emptyFolder,
                new GroupItem.Header(
                        ContextCompat.getDrawable(context, R.mipmap.ic_directories_empty),
                        context.getString(R.string.emptyfolders)
                ),
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                true
        );

        if (!isPurchase) folders.setReason(ChildItem.Reason.notBought);
        else if (!Permission.has(context, folders.getPermission())) folders.setReason(ChildItem.Reason.missingPermission);
        else if (!isScan) folders.setReason(ChildItem.Reason.skipped);
        else {
            folders.setChildData(new ChildItem.ChildObject[]{
                    search(context)
            });
        }

        return folders;
    }

    /**
     * Climbs at most one level. If the parent is writable and lists exactly one entry, the
     * parent's path is returned; otherwise the folder's own path is kept. For example, an empty
     * /sdcard/A/B whose parent A contains only B yields "/sdcard/A". If A also contains C, the
     * result is "/sdcard/A/B", and a read-only parent also keeps the folder's own path.
     */
    private static String parentFolderRecursive(File dir) {
        String dirPath = dir.getAbsolutePath();

        File dirParent = dir.getParentFile();
        if (dirParent.canWrite()) {
            File[] files=dirParent.listFiles();

            if (files==null || files.length!=1) {
                dirPath=dir.getAbsolutePath();
            } else {
                dirPath=dirParent.getAbsolutePath();
            }
        }

        return dirPath;
    }

    public static ChildItem.ChildObject search(Context context) {
        ArrayList<String> data = searchRecursive( Environment.getExternalStorageDirectory() );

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
                context.getString(R.string.emptyfolders),
                dataUnique.toArray()
        );
    }


    /**
     * Plain files add nothing. A directory is reported when its listing is null or has zero
     * length. Otherwise the walk recurses into every child unless the sole child is ".nomedia".
     */
    private static ArrayList<String> searchRecursive(File dir) {
        ArrayList<String> data = new ArrayList<>();

        if (dir.isDirectory()) {
            File[] files=dir.listFiles();

            if(files!=null && files.length>0) {
                //found nomedia only?
                if (files.length==1 && files[0].getName().equals(".nomedia")) {
                    data.add(parentFolderRecursive(dir));
                } else {
                    for (File sub : files) {
                        data.addAll(searchRecursive(sub));
                    }
                }
            } else {
                data.add(parentFolderRecursive(dir));
            }
        }

        return data;
    }

    /**
     * Replaces the stored task with a new one on the thread-pool executor.
     */
    public void start() {
        searchProcess = new Search(this);
        searchProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
