/*
 * An activity that lists the erase methods in a sliding panel and asks for confirmation before
 * erasing with the one the user checks. onCreate creates the TinyDB store, then initOnCreate wires
 * the list and the panel, and a panel listener keeps the toolbar title and home icon in step with
 * the panel state. The adapter reports a checked method through onGroupChecked, which shows the
 * summary dialog when data is present and otherwise hands the item back and collapses the panel.
 * The static getSummary and showSummary need only a Context, and confirming hands the method to
 * the inherited startProcess.
 */
package com.lanrorex.androideraser.screen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrorex.androideraser.MethodsAdapter;
import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.Summary;
import com.lanrorex.androideraser.shredder.search.adapter.ListItem;
import com.lanrorex.androideraser.shredder.shred.adapters.SelectedData;
import com.lanrorex.androideraser.shredder.shred.methods.algorithms.Shred0x00;
import com.lanrorex.androideraser.shredder.shred.methods.algorithms.ShredBSITL_03423;
import com.lanrorex.androideraser.shredder.shred.methods.algorithms.ShredBSI_2011_VS;
import com.lanrorex.androideraser.shredder.shred.methods.algorithms.ShredCSEC_ITSG_06;
import com.lanrorex.androideraser.shredder.shred.methods.algorithms.ShredDODME;
import com.lanrorex.androideraser.shredder.shred.methods.algorithms.ShredNato;
import com.lanrorex.androideraser.utils.TinyDB;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class MethodScreen extends ShredScreen implements MethodsAdapter.OnDataAdapterListener {

    /**
     * Six method items shared by every instance; initRecyclerView copies them into a new
     * ArrayList, so the adapter gets a resizable list of its own rather than the fixed-size view
     * Arrays.asList returns.
     */
    public static final ListItem[] mMethods = {
            new MethodsAdapter.MethodItem(new Shred0x00(), ListItem.ViewType.Group, R.mipmap.ic_united_nations),
            new MethodsAdapter.MethodItem(new ShredDODME(), ListItem.ViewType.Group, R.mipmap.ic_usa_48dp),
            new MethodsAdapter.MethodItem(new ShredCSEC_ITSG_06(), ListItem.ViewType.Group, R.mipmap.ic_canada),
            new MethodsAdapter.MethodItem(new ShredBSI_2011_VS(), ListItem.ViewType.Group, R.mipmap.ic_germany_48dp),
            new MethodsAdapter.MethodItem(new ShredNato(), ListItem.ViewType.Group, R.mipmap.ic_nato),
            new MethodsAdapter.MethodItem(new ShredBSITL_03423(), ListItem.ViewType.Group, R.mipmap.ic_germany_48dp),

    };

    private RecyclerView mRecyclerViewMethod;
    private SlidingUpPanelLayout mSlidingUpPanelLayout;
    private MethodsAdapter mMethodsAdapter;


    /**
     * Builds one summary row per selected data group, in the same order as the input, each holding
     * a title, a description and the size of that group's data list.
     */
    public static Summary.Item[] getSummary(Context context, SelectedData[] data) {
        Summary.Item[] summaries = new Summary.Item[data.length];
        for (int i = 0; i < data.length; i++) {
            // The type's toString is the fallback title and an empty string the fallback
            // description, kept when the resource lookups below throw.
            String title = data[i].mType.toString();
            String description = "";

            // Any exception from the lookup, such as a missing string resource, is swallowed so
            // one bad type cannot stop the dialog from being built.
            try {
                title = context.getString(data[i].mType.getTitle());
            } catch (Exception ignored) {
            }

            try {
                description = context.getString(data[i].mType.getDescription());
            } catch (Exception ignored) {
            }

            summaries[i] = new Summary.Item(title, description, data[i].data.size());
        }

        return summaries;
    }

    /**
     * Must run after setContentView, because the findViewById calls here need the activity_panel
     * layout; setToolbar(true) first applies the collapsed title and icon.
     */
    private void initOnCreate() {
        setToolbar(true);

        mRecyclerViewMethod = findViewById(R.id.mRecyclerViewMethod);
        mSlidingUpPanelLayout = findViewById(R.id.mSlidingUpPanelLayout);

        initRecyclerView();

        // The list is registered as the panel's scrollable child so list scrolling is told apart
        // from panel drags; with touch disabled, the panel is moved through setPanelState in
        // openPanel and closePanel.
        mSlidingUpPanelLayout.setScrollableView(mRecyclerViewMethod);
        mSlidingUpPanelLayout.setTouchEnabled(false);
        mSlidingUpPanelLayout.setCoveredFadeColor(ContextCompat.getColor(this, android.R.color.transparent));

        mSlidingUpPanelLayout.setFadeOnClickListener(view -> {
        });

        mSlidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            // Records whether the panel last reached EXPANDED, so that an ANCHORED stop after a
            // drag can be turned into a full close or a full open; COLLAPSED resets it.
            private boolean wasExpanded = false;

            @Override
            public void onPanelSlide(View view, float v) {
            }

            @Override
            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState oldPanelState, SlidingUpPanelLayout.PanelState newPanelState) {
                switch (newPanelState) {
                    case COLLAPSED:
                        setToolbar(true);
                        wasExpanded = false;
                        break;
                    case ANCHORED:
                        setToolbar(false);
                        // Only an anchor reached by dragging is redirected. For example, dragging
                        // down from EXPANDED stops at ANCHORED with wasExpanded true, so
                        // closePanel collapses it; dragging up from COLLAPSED opens it fully.
                        if (oldPanelState == SlidingUpPanelLayout.PanelState.DRAGGING) {
                            if (wasExpanded) {
                                closePanel();
                            } else {
                                openPanel();
                            }
                        }
                        break;
                    case EXPANDED:
                        setToolbar(false);
                        wasExpanded = true;
                        break;
                }
            }
        });
    }

    /**
     * The adapter is built from a copy of mMethods, and this activity is registered as its
     * listener so onGroupChecked receives the user's checks.
     */
    private void initRecyclerView() {
        mRecyclerViewMethod.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerViewMethod.setItemAnimator(null);

        mMethodsAdapter = new MethodsAdapter(this, new ArrayList<>(Arrays.asList(mMethods)));
        mMethodsAdapter.setOnDataAdapterListener(this);
        mRecyclerViewMethod.setAdapter(mMethodsAdapter);
    }

    /**
     * true shows the select_data title with the home icon, and false shows select_method with a
     * back arrow; nothing changes when there is no support action bar.
     */
    private void setToolbar(boolean isCollapsed) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            setTitle(isCollapsed ? R.string.select_data : R.string.select_method);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(isCollapsed ? R.mipmap.ic_home_white_24dp : R.mipmap.ic_arrow_back_white);
        }
    }

    /**
     * Builds a non-cancelable dialog listing the getSummary rows under a title that names the
     * method. The positive button is created with no listener, and its click listener is replaced
     * after show(), because getButton returns null before then and the builder's own listener
     * would always dismiss the dialog. With the checkbox unticked, OK keeps the dialog open and
     * highlights the checkbox row. With it ticked, allowListener runs and then the dialog is
     * dismissed.
     */
    public static void showSummary(Context context, MethodsAdapter.MethodItem item, SelectedData[] data, View.OnClickListener allowListener, DialogInterface.OnClickListener denyListener) {
        View checkboxLayout = View.inflate(context, R.layout.checkbox, null);
        CheckBox checkBox = checkboxLayout.findViewById(R.id.checkbox);
        checkBox.setText(R.string.summary_hint);
        checkBox.setTextSize(12);
        // Any change to the checkbox clears the highlight that an unticked OK press applied.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> checkboxLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent)));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The method's display name is the single argument to the confirm_erase_with format
        // string.
        builder.setTitle(String.format(Locale.getDefault(), context.getString(R.string.confirm_erase_with), item.getEraseMethod().mValue.getName(context)));
        builder.setAdapter(new Summary.Adapter(context, getSummary(context, data)), null);
        builder.setView(checkboxLayout);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, denyListener);
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (checkBox.isChecked()) {
                allowListener.onClick(v);
                dialog.dismiss();
            } else {
                checkboxLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.ripple_color));
            }
        });
    }

    /**
     * Collapsing also fires the panel listener's COLLAPSED case, which restores the collapsed
     * toolbar, and scrolling to the first item makes the next opening start at the top.
     */
    public void closePanel() {
        mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        mRecyclerViewMethod.getLayoutManager().scrollToPosition(0);
    }

    /**
     * Every state other than COLLAPSED, including ANCHORED and DRAGGING, counts as open.
     */
    public boolean isPanelOpen() {
        return mSlidingUpPanelLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED;
    }

    /**
     * Created in onCreate and null before it; the confirm path of showSummary writes to it.
     */
    protected TinyDB tinyDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panel);

        tinyDB = new TinyDB(this);
        initOnCreate();
    }

    @Override
    public void onGroupChecked(MethodsAdapter.MethodItem item) {
        // Without selected data, the checked item goes back to updateItem, as on the cancel path,
        // and an error toast is shown before the panel collapses.
        if (hasData())
            showSummary(item);
        else {
            mMethodsAdapter.updateItem(item);
            Toast.makeText(this, getString(R.string.error_reading_data), Toast.LENGTH_LONG).show();
            closePanel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button collapses an open panel, and the event is still passed to the superclass
        // in either case.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (isPanelOpen())
                    closePanel();
        }


        return super.onOptionsItemSelected(item);
    }

    public void openPanel() {
        mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Connects the static dialog to this activity. A confirmed OK writes false under the TinyDB
     * key, updates the item, starts erasing through ShredScreen.startProcess and collapses all
     * adapter groups. Cancel only updates the item.
     */
    public void showSummary(MethodsAdapter.MethodItem methodItem) {
        showSummary(this, methodItem, getData(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tinyDB.putBoolean("cb_ask_default_method", false);
                        mMethodsAdapter.updateItem(methodItem);
                        startProcess(methodItem.getEraseMethod());
                        mMethodsAdapter.collapseAll();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mMethodsAdapter.updateItem(methodItem);
                    }
                }
        );
    }

}
