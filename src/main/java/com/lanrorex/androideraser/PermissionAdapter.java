/*
 * Lists permission groups as rows with a title and a description, colouring each row by whether
 * the app already holds its permissions. Each row's Struct carries an array of permission names,
 * which Permission.has checks on every getView call, so a redraw shows the current grant state.
 * After setError is called, the first row, if not granted, gets the ripple colour instead of the
 * normal selectable background.
 */
package com.lanrorex.androideraser;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanrorex.androideraser.utils.Permission;

public class PermissionAdapter extends BaseAdapter implements ListAdapter {
    private final Context context;
    private final Struct[] mData;
    private boolean error = false;

    public PermissionAdapter(final Context context, final Struct[] data){
        this.context = context;
        this.mData = data;
    }


    @Override
    public int getCount() {
        return mData.length;
    }

    @Override
    public String[] getItem(int position) {
        // Returns the row's permission names, not the Struct itself.
        return mData[position].getPermission();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent, so the row root's layout attributes are not applied
            // against the list.
            view = inflater.inflate(R.layout.adapter_permission, null);
        }

        TextView mTitle = view.findViewById(R.id.mTitle),
                mDescription = view.findViewById(R.id.mSubTitle);

        mTitle.setText(mData[position].getTitle());
        mDescription.setText(mData[position].getDescription());

        // Granted rows turn green whether or not the error flag is set; the rest use the theme's
        // selectable background, except the first row once setError has been called.
        if (Permission.has(context, mData[position].getPermission())) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.green42));
        }else if(!error || position != 0) {
            final TypedValue typedValue = new TypedValue();
            // Resolving with true follows attribute references, so resourceId names the actual
            // background drawable.
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
            view.setBackgroundResource(typedValue.resourceId);
        }else{
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.ripple_color));
        }

        return view;
    }

    public void setError(){
        this.error = true;
    }

    public static class Struct {
        private final String mTitle;
        private final String mDescription;
        private final String[] mPermission;

        public Struct(String title, String description, String[] permission) {
            this.mTitle = title;
            this.mDescription = description;
            this.mPermission = permission;
        }

        public String getDescription() {
            return mDescription;
        }

        public String[] getPermission() {
            return mPermission;
        }

        public String getTitle() {
            return mTitle;
        }
    }
}
