/*
 * Models one category row of the scan results list. A GroupItem pairs a Type, which names the
 * category's title and description resources, with a Header for display and an array of ChildItem
 * rows. Its state is a list of Status values. The constructors mark it activated and optionally
 * due to scan, setScanning and setScanned move it through the scan, and setChildItems turns
 * activation off when every child ended with neither success nor skipped. shouldCheck reads the
 * children's Reasons and selections to decide whether the whole group counts as fully selected.
 */
package com.renneza.shredder.search.adapter;

import android.graphics.drawable.Drawable;

import androidx.recyclerview.widget.RecyclerView;

import com.renneza.shredder.R;

import java.util.ArrayList;

public class GroupItem extends ListItem {

    /**
     * Each category carries a title string resource and a description resource, where 0 marks a
     * category with no description.
     */
    public enum Type {
        file(R.string.files, 0),
        apk(R.string.apk, R.string.akp_desc),
        download(R.string.downloads, R.string.downloads_desc),
        emptyFolder(R.string.emptyfolders, 0),
        whatsapp(R.string.whatsapp, R.string.whatsapp_desc),
        freespace(R.string.freespace, R.string.freespace_desc),
        completeErase(R.string.complete_erase, R.string.complete_erase_desc),
        privacy(R.string.privacy, 0),
        contacts(R.string.contacts, R.string.contacts_desc),
        calllog(R.string.callog, R.string.callog_desc),
        sms(R.string.sms, R.string.sms_desc),
        clipboard(R.string.clipboard, R.string.clipboard_desc),
        photos(R.string.photos, R.string.photos_desc),
        music(R.string.music, R.string.music_desc),
        videos(R.string.videos, R.string.videos_desc),
        cache(R.string.cache, 0),
        faceRecognize(R.string.child_facialrecognitions, 0),
        appResidues(R.string.child_appleftovers, 0),
        thumbnails(R.string.thumbnails, R.string.thumbnails_desc);

        private final int title;
        private final int description;

        Type(int title, int description) {
            this.title = title;
            this.description = description;
        }

        public int getTitle() {
            return title;
        }

        public int getDescription() {
            return description;
        }
    }

    /**
     * States kept in the status lists of both GroupItem and ChildItem. isExpanded is only read in
     * this class. getStatusHistory hands out the live list, so changes made through it affect
     * these checks.
     */
    public enum Status {
        shouldScan,
        isScanning,
        hasScanned,
        isExpanded,
        isActivated
    }

    /**
     * Display data for a row. The image and title are fixed, while the text starts empty unless
     * given and can be replaced later, as ChildItem does with its formatted size.
     */
    public static class Header {
        private final Drawable headerImage;
        private final String headerTitle;
        private String headerText = "";

        public Header(Drawable headerImage, String headerTitle) {
            this.headerImage = headerImage;
            this.headerTitle = headerTitle;
        }

        public Header(Drawable headerImage, String headerTitle, String headerText) {
            this.headerImage = headerImage;
            this.headerTitle = headerTitle;
            this.headerText = headerText;
        }

        public void setHeaderText(String headerText) {
            this.headerText = headerText;
        }

        public Drawable getHeaderImage() {
            return this.headerImage;
        }

        public String getHeaderTitle() {
            return this.headerTitle;
        }

        public String getHeaderText() {
            return this.headerText;
        }
    }

    private final Type mType;
    private final Header mGroupHeader;
    /**
     * A list, not a set: isActivated is added in the constructor, and setChildItems adds it only
     * when it is missing, so one removal clears it.
     */
    private final ArrayList<Status> mStatusHistory = new ArrayList<>();

    private RecyclerView.ViewHolder mGroupHolder = null;
    private ChildItem[] mChildItems = null;

    public GroupItem(Type mType, Header groupHeader) {
        this.mType = mType;
        this.mGroupHeader = groupHeader;
        mStatusHistory.add(Status.isActivated);
        this.setViewType(ViewType.Group);
    }

