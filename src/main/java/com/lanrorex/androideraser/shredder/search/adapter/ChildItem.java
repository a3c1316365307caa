/*
 * Models one child row of a grouped list. It holds scanned data as titled ChildObject batches,
 * tracks which objects are selected, records in Reason why a row may have no data, and keeps a
 * scan status list. setChildData works out the byte size through Storage and writes it into the
 * header text. A skipped row has no data, so it stands in with a byte size of 1 and a single
 * selection flag. Counts, selections and sizes are all gathered by walking every ChildObject.
 */
package com.lanrorex.androideraser.shredder.search.adapter;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.shredder.Storage;

import java.util.ArrayList;
import java.util.Arrays;

public class ChildItem extends ListItem {
    private final GroupItem.Type mType;
    private final GroupItem.Header mChildHeader;
    private final String[] mPermission;
    /**
     * Status list changed by setScanning and setScanned; only its isScanning entry is read back,
     * by iScanning.
     */
    private final ArrayList<GroupItem.Status> mStatusHistory = new ArrayList<>();
    /**
     * Starts as success even before any data arrives; setChildData and setReason change it.
     */
    private Reason mReason = Reason.success;
    private RecyclerView.ViewHolder mChildHolder;
    private ChildObject[] mChildData;
    /**
     * Total byte size set by setChildData; it keeps its earlier value when new data is empty.
     */
    private long size = 0;
    /**
     * Selection flag used instead of per-object selection while the row is skipped, because a
     * skipped row has no objects to select.
     */
    private boolean scanButSelected = false;
    private boolean mOpenable = false;

    /**
     * The two constructors without a permission argument store an empty array rather than null.
     */
    public ChildItem(GroupItem.Type type, GroupItem.Header header) {
        mType = type;
        mChildHeader = header;
        mPermission = new String[0];
        setViewType(ViewType.Child);
    }

    public ChildItem(GroupItem.Type type, GroupItem.Header header, boolean openable) {
        mType = type;
        mChildHeader = header;
        mPermission = new String[0];
        mOpenable = openable;
        setViewType(ViewType.Child);
    }

    public ChildItem(GroupItem.Type type, GroupItem.Header header, String[] permission) {
        mType = type;
        mChildHeader = header;
        mPermission = permission;
        setViewType(ViewType.Child);
    }

    public ChildItem(GroupItem.Type type, GroupItem.Header header, String[] permission, boolean openable) {
        mType = type;
        mChildHeader = header;
        mPermission = permission;
        mOpenable = openable;
        setViewType(ViewType.Child);
    }

    /**
     * Counts objects across all batches, so a null array, or batches whose object arrays are null,
     * give 0. For example, batches of 3 and 0 objects give 3. setChildData uses this to choose
     * between success and nothingFound.
     */
    public static int sizeOf(ChildItem.ChildObject[] data) {
        if (data == null) return 0;

        int count = 0;
        for (ChildItem.ChildObject childObject : data)
            count += childObject.getItemCount();
        return count;
    }

    /**
     * Returns null when no data is set or pos is past the end.
     */
    public ChildObject getChildData(int pos) {
        if (mChildData != null && mChildData.length > pos)
            return mChildData[pos];

        return null;
    }

    /**
     * Returns the entry-th object of the pos-th batch, or null when either index is past its end.
     */
    public Object getChildData(int pos, int entry) {
        ChildObject data = getChildData(pos);
        if (data != null && data.getItemCount() > entry)
            return data.getObject(entry);

        return null;
    }

    public ChildObject[] getChildData() {
        return mChildData;
    }

    public GroupItem.Header getChildHeader() {
        return mChildHeader;
    }

    public RecyclerView.ViewHolder getChildHolder() {
        return mChildHolder;
    }

    public int getChildItemCount() {
        int count = 0;
        if (mChildData != null) {
            for (ChildObject childObject : mChildData)
                count += childObject.getItemCount();
            return count;
        } else return 0;
    }

    public int getSelectedChildItemCount() {
        int selections = 0;

        if (mChildData != null) {
            for (ChildObject childObject : mChildData)
                selections += childObject.getSelectedItemCount();
            return selections;
        } else return 0;
    }

    public String[] getPermission() {
        return mPermission;
    }

    public Reason getReason() {
        return mReason;
    }

    /**
     * A skipped row reports 1 rather than 0. For freespace and completeErase the whole size counts
     * as selected whatever the selection. Other types add Storage.getObjectSize for each selected
     * object.
     */
    public long getSelectedByteSize() {
        if (mReason == Reason.skipped) return 1;
        if (mChildData == null) return 0;
        if (mType == GroupItem.Type.freespace || mType == GroupItem.Type.completeErase)
            return getTotalByteSize();

        long selected = 0;
        for (ChildObject childObject : mChildData)
            for (Object o : childObject.getSelectedData())
                selected += Storage.getObjectSize(mType, o);

        return selected;
    }

