/*
 * Holds rows for a summary list and binds them to views. Item is an immutable title, subtitle and
 * integer amount. Adapter serves an Item array to an AdapterView, filling each adapter_summary row
 * with the title, the amount as text and the subtitle, which is hidden when it is empty.
 */
package com.lanrorex.androideraser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Summary {

    /**
     * Immutable value; an empty subtitle tells the adapter to hide that line.
     */
    public static class Item {

        private final String title;
        private final String subtitle;
        private final int amount;

        public Item(@NonNull final String title, @NonNull final String subtitle,
                    final int amount) {
            this.title = title;
            this.subtitle = subtitle;
            this.amount = amount;
        }

        public int getAmount() {
            return amount;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getTitle() {
            return title;
        }
    }

    public static class Adapter extends BaseAdapter implements ListAdapter {

        private final Context context;
        /**
         * Held by reference; the row count and positions follow this array's length and order.
         */
        private final Item[] mSummaryItems;

        public Adapter(@NonNull final Context context, @NonNull final Item[] mSummaryItems) {
            this.context = context;
            this.mSummaryItems = mSummaryItems;
        }

        @Override
        public int getCount() {
            return mSummaryItems.length;
        }

        @Nullable
        @Override
        public Item getItem(int pos) {
            return mSummaryItems[pos];
        }

        /**
         * Ids come from Item.hashCode, which Item does not override, so they identify the object
         * rather than its contents.
         */
        @Override
        public long getItemId(int pos) {
            return mSummaryItems[pos].hashCode();
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            // Reuses a recycled row when one is passed and inflates the layout only otherwise.
            if (view == null) {
                final LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.adapter_summary, null);
            }
            final TextView mTitle = view.findViewById(R.id.mTitle);
            final TextView mSubtitle = view.findViewById(R.id.mSubTitle);
            final TextView mContent = view.findViewById(R.id.mContent);
            mTitle.setText(mSummaryItems[pos].getTitle());
            mContent.setText(String.valueOf(mSummaryItems[pos].getAmount()));
            // Visibility is set on both paths because a recycled row may still be hidden from an
            // earlier item with an empty subtitle.
            if (mSummaryItems[pos].getSubtitle().isEmpty()) {
                mSubtitle.setVisibility(View.GONE);
            } else {
                mSubtitle.setVisibility(View.VISIBLE);
                mSubtitle.setText(mSummaryItems[pos].getSubtitle());
            }
            return view;
        }
    }
}