    /**
     * With shouldScan true the group also starts with the shouldScan status, which setScanning
     * later removes.
     */
    public GroupItem(Type mType, Header groupHeader, boolean shouldScan) {
        this.mType = mType;
        this.mGroupHeader = groupHeader;
        mStatusHistory.add(Status.isActivated);
        if (shouldScan)
            mStatusHistory.add(Status.shouldScan);
        this.setViewType(ViewType.Group);
    }

    public boolean isExpanded() {
        return mStatusHistory.contains(Status.isExpanded);
    }

    public boolean shouldScan() {
        return mStatusHistory.contains(Status.shouldScan);
    }

    public boolean iScanning() {
        return mStatusHistory.contains(Status.isScanning);
    }

    public boolean isActivated() {
        return mStatusHistory.contains(Status.isActivated);
    }

    public boolean hasItems() {
        return mChildItems != null && this.getChildItemCount() > 0;
    }

    /**
     * Each success child adds 1 only if all its items are selected, each skipped child adds 1 only
     * if it is marked. For example, a success child with 2 of 2 selected plus a skipped unmarked
     * child gives [1, 0], so the result is false.
     */
    public boolean shouldCheck() {
        if (mChildItems == null) return false;
        ArrayList<Integer> selections = new ArrayList<>();

        for (ChildItem item : mChildItems) {
            if (item.getReason() == ChildItem.Reason.success) {
                selections.add((item.getSelectedChildItemCount() == item.getChildItemCount()) ? 1 : 0);
            } else if (item.getReason() == ChildItem.Reason.skipped) {
                selections.add(item.hasSelectedChildItems() ? 1 : 0);
            }
        }

        // Children with other Reasons add nothing, so if every child had one the list is empty and
        // the result is false.
        return (selections.size() > 0 && !selections.contains(0));
    }

    public void setGroupHolder(RecyclerView.ViewHolder groupHolder) {
        this.mGroupHolder = groupHolder;
    }

    public void setScanning() {
        mStatusHistory.remove(Status.shouldScan);
        mStatusHistory.add(Status.isScanning);
    }

    /**
     * Meant to follow setScanning. remove drops only one isScanning, and each call appends another
     * hasScanned.
     */
    public void setScanned() {
        mStatusHistory.remove(Status.isScanning);
        mStatusHistory.add(Status.hasScanned);
    }

    /**
     * mChildItems is assigned before the loop because getChildItemCount below reads it. A null
     * array makes the loop throw.
     */
    public void setChildItems(ChildItem[] childItems) {
        this.mChildItems = childItems;
        int counter = 0;
        for (ChildItem item : childItems) {
            if (item.getReason() != ChildItem.Reason.success && item.getReason() != ChildItem.Reason.skipped) {
                counter++;
            }
        }
        // Counter holds the children that neither succeeded nor were skipped. For 3 children with
        // 1 nothingFound, 1 differs from 3, so the group stays activated. If all 3 failed, or the
        // array is empty (0 equals 0), isActivated is removed.
        if (counter != this.getChildItemCount()) {
            if (!isActivated()) mStatusHistory.add(Status.isActivated);
        } else {
            mStatusHistory.remove(Status.isActivated);
        }
    }

    public Type getType() {
        return this.mType;
    }

    public RecyclerView.ViewHolder getGroupHolder() {
        return this.mGroupHolder;
    }

    public ArrayList<Status> getStatusHistory() {
        return this.mStatusHistory;
    }

    public Header getGroupHeader() {
        return this.mGroupHeader;
    }

    public ChildItem[] getChildItems() {
        return this.mChildItems;
    }

    /**
     * No bounds or null check: this throws if children were never set or the index is out of
     * range.
     */
    public ChildItem getChildItem(int childIndex) {
        return this.mChildItems[childIndex];
    }

    public int getChildItemCount() {
        if (mChildItems == null) return 0;
        return this.mChildItems.length;
    }
}
