/*
 * Lists saved erase reports from TinyDB and lets the user open or delete them. Tapping a row opens
 * ReportDisplay with its position; a long press or the edit action starts an action mode in which
 * taps toggle checkboxes. The adapter, the action mode callback and the activity share
 * selectedPositions and mActionMode, which the adapter reads on each bind. Deleting removes the
 * chosen entries, saves the list back under Report.SAVEKEY_REPORTS and swaps in a new adapter,
 * because each adapter copies the list into its own array.
 */
package com.lanrorex.androideraser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrorex.androideraser.shredder.report.Report;
import com.lanrorex.androideraser.utils.Language;
import com.lanrorex.androideraser.utils.TinyDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class ReportHistory extends AppCompatActivity {

    /**
     * Options menu, set in onCreateOptionsMenu; hideOption and showOption look items up in it.
     */
    private Menu mMenu;
    private RecyclerView mRecyclerView;
    /**
     * Stored reports, loaded once in initRecyclerView; positions in this list are what
     * ReportDisplay receives.
     */
    private ArrayList<Object> mReports;
    private ReportPanelAdapter adapter;
    private TinyDB tinyDB;
    /**
     * Adapter positions of checked rows while action mode is active; cleared when the mode ends.
     */
    private final ArrayList<Integer> selectedPositions = new ArrayList<>();

    /**
     * Non-null while action mode is active; rows read it to show their checkboxes and to choose
     * between toggling and opening.
     */
    private ActionMode mActionMode;
    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_action_mode, menu);

            // The subtitle shows the current count, e.g. 1 after a long press has selected one
            // row.
            mode.setSubtitle(selectedPositions.size() + " " + getResources().getString(R.string.elements));

            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();

            if (itemId == R.id.action_select_all) {
                // Toggles between all and none: if not everything is selected, it selects every
                // position 0..n-1; if everything already is, it clears. E.g. 2 of 5 selected
                // becomes 5, and 5 of 5 becomes 0.
                if (selectedPositions.size() != adapter.getItemCount()) {
                    selectedPositions.clear();
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        selectedPositions.add(i);
                    }
                } else {
                    selectedPositions.clear();
                }

                mode.setSubtitle(selectedPositions.size() + " " + getResources().getString(R.string.elements));
                // Rebinds all rows so their checkboxes match the new selection.
                adapter.notifyDataSetChanged();
                return true;
            } else if (itemId == R.id.action_delete) {

                // With nothing selected, no dialog is shown, but the click is still consumed.
                if (!selectedPositions.isEmpty())

                    new AlertDialog.Builder(ReportHistory.this).setTitle(R.string.delete_reports_title).
                            setMessage(String.format(Locale.getDefault(), getString(R.string.delete_reports), selectedPositions.size())).
                            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    // Sorted ascending and removed from the end so that each
                                    // removal doesn't shift indices still to be removed; e.g.
                                    // selections {3, 1} in a five-item list remove index 3, then
                                    // 1.
                                    Collections.sort(selectedPositions);

                                    for (int i = selectedPositions.size() - 1; i >= 0; i--) {
                                        // The int cast picks remove(int index) rather than
                                        // remove(Object).
                                        mReports.remove((int) selectedPositions.get(i));
                                    }

                                    // Persists the shortened list under the same key it was loaded
                                    // from.
                                    tinyDB.putListObject(Report.SAVEKEY_REPORTS, mReports);

                                    // A new adapter is needed because the old one holds its own
                                    // array copy of the former list.
                                    adapter = new ReportPanelAdapter(ReportHistory.this, mReports);
                                    mRecyclerView.setAdapter(adapter);

                                    // Ending the mode runs onDestroyActionMode, which clears the
                                    // selection and updates visibility.
                                    mode.finish();
                                }

                            }).
                            setNegativeButton(android.R.string.cancel, null).show();

                return true;
            }
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            selectedPositions.clear();
            adapter.notifyDataSetChanged();

            // Hides the list and the edit action when deletion has left nothing.
            if (mReports.isEmpty()) {
                mRecyclerView.setVisibility(View.GONE);
                hideOption(R.id.action_edit);
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                showOption(R.id.action_edit);
            }
        }
    };


    private void hideOption(int id) {
        // Looks the item up in the menu saved by onCreateOptionsMenu.
        MenuItem item = mMenu.findItem(id);
        item.setVisible(false);
    }

    private void initOnCreate() {

        tinyDB = new TinyDB(this);
        // Applies the saved language, defaulting to "en", before the list is built.
        Language.load(this, tinyDB.getString("cb_language", "en"));

        this.mRecyclerView = findViewById(R.id.mRecyclerView);

        initRecyclerView();
    }

    @SuppressWarnings("unchecked")
    private void initRecyclerView() {

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setNestedScrollingEnabled(false);

        // Reports are stored as a list under SAVEKEY_REPORTS.
        mReports = tinyDB.getListObject(Report.SAVEKEY_REPORTS, Report.class);

        this.adapter = new ReportPanelAdapter(this, mReports);
        mRecyclerView.setAdapter(adapter);
    }

    private void showOption(int id) {
        MenuItem item = mMenu.findItem(id);
        item.setVisible(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_history);

        setTitle(getString(R.string.report_history));

        initOnCreate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_reports, menu);

        this.mMenu = menu;

        // The edit action appears only when there are reports to select.
        if (mReports.isEmpty()) {
            hideOption(R.id.action_edit);
        } else {
            showOption(R.id.action_edit);
        }

        return true;
    }

    /**
     * Opens ReportDisplay for the given list position, which that screen reads back through
     * Pass_key.
     */
    public void onItemClick(Integer pos) {
        Intent intent = new Intent(this, ReportDisplay.class);
        intent.putExtra(ReportDisplay.Pass_key, pos);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_edit) {
            // Ignored when the list is empty or a mode is already running; starting it rebinds
            // rows to show checkboxes, with nothing preselected.
            if (!mReports.isEmpty() && mActionMode == null) {
                mActionMode = startActionMode(mActionModeCallback);
                adapter.notifyDataSetChanged();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluated on each resume; the mMenu checks cover the first resume, which can come
        // before onCreateOptionsMenu.
        if (mReports.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            if (mMenu != null) hideOption(R.id.action_edit);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            if (mMenu != null) showOption(R.id.action_edit);
        }
    }

    /**
     * Non-static inner class, so rows can read the activity's mActionMode and selectedPositions
     * and call onItemClick.
     */
    private class ReportPanelAdapter extends RecyclerView.Adapter<ReportPanelAdapter.ViewHolder> {
        private final Context context;
        private final LayoutInflater mInflater;
        private final Object[] mReports;

        //////////////////// CONSTRUCTOR ////////////////////
        private ReportPanelAdapter(Context context, ArrayList<Object> mReports) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
            // Snapshot of the list at construction; later changes to the activity's list are not
            // seen until a new adapter is created.
            this.mReports = mReports.toArray();
        }

        ///////////////////// INHERITED METHODS /////////////////////
        @Override
        public int getItemCount() {
            return mReports.length;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            Report report = (Report) mReports[position];
            holder.title.setText(report.getStartTime());
            holder.subtitle.setText(report.getId());
            holder.info.setText(context.getString(report.isSuccess() ? R.string.success : R.string.canceled));

            // The checkbox area is visible, and the box enabled and clickable, only in action
            // mode; the checked state comes from selectedPositions, so recycled views are reset on
            // every bind.
            holder.layout_checkbox.setVisibility(mActionMode != null ? View.VISIBLE : View.GONE);
            holder.checkBox.setChecked(selectedPositions.contains(position));
            holder.checkBox.setEnabled(mActionMode != null);
            holder.checkBox.setClickable(mActionMode != null);

            // One listener serves both the row and its checkbox, so either one toggles the same
            // selection.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mActionMode != null) {
                        // Kept boxed so that selectedPositions.remove removes this value rather
                        // than the element at that index.
                        Integer adapterPosition = holder.getAdapterPosition();
                        // Toggles the position both in the shared list and on the visible
                        // checkbox, without a full rebind.
                        if (selectedPositions.contains(adapterPosition)) {
                            selectedPositions.remove(adapterPosition);
                            holder.checkBox.setChecked(false);
                        } else {
                            selectedPositions.add(adapterPosition);
                            holder.checkBox.setChecked(true);
                        }

                        mActionMode.setSubtitle(selectedPositions.size() + " " + getResources().getString(R.string.elements));

                    } else {
                        // Outside action mode, a tap opens the report at that position.
                        onItemClick(holder.getAdapterPosition());
                    }
                }
            };

            // Clickable item
            holder.checkBox.setOnClickListener(onClickListener);
            holder.itemView.setOnClickListener(onClickListener);

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press outside action mode preselects this row, starts the mode and
                    // rebinds every row to reveal checkboxes; inside the mode it behaves like a
                    // tap and toggles the row.
                    if (mActionMode == null) {
                        selectedPositions.add(holder.getAdapterPosition());
                        // Start the CAB using the ActionMode.Callback defined above
                        mActionMode = startActionMode(mActionModeCallback);
                        notifyDataSetChanged();
                    } else {

                        if (mActionMode != null) {
                            holder.itemView.performClick();
                        }

                    }

                    // Always consumes the long press, so no normal click follows it.
                    return true;
                }
            });
        }

        ////////////////////// RECYCLER METHODS //////////////////////
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(mInflater.inflate(R.layout.adapter_report_history_row, parent, false));
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView title;
            private final TextView subtitle;
            private final TextView info;
            private final CheckBox checkBox;
            private final RelativeLayout layout_checkbox;

            private ViewHolder(View itemView) {
                super(itemView);
                this.title = itemView.findViewById(R.id.title_row);
                this.subtitle = itemView.findViewById(R.id.subtitle_row);
                this.info = itemView.findViewById(R.id.info_row);
                this.checkBox = itemView.findViewById(R.id.checkbox);
                this.layout_checkbox = itemView.findViewById(R.id.layout_checkbox);
            }
        }
    }
}
