/*
 * Builds one ChildItem per usable storage volume reported by StorageUtils.getStorageList, on a
 * background AsyncTask, for the search listener. start passes three flags that the task reads as
 * params: params[1] decides whether an item is marked notBought, and params[2] switches between
 * the freespace type over all volumes and the completeErase type over removable ones only. For
 * each kept volume, the file-based DocumentFile is swapped for a saved granted tree where one
 * exists. Results are sorted by title and reported as started, finished with a size text, or
 * canceled.
 */
package com.lanrorex.androideraser.shredder.search.data.devices;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.shredder.Storage;
import com.lanrorex.androideraser.shredder.explorer.ExplorerStorage;
import com.lanrorex.androideraser.shredder.search.SearchListener;
import com.lanrorex.androideraser.shredder.search.adapter.ChildItem;
import com.lanrorex.androideraser.shredder.search.adapter.GroupItem;
import com.lanrorex.androideraser.utils.Permission;
import com.lanrorex.androideraser.utils.TinyDB;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Devices extends SearchListener {
    public static final int GRANT_URI_REQUEST_CODE = 23;
    private final Context context;
    private Search searchProcess;

    public Devices(Context context) {
        this.context = context;
    }

    /**
     * Looks up a tree URI saved in TinyDB under the document's URI path and opens it with
     * DocumentFile.fromTreeUri. With no saved entry, the null value makes Uri.parse throw, and the
     * catch falls back to returning the given documentFile unchanged.
     */
    public static DocumentFile getGrantedDocumentFile(Context context, DocumentFile documentFile) {
        TinyDB tinyDB = new TinyDB(context);

        try {
            String savedUriPath = tinyDB.getString(documentFile.getUri().getPath(), null);
            Uri uri = Uri.parse(savedUriPath);
            if (uri != null) {
                return DocumentFile.fromTreeUri(context, uri);
            }
        } catch (Exception ignored) {

        }

        return documentFile;
    }

    public void start(boolean searchForSdCard, boolean isFullVersion, boolean isDeviceWipe) {
        searchProcess = new Search(this);
        // The three flags arrive in doInBackground as params[0], params[1] and params[2], in this
        // order.
        searchProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchForSdCard, isFullVersion, isDeviceWipe);
    }

    public void stop() {
        searchProcess.cancel(true);

        if (hasSearchListener()) {
            onSearchFinishedListener.onSearchStopped();
        }
    }

    private static class Search extends AsyncTask<Boolean, Void, ChildItem[]> {
        private final Devices activity;

        private Search(Devices activity) {
            this.activity = activity;
        }

        @Override
        protected ChildItem[] doInBackground(Boolean... params) {
            ArrayList<ChildItem> childItems = new ArrayList<>();

            for (StorageUtils.StorageInfo storageInfo : StorageUtils.getStorageList()) {
                if (isCancelled()) break;

                if (storageInfo != null) {
                    // Removable volumes are always kept, and non-removable ones only when
                    // params[2] is set. With params[2] false, an internal drive is skipped and an
                    // SD card kept; with it true, both are kept.
                    if (!storageInfo.removable && params[2] || storageInfo.removable) {
                        try {
                            String devicePath = storageInfo.getPath();
                            File file = new File(devicePath);

                            // A volume whose path does not exist, or that is marked read-only,
                            // gets no item at all.
                            if (file.exists() && !storageInfo.readonly) {
                                DocumentFile documentFile = DocumentFile.fromFile(file);
                                documentFile = getGrantedDocumentFile(activity.context, documentFile);

                                GroupItem.Type type = (params[2]) ? GroupItem.Type.freespace : GroupItem.Type.completeErase;

                                Drawable icon = ContextCompat.getDrawable(activity.context, (!storageInfo.removable) ? R.mipmap.ic_hard_drive : R.mipmap.ic_sd_card);
                                String title = storageInfo.getDisplayName(activity.context);
                                // Shows free space when params[2] is set and total size otherwise,
                                // both measured at the volume's path, which a granted tree's
                                // document address is not.
                                String sizeString = Storage.humanReadableByteCount((params[2]) ? Storage.getAvailableSize(devicePath) : Storage.getTotalSize(devicePath));
                                String[] permission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

                                ChildItem childItem = new ChildItem(type, new GroupItem.Header(icon, title, sizeString), permission);

                                // The checks run in order, so a missing purchase wins over a
                                // missing permission. Only the success case gets child data for
                                // the explorer.
                                if (!params[1]) {
                                    childItem.setReason(ChildItem.Reason.notBought);
                                } else if (!Permission.has(activity.context, childItem.getPermission())) {
                                    childItem.setReason(ChildItem.Reason.missingPermission);
                                } else {
                                    childItem.setReason(ChildItem.Reason.success);
                                    // ExplorerStorage receives the plain file-based DocumentFile
                                    // and, as its second argument, the granted one only when it is
                                    // writable, otherwise null.
                                    childItem.setChildData(new ChildItem.ChildObject[]{new ChildItem.ChildObject(storageInfo.getDisplayName(activity.context), new Object[]{new ExplorerStorage(DocumentFile.fromFile(file), (documentFile.canWrite()) ? documentFile : null)})});
                                }

                                childItems.add(childItem);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Ordered by header title ignoring case; this also runs after the loop breaks on
            // cancellation.
            Collections.sort(childItems, new Comparator<ChildItem>() {
                @Override
                public int compare(ChildItem a, ChildItem b) {
                    return a.getChildHeader().getHeaderTitle().compareToIgnoreCase(b.getChildHeader().getHeaderTitle());
                }
            });

            return childItems.toArray(new ChildItem[childItems.size()]);
        }

        @Override
        protected void onCancelled(ChildItem[] childItems) {
            super.onCancelled(childItems);

            if (activity.hasSearchListener()) {
                activity.onSearchFinishedListener.onSearchFinished(childItems, activity.context.getString(R.string.canceled));
            }
        }

        @Override
        protected void onPostExecute(ChildItem[] result) {
            super.onPostExecute(result);

            if (activity.hasSearchListener()) {
                long size = Storage.getChildItemsSize(result);
                // The size text stays empty when Storage.getChildItemsSize gives a value that is
                // not positive.
                String sizeString = "";
                if (size > 0) {
                    sizeString = Storage.humanReadableByteCount(size);
                }

                activity.onSearchFinishedListener.onSearchFinished(result, sizeString);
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
