/*
 * Shows a horizontal bar of directory buttons and keeps a history list in step with it, one
 * DocumentFile per button in the same order. addItem appends a button and its entry, jumpToItem
 * trims both back to a chosen directory, and clear empties both. After each change, the optional
 * ChangeListener is told which directory is now current and whether it was just added. Entry 0 of
 * the history acts as the root and the last entry is the current directory.
 */
package com.renneza.shredder.explorer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.documentfile.provider.DocumentFile;

import com.protectstarproject.Utility;

import java.io.File;
import java.util.ArrayList;

public class Navigation extends LinearLayout {
    /**
     * Entry i belongs to child view i. removeItemTo removes both at the same index, so the two may
     * only change together.
     */
    private ArrayList<DocumentFile> history = new ArrayList<>();
    private DocumentFile root = null;
    /**
     * Field initializers run after the LinearLayout constructor, so getContext() already returns
     * the context passed to whichever constructor below was used.
     */
    private LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService
            (Context.LAYOUT_INFLATER_SERVICE);

    @Override
    public int getOrientation() {
        return HORIZONTAL;
    }

    public Navigation(Context context) {
        super(context);
    }

    public Navigation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Navigation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Navigation(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public DocumentFile getCurrentRoot() {
        if (hasItems()) return history.get(0);
        return null;
    }

    /**
     * When entries exist, the result is the last one. With ignoreRoot and a single entry,
     * getCurrentRoot returns that same entry 0. Returns null when the history is empty.
     */
    public DocumentFile getCurrentDirectory(boolean ignoreRoot) {
        if (hasItems()) {
            if (ignoreRoot && history.size() == 1) {
                return getCurrentRoot();
            } else {
                return history.get(history.size() - 1);
            }
        }
        return null;
    }

    public void setCurrentRoot(DocumentFile root) {
        this.root = root;
    }

    public void addItem(DocumentFile file, int buttonResId, OnClickListener clickListener) {
        addItem(file, buttonResId, clickListener, 0);
    }

    /**
     * The label is the name plus the path separator, e.g. "Music/". A positive rightMargin also
     * fixes the height at 35 dp; otherwise addView gives the button default layout params. The
     * listener then receives added=true.
     */
    public void addItem(DocumentFile file, int buttonResId, OnClickListener clickListener, int rightMargin) {
        Button button;
        button = (Button) mInflater.inflate(buttonResId, null);
        button.setText(file.getName() + File.separator);
        button.setOnClickListener(clickListener);
        if (rightMargin > 0) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    Utility.dpToInt(getContext(), 35.0));
            params.setMargins(0, 0, rightMargin, 0);
            button.setLayoutParams(params);
        }
        addView(button);
        history.add(file);
        if (changeListener != null) changeListener.itemChanged(file, true, false);
    }

    /**
     * The identity check skips all work when jumpDir is already the last entry. Otherwise the
     * trimmed state is reported with added=false. A null jumpDir clears everything.
     */
    public void jumpToItem(DocumentFile jumpDir) {
        if (hasItems()) {
            if (history.get(history.size() - 1) == jumpDir) return;
            removeItemTo(jumpDir);
            if (changeListener != null) changeListener.itemChanged(jumpDir, false, false);
        }
    }

    /**
     * Walks back from the end, dropping entries and their buttons until one has the same URI path
     * as to; index 0 is never removed here. Example: [root, A, B, C] with to=A removes C, then B,
     * leaving [root, A]. A directory not in the list leaves only [root]. A null to empties both
     * lists.
     */
    private void removeItemTo(DocumentFile to) {
        if (to != null) {
            int index = history.size() - 1;

            while (index > 0 && !history.get(index).getUri().getPath().equals(to.getUri().getPath())) {
                history.remove(index);
                removeViewAt(index);
                index--;
            }
        } else {
            history.clear();
            removeAllViews();
        }
    }

    public void update() {
        update(false);
    }

    /**
     * Reports the last entry, or null when empty, with added=false and hard passed through as
     * changedList.
     */
    public void update(boolean hard) {
        if (changeListener != null) {
            DocumentFile file = null;
            if (hasItems()) file = history.get(history.size() - 1);
            changeListener.itemChanged(file, false, hard);
        }
    }

    /**
     * Returns the parent of the current directory (the second-to-last entry), or null with fewer
     * than two entries.
     */
    public DocumentFile previous() {
        if (history.size() >= 2) {
            return history.get(history.size() - 2);
        } else {
            return null;
        }
    }

    public boolean hasItems() {
        return !history.isEmpty();
    }

    public void clear() {
        root = null;
        history.clear();
        removeAllViews();
    }

    /**
     * Returns the field itself rather than a copy, so edits made through it bypass the matching
     * buttons.
     */
    public ArrayList<DocumentFile> getHistory() {
        return history;
    }

    private ChangeListener changeListener;

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public interface ChangeListener {
        void itemChanged(DocumentFile file, boolean added, boolean changedList);
    }
}
