/*
 * Robolectric tests that drive DataScreen through its own views. prepare lays a 1000-byte
 * download, an empty apk file and an empty folder on external storage, and adds one contact. Each
 * test then grants permissions, calls paid() where premium is needed, and launches the screen. The
 * helpers share one path: row idles the main looper so the RecyclerView lays out the item before
 * its holder is looked up; scan taps a group, waits for its scan and taps it again to expand it;
 * child and found read the scan results from the expanded group. Panel movement is advanced frame
 * by frame in settle.
 */
package com.lanrorex.androideraser;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.vending.billing.StoreBillingStandIn;
import com.lanrorex.androideraser.screen.DataScreen;
import com.lanrorex.androideraser.settings.InAppSettings;
import com.lanrorex.androideraser.utils.TinyDB;
import com.lanrorex.androideraser.shredder.search.adapter.ChildItem;
import com.lanrorex.androideraser.shredder.search.adapter.GroupItem;
import com.lanrorex.androideraser.shredder.search.adapter.ListItem;
import com.lanrorex.androideraser.shredder.report.Report;
import com.lanrorex.androideraser.shredder.report.ReportDetailModel;
import com.lanrorex.androideraser.shredder.search.data.cache.AppCache;
import com.lanrorex.androideraser.shredder.search.data.privacy.Contacts;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * DataScreen as a new user meets it from the app's start: scan, permissions, select, method
 * panel, summary and the service run. The screen is tall so every row is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class DataScreenTest {

    private Application app;
    /**
     * Set in prepare and used in assertions about what the scan finds and what the erase deletes.
     */
    private File download, apk, empty;

    @Before
    public void prepare() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The folder is created first, because the file can't be written into a missing directory.
        downloads.mkdirs();
        download = new File(downloads, "letter.txt");
        try (FileOutputStream out = new FileOutputStream(download)) {
            // 1000 zero bytes: this size is what selectedFiles reports once the download alone is
            // selected.
            out.write(new byte[1000]);
        }
        apk = new File(Environment.getExternalStorageDirectory(), "Apps/game.apk");
        apk.getParentFile().mkdirs();
        // A zero-length apk under Apps, which the apk child is expected to list as its only path.
        apk.createNewFile();
        empty = new File(Environment.getExternalStorageDirectory(), "Empty");
        empty.mkdirs();
        // One contact, which the privacy scan later reports under the name Ada.
        Host.contacts(new String[]{"1", "Ada", "555", "ada"});
    }

    @After
    public void unpaid() {
        // paid() puts a purchase into the static list, so it is cleared here to keep later tests
        // unpaid.
        BillingClient.TEST_PURCHASES.clear();
    }

    private void paid() throws Exception {
        // An unacknowledged lifetime purchase; rerunning MyApp.onCreate refreshes the premium flag
        // before the screen is launched.
        BillingClient.TEST_PURCHASES.add(new Purchase("{\"productId\":\"" + SubCheckActivity.ITEM_SKU_LIFETIME
                + "\",\"purchaseToken\":\"t1\",\"purchaseState\":0,\"acknowledged\":false}", ""));
        ((MyApp) app).onCreate();
    }

    private static RecyclerView list(DataScreen screen) {
        return screen.findViewById(R.id.mRecyclerView);
    }

    private static List<ListItem> items(DataScreen screen) {
        return ((DataAdapter) list(screen).getAdapter()).getListItems();
    }

    /**
     * The laid-out row of the item, as the user sees it.
     */
    private static View row(RecyclerView list, ListItem item) {
        // Idling lets pending layout passes run; a row that isn't laid out has no view holder, and
        // the tall screen set by @Config keeps every row laid out.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return list.findViewHolderForAdapterPosition(((DataAdapter) list.getAdapter()).getListItems().indexOf(item)).itemView;
    }

    /**
     * Taps the group row, waits for its scan, then taps it again to show its children.
     */
    private static GroupItem scan(DataScreen screen, GroupItem.Type type) {
        // The first group of the type; get() fails the test if the list has no such group.
        GroupItem group = (GroupItem) items(screen).stream()
                .filter(item -> item.isGroup() && ((GroupItem) item).getType() == type).findFirst().get();
        row(list(screen), group).performClick();
        // Scanning happens off the main thread, so the test waits until hasScanned appears in the
        // status history rather than checking only the current status.
        Host.waitFor(() -> group.getStatusHistory().contains(GroupItem.Status.hasScanned), 20);
        // The second tap on the scanned group expands it, which makes its children rows that the
        // other helpers can find.
        row(list(screen), group).performClick();
        return group;
    }

    private static ChildItem child(GroupItem group, GroupItem.Type type) {
        for (ChildItem child : group.getChildItems()) {
            if (child.getType() == type) {
                return child;
            }
        }
        // Fails with the missing type in the message, so a test that expects a child names it.
        throw new AssertionError("no " + type);
    }

    private static List<Object> found(GroupItem group, GroupItem.Type type) {
        // Reads the objects of the child's first data entry, which for file children are absolute
        // paths.
        return Arrays.asList(child(group, type).getChildData(0).getObjects());
    }

    private static int rowOf(ListView rows, String... permissions) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Rows of the permission dialog are String arrays; the match needs the same
            // permissions in the same order.
            if (Arrays.equals(permissions, (String[]) rows.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError("no row for " + Arrays.toString(permissions));
    }

    private static String shown(DataScreen screen, ChildItem child) {
        List<String> texts = new ArrayList<>();
        // Collects the texts of the child's laid-out row, as the user would read them.
        Host.texts(row(list(screen), child), texts);
        return texts.toString();
    }

    private static SlidingUpPanelLayout.PanelState settle(DataScreen screen) {
        SlidingUpPanelLayout panel = screen.findViewById(R.id.mSlidingUpPanelLayout);
        // The sliding panel moves through a scroller, so each 16 ms idle plus computeScroll()
        // advances one frame; 100 frames give it about 1.6 s to settle.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            panel.computeScroll();
        }
        return panel.getPanelState();
    }

    /**
     * Installs the app "Notes" and lays a file in its cache folder; returns that file.
     */
    private File notesCache() throws Exception {
        // A file under Android/data/<package>/cache, which the cache group is expected to
        // attribute to the installed package.
        File cached = new File(Environment.getExternalStorageDirectory(), "Android/data/com.example.notes/cache/a.jpg");
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.nonLocalizedLabel = "Notes";
        // Installing the package with the label Notes makes the scan show that label instead of
        // the package name.
        shadowOf(app.getPackageManager()).installPackage(notes);
        return cached;
    }

    /**
     * The storage groups and contacts; residues of packages that are gone and an installed app's
     * cache are laid where a phone keeps them, then erased while the app's other files stay.
     */
    @Test
    public void scanListsStorageAndContacts() throws Exception {
        File android = new File(Environment.getExternalStorageDirectory(), "Android");
        File cached = notesCache();
        File kept = new File(android, "data/com.example.notes/files/note.txt");
        // Data and obb folders of packages that aren't installed: the two residues the scan must
        // report.
        File gone = new File(android, "data/com.removed.app");
        File obb = new File(android, "obb/com.removed.game");
        for (File file : new File[]{kept, new File(gone, "files/x.db"), new File(obb, "main.obb")}) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        // All three permissions are granted, so no child is blocked for a missing permission.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_CONTACTS, WRITE_CONTACTS);
        paid();
        DataScreen screen = Host.launch(new StoreBillingStandIn()).get();

        GroupItem files = scan(screen, GroupItem.Type.file);
        assertEquals(Arrays.asList(download.getAbsolutePath()), found(files, GroupItem.Type.download));
        assertEquals(Arrays.asList(apk.getAbsolutePath()), found(files, GroupItem.Type.apk));
        // Checked with contains, not equals, so other empty folders the scan finds don't fail the
        // test.
        assertTrue(found(files, GroupItem.Type.emptyFolder).contains(empty.getAbsolutePath()));
        assertTrue(shown(screen, child(files, GroupItem.Type.download)).contains("1 item(s) found"));
        List<Object> residues = found(files, GroupItem.Type.appResidues);
        // Exactly the two folders of removed packages; the Notes data folder doesn't count,
        // because Notes is installed.
        assertEquals(2, residues.size());
        assertTrue(residues.containsAll(Arrays.asList(gone.getAbsolutePath(), obb.getAbsolutePath())));

        GroupItem privacy = scan(screen, GroupItem.Type.privacy);
        ChildItem contacts = child(privacy, GroupItem.Type.contacts);
        // The first entry of the contacts child holds the one contact added in prepare.
        assertEquals("Ada", ((Contacts.Struct) contacts.getChildData(0, 0)).getName());
        assertTrue(shown(screen, contacts).contains("1 item(s) found"));

        GroupItem cache = scan(screen, GroupItem.Type.cache);
        ChildItem notesCache = cache.getChildItems()[0];
        // Only Notes has a cache folder, so the cache group has one child.
        assertEquals(1, cache.getChildItems().length);
        assertTrue(shown(screen, notesCache).contains("Notes"));
        assertEquals(cached.getAbsolutePath(), ((AppCache.CacheItem) notesCache.getChildData(0, 0)).getFile());

        // Ticks the residues child and the Notes cache child, and nothing else, for erasure.
        row(list(screen), child(files, GroupItem.Type.appResidues)).findViewById(R.id.childCheckBox).performClick();
        row(list(screen), notesCache).findViewById(R.id.childCheckBox).performClick();
        // Continue opens the method panel, and settle lets it finish moving before its list is
        // used.
        screen.findViewById(R.id.mContinue).performClick();
        settle(screen);
        RecyclerView methods = screen.findViewById(R.id.mRecyclerViewMethod);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Picking the first method opens the summary dialog.
        methods.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.groupRadioButton).performClick();
        AlertDialog summary = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation checkbox must be ticked before the positive button starts the erase.
        summary.findViewById(R.id.checkbox).performClick();
        summary.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The erase runs in the background; one saved report marks its end.
        Host.waitFor(() -> new TinyDB(app).getListObject(Report.SAVEKEY_REPORTS, Report.class).size() == 1, 20);
        // The residues and the cache file are gone, while note.txt in the Notes files folder is
        // kept.
        assertFalse(cached.exists() || gone.exists() || obb.exists());
        assertTrue(kept.exists());
        List<String> cacheRows = new ArrayList<>();
        for (ReportDetailModel row : Report.get(app, 0).getFileDetails()) {
            // The cache rows in the report carry the app's label, Notes, not the file path.
            if (row.type.equals(GroupItem.Type.cache.name())) {
                cacheRows.add(row.name);
            }
        }
        assertEquals(Arrays.asList("Notes"), cacheRows);
    }

    @Test
    public void unpaidChildrenSayPremiumIsRequired() throws Exception {
        // Permissions are granted but paid() isn't called, so the children are blocked only by the
        // missing purchase.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_CONTACTS, WRITE_CONTACTS);
        // the internal storage, 1 GB free, reached through a tree the user granted
        File root = Environment.getExternalStorageDirectory();
        // With 4096-byte blocks, 2^20 blocks make 4 GB in total and 2^18 free blocks make the 1 GB
        // that the volume header shows.
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 18, 1 << 18);
        Robolectric.setupContentProvider(ExplorerTest.Tree.class, ExplorerTest.Tree.AUTHORITY);
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExplorerTest.Tree.AUTHORITY, root.getPath());
        app.getContentResolver().takePersistableUriPermission(tree, 3);
        // The tree URI is stored under the root's path, the key the app reads to reach that
        // volume.
        new TinyDB(app).putString(root.getPath(), tree.toString());
        DataScreen screen = Host.launch(new StoreBillingStandIn()).get();

        GroupItem files = scan(screen, GroupItem.Type.file);
        GroupItem privacy = scan(screen, GroupItem.Type.privacy);
        // The free-space group's first child is the internal volume.
        ChildItem volume = scan(screen, GroupItem.Type.freespace).getChildItems()[0];
        String premium = app.getString(R.string.requires_premium);
        for (ChildItem child : new ChildItem[]{child(files, GroupItem.Type.download), child(files, GroupItem.Type.apk),
                child(files, GroupItem.Type.emptyFolder), child(privacy, GroupItem.Type.contacts), volume}) {
            // Each listed child, including the volume, reports notBought and shows the premium
            // text in its row.
            assertEquals(ChildItem.Reason.notBought, child.getReason());
            assertTrue(shown(screen, child).contains(premium));
        }
        assertEquals("1.0 GB", volume.getChildHeader().getHeaderText());
    }

    @Test
    public void missingPermissionIsRequestedAndTheRowTurnsGreen() throws Exception {
        File cached = notesCache();
        // No permission is granted here, so the privacy children are blocked by permissions rather
        // than by the purchase.
        paid();
        DataScreen screen = Host.launch(new StoreBillingStandIn()).get();
        GroupItem cache = scan(screen, GroupItem.Type.cache);
        // The cache group has one child, so its checkbox is visible.
        assertEquals(View.VISIBLE, row(list(screen), cache).findViewById(R.id.groupCheckBox).getVisibility());
        cached.delete(); // Notes cleared its cache meanwhile
        GroupItem privacy = scan(screen, GroupItem.Type.privacy);
        // Contacts is blocked because the contacts permissions are missing.
        assertEquals(ChildItem.Reason.missingPermission, child(privacy, GroupItem.Type.contacts).getReason());

        // Tapping a blocked child opens the dialog that lists the permissions to request.
        row(list(screen), child(privacy, GroupItem.Type.contacts)).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = dialog.getListView();
        int contactsRow = rowOf(rows, READ_CONTACTS, WRITE_CONTACTS);
        // Clicking the contacts row requests exactly its two permissions.
        rows.performItemClick(rows.getAdapter().getView(contactsRow, null, rows), contactsRow, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_CONTACTS, WRITE_CONTACTS}, request.requestedPermissions);

        shadowOf(app).grantPermissions(READ_CONTACTS, WRITE_CONTACTS);
        // The shadow grant makes later permission checks pass; the result callback is then called
        // directly with both permissions granted.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Granting starts a rescan: contacts turns to success, and the cache group ends up empty
        // because its file was deleted.
        Host.waitFor(() -> child(privacy, GroupItem.Type.contacts).getReason() == ChildItem.Reason.success
                && cache.getChildItemCount() == 0, 20);
        // the scanned groups were scanned again: the cache group, now empty, can't be checked
        assertEquals(View.GONE, row(list(screen), cache).findViewById(R.id.groupCheckBox).getVisibility());

        // the refreshed group shows its new children on a tap; storage is still missing, so its
        // children open the list again, the contacts row now green
        row(list(screen), privacy).performClick();
        // Photos still needs the storage permission, so tapping it opens the permission dialog
        // again.
        row(list(screen), child(privacy, GroupItem.Type.photos)).performClick();
        rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        View green = rows.getAdapter().getView(contactsRow, null, rows);
        // The contacts row, now granted, is painted with a green42 ColorDrawable background.
        assertEquals(ContextCompat.getColor(app, R.color.green42), ((ColorDrawable) green.getBackground()).getColor());
        View other = rows.getAdapter().getView(rowOf(rows, WRITE_EXTERNAL_STORAGE), null, rows);
        // The storage row, still missing, has no such colour background.
        assertFalse(other.getBackground() instanceof ColorDrawable);
    }

    @Test
    public void selectPickMethodConfirmAndShred() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_CONTACTS, WRITE_CONTACTS);
        paid();
        DataScreen screen = Host.launch(new StoreBillingStandIn()).get();

        // nothing selected: refused, panel stays closed
        screen.findViewById(R.id.mContinue).performClick();
        // With nothing selected, Continue only shows the select_data toast.
        assertEquals(app.getString(R.string.select_data), ShadowToast.getTextOfLatestToast());
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, settle(screen));

        GroupItem files = scan(screen, GroupItem.Type.file);
        ChildItem downloads = child(files, GroupItem.Type.download);
        // Ticking the downloads child selects every item it found.
        row(list(screen), downloads).findViewById(R.id.childCheckBox).performClick();
        assertTrue(shown(screen, downloads).contains("All items selected"));
        screen.findViewById(R.id.mContinue).performClick();
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, settle(screen));
        // The selected size is the 1000 bytes of letter.txt.
        assertEquals(1000, screen.selectedFiles);

        RecyclerView methods = screen.findViewById(R.id.mRecyclerViewMethod);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        methods.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.groupRadioButton).performClick();
        AlertDialog summary = (AlertDialog) ShadowDialog.getLatestDialog();
        // Without the confirmation checkbox, the positive button leaves the dialog open and
        // deletes nothing.
        summary.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(summary.isShowing());
        assertTrue(download.exists());

        summary.findViewById(R.id.checkbox).performClick();
        // With the checkbox ticked, the dialog closes, the screen finishes and the erase begins.
        summary.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(summary.isShowing());
        assertTrue(screen.isFinishing());
        // DataScreen is started again with the SHOW extra set to true.
        assertTrue(Host.next(DataScreen.class).getIntent().getBooleanExtra("SHOW", false));
        Host.waitFor(() -> !download.exists(), 20);
        // The apk wasn't selected, so it survives the erase.
        assertTrue(apk.exists());
    }

    @Test
    public void groupBoxSelectsAndUnselectsAllChildren() throws Exception {
        // Only storage is granted; the file group needs nothing more.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        paid();
        DataScreen screen = Host.launch(new StoreBillingStandIn()).get();
        GroupItem files = scan(screen, GroupItem.Type.file);

        // The group checkbox selects every item of each successful child; blocked children are
        // skipped in the check.
        row(list(screen), files).findViewById(R.id.groupCheckBox).performClick();
        for (ChildItem child : files.getChildItems()) {
            if (child.getReason() == ChildItem.Reason.success) {
                assertEquals(child.getChildItemCount(), child.getSelectedChildItemCount());
            }
        }
        screen.findViewById(R.id.mContinue).performClick();
        // The selected size sums the lengths of the three found entries: 1000 bytes of the
        // download, 0 of the apk and the empty folder's length.
        assertEquals(download.length() + apk.length() + empty.length(), screen.selectedFiles);

        // A second tap on the group checkbox clears the selection of every child.
        row(list(screen), files).findViewById(R.id.groupCheckBox).performClick();
        for (ChildItem child : files.getChildItems()) {
            assertFalse(child.hasSelectedChildItems());
        }
    }

    @Test
    public void menuReachesExplorerReportsAndSettings() {
        DataScreen screen = Host.launch(new StoreBillingStandIn()).get();
        // Each menu item must report that it was handled and lead to the screen named on the next
        // line.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_explorer));
        Host.next(ExtendedFileManager.class);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_report_history));
        Host.next(ReportHistory.class);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_settings));
        Host.next(InAppSettings.class);
    }
}
