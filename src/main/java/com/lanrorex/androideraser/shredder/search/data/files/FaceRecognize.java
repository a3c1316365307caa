/*
 * Collects every file, and every empty subdirectory, under the ".face" folder at the external
 * storage root into one ChildItem group sorted by name. get() uses its advanced flag as the
 * purchase check, then the permission, then scanAll, and searches synchronously only when all
 * three pass. start() runs search() in a thread-pool AsyncTask that reports to the inherited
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

public class FaceRecognize extends SearchChildListener {

    private final Context context;

    private Search searchProcess;

    public FaceRecognize(Context context) { this.context = context; }

    /**
     * Runs search() in the background and forwards the start and finish events to the listener, if
     * one is set.
     */
    private static class Search extends AsyncTask<Boolean,Void,ChildItem.ChildObject[]> {

        private final FaceRecognize activity;

        private Search(FaceRecognize activity) { this.activity = activity; }

        @Override
        protected ChildItem.ChildObject[] doInBackground(Boolean... params) {
            return new ChildItem.ChildObject[] { search(activity.context) };
        }

        @Override
        protected void onPostExecute(ChildItem.ChildObject[] face) {
            super.onPostExecute(face);
            if(activity.hasSearchListener()) activity.onSearchFinishedListener.onSearchFinished(face);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(activity.hasSearchListener()) activity.onSearchFinishedListener.onSearchStarted();
        }
    }

    /**
     * advanced acts as the purchase flag here: false gives Reason.notBought even when scanAll is
     * true. With permission missing, the result is Reason.missingPermission. Only advanced and
     * scanAll both true, with permission granted, runs the search.
     */
    public static ChildItem get(Context context, boolean scanAll, boolean advanced) {

        ChildItem face = new ChildItem(
                GroupItem.Type.faceRecognize,
                new GroupItem.Header(
                        ContextCompat.getDrawable(context, R.mipmap.ic_apk),
                        context.getString(R.string.child_facialrecognitions)
                ),
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                true
        );

        if (!advanced) face.setReason(ChildItem.Reason.notBought);
        else if (!Permission.has(context, face.getPermission())) face.setReason(ChildItem.Reason.missingPermission);
        else if (!scanAll) face.setReason(ChildItem.Reason.skipped);
        else {
            face.setChildData(new ChildItem.ChildObject[] {
                    search(context)
            });
        }

        return face;
    }

    public static ChildItem.ChildObject search(Context context) {
        // The root is passed with isRootDir true, so an empty ".face" folder itself is not listed
        // as a result.
        ArrayList<String> data = searchRecursive(
                new File(Environment.getExternalStorageDirectory(), ".face"),
                true
        );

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
                context.getString(R.string.child_facialrecognitions),
                dataUnique.toArray()
        );
    }

    /**
     * Every plain file is added, and a directory with children is descended into. A directory with
     * a null or empty listing is added unless it is the root. For example, ".face/a/x.dat" plus an
     * empty ".face/b" yields both of those paths, while an empty ".face" yields nothing.
     */
    private static ArrayList<String> searchRecursive(File dir, boolean isRootDir) {
        ArrayList<String> list = new ArrayList<>();

        if(dir.isDirectory()) {
            File[] children = dir.listFiles();

            if (children != null && children.length > 0) {
                for (File child : children) {
                    list.addAll(FaceRecognize.searchRecursive(child,false));
                }
            } else if (!isRootDir){
                list.add(dir.getAbsolutePath());
            }
        } else {
            list.add(dir.getAbsolutePath());
        }

        return list;
    }

    /**
     * Each call starts a fresh task on the shared thread-pool executor.
     */
    public void start() {
        searchProcess = new Search(this);
        searchProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
