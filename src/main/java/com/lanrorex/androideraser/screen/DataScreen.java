/*
 * Builds the main erase screen on top of MethodScreen: five fixed groups go into a DataAdapter,
 * whose callbacks land in this activity. A tap on a group runs the matching search class, and its
 * result replaces the group's children. Check callbacks select or clear a child and refresh its
 * row and its group row. The continue button totals the selected bytes of successful children into
 * the inherited selectedFiles, passes the adapter's selection to setData and opens the panel.
 * Children blocked by a missing permission lead to a dialog of permission requests, and an answer
 * with this screen's request code rescans every group already scanned.
 */
package com.lanrorex.androideraser.screen;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrorex.androideraser.DataAdapter;
import com.lanrorex.androideraser.ExtendedFileManager;
import com.lanrorex.androideraser.PermissionAdapter;
import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.ReportHistory;
import com.lanrorex.androideraser.settings.InAppSettings;
import com.lanrorex.androideraser.shredder.search.SearchListener;
import com.lanrorex.androideraser.shredder.search.adapter.ChildItem;
import com.lanrorex.androideraser.shredder.search.adapter.GroupItem;
import com.lanrorex.androideraser.shredder.search.adapter.ListItem;
import com.lanrorex.androideraser.shredder.search.data.cache.AppCache;
import com.lanrorex.androideraser.shredder.search.data.devices.Devices;
import com.lanrorex.androideraser.shredder.search.data.files.Files;
import com.lanrorex.androideraser.shredder.search.data.privacy.Privacy;
import com.lanrorex.androideraser.shredder.shred.adapters.SelectedData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * The main screen: the data groups, scanned on a tap, with their children to select, and the
 * method panel of MethodScreen to erase the selection.
 */
public class DataScreen extends MethodScreen implements DataAdapter.OnDataAdapterListener {

    /**
     * Marks the requests started from the permission dialog, so onRequestPermissionsResult rescans
     * only for its own answers.
     */
    private static final int PERMISSION_REQUEST_CODE = 24;

    private DataAdapter mDataAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The groups are added in a fixed order, and the list shows them in that order: files,
        // privacy, cache, free space, complete erase.
        ArrayList<ListItem> groups = new ArrayList<>();
        groups.add(group(GroupItem.Type.file, R.mipmap.ic_directories));
        groups.add(group(GroupItem.Type.privacy, R.mipmap.ic_contact));
        groups.add(group(GroupItem.Type.cache, R.mipmap.ic_apk));
        groups.add(group(GroupItem.Type.freespace, R.mipmap.freespace));
        groups.add(group(GroupItem.Type.completeErase, R.mipmap.ic_hard_drive));

        RecyclerView mRecyclerView = findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mDataAdapter = new DataAdapter(this, groups);
        mDataAdapter.setOnDataAdapterListener(this);
        mRecyclerView.setAdapter(mDataAdapter);

