/*
 * Drives the shredding service end to end under Robolectric and checks files, clipboard, contacts,
 * notifications and stored reports. Each test binds the service, starts runs through start, waits
 * for their reports with finish, then asserts. start captures the worker runnable that
 * createProcess hands to AsyncTask and finds the new run in the service's queue by reflection. It
 * wraps the run's listener to count progress ticks and swaps the task's main-thread handler, so
 * the worker blocks on each message until the main thread has handled it. That lockstep lets a
 * Tick inspect files and notifications between passes; runs and callbacks are shared by every
 * start call in a test.
 */
package com.lanrorex.androideraser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.documentfile.provider.DocumentFile;

import com.android.vending.billing.StoreBillingStandIn;
import com.lanrorex.androideraser.screen.MethodScreen;
import com.lanrorex.androideraser.shred.ShredderNotification;
import com.lanrorex.androideraser.shred.ShredderNotificationService;
import com.lanrorex.androideraser.shredder.explorer.ExplorerStorage;
import com.lanrorex.androideraser.shredder.report.Report;
import com.lanrorex.androideraser.shredder.report.ReportRow;
import com.lanrorex.androideraser.shredder.search.adapter.GroupItem;
import com.lanrorex.androideraser.shredder.search.data.privacy.Contacts;
import com.lanrorex.androideraser.shredder.shred.ShredderData;
import com.lanrorex.androideraser.shredder.shred.ShredderDataListener.OnShredderNewListener;
import com.lanrorex.androideraser.shredder.shred.adapters.SelectedData;
import com.lanrorex.androideraser.shredder.shred.methods.EraseMethods;
import com.lanrorex.androideraser.shredder.shred.methods.algorithms.Shred0x00;
import com.lanrorex.androideraser.shredder.shred.methods.algorithms.ShredDODME;
import com.lanrorex.androideraser.utils.TinyDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * The shredding engine as ShredScreen.startProcess drives it: createProcess on the bound service,
 * the run on a worker thread, its notification and its report.
 */
@RunWith(RobolectricTestRunner.class)
public class ShredEngineTest {

    /**
     * Byte length of every file made by file(); the byte totals asserted below are derived from
     * it.
     */
    private static final int SIZE = 4096;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Runs already started in this test, so start can tell the one new key in the service's queue
     * from older ones.
     */
    private final List<Object> runs = new ArrayList<>();
    /** The threads the runs' listener callbacks ran on. */
    private final Set<Thread> callbacks = ConcurrentHashMap.newKeySet();
    /**
     * The service every start call in the current test creates its runs on.
     */
    private ShredderNotificationService service;

    /**
     * Called on the run's worker thread after the main thread has handled each progress tick, with
     * the tick count.
     */
    interface Tick {
        /**
         * Anything thrown here is rethrown on the worker as a RuntimeException by the handler
         * installed in start.
         */
        void at(int tick) throws Exception;
    }

    @Before
    public void bind() {
        service = Host.bindServices(app, new StoreBillingStandIn());
    }

    @Test
    public void eachMethodWritesItsPassesThenDeletesTheFile() throws Exception {
        // what a file holds after each pass: 0 zeros, F ones, ? random; the last pass deletes it
        String[] passes = {"-", "0F-", "F0-", "0F?-", "0F0F0F-", "??-"};
        StringBuilder[] seen = new StringBuilder[passes.length];
        for (int m = 0; m < passes.length; m++) {
            File file = file("m" + m);
            StringBuilder log = seen[m] = new StringBuilder();
            // log gains one character per progress tick, so each string's length is the method's
            // tick count; index m must match the m-th entry of MethodScreen.mMethods, so the table
            // follows that list's order.
            start(((MethodsAdapter.MethodItem) MethodScreen.mMethods[m]).getEraseMethod(), t -> log.append(look(file)), files(file));
        }
        // The six runs go in parallel, so this waits until all six reports are stored.
        finish(passes.length);
        assertEquals(Arrays.asList(passes), Arrays.stream(seen).map(String::valueOf).collect(Collectors.toList()));
    }

