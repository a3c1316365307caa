/*
 * Overwrites and then deletes data the user has selected, off the main thread: files and folders
 * given as java.io.File paths or DocumentFiles, app cache files, media items, the clipboard,
 * contacts and the free space on storages. ShredderData holds the context and the chosen erase
 * method. setMethod builds a fresh Clear task, start runs it and stop cancels it. Clear works
 * through each SelectedData group in doInBackground: it runs one overwrite pass per method cycle
 * with that cycle's pattern, deletes on the last pass, adds up the bytes and records one
 * ReportDetailModel per item or group. ClearProgress objects sent through publishProgress reach
 * the inherited listener on the main thread, and the listener also gets the start and the final
 * total and report list.
 */
package com.lanrorex.androideraser.shredder.shred;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.shredder.Storage;
import com.lanrorex.androideraser.shredder.explorer.ExplorerStorage;
import com.lanrorex.androideraser.shredder.report.ReportDetailModel;
import com.lanrorex.androideraser.shredder.search.adapter.GroupItem;
import com.lanrorex.androideraser.shredder.search.data.cache.AppCache;
import com.lanrorex.androideraser.shredder.search.data.privacy.ClipBoard;
import com.lanrorex.androideraser.shredder.search.data.privacy.Contacts;
import com.lanrorex.androideraser.shredder.search.data.privacy.Music;
import com.lanrorex.androideraser.shredder.search.data.privacy.Photos;
import com.lanrorex.androideraser.shredder.search.data.privacy.Videos;
import com.lanrorex.androideraser.shredder.shred.adapters.SelectedData;
import com.lanrorex.androideraser.shredder.shred.adapters.SessionIdentifierGenerator;
import com.lanrorex.androideraser.shredder.shred.methods.EraseMethods;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Owns at most one Clear task at a time. An AsyncTask can run only once, so setMethod must be
 * called again to build a new task before each further start.
 */
public class ShredderData extends ShredderDataListener {

    private final Context context;
    /**
     * Besides being copied into each new Clear, this field is read directly as
     * activity.method.mCycles in the clipboard, contacts, free space and complete erase cases.
     */
    private EraseMethods.EraseMethod method;

    /**
     * Stays null until setMethod runs. isRunning checks for null, but isStopped and start do not.
     */
    private Clear clearProcess;

    /**
     * Leaves both method and clearProcess unset, so setMethod must be called before start or
     * isStopped.
     */
    public ShredderData(Context context) {
        this.context = context;
    }

    public ShredderData(Context context, EraseMethods.EraseMethod method) {
        this.context = context;
        setMethod(method);
    }

    /**
     * A task that is PENDING (not started yet) or FINISHED reports false, so this is true only
     * while the worker is between onPreExecute and its final callback.
     */
    public boolean isRunning() {
        return clearProcess != null && (clearProcess.getStatus() == AsyncTask.Status.RUNNING);
    }

    /**
     * isCancelled stays true after cancel even once the task has ended, so this still reports a
     * stop after the finish callback.
     */
    public boolean isStopped() {
        return clearProcess.isCancelled();
    }

    /**
     * The field must be assigned before the Clear constructor runs, because that constructor
     * copies activity.method into mEraseMethod. Any earlier task is replaced here without being
     * cancelled.
     */
    public void setMethod(EraseMethods.EraseMethod method) {
        this.method = method;
        clearProcess = new Clear(this);
    }

