/*
 * Lets the user browse storage roots and their folders as DocumentFile entries, pick entries in an
 * action mode, and hand them to an erase process with a chosen or default erase method. onCreate
 * prepares the list and its slide animations, then a Devices search fills rootStorages and, for
 * roots with a granted tree, explorerStorages. Each navigation change builds a new
 * FileManagerAdapter, either from the root list or from the sorted children of a folder. Taps
 * either open an entry or toggle it in selectedPaths. Delete leads to a summary and then to
 * startProcess with the current root's granted tree. Access to a root is requested through the
 * document tree picker, and the result is saved in tinyDB and explorerStorages.
 */
package com.lanrorex.androideraser;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrorex.androideraser.screen.MethodScreen;
import com.lanrorex.androideraser.settings.InAppSettings;
import com.lanrorex.androideraser.shredder.ImageLoader;
import com.lanrorex.androideraser.shredder.Storage;
import com.lanrorex.androideraser.shredder.explorer.ExplorerStorage;
import com.lanrorex.androideraser.shredder.explorer.Navigation;
import com.lanrorex.androideraser.shredder.search.SearchListener;
import com.lanrorex.androideraser.shredder.search.adapter.ChildItem;
import com.lanrorex.androideraser.shredder.search.adapter.GroupItem;
import com.lanrorex.androideraser.shredder.search.adapter.ListItem;
import com.lanrorex.androideraser.shredder.search.data.devices.Devices;
import com.lanrorex.androideraser.shredder.shred.adapters.SelectedData;
import com.lanrorex.androideraser.shredder.shred.methods.EraseMethods;
import com.lanrorex.androideraser.utils.Anim;
import com.lanrorex.androideraser.utils.Permission;
import com.lanrorex.androideraser.utils.Utility;
import com.cocosw.bottomsheet.BottomSheet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The adapter, navigation, mActionMode, selectedFiles, tinyDB, notDisplay, horizontalScrollView
 * and showNext members used here are not declared in this class, so they come from
 * NavigationController; this activity both reads and writes them.
 */
public class ExtendedFileManager extends NavigationController {

