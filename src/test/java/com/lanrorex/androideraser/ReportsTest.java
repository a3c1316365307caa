/*
 * Runs real shreds through the bound ShredderNotificationService and checks what the report
 * screens then show. shred writes a zero-filled file to external storage, starts a process with
 * the first method of MethodScreen.mMethods and pumps the main looper until the report list stored
 * in TinyDB grows; reports() rereads that list on every call so the polling sees each new write.
 * The main test goes from the report notification to ReportHistory, opens one entry in
 * ReportDisplay, decodes its header's QR code with ZXing and deletes the other entry in edit mode.
 * field reaches private members by reflection where the screens expose none.
 */
package com.lanrorex.androideraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ActionMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.StoreBillingStandIn;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanrorex.androideraser.screen.DataScreen;
import com.lanrorex.androideraser.screen.MethodScreen;
import com.lanrorex.androideraser.shred.ShredderNotificationService;
import com.lanrorex.androideraser.shredder.report.Report;
import com.lanrorex.androideraser.shredder.search.adapter.GroupItem;
import com.lanrorex.androideraser.shredder.shred.adapters.SelectedData;
import com.lanrorex.androideraser.utils.TinyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reports: the history and the display of the reports that real shred runs stored.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * The Robolectric application of this test; TinyDB, the notification manager and the service
     * bindings all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * One real shred run of a small file through the bound service; gives the report it stored.
     */
    private Report shred(ShredderNotificationService service, String name, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // The file holds size zero bytes, so the report's "Bytes written" row must equal size, as
        // the 1000 checked below shows.
        Files.write(file.toPath(), new byte[size]);
        // Counting first makes the wait end only when this run's report is stored, not on a report
        // from an earlier run.
        int before = reports().size();
        service.createProcess(((MethodsAdapter.MethodItem) MethodScreen.mMethods[0]).getEraseMethod(),
                new SelectedData[]{new SelectedData(GroupItem.Type.file, new Object[]{file.getPath()})});
        // waitFor idles the main looper between checks, so results the service posts there get
        // delivered; it fails after 60 seconds.
        Host.waitFor(() -> reports().size() > before, 60);
        assertFalse(file.exists());
        // Index 0 of the reread list is taken as this run's report, so the test relies on the
        // newest report being stored first.
        return (Report) reports().get(0);
    }

    /**
     * Builds a new TinyDB and deserializes the list each time, so it never returns a cached copy.
     */
    private ArrayList<Object> reports() {
        return new TinyDB(app).getListObject(Report.SAVEKEY_REPORTS, Report.class);
    }

    private static List<String> texts(RecyclerView list) {
        // Idling lets pending layout and binding run, so the text views hold their row data before
        // they are read.
        ShadowLooper.idleMainLooper();
        List<String> out = new ArrayList<>();
        Host.texts(list, out);
        return out;
    }

    /**
     * getDeclaredField only searches the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void twoRunsListedShownAndOneDeleted() throws Exception {
        StoreBillingStandIn store = new StoreBillingStandIn();
        DataScreen screen = Host.launch(store).get();
        // launch binds a service but does not return it; this second call registers a new one and
        // hands it to the test.
        ShredderNotificationService service = Host.bindServices(app, store);
        Report first = shred(service, "first.txt", 1000);
        Report second = shred(service, "second.txt", 2000);

        // the report notification opens the history: newest first
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1).contentIntent.send();
        // next fails unless sending the contentIntent of notification 1 started ReportHistory.
        ReportHistory history = Host.next(ReportHistory.class).setup().get();
        RecyclerView list = history.findViewById(R.id.mRecyclerView);
        // Each history row yields three texts, start time, id and result, with the second run
        // listed above the first.
        assertEquals(List.of(second.getStartTime(), second.getId(), "Success",
                first.getStartTime(), first.getId(), "Success"), texts(list));

        // a tap on the older one shows its rows: one per item, then the device rows
        list.getChildAt(1).performClick();
        // Row 1 is the older, first run; the tap starts ReportDisplay for it.
        RecyclerView rows = Host.next(ReportDisplay.class).setup().get().findViewById(R.id.mRecyclerView);
        List<String> texts = texts(rows);
        String path = new File(Environment.getExternalStorageDirectory(), "first.txt").getPath();
        assertEquals(List.of("Deletion details", "Method:", "0x00", "Cycles:", "1", "Bytes written:", "1000",
                "Start time:", first.getStartTime(), "End time:", first.getEndTime(), "Result:", "Success",
                path + ":", "Success", "Device information", "System:", "Android OS",
                "Version:", first.getDeviceVersion()), texts.subList(0, 20));
        // Past the first 20 texts only the total of 38 and the label at index 36 are checked.
        assertEquals(38, texts.size());
        assertEquals("Serial number:", texts.get(36));

        // the header above the rows: the id and its QR code
        View header = (View) field(rows.getItemDecorationAt(0), "mView");
        assertEquals(first.getId(), ((TextView) header.findViewById(R.id.report_id)).getText().toString());
        Bitmap qr = ((BitmapDrawable) ((ImageView) header.findViewById(R.id.report_image)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // getPixels fills one ARGB int per pixel row by row, the layout RGBLuminanceSource reads.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals("Report ID: " + first.getId() + "\n\nThis report confirms the erasure of the listed data.",
                new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        // edit, tick the newest, delete and confirm: the other one stays, also on reopening
        shadowOf(history).clickMenuItem(R.id.action_edit);
        // Idling applies the edit-mode switch before the row tap, so the tap ticks the row instead
        // of opening it.
        ShadowLooper.idleMainLooper();
        // In edit mode row 0 is the newest report, the second run.
        list.getChildAt(0).performClick();
        ((ActionMode) field(history, "mActionMode")).getMenu().performIdentifierAction(R.id.action_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<String> left = List.of(first.getStartTime(), first.getId(), "Success");
        // After the confirmed delete only the first run's three texts remain in the open list.
        assertEquals(left, texts(list));
        // Opening the history again from DataScreen rereads the stored list, showing the delete
        // was saved and not just removed from the view.
        shadowOf(screen).clickMenuItem(R.id.action_report_history);
        assertEquals(left, texts(Host.next(ReportHistory.class).setup().get().findViewById(R.id.mRecyclerView)));
    }

    @Test
    public void displayWithoutReportClosesWithError() {
        // Built with no intent extras, so there is no report to show; only create runs.
        ReportDisplay display = Robolectric.buildActivity(ReportDisplay.class).create().get();
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
        // A missing report gives the toast and ends the activity.
        assertTrue(display.isFinishing());
    }
}
