/*
 * Erases user-selected data on a background AsyncTask: files and folders are overwritten once per
 * pass of the chosen erase method and deleted on the last pass, free space is filled by a
 * temporary file that is then removed, and contacts and the clipboard are cleared through helper
 * classes. ShredderData holds the context and the erase method and owns one Clear task, which
 * setMethod rebuilds each time it runs. A method must be set before start, and each new run needs
 * a fresh setMethod, because an AsyncTask can be executed only once. Clear reports to the
 * inherited listener: the start, each new object with its tick count, errors, bare progress ticks,
 * and finally the byte total with one ReportDetailModel list. Plain paths are written through
 * RandomAccessFile, while DocumentFiles go through the content resolver unless their URI path
 * resolves to a real file.
 */
package com.renneza.shredder.shred;

import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import com.renneza.shredder.R;
import com.renneza.shredder.Storage;
import com.renneza.shredder.explorer.ExplorerStorage;
import com.renneza.shredder.report.ReportDetailModel;
import com.renneza.shredder.search.adapter.GroupItem;
import com.renneza.shredder.search.data.cache.AppCache;
import com.renneza.shredder.search.data.privacy.ClipBoard;
import com.renneza.shredder.search.data.privacy.Contacts;
import com.renneza.shredder.search.data.privacy.Music;
import com.renneza.shredder.search.data.privacy.Photos;
import com.renneza.shredder.search.data.privacy.Videos;
import com.renneza.shredder.shred.adapters.SelectedData;
import com.renneza.shredder.shred.adapters.SessionIdentifierGenerator;
import com.renneza.shredder.shred.methods.EraseMethods;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * start and isStopped use clearProcess, which only setMethod creates, so the one-argument
 * constructor must be followed by setMethod before either is called.
 */
public class ShredderData extends ShredderDataListener {

    /**
     * Clear copies this into its own field when it is built, and also reads mCycles from here
     * directly when scaling free-space parts and the contact and clipboard byte estimates;
     * setMethod keeps the two in step.
     */
    private EraseMethods.EraseMethod method;
    private Context context;
    private Clear clearProcess;

    public ShredderData(Context context) {
        this.context = context;
    }

    public ShredderData(Context context, EraseMethods.EraseMethod method) {
        this.context = context;
        setMethod(method);
    }