        findViewById(R.id.mContinue).setOnClickListener(v -> {
            ArrayList<SelectedData> data = mDataAdapter.getSelectedData();
            // An empty selection only shows a hint; the panel stays closed.
            if (data.isEmpty()) {
                Toast.makeText(this, getString(R.string.select_data), Toast.LENGTH_LONG).show();
                return;
            }
            // The total is reset before summing so repeated taps do not add to the previous total.
            // Only children whose scan succeeded and that have something selected count; groups
            // not yet scanned have no children and are skipped.
            selectedFiles = 0;
            for (ListItem item : groups) {
                ChildItem[] children = item.isGroup() ? ((GroupItem) item).getChildItems() : null;
                if (children != null) {
                    for (ChildItem child : children) {
                        if (child.getReason() == ChildItem.Reason.success && child.hasSelectedChildItems()) {
                            selectedFiles += child.getSelectedByteSize();
                        }
                    }
                }
            }
            // The selection is handed over before the panel opens.
            setData(data);
            openPanel();
        });
    }

    /**
     * Builds a group row with its icon drawable and its type's title string as header.
     */
    private GroupItem group(GroupItem.Type type, int icon) {
        return new GroupItem(type, new GroupItem.Header(ContextCompat.getDrawable(this, icon), getString(type.getTitle())), true);
    }

    /**
     * Runs the group's search; the purchase flags are the stored premium flag, the scan flag is
     * the user's tap.
     */
    private void search(GroupItem groupItem) {
        // A single stored flag feeds every premium argument below, so all premium search options
        // switch on or off together.
        final boolean premium = tinyDB.getBoolean("cb_is_premium", false);
        SearchListener.OnSearchListener listener = new SearchListener.OnSearchListener() {
            @Override
            public void onSearchStarted() {
                // The adapter animates the group while the search runs.
                mDataAdapter.startGroupSearchAnimation(groupItem);
            }

            @Override
            public void onSearchFinished(ChildItem[] data, String title) {
                ArrayList<ListItem> list = mDataAdapter.getListItems();
                // Rows of an earlier result make way for the new children.
                if (groupItem.isExpanded()) {
                    int position = list.indexOf(groupItem);
                    // The loop runs over the old child count, so it must run before setChildItems
                    // replaces the array. Removing at position + 1 each time takes the rows right
                    // under the group: with the group at row 4 and three old children at rows 5, 6
                    // and 7, index 5 is removed three times.
                    for (int i = 0; i < groupItem.getChildItemCount(); i++) {
                        list.remove(position + 1);
                    }
                    // Clearing the expanded mark leaves the group collapsed, matching the rows
                    // just removed.
                    groupItem.getStatusHistory().remove(GroupItem.Status.isExpanded);
                }
                groupItem.setChildItems(data);
                groupItem.setScanned();
                groupItem.getGroupHeader().setHeaderText(title);
                // A full refresh, since rows were removed and the header text changed.
                mDataAdapter.notifyDataSetChanged();
            }

            @Override
            public void onSearchStopped() {
            }
        };
        groupItem.setScanning();
        switch (groupItem.getType()) {
            case file:
                Files files = new Files(this);
                files.setOnSearchListener(listener);
                // Files takes two fixed true flags and five premium flags; privacy below takes two
                // and seven.
                files.start(true, true, premium, premium, premium, premium, premium);
                break;
            case privacy:
                Privacy privacy = new Privacy(this);
                privacy.setOnSearchListener(listener);
                privacy.start(true, true, premium, premium, premium, premium, premium, premium, premium);
                break;
            case cache:
                AppCache appCache = new AppCache(this);
                appCache.setOnSearchListener(listener);
                // The cache search takes a single true flag and ignores the premium setting.
                appCache.start(true);
                break;
            // Every other type, free space and complete erase among them, goes to Devices; the
            // last argument is true only for free space.
            default:
                Devices devices = new Devices(this);
                devices.setOnSearchListener(listener);
                devices.start(true, premium, groupItem.getType() == GroupItem.Type.freespace);
                break;
        }
    }

    @Override
    public void onGroupClicked(GroupItem groupItem) {
        // A group that needs no scan does nothing here.
        if (groupItem.shouldScan()) {
            search(groupItem);
        }
    }

    @Override
    public void onGroupChecked(GroupItem groupItem, boolean groupState) {
        // Before a scan the children are null and a group check changes nothing; otherwise each
        // child goes through onChildChecked as if the user had checked it.
        if (groupItem.getChildItems() != null) {
            for (ChildItem childItem : groupItem.getChildItems()) {
                onChildChecked(groupItem, childItem, groupState, true);
            }
        }
    }

    @Override
    public void onChildChecked(GroupItem groupItem, ChildItem childItem, boolean childState, boolean fromUser) {
        if (childState) {
            childItem.selectAll();
        } else {
            childItem.unselectAll();
        }
        // Both the child row and its group row are refreshed after the selection changes.
        mDataAdapter.updateItem(childItem);
        mDataAdapter.updateItem(groupItem);
    }

    @Override
    public void onChildClicked(GroupItem groupItem, ChildItem childItem) {
        // Only children blocked by a missing permission open the dialog; other taps are ignored
        // here.
        if (childItem.getReason() == ChildItem.Reason.missingPermission) {
            showPermissions();
        }
    }

    /**
     * One row per permission set that the scanned children ask for, titled by those children.
     */
    public void showPermissions() {
        LinkedHashMap<String, PermissionAdapter.Struct> rows = new LinkedHashMap<>();
        for (ListItem item : mDataAdapter.getListItems()) {
            if (item.isGroup() && ((GroupItem) item).getChildItems() != null) {
                for (ChildItem child : ((GroupItem) item).getChildItems()) {
                    // Children with no permission list add no row.
                    if (child.getPermission() == null || child.getPermission().length == 0) {
                        continue;
                    }
                    // The key is the permission array's text, so children asking for the same
                    // permissions in the same order share one row. The title stays the first
                    // child's title and the description collects every title: Contacts then Calls
                    // give title Contacts and description "Contacts, Calls". Replacing a key keeps
                    // its first position in the LinkedHashMap.
                    String key = Arrays.toString(child.getPermission());
                    String title = child.getChildHeader().getHeaderTitle();
                    PermissionAdapter.Struct row = rows.get(key);
                    rows.put(key, row == null ? new PermissionAdapter.Struct(title, title, child.getPermission())
                            : new PermissionAdapter.Struct(row.getTitle(), row.getDescription() + ", " + title, child.getPermission()));
                }
            }
        }
        PermissionAdapter adapter = new PermissionAdapter(this, rows.values().toArray(new PermissionAdapter.Struct[0]));
        // Tapping a row requests that row's permissions with this screen's request code; the
        // answer comes back in onRequestPermissionsResult.
        new AlertDialog.Builder(this)
                .setTitle(R.string.missing_permissions)
                .setAdapter(adapter, (dialog, which) -> ActivityCompat.requestPermissions(this, adapter.getItem(which), PERMISSION_REQUEST_CODE))
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * Scans the scanned groups again, so the children follow the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The rescan follows any answer with this code, whether it grants or denies.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            for (ListItem item : mDataAdapter.getListItems()) {
                // Only groups marked hasScanned are searched again, and the mark is dropped before
                // search runs; groups never scanned stay untouched.
                if (item.isGroup() && ((GroupItem) item).getStatusHistory().contains(GroupItem.Status.hasScanned)) {
                    ((GroupItem) item).getStatusHistory().remove(GroupItem.Status.hasScanned);
                    search((GroupItem) item);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_data, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu entry opens its own activity; other items go to the superclass.
        switch (item.getItemId()) {
            case R.id.action_explorer:
                startActivity(new Intent(this, ExtendedFileManager.class));
                return true;
            case R.id.action_report_history:
                startActivity(new Intent(this, ReportHistory.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, InAppSettings.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open method panel first and leaves the screen only when the panel is
        // closed.
        if (isPanelOpen()) {
            closePanel();
        } else {
            super.onBackPressed();
        }
    }
}
