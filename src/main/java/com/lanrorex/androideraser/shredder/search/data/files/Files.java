/*
 * Runs the file-category searches (downloads, empty folders, APKs and, optionally,
 * face-recognition data and app leftovers) in one background task and delivers the resulting
 * groups sorted by header title. start() passes seven flags positionally, and doInBackground reads
 * them back by index, so the two orders must match. On success the listener also receives the
 * groups' total size in readable form. stop() cancels the task, and the result is then delivered
 * with a canceled label instead of a size.
 */
package com.lanrorex.androideraser.shredder.search.data.files;

import android.content.Context;
import android.os.AsyncTask;

import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.shredder.Storage;
import com.lanrorex.androideraser.shredder.search.SearchListener;
import com.lanrorex.androideraser.shredder.search.adapter.ChildItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Files extends SearchListener {

    private final Context context;

    private Search searchProcess;

    public Files(Context context) { this.context = context; }

    private static class Search extends AsyncTask<Boolean, Void, ChildItem[]> {

        private final Files activity;

        private Search(Files activity) { this.activity = activity; }

        /**
         * Index map: 0 isScan, 1 isPure, 2 isApp, 3 isAppResidue, 4 isDownload, 5 isEmptyFolder, 6
         * isFaceRecognition. Index 0 is passed as the scan flag of every group, and each
         * per-category flag becomes that group's purchase argument. Index 1 decides whether the
         * face and leftover groups are added at all.
         */
        @Override
        protected ChildItem[] doInBackground(Boolean... items) {

            ArrayList<ChildItem> groups = new ArrayList<>();

            // Cancellation is checked only between groups, so a get() that is already running
            // finishes before the next check skips the remaining groups.
            if(!isCancelled()) groups.add(Downloads.get(activity.context, items[0], items[4]));
            if(!isCancelled()) groups.add(EmptyFolders.get(activity.context, items[0], items[5]));
            if(!isCancelled()) groups.add(Apk.get(activity.context, items[0], items[2]));
            if(!isCancelled() && items[1]) groups.add(FaceRecognize.get(activity.context, items[0], items[6]));
            if(!isCancelled() && items[1]) groups.add(AppResidues.get(activity.context, items[0], items[3]));

            // sort according to header title
            Collections.sort(groups, new Comparator<ChildItem>() {
                @Override
                public int compare(ChildItem o1, ChildItem o2) {
                    return o1.getChildHeader().getHeaderTitle().compareToIgnoreCase(o2.getChildHeader().getHeaderTitle());
                }
            });

            return groups.toArray(new ChildItem[groups.size()]);
        }

        @Override
        protected void onCancelled(ChildItem[] files) {
            super.onCancelled(files);
            if (activity.hasSearchListener()) activity.onSearchFinishedListener.onSearchFinished(files, activity.context.getString(R.string.canceled));
        }

        @Override
        protected void onPostExecute(ChildItem[] files) {
            super.onPostExecute(files);
            if(activity.hasSearchListener()) {
                // A total of zero becomes an empty string rather than a formatted "0" value.
                long size = Storage.getChildItemsSize(files);
                String sizeHuman = (size > 0) ? Storage.humanReadableByteCount(size) : "";
                activity.onSearchFinishedListener.onSearchFinished(files, sizeHuman);
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(activity.hasSearchListener()) activity.onSearchFinishedListener.onSearchStarted();
        }
    }

    /**
     * The varargs order here defines the indices read in doInBackground, so reordering these
     * parameters silently swaps flags.
     */
    public void start(boolean isScan, boolean isPure, boolean isApp, boolean isAppResidue, boolean isDownload, boolean isEmptyFolder, boolean isFaceRecognition) {
        searchProcess = new Search(this);
        searchProcess.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                isScan,
                isPure,
                isApp,
                isAppResidue,
                isDownload,
                isEmptyFolder,
                isFaceRecognition
        );
    }

    /**
     * Must follow start(), because it uses the task that start() created. onSearchStopped fires
     * immediately, and the task's onCancelled callback follows later, after doInBackground
     * returns.
     */
    public void stop() {
        searchProcess.cancel(true);
        if (hasSearchListener()) onSearchFinishedListener.onSearchStopped();
    }

}
