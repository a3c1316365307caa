/*
 * Robolectric tests of the file explorer, which the user reaches from DataScreen's menu. storage()
 * grants the storage permission and points at the external storage root, and each test lays its
 * files there before opening the explorer. The helpers idle the main looper and wait until the
 * RecyclerView shows the explorer's current adapter with every item laid out, so row positions
 * match adapter positions. The Tree provider answers document queries and reports delete support
 * only while a write grant on the tree is persisted. That lets the tests check how the explorer
 * asks for a tree grant and stores it in TinyDB under the root's path.
 */
package com.lanrorex.androideraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.StoreBillingStandIn;
import com.lanrorex.androideraser.screen.MethodScreen;
import com.lanrorex.androideraser.settings.InAppSettings;
import com.lanrorex.androideraser.utils.TinyDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {

    private Application app;
    private File root;

    @Before
    public void storage() {
        app = RuntimeEnvironment.getApplication();
        // Granted for every test; the first test denies it again to see the explorer refuse.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        root = Environment.getExternalStorageDirectory();
    }

    @Test
    public void listsTheStorageRootsWithFreeAndTotalSize() {
        // without the storage permission the explorer closes, and its listing must not crash it
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ExtendedFileManager refused = start();
        // Without the permission the explorer finishes and shows the missing_permissions toast.
        assertTrue(refused.isFinishing());
        assertEquals(app.getString(R.string.missing_permissions), ShadowToast.getTextOfLatestToast());
        // Waiting for the adapter lets the background listing finish after the activity has
        // finished, which must not crash it.
        Host.waitFor(() -> refused.adapter != null, 5);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With 4096-byte blocks this is 4 GB in total and 1 GB free, shown as 1.0/4.0 GB.
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 18, 1 << 18);
        // The first row shows the volume label, its path and free/total size.
        assertEquals(Arrays.asList(app.getString(R.string.internal_storage), root.getPath(), "1.0/4.0 GB"),
                texts(rows(open()).get(0)));
    }

    @Test
    public void treeAccessIsAskedForAndStoredOnlyForTheSameVolume() {
        // a tree granted earlier, whose grant the user then withdrew: the root is not writable
        Robolectric.setupContentProvider(Tree.class, Tree.AUTHORITY);
        // The root's path is the document id of the tree.
        Uri tree = DocumentsContract.buildTreeDocumentUri(Tree.AUTHORITY, root.getPath());
        app.getContentResolver().takePersistableUriPermission(tree, 3);
        // Stored under the root's path, the key the explorer reads for that volume's tree.
        new TinyDB(app).putString(root.getPath(), tree.toString());
        new File(root, "Music").mkdir();
        ExtendedFileManager explorer = open();
        // Releasing the grant after opening leaves the stored URI in place, while the provider no
        // longer reports delete support.
        app.getContentResolver().releasePersistableUriPermission(tree, 3);

        tap(explorer, app.getString(R.string.internal_storage));
        // The neutral button of the access dialog opens the folder anyway, read only.
        button(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("Music"), names(explorer));
        explorer.onBackPressed();

        // A tree picked for a subfolder is refused with wrong_selection, and the stored value
        // stays the old tree URI.
        pick(explorer, DocumentsContract.buildTreeDocumentUri(Tree.AUTHORITY, root.getPath() + "/Music"));
        assertEquals(app.getString(R.string.wrong_selection), ShadowToast.getTextOfLatestToast());
        assertEquals(tree.toString(), new TinyDB(app).getString(root.getPath(), null));

        pick(explorer, tree);
        assertEquals(app.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        // The stored value becomes the document URI built from the tree and the root path, not the
        // tree URI itself.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, root.getPath()).toString(),
                new TinyDB(app).getString(root.getPath(), null));
        Dialog asked = ShadowDialog.getLatestDialog();
        tap(explorer, app.getString(R.string.internal_storage));
        // With a writable grant stored, tapping the root opens no new dialog and lists the folder
        // directly.
        assertEquals(asked, ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("Music"), names(explorer));
    }

    @Test
    public void foldersOpenAndBreadcrumbAndBackStepOut() {
        new File(root, "Music/Rock").mkdirs();
        ExtendedFileManager explorer = open();
        tap(explorer, app.getString(R.string.internal_storage));
        tap(explorer, "Music");
        tap(explorer, "Rock");
        ViewGroup breadcrumb = explorer.findViewById(R.id.explorer_position);
        // Each breadcrumb part is a folder name with a trailing slash, from the root down.
        assertEquals(Arrays.asList(root.getName() + "/", "Music/", "Rock/"), texts(breadcrumb));

        // The first crumb jumps back to the root and drops the deeper crumbs.
        breadcrumb.getChildAt(0).performClick();
        assertEquals(Arrays.asList("Music"), names(explorer));
        assertEquals(Arrays.asList(root.getName() + "/"), texts(breadcrumb));
        tap(explorer, "Music");
        // Back steps out one level at a time: Music, then the root, then the list of volumes, and
        // a last Back finishes the explorer.
        explorer.onBackPressed();
        assertEquals(Arrays.asList("Music"), names(explorer));
        explorer.onBackPressed();
        assertEquals(Arrays.asList(app.getString(R.string.internal_storage)), names(explorer));
        explorer.onBackPressed();
        assertTrue(explorer.isFinishing());
    }

    @Test
    public void sortingByEachCriterionAndOrderReordersTheList() throws Exception {
        File dir = new File(root, "sort");
        new File(dir, "b").mkdirs();
        new File(dir, "y").mkdirs();
        write(new File(dir, "a.txt"), "aaa");
        write(new File(dir, "z.txt"), "z");
        String[] byAge = {"z.txt", "b", "a.txt", "y"};
        for (int i = 0; i < byAge.length; i++) {
            // Modification times in milliseconds: z.txt at 1,000,000, b at 2,000,000, a.txt at
            // 3,000,000 and y at 4,000,000, so oldest first is z.txt, b, a.txt, y.
            new File(dir, byAge[i]).setLastModified((i + 1) * 1000_000L);
        }
        ExtendedFileManager explorer = open();
        tap(explorer, app.getString(R.string.internal_storage));
        tap(explorer, "sort");

        int[] criteria = {R.id.action_sort_name, R.id.action_sort_size, R.id.action_sort_type, R.id.action_sort_modified};
        // Two rows per criterion, ascending then descending. By size, the folders come first, then
        // z.txt with 1 byte and a.txt with 3. By type, descending puts the files first but keeps
        // names in order within each kind.
        String[][] expected = {{"a.txt", "b", "y", "z.txt"}, {"z.txt", "y", "b", "a.txt"},
                {"b", "y", "z.txt", "a.txt"}, {"a.txt", "z.txt", "y", "b"},
                {"b", "y", "a.txt", "z.txt"}, {"a.txt", "z.txt", "b", "y"},
                {"z.txt", "b", "a.txt", "y"}, {"y", "a.txt", "b", "z.txt"}};
        for (int i = 0; i < expected.length; i++) {
            shadowOf(explorer).clickMenuItem(R.id.action_sort);
            // The sort menu opens a sheet for the criterion and then a sheet for the order; i / 2
            // picks the criterion, and i % 2 picks ascending or descending.
            sheet(criteria[i / 2]);
            sheet(i % 2 == 0 ? R.id.action_sort_ascending : R.id.action_sort_descending);
            assertEquals(Arrays.asList(expected[i]), names(explorer));
        }
    }

    @Test
    public void hiddenFilesShowOnlyWithTheSetting() throws Exception {
        write(new File(root, ".secret"), "s");
        write(new File(root, "a.txt"), "a");
        ExtendedFileManager explorer = open();
        tap(explorer, app.getString(R.string.internal_storage));
        assertEquals(Arrays.asList("a.txt"), names(explorer));
        // The root is left and reopened after the setting changes, so the listing is read again
        // with the new value.
        explorer.onBackPressed();

        new TinyDB(app).putBoolean(InAppSettings.KEY_HIDDEN_FILES, true);
        tap(explorer, app.getString(R.string.internal_storage));
        assertEquals(Arrays.asList(".secret", "a.txt"), names(explorer));
    }

    @Test
    public void longPressSelectsAndSelectAllToggles() throws Exception {
        write(new File(root, "a.txt"), "a");
        write(new File(root, "b.txt"), "b");
        ExtendedFileManager explorer = open();
        tap(explorer, app.getString(R.string.internal_storage));
        // A long press starts selection mode with that row checked.
        rows(explorer).get(0).performLongClick();
        assertEquals(Arrays.asList(true, false), checked(explorer));
        assertEquals("1 " + app.getString(R.string.elements), explorer.mActionMode.getSubtitle());
        // Select all toggles: the first use checks every row and the second clears them all.
        explorer.mActionMode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals(Arrays.asList(true, true), checked(explorer));
        explorer.mActionMode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals(Arrays.asList(false, false), checked(explorer));
        assertEquals("0 " + app.getString(R.string.elements), explorer.mActionMode.getSubtitle());
    }

    @Test
    public void deleteUsesTheDefaultOrAPickedMethodAndTheServiceErasesTheFiles() throws Exception {
        File a = write(new File(root, "a.txt"), "secret");
        File b = write(new File(root, "b.txt"), "secret");
        // a second name for a's data outside the folder shows whether it was overwritten
        File copy = new File(root.getParentFile(), "a-link");
        // The link lies in the root's parent, outside the listed folder, so it isn't erased along
        // with the files.
        Files.createLink(copy.toPath(), a.toPath());
        ExtendedFileManager explorer = open();
        tap(explorer, app.getString(R.string.internal_storage));
        rows(explorer).get(0).performLongClick();

        // With default method 1 stored, delete skips the picker and shows the summary for that
        // method; the negative button cancels it.
        new TinyDB(app).putInt(InAppSettings.KEY_DEFAULT_METHOD, 1);
        explorer.mActionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        assertEquals(summaryTitle(1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        button(DialogInterface.BUTTON_NEGATIVE);

        // With -1 stored, delete first shows a picker with one row for each erase method.
        new TinyDB(app).putInt(InAppSettings.KEY_DEFAULT_METHOD, -1);
        explorer.mActionMode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        explorer.mActionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        ListView methods = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertTrue(methods.getAdapter() instanceof MethodListAdapter);
        assertEquals(MethodScreen.mMethods.length, methods.getAdapter().getCount());
        // Picking the first row opens the summary for method 0.
        methods.performItemClick(null, 0, 0);
        AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(summaryTitle(0), shadowOf(summary).getTitle());
        ((CheckBox) summary.findViewById(R.id.checkbox)).setChecked(true);
        summary.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (View row : rows(explorer)) {
            // Rows being erased are dimmed to 0.4 alpha while the service works.
            assertEquals(.4f, row.findViewById(R.id.title).getAlpha(), 0);
        }
        Host.waitFor(() -> !a.exists() && !b.exists(), 10);
        // The shared data read through the link no longer holds the text, so the file's bytes were
        // overwritten before deletion.
        assertFalse(new String(Files.readAllBytes(copy.toPath())).contains("secret"));
    }

    @Test
    public void openingAFileStartsAViewerThroughTheFileProvider() throws Exception {
        write(new File(root, "a.txt"), "a");
        ExtendedFileManager explorer = open();
        tap(explorer, app.getString(R.string.internal_storage));
        tap(explorer, "a.txt");
        // Tapping a file starts a viewer instead of opening a folder.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file is offered through the app's file provider, under the external path that maps
        // to the storage root.
        assertEquals(Uri.parse("content://" + app.getPackageName() + ".provider/external/a.txt"), view.getData());
    }

    /**
     * Answers document queries over the files, as the system's storage provider does for a granted
     * tree: its documents are writable while the tree's write grant is persisted.
     */
    public static class Tree extends ContentProvider {
        /**
         * Matches the authority under which the tests register the provider and build tree URIs.
         */
        static final String AUTHORITY = "com.lanrorex.androideraser.test.documents";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Rebuilds the tree URI from the queried URI, so it can be compared with the persisted
            // grants.
            Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, DocumentsContract.getTreeDocumentId(uri));
            boolean writable = false;
            for (UriPermission permission : getContext().getContentResolver().getPersistedUriPermissions()) {
                // OR over all grants: the documents are writable if any persisted grant matches
                // this tree and allows writing.
                writable |= permission.getUri().equals(tree) && permission.isWritePermission();
            }
            // Document ids are absolute file paths, as the tests build them from root.getPath().
            File file = new File(DocumentsContract.getDocumentId(uri));
            MatrixCursor cursor = new MatrixCursor(projection);
            // A children query lists the folder's entries; any other query returns one row for the
            // document itself.
            for (File f : uri.getPath().endsWith("/children") ? file.listFiles() : new File[]{file}) {
                // Folders get the directory MIME type and every file is text/plain; delete support
                // is reported only while the tree is writable.
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getPath()).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain")
                        .add(Document.COLUMN_FLAGS, writable ? Document.FLAG_SUPPORTS_DELETE : 0);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The user's way in: the main screen's explorer menu item. */
    private static ExtendedFileManager start() {
        // Launches DataScreen and taps its explorer menu item, as the user would.
        shadowOf(Host.launch(new StoreBillingStandIn()).get()).clickMenuItem(R.id.action_explorer);
        return Host.next(ExtendedFileManager.class).setup().get();
    }

    private static ExtendedFileManager open() {
        ExtendedFileManager explorer = start();
        // Waits until the first listing is shown before the test uses it.
        rows(explorer);
        return explorer;
    }

    /** The rows once the list shows the explorer's current adapter, laid out. */
    private static List<View> rows(ExtendedFileManager explorer) {
        RecyclerView list = explorer.findViewById(R.id.recycleView);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The wait ends only when the adapter is set, attached to the list and fully laid out, so
        // child i is item i.
        Host.waitFor(() -> explorer.adapter != null && list.getAdapter() == explorer.adapter
                && list.getChildCount() == explorer.adapter.getItemCount(), 5);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static List<String> names(ExtendedFileManager explorer) {
        List<String> names = new ArrayList<>();
        for (View row : rows(explorer)) {
            names.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return names;
    }

    private static List<Boolean> checked(ExtendedFileManager explorer) {
        List<Boolean> checked = new ArrayList<>();
        for (View row : rows(explorer)) {
            // A row counts as checked only if its checkbox area is visible and the box is ticked.
            checked.add(row.findViewById(R.id.layout_checkbox).getVisibility() == View.VISIBLE
                    && ((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
        }
        return checked;
    }

    private static void tap(ExtendedFileManager explorer, String name) {
        List<View> rows = rows(explorer);
        // Finds the row by its title; a name that isn't shown gives index -1, and the lookup
        // throws.
        rows.get(names(explorer).indexOf(name)).performClick();
        // Idling runs the work the tap posted, such as opening a folder.
        ShadowLooper.idleMainLooper();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        Host.texts(view, texts);
        return texts;
    }

    /** Taps a button of the dialog on top. */
    private static void button(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog on top can be a framework or an androidx AlertDialog, and each has its own
        // getButton.
        View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Asks for the root's access in its dialog and answers the document-tree picker with tree. */
    private void pick(ExtendedFileManager explorer, Uri tree) {
        tap(explorer, app.getString(R.string.internal_storage));
        // The restricted-access dialog must be showing before its positive button asks for the
        // tree picker.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.access_restricted)));
        button(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult picker;
        // Skips other started activities until it reaches the document-tree picker.
        do {
            picker = shadowOf(explorer).getNextStartedActivityForResult();
        } while (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.intent.getAction()));
        // Answers the picker with RESULT_OK and the given tree URI, as if the user had chosen it.
        shadowOf(explorer).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
    }

    /** Clicks the item of the bottom sheet on top; the sheet passes its menu item id. */
    private static void sheet(int itemId) {
        GridView grid = ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                // Clicks the grid cell whose menu item has the wanted id.
                grid.performItemClick(null, i, grid.getAdapter().getItemId(i));
            }
        }
        // Idling runs the work the sheet posted, such as reordering the list.
        ShadowLooper.idleMainLooper();
    }

    private String summaryTitle(int method) {
        // The summary title is confirm_erase_with, filled with the display name of the method at
        // that index.
        return app.getString(R.string.confirm_erase_with, ((MethodsAdapter.MethodItem) MethodScreen.mMethods[method]).getEraseMethod().mValue.getName(app));
    }

    private static File write(File file, String text) throws Exception {
        // Writes the text's bytes and returns the file, so callers can keep it in one line.
        Files.write(file.toPath(), text.getBytes());
        return file;
    }
}
