/*
 * Holds one optional callback that hears when a search starts, stops, or finishes with an array of
 * child items and a title. The field starts null, so hasSearchListener tells whether a call would
 * reach anything.
 */
package com.lanrorex.androideraser.shredder.search;

import com.lanrorex.androideraser.shredder.search.adapter.ChildItem;

public class SearchListener {

    public OnSearchListener onSearchFinishedListener;

    public boolean hasSearchListener() {
        return onSearchFinishedListener != null;
    }

    public void setOnSearchListener(OnSearchListener onSearchFinishedListener) {
        this.onSearchFinishedListener = onSearchFinishedListener;
    }

    public interface OnSearchListener {
        void onSearchStarted();

        void onSearchFinished(ChildItem[] data, String title);


        void onSearchStopped();

    }
}