    /**
     * Start Erasing
     */
    public void start(SelectedData[] data) {
        // THREAD_POOL_EXECUTOR lets the task run beside other AsyncTasks instead of queuing behind
        // them on the default serial executor. Calling this twice on the same Clear throws
        // IllegalStateException, so another run needs setMethod first.
        clearProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    /**
     * Stops erasing
     */
    public void stop() {
        // cancel(true) sets the cancelled flag and interrupts the worker; the loops poll
        // isCancelled between items, passes and blocks, so a block being written finishes first,
        // while the interrupt ends the sleep-polling waits in deleteGeneratedFile and removeBytes.
        if (isRunning()) clearProcess.cancel(true);
    }


    /**
     * Set the method that should be used
     */
    public void setMethod(EraseMethods.EraseMethod method) {
        this.method = method;
        // This must come after the assignment above, because the Clear constructor copies the
        // method at that moment.
        clearProcess = new Clear(this);
    }

    /**
     * @return true if clearing process was stopped
     */
    public boolean isStopped() {
        // Becomes true as soon as cancel is requested, even while doInBackground is still winding
        // down.
        return clearProcess.isCancelled();
    }

    /**
     * @return true if clearing process is currently running
     */
    public boolean isRunning() {
        // PENDING (built but not started) and FINISHED both report false here.
        return clearProcess != null && clearProcess.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * One progress message in one of three forms: an error (type plus the failed object), a new
     * object (label, name and tick count), or neither flag set; publishProgress with no arguments
     * is the usual way a bare tick is sent.
     */
    private static class ClearProgress {
        private boolean isNewObject = false;
        private boolean isError = false;
        /**
         * Number of progress ticks expected for the new object: the pass count for files, 1 for a
         * contact or the clipboard, a value taken from SelectedData for storage roots, and -1 for
         * a free-space cycle.
         */
        private int max;

        //is Error
        private Object object;
        private GroupItem.Type type;

        //isNewObject
        private String currentType;
        private String currentObject;

        /**
         * New-object form; the first argument is always passed as true by the callers.
         */
        private ClearProgress(boolean isNewObject, int max, String currentType, String currentObject) {
            this.isNewObject = isNewObject;
            this.currentType = currentType;
            this.currentObject = currentObject;
            this.max = max;
        }

        /**
         * Error form; the object is whatever failed and may be null, as in the storage cases.
         */
        private ClearProgress(boolean isError, GroupItem.Type type, Object object) {
            this.isError = isError;
            this.type = type;
            this.object = object;
        }

        public boolean isError() {
            return isError;
        }

        private boolean isNewObject() {
            return isNewObject;
        }

        public Object getObject() {
            return object;
        }

        public GroupItem.Type getType() {
            return type;
        }

        private String getCurrentType() {
            return currentType;
        }

        private String getCurrentObject() {
            return currentObject;
        }

        public int getMax() {
            return max;
        }
    }

    /**
     * Does the erasing on a worker thread; onPreExecute, onProgressUpdate, onPostExecute and
     * onCancelled run on the main thread and only forward to the listener.
     */
    private static class Clear extends AsyncTask<SelectedData, ClearProgress, Long> {
        /**
         * Owning ShredderData, read for context, erase method and listener.
         */
        private ShredderData activity;
        /**
         * Summed over every item and returned from doInBackground, so it reaches the listener
         * either through onPostExecute or through onCancelled.
         */
        private long totalBytesWritten = 0;
        private EraseMethods.EraseMethod mEraseMethod;
        /**
         * The current free-space fill file, shared by startFreeSpace, generateFile and
         * deleteGeneratedFile; each of them may replace or delete it.
         */
        private DocumentFile file;

        /**
         * Filled on the worker thread and handed to the listener only after doInBackground has
         * returned.
         */
        private List<ReportDetailModel> details = new ArrayList<>();

        private Clear(ShredderData activity) {
            this.activity = activity;
            // Captured once, so a later setMethod on the owner does not change an existing task;
            // the owner builds a new Clear instead.
            mEraseMethod = this.activity.method;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground starts.
            if (activity.hasShredderListener()) activity.onShredderFinishedListener.onShredderStarted();
        }

        @Override
        protected Long doInBackground(SelectedData... data) {
            // The label lets a cancel inside the file loop leave the outer loop at once instead of
            // only the current item list.
            main:
            for (SelectedData selectedData : data) {
                if (isCancelled()) break;
                String type = "";
                try {
                    // A NullPointerException from the title lookup is swallowed, leaving the label
                    // empty for this item's progress and report entries.
                    type = activity.context.getString(selectedData.mType.getTitle());
                } catch (NullPointerException e) {
                }

                switch (selectedData.mType) {
                    case file:
                    case faceRecognize:
                    case thumbnails:
                    case whatsapp:
                    case download:
                    case apk:
                    case emptyFolder:
                    // These kinds all hold either DocumentFile objects or String paths, with one
                    // report entry per object.
                    case appResidues: {
                        for (Object object : selectedData.data) {
                            if (isCancelled()) break main;

                            ReportDetailModel model = new ReportDetailModel();
                            model.type = type;
                            model.success = true;
                            // DocumentFiles take the content-resolver route; every other entry is
                            // cast to String and treated as a filesystem path.
                            if (object instanceof DocumentFile) {
                                DocumentFile file = ((DocumentFile) object);
                                model.name = file.getName();
                                // The tick count equals the pass count because deleteFile
                                // publishes one bare tick after each pass.
                                publishProgress(new ClearProgress(true, mEraseMethod.mCycles, type, file.getName()));
                                if (file.exists()) {
                                    // Only the DocumentFile branch checks writability up front;
                                    // the path branch relies on exists alone.
                                    if (file.canWrite()) {
                                        totalBytesWritten += deleteFile(file, true);
                                        // Success is judged afterwards: if the file is still
                                        // present after the final, deleting pass, the entry is
                                        // marked failed.
                                        if (file.exists()) {
                                            model.success = false;
                                            model.errorMessage = "File cannot be deleted";
                                            publishProgress(new ClearProgress(true, selectedData.mType, object));
                                        }
                                    } else {
                                        model.success = false;
                                        model.errorMessage = "File cannot be overwritten";
                                        publishProgress(new ClearProgress(true, selectedData.mType, object));
                                    }
                                } else {
                                    model.success = false;
                                    model.errorMessage = "File does not exist";
                                }
                            } else {
                                File file = new File((String) object);

                                model.name = (String) object;
                                publishProgress(new ClearProgress(true, mEraseMethod.mCycles, type, file.getName()));
                                if (file.exists()) {
                                    totalBytesWritten += deleteFile(file, true);
                                    if (file.exists()) {
                                        model.success = false;
                                        model.errorMessage = "File cannot be deleted";
                                        publishProgress(new ClearProgress(true, selectedData.mType, object));
                                    }
                                } else {
                                    model.success = false;
                                    model.errorMessage = "File does not exist";
                                }
                            }
                            // Entries are added on failure too; a cancel reaching break main skips
                            // adding the entry for an object that was not processed.
                            details.add(model);
                        }
                        break;
                    }
                    case completeErase: {
                        // A single entry covers all storages in this SelectedData, so one unusable
                        // storage marks the whole entry failed.
                        ReportDetailModel model = new ReportDetailModel();
                        model.type = selectedData.mType.name();
                        model.success = true;
                        for (int i = 0; i < selectedData.data.size(); i++) {
                            if (isCancelled()) break;
                            ExplorerStorage storage = (ExplorerStorage) selectedData.data.get(i);
                            DocumentFile granted = storage.granted;

                            if (granted != null && granted.exists() && granted.canWrite()) {
                                // max.get(i) is the total tick count for this storage, covering
                                // the deletion passes and the free-space parts.
                                publishProgress(new ClearProgress(true, selectedData.max.get(i).intValue(), type, storage.original.getUri().getPath()));
                                // Wipes everything under the granted root in full passes, deleting
                                // on the last one, before the freed space is filled.
                                deleteFile(granted, true);
                                if (!isCancelled()) {

                                    // Parts per cycle are the tick total divided by the pass
                                    // count; for example max 30 with 3 cycles gives 10 parts,
                                    // while maxMemory sets the buffer size of each write.
                                    startFreeSpace(GroupItem.Type.completeErase, storage, selectedData.max.get(i).intValue() / activity.method.mCycles, selectedData.maxMemory.get(i).intValue());

                                    // The Android folder is deleted later on the main thread, so
                                    // this worker continues before that deletion happens.
                                    clearAndroidFolder(granted);
                                }
                            } else {
                                model.success = false;
                                model.errorMessage = "File cannot be overwritten";
                                // granted can be null here, in which case the error message
                                // carries a null object.
                                publishProgress(new ClearProgress(true, selectedData.mType, granted));
                            }
                        }
                        details.add(model);
                        break;
                    }
                    case freespace: {
                        ReportDetailModel model = new ReportDetailModel();
                        model.type = selectedData.mType.name();
                        model.success = true;
                        for (int i = 0; i < selectedData.data.size(); i++) {
                            if (isCancelled()) break;
                            ExplorerStorage storage = (ExplorerStorage) selectedData.data.get(i);
                            DocumentFile granted = storage.granted;

                            if (granted != null && granted.exists() && granted.canWrite()) {
                                publishProgress(new ClearProgress(true, selectedData.max.get(i).intValue(), type, storage.original.getUri().getPath()));
                                // Same free-space fill as for complete erase, without the prior
                                // deletion passes and without touching the Android folder.
                                startFreeSpace(GroupItem.Type.freespace, storage, selectedData.max.get(i).intValue() / activity.method.mCycles, selectedData.maxMemory.get(i).intValue());
                            } else {
                                model.success = false;
                                model.errorMessage = "File cannot be overwritten";
                                publishProgress(new ClearProgress(true, selectedData.mType, granted));
                            }
                        }
                        details.add(model);
                        break;
                    }
                    case cache: {
                        // Each cache item gets its own entry; a cancel ends only this list and the
                        // outer loop then stops at its own check.
                        for (Object object : selectedData.data) {
                            if (isCancelled()) break;

                            ReportDetailModel model = new ReportDetailModel();
                            model.type = selectedData.mType.name();
                            model.success = true;

                            AppCache.CacheItem cacheItem = (AppCache.CacheItem) object;

                            // Items that are not files produce a success entry without anything
                            // being erased.
                            if (cacheItem.isFile()) {
                                model.name = cacheItem.getAppName();
                                File file = new File(cacheItem.getFile());
                                // The label is prefixed with the app name so the listener shows
                                // which app's cache is being wiped.
                                publishProgress(new ClearProgress(true, mEraseMethod.mCycles, cacheItem.getAppName() + " " + type, file.getName()));
                                if (file.exists()) {
                                    totalBytesWritten += deleteFile(file, true);
                                    if (file.exists()) {
                                        model.success = false;
                                        model.errorMessage = "File cannot be deleted";
                                        publishProgress(new ClearProgress(true, selectedData.mType, object));
                                    }
                                } else {
                                    model.success = false;
                                    model.errorMessage = "File does not exist";
                                }
                            }
                            details.add(model);
                        }
                        break;
                    }
                    case contacts:
                        // One entry for all contacts; its name is overwritten each iteration, so
                        // it ends up holding the last contact processed.
                        ReportDetailModel model = new ReportDetailModel();
                        model.type = selectedData.mType.name();
                        model.success = true;

                        for (Object object : selectedData.data) {
                            if (isCancelled()) break;
                            Contacts.Struct struct = (Contacts.Struct) object;
                            model.name = struct.getName();

                            // Each contact counts as a single tick, followed by the bare tick
                            // published after the clear.
                            publishProgress(new ClearProgress(true, 1, type, activity.context.getString(R.string.contact) + ": " + struct.getName()));
                            if (Contacts.clear(activity.context, struct.getLookup())) {
                                // Bytes are an estimate of 4183 per cleared contact per pass; with
                                // 3 cycles one contact adds 12549.
                                totalBytesWritten += activity.method.mCycles * 4183;
                            } else {
                                model.success = false;
                                publishProgress(new ClearProgress(true, selectedData.mType, object));
                            }
                            // Bare tick; onProgressUpdate turns an empty values array into
                            // updateTotalProgress.
                            publishProgress();
                        }
                        details.add(model);
                        break;
                    case clipboard:
                        ReportDetailModel models = new ReportDetailModel();
                        models.type = selectedData.mType.name();
                        models.success = true;
                        publishProgress(new ClearProgress(true, 1, type, activity.context.getString(R.string.clipboard)));
                        ClipBoard.clear(activity.context);
                        // The clipboard counts as 512 bytes per pass, so 3 cycles add 1536; the
                        // result of ClipBoard.clear is not checked and the entry stays a success.
                        totalBytesWritten += 512 * activity.method.mCycles;
                        publishProgress();
                        details.add(models);
                        break;
                    case photos:
                        // The entry is built before the cancel check, so a cancelled iteration is
                        // never recorded. No existence check is made: a missing file yields 0
                        // bytes from deleteFile and, since it is absent afterwards, a success
                        // entry.
                        for (Object object : selectedData.data) {
                            ReportDetailModel modela = new ReportDetailModel();
                            modela.type = selectedData.mType.name();
                            modela.success = true;
                            if (isCancelled()) break;
                            Photos.Struct photos = (Photos.Struct) object;
                            modela.name = photos.getName();
                            publishProgress(new ClearProgress(true, mEraseMethod.mCycles, type, photos.getPath()));
                            File file = new File(photos.getPath());
                            totalBytesWritten += deleteFile(file, true);
                            if (file.exists()) {
                                modela.errorMessage = "File cannot be deleted";
                                modela.success = false;
                                publishProgress(new ClearProgress(true, selectedData.mType, object));
                            }
                            details.add(modela);
                        }
                        break;
                    case videos:
                        // Same flow as photos, for video paths.
                        for (Object object : selectedData.data) {
                            ReportDetailModel modela = new ReportDetailModel();
                            modela.type = selectedData.mType.name();
                            modela.success = true;
                            if (isCancelled()) break;
                            Videos.Struct struct = (Videos.Struct) object;
                            modela.name = struct.getName();
                            publishProgress(new ClearProgress(true, mEraseMethod.mCycles, type, struct.getPath()));
                            File file = new File(struct.getPath());
                            totalBytesWritten += deleteFile(file, true);
                            if (file.exists()) {
                                modela.errorMessage = "File cannot be deleted";
                                modela.success = false;
                                publishProgress(new ClearProgress(true, selectedData.mType, object));
                            }
                            details.add(modela);
                        }
                        break;
                    case music:
                        // Same flow as photos, for music paths.
                        for (Object object : selectedData.data) {
                            ReportDetailModel modela = new ReportDetailModel();
                            modela.type = selectedData.mType.name();
                            modela.success = true;
                            if (isCancelled()) break;
                            Music.Struct struct = (Music.Struct) object;
                            modela.name = struct.getName();
                            publishProgress(new ClearProgress(true, mEraseMethod.mCycles, type, struct.getPath()));
                            File file = new File(struct.getPath());
                            totalBytesWritten += deleteFile(file, true);
                            if (file.exists()) {
                                modela.errorMessage = "File cannot be deleted";
                                modela.success = false;
                                publishProgress(new ClearProgress(true, selectedData.mType, object));
                            }
                            details.add(modela);
                        }
                        break;
                }
            }
            // On cancel this partial total still reaches the listener through onCancelled.
            return totalBytesWritten;
        }

        @Override
        protected void onProgressUpdate(ClearProgress... values) {
            super.onProgressUpdate(values);

            if (activity.hasShredderListener()) {
                if (values.length > 0) {
                    if (values[0].isError()) {
                        activity.onShredderFinishedListener.errorOccurred(values[0].getType(), values[0].getObject());
                    } else if (values[0].isNewObject()) {
                        activity.onShredderFinishedListener.onShredderStartedObject(values[0].getCurrentType(), values[0].getCurrentObject(), values[0].getMax());
                    } else {
                        activity.onShredderFinishedListener.updateTotalProgress();
                    }
                } else {
                    activity.onShredderFinishedListener.updateTotalProgress();
                }
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);

            if (activity.hasShredderListener())
                activity.onShredderFinishedListener.onShredderFinished(result, isCancelled(), details);
        }

        @Override
        protected void onCancelled(Long result) {
            super.onCancelled(result);

            if (activity.hasShredderListener())
                activity.onShredderFinishedListener.onShredderFinished(result == null ? 0 : result, isCancelled(), details);
        }

        /**
         * Start of File overwriting with FileStream
         * Starts Override method
         *
         * @param deleteFile          When file was successfully overwritten it will be deleted at the end
         * @return a long value how many bytes were deleted
         */
        private long deleteFile(File mFile, boolean deleteFile) {
            System.out.println("Clearing File: " + mFile.getAbsolutePath());
            long result = 0;
            // Pass i uses pattern row i, and only the last pass deletes; with 3 cycles on a
            // 1000-byte file, passes 0 and 1 overwrite, pass 2 overwrites and deletes, and 3000 is
            // returned.
            for (int i = 0; i < mEraseMethod.mCycles; i++) {
                if (isCancelled()) break;
                int[] pattern = mEraseMethod.mPattern[i];
                result += clear(mFile, pattern, deleteFile && i == mEraseMethod.mCycles - 1);
                // One bare tick per pass, matching the tick count announced for the object.
                publishProgress();
            }
            return result;
        }

        /**
         * Looking for files and directories to overwrite
         *
         * @param deleteFile          When final method boolean is true, files get deleted
         * @return a long value how many bytes were deleted
         */
        private long clear(File mFile, int[] pattern, boolean deleteFile) {
            long result = 0;
            if (!isCancelled() && mFile.exists()) {
                // Children are handled before the directory itself, so on the deleting pass the
                // directory is already emptied when its own delete runs. A null listing, such as
                // for an unreadable folder, skips the children.
                if (mFile.isDirectory()) {
                    File[] mFiles = mFile.listFiles();
                    if (mFiles != null)
                        for (File child : mFiles) {
                            if (isCancelled()) break;
                            result += clear(child, pattern, deleteFile);
                        }
                    // The directory's own reported length is added on every pass, alongside the
                    // sum of its children.
                    result += mFile.length();
                    if (deleteFile) SessionIdentifierGenerator.delete(activity.context, mFile);
                } else {
                    result += override(mFile, pattern, deleteFile);
                }
            }
            return result;
        }

        /**
         * Starting the Overwriting Method
         *
         * @param deleteFile          When final method boolean is true, file will be deleted
         * @return a long value how many bytes were deleted
         */
        private long override(File mFile, int[] pattern, boolean deleteFile) {
            long result = 0;
            // The size is read once before writing, so each block stays within the original
            // length.
            long filesize = mFile.length();
            long freeRam = Runtime.getRuntime().freeMemory();
            // A non-positive free-memory reading falls back to 50000-byte blocks.
            if (freeRam <= 0) freeRam = 50000;
            // Capping at Integer.MAX_VALUE keeps each block size castable to an int array length
            // below.
            if (freeRam > Integer.MAX_VALUE) freeRam = Integer.MAX_VALUE;

            int bulletParts = 1;
            long bulletSize = filesize;
            if (filesize > freeRam) {
                // filesize / freeRam is long division, so ceil sees a whole number already and
                // parts = 1 + floor. For example 120000 / 50000 gives 1 + 2 = 3 blocks, the last
                // one only the remaining 20000 bytes.
                bulletParts += Math.ceil(filesize / freeRam);
                bulletSize = freeRam;
            }

            boolean error = false;
            for (int blocks = 0; blocks < bulletParts; blocks++) {
                if (isCancelled()) break;

                try {
                    // The pattern index restarts at 0 in every block, so each block begins with
                    // the first pattern value.
                    int i = 0;
                    // The file is reopened for every block in rws mode, which makes each write
                    // synchronous for both content and metadata.
                    try (RandomAccessFile outRAF = new RandomAccessFile(mFile, "rws")) {
                        // The last block only gets what remains. When the size is an exact
                        // multiple, for example 100000 with 50000-byte blocks, three blocks are
                        // made and the third is zero bytes long and writes nothing.
                        byte[] p = new byte[(int) Math.min(bulletSize, filesize - blocks * bulletSize)];

                        //pattern
                        if (pattern.length == 1) {
                            // A one-value pattern of -1 means fresh SecureRandom bytes; any other
                            // single value fills the block with its low 8 bits.
                            if (pattern[0] != -1) {
                                Arrays.fill(p, (byte) (pattern[i] & 0xFF));
                            } else new SecureRandom().nextBytes(p);
                        } else {
                            // A longer pattern repeats cyclically; with pattern {1, 2, 3} the
                            // block becomes 1, 2, 3, 1, 2, 3 and so on.
                            for (int id = 0; id < p.length; id++) {
                                p[id] = (byte) (pattern[i] & 0xff);
                                if (i == pattern.length - 1) i = 0;
                                else i++;
                            }
                        }

                        // Each block lands at its own offset; with 50000-byte blocks, block 2
                        // starts at 100000.
                        outRAF.seek(blocks == 0 ? 0 : blocks * bulletSize);
                        outRAF.write(p);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        // Any failed block sets error, which skips the length-rewriting steps
                        // below but not the deletion.
                        error = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error = true;
                }
            }

            // Measured after the overwrite and before any deletion, so the deleting pass still
            // counts the full size.
            result += mFile.length();
            if (deleteFile) {
                if (mFile.isFile() && !error) {
                    // Three rounds of rewriting run in total, one here and two in the loop, each
                    // returning the File that later steps use.
                    mFile = overrideMFT(mFile);
                    for (int i = 0; i < 2; i++) {
                        if (isCancelled()) break;
                        mFile = overrideMFT(mFile);
                    }
                    SessionIdentifierGenerator.delete(activity.context, mFile);
                }
                // This delete runs whether or not an error occurred; when the call above already
                // ran, it is made again on the same path.
                SessionIdentifierGenerator.delete(activity.context, mFile);
            }
            return result;
        }

        /**
         * Rewrites the file repeatedly with growing lengths, then recreates it at the same path
         *
         * @param mFile File to rewrite
         * @return new File with the same Path as the old one, or the old one if recreating failed
         */
        private File overrideMFT(File mFile) {
            // 1025 writes follow, each opening the stream and truncating the file first, growing
            // it from 0 to 1024 bytes of 0xFF.
            for (int i = 0; i <= 1024; i++) {
                if (isCancelled()) break;
                try {
                    FileOutputStream outputStream = new FileOutputStream(mFile);
                    byte[] p = new byte[i];
                    Arrays.fill(p, (byte) 255);
                    outputStream.write(p);
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Built from the same parent and name, so it names the path that is deleted and then
            // recreated below.
            File newFile = new File(mFile.getParent(), mFile.getName());
            SessionIdentifierGenerator.delete(activity.context, mFile);
            try {
                // An empty file is recreated at the same path; if that fails, the caller keeps the
                // old File object, which names the same path.
                newFile.createNewFile();
                FileOutputStream outputStream = new FileOutputStream(newFile);
                outputStream.write(new byte[0]);
                outputStream.close();
            } catch (Exception e) {
                return mFile;
            }
            return newFile;
        }
        //End of Overwriting with FileStream

        /**
         * Start of File overwriting with FileChannel
         *
         * @param deleteFile When file was successfully overwritten it will be deleted at the end
         * @return a long value how many bytes were deleted
         */
        private long deleteFile(DocumentFile mFile, boolean deleteFile) {
            System.out.println("Clearing DocumentFile: " + mFile.getUri().getPath());
            long result = 0;
            // Same pass structure as the File version: row i of the pattern per pass, deletion
            // only on the last pass, one bare tick after each.
            for (int i = 0; i < mEraseMethod.mCycles; i++) {
                if (isCancelled()) break;
                Context context = activity.context;
                int[] pattern = mEraseMethod.mPattern[i];
                result += clear(context, mFile, pattern, deleteFile && i == mEraseMethod.mCycles - 1);
                publishProgress();
            }
            return result;
        }

        /**
         * Looking for files and directories to overwrite
         *
         * @param deleteFile When final method boolean is true, files get deleted
         * @return a long value how many bytes were deleted
         */
        private long clear(Context context, DocumentFile mFile, int[] pattern, boolean deleteFile) {
            long result = 0;
            if (!isCancelled() && mFile.exists()) {
                // Children are cleared before the folder's own delete, and a null listing skips
                // them.
                if (mFile.isDirectory()) {
                    DocumentFile[] mFiles = mFile.listFiles();
                    if (mFiles != null)
                        for (DocumentFile child : mFiles) {
                            if (isCancelled()) break;
                            result += clear(context, child, pattern, deleteFile);
                        }
                    result += mFile.length();
                    if (deleteFile) SessionIdentifierGenerator.delete(context, mFile);
                } else {
                    result += override(context, mFile, pattern, deleteFile);
                }
            }
            return result;
        }

        /**
         * Starting the Overwriting Method
         *
         * @param deleteFile When final method boolean is true, file will be deleted
         * @return a long value how many bytes were deleted
         */
        private long override(Context context, DocumentFile mFile, int[] pattern, boolean deleteFile) {
            //Use direct file access when the URI path exists as a file
            File check = new File(mFile.getUri().getPath());
            // When the document's URI path is a real file, the RandomAccessFile route is used and
            // none of the resolver code below runs.
            if (check.exists()) return override(check, pattern, deleteFile);

            long result = 0;
            long filesize = mFile.length();
            long freeRam = Runtime.getRuntime().freeMemory();
            if (freeRam <= 0) freeRam = 50000;

            int bulletParts = 1;
            long bulletSize = filesize;
            // Uses >= where the File version uses >, so a file exactly the size of free memory
            // gets two blocks, the second of length zero.
            if (filesize >= freeRam) {
                // The same long division as the File version: 1 + floor(filesize / freeRam) parts,
                // the last one only the remaining bytes.
                bulletParts += Math.ceil(filesize / freeRam);
                bulletSize = freeRam;
            }

            for (int blocks = 0; blocks < bulletParts; blocks++) {
                if (isCancelled()) break;
                // As in the File version, the pattern index restarts at 0 for each block.
                int i = 0;
                //Output stream through the content resolver
                try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(mFile.getUri(), "rw");
                     FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor())) {
                    // The last block gets only the remaining bytes, with the same zero-length case
                    // when the size divides evenly.
                    byte[] p = new byte[(int) Math.min(bulletSize, filesize - blocks * bulletSize)];
                    FileChannel mFileChannel = fileOutputStream.getChannel();

                    //pattern
                    if (pattern.length == 1) {
                        if (pattern[0] != -1) {
                            Arrays.fill(p, (byte) (pattern[i] & 0xFF));
                        } else new SecureRandom().nextBytes(p);
                    } else {
                        for (int id = 0; id < p.length; id++) {
                            p[id] = (byte) (pattern[i] & 0xff);
                            if (i == pattern.length - 1) i = 0;
                            else i++;
                        }
                    }

                    // The channel is positioned at the block offset before writing, matching the
                    // seek in the File version.
                    mFileChannel.position(blocks == 0 ? 0 : blocks * bulletSize);
                    mFileChannel.write(ByteBuffer.wrap(p));
                } catch (Exception e) {
                    // A failed block is logged and the loop moves on to the next block.
                    e.printStackTrace();
                }
            }

            result += bulletSize;
            //Output stream through the content resolver
            try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(mFile.getUri(), "rw");
                 FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor())) {
                FileChannel mFileChannel = fileOutputStream.getChannel();

                mFileChannel.position(0);
                // A zero-byte write at offset 0 changes nothing; deletion happens only if the
                // descriptor could be opened, so a failure to open it skips the delete.
                mFileChannel.write(ByteBuffer.wrap(new byte[0]));
                fileOutputStream.close();
                pfd.close();
                if (deleteFile) SessionIdentifierGenerator.delete(context, mFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Start of Freespace overwriting
         */
        private void startFreeSpace(GroupItem.Type type, ExplorerStorage storage, int parts, int memory) {
            // A fill file left under the root from an earlier run is looked up by name so it can
            // be removed before its space is measured.
            file = storage.granted.findFile(activity.context.getString(R.string.shred_file_name));

            //Cleaning in case it was not before
            deleteGeneratedFile();

            // Free space is read from the original storage path, not from the granted URI.
            long wroteFileSize = Storage.getAvailableSize(storage.original.getUri().getPath());

            // Nothing is written when no free space is reported.
            if (wroteFileSize > 0)
                for (int i = 0; i < mEraseMethod.mCycles; i++) {
                    if (isCancelled()) break;
                    // Only the freespace case announces each cycle, with a tick count of -1;
                    // complete erase has already announced the storage as a whole.
                    if (type == GroupItem.Type.freespace)
                        publishProgress(new ClearProgress(true, -1, activity.context.getString(type.getTitle()) + " " + (i + 1) + "/" + mEraseMethod.mCycles, storage.granted.getUri().getPath()));
                    // Per-part size is available bytes divided by parts; for example 1000000 bytes
                    // over 10 parts gives 100000, and since the division is on longs, ceil has
                    // nothing left to round up.
                    generateFile(storage.granted, parts > 0 ? (int) Math.ceil(wroteFileSize / parts) : 0, mEraseMethod.mPattern[i], parts, memory);
                    // With no parts, the whole available size is counted once per cycle, because
                    // generateFile then adds nothing.
                    if (parts <= 0) totalBytesWritten += wroteFileSize;
                }
        }

        private void generateFile(DocumentFile mFolder, long wroteFileSize, int[] pattern, int parts, int memory) {
            Context context = activity.context;
            //Creating Shred File
            file = mFolder.createFile("", context.getString(R.string.shred_file_name));

            // parts + 1 writes are made: the first parts each tick and count bytes, and the extra
            // final one only appends more data.
            for (int i = 0; i <= parts; i++) {
                if (isCancelled()) break;
                // Append mode means every write extends the same fill file; the stream is reopened
                // for each write.
                try (OutputStream outputStream = context.getContentResolver().openOutputStream(file.getUri(), "wa")) {

                    if (i < parts) {
                        System.out.println("FreeSpace for " + mFolder.getUri().getPath() + ": " + i + "/" + parts);
                        publishProgress();
                    }

                    // Each write is memory bytes long, independent of wroteFileSize, which is only
                    // used for the byte count.
                    byte[] p = new byte[memory];

                    //Pattern
                    if (pattern.length == 1) {
                        if (pattern[0] != -1) {
                            Arrays.fill(p, (byte) (pattern[0] & 0xFF));
                        } else new SecureRandom().nextBytes(p);
                    } else {
                        int x = 0;
                        for (int id = 0; id < memory; id++) {
                            p[id] = (byte) (pattern[x] & 0xff);
                            if (x == pattern.length - 1) x = 0;
                            else x++;
                        }
                    }

                    outputStream.write(p);
                    outputStream.flush();

                    // The total grows by the planned per-part size rather than by the bytes
                    // actually written.
                    if (i < parts) totalBytesWritten += wroteFileSize;

                } catch (Exception e) {
                    // A failed write, such as when the disk is full, halves the buffer (4096, then
                    // 2048, then 1024); Math.round(0.5) is 1, so a positive size never drops to 0.
                    memory = (int) Math.round(memory * 0.5);
                    e.printStackTrace();
                    // The partial fill file is deleted and a fresh one created, so later writes
                    // start again from an empty file.
                    deleteGeneratedFile();
                    //Creating Shred File if it broke
                    file = mFolder.createFile("", context.getString(R.string.shred_file_name));
                }
            }
            // Removing the fill file at the end releases the space it took up.
            deleteGeneratedFile();
        }

        /**
         * Deletes the Android folder inside the given folder on the main thread
         */
        private void clearAndroidFolder(DocumentFile mFolder) {
            // Posted to the main looper, so the deletion runs after this call returns and possibly
            // after later steps on the worker.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DocumentFile[] documentFiles = mFolder.listFiles();
                    if (documentFiles != null) {
                        try {
                            for (DocumentFile documentFile : documentFiles) {
                                // Only the first child named Android is deleted; a child with a
                                // null name throws here, and the catch below absorbs it.
                                if (documentFile.getName().equals("Android")) {
                                    SessionIdentifierGenerator.delete(activity.context, documentFile);
                                    break;
                                }
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            });
        }

        private void deleteGeneratedFile() {
            try {
                if (file != null)
                    if (file.exists()) {
                        // If the URI path does not exist as a real file, the document is deleted
                        // through the provider; otherwise the file is truncated and deleted
                        // directly.
                        File realFile = new File(file.getUri().getPath());
                        if (!realFile.exists()) {
                            // After a delete the provider accepted, checks every 4 seconds and
                            // blocks the worker thread until the file disappears; a refused delete
                            // leaves nothing to wait for. An interrupt, such as cancel(true), ends
                            // the wait.
                            if (file.delete())
                                while (file.exists()) {
                                    try {
                                        Thread.sleep(4000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        break;
                                    }
                                }
                        } else {
                            // A real file is emptied before it is deleted.
                            removeBytes(realFile);
                        }
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Opening a FileOutputStream truncates the file to zero length before delete. The wait
         * below sleeps only while a deleted file is still there.
         */
        private void removeBytes(File toDelete) {
            try {
                // Opening the stream truncates the file, and the empty write leaves it at zero
                // bytes.
                FileOutputStream fileOutputStream = new FileOutputStream(toDelete);
                fileOutputStream.write(new byte[0]);
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // After a successful delete, polls every 4 seconds until the file no longer exists; a
            // failed delete leaves nothing to wait for. An interrupt ends the wait early.
            if (toDelete.delete())
                while (toDelete.exists()) {
                    try {
                        System.out.println("Still there");
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
        }

        //End of Freespace overwriting

        private void clearCache(String packageName) {
            try {
                PackageManager packageManager = activity.context.getPackageManager();
                // The cache-delete method is looked up by reflection by name and signature; if it
                // is missing or the call is refused, the exception is only printed.
                Method method = packageManager.getClass().getMethod("deleteApplicationCacheFiles",
                        String.class, IPackageDataObserver.class);
                // The observer's callback is empty, so the result of the cache deletion is never
                // checked and nothing waits for it.
                method.invoke(activity.context.getPackageManager(), packageName, new IPackageDataObserver.Stub() {
                    @Override
                    public void onRemoveCompleted(String packageName, boolean succeeded) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
