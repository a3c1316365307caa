/*
 * Holds one result row of a scan. A ChildItem groups the objects it found into titled ChildObject
 * buckets and keeps the user's selection inside each bucket. It also keeps a Reason for the
 * outcome and a byte size that Storage computes when data arrives. setChildData picks the Reason
 * from the item count, and the selection, size and count methods all walk the same mChildData
 * array. A skipped item has no data to select, so selectAll and unselectAll toggle scanButSelected
 * instead and the byte-size getters report 1 for it.
 */
package com.renneza.shredder.search.adapter;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.renneza.shredder.R;
import com.renneza.shredder.Storage;

import java.util.ArrayList;
import java.util.Arrays;

public class ChildItem extends ListItem {
    /**
     * Outcome of a child's scan. Each constant carries the string resource id shown for it: toInt
     * returns the raw id and toString(Context) resolves it through the context.
     */
    public enum Reason {
        missingPermission(R.string.missing_permissions),
        nothingFound(R.string.nothing_found),
        notBought(R.string.requires_premium),
        notSupported(R.string.not_supported),
        success(R.string.success),
        skipped(R.string.skipped);

        private final int reason;

        Reason(int reason) {
            this.reason = reason;
        }

        public int toInt() {
            return this.reason;
        }

        public String toString(Context context) {
            return context.getString(this.reason);
        }
    }

    /**
     * The constructors without a permission argument store an empty array, so for them
     * getPermission returns an empty array rather than null.
     */
    private final String[] mPermission;
    private final GroupItem.Type mType;
    private final GroupItem.Header mChildHeader;
    /**
     * Scan phases as a list. setScanning and setScanned each remove one entry and append another,
     * so calling them in that order replaces isScanning with hasScanned.
     */
    private final ArrayList<GroupItem.Status> mStatusHistory = new ArrayList<>();

    private RecyclerView.ViewHolder mChildHolder = null;
    private ChildObject[] mChildData = null;
    private Reason mReason = Reason.success;
    private long size = 0;
    /**
     * Selection flag used only while the Reason is skipped, since such an item has no ChildObjects
     * to mark. setScanned resets it to false.
     */
    private boolean scanButSelected = false;
    private boolean mOpenable = false;

    public static class ChildObject {

        private final String title;
        public final Object[] objects;
        /**
         * Kept as a list, so select does not check for duplicates. Selecting the same object twice
         * counts it twice, and unselect removes only one occurrence.
         */
        private final ArrayList<Object> selectedData = new ArrayList<>();

        public ChildObject(String title, Object[] objects) {
            this.title = title;
            this.objects = objects;
        }

        @Override
        public String toString() {
            return title + ": " + objects.length;
        }

        public String getTitle() {
            return title;
        }

        public Object[] getObjects() {
            return objects;
        }

        public Object getObject(int itemIndex) {
            return objects[itemIndex];
        }

        public ArrayList<Object> getSelectedData() {
            return selectedData;
        }

        public void select(Object object) {
            selectedData.add(object);
        }

        public void unselect(Object object) {
            if (selectedData.contains(object)) {
                selectedData.remove(object);
            }
        }

        public void selectAll() {
            // Cleared first so that repeated calls do not add every object again. A null objects
            // array leaves the selection empty.
            unselectAll();
            if (objects != null) {
                selectedData.addAll(Arrays.asList(objects));
            }
        }

        public void unselectAll() {
            selectedData.clear();
        }

        public int getItemCount() {
            if (objects != null) {
                return objects.length;
            } else {
                return 0;
            }
        }

        public int getSelectedItemCount() {
            return selectedData.size();
        }
    }

    public ChildItem(GroupItem.Type mType, GroupItem.Header mChildHeader) {
        this.mType = mType;
        this.mChildHeader = mChildHeader;
        this.mPermission = new String[]{};
        this.setViewType(ViewType.Child);
    }

    public ChildItem(GroupItem.Type mType, GroupItem.Header mChildHeader, boolean mOpenable) {
        this.mType = mType;
        this.mChildHeader = mChildHeader;
        this.mPermission = new String[]{};
        this.mOpenable = mOpenable;
        this.setViewType(ViewType.Child);
    }

    public ChildItem(GroupItem.Type mType, GroupItem.Header mChildHeader, String[] mPermission) {
        this.mType = mType;
        this.mChildHeader = mChildHeader;
        this.mPermission = mPermission;
        this.setViewType(ViewType.Child);
    }

    public ChildItem(GroupItem.Type mType, GroupItem.Header mChildHeader, String[] mPermission, boolean mOpenable) {
        this.mType = mType;
        this.mChildHeader = mChildHeader;
        this.mPermission = mPermission;
        this.mOpenable = mOpenable;
        this.setViewType(ViewType.Child);
    }

    /**
     * For a skipped item only the flag changes. Otherwise every bucket selects all of its objects.
     */
    public void selectAll() {
        if (getReason() == Reason.skipped) {
            scanButSelected = true;
        } else {
            if (mChildData != null) {
                for (ChildObject data : mChildData) {
                    data.selectAll();
                }
            }
        }
    }

