/*
 * Tracks one shredding run for ShredderNotificationService. It owns a ShredderData worker, counts
 * progress units against a total, groups errors by type, and forwards progress and completion to
 * the service so the run's notification follows the work. With a SelectedData array, the total is
 * summed at construction, and start() hands the reversed array to the worker. With DocumentFiles,
 * the PrepareFiles background task first resolves the matching writable files under the granted
 * storage tree, then calls setData and start itself. stop() cancels any pending preparation and
 * the worker, and the listener ignores errors and progress once the worker reports stopped.
 */
package com.lanrorex.androideraser.shred;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.shredder.explorer.ExplorerStorage;
import com.lanrorex.androideraser.shredder.report.ReportDetailModel;
import com.lanrorex.androideraser.shredder.search.adapter.GroupItem;
import com.lanrorex.androideraser.shredder.shred.ShredderData;
import com.lanrorex.androideraser.shredder.shred.ShredderDataListener;
import com.lanrorex.androideraser.shredder.shred.adapters.SelectedData;
import com.lanrorex.androideraser.shredder.shred.methods.EraseMethods;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ShredderNotification {
    private final ShredderNotificationService service;
    private final EraseMethods.EraseMethod mEraseMethod;
    private final Date startTime;
    /**
     * Errors grouped by item type. Its size is the number of types that had errors, not the number
     * of errors, and that size decides success and the error count in the report.
     */
    private final HashMap<GroupItem.Type, ArrayList<Object>> mError = new HashMap<>();
    private ShredderData mShredderData;
    private SelectedData[] mData;
    /**
     * Sum of every item's getSize for the erase method's cycle count. currentProgress counts
     * updateTotalProgress calls against it.
     */
    private int maxProgress = 0;
    private int currentProgress = 0;
    private NotificationCompat.Builder notificationBuilder;
    private int notificationID;
    private PrepareFiles mPrepareFiles;
    private boolean runningInForeground = false;
    private boolean stopped = false;

    public ShredderNotification(ShredderNotificationService service, EraseMethods.EraseMethod eraseMethod, SelectedData[] data) {
        this.service = service;
        mEraseMethod = eraseMethod;
        startTime = new Date();
        // Random int that identifies this run's notification and is also built into getChanelId,
        // so each run gets its own cancel action string.
        notificationID = UUID.randomUUID().hashCode();
        setData(data);
        initShredder();
    }

    /**
     * maxProgress stays 0 and mData stays null until PrepareFiles finishes and calls setData, so
     * start() must not run before then. initShredder comes first so stop() and isStopped() work
     * while preparing.
     */
    public ShredderNotification(ShredderNotificationService service, EraseMethods.EraseMethod eraseMethod, ArrayList<DocumentFile> selected, ExplorerStorage storage) {
        this.service = service;
        mEraseMethod = eraseMethod;
        startTime = new Date();
        notificationID = UUID.randomUUID().hashCode();
        initShredder();
        mPrepareFiles = new PrepareFiles(this, selected);
        mPrepareFiles.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, storage);
    }

    private void initShredder() {
        mShredderData = new ShredderData(service, mEraseMethod);
        mShredderData.setOnShredderNewListener(new ShredderDataListener.OnShredderNewListener() {
            // Starts at -1, so the first progress update always carries text.
            long previousPercent = -1;

            @Override
            public void errorOccurred(GroupItem.Type type, Object data) {
                // Errors reported after the run was stopped are not recorded.
                if (!isStopped()) {
                    if (mError.containsKey(type)) {
                        mError.get(type).add(data);
                    } else {
                        ArrayList<Object> temp = new ArrayList<>();
                        temp.add(data);
                        mError.put(type, temp);
                    }
                }
            }

            @Override
            public void onShredderFinished(long totalBytes, boolean stopped, List<ReportDetailModel> details) {
                // Requests a media scan of the external storage root, then lets the service cancel
                // the notification and write the report. The run counts as a success only with no
                // recorded error types and no stop.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(Environment.getExternalStorageDirectory()));
                service.sendBroadcast(intent);
                service.dismissNotification(ShredderNotification.this, totalBytes, mError.size() == 0 && !stopped, details);
            }

            @Override
            public void onShredderStarted() {
                service.createNotification(ShredderNotification.this);
            }

            @Override
            public void onShredderStartedObject(String typeLabel, String objectName, int max) {
                if (!isStopped()) {
                    // Example: 3 of 8 units gives 37.5, which rounds to 38%. The cap keeps 100%
                    // from showing while work remains. With maxProgress 0, 0/0 is NaN and rounds
                    // to 0, while a positive count over 0 is infinite and is capped to 99.
                    long percent = Math.round(((double) currentProgress / (double) (maxProgress)) * 100);
                    if (percent > 99) {
                        percent = 99;
                    }
                    String contentText = percent + "%";
                    service.updateNotification(ShredderNotification.this, objectName, contentText, typeLabel);
                }
            }

            @Override
            public void updateTotalProgress() {
                if (!isStopped()) {
                    currentProgress++;
                    long percent = Math.round(((double) currentProgress / (double) (maxProgress)) * 100);
                    if (percent > 99) {
                        percent = 99;
                    }
                    String contentText = percent + "%";

                    // Only refresh the text when the percentage actually changed
                    if (previousPercent == percent) {
                        // A null text leaves the old text in place, and when every argument is
                        // null, updateNotification posts nothing. So with 1000 units, moving from
                        // 500 to 501 stays at 50% and causes no repost.
                        contentText = null;
                    }
                    previousPercent = percent;
                    // Null title and subtext keep the object name and type label from the last
                    // onShredderStartedObject.
                    service.updateNotification(ShredderNotification.this, null, contentText, null);
                }
            }
        });
    }

    public String getChanelId() {
        // Not a channel: this string is the broadcast action of the run's cancel button and of its
        // receiver. Spaces in the app name become underscores.
        return service.getString(R.string.app_name).replace(" ", "_") + "_Channel_Id_" + notificationID;
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    public EraseMethods.EraseMethod getEraseMethod() {
        return mEraseMethod;
    }

    public HashMap<GroupItem.Type, ArrayList<Object>> getError() {
        return mError;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public NotificationCompat.Builder getNotificationBuilder() {
        return notificationBuilder;
    }

    public int getNotificationID() {
        return notificationID;
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * Set only by this object's stop(), unlike isStopped(), which asks the worker.
     */
    public boolean hasStopped() {
        return stopped;
    }

    public boolean isRunningInForeground() {
        return runningInForeground;
    }

    public boolean isStopped() {
        return mShredderData.isStopped();
    }

    /**
     * Adds to the existing maxProgress rather than resetting it, and each constructor path calls
     * it once.
     */
    public void setData(SelectedData[] data) {
        mData = data;
        for (SelectedData selectedItem : data) {
            maxProgress = maxProgress + selectedItem.getSize(mEraseMethod.mCycles);
        }
    }

    public void setNotificationBuilder(NotificationCompat.Builder builder) {
        notificationBuilder = builder;
    }

    public void setRunningInForeground(boolean runningInForeground) {
        this.runningInForeground = runningInForeground;
    }

    public void start() {
        // Drops the finished preparation task so a later stop() does not cancel it.
        if (mPrepareFiles != null) {
            mPrepareFiles = null;
        }
        // Arrays.asList is a view over mData, so this reverses the array in place and items are
        // shredded in the reverse of their given order.
        Collections.reverse(Arrays.asList(mData));
        mShredderData.start(mData);
    }

    public void stop() {
        if (mPrepareFiles != null) {
            // On a cancelled AsyncTask, onPostExecute is not called, so setData and start never
            // run. doInBackground also polls isCancelled between steps.
            mPrepareFiles.cancel(true);
        }
        mShredderData.stop();
        stopped = true;
    }

    @SuppressWarnings("deprecation")
    private static class PrepareFiles extends AsyncTask<ExplorerStorage, Void, SelectedData[]> {
        private final ArrayList<DocumentFile> selectedPaths;
        private final WeakReference<ShredderNotification> activity;

        public PrepareFiles(ShredderNotification activity, ArrayList<DocumentFile> selectedPaths) {
            this.activity = new WeakReference<>(activity);
            this.selectedPaths = selectedPaths;
        }

        @Override
        protected SelectedData[] doInBackground(ExplorerStorage... paths) {
            // The prefix length of the original root's segments is cut from the path of the first
            // selected file's parent, giving the path relative to the granted root. For example,
            // root segments [x, y] and parent segments [x, y, a, b] leave [a, b], which are then
            // looked up one by one. All selected files are assumed to share that parent.
            DocumentFile temp = paths[0].granted;
            ArrayList<Object> files = new ArrayList<>();
            List<String> tempPath = selectedPaths.get(0).getParentFile().getUri().getPathSegments();
            List<String> pathSegments = tempPath.subList(paths[0].original.getUri().getPathSegments().size(), tempPath.size());

            // Walk down the granted tree to the parent folder of the selected files
            for (String path : pathSegments) {
                if (isCancelled()) {
                    break;
                }
                temp = temp.findFile(path);
                if (temp == null) {
                    break;
                }
            }

            // If any segment is missing, temp is null and the result is an empty file list.
            if (temp != null) {
                DocumentFile[] tempFiles = temp.listFiles();

                if (!isCancelled() && tempFiles != null) {
                    ArrayList<String> tempSelectedPaths = new ArrayList<>();
                    for (DocumentFile path : selectedPaths) {
                        if (isCancelled()) {
                            break;
                        }
                        tempSelectedPaths.add(path.getName());
                    }

                    for (DocumentFile file : tempFiles) {
                        if (isCancelled()) {
                            break;
                        }
                        // Matches children by name and keeps only writable ones. Removing the
                        // matched name stops a duplicate child name from being added twice, and
                        // the loop ends once every name is found. Missing or read-only selections
                        // are dropped without an error.
                        if (tempSelectedPaths.contains(file.getName()) && file.canWrite()) {
                            files.add(file);
                            tempSelectedPaths.remove(file.getName());
                            System.out.println(tempSelectedPaths.size());
                        }

                        if (tempSelectedPaths.size() <= 0) {
                            break;
                        }
                    }
                }
            }
            // Always a single file-type entry, possibly holding no files.
            return new SelectedData[]{new SelectedData(GroupItem.Type.file, files)};
        }

        @Override
        protected void onPostExecute(SelectedData[] result) {
            super.onPostExecute(result);
            // Runs on the main thread once the files are resolved. setData must come before start
            // so the total and the array exist.
            activity.get().setData(result);
            activity.get().start();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // executeOnExecutor runs this synchronously on the calling thread, which is inside the
            // constructor, so the notification is posted before the constructor returns.
            activity.get().service.createNotification(activity.get());
        }
    }
}
