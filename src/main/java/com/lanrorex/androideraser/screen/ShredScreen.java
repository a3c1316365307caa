/*
 * A base activity that holds the selected data and passes it, together with an erase method, to a
 * bound ShredderNotificationService. The service is bound in onStart and unbound in onStop.
 * mService is set only when the connection delivers the binder, so a startProcess call made before
 * then only binds again and erases nothing. setData must supply the data before startProcess runs,
 * and hasData reports whether it is non-null and non-empty. When SubCheckActivity.canDelete
 * refuses the size in selectedFiles, a dialog offers to drop the file-like groups and retry.
 */
package com.lanrorex.androideraser.screen;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanrorex.androideraser.Limit;
import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.SubCheckActivity;
import com.lanrorex.androideraser.shred.ShredderNotificationService;
import com.lanrorex.androideraser.shredder.Storage;
import com.lanrorex.androideraser.shredder.search.adapter.GroupItem;
import com.lanrorex.androideraser.shredder.shred.adapters.SelectedData;
import com.lanrorex.androideraser.shredder.shred.methods.EraseMethods;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class ShredScreen extends AppCompatActivity {

    /**
     * Null until setData runs; startProcess reads it without a null check.
     */
    private SelectedData[] mData;
    private ShredderNotificationService mService;
    /**
     * It is added to pair.current and formatted as a byte count in the limit dialog, so it holds a
     * size in bytes, not a number of files.
     */
    public long selectedFiles = 0;

    protected ServiceConnection mServerConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast requires the binder to be the service's own
            // ShredderNotificationServiceBinder.
            ShredderNotificationService.ShredderNotificationServiceBinder b = (ShredderNotificationService.ShredderNotificationServiceBinder) binder;
            mService = b.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private void bindService() {
        Intent intent = new Intent(this, ShredderNotificationService.class);
        // The service is also started, so it keeps running after onStop unbinds the connection.
        bindService(intent, mServerConn, Context.BIND_AUTO_CREATE);
        startService(intent);
    }

    private void restartApp() {
        // After the process is handed to the service, this screen finishes and DataScreen opens
        // with the SHOW extra set to true.
        Intent intent = new Intent(ShredScreen.this, DataScreen.class);
        intent.putExtra("SHOW", true);
        finish();
        startActivity(intent);
    }

    public SelectedData[] getData() {
        return mData;
    }

    public boolean hasData() {
        return mData != null && mData.length > 0;
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart bound the connection, so it is released even before the service is delivered.
        unbindService(mServerConn);
    }

    public void setData(ArrayList<SelectedData> shredData) {
        // Copies the list into an array, so later changes to the list do not reach mData; an empty
        // list makes hasData false.
        mData = shredData.toArray(new SelectedData[shredData.size()]);
    }

    public void startProcess(EraseMethods.EraseMethod mEraseMethod) {
        if (mService != null) {
            Limit.Pair pair = SubCheckActivity.canDelete(this, selectedFiles);
            if (pair.canDelete) {
                mService.createProcess(mEraseMethod, mData);
                restartApp();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.cant_erase)
                        .setMessage(String.format(Locale.getDefault(), getString(R.string.more_than_premium), Storage.humanReadableByteCount(pair.current), Storage.humanReadableByteCount(pair.current + selectedFiles)))
                        .setPositiveButton(R.string.continue_without_files, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Keeps only the groups whose type is none of the eight file-like
                                // types listed.
                                ArrayList<SelectedData> ret = new ArrayList<>();
                                for (SelectedData d : mData) {
                                    if (d.mType != GroupItem.Type.file && d.mType != GroupItem.Type.whatsapp && d.mType != GroupItem.Type.emptyFolder && d.mType != GroupItem.Type.download && d.mType != GroupItem.Type.apk && d.mType != GroupItem.Type.faceRecognize && d.mType != GroupItem.Type.appResidues && d.mType != GroupItem.Type.thumbnails)
                                        ret.add(d);
                                }

                                // selectedFiles is reset to zero before the retry, so the
                                // recursive canDelete check no longer counts the dropped files.
                                // When nothing remains, the panel is collapsed instead.
                                mData = Arrays.copyOf(ret.toArray(), ret.size(), SelectedData[].class);
                                if (mData.length > 0) {
                                    selectedFiles = 0;
                                    startProcess(mEraseMethod);
                                } else {
                                    // The cast requires the subclass layout to contain
                                    // mSlidingUpPanelLayout, as MethodScreen's activity_panel
                                    // does.
                                    Toast.makeText(ShredScreen.this, getString(R.string.no_data_to_delete_without_files), Toast.LENGTH_LONG).show();
                                    ((SlidingUpPanelLayout) findViewById(R.id.mSlidingUpPanelLayout)).setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        } else {
            // With no service yet, this only asks for a binding, and the erase does not run until
            // startProcess is called again.
            bindService();
        }
    }

}
