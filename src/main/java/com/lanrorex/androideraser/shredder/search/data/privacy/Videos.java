/*
 * Lists every video known to the MediaStore external video table, and deletes a chosen video
 * together with its thumbnail rows. get builds the list entry and runs search synchronously only
 * when the feature is bought, permitted and requested. start runs the same query on AsyncTask's
 * thread pool and reports the start and finish to the inherited listener. search turns each cursor
 * row into a Struct, and clear takes such a Struct back to remove it, so the id stored there must
 * be the numeric MediaStore _ID.
 */
package com.lanrorex.androideraser.shredder.search.data.privacy;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.shredder.search.SearchChildListener;
import com.lanrorex.androideraser.shredder.search.adapter.ChildItem;
import com.lanrorex.androideraser.shredder.search.adapter.GroupItem;
import com.lanrorex.androideraser.utils.Permission;

import java.util.ArrayList;
import java.util.List;

public class Videos extends SearchChildListener {
    private final Context context;
    private Search searchProcess;


    public Videos(Context context) {
        this.context = context;
    }


    /**
     * Thumbnail rows matching the video id are deleted first, and their count is ignored. Success
     * means the delete on the video's own content URI removed exactly one row, so a video that is
     * already gone returns false. A non-numeric id throws NumberFormatException from
     * Long.parseLong before anything is deleted.
     */
    public static boolean clear(Context context, Struct video) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.parseLong(video.getId()));
        context.getContentResolver().delete(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Video.Thumbnails.VIDEO_ID + " = ?", new String[] {video.getId()});
        return context.getContentResolver().delete(uri, null, null) == 1;
    }

    public static ChildItem get(Context context, boolean search, boolean isBought) {
        ChildItem child = new ChildItem(GroupItem.Type.videos, new GroupItem.Header(ContextCompat.getDrawable(context, R.mipmap.ic_video), context.getString(R.string.videos)), new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, true);
        if (!isBought) {
            child.setReason(ChildItem.Reason.notBought);
        } else if (Permission.has(context, child.getPermission())) {
            if (search) {
                // search always returns one group, possibly with no entries, so this stores a
                // one-element array even when there are no videos.
                child.setChildData(new ChildItem.ChildObject[] {search(context)});
            } else {
                child.setReason(ChildItem.Reason.skipped);
            }
        } else {
            child.setReason(ChildItem.Reason.missingPermission);
        }
        return child;
    }

    /**
     * Queries all external videos with no selection or sort order, so rows come back in the
     * provider's order. Any exception is printed and the rows read so far are kept, and the cursor
     * is closed in every case. The result is always a single group titled with the videos string,
     * and it holds Struct objects rather than path strings.
     */
    public static ChildItem.ChildObject search(Context context) {
        List<Struct> results = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DISPLAY_NAME, MediaStore.Video.VideoColumns.DATA},  null, null, null);
            // moveToFirst is false for an empty result, which skips the loop and yields an empty
            // group.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME));
                    String data = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                    results.add(new Struct(id, name, data));
                } while(cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ChildItem.ChildObject(context.getString(R.string.videos), results.toArray());
    }



    /**
     * Each call creates a fresh task, because an AsyncTask instance can execute only once.
     */
    public void start() {
        searchProcess = new Search(this);
        searchProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * One video row: its MediaStore _ID as text, its display name and the DATA column value, which
     * holds the file path.
     */
    public static class Struct {
        private final String id;
        private final String name;
        private final String path;

        public Struct(String id, String name, String path) {
            this.id = id;
            this.name = name;
            this.path = path;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }
    }

    private static class Search extends AsyncTask<Boolean, Void, ChildItem.ChildObject[]> {
        private final Videos activity;

        private Search(Videos activity) {
            this.activity = activity;
        }

        @Override
        protected ChildItem.ChildObject[] doInBackground(Boolean... params) {
            // Wrapped in a one-element array to fit the task's result type, the same shape that
            // get stores.
            return new ChildItem.ChildObject[] {Videos.search(activity.context)};
        }

        @Override
        protected void onPostExecute(ChildItem.ChildObject[] result) {
            super.onPostExecute(result);
            if (activity.hasSearchListener()) {
                activity.onSearchFinishedListener.onSearchFinished(result);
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
