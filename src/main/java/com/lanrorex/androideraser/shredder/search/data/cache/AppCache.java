/*
 * Finds the files under each installed app's cache folder, read from a "data" directory beneath
 * the path Storage.getApplicationDirectory returns, and groups them per app into ChildItem entries
 * for the search listener. start launches a fresh Search task on the shared thread pool with a
 * scan flag, and stop cancels it and reports the stop. The task tells the listener when it starts.
 * It then delivers either the sorted result with its readable total size or, after cancellation,
 * whatever it had gathered with the canceled label.
 */
package com.lanrorex.androideraser.shredder.search.data.cache;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.shredder.Storage;
import com.lanrorex.androideraser.shredder.search.SearchListener;
import com.lanrorex.androideraser.shredder.search.adapter.ChildItem;
import com.lanrorex.androideraser.shredder.search.adapter.GroupItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppCache extends SearchListener {
    private final Context context;
    private Search searchProcess;

    public AppCache(Context context) {
        this.context = context;
    }

    public void start(boolean scan) {
        searchProcess = new Search(this);
        // The Boolean becomes params[0] in doInBackground; false makes the task return an empty
        // array without reading the package list.
        searchProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scan);
    }

    public void stop() {
        // Passing true lets AsyncTask interrupt the worker thread; the task also polls isCancelled
        // between apps and at each recursion step.
        searchProcess.cancel(true);

        if (hasSearchListener()) {
            onSearchFinishedListener.onSearchStopped();
        }
    }

    private static class Search extends AsyncTask<Boolean, Void, ChildItem[]> {
        private final AppCache activity;
        @SuppressWarnings("FieldCanBeLocal")
        private int currentPosition = 0;

        private Search(AppCache activity) {
            this.activity = activity;
        }

        /**
         * Recursively flattens dir into leaf entries. Plain files are added as they are. A
         * directory holding only a ".nomedia" file is added as one entry instead of being entered.
         * A directory with no children, or whose listing is null, is added itself unless it is the
         * cache root passed with isTopDir. For example, cache/ with a.tmp and sub/ holding only
         * .nomedia yields two entries, a.tmp and sub; an empty cache/ yields none. Once cancelled
         * it returns an empty list at every level.
         */
        private ArrayList<CacheItem> getFiles(String app, File dir, boolean isTopDir) {
            ArrayList<CacheItem> files = new ArrayList<>();

            if (!isCancelled()) {
                if (dir.isDirectory()) {
                    File[] childFiles = dir.listFiles();
                    if (childFiles != null && childFiles.length > 0) {
                        if (childFiles.length == 1 && childFiles[0].getName().equals(".nomedia")) { // empty dir
                            files.add(new CacheItem(true, dir.getAbsolutePath(), app));
                        } else {
                            for (File f : childFiles) {
                                files.addAll(getFiles(app, f, false));
                            }
                        }
                    } else {
                        if (!isTopDir) {
                            files.add(new CacheItem(true, dir.getAbsolutePath(), app));
                        }
                    }
                } else {
                    files.add(new CacheItem(true, dir.getAbsolutePath(), app));
                }
            }

            return files;
        }

        @Override
        protected ChildItem[] doInBackground(Boolean... params) {
            ArrayList<ChildItem> childItems = new ArrayList<>();

            if (params[0]) {
                PackageManager pm = activity.context.getPackageManager();
                File baseDir = new File(Storage.getApplicationDirectory(activity.context), "data");
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                currentPosition = 0;
                for (ApplicationInfo packageInfo : packages) {
                    if (isCancelled()) break;

                    ArrayList<CacheItem> currentFiles = new ArrayList<>();
                    File dir = new File(baseDir, packageInfo.packageName + "/cache");

                    // Folders that are missing or not writable are skipped, so those apps never
                    // get a group.
                    if (dir.exists() && dir.canWrite()) {
                        currentFiles.addAll(getFiles(packageInfo.loadLabel(pm).toString(), dir, true));
                    }

                    // Only apps with at least one entry get a ChildItem, holding a single
                    // ChildObject labelled with the app name whose data are its CacheItems.
                    if (!currentFiles.isEmpty()) {
                        ChildItem childItem = new ChildItem(GroupItem.Type.cache, new GroupItem.Header(packageInfo.loadIcon(pm), packageInfo.loadLabel(pm).toString()), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, true);
                        childItem.setChildData(new ChildItem.ChildObject[]{new ChildItem.ChildObject(packageInfo.loadLabel(pm).toString(), currentFiles.toArray())});

                        childItems.add(childItem);
                    }
                }

                // b is compared to a, so groups are ordered by total byte size, largest first:
                // sizes 500 and 10 put the 500-byte app first. The sort also runs when the loop
                // broke on cancellation, so a partial result is ordered too.
                Collections.sort(childItems, new Comparator<ChildItem>() {
                    @Override
                    public int compare(ChildItem a, ChildItem b) {
                        return Long.valueOf(b.getTotalByteSize()).compareTo(a.getTotalByteSize());
                    }
                });
            }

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
                // A total that is not positive leaves the size text empty rather than formatting
                // zero bytes.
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

    @SuppressWarnings("unused")
    public static class CacheItem {
        private String path;
        private String file;
        private String appName;
        private long size = 0;
        private boolean isFile = false;

        public CacheItem(long size, String path, String appName) {
            this.size = size;
            this.path = path;
            this.appName = appName;
        }

        public CacheItem(boolean isFile, String file, String appName) {
            this.isFile = isFile;
            this.file = file;
            this.appName = appName;
        }

        public String getAppName() {
            return appName;
        }

        public String getFile() {
            return file;
        }

        public String getPath() {
            return path;
        }

        public long getSize() {
            return size;
        }

        public boolean isFile() {
            return isFile;
        }
    }
}
