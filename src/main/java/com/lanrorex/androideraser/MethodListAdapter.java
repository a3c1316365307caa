package com.lanrorex.androideraser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrorex.androideraser.shredder.search.adapter.ListItem;

/**
 * Rows for the method dialog: one per erase method, with its icon and name. The row reuses the
 * method group layout; its check box, arrow and divider are hidden so a tap reaches the dialog.
 */
public class MethodListAdapter extends BaseAdapter {

    private final Context context;
    private final ListItem[] mMethods;

    public MethodListAdapter(Context context, ListItem[] methods) {
        this.context = context;
        this.mMethods = methods;
    }

    @Override
    public int getCount() {
        return mMethods.length;
    }

    @Override
    public MethodsAdapter.MethodItem getItem(int position) {
        return (MethodsAdapter.MethodItem) mMethods[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.adapter_method_group, parent, false);
        MethodsAdapter.MethodItem item = getItem(position);

        ((ImageView) view.findViewById(R.id.groupIcon)).setImageResource(item.getImage());
        ((TextView) view.findViewById(R.id.groupTitle)).setText(item.getEraseMethod().mValue.getName(context));
        view.findViewById(R.id.groupIndicator).setVisibility(View.GONE);
        view.findViewById(R.id.groupRadioButton).setVisibility(View.GONE);
        view.findViewById(R.id.groupDivider).setVisibility(View.GONE);

        return view;
    }
}
