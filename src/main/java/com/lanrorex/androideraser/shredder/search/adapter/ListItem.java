package com.lanrorex.androideraser.shredder.search.adapter;

/**
 * A row of a flat group/child list. The view type's id is what the adapters return from
 * getItemViewType.
 */
public abstract class ListItem {
    private ViewType mViewType;

    public ViewType getViewType() {
        return mViewType;
    }

    protected void setViewType(ViewType viewType) {
        mViewType = viewType;
    }

    public boolean isGroup() {
        return mViewType == ViewType.Group;
    }

    public enum ViewType {
        Group(0),
        Child(1);

        private final int id;

        ViewType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
