/*
 * Runs the privacy scan across all categories in one background task and hands the sorted results,
 * plus a size message, to the listener. start packs nine flags into the task's varargs.
 * doInBackground calls each category's get in turn, checking for cancellation before each call,
 * then sorts by header title. stop cancels the task and tells the listener at once, while the
 * task's cancelled callback later delivers any partial results.
 */
package com.lanrorex.androideraser.shredder.search.data.privacy;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;

import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.shredder.Storage;
import com.lanrorex.androideraser.shredder.search.SearchListener;
import com.lanrorex.androideraser.shredder.search.adapter.ChildItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Privacy extends SearchListener {

    private static class Search extends AsyncTask<Boolean, Void, ChildItem[]>
    {
        private final Privacy activity;
        /**
         * Fetched when the task is built, on the thread that calls start, and handed to
         * ClipBoard.get.
         */
        private final ClipboardManager clipboard;

        private Search(Privacy activity) {
            this.activity = activity;
            clipboard = (ClipboardManager)activity.context.getSystemService(Context.CLIPBOARD_SERVICE);
        }

        @Override
        protected void onPostExecute(ChildItem[] data)
        {
            super.onPostExecute(data);
            if (activity.hasSearchListener()) {
                // The estimate sums the sizes of the items. When it is zero or less the message is
                // empty; otherwise it is "~ " followed by the formatted size.
                long estimate = Storage.getChildItemsSize(data);
                String message = (estimate > 0 ? "~ " + Storage.humanReadableByteCount(estimate) : "");
                activity.onSearchFinishedListener.onSearchFinished(data, message);
            }
        }

        /**
         * Fires instead of onPostExecute after cancel, with whatever doInBackground returned, so
         * the listener can get a partial list labelled with the canceled string.
         */
        @Override
        protected void onCancelled(ChildItem[] data)
        {
            super.onCancelled(data);
            if (activity.hasSearchListener()) {
                activity.onSearchFinishedListener.onSearchFinished(data, activity.context.getString(R.string.canceled));
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (activity.hasSearchListener()) {
                activity.onSearchFinishedListener.onSearchStarted();
            }
        }

        @Override
        protected ChildItem[] doInBackground(Boolean... booleans)
        {
            // Index 0 is the scan flag passed to every category. Indexes 2 to 8 are the
            // per-category purchase flags, in the order start lists them. Index 1 is not read
            // here.
            List<ChildItem> dataList = new ArrayList<>();

            if (!isCancelled()) {
                ChildItem dataItem = ClipBoard.get(clipboard, activity.context, booleans[0], booleans[2]);
                dataList.add(dataItem);
            }
            if (!isCancelled()) {
                ChildItem dataItem = Contacts.get(activity.context, booleans[0], booleans[3]);
                dataList.add(dataItem);
            }
            if (!isCancelled()) {
                ChildItem dataItem = Photos.get(activity.context, booleans[0], booleans[4]);
                dataList.add(dataItem);
            }
            if (!isCancelled()) {
                ChildItem dataItem = Videos.get(activity.context, booleans[0], booleans[5]);
                dataList.add(dataItem);
            }
            if (!isCancelled()) {
                ChildItem dataItem = Music.get(activity.context, booleans[0], booleans[6]);
                dataList.add(dataItem);
            }
            if (!isCancelled()) {
                ChildItem dataItem = WhatsApp.get(activity.context, booleans[0], booleans[7]);
                dataList.add(dataItem);
            }
            if (!isCancelled()) {
                ChildItem dataItem = Thumbnails.get(activity.context, booleans[0], booleans[8]);
                dataList.add(dataItem);
            }

            // Sorting by the localized header title, ignoring case, makes the result order follow
            // those strings rather than the order in which the categories were queried.
            Collections.sort(dataList, new Comparator<ChildItem>() {
                @Override
                public int compare(ChildItem data, ChildItem other) {
                    return data.getChildHeader().getHeaderTitle().compareToIgnoreCase(other.getChildHeader().getHeaderTitle());
                }
            });

            return dataList.toArray(new ChildItem[dataList.size()]);
        }
    }

    private final Context context;
    private Search searchProcess;

    public Privacy(Context context) {
        this.context = context;
    }

    /**
     * The nine arguments must keep this order, because doInBackground reads them by position.
     */
    public void start(boolean scan,
                      boolean btnScan,
                      boolean ultraBoughtClipboard,
                      boolean ultraBoughtContacts,
                      boolean ultraBoughtPhotos,
                      boolean ultraBoughtVideos,
                      boolean ultraBoughtMusic,
                      boolean ultraBoughtWhatsApp,
                      boolean ultraBoughtThumbnails) {
        searchProcess = new Search(this);
        searchProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scan, btnScan, ultraBoughtClipboard, ultraBoughtContacts, ultraBoughtPhotos, ultraBoughtVideos, ultraBoughtMusic, ultraBoughtWhatsApp, ultraBoughtThumbnails);
    }

    /**
     * searchProcess is set only by start, so start must run first. The listener hears
     * onSearchStopped at once and may later also get onSearchFinished from onCancelled.
     */
    public void stop() {
        searchProcess.cancel(true);
        if (hasSearchListener()) {
            onSearchFinishedListener.onSearchStopped();
        }
    }
}
