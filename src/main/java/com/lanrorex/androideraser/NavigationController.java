/*
 * Hosts the file-manager screen: it loads the saved language, wires a breadcrumb Navigation view
 * and binds to ShredderNotificationService to start erase jobs. The service is bound in onStart
 * and unbound in onStop, and mService is only set once the connection callback delivers the
 * binder, so startProcess falls back to binding while it is still null. Before a job starts,
 * SubCheckActivity.canDelete checks the selected size; if it is allowed, the moved files' paths go
 * into notDisplay and any action mode ends, and if not, a dialog offers the settings screen. Back
 * walks the breadcrumb before leaving.
 */
package com.lanrorex.androideraser;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ActionMode;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.lanrorex.androideraser.settings.InAppSettings;
import com.lanrorex.androideraser.shred.ShredderNotificationService;
import com.lanrorex.androideraser.shredder.Storage;
import com.lanrorex.androideraser.shredder.explorer.ExplorerStorage;
import com.lanrorex.androideraser.shredder.explorer.Navigation;
import com.lanrorex.androideraser.shredder.shred.methods.EraseMethods;
import com.lanrorex.androideraser.utils.Language;
import com.lanrorex.androideraser.utils.TinyDB;

import java.util.ArrayList;
import java.util.Locale;

public class NavigationController  extends AppCompatActivity {
    public TinyDB tinyDB;
    /**
     * Paths of files already handed to the service, added in startProcess.
     */
    public ArrayList<String> notDisplay = new ArrayList<>();
    public ExtendedFileManager.FileManagerAdapter adapter;
    public Navigation navigation;
    public HorizontalScrollView horizontalScrollView;
    public ActionMode mActionMode;
    /**
     * Byte total of the current selection, used by the limit check and added to the used amount in
     * the refusal message.
     */
    public long selectedFiles = 0;

    private void initOnCreate() {
        tinyDB = new TinyDB(this);

        // Uses the saved language code, or "en" when none is stored.
        Language.load(this, tinyDB.getString("cb_language", "en"));
    }

    private void setNavigation() {
        this.navigation = findViewById(R.id.explorer_position);
        horizontalScrollView = findViewById(R.id.horizontalScrollView);
        findViewById(R.id.explorer_home).setOnClickListener(v -> navigation.jumpToItem(null));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filemanager);
        initOnCreate();

        setNavigation();
    }

    /**
     * Add the list item to the navigation list
     *
     * @param item The folder we're moving to
     */
    public void showNext(DocumentFile item) {
        // Each breadcrumb entry jumps back to its own folder when clicked.
        navigation.addItem(item, R.layout.adapter_filemanager_navigation, v -> navigation.jumpToItem(item));
    }

    public void startProcess(DocumentFile toWhere, ArrayList<DocumentFile> moveFiles, EraseMethods.EraseMethod method) {
        if (mService != null) {
            // The limit check reads selectedFiles, so that field must hold the current selection's
            // size before this call.
            Limit.Pair pair = SubCheckActivity.canDelete(this, selectedFiles);
            if (pair.canDelete) {
                mService.createProcessWithPrepare(new ExplorerStorage(navigation.getCurrentRoot(), toWhere), moveFiles, method);
                for (DocumentFile docu : moveFiles) {
                    notDisplay.add(docu.getUri().getPath());
                }

                if (mActionMode != null) {
                    // Ending the action mode closes the selection toolbar once the job has been
                    // handed over.
                    mActionMode.finish();
                }
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.cant_erase)
                        .setMessage(String.format(Locale.getDefault(), getString(R.string.more_than_premium), Storage.humanReadableByteCount(pair.current), Storage.humanReadableByteCount(pair.current + selectedFiles)))
                        .setPositiveButton(R.string.upgrade, (dialog, which) -> startActivity(new Intent(this, InAppSettings.class)))
                        .setNegativeButton(R.string.select_less_files, null).show();
            }
        } else {
            // With no service connected yet, this only starts binding; the erase is not queued, so
            // it has to be requested again after the connection arrives.
            bindService();
        }
    }

    // ------------------------------------- Service ----------------------------------------------

    private ShredderNotificationService mService;

    protected ServiceConnection mServerConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ShredderNotificationService.ShredderNotificationServiceBinder shredderNotificationServiceBinder = (ShredderNotificationService.ShredderNotificationServiceBinder) binder;
            mService = shredderNotificationServiceBinder.getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        bindService();
    }

    public void bindService() {
        Intent intent = new Intent(this, ShredderNotificationService.class);
        bindService(intent, mServerConn, BIND_AUTO_CREATE);
        // Starting the service as well as binding it keeps it running after onStop unbinds, since
        // a service that is only bound stops once its last client unbinds.
        startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart bound the connection, so it is released whether or not the service has been
        // delivered yet.
        unbindService(mServerConn);
    }

    @Override
    public void onBackPressed() {
        // Back moves to the previous breadcrumb folder while any remain, and only then leaves the
        // activity.
        if (navigation.hasItems()) {
            navigation.jumpToItem(navigation.previous());
        } else {
            super.onBackPressed();
        }
    }
}
