/*
 * Shows a horizontal trail of folder buttons and keeps a parallel history of the DocumentFiles
 * they stand for. addItem appends a button and an entry together, jumpToItem trims both back to a
 * chosen folder, and clear empties both. While only these methods change the children, child view
 * i matches history entry i. Adding, jumping and update report the current folder to the single
 * ChangeListener, if one is set.
 */
package com.lanrorex.androideraser.shredder.explorer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.documentfile.provider.DocumentFile;

import com.lanrorex.androideraser.utils.Utility;

import java.io.File;
import java.util.ArrayList;

public class Navigation extends LinearLayout {

    private ChangeListener changeListener;
    private final LayoutInflater mInflater;
    /**
     * Entry i belongs to child view i, since addItem appends both and removeItemTo removes both at
     * the same index.
     */
    private final ArrayList<DocumentFile> history;
    /**
     * Set by setCurrentRoot and reset by clear; getCurrentRoot and getCurrentDirectory read
     * history instead.
     */
    private DocumentFile root;

    public Navigation(Context context) {
        super(context);

        history = new ArrayList<>();
        root = null;
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Navigation(Context context, AttributeSet attrs) {
        super(context, attrs);

        history = new ArrayList<>();
        root = null;
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Navigation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        history = new ArrayList<>();
        root = null;
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Navigation(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        history = new ArrayList<>();
        root = null;
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Walks back from the last entry to index 1, dropping entries and their views until one has
     * the same URI path as the target. Example: history [A, B, C, D] with target B drops D, then
     * C, and stops at B. Index 0 is never dropped here, so with no match everything but the first
     * entry goes. A null target clears all entries and views.
     */
    private void removeItemTo(DocumentFile documentFile) {
        if (documentFile != null) {
            for (int i = history.size() - 1; i > 0; i--) {
                if (!history.get(i).getUri().getPath().equals(documentFile.getUri().getPath())) {
                    history.remove(i);
                    removeViewAt(i);
                } else {
                    return;
                }
            }
        } else {
            history.clear();
            removeAllViews();
        }
    }

    /**
     * A rightMargin of 0 keeps the layout params from the inflated resource.
     */
    public void addItem(DocumentFile documentFile, int resource, OnClickListener onClickListener) {
        addItem(documentFile, resource, onClickListener, 0);
    }

    /**
     * The button is inflated with no parent. Its label is the name plus the path separator, for
     * example "Download/". The listener runs after the entry is added, so getCurrentDirectory
     * already returns the new folder.
     */
    public void addItem(DocumentFile documentFile, int resource, OnClickListener onClickListener, int rightMargin) {

        //creates a new button
        Button button = (Button) mInflater.inflate(resource, null);
        button.setText(documentFile.getName() + File.separator);
        button.setOnClickListener(onClickListener);

        // A positive rightMargin is set in pixels, and the height is fixed at 35dp.
        if (rightMargin > 0) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, Utility.dpToInt(getContext(), 35));
            params.setMargins(0, 0, rightMargin, 0);
            button.setLayoutParams(params);
        }

        addView(button);
        history.add(documentFile);

        if (changeListener != null) {
            changeListener.itemChanged(documentFile, true, false);
        }
    }

    public void clear() {
        root = null;
        history.clear();
        removeAllViews();
    }

    /**
     * Returns null when empty, otherwise the last entry. With root set and one entry,
     * getCurrentRoot returns that same index-0 entry.
     */
    public DocumentFile getCurrentDirectory(boolean root) {
        if (hasItems()) {
            if (root && history.size() == 1) return getCurrentRoot();
            return history.get(history.size() - 1);
        } else {
            return null;
        }
    }

    public DocumentFile getCurrentRoot() {
        if (hasItems()) {
            return history.get(0);
        } else {
            return null;
        }
    }

    /**
     * Hands out the internal list itself, so edits to it are not mirrored in the child views.
     */
    public ArrayList<DocumentFile> getHistory() {
        return history;
    }

    /**
     * Callers of getOrientation always get HORIZONTAL, whatever orientation was set.
     */
    @Override
    public int getOrientation() {
        return HORIZONTAL;
    }

    public boolean hasItems() {
        return !history.isEmpty();
    }

    public void jumpToItem(DocumentFile documentFile) {
        if (hasItems()) {
            //if we are not at the same location
            if (history.get(history.size() - 1) == documentFile) return;

            removeItemTo(documentFile);

            if (changeListener != null) {
                // The listener gets the passed file even when removeItemTo found no matching path
                // and stopped at the first entry.
                changeListener.itemChanged(documentFile, false, false);
            }
        }
    }

    /**
     * Second-to-last entry, that is the parent of the current folder; null with fewer than two
     * entries.
     */
    public DocumentFile previous() {
        if (history.size() >= 2) {
            return history.get(history.size() - 2);
        } else {
            return null;
        }
    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setCurrentRoot(DocumentFile currentRoot) {
        root = currentRoot;
    }

    public void update() {
        update(false);
    }

    public void update(boolean notifyEvenIfSame) {
        if (changeListener != null) {
            // Sends the last entry, or null when empty, and passes notifyEvenIfSame on as the
            // listener's ignoreIfSame argument.
            changeListener.itemChanged(hasItems() ? history.get(history.size() - 1) : null, false, notifyEvenIfSame);
        }
    }

    //ChangeListener is called with isAddingItem = true when an item is added
    public interface ChangeListener {

        /**
         * isAddingItem is true only when called from addItem. The third flag is true only through
         * update(true).
         */
        void itemChanged(DocumentFile currentDirectory, boolean isAddingItem, boolean ignoreIfSame);
    }
}
