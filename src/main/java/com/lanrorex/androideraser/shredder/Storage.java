/*
 * Static helpers that estimate how many bytes a found item occupies, locate the shared Android
 * folder and gallery data folders, format byte counts and hand a file to a viewer app. Size
 * lookups go through getObjectSize, which picks a measuring rule from the group type and casts the
 * item to match; the child and selection totals just sum its results. getObjectSize and the StatFs
 * helpers return 0 rather than throwing when a path is unreadable or an item has an unexpected
 * type.
 */
package com.lanrorex.androideraser.shredder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.shredder.explorer.ExplorerStorage;
import com.lanrorex.androideraser.shredder.search.adapter.ChildItem;
import com.lanrorex.androideraser.shredder.search.adapter.GroupItem;
import com.lanrorex.androideraser.shredder.search.data.cache.AppCache;
import com.lanrorex.androideraser.shredder.search.data.privacy.Music;
import com.lanrorex.androideraser.shredder.search.data.privacy.Photos;
import com.lanrorex.androideraser.shredder.search.data.privacy.Videos;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class Storage {

    /**
     * Walks up from the external cache dir to the first ancestor named "android", in any case. For
     * example, /storage/emulated/0/Android/data/pkg/cache becomes /storage/emulated/0/Android.
     * Otherwise it falls back to the primary storage's "Android" folder, or returns null.
     */
    static public File getApplicationDirectory(Context context) {
        File mExternalCacheDir = context.getExternalCacheDir();
        if (mExternalCacheDir != null) {
            // Each pass drops one path component, so the loop climbs one level for each component
            // after the last "android" segment. With no such segment it climbs past the root and
            // ends at null, which sends control to the fallback below.
            String[] mPathSplit = mExternalCacheDir.getAbsolutePath().split("/");
            for (int i = (mPathSplit.length - 1); i >= 0; i--) {
                if (mPathSplit[i].equalsIgnoreCase("android"))
                    break;
                mExternalCacheDir = mExternalCacheDir.getParentFile();

            }
            if (mExternalCacheDir != null && mExternalCacheDir.exists()) {
                return mExternalCacheDir;
            }
        }
        File f = new File(Environment.getExternalStorageDirectory(), "Android");
        if (f.exists())
            return f;
        return null;
    }

    /**
     * StatFs throws for a path it cannot stat; that case reads as 0 bytes free.
     */
    static public long getAvailableSize(String path) {
        try {
            StatFs statFs = new StatFs(path);
            return statFs.getAvailableBytes();
        } catch (Exception e) {
            return 0L;
        }
    }

    static public long getChildItemSize(GroupItem.Type type, ChildItem.ChildObject childObject) {
        long size = 0;
        if (childObject == null)
            return size;
        for (Object o : childObject.getObjects()) {
            size += getObjectSize(type, o);
        }
        return size;
    }

    static public long getChildItemSize(GroupItem.Type type, ChildItem.ChildObject[] childObjects) {
        long size = 0;
        if (childObjects == null)
            return size;
        for (ChildItem.ChildObject childObject : childObjects) {
            size += getChildItemSize(type, childObject);
        }
        return size;
    }

    /**
     * Only items with no reason or a success reason are counted. For example, sizes 100 and 50,
     * where the second carries a non-success reason, total 100.
     */
    static public long getChildItemsSize(ChildItem[] items) {
        long size = 0;
        for (ChildItem item : items) {
            if (item.getReason() != null && item.getReason() != ChildItem.Reason.success)
                continue;
            size += item.getTotalByteSize();
        }
        return size;
    }

    /**
     * Returns zero, one or two existing folders under Android/data: the folder named after the
     * default gallery package, plus the com.sec.android.gallery3d folder when that is not already
     * the default.
     */
    static public ArrayList<File> getDefaultImageCacheDir(Context context) {
        final ArrayList<File> cacheDir = new ArrayList<>();
        final File dataDir = new File(Storage.getApplicationDirectory(context), "data");
        String defaultImagePackage = getDefaultImagePackage(context);
        File file = new File(dataDir, defaultImagePackage);
        if (file.exists())
            cacheDir.add(file);
        if (!defaultImagePackage.equals("com.sec.android.gallery3d")) {
            file = new File(dataDir, "com.sec.android.gallery3d");
            if (file.exists())
                cacheDir.add(file);
        }
        return cacheDir;
    }

    /**
     * Asks the package manager which activity would view media-store images and returns its
     * package. When none resolves, the null component throws, the exception is caught and the
     * fallback package is returned, as it is for an empty name.
     */
    static private String getDefaultImagePackage(Context context) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("content://media/internal/images/media"));
        try {
            ComponentName component = intent.resolveActivity(context.getPackageManager());
            String packageName = component.getPackageName();
            if (!packageName.isEmpty())
                return packageName;
        } catch (Exception ignored) {
        }
        return "com.sec.android.gallery3d";
    }

    /**
     * Returns everything after the last dot; for example, "clip.mp4" gives "mp4". With no dot,
     * lastIndexOf is -1, so the whole string comes back.
     */
    static public String getExtension(String mPath) {
        return mPath.substring(mPath.lastIndexOf(".") + 1);
    }

    /**
     * Same recursion as the File overload, over DocumentFile children.
     */
    static public long getFileSize(DocumentFile file) {
        long result = 0;
        result += file.length();
        if (file.isDirectory()) {
            final DocumentFile[] filesList = file.listFiles();
            if (filesList != null)
                for (DocumentFile f : filesList) {
                    result += getFileSize(f);
                }
        }
        return result;
    }

    /**
     * Adds the entry's own length to the recursive sizes of its children; a directory that cannot
     * be listed contributes only its own length.
     */
    static public long getFileSize(File file) {
        long result = 0;
        result += file.length();
        if (file.isDirectory()) {
            final File[] filesList = file.listFiles();
            if (filesList != null)
                for (File f : filesList) {
                    result += getFileSize(f);
                }
        }
        return result;
    }

    static private String getMimeType(String mPath) {
        String extension = getExtension(mPath);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getMimeTypeFromExtension(extension);
    }

    /**
     * Casts o to whatever the given type holds. A mismatched cast, a missing file, a null type or
     * a type with no case here all end in 0.
     */
    static public long getObjectSize(GroupItem.Type type, Object o) {
        try {
            switch (type) {
                case freespace:
                    // Free and total bytes of the volume holding the storage root, as read through
                    // StatFs.
                    return getAvailableSize(((ExplorerStorage) o).original.getUri().getPath());
                case completeErase:
                    return getTotalSize(((ExplorerStorage) o).original.getUri().getPath());
                // Fixed estimates for entries that are not backed by files
                case contacts:
                    return 41853L;
                case calllog:
                    return 26598L;
                case sms:
                    return 57429L;
                case cache:
                    // File-backed cache entries are measured on disk; the others report their
                    // stored size.
                    AppCache.CacheItem cacheItem = (AppCache.CacheItem) o;
                    if (cacheItem.isFile()) {
                        final File file = new File(cacheItem.getFile());
                        if (file.exists())
                            return getFileSize(file);
                    } else
                        return cacheItem.getSize();
                    break;
                case clipboard:
                    return 4242L;
                case photos:
                    Photos.Struct pStruct = (Photos.Struct) o;
                    File pFile = new File(pStruct.getPath());
                    if (pFile.exists())
                        return getFileSize(pFile);
                    break;
                case videos:
                    Videos.Struct vStruct = (Videos.Struct) o;
                    File vFile = new File(vStruct.getPath());
                    if (vFile.exists())
                        return getFileSize(vFile);
                    break;
                case music:
                    Music.Struct mStruct = (Music.Struct) o;
                    File mFile = new File(mStruct.getPath());
                    if (mFile.exists())
                        return getFileSize(mFile);
                    break;
                case apk:
                case file:
                case appResidues:
                case faceRecognize:
                case thumbnails:
                case download:
                case whatsapp:
                case emptyFolder:
                    // For these types, the item is the path string itself.
                    File file = new File((String) o);
                    if (file.exists())
                        return getFileSize(file);
                    break;
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Like getChildItemSize, but sums only the selected objects.
     */
    static public long getSelectedItemSize(GroupItem.Type type, ChildItem.ChildObject childObject) {
        long size = 0;
        if (childObject == null)
            return size;
        for (Object object : childObject.getSelectedData()) {
            size += getObjectSize(type, object);
        }
        return size;
    }

    static public long getTotalSize(String path) {
        try {
            StatFs statFs = new StatFs(path);
            return statFs.getTotalBytes();
        } catch (Exception e) {
            return 0L;
        }
    }

    static public String humanReadableByteCount(long bytes) {
        return humanReadableByteCount(bytes, true);
    }

    static public String humanReadableByteCount(long bytes, boolean withUnit) {
        // Values under 1024 keep the unit even when withUnit is false; for example, 512 gives "512
        // B".
        if (bytes < 1024) return bytes + " B";
        // exp is the floor of the base-1024 logarithm and indexes K through E. For example, 1536
        // gives exp 1, "K" and 1536 / 1024 = 1.5, shown as "1.5 KB" with the default locale's
        // decimal separator. Long.MAX_VALUE reaches exp 6, which is E.
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        String pre = "KMGTPE".charAt(exp - 1) + "";
        return String.format(Locale.getDefault(), withUnit ? "%.1f %sB" : "%.1f", bytes / Math.pow(1024, exp), pre);
    }

    /**
     * Returns the part after the last separator, or the whole string when there is none.
     */
    static public String nameFromPath(String mPath) {
        return mPath.substring(mPath.lastIndexOf(java.io.File.separator) + 1);
    }

    static public void openFile(Context context, DocumentFile file) {
        try {
            Uri mUri = file.getUri();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                mUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(file.getUri().getPath()));
            String mime = getMimeType(file.getName());
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Lets the receiving app read the content URI without holding its own storage
            // permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(mUri, mime == null ? "*/*" : mime);
            if (mime == null)
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.open_file_with) + "..."));
            else
                context.startActivity(intent);
        } catch (Exception ignored) {
            Toast.makeText(context, R.string.error_displaying_file, Toast.LENGTH_SHORT).show();
        }
    }

    static public void openFile(Context context, File file) {
        try {
            Uri mUri = Uri.fromFile(file);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                mUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            String mime = getMimeType(file.getName());
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(mUri, mime == null ? "*/*" : mime);
            if (mime == null)
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.open_file_with) + "..."));
            else
                context.startActivity(intent);
        } catch (Exception ignored) {
            Toast.makeText(context, R.string.error_displaying_file, Toast.LENGTH_SHORT).show();
        }
    }
}
