/*
 * Lists the device's contacts and deletes them by lookup key. get chooses, in order, between not
 * bought, missing permission, skipped and a synchronous search. start runs the same search on the
 * thread pool through the nested AsyncTask and reports it to the inherited listener. search reads
 * phone rows, keeps one entry per lookup key and wraps them in a single ChildObject; clear then
 * takes a Struct's lookup key to remove that contact.
 */
package com.lanrorex.androideraser.shredder.search.data.privacy;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.shredder.search.SearchChildListener;
import com.lanrorex.androideraser.shredder.search.adapter.ChildItem;
import com.lanrorex.androideraser.shredder.search.adapter.GroupItem;
import com.lanrorex.androideraser.utils.Permission;

import java.util.ArrayList;
import java.util.List;

public class Contacts extends SearchChildListener {

    /**
     * One contact as read from a phone row: the row id, the display name, the first number seen
     * for it and the lookup key that clear needs.
     */
    public static class Struct {
        private final String id;
        private final String name;
        private final String number;
        private final String lookup;

        Struct(String id, String name, String number, String lookup) {
            this.id = id;
            this.name = name;
            this.number = number;
            this.lookup = lookup;
        }

        public String getId() {
            return id;
        }
        public String getLookup() {
            return lookup;
        }
        public String getName() {
            return name;
        }
        public String getNumber() {
            return number;
        }
    }

    /**
     * Runs search off the main thread. onPreExecute and onPostExecute run on the main thread and
     * pass start and finish to the listener only when one is set, with the result as a one-element
     * array.
     */
    private static class Search extends AsyncTask<Boolean, Void, ChildItem.ChildObject[]>
    {
        private final Contacts activity;

        private Search(Contacts activity) {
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

    public Contacts(Context context) {
        this.context = context;
    }

    /**
     * Deletes through the lookup URI, so the contact the key resolves to is targeted rather than a
     * single phone row. Returns true only when the resolver reports exactly one row removed, so
     * zero or several both count as failure.
     */
    public static boolean clear(Context context, String lookupKey) {
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        ContentResolver resolver = context.getContentResolver();
        return resolver.delete(uri, null, null) == 1;
    }

    public static ChildItem get(Context context, boolean scan, boolean ultraBought) {
        String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        GroupItem.Header header = new GroupItem.Header(ContextCompat.getDrawable(context, R.mipmap.ic_contact), context.getString(R.string.contacts));

        ChildItem data = new ChildItem(GroupItem.Type.contacts, header, permissions,true);
        // Purchase is checked before permissions, so an unbought category reports notBought even
        // when permissions are granted. With permission but scan false, no child data is set.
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
     * Queries the phone table sorted by display name, so a contact appears once per number. A
     * contact with numbers A and B yields two rows, and only the first row read supplies the
     * stored number. Any exception is printed and the list built so far is still returned; the
     * cursor is closed in every case.
     */
    public static ChildItem.ChildObject search(Context context) {
        List<Struct> contacts = new ArrayList<>();
        List<String> lookupKeys = new ArrayList<>();

        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            String[] projection = {
                    ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.Contacts.LOOKUP_KEY
            };
            String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " ASC";
            cursor = contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection,
                    null,
                    null,
                    sortOrder);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        String lookup = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                        // A contact with several numbers is listed only once
                        if (!lookupKeys.contains(lookup)) {
                            lookupKeys.add(lookup);
                            contacts.add(new Struct(id, name, number, lookup));
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // The label is the contacts string and the payload is an Object array of Struct, so
        // readers must cast each element back.
        return new ChildItem.ChildObject(context.getString(R.string.contacts), contacts.toArray());
    }

    /**
     * Each call makes a new task and replaces the stored one; the task holds this instance until
     * it finishes.
     */
    public void start()
    {
        searchProcess = new Search(this);
        searchProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
