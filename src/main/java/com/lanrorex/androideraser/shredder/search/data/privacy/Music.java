/*
 * Lists audio files from the shared media store and deletes them by id. get checks purchase, then
 * the storage permission, then the scan flag before calling search synchronously. start runs the
 * same search on the thread pool and reports start and finish to the inherited listener. Each
 * Struct carries the media row id that clear turns back into a content URI.
 */
package com.lanrorex.androideraser.shredder.search.data.privacy;

import android.Manifest;
import android.content.ContentResolver;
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

public class Music extends SearchChildListener {

    /**
     * One audio row: the media id as text, the display name and the file path from the DATA
     * column.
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

    /**
     * Background wrapper around search. The listener is checked on the main thread before each
     * callback, so with none set the result is dropped.
     */
    private static class Search extends AsyncTask<Boolean, Void, ChildItem.ChildObject[]>
    {
        private final Music activity;

        private Search(Music activity) {
            this.activity = activity;
        }

        @Override
        protected void onPostExecute(ChildItem.ChildObject[] data)
        {
            super.onPostExecute(data);
            if (activity.hasSearchListener()) {
                activity.onSearchFinishedListener.onSearchFinished(data);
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
        protected ChildItem.ChildObject[] doInBackground(Boolean... booleans)
        {
            return new ChildItem.ChildObject[]{search(activity.context)};
        }
    }

    private final Context context;
    private Search searchProcess;

    public Music(Context context) {
        this.context = context;
    }

    /**
     * Builds the item URI from the numeric id, so a non-numeric id throws NumberFormatException to
     * the caller. Returns true only when exactly one row is deleted.
     */
    public static boolean clear(Context context, Struct file) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(file.getId()));
        ContentResolver resolver = context.getContentResolver();
        return resolver.delete(uri, null, null) == 1;
    }

    public static ChildItem get(Context context, boolean scan, boolean ultraBought) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        GroupItem.Header header = new GroupItem.Header(ContextCompat.getDrawable(context, R.mipmap.ic_music), context.getString(R.string.music));

        ChildItem data = new ChildItem(GroupItem.Type.music, header, permissions,true);
        // Only WRITE_EXTERNAL_STORAGE is required here. Because of the order of checks, notBought
        // wins over missingPermission, and skipped is set only when both pass but scan is false.
        if (!ultraBought) {
            data.setReason(ChildItem.Reason.notBought);
        }
        else if (Permission.has(context, data.getPermission())) {
            if (scan) {
                ChildItem.ChildObject childObject = search(context);
                data.setChildData(new ChildItem.ChildObject[]{childObject});
            } else {
                data.setReason(ChildItem.Reason.skipped);
            }
        } else {
            data.setReason(ChildItem.Reason.missingPermission);
        }
        return data;
    }

    /**
     * Reads every audio row with no filter and in the provider's default order. If the query fails
     * midway, the stack trace is printed and the rows collected so far are returned; the cursor is
     * always closed.
     */
    public static ChildItem.ChildObject search(Context context) {
        List<Struct> audios = new ArrayList<>();

        Cursor cursor = null;
        try {
            String[] projection = {
                    MediaStore.Audio.AudioColumns._ID,
                    MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                    MediaStore.Audio.AudioColumns.DATA
            };
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
                        String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME));
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                        audios.add(new Struct(id, name, path));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Wraps all rows in one ChildObject labelled with the music string. An empty or failed
        // scan yields an empty array, not null.
        return new ChildItem.ChildObject(context.getString(R.string.music), audios.toArray());
    }

    /**
     * Starts a fresh task on the shared pool each time, replacing the reference to any earlier
     * one.
     */
    public void start()
    {
        searchProcess = new Search(this);
        searchProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