    /**
     * The thread pool executor lets this task run alongside other AsyncTasks instead of queuing
     * behind them on the serial executor. Executing the same task a second time makes AsyncTask
     * throw IllegalStateException.
     */
    public void start(SelectedData[] dataSet) {
        clearProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataSet);
    }

    /**
     * cancel(true) also interrupts the worker thread, which ends the 4 s waits in the delete
     * helpers. The loops check isCancelled between steps, and onCancelled then delivers the finish
     * instead of onPostExecute.
     */
    public void stop() {
        if (isRunning())
            clearProcess.cancel(true);
    }

    /**
     * A static nested class, so its only link to the owner is the activity field. Its Long result
     * is totalBytesWritten, passed to onPostExecute or onCancelled.
     */
    private static class Clear extends AsyncTask<SelectedData, ClearProgress, Long> {

        private final ShredderData activity;
        /**
         * The free space filler document. startFreeSpace, generateFile and deleteGeneratedFile
         * read and replace it in turn.
         */
        private DocumentFile file;

        /**
         * Adds up across all groups and items of one run and is written only on the worker thread.
         */
        private long totalBytesWritten = 0;

        private final EraseMethods.EraseMethod mEraseMethod;

        /**
         * Filled in doInBackground and handed to the listener in onPostExecute or onCancelled.
         * AsyncTask makes worker writes visible to those main-thread callbacks.
         */
        private final List<ReportDetailModel> details = new ArrayList<>();

        private Clear(ShredderData activity) {
            this.activity = activity;
            this.mEraseMethod = activity.method;
        }

        /**
         * Goes depth first: it clears the children before the directory, so the directory is
         * passed to delete only after its contents. The result adds up the bytes from each file
         * override plus the directory's own length(). A missing file gives 0. A cancel during the
         * loop stops the visit to children, but the directory's length is still added and, when
         * delete is set, it is still deleted.
         */
        private long clear(Context context, DocumentFile file, int[] pattern, boolean delete) {

            long size = 0;

            if (isCancelled())
                return size;

            if (file.exists()) {
                if (file.isDirectory()) {
                    DocumentFile[] files = file.listFiles();
                    if (files != null) {
                        for (DocumentFile child : files) {
                            if (isCancelled())
                                break;
                            size += clear(context, child, pattern, delete);
                        }
                    }
                    size += file.length();
                    if (delete)
                        SessionIdentifierGenerator.delete(context, file);
                    return size;
                } else {
                    return override(context, file, pattern, delete);
                }
            }
            return 0;
        }

        /**
         * Mirrors the DocumentFile walk for plain paths. Children come first, then the directory's
         * own length, then its deletion when delete is set. A missing path gives 0.
         */
        private long clear(File file, int[] pattern, boolean delete) {

            long size = 0;

            if (isCancelled())
                return size;

            if (file.exists()) {
                if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    if (files != null) {
                        for (File child : files) {
                            if (isCancelled())
                                break;
                            size += clear(child, pattern, delete);
                        }
                    }
                    size += file.length();
                    if (delete)
                        SessionIdentifierGenerator.delete(activity.context, file);
                    return size;
                } else {
                    return override(file, pattern, delete);
                }
            }
            return 0;
        }

        /**
         * Runs mEraseMethod.mCycles passes, and pass i uses mPattern[i]. The bytes from every pass
         * are added up, so a 100-byte file with 3 cycles counts 300.
         */
        private long deleteFile(File file, boolean delete) {
            System.out.println("Clearing File: " + file.getAbsolutePath());
            long size = 0;
            for (int i = 0; i < mEraseMethod.mCycles; i++) {
                if (!isCancelled()) {
                    // Only the last pass may delete. With 3 cycles, passes 0 and 1 overwrite the
                    // file in place and pass 2 overwrites it and then removes it.
                    size += clear(file, mEraseMethod.mPattern[i], (delete && i == mEraseMethod.mCycles - 1));
                    // Posted to the main thread, where the listener runs. An empty argument list
                    // means a total-progress tick.
                    publishProgress();
                } else
                    return size;
            }
            return size;
        }

        /**
         * Same pass loop as the File overload. Each pass walks the document tree again and sends
         * one progress tick.
         */
        private long deleteFile(DocumentFile file, boolean delete) {
            System.out.println("Clearing DocumentFile: " + file.getUri().getPath());
            long size = 0;
            for (int i = 0; i < mEraseMethod.mCycles; i++) {
                if (!isCancelled()) {
                    size += clear(activity.context, file, mEraseMethod.mPattern[i], (delete && i == mEraseMethod.mCycles - 1));
                    publishProgress();
                } else
                    return size;
            }
            return size;
        }

        /**
         * Writes over a document whose content can only be reached through the content resolver.
         * If the URI path also exists as a plain file, the File overload does the work instead,
         * including its rename rounds.
         */
        private long override(Context context, DocumentFile file, int[] pattern, boolean delete) {
            // A URI path that names a real file on disk sends the call to the File overload, which
            // returns its measured length.
            File ff = new File(file.getUri().getPath());
            if (ff.exists()) {
                return override(ff, pattern, delete);
            }

            long size;
            int cycles = 1;

            long length = file.length();
            // The free heap sets the chunk size, so each byte buffer fits in memory. If the
            // runtime reports 0 or less, 50,000 bytes are used instead.
            size = Runtime.getRuntime().freeMemory();
            if (size <= 0) {
                size = 50_000;
            }

            // Write in chunks no larger than the free heap
            if (length >= size) {
                // Long division truncates before Math.ceil, so the +1 supplies the partial last
                // chunk. Example: length 250, size 100 gives 250/100 = 2, then 3 cycles writing at
                // 0, 100 and 200; the last one writes only the remaining 50 bytes, so the span
                // covered ends at the original length.
                cycles = (int) Math.ceil(length / size) + 1;
            } else {
                // When the document fits in one chunk, the chunk becomes the document's exact
                // length, so a single cycle writes it once from offset 0.
                size = length;
            }

            for (int i = 0; i < cycles; i++) {
                if (!isCancelled()) {
                    // Each chunk reopens the descriptor in "rw" mode. A failure in one chunk is
                    // printed and the next chunk still runs.
                    try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(file.getUri(), "rw");
                         FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
                        // The last chunk is cut to the bytes left: with length 250 and size 100, i
                        // = 2 gives min(100, 50) = 50.
                        byte[] bytes = new byte[(int) Math.min(size, length - i * size)];

                        // A one-value pattern of -1 gives random bytes from SecureRandom, and any
                        // other single value fills the buffer. A longer pattern repeats in order,
                        // so {a, b, c} gives a b c a b c. The mask keeps the low 8 bits of each
                        // int.
                        if (pattern.length == 1) {
                            if (pattern[0] != -1) {
                                Arrays.fill(bytes, (byte) (pattern[0] & 0xff));
                            } else {
                                SecureRandom random = new SecureRandom();
                                random.nextBytes(bytes);
                            }
                        } else {
                            int b = 0;
                            for (int x = 0; x < bytes.length; x++) {
                                bytes[x] = (byte) (pattern[b] & 0xff);
                                if (b == pattern.length - 1)
                                    b = 0;
                                else
                                    b++;
                            }
                        }

                        FileChannel channel = out.getChannel();
                        // Seeks to the start of chunk i, so chunks are laid end to end: 0, 100 and
                        // 200 for a 100-byte chunk.
                        channel.position(i == 0 ? 0 : i * size);
                        channel.write(ByteBuffer.wrap(bytes));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }

            // After the passes the document is opened once more at position 0 and an empty buffer
            // is written. This block is also where the deletion happens when delete is set.
            try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(file.getUri(), "rw");
                 FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
                FileChannel channel = out.getChannel();
                channel.position(0);
                channel.write(ByteBuffer.wrap(new byte[0]));
                // The stream and descriptor are closed before the delete call, so the document is
                // not held open while it is removed. The resource block closes them again on exit.
                out.close();
                pfd.close();
                if (delete) {
                    SessionIdentifierGenerator.delete(context, file);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns the chunk size rather than a sum of writes. For a document under the free
            // heap that equals its length, but the 250-byte example with a 100-byte chunk returns
            // 100.
            return size;
        }

        /**
         * Overwrites a plain file in place, chunk by chunk. On deletion it runs rename rounds
         * through overrideMFT, and it returns the length measured after the writes.
         */
        private long override(File file, int[] pattern, boolean delete) {

            long size;
            int cycles = 1;
            boolean error = false;

            long length = file.length();
            size = Runtime.getRuntime().freeMemory();
            if (size <= 0) {
                size = 50_000;
            }

            // The buffer length is later cast to int, so the chunk size is capped at
            // Integer.MAX_VALUE to keep the cast from going negative.
            if (size > Integer.MAX_VALUE) {
                size = Integer.MAX_VALUE;
            }

            // Write in chunks no larger than the free heap
            if (length > size) {
                // Long division truncates before Math.ceil, so the +1 supplies the partial last
                // chunk. Example: length 250, size 100 gives 3 cycles at offsets 0, 100 and 200,
                // the last one writing only the remaining 50 bytes. A zero-length file leaves size
                // 0, one cycle and an empty write.
                cycles = (int) Math.ceil(length / size) + 1;
            } else {
                size = length;
            }

            for (int i = 0; i < cycles; i++) {
                if (!isCancelled()) {
                    // Mode "rws" makes each write reach storage together with the file metadata
                    // before write returns. The file is reopened for every chunk.
                    try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rws")) {
                        // Same split as the document path: for length 250 and size 100 the buffers
                        // are 100, 100 and 50 bytes long.
                        byte[] bytes = new byte[(int) Math.min(size, length - i * size)];
                        if (pattern.length == 1) {
                            if (pattern[0] != -1) {
                                Arrays.fill(bytes, (byte) (pattern[0] & 0xff));
                            } else {
                                SecureRandom random = new SecureRandom();
                                random.nextBytes(bytes);
                            }
                        } else {
                            int b = 0;
                            for (int x = 0; x < bytes.length; x++) {
                                bytes[x] = (byte) (pattern[b] & 0xff);
                                if (b == pattern.length - 1)
                                    b = 0;
                                else
                                    b++;
                            }
                        }
                        // The offset is i * size, so each chunk starts where the last one ended.
                        randomAccessFile.seek(i == 0 ? 0 : i * size);
                        randomAccessFile.write(bytes);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure, opening included, sets error. Error skips the rename and
                        // rewrite rounds, but the file is still deleted below.
                        error = true;
                    }
                } else {
                    break;
                }
            }

            // The length is read after overwriting and before deletion, so it reports the bytes on
            // disk.
            long nonZeroLength = file.length();

            // overrideMFT recreates the file under the same parent and name, so temp and file name
            // the same path. The first call plus two loop rounds make three rounds in all, and
            // then that path is deleted. A failed write or a directory skips the rounds, but the
            // path is still deleted.
            if (delete) {
                if (file.isFile() && !error) {
                    File temp = overrideMFT(file);
                    for (int i = 0; i < 2; i++) {
                        if (!isCancelled())
                            temp = overrideMFT(temp);
                        else
                            break;
                    }
                    SessionIdentifierGenerator.delete(activity.context, temp);
                }
                SessionIdentifierGenerator.delete(activity.context, file);
            }
            // With delete set, the value is still the length read before the rounds and the
            // deletion, so the total reflects the bytes that were overwritten.
            return nonZeroLength;
        }

        /**
         * Rewrites the file 1025 times, with sizes of 0 through 1024 bytes of 0xFF. Each new
         * FileOutputStream truncates the file before writing. Then it deletes the file and creates
         * an empty one with the same parent and name, and returns it. If the new file cannot be
         * created or written, the old File object is returned. A cancel ends the size loop, but
         * the delete and the re-creation still happen.
         */
        private File overrideMFT(File file) {
            //-----Override the File Name and size in MFT-------
            for (int i = 0; i <= 1024; i++) {
                if (!isCancelled()) {
                    try {
                        FileOutputStream fos = new FileOutputStream(file);
                        byte b[] = new byte[i];
                        Arrays.fill(b, (byte) 255);
                        fos.write(b);
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            File newFile = new File(file.getParent(), file.getName());
            SessionIdentifierGenerator.delete(activity.context, file);
            try {
                newFile.createNewFile();
                FileOutputStream out = new FileOutputStream(newFile);
                out.write(new byte[0]);
                out.close();
                return newFile;
            } catch (Exception e) {
                return file;
            }
        }

        /**
         * The lookup and delete run later on the main thread, while doInBackground goes on at
         * once. Only the first child named "Android" directly under root is removed. Any exception
         * during the search, including one from a child with no name, is printed and ends the
         * search.
         */
        private void clearAndroidFolder(final DocumentFile root) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    DocumentFile[] children = root.listFiles();
                    if (children != null) {
                        try {
                            for (DocumentFile documentFile : children) {
                                if (documentFile.getName().equals("Android")) {
                                    SessionIdentifierGenerator.delete(activity.context, documentFile);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        private void clearCache(String type) {
        }

        /**
         * Creates a new filler document (empty MIME type, name from R.string.shred_file_name) and
         * appends memory-sized chunks in "wa" (append) mode, reopening the stream for every chunk.
         * The file is deleted at the end, so the space it held is freed again.
         */
        private void generateFile(DocumentFile folder, long bytesPerChunk, int[] pattern, int parts, int memory) {
            file = folder.createFile("", activity.context.getString(R.string.shred_file_name));
            // The bound is inclusive, so parts + 1 chunks are appended. The extra final
            // chunk is neither reported as progress nor added to totalBytesWritten. With
            // parts 0, one uncounted chunk is written.
            for (int i = 0; i <= parts; i++) {
                if (!isCancelled()) {
                    try (OutputStream out = activity.context.getContentResolver().openOutputStream(file.getUri(), "wa")) {
                        if (i < parts) {
                            System.out.println("FreeSpace for " + folder.getUri().getPath() + ": " + i + "/" + parts);
                            // Progress is sent before the write, so the listener's tick leads the
                            // byte count added after a successful write.
                            publishProgress();
                        }

                        byte[] bytes = new byte[memory];

                        if (pattern.length == 1) {
                            if (pattern[0] != -1) {
                                Arrays.fill(bytes, (byte) (pattern[0] & 0xff));
                            } else {
                                SecureRandom random = new SecureRandom();
                                random.nextBytes(bytes);
                            }
                        } else {
                            int b = 0;
                            for (int x = 0; x < memory; x++) {
                                bytes[x] = (byte) (pattern[b] & 0xff);
                                if (b == pattern.length - 1)
                                    b = 0;
                                else
                                    b++;
                            }
                        }

                        out.write(bytes);
                        out.flush();
                        if (i < parts) {
                            // Progress is counted in the per-chunk share computed by
                            // startFreeSpace (bytesPerChunk), not in the actual buffer size
                            // `memory`.
                            totalBytesWritten += bytesPerChunk;
                        }
                    } catch (Exception e) {
                        // When opening or writing fails, the buffer is halved (1000 becomes 500),
                        // the partial file is removed and a fresh one is created. The loop index
                        // still advances, so the failed chunk is not retried.
                        memory = (int) Math.round(0.5 * memory);
                        e.printStackTrace();
                        deleteGeneratedFile(); // Erase the whole file
                        file = folder.createFile("", activity.context.getString(R.string.shred_file_name));
                    }
                } else {
                    break;
                }
            }
            deleteGeneratedFile(); // Erase the whole file
        }

        /**
         * Removes the filler document and blocks until it is gone. If it maps to a real path, the
         * plain file is truncated and deleted. Otherwise the DocumentFile is deleted. A null file
         * or any exception ends the call quietly.
         */
        private void deleteGeneratedFile() {
            try {
                if (file == null)
                    return;
                if (file.exists()) {
                    File tempFile = new File(file.getUri().getPath());
                    if (tempFile.exists()) {
                        removeBytes(tempFile);
                    } else {
                        // After a delete the provider accepted, polls every 4 s until it reports the
                        // file gone; a refused delete leaves nothing to wait for. cancel(true)
                        // interrupts this thread, which ends the wait.
                        if (file.delete()) {
                            while (file.exists()) {
                                try {
                                    Thread.sleep(4_000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Opening a FileOutputStream without append truncates the file, so it is at zero length
         * before the delete and the wait that follows.
         */
        private void removeBytes(File file) {
            try {
                FileOutputStream out = new FileOutputStream(file);
                out.write(new byte[0]);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // After a successful delete, blocks while the file still exists, checking every 4 s; a
            // failed delete leaves nothing to wait for. Only an interrupt, such as cancel(true),
            // breaks out early.
            if (file.delete()) {
                while (file.exists()) {
                    try {
                        System.out.println("Still there");
                        Thread.sleep(4_000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }

        /**
         * findFile picks up any filler left from an earlier run, and deleteGeneratedFile removes
         * it before free space is measured. The free space is read once, so every cycle fills the
         * same amount. Cycle i fills with mPattern[i].
         */
        private void startFreeSpace(GroupItem.Type type, ExplorerStorage storage, int parts, int memory) {
            file = storage.granted.findFile(activity.context.getString(R.string.shred_file_name));
            deleteGeneratedFile(); // If already existed

            // Zero or negative free space skips all filling, and nothing is added to the total.
            long freeSpace = Storage.getAvailableSize(storage.original.getUri().getPath());
            if (freeSpace > 0) {
                for (int i = 0; i < mEraseMethod.mCycles; i++) {
                    if (!isCancelled()) {
                        // Only the free space group sends a label for each cycle, such as "title
                        // 2/3", with -1 as max. Complete erase relies on its own announcement from
                        // doInBackground.
                        if (type == GroupItem.Type.freespace)
                            publishProgress(new ClearProgress(true, -1,
                                    activity.context.getString(type.getTitle()) + " "
                                            + (i + 1) + "/" + mEraseMethod.mCycles, storage.granted.getUri().getPath()));
                        // Each appended chunk counts as ceil(freeSpace / parts), using
                        // truncating long division. Example: 1000 bytes free over 3 parts gives
                        // 333 per chunk. With no parts, 0 is passed and the whole freeSpace is
                        // added below instead.
                        generateFile(storage.granted, (parts > 0) ? (int) Math.ceil(
                                        freeSpace / parts) : 0,
                                mEraseMethod.mPattern[i], parts, memory);
                        // Without parts, each cycle adds the whole freeSpace once, so 1000 free
                        // bytes over 3 cycles add 3000.
                        if (parts <= 0)
                            totalBytesWritten += freeSpace;
                    } else {
                        break;
                    }
                }
            }
        }

        /**
         * Handles the groups in array order, and a cancel between groups or items stops the loop.
         * The value returned is the running total, which onPostExecute or onCancelled passes on.
         */
        @Override
        protected Long doInBackground(SelectedData... dataSet) {

            for (SelectedData data : dataSet) {  // For each type
                if (isCancelled())
                    break;

                // type stays empty if the title lookup throws NullPointerException, and the labels
                // built from it are then empty too.
                String type = "";
                try {
                    type = activity.context.getString(data.mType.getTitle());
                } catch (NullPointerException ignored) {
                }
                // Group types without a case here are passed over with no work and no report
                // entry.
                switch (data.mType) {
                    // Items are either DocumentFiles or String paths
                    case whatsapp:
                    case appResidues:
                    case file:
                    case faceRecognize:
                    case thumbnails:
                    case download:
                    case apk:
                    case emptyFolder: {
                        // Each item gets its own report entry. It fails if the item is missing, if
                        // a DocumentFile cannot be written, or if the item still exists after
                        // shredding. Each failure except a missing item is also sent as an error
                        // progress. Plain paths skip the write check.
                        for (Object object : data.data) {
                            if (isCancelled())
                                break;
                            ReportDetailModel reportDetailModel = new ReportDetailModel();
                            reportDetailModel.type = type;
                            reportDetailModel.success = true;
                            if (object instanceof DocumentFile) {
                                DocumentFile file = (DocumentFile) object;
                                reportDetailModel.name = file.getName();
                                // max is the number of cycles, matching the one tick that
                                // deleteFile sends per pass.
                                publishProgress(new ClearProgress(true, mEraseMethod.mCycles, type, file.getName()));
                                if (file.exists()) {
                                    if (file.canWrite()) {
                                        totalBytesWritten += deleteFile(file, true);
                                        if (file.exists()) {
                                            reportDetailModel.success = false;
                                            reportDetailModel.errorMessage = "File cannot be deleted";
                                            publishProgress(new ClearProgress(true, data.mType, object));
                                        }
                                        details.add(reportDetailModel);
                                    } else {
                                        reportDetailModel.success = false;
                                        reportDetailModel.errorMessage = "File cannot be overwritten";
                                        details.add(reportDetailModel);
                                        publishProgress(new ClearProgress(true, data.mType, object));
                                    }
                                } else {
                                    reportDetailModel.success = false;
                                    reportDetailModel.errorMessage = "File does not exist";
                                    details.add(reportDetailModel);
                                }
                            } else {
                                String path = (String) object;
                                File file = new File(path);
                                reportDetailModel.name = path;
                                publishProgress(new ClearProgress(true, mEraseMethod.mCycles, type, file.getName()));
                                if (file.exists()) {
                                    totalBytesWritten += deleteFile(file, true);
                                    if (file.exists()) {
                                        reportDetailModel.success = false;
                                        reportDetailModel.errorMessage = "File cannot be deleted";
                                        publishProgress(new ClearProgress(true, data.mType, object));
                                    }
                                    details.add(reportDetailModel);
                                } else {
                                    reportDetailModel.success = false;
                                    reportDetailModel.errorMessage = "File does not exist";
                                    details.add(reportDetailModel);
                                }
                            }
                        }
                        break;
                    }

                    // Entries here are labelled with the enum name rather than the localized
                    // title. Only items that are files get shredded. Other cache items still get
                    // an entry marked as a success.
                    case cache: {
                        for (Object object : data.data) {

                            if (isCancelled())
                                break;
                            ReportDetailModel reportDetailModel = new ReportDetailModel();
                            reportDetailModel.type = data.mType.name();
                            reportDetailModel.success = true;

                            AppCache.CacheItem cacheItem = (AppCache.CacheItem) object;
                            if (cacheItem.isFile()) {
                                reportDetailModel.name = cacheItem.getAppName();
                                File file = new File(cacheItem.getFile());
                                publishProgress(new ClearProgress(true, mEraseMethod.mCycles,
                                        cacheItem.getAppName() + " " + type, file.getName()));
                                if (file.exists()) {
                                    totalBytesWritten += deleteFile(file, true);
                                    if (file.exists()) {
                                        reportDetailModel.success = false;
                                        reportDetailModel.errorMessage = "File cannot be deleted";
                                        publishProgress(new ClearProgress(true, data.mType, object));
                                    }
                                } else {
                                    reportDetailModel.success = false;
                                    reportDetailModel.errorMessage = "File does not exist";
                                }
                            }

                            details.add(reportDetailModel);
                        }
                        break;
                    }
                    // The item is not checked for existence first. A missing file adds 0 bytes,
                    // still gets its cycle ticks, and counts as a success because it is absent
                    // afterward. Videos and music below follow the same steps.
                    case photos: {
                        for (Object object : data.data) {
                            ReportDetailModel reportDetailModel = new ReportDetailModel();
                            reportDetailModel.type = data.mType.name();
                            reportDetailModel.success = true;
                            if (isCancelled())
                                break;
                            Photos.Struct struct = (Photos.Struct) object;
                            reportDetailModel.name = struct.getName();
                            publishProgress(new ClearProgress(true, mEraseMethod.mCycles, type, struct.getPath()));
                            File file = new File(struct.getPath());
                            totalBytesWritten += deleteFile(file, true);
                            if (file.exists()) {
                                reportDetailModel.errorMessage = "File cannot be deleted";
                                reportDetailModel.success = false;
                                publishProgress(new ClearProgress(true, data.mType, object));
                            }
                            details.add(reportDetailModel);
                        }
                        break;
                    }
                    // Same steps as photos, with Videos.Struct giving the name and path.
                    case videos: {
                        for (Object object : data.data) {
                            ReportDetailModel reportDetailModel = new ReportDetailModel();
                            reportDetailModel.type = data.mType.name();
                            reportDetailModel.success = true;
                            if (isCancelled())
                                break;
                            Videos.Struct struct = (Videos.Struct) object;
                            reportDetailModel.name = struct.getName();
                            publishProgress(new ClearProgress(true, mEraseMethod.mCycles, type, struct.getPath()));
                            File file = new File(struct.getPath());
                            totalBytesWritten += deleteFile(file, true);
                            if (file.exists()) {
                                reportDetailModel.errorMessage = "File cannot be deleted";
                                reportDetailModel.success = false;
                                publishProgress(new ClearProgress(true, data.mType, object));
                            }
                            details.add(reportDetailModel);
                        }
                        break;
                    }
                    // Same steps as photos, with Music.Struct giving the name and path.
                    case music: {
                        for (Object object : data.data) {
                            ReportDetailModel reportDetailModel = new ReportDetailModel();
                            reportDetailModel.type = data.mType.name();
                            reportDetailModel.success = true;
                            if (isCancelled())
                                break;
                            Music.Struct struct = (Music.Struct) object;
                            reportDetailModel.name = struct.getName();
                            publishProgress(new ClearProgress(true, mEraseMethod.mCycles, type, struct.getPath()));
                            File file = new File(struct.getPath());
                            totalBytesWritten += deleteFile(file, true);
                            if (file.exists()) {
                                reportDetailModel.errorMessage = "File cannot be deleted";
                                reportDetailModel.success = false;
                                publishProgress(new ClearProgress(true, data.mType, object));
                            }
                            details.add(reportDetailModel);
                        }
                        break;
                    }
                    // A single entry with max 1. After ClipBoard.clear, a fixed 512 bytes per
                    // cycle is added to the total: 3 cycles add 1536.
                    case clipboard: {
                        ReportDetailModel reportDetailModel = new ReportDetailModel();
                        reportDetailModel.name = activity.context.getString(R.string.clipboard);
                        reportDetailModel.type = data.mType.name();
                        reportDetailModel.success = true;
                        publishProgress(new ClearProgress(true, 1, type, activity.context.getString(R.string.clipboard)));
                        ClipBoard.clear(activity.context);
                        totalBytesWritten += 512L * activity.method.mCycles;
                        publishProgress();
                        details.add(reportDetailModel);
                        break;
                    }
                    // One report entry stands for all contacts. Its name ends as the last contact
                    // processed, and one failure marks the whole entry as failed. Each contact
                    // that clears adds 4183 bytes per cycle: 2 contacts over 3 cycles add 25098.
                    case contacts: {
                        ReportDetailModel reportDetailModel = new ReportDetailModel();
                        reportDetailModel.type = data.mType.name();
                        reportDetailModel.success = true;
                        for (Object object : data.data) {
                            if (isCancelled())
                                break;
                            Contacts.Struct struct = (Contacts.Struct) object;
                            reportDetailModel.name = struct.getName();
                            publishProgress(new ClearProgress(true, 1, type, activity.context.getString(R.string.contact) + ": " + struct.getName()));
                            if (Contacts.clear(activity.context, struct.getLookup())) {
                                totalBytesWritten += 4183L * activity.method.mCycles;
                            } else {
                                reportDetailModel.success = false;
                                publishProgress(new ClearProgress(true, data.mType, object));
                            }
                            publishProgress();
                        }
                        details.add(reportDetailModel);
                        break;
                    }

                    // data.max and data.maxMemory run in step with data.data, one value per
                    // storage at the same index. A single entry covers all storages, so its name
                    // is the last storage and one failure flags it.
                    case freespace: {
                        ReportDetailModel reportDetailModel = new ReportDetailModel();
                        reportDetailModel.type = data.mType.name();
                        reportDetailModel.success = true;
                        for (int i = 0; i < data.data.size(); i++) {
                            if (isCancelled())
                                break;
                            ExplorerStorage storage = (ExplorerStorage) data.data.get(i);
                            // A storage without write access has no granted document; its own
                            // document names it, and it counts as not writable.
                            DocumentFile dataGranted = storage.hasGranted() ? storage.granted : storage.original;
                            reportDetailModel.name = dataGranted.getName();
                            // A storage root named "0" is shown with the internal storage string
                            // instead.
                            if (reportDetailModel.name.equals("0"))
                                reportDetailModel.name = activity.context.getString(R.string.internal_storage);
                            if (storage.hasGranted() && dataGranted.exists() && dataGranted.canWrite()) {
                                publishProgress(new ClearProgress(true,
                                        data.max.get(i), type, storage.original.getUri().getPath()));
                                // Integer division splits the storage's total ticks across cycles:
                                // a max of 30 with 3 cycles gives 10 parts per cycle, and a max
                                // below the cycle count gives 0 parts.
                                int parts = data.max.get(i) / activity.method.mCycles;
                                startFreeSpace(GroupItem.Type.freespace, storage, parts, data.maxMemory.get(i));
                            } else {
                                reportDetailModel.success = false;
                                reportDetailModel.errorMessage = "File cannot be overwritten";
                                publishProgress(new ClearProgress(true, data.mType, dataGranted));
                            }
                        }
                        details.add(reportDetailModel);
                        break;
                    }
                    // For each writable storage: shreds the whole granted tree, then fills the
                    // free space, then posts removal of the Android folder. Like free space, one
                    // report entry covers all storages.
                    case completeErase: {
                        ReportDetailModel reportDetailModel = new ReportDetailModel();
                        reportDetailModel.type = data.mType.name();
                        reportDetailModel.success = true;
                        for (int i = 0; i < data.data.size(); i++) {
                            if (isCancelled())
                                break;
                            ExplorerStorage storage = (ExplorerStorage) data.data.get(i);
                            // As for free space, a storage without a granted document is not
                            // writable.
                            DocumentFile f = storage.hasGranted() ? storage.granted : storage.original;
                            reportDetailModel.name = f.getName();
                            if (storage.hasGranted() && f.exists() && f.canWrite()) {
                                publishProgress(new ClearProgress(true, data.max.get(i), type, storage.original.getUri().getPath()));
                                // The bytes from this tree pass are not added to
                                // totalBytesWritten. Only the free space fill that follows counts.
                                deleteFile(f, true);
                                if (!isCancelled()) {
                                    startFreeSpace(GroupItem.Type.completeErase, storage, data.max.get(i) / activity.method.mCycles, data.maxMemory.get(i));
                                    clearAndroidFolder(f);
                                }
                            } else {
                                reportDetailModel.success = false;
                                reportDetailModel.errorMessage = "File cannot be overwritten";
                                publishProgress(new ClearProgress(true, data.mType, f));
                            }
                        }
                        details.add(reportDetailModel);
                        break;
                    }
                }
            }
            return totalBytesWritten;
        }

        /**
         * Runs on the main thread in place of onPostExecute after a cancel. value is null when
         * doInBackground has not returned a result, and 0 is reported then.
         */
        @Override
        protected void onCancelled(Long value) {
            super.onCancelled(value);
            if (activity.hasShredderListener())
                activity.onShredderFinishedListener.onShredderFinished(value == null ? 0 : value, isCancelled(), details);
        }


        /**
         * Runs on the main thread after a normal finish. The total is unboxed and passed on
         * together with the report list.
         */
        @Override
        protected void onPostExecute(Long value) {
            super.onPostExecute(value);
            if (activity.hasShredderListener())
                activity.onShredderFinishedListener.onShredderFinished(value, isCancelled(), details);
        }

        /**
         * Runs on the main thread before doInBackground, so the listener learns of the start
         * before any progress.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activity.hasShredderListener())
                activity.onShredderFinishedListener.onShredderStarted();
        }

        /**
         * Only the first value is read. An error is checked before the new-object flag, and a
         * ClearProgress with neither flag, or an empty call, counts as a tick of total progress.
         */
        @Override
        protected void onProgressUpdate(ClearProgress... values) {
            super.onProgressUpdate(values);
            if (activity.hasShredderListener()) {
                if (values.length > 0) {
                    if (values[0].isError())
                        activity.onShredderFinishedListener.errorOccurred(values[0].getType(), values[0].getObject());
                    else if (values[0].isNewObject())
                        activity.onShredderFinishedListener.onShredderStartedObject(values[0].getCurrentType(), values[0].getCurrentObject(), values[0].getMax());
                    else
                        activity.onShredderFinishedListener.updateTotalProgress();
                } else
                    activity.onShredderFinishedListener.updateTotalProgress();
            }
        }
    }

    /**
     * Carries one of two payloads: a new-object announcement (type label, object label and max
     * ticks) or an error (group type and the item that failed). Fields its constructor does not
     * set keep their defaults of null, false or 0.
     */
    private static class ClearProgress {

        private String currentType;
        private String currentObject;

        private boolean isNewObject = false;
        private boolean isError = false;

        private GroupItem.Type type;
        private Object object;

        private int max;

        /**
         * Every call passes true for newObject, so this form is always read as an announcement.
         */
        private ClearProgress(boolean newObject, int max, String currentType, String currentObject) {
            this.isNewObject = newObject;
            this.currentType = currentType;
            this.currentObject = currentObject;
            this.max = max;
        }

        /**
         * Every call passes true for isError. object may be a path String, a DocumentFile or a
         * struct, depending on the group type.
         */
        private ClearProgress(boolean isError, GroupItem.Type type, Object object) {
            this.isError = isError;
            this.type = type;
            this.object = object;
        }

        private String getCurrentObject() {
            return currentObject;
        }

        private String getCurrentType() {
            return currentType;
        }

        private boolean isNewObject() {
            return isNewObject;
        }

        public int getMax() {
            return max;
        }

        public Object getObject() {
            return object;
        }

        public GroupItem.Type getType() {
            return type;
        }

        public boolean isError() {
            return isError;
        }
    }
}
