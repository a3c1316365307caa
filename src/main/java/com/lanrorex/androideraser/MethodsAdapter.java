/*
 * Shows erase methods in a RecyclerView as expandable groups, where an expanded group is followed
 * by one child row with the method's cycle count and description. Group and child rows are both
 * MethodItem objects in the shared mListItems list, told apart only by their view type. Tapping a
 * group row calls toggleGroup, which records the open state in the item's status history and then
 * inserts or removes the child row directly after it, notifying the adapter of that single-row
 * change. The checkbox in a group row hands the item to the registered listener, and collapseAll
 * closes every open group at once.
 */
package com.lanrorex.androideraser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrorex.androideraser.shredder.search.adapter.GroupItem;
import com.lanrorex.androideraser.shredder.search.adapter.ListItem;
import com.lanrorex.androideraser.shredder.shred.methods.EraseMethods;

import java.util.ArrayList;
import java.util.Locale;

public class MethodsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater mInflater;

    /**
     * Holds the caller's list object itself, as the constructor assigns it without copying, so
     * inserting and removing child rows here also changes the list the caller passed in.
     */
    private final ArrayList<ListItem> mListItems;

    private final Context context;

    /**
     * Called when the checkbox of a group row is clicked, with that group's MethodItem.
     */
    public interface OnDataAdapterListener{
        void onGroupChecked(MethodItem item);
    }

    /**
     * Data for one row: an erase method, an icon resource and a status history whose isExpanded
     * entry marks an open group.
     */
    public static class MethodItem extends ListItem{
        private final EraseMethods.EraseMethod mEraseMethod;
        private final ArrayList<GroupItem.Status> mStatusHistory = new ArrayList<>();
        private int image;

        /**
         * Leaves image at 0, so a group built this way binds resource 0 as its icon.
         */
        public MethodItem(EraseMethods.EraseMethod eraseMethod, ViewType viewType) {
            this.mEraseMethod = eraseMethod;
            setViewType(viewType);
        }

        public MethodItem(EraseMethods.EraseMethod eraseMethod, ViewType viewType, int image){
            this.mEraseMethod = eraseMethod;
            this.image = image;
            setViewType(viewType);
        }

        private ArrayList<GroupItem.Status> getStatusHistory() {
            return mStatusHistory;
        }

        private boolean isExpanded() {
            // Only Group rows can be open; a Child row never counts as expanded, even if its
            // history were to contain isExpanded.
            return getViewType() == ViewType.Group && mStatusHistory.contains(GroupItem.Status.isExpanded);
        }

        public EraseMethods.EraseMethod getEraseMethod() {
            return mEraseMethod;
        }

        public int getImage() {
            return image;
        }
    }

    private OnDataAdapterListener onDataAdapterListener;

    public void setOnDataAdapterListener(OnDataAdapterListener onDataAdapterListener) {
        this.onDataAdapterListener = onDataAdapterListener;
    }

    private class GroupHolder extends RecyclerView.ViewHolder {

        private final ImageView groupIcon;
        private final TextView groupTitle;
        private final ImageView groupIndicator;
        private final CheckBox groupRadioButton;
        private final View groupDivider;

        private GroupHolder(View itemView) {
            super(itemView);

            groupIcon = itemView.findViewById(R.id.groupIcon);
            groupTitle = itemView.findViewById(R.id.groupTitle);
            groupIndicator = itemView.findViewById(R.id.groupIndicator);
            groupRadioButton = itemView.findViewById(R.id.groupRadioButton);
            groupDivider = itemView.findViewById(R.id.groupDivider);
        }
    }
    private class ChildHolder extends RecyclerView.ViewHolder {

        private final TextView childTitle;
        private final TextView childText;

        private ChildHolder(View itemView) {
            super(itemView);

            childTitle = itemView.findViewById(R.id.childTitle);
            childText = itemView.findViewById(R.id.childText);
        }
    }

    public MethodsAdapter(Context context, ArrayList<ListItem> listItems) {

        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.mListItems = listItems;
    }

    private boolean hasDataAdapterListener(){
        return onDataAdapterListener != null;
    }

    private void onBindGroupViewHolder(GroupHolder holder, final MethodItem methodItem) {
        holder.groupIcon.setImageResource(methodItem.image);
        holder.groupTitle.setText(methodItem.mEraseMethod.mValue.getName(context));

        // The checkbox is cleared on every bind and never set from the item, so a click only
        // reports the item to the listener and keeps no checked state in this adapter.
        holder.groupRadioButton.setChecked(false);

        // The arrow follows the expanded state, as a recycled holder may show another group's.
        holder.groupIndicator.setRotation(methodItem.isExpanded() ? 180 : 0);

        // The divider is hidden under the list's last row and under an open group, whose child row
        // follows directly; for example, with three collapsed groups only the third hides its
        // divider.
        holder.groupDivider.setVisibility(methodItem == mListItems.get(getItemCount() - 1) || methodItem.isExpanded() ? View.INVISIBLE : View.VISIBLE);

        holder.groupRadioButton.setOnClickListener(v -> {
            if(hasDataAdapterListener()){
                onDataAdapterListener.onGroupChecked(methodItem);
            }
        });

        // Tapping the row toggles the group with an animated arrow, then reapplies the divider
        // rule, because expanding inserts a child below and the group is no longer the last row.
        holder.itemView.setOnClickListener(v -> {
            toggleGroup(methodItem, holder.groupIndicator);
            holder.groupDivider.setVisibility(methodItem == mListItems.get(getItemCount() - 1) || methodItem.isExpanded() ? View.INVISIBLE : View.VISIBLE);
        });
    }

    private void onBindChildViewHolder(ChildHolder holder, final MethodItem methodItem) {
        // R.string.this_method_has serves as the format pattern, with the cycle count as its one
        // argument, formatted in the device's default locale.
        holder.childTitle.setText(String.format(Locale.getDefault(), context.getString(R.string.this_method_has), methodItem.mEraseMethod.mCycles));
        holder.childText.setText(methodItem.mEraseMethod.mDescription);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Ids are compared with the ones getItemViewType returns from each item's ViewType; any
        // other id throws.
        if (viewType == ListItem.ViewType.Group.getId()) {
            View view = mInflater.inflate(R.layout.adapter_method_group, parent, false);
            return new GroupHolder(view);
        } else if (viewType == ListItem.ViewType.Child.getId()) {
            View view = mInflater.inflate(R.layout.adapter_method_child, parent, false);
            return new ChildHolder(view);
        }
        throw new IllegalArgumentException("ViewType is not valid.");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder RecyclerView passes was created for this position's view type, so a Group row
        // always receives a GroupHolder and the casts match.
        switch (mListItems.get(position).getViewType()) {
            case Group:
                onBindGroupViewHolder((GroupHolder) holder, (MethodItem) mListItems.get(position));
                break;
            case Child:
                onBindChildViewHolder((ChildHolder) holder, (MethodItem) mListItems.get(position));
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mListItems.get(position).getViewType().getId();
    }

    @Override
    public int getItemCount() {
        return mListItems.size();
    }

    /**
     * Only rows still in the list are refreshed, located through contains and indexOf, which rely
     * on the item's equals.
     */
    public void updateItem(ListItem listItem){
        if(mListItems.contains(listItem)){
            notifyItemChanged(mListItems.indexOf(listItem));
        }
    }

    /**
     * Open groups are gathered first and toggled afterwards, because toggling removes child rows
     * from mListItems, and changing an ArrayList during its for-each loop throws
     * ConcurrentModificationException.
     */
    public void collapseAll(){
        ArrayList<MethodItem> methodItems = new ArrayList<>();

        for(ListItem listItem : mListItems){
            if(listItem instanceof MethodItem){
                MethodItem methodItem = (MethodItem) listItem;
                if(methodItem.isExpanded()){
                    methodItems.add(methodItem);
                }
            }
        }

        for(MethodItem item : methodItems){
            // No indicator view is passed; the rebind turns the arrow and shows the divider.
            toggleGroup(item, null);
            notifyItemChanged(mListItems.indexOf(item));
        }
    }

    /**
     * Flips one group between open and closed; the status history changes before the child row is
     * added or removed, and a null indicator skips the arrow animation.
     */
    private void toggleGroup(MethodItem item, ImageView groupIndicator) {
        if (item.isExpanded()) {
            item.getStatusHistory().remove(GroupItem.Status.isExpanded);
            if (groupIndicator != null) groupIndicator.animate().rotation(0).start();

            // Collapsing removes the row at index + 1, relying on expandGroup having placed the
            // child directly after its group.
            collapseGroup(mListItems.indexOf(item));
        } else {
            item.getStatusHistory().add(GroupItem.Status.isExpanded);
            if (groupIndicator != null) groupIndicator.animate().rotation(180).start();

            expandGroup(item, mListItems.indexOf(item));
        }
    }

    private void expandGroup(MethodItem groupItem, int groupIndex) {

        // The child reuses the group's erase method and icon but gets the Child view type and an
        // empty status history.
        MethodItem childItem = new MethodItem(groupItem.mEraseMethod, ListItem.ViewType.Child, groupItem.image);

        mListItems.add(groupIndex + 1, childItem);
        // Notifying one inserted row lets RecyclerView animate just that row instead of rebinding
        // the whole list.
        notifyItemRangeInserted(groupIndex + 1, 1);
    }

    private void collapseGroup(int groupIndex) {
        try {
            // If no row exists at groupIndex + 1, the exception is caught and printed, and no
            // removal is notified.
            mListItems.remove(groupIndex + 1);

            notifyItemRangeRemoved(groupIndex + 1, 1);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