    /**
     * Builds a new list of every batch's selections in batch order; a row with no data gives an
     * empty list.
     */
    public ArrayList<Object> getSelectedData() {
        ArrayList<Object> data = new ArrayList<>();

        if (mChildData != null)
            for (ChildObject childObject : mChildData)
                data.addAll(childObject.getSelectedData());

        return data;
    }

    /**
     * Uses the same skipped rule as getSelectedByteSize: 1 in place of the stored size.
     */
    public long getTotalByteSize() {
        if (mReason == Reason.skipped) return 1;
        return size;
    }

    public GroupItem.Type getType() {
        return mType;
    }

    /**
     * A skipped row counts through its flag, since it has no objects; any other row counts when at
     * least one object is selected.
     */
    public boolean hasSelectedChildItems() {
        return scanButSelected || getSelectedChildItemCount() > 0;
    }

    public boolean iScanning() {
        return mStatusHistory.contains(GroupItem.Status.isScanning);
    }

    public boolean isOpenable() {
        return mOpenable;
    }

    /**
     * For a skipped row only the flag is set. Otherwise each batch clears and re-adds all its
     * objects, so repeated calls add no duplicates.
     */
    public void selectAll() {
        if (getReason() == Reason.skipped) {
            scanButSelected = true;
            return;
        }
        if (mChildData != null)
            for (ChildObject childObject : mChildData)
                childObject.selectAll();
    }

    /**
     * Empty or null data only sets nothingFound and leaves earlier data, size and header text in
     * place. Otherwise the size is computed and written into the header as readable text, and the
     * reason is reset to success, which also ends a skipped state.
     */
    public void setChildData(ChildObject[] data) {
        if (sizeOf(data) > 0) {
            size = Storage.getChildItemSize(mType, data);
            mChildHeader.setHeaderText(Storage.humanReadableByteCount(size));
            mChildData = data;
            mReason = Reason.success;
        } else mReason = Reason.nothingFound;
    }

    public void setChildHolder(RecyclerView.ViewHolder childHolder) {
        mChildHolder = childHolder;
    }

    public void setReason(Reason reason) {
        mReason = reason;
    }

    /**
     * Clears the skipped selection flag. One isScanning entry is removed, but hasScanned is
     * appended on every call, so repeated calls leave duplicates.
     */
    public void setScanned() {
        scanButSelected = false;
        mStatusHistory.remove(GroupItem.Status.isScanning);
        mStatusHistory.add(GroupItem.Status.hasScanned);
    }

    /**
     * Removes one shouldScan entry if present and appends isScanning, which iScanning reports
     * until setScanned.
     */
    public void setScanning() {
        mStatusHistory.remove(GroupItem.Status.shouldScan);
        mStatusHistory.add(GroupItem.Status.isScanning);
    }

    /**
     * Unlike GroupItem, this reads the reason rather than the status list: a skipped row is one
     * still to be scanned.
     */
    public boolean shouldScan() {
        return mReason == Reason.skipped;
    }

    public void unselectAll() {
        if (getReason() == Reason.skipped) {
            scanButSelected = false;
            return;
        }

        if (mChildData != null)
            for (ChildObject childObject : mChildData)
                childObject.unselectAll();
    }

    /**
     * Each reason carries a string resource id for display; toString(Context) resolves it.
     */
    public enum Reason {
        missingPermission(R.string.missing_permissions),
        nothingFound(R.string.nothing_found),
        notBought(R.string.requires_premium),
        notSupported(R.string.not_supported),
        success(R.string.success),
        skipped(R.string.skipped);

        private final int reason;

        Reason(int id) {
            reason = id;
        }

        public int toInt() {
            return reason;
        }

        public String toString(Context context) {
            return context.getString(reason);
        }
    }

    /**
     * A titled batch of objects with its own selection list, which holds references to those
     * objects.
     */
    public static class ChildObject {
        public final Object[] objects;
        private final String title;
        /**
         * Can hold duplicates, because select adds without checking and unselect removes only the
         * first match.
         */
        private final ArrayList<Object> selectedData = new ArrayList<>();

        public ChildObject(String title, Object[] objects) {
            this.title = title;
            this.objects = objects;
        }

        public int getItemCount() {
            if (objects != null) return objects.length;
            return 0;
        }

        public Object getObject(int pos) {
            return objects[pos];
        }

        public Object[] getObjects() {
            return objects;
        }

        public ArrayList<Object> getSelectedData() {
            return selectedData;
        }

        public int getSelectedItemCount() {
            return selectedData.size();
        }

        public String getTitle() {
            return title;
        }

        public void select(Object object) {
            selectedData.add(object);
        }

        /**
         * Clears first, so the list ends up equal to objects, in the same order.
         */
        public void selectAll() {
            unselectAll();
            if (objects != null) {
                selectedData.addAll(Arrays.asList(objects));
            }
        }

        @Override
        public String toString() {
            // For title "a" and 4 objects this gives "a: 4"; unlike getItemCount, it needs objects
            // to be non-null.
            return String.format("%s: %s", title, objects.length);
        }

        public void unselect(Object object) {
            selectedData.remove(object);
        }

        public void unselectAll() {
            selectedData.clear();
        }
    }

}
