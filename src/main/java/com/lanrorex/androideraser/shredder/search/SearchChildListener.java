/*
 * Holds one optional callback, set through the setter or the public field, that is told when a
 * search starts and when it finishes with an array of child objects.
 */
package com.lanrorex.androideraser.shredder.search;

import com.lanrorex.androideraser.shredder.search.adapter.ChildItem;

public class SearchChildListener {

    public OnSearchListener onSearchFinishedListener;

    public boolean hasSearchListener() {
        return onSearchFinishedListener != null;
    }

    public void setOnSearchListener(OnSearchListener onSearchFinishedListener) {
        this.onSearchFinishedListener = onSearchFinishedListener;
    }

    public interface OnSearchListener {
        void onSearchStarted();

        void onSearchFinished(ChildItem.ChildObject[] data);
    }
}
