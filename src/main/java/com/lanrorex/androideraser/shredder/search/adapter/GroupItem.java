/*
 * Models a group row that owns an array of ChildItem rows, a header and a status list. The status
 * list starts with isActivated, plus shouldScan if requested. setScanning and setScanned move it
 * through isScanning to hasScanned. setChildItems adds or removes isActivated according to the
 * children's reasons. shouldCheck derives the group's checked state from its children's
 * selections.
 */
package com.lanrorex.androideraser.shredder.search.adapter;

import android.graphics.drawable.Drawable;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrorex.androideraser.R;

import java.util.ArrayList;

public class GroupItem extends ListItem {
	private final Type mType;
	private final Header mGroupHeader;
	/**
	 * Read only through contains checks. The add and remove calls keep isActivated at most once,
	 * while hasScanned can repeat.
	 */
	private final ArrayList<Status> mStatusHistory = new ArrayList<>();
	private RecyclerView.ViewHolder mGroupHolder;
	/**
	 * Null until setChildItems; getChildItem needs it set and pos in range.
	 */
	private ChildItem[] mChildItems;
	
	public GroupItem(Type type, Header header) {
		mType = type;
		mGroupHeader = header;
		mStatusHistory.add(Status.isActivated);
		
		setViewType(ViewType.Group);
	}

	/**
	 * shouldScan marks the group for a later scan, and shouldScan() reports it until setScanning
	 * removes it.
	 */
	public GroupItem(Type type, Header header, boolean shouldScan) {
		mType = type;
		mGroupHeader = header;
		mStatusHistory.add(Status.isActivated);
		if (shouldScan) mStatusHistory.add(Status.shouldScan);
		
		setViewType(ViewType.Group);
	}
	
	public ChildItem getChildItem(int pos) {
		return mChildItems[pos];
	}

	public int getChildItemCount() {
		return (mChildItems == null) ? 0 : mChildItems.length;
	}

	public ChildItem[] getChildItems() {
		return mChildItems;
	}

	public Header getGroupHeader() {
		return mGroupHeader;
	}

	public RecyclerView.ViewHolder getGroupHolder() {
		return mGroupHolder;
	}

	/**
	 * Returns the list itself, so callers can add statuses such as isExpanded, which no method
	 * here adds.
	 */
	public ArrayList<Status> getStatusHistory() {
		return mStatusHistory;
	}

	public Type getType() {
		return mType;
	}

	/**
	 * An empty array counts as having no items.
	 */
	public boolean hasItems() {
		return mChildItems != null && getChildItemCount() > 0;
	}

	public boolean iScanning() {
		return mStatusHistory.contains(Status.isScanning);
	}

	public boolean isActivated() {
		return mStatusHistory.contains(Status.isActivated);
	}

	public boolean isExpanded() {
		return mStatusHistory.contains(Status.isExpanded);
	}

	public void setChildItems(ChildItem[] items) {
		mChildItems = items;

		// Counts children that neither succeeded nor were skipped; the group stays active unless all of them failed
		int failedCount = 0;
		// items must be non-null here, since the loop walks the array directly.
		for (ChildItem item : mChildItems)
			if (item.getReason() != ChildItem.Reason.success && item.getReason() != ChildItem.Reason.skipped)
				failedCount++;

		// For example, 3 children with 2 failures keep the group active. An empty array gives 0 ==
		// 0 and deactivates it. The status is held once, so a later scan can take it back.
		if (failedCount != getChildItemCount()) {
			if (!isActivated()) mStatusHistory.add(Status.isActivated);
		} else mStatusHistory.remove(Status.isActivated);
	}

	public void setGroupHolder(RecyclerView.ViewHolder holder) {
		mGroupHolder = holder;
	}

	/**
	 * hasScanned is appended on every call, so it may appear more than once.
	 */
	public void setScanned() {
		mStatusHistory.remove(Status.isScanning);
		mStatusHistory.add(Status.hasScanned);
	}

	public void setScanning() {
		mStatusHistory.remove(Status.shouldScan);
		mStatusHistory.add(Status.isScanning);
	}

	/**
	 * Each success child votes 1 only when all its objects are selected; a success child with 0
	 * objects votes 1, since 0 equals 0. Each skipped child votes by its flag, and children with
	 * other reasons are ignored. For example, a success child with 3 of 3 selected, a flagged
	 * skipped child and a nothingFound child give votes 1 and 1, so the result is true. When only
	 * failed children exist, no votes are cast and the result is false.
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

		return (selections.size() > 0 && !selections.contains(0));
	}

	public boolean shouldScan() {
		return mStatusHistory.contains(Status.shouldScan);
	}

	public enum Status {
		shouldScan,
		isScanning,
		hasScanned,
		isExpanded,
		isActivated
	}

	/**
	 * Each type pairs a title string id with a description id, which is 0 for types that have
	 * none.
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

		public int getDescription() {
			return description;
		}

		public int getTitle() {
			return title;
		}
	}

	/**
	 * ChildItem keeps this same header object and overwrites headerText with the formatted size in
	 * setChildData; the title and image are fixed.
	 */
	public static class Header {
		private final Drawable headerImage;
		private final String headerTitle;
		/**
		 * Stays empty when the header is built without content.
		 */
		private String headerText = "";

		public Header(Drawable image, String title) {
			headerImage = image;
			headerTitle = title;
		}

		public Header(Drawable image, String title, String content) {
			headerImage = image;
			headerTitle = title;
			headerText = content;
		}

		public Drawable getHeaderImage() {
			return headerImage;
		}

		public String getHeaderText() {
			return headerText;
		}

		public String getHeaderTitle() {
			return headerTitle;
		}

		public void setHeaderText(String text) {
			headerText = text;
		}
	}

}
