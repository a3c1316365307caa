/*
 * Lists images from the shared media store and deletes them along with their thumbnail rows. get
 * applies the purchase, permission and scan checks in that order and may run search synchronously.
 * start runs search on the thread pool and reports through the inherited listener. clear relies on
 * the Struct id being the media row id that search read.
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

public class Photos extends SearchChildListener {

    /**
     * One image row: the media id as text, the display name and the file path from the DATA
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
     * AsyncTask around search. Its pre and post steps run on the main thread and call the listener
     * only if one is registered.
     */
    private static class Search extends AsyncTask<Boolean, Void, ChildItem.ChildObject[]>
    {
        private final Photos activity;

        private Search(Photos activity) {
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

    public Photos(Context context) {
        this.context = context;
    }

    /**
     * The id is parsed before anything is deleted, so a non-numeric id throws
     * NumberFormatException and removes nothing. The count from the thumbnail delete is ignored.
     * The result is true only when exactly one image row is removed, so a missing image returns
     * false even if thumbnails were deleted.
     */
    public static boolean clear(Context context, Struct file) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(file.getId()));
        ContentResolver resolver = context.getContentResolver();
        // Remove the image's thumbnails before the image itself
        context.getContentResolver().delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Images.Thumbnails.IMAGE_ID + " = ?",
                new String[]{file.getId()});
        return resolver.delete(uri, null, null) == 1;
    }

    public static ChildItem get(Context context, boolean scan, boolean ultraBought) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        GroupItem.Header header = new GroupItem.Header(ContextCompat.getDrawable(context, R.mipmap.ic_photos), context.getString(R.string.photos));

        ChildItem data = new ChildItem(GroupItem.Type.photos, header, permissions,true);
        // notBought is decided before permission, and skipped applies only once permission is
        // held. A successful scan stores one ChildObject and does not set the reason here.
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
     * Queries all image rows, unfiltered and in provider order. Failures are printed and the
     * partial list is kept, and the cursor is closed in finally on every path.
     */
    public static ChildItem.ChildObject search(Context context) {
        List<Struct> photos = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Images.ImageColumns._ID,
                            MediaStore.Images.ImageColumns.DISPLAY_NAME,
                            MediaStore.Images.ImageColumns.DATA
                    }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                        String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                        photos.add(new Struct(id, name, path));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Returns one ChildObject labelled with the photos string. Its payload is an Object array
        // of Struct, empty when nothing was found.
        return new ChildItem.ChildObject(context.getString(R.string.photos), photos.toArray());
    }

    /**
     * Each call creates and runs a new task, overwriting searchProcess.
     */
    public void start()
    {
        searchProcess = new Search(this);
        searchProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
