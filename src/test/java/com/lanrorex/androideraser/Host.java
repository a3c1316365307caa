package com.lanrorex.androideraser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingStandIn;
import com.lanrorex.androideraser.screen.DataScreen;
import com.lanrorex.androideraser.shred.ShredderNotificationService;
import com.lanrorex.androideraser.utils.TinyDB;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric: what the system does for the app, such as handing a
 * bound service's binder to bindService.
 */
public final class Host {

    public static final String STORE_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    private Host() {
    }

    /**
     * Creates the shredder service and the store's billing stand-in and registers their binders.
     */
    public static ShredderNotificationService bindServices(Application app, StoreBillingStandIn store) {
        ShredderNotificationService service = Robolectric.setupService(ShredderNotificationService.class);
        Intent intent = new Intent(app, ShredderNotificationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ShredderNotificationService.class), service.onBind(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(STORE_BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", StoreBillingStandIn.class.getName()), store);
        return service;
    }

    /**
     * Starts the app from its launcher as a returning user (the splash already seen) and gives
     * the DataScreen it opens, with the services bound.
     */
    public static ActivityController<DataScreen> launch(StoreBillingStandIn store) {
        Application app = RuntimeEnvironment.getApplication();
        bindServices(app, store);
        new TinyDB(app).putBoolean("Firstlaunch", true);
        Robolectric.buildActivity(Firstlaunch.class).setup();
        return next(DataScreen.class).setup();
    }

    /**
     * Builds the activity that the app started last, from the intent it started it with.
     */
    public static <T extends Activity> ActivityController<T> next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        return Robolectric.buildActivity(type, intent);
    }

    /**
     * Runs the main looper (and so the posted AsyncTask results) until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition, long seconds) {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Collects the texts of the visible text views below root, in layout order.
     */
    public static void texts(View root, List<String> out) {
        if (root.getVisibility() != View.VISIBLE) {
            return;
        }
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts(((ViewGroup) root).getChildAt(i), out);
            }
        }
    }

    public static File screenshot(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }

    /**
     * The host's contacts: the phone rows that the app's query reads and its delete removes. A
     * delete by lookup key answers the number of contacts removed, one however many numbers.
     */
    public static class Contacts extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                cursor.addRow(Arrays.stream(projection).map(row::get).toArray());
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return uri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            rows.removeIf(row -> row.getAsString(ContactsContract.Contacts.LOOKUP_KEY).equals(uri.getLastPathSegment()));
            return before == rows.size() ? 0 : 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Registers the host's contacts provider holding the given contacts, each as {id, name,
     * number, lookup key}.
     */
    public static void contacts(String[]... contacts) {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        for (String[] contact : contacts) {
            ContentValues row = new ContentValues();
            row.put(ContactsContract.CommonDataKinds.Phone._ID, contact[0]);
            row.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, contact[1]);
            row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact[2]);
            row.put(ContactsContract.Contacts.LOOKUP_KEY, contact[3]);
            RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row);
        }
    }
}
