/*
 * Collects cached thumbnail images from the app's image cache folders and from hidden .thumbnails
 * folders under the public DCIM and Pictures directories, and groups their file paths for display.
 * get builds the list entry and runs the search synchronously, but only when the feature is
 * bought, the write-storage permission check passes and a search is requested. start runs the same
 * search on AsyncTask's thread pool instead, and reports the start and finish through the
 * inherited listener. Both routes end in the static search, which reads only the file system and
 * the given context.
 */
package com.lanrorex.androideraser.shredder.search.data.privacy;

import android.Manifest;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.shredder.Storage;
import com.lanrorex.androideraser.shredder.search.SearchChildListener;
import com.lanrorex.androideraser.shredder.search.adapter.ChildItem;
import com.lanrorex.androideraser.shredder.search.adapter.GroupItem;
import com.lanrorex.androideraser.utils.Permission;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Thumbnails extends SearchChildListener {
	/**
	 * Read only by the background task, which passes it on to search.
	 */
	private final Context context;
    private Search searchProcess;


	public Thumbnails(Context context) {
		this.context = context;
	}
	

	
	/**
	 * Checks run in a fixed order, so an unbought feature is reported as notBought even without
	 * permission. Only a bought, permitted and requested search fills the data, and that data is
	 * null when search finds nothing.
	 */
	public static ChildItem get(Context context, boolean search, boolean isBought) {
		ChildItem child = new ChildItem(GroupItem.Type.thumbnails, new GroupItem.Header(ContextCompat.getDrawable(context, R.mipmap.ic_thumbnails), context.getString(R.string.thumbnails)), new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, true);
		if (!isBought) {
			child.setReason(ChildItem.Reason.notBought);
		} else if (Permission.has(context, child.getPermission())) {
			if (search) {
				child.setChildData(search(context));
			} else {
				child.setReason(ChildItem.Reason.skipped);
			}
		} else {
			child.setReason(ChildItem.Reason.missingPermission);
		}
		return child;
	}

	/**
	 * Builds groups in a fixed order: one group for each non-empty subfolder of each cache folder,
	 * then one shared group for loose cache files, then at most one group each for DCIM and
	 * Pictures. Returns null rather than an empty array when nothing matched.
	 */
	public static ChildItem.ChildObject[] search(Context context) {
		List<ChildItem.ChildObject> groups = new ArrayList<>();
		List<String> files = new ArrayList<>();

		for (File dir : Storage.getDefaultImageCacheDir(context)) {
			File[] list = dir.listFiles();
			if (list != null) {
				for (File item : list) {
					// Only children named cache, in any letter case, are searched; all other
					// children of the image cache folders are ignored.
					if (item.getName().equalsIgnoreCase("cache")) {
						File[] cache = item.listFiles();
						if (cache != null) {
							for (File file : cache) {
								if (file.isDirectory()) {
									File[] thumbs = file.listFiles();
									if (thumbs != null && thumbs.length > 0) {
										groups.add(new ChildItem.ChildObject(file.getName(), WhatsApp.contentToString(thumbs)));
									}
								} else {
									// Loose files from every cache folder share this one list, so
									// they appear as a single group after all the subfolder
									// groups.
									files.add(file.getAbsolutePath());
								}
							}
						}
					}
				}
			}
		}
		if (!files.isEmpty()) {
			groups.add(new ChildItem.ChildObject(context.getString(R.string.files), files.toArray()));
		}


		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		if (dcim != null && dcim.exists()) {
			File[] dcimFiles = dcim.listFiles();
			if(dcimFiles != null) {
				for (File file : dcimFiles) {
					// Matched by exact, case-sensitive name, and the loop stops at the first
					// match, so DCIM adds at most one group.
					if (file.getName().equals(".thumbnails")) {
						File[] thumbs = file.listFiles();
						if (thumbs != null && thumbs.length > 0) {
							groups.add(new ChildItem.ChildObject(file.getName(), WhatsApp.contentToString(thumbs)));
						} else {
							// An empty or unlistable .thumbnails entry is still reported, as a
							// group that holds only its own path.
							groups.add(new ChildItem.ChildObject(file.getName(), new String[]{file.getAbsolutePath()}));
						}
						break;
					}
				}
			}
		}
		// Handled the same way as DCIM, adding at most one more group.
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (pictures != null && pictures.exists()) {
			File[] picturesFiles = pictures.listFiles();
			if(picturesFiles != null) {
				for (File file : picturesFiles) {
					if (file.getName().equals(".thumbnails")) {
						File[] thumbs = file.listFiles();
						if (thumbs != null && thumbs.length > 0) {
							groups.add(new ChildItem.ChildObject(file.getName(), WhatsApp.contentToString(thumbs)));
						} else {
							groups.add(new ChildItem.ChildObject(file.getName(), new String[]{file.getAbsolutePath()}));
						}
						break;
					}
				}
			}
		}
		if (groups.isEmpty()) {
			return null;
		} else {
			// For example, two non-empty cache subfolders, some loose cache files and a filled
			// DCIM .thumbnails folder give four groups, in that order.
			ChildItem.ChildObject[] result = new ChildItem.ChildObject[groups.size()];
			for (int i = 0; i < groups.size(); i++) {
				result[i] = groups.get(i);
			}
			return result;
		}
	}


    public void start() {
        // A new task is created on each call, because an AsyncTask instance can execute only once;
        // onPreExecute runs before the search starts on the pool.
        searchProcess = new Search(this);
        searchProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Static nested class that holds its owner explicitly; the listener is checked both at start
     * and at finish rather than captured once.
     */
    private static class Search extends AsyncTask<Boolean, Void, ChildItem.ChildObject[]> {
        private final Thumbnails activity;

        private Search(Thumbnails activity) {
            this.activity = activity;
        }

        @Override
        protected ChildItem.ChildObject[] doInBackground(Boolean... params) {
            // Runs on a pool thread; a null result means no thumbnails were found.
            return Thumbnails.search(activity.context);
        }

        @Override
        protected void onPostExecute(ChildItem.ChildObject[] result) {
            super.onPostExecute(result);
            if (activity.hasSearchListener()) {
                activity.onSearchFinishedListener.onSearchFinished(result);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activity.hasSearchListener()) {
                activity.onSearchFinishedListener.onSearchStarted();
            }
        }
    }
}
