/*
 * Drives a RecyclerView that shows an expandable two-level list of group rows and the child rows
 * under them, all held in one flat list. The adapter edits that list in place when a group opens
 * or closes. Each group row stores its bound view holder on its GroupItem, and toggleGroup and
 * startGroupSearchAnimation later use that holder to reach the row's views. Taps on rows and
 * checkboxes expand or collapse groups and are reported through an optional listener, which owns
 * the selection state. getSelectedData walks the children of every group in the list, shown or
 * not, and merges the selected data of successful children into one entry per type.
 */
package com.lanrorex.androideraser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrorex.androideraser.shredder.search.adapter.ChildItem;
import com.lanrorex.androideraser.shredder.search.adapter.GroupItem;
import com.lanrorex.androideraser.shredder.search.adapter.ListItem;
import com.lanrorex.androideraser.shredder.shred.adapters.SelectedData;
import com.lanrorex.androideraser.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings({"deprecation", "FieldCanBeLocal"})
public class DataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Optional. Every callback is guarded by hasDataAdapterListener, so a null listener only
    // silences the events.
    private OnDataAdapterListener onDataAdapterListener;
    private final Context context;
    private final LayoutInflater mInflater;
    // Flat list of group rows, each followed by its child rows while it is expanded; a child's
    // position is therefore always after its group's.
    private final ArrayList<ListItem> mListItems;


    public interface OnDataAdapterListener {

        void onChildChecked(GroupItem groupItem, ChildItem childItem, boolean childState, boolean fromUser);

        void onChildClicked(GroupItem groupItem, ChildItem childItem);

        void onGroupChecked(GroupItem groupItem, boolean groupState);

        void onGroupClicked(GroupItem groupItem);
    }


    // Walks backwards from the item to the nearest group row above it. A group at index 0 is never
    // matched inside the loop but is the fallback result. For [G, C, C, G, C], the child at index
    // 4 gives 3 and the child at index 2 gives 0. An item not in the list also gives 0.
    private int getGroupPosition(ListItem childItem) {

        for (int i = mListItems.indexOf(childItem) - 1; i >= 0; i--) {
            if (i != 0 && getItemViewType(i) == ListItem.ViewType.Group.getId()) {
                return i;
            }
        }
        return 0;
    }


    private boolean hasDataAdapterListener() {
        return (onDataAdapterListener != null);
    }


    public DataAdapter(Context context, ArrayList<ListItem> listItems) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);

        // The caller's list is kept by reference, so expanding and collapsing change that same
        // list, and getListItems returns it.
        this.mListItems = listItems;

    }


    public void setOnDataAdapterListener(@Nullable OnDataAdapterListener onDataAdapterListener) {

        this.onDataAdapterListener = onDataAdapterListener;
    }


    @Override
    public int getItemCount() {

        return mListItems.size();
    }


    @Override
    public int getItemViewType(int position) {
        return mListItems.get(position).getViewType().getId();
    }


    /**
     * RecyclerView Group
     **/
    private void collapseGroup(GroupItem groupItem, int groupPosition) {

        // Children sit directly after their group. Removing from the highest index down keeps the
        // lower indices still to be removed in place. A group at 2 with 3 children removes indices
        // 5, 4 and 3, then reports a removed range that starts at 3 with length 3.
        int childItemCount = groupItem.getChildItemCount();
        for (int cIndex = groupPosition + childItemCount; cIndex > groupPosition; --cIndex) {
            mListItems.remove(cIndex);
        }

        notifyItemRangeRemoved(groupPosition + 1, childItemCount);
    }


    private void expandGroup(GroupItem groupItem, int groupPosition) {

        int childItemCount = groupItem.getChildItemCount();
        // Child i goes to groupPosition + 1 + i, so children keep their order; a group at 2 with 3
        // children fills indices 3, 4 and 5.
        for (int cIndex = groupPosition + 1, i = 0; cIndex <= groupPosition + childItemCount; ++cIndex, ++i) {
            mListItems.add(cIndex, groupItem.getChildItem(i));
        }

        notifyItemRangeInserted(groupPosition + 1, childItemCount);
    }


    private void toggleGroup(GroupItem groupItem) {

        // Looked up on each toggle because expanding or collapsing earlier groups shifts the
        // indices of later ones.
        int groupPosition = mListItems.indexOf(groupItem);

        // The expanded flag is kept as an entry in the group's status history. The arrow is
        // rotated on the holder stored during onBindViewHolder, so the group must have been bound
        // before it is toggled.
        if (groupItem.isExpanded()) {
            groupItem.getStatusHistory().remove(GroupItem.Status.isExpanded);
            ((GroupHolder) groupItem.getGroupHolder()).groupIndicator.animate().rotation(0).start();
            collapseGroup(groupItem, groupPosition);
        } else {
            groupItem.getStatusHistory().add(GroupItem.Status.isExpanded);
            ((GroupHolder) groupItem.getGroupHolder()).groupIndicator.animate().rotation(180).start();
            expandGroup(groupItem, groupPosition);
        }
    }


    /**
     * RecyclerView BIND GROUPHOLDER
     **/
    private void onBindGroupViewHolder(final GroupHolder holder, final GroupItem groupItem) {

        final boolean isActive = groupItem.isActivated();

        // A group with no items that is not activated is drawn faded, each of its three views by a
        // different amount.
        float iconAlpha = (groupItem.hasItems() || isActive) ? 1 : 0.45f;
        float titleAlpha = (groupItem.hasItems() || isActive) ? 1 : 0.2f;
        float textAlpha = (groupItem.hasItems() || isActive) ? 1 : 0.7f;

        /* Group Icon */
        holder.groupIcon.setImageDrawable(groupItem.getGroupHeader().getHeaderImage());
        holder.groupIcon.setAlpha(iconAlpha);

        /* Group Title */
        holder.groupTitle.setText(groupItem.getGroupHeader().getHeaderTitle());
        holder.groupTitle.setAlpha(titleAlpha);

        /* Group Text */
        holder.groupText.setText(groupItem.getGroupHeader().getHeaderText());
        holder.groupText.setAlpha(textAlpha);

        /* Group Scan Indicator */
        holder.groupScanIndicator.setVisibility(groupItem.shouldScan() ? View.VISIBLE : View.GONE);

        /* Group Indicator */
        holder.groupIndicator.setVisibility(groupItem.hasItems() ? View.VISIBLE : View.GONE);

        /* Group Checkbox */
        holder.groupCheckBox.setChecked(groupItem.shouldCheck());
        // The checkbox shows only on an activated group that is not waiting for a scan. The end
        // area below is 55 dp wide when activated and otherwise 20 pixels, since layout params
        // take pixels.
        holder.groupCheckBox.setVisibility(!groupItem.shouldScan() && isActive ? View.VISIBLE : View.GONE);

        /* Group Progress */
        holder.groupProgress.setVisibility(View.GONE);

        /* Group END */
        holder.groupEnd.getLayoutParams().width = isActive ? Utility.dpToInt(context, 55.0) : 20;

        /* Group Divider */
        holder.groupDivider.setVisibility(
                groupItem == mListItems.get(getItemCount() - 1) || groupItem.isExpanded() ? View.INVISIBLE : View.VISIBLE);

        // By the time onClick runs, the checkbox has already toggled itself, so isChecked gives
        // the new state. Checking a collapsed group that has items also expands it. The divider is
        // then recomputed because an expanded group hides it.
        holder.groupCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (holder.groupCheckBox.isChecked() && !groupItem.isExpanded() && groupItem.hasItems()) {
                    toggleGroup(groupItem);
                    holder.groupDivider.setVisibility(
                            groupItem != mListItems.get(getItemCount() - 1) && !groupItem.isExpanded() ? View.VISIBLE : View.INVISIBLE);
                }

                if (hasDataAdapterListener()) {
                    onDataAdapterListener.onGroupChecked(groupItem, holder.groupCheckBox.isChecked());
                }
            }
        });

        // A tap opens or closes a group that has items, but the listener hears about every tap,
        // including taps on empty groups.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (groupItem.hasItems()) {
                    toggleGroup(groupItem);
                    holder.groupDivider.setVisibility(
                            groupItem != mListItems.get(getItemCount() - 1) && !groupItem.isExpanded() ? View.VISIBLE : View.INVISIBLE);
                }

                if (hasDataAdapterListener()) {
                    onDataAdapterListener.onGroupClicked(groupItem);
                }

            }
        });

        // Forwards taps on the scan indicator to the row's own click handler.
        holder.groupScanIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.itemView.performClick();
            }
        });
    }


    /**
     * RecyclerView Bind CHILDHOLDER
     **/
    private void onBindChildViewHolder(final ChildHolder holder, final ChildItem childItem, final GroupItem groupItem) {

        /* Set childIcon */
        holder.childIcon.setImageDrawable(childItem.getChildHeader().getHeaderImage());

        /* Set childTitle */
        holder.childTitle.setText(childItem.getChildHeader().getHeaderTitle());

        /* Set childInfo */
        holder.childInfo.setText(childItem.getChildHeader().getHeaderText());

        /* Set childText */
        holder.childText.setText(getChildText(childItem));

        // A child counts as activated only when its reason is success. Any other child is dimmed,
        // its info text is hidden and its checkbox removed. The divider is dropped under the last
        // child of its group.
        final boolean activated = childItem.getReason() == ChildItem.Reason.success;

        /* Icon Alpha */
        holder.childIcon.setAlpha(activated ? 1.0f : 0.35f);

        /* Title Alpha */
        holder.childTitle.setAlpha(activated ? 1.0f : 0.2f);

        /* Info Alpha */
        holder.childInfo.setAlpha(activated ? 1.0f : 0.0f);

        /* Text Alpha */
        holder.childText.setAlpha(activated ? 1.0f : 0.7f);

        /* Checkbox State */
        holder.childCheckBox.setChecked(childItem.hasSelectedChildItems());

        /* Checkbox Visibility */
        holder.childCheckBox.setVisibility(activated ? View.VISIBLE : View.GONE);

        /* Divider Visibility */
        holder.childDivider.setVisibility(groupItem.getChildItem(groupItem.getChildItemCount() - 1) == childItem ? View.GONE : View.VISIBLE);

        holder.childCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasDataAdapterListener()) {
                    // The checkbox toggles itself before onClick, so this call undoes that toggle
                    // and the listener receives the state the user asked for. The displayed state
                    // is then left to a later rebind. Without a listener, the checkbox keeps its
                    // own toggle.
                    holder.childCheckBox.setChecked(!holder.childCheckBox.isChecked());
                    onDataAdapterListener.onChildChecked(groupItem, childItem, !holder.childCheckBox.isChecked(), true);
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasDataAdapterListener()) {
                    onDataAdapterListener.onChildClicked(groupItem, childItem);
                }
            }
        });


    }


    // A successful child shows a selection summary. With 5 items: 5 selected gives "All items
    // selected", 2 selected gives "2 item(s) selected", and none selected gives "5 item(s) found".
    // Any other child shows its reason as text.
    private String getChildText(ChildItem childItem) {

        if (childItem.getReason() == ChildItem.Reason.success) {
            if (childItem.hasSelectedChildItems()) {
                return (childItem.getSelectedChildItemCount() == childItem.getChildItemCount()) ? "All items selected" : childItem.getSelectedChildItemCount() + " item(s) selected";
            } else {
                return childItem.getChildItemCount() + " item(s) found";
            }
        } else {
            return childItem.getReason().toString(context);
        }
    }


    @SuppressWarnings("deprecation")
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type ids come from ListItem.ViewType, matching getItemViewType; any other id
        // throws.
        if (viewType == ListItem.ViewType.Group.getId()) {
            View view = mInflater.inflate(R.layout.adapter_search_group, parent, false);
            return new GroupHolder(view);
        }

        if (viewType == ListItem.ViewType.Child.getId()) {
            View view = mInflater.inflate(R.layout.adapter_search_child, parent, false);
            return new ChildHolder(view);
        }

        throw new IllegalArgumentException("ViewType is not valid.");
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        switch (mListItems.get(position).getViewType()) {
            // The holder is stored on the group before binding, so toggleGroup and
            // startGroupSearchAnimation can later reach the row's current views.
            case Group: {
                ((GroupItem) mListItems.get(position)).setGroupHolder(holder);
                onBindGroupViewHolder((GroupHolder) holder, (GroupItem) mListItems.get(position));
                break;
            }
            case Child: {
                // A child's owning group is found by scanning upwards from the child's position.
                onBindChildViewHolder((ChildHolder) holder, (ChildItem) mListItems.get(position), (GroupItem) mListItems.get(getGroupPosition(mListItems.get(position))));
                break;
            }
        }
    }


    public ArrayList<ListItem> getListItems() {
        return mListItems;
    }


    public ArrayList<SelectedData> getSelectedData() {

        // Maps each child type to the index of its merged entry. Entries are only ever appended,
        // so the map's size is always the next free index.
        HashMap<Object, Integer> addedModules = new HashMap<>();
        ArrayList<SelectedData> selectedDataArrayList = new ArrayList<>();

        for (ListItem item : mListItems) {
            if (item.isGroup()) {
                GroupItem groupItem = (GroupItem) item;

                // Groups without a child list add nothing.
                if (groupItem.getChildItems() == null) {
                    continue;
                }

                for (ChildItem childItem : groupItem.getChildItems()) {
                    // Only successful children that have a selection contribute. Types A, B, A
                    // give two entries, and the second A is merged into entry 0.
                    if (childItem.getReason() == ChildItem.Reason.success && childItem.hasSelectedChildItems()) {
                        // module already exists
                        if (addedModules.containsKey(childItem.getType())) {
                            // expand the existing entry with the selected data
                            selectedDataArrayList.get(addedModules.get(childItem.getType())).expand(childItem.getSelectedData());
                        } else {
                            // not on list => add to SelectedData
                            selectedDataArrayList.add(addedModules.size(), new SelectedData(childItem.getType(), childItem.getSelectedData()));
                            // Runs after the add, and size() is read before the new key goes in,
                            // so the stored index is the one just used.
                            addedModules.put(childItem.getType(), addedModules.size());
                        }
                    }
                }
            }
        }
        return selectedDataArrayList;
    }


    // Caches the child row's views, looked up once when the holder is created.
    private class ChildHolder extends RecyclerView.ViewHolder {

        private final ImageView childIcon;
        private final TextView childTitle, childText, childInfo;
        private final CheckBox childCheckBox;
        private final View childDivider;


        private ChildHolder(View itemView) {
            super(itemView);

            childIcon = itemView.findViewById(R.id.childIcon);
            childTitle = itemView.findViewById(R.id.childTitle);
            childText = itemView.findViewById(R.id.childText);
            childInfo = itemView.findViewById(R.id.childInfo);
            childCheckBox = itemView.findViewById(R.id.childCheckBox);
            childDivider = itemView.findViewById(R.id.divider);
        }

    }


    // Caches the group row's views. The adapter reads them at bind time and later through the
    // holder stored on the GroupItem.
    public class GroupHolder extends RecyclerView.ViewHolder {

        private final TextView groupTitle, groupText;
        private final ImageView groupIcon;
        private final ImageView groupIndicator;
        private final ImageView groupScanIndicator;
        private final CheckBox groupCheckBox;
        private final ProgressBar groupProgress;
        private final RelativeLayout groupEnd;
        private final View groupDivider;

        private GroupHolder(final View itemView) {
            super(itemView);

            groupIcon = itemView.findViewById(R.id.groupIcon);
            groupTitle = itemView.findViewById(R.id.groupTitle);
            groupIndicator = itemView.findViewById(R.id.groupIndicator);
            groupScanIndicator = itemView.findViewById(R.id.groupScanIndicator);
            groupText = itemView.findViewById(R.id.groupText);
            groupCheckBox = itemView.findViewById(R.id.groupCheckBox);
            groupProgress = itemView.findViewById(R.id.groupProgress);
            groupEnd = itemView.findViewById(R.id.groupEnd);
            groupDivider = itemView.findViewById(R.id.groupDivider);
        }

    }

    /**
     * Shows the search progress of a group and hides its checkbox and scan indicator
     *
     * @param groupItem - the groupitem displaying animation
     */
    public void startGroupSearchAnimation(GroupItem groupItem) {
        // A group that was never bound has no holder. The resulting NullPointerException is
        // swallowed, so the call then does nothing.
        try {
            GroupHolder groupHolder = (GroupHolder) groupItem.getGroupHolder();
            groupHolder.groupProgress.setVisibility(View.VISIBLE);
            groupHolder.groupCheckBox.setVisibility(View.GONE);
            groupHolder.groupScanIndicator.setVisibility(View.GONE);
        } catch (NullPointerException ignored) {
        }

    }

    /**
     * informs the recyclerview that an item should be updated
     *
     * @param listItem - item to be updated
     */
    public void updateItem(ListItem listItem) {
        // Items not in the list, such as children of a collapsed group, are ignored.
        if (mListItems.contains(listItem)) {
            notifyItemChanged(mListItems.indexOf(listItem));
        }
    }


}