    public void unselectAll() {
        if (getReason() == Reason.skipped) {
            scanButSelected = false;
        } else {
            if (mChildData != null) {
                for (ChildObject data : mChildData) {
                    data.unselectAll();
                }
            }
        }
    }

    public boolean hasSelectedChildItems() {
        return scanButSelected || getSelectedChildItemCount() > 0;
    }

    /**
     * Judged from the Reason alone, not from the status list: true only for a skipped item.
     */
    public boolean shouldScan() {
        return this.mReason == Reason.skipped;
    }

    public boolean iScanning() {
        return mStatusHistory.contains(GroupItem.Status.isScanning);
    }

    public boolean isOpenable() {
        return this.mOpenable;
    }

    /**
     * Total item count across buckets, and 0 for a null array. For buckets of 3 and 0 items it
     * returns 3.
     */
    public static int sizeOf(ChildObject[] childData) {
        if (childData == null)
            return 0;

        int counter = 0;
        for (ChildObject element : childData)
            counter += element.getItemCount();
        return counter;
    }

    public void setChildHolder(RecyclerView.ViewHolder childHolder) {
        this.mChildHolder = childHolder;
    }

    /**
     * Only non-empty data is stored. With at least one item, the size is computed, written into
     * the header as readable text, and the Reason becomes success. Otherwise the Reason becomes
     * nothingFound, and the earlier data, size and header text stay as they were.
     */
    public void setChildData(ChildObject[] childData) {
        if (sizeOf(childData) > 0) {
            this.size = Storage.getChildItemSize(mType, childData);
            this.mChildHeader.setHeaderText(Storage.humanReadableByteCount(this.size));

            this.mChildData = childData;
            this.mReason = Reason.success;
        } else {
            this.mReason = Reason.nothingFound;
        }
    }

    public void setScanning() {
        mStatusHistory.remove(GroupItem.Status.shouldScan);
        mStatusHistory.add(GroupItem.Status.isScanning);
    }

    public void setScanned() {
        scanButSelected = false;
        mStatusHistory.remove(GroupItem.Status.isScanning);
        mStatusHistory.add(GroupItem.Status.hasScanned);
    }

    public void setReason(Reason reason) {
        this.mReason = reason;
    }

    public GroupItem.Type getType() {
        return this.mType;
    }

    public RecyclerView.ViewHolder getChildHolder() {
        return this.mChildHolder;
    }

    public Reason getReason() {
        return this.mReason;
    }

    public String[] getPermission() {
        return this.mPermission;
    }

    public GroupItem.Header getChildHeader() {
        return this.mChildHeader;
    }

    public ChildObject[] getChildData() {
        return this.mChildData;
    }

    /**
     * Returns null when no data is set or the index is at or past the end. A negative index is not
     * checked and throws.
     */
    public ChildObject getChildData(int objectIndex) {
        if (mChildData != null && mChildData.length > objectIndex) {
            return mChildData[objectIndex];
        }
        return null;
    }

    public Object getChildData(int objectIndex, int itemIndex) {
        ChildObject object = getChildData(objectIndex);
        if (object == null)
            return null;

        // Same bound rule inside the bucket: an index at or past its item count gives null.
        if (object.getItemCount() > itemIndex) {
            return object.getObject(itemIndex);
        }
        return null;
    }

    /**
     * A skipped item reports 1 instead of its stored size, so the value is never 0 for it.
     */
    public long getTotalByteSize() {
        if (this.mReason == Reason.skipped) return 1;
        return this.size;
    }

    public long getSelectedByteSize() {
        if (this.mReason == Reason.skipped) return 1;

        long byteSize = 0;
        if (mChildData != null) {
            // For these two types the selection is not summed: whenever data exists, the whole
            // computed size counts as selected.
            if (mType == GroupItem.Type.freespace || mType == GroupItem.Type.completeErase) {
                byteSize = this.getTotalByteSize();
            } else {
                // Every other type adds Storage.getObjectSize of each selected object across all
                // buckets, duplicates included.
                for (ChildObject object : mChildData) {
                    for (Object data : object.getSelectedData())
                        byteSize += Storage.getObjectSize(mType, data);
                }
            }
        }
        return byteSize;
    }

    public int getChildItemCount() {
        int childItemSize = 0;
        if (mChildData != null) {
            for (ChildObject object : mChildData)
                childItemSize = childItemSize + object.getItemCount();
        }
        return childItemSize;
    }

    /**
     * Read by hasSelectedChildItems and by GroupItem.shouldCheck, which compares it with
     * getChildItemCount to decide whether everything is selected.
     */
    public int getSelectedChildItemCount() {
        int childItemSize = 0;
        if (mChildData != null) {
            for (ChildObject object : mChildData)
                childItemSize = childItemSize + object.getSelectedItemCount();
        }
        return childItemSize;
    }

    /**
     * Builds a new list on each call, joining every bucket's selection in bucket order.
     */
    public ArrayList<Object> getSelectedData() {
        ArrayList<Object> list = new ArrayList<>();
        if (mChildData != null) {
            for (ChildObject object : mChildData)
                list.addAll(object.getSelectedData());
        }
        return list;
    }
}