    @Test
    public void clipboardAndContactsAreCleared() throws Exception {
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("pin", "1234"));
        Object[] contacts = contacts();
        // The three seeded rows come back as two contacts, both handed to the run.
        assertEquals(2, contacts.length);
        // The clipboard item is selected with a single placeholder object.
        start(new Shred0x00(), t -> { }, new SelectedData(GroupItem.Type.clipboard, new Object[]{0}),
                new SelectedData(GroupItem.Type.contacts, contacts));
        finish(1);
        // A cleared clipboard still holds a clip, one whose text is empty.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(0, Contacts.search(app).getObjects().length);
        assertTrue(Report.get(app, 0).isSuccess());
    }

    @Test
    public void freeSpaceIsFilledAndFreed() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(root, 1024, 512, 512); // 2 MB free: two 1 MB chunks
        DocumentFile storage = DocumentFile.fromFile(root);
        // a volume without write access comes with no granted document, as Devices lists it
        DocumentFile card = DocumentFile.fromFile(new File(root.getParentFile(), "card"));
        File filler = new File(root, app.getString(R.string.shred_file_name));
        StringBuilder seen = new StringBuilder(); // per chunk tick: the filler's bytes so far and its length
        start(new Shred0x00(), t -> seen.append(look(filler)).append(filler.length()).append(' '),
                new SelectedData(GroupItem.Type.freespace, new Object[]{new ExplorerStorage(storage, storage), new ExplorerStorage(card, null)}));
        finish(1);
        // The trace reads: at the first chunk tick the filler exists but is empty (look gives '0'
        // for no bytes, then length 0); at the second it holds 1048576 zero bytes. The card volume
        // adds no tick.
        assertEquals("00 01048576 ", seen.toString());
        assertFalse(filler.exists());
        Report report = Report.get(app, 0);
        // 2 << 20 is 2097152 bytes, all the free space of the writable volume.
        assertEquals(2 << 20, report.getTotalBytes());
        assertEquals(1, report.getFileDetails().size());
        // The card, listed with no granted document, is the only detail row, and its failure fails
        // the whole report.
        assertEquals("File cannot be overwritten", report.getFileDetails().get(0).errorMessage);
        assertFalse(report.isSuccess());
    }

    @Test
    public void notificationShowsProgress() throws Exception {
        File file = file("n");
        List<String> seen = new ArrayList<>();
        ShredderNotification run = start(new ShredDODME(), t -> {
            Notification n = notifications().getAllNotifications().get(0);
            seen.add(n.extras.getString(Notification.EXTRA_TITLE) + " " + n.extras.getInt(Notification.EXTRA_PROGRESS)
                    + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) + " " + n.extras.getString(Notification.EXTRA_TEXT));
        }, files(file));
        finish(1);
        // Three ticks for ShredDODME's three passes; the title is the file's name and the maximum
        // equals the pass count.
        assertEquals(Arrays.asList("n 1/3 33%", "n 2/3 67%", "n 3/3 99%"), seen);
        // Every listener call, seen through the proxy in start, ran on the main looper's thread
        // and never on a worker.
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), callbacks);
        assertTrue(run.getNotificationID() != 0);
        assertEquals(run.getNotificationID(), shadowOf(service).getLastForegroundNotificationId());
        // Once the run ends its own notification is gone and id 1 holds the report notification.
        assertNull(notifications().getNotification(run.getNotificationID()));
        assertEquals(app.getString(R.string.report_generated),
                notifications().getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void cancelActionStopsItsRunOnly() throws Exception {
        File first = file("a");
        File second = file("b");
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger held = new AtomicInteger();
        // Parks a worker at its first tick until release is counted down; a cancel's interrupt
        // ends the wait early.
        Tick hold = t -> {
            held.incrementAndGet();
            try {
                release.await();
            } catch (InterruptedException stopped) {
                // the cancel interrupts the worker
            }
        };
        ShredderNotification canceled = start(new ShredDODME(), hold, files(first));
        start(new ShredDODME(), hold, files(second));
        // Both runs are parked at their first tick before the cancel, so it cannot race the first
        // pass.
        Host.waitFor(() -> held.get() == 2, 10);
        Notification.Action cancel = notifications().getNotification(canceled.getNotificationID()).actions[0];
        assertEquals(app.getString(android.R.string.cancel), cancel.title);
        cancel.actionIntent.send();
        // Only the canceled run reports here; the other is still held.
        finish(1);
        release.countDown();
        finish(2);
        // The canceled run stopped after its first pass of zeros, so its file survives; the other
        // run finished and deleted its file.
        assertEquals('0', look(first));
        assertFalse(second.exists());
        // The assertions expect index 0 to be the later, successful run and index 1 the canceled
        // one.
        assertTrue(Report.get(app, 0).isSuccess());
        assertFalse(Report.get(app, 1).isSuccess());
        assertTrue(rows(Report.get(app, 1)).contains(app.getString(R.string.result) + "=" + app.getString(R.string.canceled)));
    }

    @Test
    public void reportIsStoredAndReadsBack() throws Exception {
        File file = file("r");
        start(new ShredDODME(), t -> { }, files(file), new SelectedData(GroupItem.Type.clipboard, new Object[]{0}));
        finish(1);
        Report report = Report.get(app, 0);
        EraseMethods.EraseMethod method = report.getMethod();
        assertEquals(EraseMethods.Value.dod_5220_22_m, method.mValue);
        assertArrayEquals(new ShredDODME().mPattern, method.mPattern);
        assertEquals(R.string.method_dod_5220_22_m_desc, method.mDescription);
        // Three passes of 4096 file bytes plus 512 counted for the clipboard: 3 × 4608 = 13824.
        assertEquals(3 * (SIZE + 512), report.getTotalBytes());
        String ok = "=" + app.getString(R.string.success);
        assertTrue(rows(report).containsAll(Arrays.asList(
                app.getString(R.string.method) + "=" + new ShredDODME().mValue.getName(app),
                app.getString(R.string.bytes_written) + "=" + 3 * (SIZE + 512),
                app.getString(R.string.result) + ok, file.getPath() + ok, app.getString(R.string.clipboard) + ok)));
        // One detail row each for the file and the clipboard.
        assertEquals(2, report.getFileDetails().size());
    }

    @Test
    public void rulesPatternFillLastPassDeleteAndProgressTotal() throws Exception {
        File file = file("p");
        int[] repeat = {0x92, 0x49, 0x24};
        List<byte[]> seen = new ArrayList<>();
        // Pass one repeats three bytes, the {-1} pass is expected to leave mixed bytes, and the
        // third pass removes the file instead of leaving zeros.
        EraseMethods.EraseMethod method = new EraseMethods.EraseMethod(EraseMethods.Value.x00,
                new int[][]{repeat, {-1}, {0x00}}, 0);
        // the files are shredded first, then the clipboard and the two contacts
        ShredderNotification run = start(method, t -> seen.add(file.exists() ? Files.readAllBytes(file.toPath()) : null),
                new SelectedData(GroupItem.Type.contacts, contacts()), new SelectedData(GroupItem.Type.clipboard, new Object[]{0}),
                files(file, new File(file.getParent(), "missing")));
        finish(1);
        for (int i = 0; i < SIZE; i++) {
            // Byte i holds repeat[i % 3]; for example byte 4 holds 0x49.
            assertEquals((byte) repeat[i % 3], seen.get(0)[i]);
        }
        assertEquals('?', look(seen.get(1)));
        assertNull(seen.get(2));
        // Three passes on the file, one tick for the clipboard and two for the contacts; the
        // missing path adds none.
        assertEquals(3 + 1 + 2, run.getMaxProgress());
        // One Tick per progress step, so seen's first three entries are the file after each of its
        // passes.
        assertEquals(run.getMaxProgress(), seen.size());
    }

    /**
     * Starts a run as ShredScreen.startProcess does, holding its worker until the tick callback
     * is in place. The worker then waits at each message it posts until the main thread has
     * handled it.
     */
    private ShredderNotification start(EraseMethods.EraseMethod method, Tick tick, SelectedData... data) throws Exception {
        // createProcess's AsyncTask lands in this list instead of running, so the worker cannot
        // start before the listener and handler are swapped.
        List<Runnable> worker = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(worker::add);
        service.createProcess(method, data);
        // Reset at once, so only this createProcess call's task is captured.
        ShadowPausedAsyncTask.overrideExecutor(null);
        Object run = null;
        // The queue is keyed by run; the one key not yet in runs is the run just created.
        for (Object key : ((Map<?, ?>) field(service, "mShredderNotificationQueue")).keySet()) {
            if (!runs.contains(key)) {
                run = key;
            }
        }
        runs.add(run);
        ShredderData shredder = (ShredderData) field(run, "mShredderData");
        // Kept so the proxy can forward each call to the run's own listener.
        OnShredderNewListener listener = shredder.onShredderFinishedListener;
        AtomicInteger ticks = new AtomicInteger();
        // Forwards every call unchanged, records the calling thread and counts each
        // updateTotalProgress call as a tick.
        shredder.setOnShredderNewListener((OnShredderNewListener) Proxy.newProxyInstance(OnShredderNewListener.class.getClassLoader(),
                new Class<?>[]{OnShredderNewListener.class}, (proxy, m, args) -> {
                    callbacks.add(Thread.currentThread());
                    Object result = m.invoke(listener, args);
                    if (m.getName().equals("updateTotalProgress")) {
                        ticks.incrementAndGet();
                    }
                    return result;
                }));
        // AsyncTask's mHandler posts the worker's progress and results to the main looper;
        // replacing it on this one task lets the test intercept every message that run sends.
        Field posting = AsyncTask.class.getDeclaredField("mHandler");
        posting.setAccessible(true);
        Object task = field(shredder, "clearProcess");
        Handler main = (Handler) posting.get(task);
        posting.set(task, new Handler(main.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Delegates so AsyncTask's own handling of each message is unchanged.
                main.handleMessage(message);
            }

            @Override
            public boolean sendMessageAtTime(Message message, long at) {
                // Sends from a thread with a looper, such as the main thread, pass straight
                // through; only the worker, started below with no looper, is made to wait.
                if (Looper.myLooper() != null) {
                    return super.sendMessageAtTime(message, at);
                }
                // The count before handling, so the Tick fires only when this message produced a
                // new tick.
                int before = ticks.get();
                CountDownLatch handled = new CountDownLatch(1);
                // The message is wrapped in a callback posted to the main looper, which handles it
                // and then releases the waiting worker.
                super.sendMessageAtTime(Message.obtain(this, () -> {
                    handleMessage(message);
                    handled.countDown();
                }), at);
                try {
                    handled.await();
                    if (ticks.get() > before) {
                        tick.at(ticks.get());
                    }
                } catch (InterruptedException canceled) {
                    // Restores the interrupt flag so the run sees the cancel.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return true;
            }
        });
        // Each captured runnable gets its own plain thread, with no looper, now that the hooks are
        // in place.
        worker.forEach(r -> new Thread(r).start());
        return (ShredderNotification) run;
    }

    private void finish(int reports) {
        // reports is a total across the whole test: the number of reports stored under
        // Report.SAVEKEY_REPORTS.
        Host.waitFor(() -> new TinyDB(app).getListObject(Report.SAVEKEY_REPORTS, Report.class).size() >= reports, 30);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, never its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static File file(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        byte[] bytes = new byte[SIZE];
        // Filled with 'Z', neither 0x00 nor 0xFF, so look gives 'c' until a pass overwrites the
        // file.
        Arrays.fill(bytes, (byte) 'Z');
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static SelectedData files(File... files) {
        return new SelectedData(GroupItem.Type.file, Arrays.stream(files).map(File::getPath).toArray());
    }

    private static char look(File file) throws Exception {
        // '-' marks a deleted file.
        return file.exists() ? look(Files.readAllBytes(file.toPath())) : '-';
    }

    /** 0 or F for a fill of 0x00 or 0xFF, c for another fill, ? for mixed bytes. */
    private static char look(byte[] bytes) {
        for (byte b : bytes) {
            if (b != bytes[0]) {
                return '?';
            }
        }
        // An empty array counts as '0'.
        return bytes.length == 0 || bytes[0] == 0 ? '0' : bytes[0] == -1 ? 'F' : 'c';
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    private List<String> rows(Report report) {
        List<String> rows = new ArrayList<>();
        for (ReportRow row : Report.create(app, report)) {
            // Each row becomes "title=info", the form the report assertions compare against.
            rows.add(row.getTitle() + "=" + row.getInfo());
        }
        return rows;
    }

    /** The contacts the app finds through a contacts provider holding two of them. */
    private Object[] contacts() {
        Host.contacts(new String[]{"1", "Ann", "555-1", "ann"}, new String[]{"2", "Ann", "555-2", "ann"},
                new String[]{"3", "Bob", "555-3", "bob"});
        return Contacts.search(app).getObjects();
    }

}