    /**
     * Loads thumbnails into file icons in onBindViewHolder; its cache is cleared in onDestroy.
     */
    private ImageLoader imageLoader;
    private RecyclerView recycleView;
    private Animation animationIn;
    private Animation animationOut;
    private Menu mMenu;
    /**
     * Shared by the two sort sheets: a sheet's click handler sets it, and the dismiss listeners
     * read it to decide whether to open the order sheet and whether to refresh the list.
     */
    private boolean click = false;
    /**
     * Filled by getStorage and onActivityResult and read by getGranted, so an entry added after a
     * picker grant takes effect at once without a new search.
     */
    private final HashMap<String, ExplorerStorage> explorerStorages = new HashMap<>();
    /**
     * Its object identity marks the root view in isCurrentlyRoot, so the list is cleared and
     * refilled in place and never replaced.
     */
    private final ArrayList<DocumentFile> rootStorages = new ArrayList<>();
    /**
     * Holds the entries ticked in action mode in click order; contains and remove depend on
     * DocumentFile equality, and showSummary copies the list before the erase starts.
     */
    private final ArrayList<DocumentFile> selectedPaths = new ArrayList<>();

    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // The subtitle is the selection count followed by the elements string, so a long press
            // that selects one entry shows 1 before it.
            mode.getMenuInflater().inflate(R.menu.menu_action_mode, menu);
            mode.setSubtitle(selectedPaths.size() + " " + getString(R.string.elements));

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed, since the inflated
            // items never need updating.
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {

                case R.id.action_select_all:

                    //SELECT ALL

                    //CHECK IF EVERYTHING IS ALREADY SELECTED

                    if (selectedPaths.size() >= adapter.getItemCount()) {

                        // DESELECT ALL

                        selectedFiles = 0;
                        // Reached when the selection already holds as many entries as the list
                        // shows, so a second select-all clears everything, including the running
                        // size total.
                        selectedPaths.clear();

                    } else {

                        // SELECT ALL

                        selectedFiles = 0;
                        selectedPaths.clear();
                        // Clearing first and then adding every shown entry keeps selectedPaths
                        // free of duplicates left over from single taps.
                        selectedPaths.addAll(adapter.objects);

                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Runs off the main thread and adds the size of the parent folder
                                // of the first entry to the total, which was reset to 0 just
                                // before.
                                selectedFiles += Storage.getFileSize(adapter.objects.get(0).getParentFile());
                            }
                        });

                    }

                    // Refreshes the count, e.g. 12 after selecting all of a 12-entry folder.
                    mode.setSubtitle(selectedPaths.size() + " " + getString(R.string.elements));

                    // Rebinding is what updates the checkboxes, because onBindViewHolder sets each
                    // one from selectedPaths.
                    adapter.notifyDataSetChanged();

                    return true;

                case R.id.action_delete:

                    // With an empty selection the click is consumed but nothing happens.
                    if (!selectedPaths.isEmpty()) {

                        // A null result means no default method is set in settings, so the user
                        // must choose one from a dialog.
                        EraseMethods.EraseMethod defaultMethod = InAppSettings.getDefaultMethod(ExtendedFileManager.this);

                        if (defaultMethod == null) {

                            final MethodListAdapter methodListAdapter = new MethodListAdapter(ExtendedFileManager.this, MethodScreen.mMethods);

                            new AlertDialog.Builder(ExtendedFileManager.this)
                                    .setTitle(R.string.select_method)
                                    .setAdapter(methodListAdapter, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            // The chosen row's erase method goes to showSummary by
                                            // the same path a default method would take.
                                            showSummary(methodListAdapter.getItem(which).getEraseMethod());
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();

                        } else {

                            showSummary(defaultMethod);

                        }
                    }

                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the size total, the action mode and the selection before the rebind below.
            // Because mActionMode is already null when rows rebind, the checkbox layouts are
            // hidden and the boxes disabled; this runs on back and when a navigation change
            // finishes the mode.
            selectedFiles = 0;
            mActionMode = null;
            selectedPaths.clear();
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Lists the storage roots. Every root with data goes into rootStorages, but only roots with a
     * granted tree enter explorerStorages, keyed by the root's URI path; getGranted and
     * onActivityResult use the same key.
     */
    private void getStorage() {

        // The search callbacks below drive the list: onSearchStarted resets it and
        // onSearchFinished fills it.
        Devices devices = new Devices(this);

        devices.setOnSearchListener(new SearchListener.OnSearchListener() {

            public void onSearchFinished(ChildItem[] items, String title) {

                for (ChildItem item : items) {
                    ExplorerStorage childData = (ExplorerStorage) item.getChildData(0, 0);
                    // Without the storage permission an item has no data; the screen is closing.
                    if (childData == null) continue;

                    // A root is listed even without a granted tree; tapping such a root then leads
                    // through onItemClick to the access dialog.
                    rootStorages.add(childData.original);

                    if (childData.hasGranted()) {
                        explorerStorages.put(childData.original.getUri().getPath(), childData);
                    }
                }

                findViewById(R.id.mTopBar).setVisibility(View.VISIBLE);
                // The adapter is built over rootStorages itself, so isCurrentlyRoot is true for
                // it, and its constructor shows the empty view if no root was found.
                adapter = new FileManagerAdapter(rootStorages);
                recycleView.setAdapter(adapter);

            }

            public void onSearchStarted() {

                findViewById(R.id.mTopBar).setVisibility(View.GONE);
                // Clearing the list lets a repeated search start fresh instead of adding the same
                // roots again.
                rootStorages.clear();
                emptyDir(false);
            }

            public void onSearchStopped() {
            }
        });
        devices.start(true, true, true);
    }

    /**
     * Maps a root to its granted tree when the root's URI path is a key in explorerStorages.
     * Anything else, such as a subfolder, an unknown root or null, is returned unchanged, so
     * callers fall back to the file's own permissions.
     */
    private DocumentFile getGranted(DocumentFile documentFile) {
        if (documentFile != null && explorerStorages.containsKey(documentFile.getUri().getPath())) {
            return explorerStorages.get(documentFile.getUri().getPath()).granted;
        }

        return documentFile;
    }

    /**
     * Must run before getStorage, because the search callbacks use recycleView and emptyDir, which
     * need the view found here.
     */
    private void initOnCreate() {

        imageLoader = new ImageLoader(this);
        recycleView = findViewById(R.id.recycleView);
        recycleView.setHasFixedSize(true);
        recycleView.setNestedScrollingEnabled(false);
        recycleView.setLayoutManager(new LinearLayoutManager(this));

        // Used when moving forward. The new adapter is attached only when this slide-out ends, so
        // the old list leaves before the new one slides in from the right.
        animationOut = AnimationUtils.loadAnimation(ExtendedFileManager.this, R.anim.animation_left_out);
        animationOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                recycleView.setAnimation(AnimationUtils.loadAnimation(ExtendedFileManager.this, R.anim.animation_right_in));
                recycleView.setAdapter(adapter);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Used when moving back: same swap as above, but the new list slides in from the left.
        animationIn = AnimationUtils.loadAnimation(ExtendedFileManager.this, R.anim.animation_right_out);
        animationIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                recycleView.setAnimation(AnimationUtils.loadAnimation(ExtendedFileManager.this, R.anim.animation_left_in));
                recycleView.setAdapter(adapter);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });

        navigation.setChangeListener(new Navigation.ChangeListener() {
            public void itemChanged(DocumentFile documentFile, boolean show, boolean explorerView) {
                // Finishing the action mode first clears the previous folder's selection before
                // the new list is built.
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                // A null folder means the root list; otherwise the folder's children are filtered
                // and sorted by sortContent.
                adapter = new FileManagerAdapter((documentFile == null ? rootStorages : sortContent(documentFile)));

                // These calls need mMenu, which onCreateOptionsMenu sets before the user can
                // navigate.
                if (adapter.canEdit()) {
                    showOption(R.id.action_edit);
                } else {
                    hideOption(R.id.action_edit);
                }

                // Sorting is offered only inside a folder that has shown entries, never on the
                // root list.
                if (!adapter.objects.isEmpty() && documentFile != null) {
                    showOption(R.id.action_sort);
                } else {
                    hideOption(R.id.action_sort);
                }

                // show picks the slide direction; the adapter built above is attached by that
                // animation's end listener.
                recycleView.startAnimation((show ? animationOut : animationIn));

                // The 100 ms delay gives the bar time to lay out its new content before it scrolls
                // to the right end.
                horizontalScrollView.postDelayed(new Runnable() {
                    public void run() {
                        horizontalScrollView.fullScroll(View.FOCUS_RIGHT);
                    }
                }, 100);

            }
        });
    }

    private void onItemClick(final DocumentFile documentFile, boolean readOnly) {
        if (documentFile.isDirectory()) {
            // readOnly skips this check. The adapter passes true below the roots, so the
            // restriction dialog can appear only for a root whose tree is not writable.
            if (!(canWrite(documentFile) || readOnly)) {

                new AlertDialog.Builder(this)
                        .setTitle(R.string.access_restricted)
                        .setMessage(R.string.access_restricted_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK opens the tree picker so the user can grant access to this
                                // root.
                                askStoragePermission(documentFile);
                            }
                        })
                        .setNeutralButton(R.string.only_view, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // View only re-enters with readOnly true, which reaches showNext
                                // without asking for access.
                                onItemClick(documentFile, true);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else {
                showNext(documentFile);
            }
        } else {
            // Anything that is not a directory is handed to Storage.openFile instead of being
            // navigated into.
            Storage.openFile(this, documentFile);
        }
    }

    private void showSummary(EraseMethods.EraseMethod eraseMethod) {
        MethodScreen.showSummary(this, new MethodsAdapter.MethodItem(eraseMethod, ListItem.ViewType.Group), new SelectedData[]{new SelectedData(GroupItem.Type.file, selectedPaths.toArray())}, new View.OnClickListener() {
            public void onClick(View view) {

                // The erase needs the current root's granted tree; when it is null or not
                // writable, confirming starts nothing.
                DocumentFile granted = getGranted(navigation.getCurrentRoot());
                if (granted != null && granted.canWrite()) {
                    // The copy keeps the handed-over list unchanged when onDestroyActionMode later
                    // clears selectedPaths.
                    startProcess(granted, new ArrayList<>(selectedPaths), eraseMethod);
                }
            }
        }, null);
    }

    private ArrayList<DocumentFile> sortContent(DocumentFile directory) {
        final DocumentFile[] children = directory.listFiles();
        if (children != null) {
            final ArrayList<DocumentFile> folders = new ArrayList<>();
            final ArrayList<DocumentFile> files = new ArrayList<>();
            // An empty folder returns an empty list at once, skipping the settings reads.
            if (children.length == 0) {
                return folders;
            }

            final boolean hiddenFiles = InAppSettings.getHiddenFiles(this);
            // first digit of "cb_sort" is the sort criterion, second digit the order
            final int sortType = Integer.valueOf(String.valueOf(tinyDB.getInt("cb_sort", 31)).substring(0, 1));
            // The default 31 gives criterion 3 and order 1; a stored 42 gives criterion 4
            // (modified) and order 2 (descending).
            final int sortOrder = Integer.valueOf(String.valueOf(tinyDB.getInt("cb_sort", 31)).substring(1, 2));
            int count = children.length;
            // Walks the children by index; the sort and the return happen inside the loop once i
            // reaches count.
            for (int i = 0; ; ) {
                if (i >= count) {
                    // Criterion 1 mixes folders and files into one list sorted by name without
                    // case, then reverses the whole list for descending.
                    if (sortType == 1) {
                        folders.addAll(files);

                        try {
                            Collections.sort(folders, new Comparator<DocumentFile>() {
                                public int compare(DocumentFile documentFile1, DocumentFile documentFile2) {
                                    return documentFile1.getName().compareToIgnoreCase(documentFile2.getName());
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (sortOrder == 2) {
                            Collections.reverse(folders);
                        }
                    } else {
                        // Criterion 2 sorts folders by name and files by length, each ascending,
                        // then joins them. Folders A and B with files of 10 and 500 bytes give A,
                        // B, 10, 500, and descending reverses this to 500, 10, B, A.
                        if (sortType == 2) {

                            try {
                                Collections.sort(folders, new Comparator<DocumentFile>() {
                                    public int compare(DocumentFile documentFile1, DocumentFile documentFile2) {
                                        return documentFile1.getName().compareToIgnoreCase(documentFile2.getName());
                                    }
                                });


                                Collections.sort(files, new Comparator<DocumentFile>() {
                                    public int compare(DocumentFile documentFile1, DocumentFile documentFile2) {
                                        return Long.valueOf(documentFile1.length()).compareTo(Long.valueOf(documentFile2.length()));
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            folders.addAll(files);
                            if (sortOrder == 2) {
                                Collections.reverse(folders);
                            }

                        } else {
                            // Criterion 4 mixes folders and files into one list by last-modified
                            // time, oldest first, reversed for descending.
                            if (sortType == 4) {
                                folders.addAll(files);

                                try {
                                    Collections.sort(folders, new Comparator<DocumentFile>() {
                                        public int compare(DocumentFile documentFile1, DocumentFile documentFile2) {
                                            return Long.valueOf(documentFile1.lastModified()).compareTo(Long.valueOf(documentFile2.lastModified()));
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (sortOrder == 2) {
                                    Collections.reverse(folders);
                                }

                            } else {
                                // Any other criterion, including 3 from the type item and the
                                // default 31, sorts folders and files by name separately.
                                try {
                                    Collections.sort(folders, new Comparator<DocumentFile>() {
                                        public int compare(DocumentFile documentFile1, DocumentFile documentFile2) {
                                            return documentFile1.getName().compareToIgnoreCase(documentFile2.getName());
                                        }
                                    });

                                    Collections.sort(files, new Comparator<DocumentFile>() {
                                        public int compare(DocumentFile documentFile1, DocumentFile documentFile2) {
                                            return documentFile1.getName().compareToIgnoreCase(documentFile2.getName());
                                        }
                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (sortOrder == 2) {
                                    // Descending here does not reverse the names; it only puts the
                                    // files before the folders, each group still A to Z.
                                    folders.addAll(0, files);
                                } else {
                                    folders.addAll(files);
                                }

                            }
                        }
                    }

                    return folders;
                }

                DocumentFile documentFile = children[i];
                if (documentFile != null) {
                    try {
                        // Skips names starting with a dot unless hidden files are enabled, and
                        // skips any path listed in notDisplay.
                        if ((!documentFile.getName().startsWith(".") || hiddenFiles) && !notDisplay.contains(documentFile.getUri().getPath())) {
                            if (documentFile.isDirectory()) {
                                folders.add(documentFile);
                            } else if (documentFile.lastModified() > 0) {
                                files.add(documentFile);
                            }
                        }
                    } catch (Exception exception) {
                        // An exception on one child skips only that child; the loop goes on with
                        // the next.
                        exception.printStackTrace();
                    }
                }

                i++;
            }
        }
        // When listFiles returns null, an empty list is returned, so the adapter shows the empty
        // view.
        return new ArrayList<>();
    }

    private boolean canWrite(DocumentFile documentFile) {
        // getGranted returns the file itself when no tree is stored, so the fallback below is
        // reached only for a null file or a stored null tree, and is false for null.
        DocumentFile granted = getGranted(documentFile);

        if (granted != null) {
            return granted.canWrite();
        } else {
            return (documentFile != null && documentFile.canWrite());
        }
    }

    private void emptyDir(boolean hide) {
        // hide is true for an empty list: the list is removed and the empty view fades in over 200
        // ms; otherwise the list shows and the empty view fades out at once.
        recycleView.setVisibility((hide ? View.GONE : View.VISIBLE));

        if (hide) {
            Anim.fadeIn(findViewById(R.id.empty), 200);
        } else {
            Anim.fadeOut(findViewById(R.id.empty), 0);
        }
    }

    /**
     * selectedStorage remembers which root was clicked so the picked tree can be checked against
     * it; request code GRANT_URI_REQUEST_CODE must match onActivityResult.
     */
    private void askStoragePermission(DocumentFile documentFile) {
        if (documentFile != null) {
            // Remembered so the result can be checked against the root the user tapped; a null
            // file starts no picker.
            selectedStorage = documentFile;
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), Devices.GRANT_URI_REQUEST_CODE);
        }
    }

    private DocumentFile selectedStorage;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for the tree picker request is handled; a cancelled picker
        // changes nothing.
        if (requestCode == Devices.GRANT_URI_REQUEST_CODE && resultCode == RESULT_OK) {
            Uri uri = data.getData();

            if (uri != null) {
                // Read and write grants are persisted, so the tree access is kept across restarts.
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                DocumentFile tree = DocumentFile.fromTreeUri(this, uri);

                // The picked tree must have the same name as the tapped root; a different folder
                // gives the wrong-selection toast and stores nothing.
                if (selectedStorage.getName().equals(tree.getName())) {
                    if (tree.canWrite()) {
                        // Saves the tree URI string in tinyDB under the root's path, and adds the
                        // pair to explorerStorages so getGranted and canWrite see it at once.
                        tinyDB.putString(selectedStorage.getUri().getPath(), tree.getUri().toString());
                        explorerStorages.put(selectedStorage.getUri().getPath(), new ExplorerStorage(selectedStorage, tree));
                        Toast.makeText(this, getString(R.string.success), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, getString(R.string.error_reading_storage), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.wrong_selection), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.explorer));
        // initOnCreate must come first, since getStorage's callbacks use the views and listeners
        // it sets up.
        initOnCreate();
        getStorage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the thumbnails loaded for this screen.
        imageLoader.clearCache();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_explorer_none, menu);
        mMenu = menu;

        // Edit and sort stay hidden until a navigation change shows them for a folder.
        hideOption(R.id.action_edit);
        hideOption(R.id.action_sort);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_edit:
                if (mActionMode == null) {
                    // Starts selection with nothing ticked; the rebind reveals the checkboxes.
                    mActionMode = startActionMode(mActionModeCallback);
                    adapter.notifyDataSetChanged();
                }

                return true;

            case R.id.action_sort:

                // The old criterion and order digits are kept so the final dismiss can tell
                // whether the stored code changed.
                final int first = Integer.valueOf(String.valueOf(tinyDB.getInt("cb_sort", 31)).substring(0, 1));
                final int second = Integer.valueOf(String.valueOf(tinyDB.getInt("cb_sort", 31)).substring(1, 2));

                click = false;

                new BottomSheet.Builder(this).title(getResources().getString(R.string.sort_by)).sheet(R.menu.menu_explorer_sort).listener(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case R.id.action_sort_modified:
                                // Keeps the current order digit; e.g. a stored 21 with modified
                                // chosen becomes 41.
                                tinyDB.putInt("cb_sort", Integer.valueOf("4" + second));
                                click = true;
                                break;
                            case R.id.action_sort_name:
                                tinyDB.putInt("cb_sort", Integer.valueOf("1" + second));
                                click = true;
                                break;
                            case R.id.action_sort_size:
                                tinyDB.putInt("cb_sort", Integer.valueOf("2" + second));
                                click = true;
                                break;
                            case R.id.action_sort_type:
                                tinyDB.putInt("cb_sort", Integer.valueOf("3" + second));
                                click = true;
                                break;
                        }
                    }
                }).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (click) {
                            // Reset before the second sheet so that only a choice made in it
                            // counts for the refresh.
                            click = false;
                            new BottomSheet.Builder(ExtendedFileManager.this).title(getResources().getString(R.string.sort_by)).sheet(R.menu.menu_explorer_sort2).listener(new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // Read again here, because the first sheet has already stored
                                    // the new criterion digit.
                                    String criterion = String.valueOf(tinyDB.getInt("cb_sort", 31)).substring(0, 1);
                                    switch (which) {
                                        case R.id.action_sort_ascending:
                                            // criterion is a String, so adding the char '1'
                                            // concatenates: "4" plus '1' gives 41.
                                            tinyDB.putInt("cb_sort", Integer.valueOf(criterion + '1'));
                                            click = true;
                                            return;
                                        case R.id.action_sort_descending:
                                            tinyDB.putInt("cb_sort", Integer.valueOf(criterion + '2'));
                                            click = true;
                                            return;
                                    }
                                }
                            }).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface dialogInterface) {
                                    // The list is rebuilt only when the order sheet recorded a
                                    // choice that changed the stored code (criterion digit, then
                                    // order digit); closing it without one keeps the criterion
                                    // already stored but leaves the view as it is.
                                    if ((Integer.valueOf(String.valueOf(first) + second) != tinyDB.getInt("cb_sort", 31)) && click) {
                                        // navigation.update lets the change listener rebuild the
                                        // list with sortContent under the new code.
                                        navigation.update();
                                        click = false;
                                    }
                                }
                            });
                        }
                    }
                });

                return true;

            case android.R.id.home:
                finish();
                return true;

            default:
                // Unhandled items are still reported as consumed.
                return true;
        }
    }

    private void showOption(int id) {
        // Both helpers need mMenu, so they can be called only after onCreateOptionsMenu has run.
        mMenu.findItem(id).setVisible(true);
    }

    private void hideOption(int id) {
        mMenu.findItem(id).setVisible(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume; without the write permission the screen closes instead of
        // showing entries it could not erase.
        if (!Permission.has(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, getString(R.string.missing_permissions), Toast.LENGTH_LONG).show();
            finish();
        }

    }

    /**
     * Binds either the root list or one folder's entries. Its constructor toggles the empty view,
     * so building an adapter also updates the screen.
     */
    public class FileManagerAdapter extends RecyclerView.Adapter<FileManagerAdapter.MyViewHolder> {

        /**
         * Shows modification times as day.month.year hours:minutes in the device locale.
         */
        private final SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        private final ArrayList<DocumentFile> objects;
        private final int padding;

        private FileManagerAdapter(ArrayList<DocumentFile> documentFiles) {
            objects = documentFiles;
            // The 13 dp icon padding is converted once per adapter and reused for every row.
            padding = Utility.dpToInt(ExtendedFileManager.this, 13.0);

            emptyDir(documentFiles.isEmpty());
        }

        private boolean isCurrentlyRoot() {
            // Reference identity, not content: only an adapter built over the rootStorages list
            // itself counts as the root view.
            return (objects == rootStorages);
        }

        private boolean canEdit() {
            // Editing needs shown entries, a folder rather than the root list, and a writable
            // current root or granted tree.
            return (!objects.isEmpty() && (!isCurrentlyRoot()) && canWrite(navigation.getCurrentRoot()));
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(ExtendedFileManager.this).inflate(R.layout.adapter_filemanager, parent, false);

            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int index) {
            DocumentFile documentFile = objects.get(index);
            // Paths in notDisplay are dimmed, and they cannot be selected or opened.
            boolean noDisplay = notDisplay.contains(documentFile.getUri().getPath());

            if (isCurrentlyRoot()) {
                // A root whose path equals the external storage directory is labelled as internal
                // storage; any other root is labelled as an SD card with its list index, e.g.
                // index 1 for the second root.
                holder.title.setText(documentFile.getUri().getPath().equals(Environment.getExternalStorageDirectory().getAbsolutePath()) ? getString(R.string.internal_storage) : getString(R.string.sd_card) + " " + index);
                holder.last_modified.setText(documentFile.getUri().getPath());
            } else {
                holder.title.setText(documentFile.getName());
                holder.last_modified.setText(format.format(new Date(documentFile.lastModified())));
            }

            holder.title.setAlpha(noDisplay ? .4f : 1.0f);

            holder.icon.setColorFilter(ContextCompat.getColor(ExtendedFileManager.this, documentFile.isDirectory() ? R.color.colorPrimary : android.R.color.transparent));
            // Names starting with a dot get a dimmed icon only; a notDisplay entry also has its
            // size or count hidden by alpha 0.
            holder.icon.setAlpha((noDisplay || documentFile.getName().startsWith(".")) ? .4f : 1.0f);
            holder.last_modified.setAlpha(noDisplay ? .4f : 1.0f);
            holder.amount.setAlpha(noDisplay ? 0.0f : 1.0f);

            // Checkboxes show only during action mode and are enabled only for displayable
            // entries.
            holder.layout_checkbox.setVisibility((mActionMode == null ? View.GONE : View.VISIBLE));
            holder.checkBox.setChecked(selectedPaths.contains(documentFile));
            holder.checkBox.setEnabled(mActionMode != null && !noDisplay);

            if (documentFile.isDirectory()) {

                DocumentFile[] children = documentFile.listFiles();

                // Roots show free and total space; folders show their child count, with 0 when
                // listFiles returns null. The listing runs again on every bind.
                holder.amount.setText((isCurrentlyRoot() ? (Storage.humanReadableByteCount(Storage.getAvailableSize(documentFile.getUri().getPath()), false) + '/' + Storage.humanReadableByteCount(Storage.getTotalSize(documentFile.getUri().getPath()))) : ((children != null) ? String.valueOf(children.length) : "0") + ' ' + getString(R.string.elements)));
                holder.icon.setImageResource(isCurrentlyRoot() ? R.mipmap.freespace : R.mipmap.ic_directories);
                holder.icon.setPadding(padding, padding, padding, padding);

            } else {

                holder.icon.setImageResource(R.mipmap.ic_file);
                holder.amount.setText(Storage.humanReadableByteCount(documentFile.length()));

                if (!noDisplay) {
                    // Thumbnails use 1.2 times the padding, rounded; a padding of 39 px gives
                    // 46.8, which rounds to 47.
                    imageLoader.DisplayImage(documentFile, holder.icon, R.mipmap.ic_file, (int) Math.round(padding * 1.2), R.color.colorPrimary);
                } else {
                    holder.icon.setPadding((int) Math.round(padding * 1.2), (int) Math.round(padding * 1.2), (int) Math.round(padding * 1.2), (int) Math.round(padding * 1.2));
                }
            }

            View.OnClickListener onClickListener = new View.OnClickListener() {
                public void onClick(View view) {
                    // Taps on notDisplay entries are ignored in both modes.
                    if (!notDisplay.contains(documentFile.getUri().getPath())) {

                        if (mActionMode != null) {
                            if (selectedPaths.contains(documentFile)) {
                                selectedPaths.remove(documentFile);

                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The size total is changed off the main thread; the
                                        // checkbox and subtitle update right away, without waiting
                                        // for it.
                                        selectedFiles -= Storage.getFileSize(documentFile);
                                    }
                                });

                                holder.checkBox.setChecked(false);
                            } else {
                                selectedPaths.add(documentFile);

                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        selectedFiles += Storage.getFileSize(documentFile);
                                    }
                                });

                                holder.checkBox.setChecked(true);
                            }

                            mActionMode.setSubtitle(selectedPaths.size() + " " + getString(R.string.elements));

                        } else {

                            // Outside action mode a tap navigates; readOnly is true except on the
                            // root list, so the access dialog appears only for roots.
                            onItemClick(documentFile, !isCurrentlyRoot());

                        }
                    }
                }
            };

            // The checkbox shares the row listener, so ticking the box and tapping the row both go
            // through selectedPaths; setChecked then sets the box to match.
            holder.checkBox.setOnClickListener(onClickListener);
            holder.itemView.setOnClickListener(onClickListener);
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    if (notDisplay.contains(documentFile.getUri().getPath())) {
                        // Returning false leaves the long press unconsumed for notDisplay entries.
                        return false;
                    }

                    if (mActionMode == null && canEdit()) {

                        // A long press in an editable folder selects this entry first, so the
                        // action mode opens with a count of 1.
                        selectedPaths.add(documentFile);
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                selectedFiles += Storage.getFileSize(documentFile);
                            }
                        });

                        mActionMode = startActionMode(mActionModeCallback);
                        notifyDataSetChanged();

                    } else if (mActionMode != null) {

                        // Inside action mode a long press acts like a tap and toggles the entry.
                        holder.itemView.performClick();
                    }

                    return true;
                }
            });
        }

        public int getItemCount() {
            return objects.size();
        }

        /**
         * Holds the row views found once per inflated layout, so binding does not look them up
         * again.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            private final TextView title;
            private final TextView amount;
            private final ImageView icon;
            private final TextView last_modified;
            private final RelativeLayout layout_checkbox;
            private final AppCompatCheckBox checkBox;

            private MyViewHolder(View view) {
                super(view);

                icon = view.findViewById(R.id.icon);
                title = view.findViewById(R.id.title);
                amount = view.findViewById(R.id.amount);
                checkBox = view.findViewById(R.id.checkbox);
                last_modified = view.findViewById(R.id.last_modified);
                layout_checkbox = view.findViewById(R.id.layout_checkbox);
            }
        }
    }
}
