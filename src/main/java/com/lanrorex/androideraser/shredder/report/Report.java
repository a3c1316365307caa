/*
 * Records the result of one erase run and turns it into rows for display. The constructor reads
 * the app version from PackageManager, stamps the start and end times, and keeps the method, byte
 * count, result and per-file details. add and get store and read these objects as one TinyDB list
 * under SAVEKEY_REPORTS, newest first. create flattens a stored report into ReportRow entries: a
 * deletion section, a spacer, one row per file, then a device section. generateID and randomString
 * build dash-grouped codes from the same alphabet.
 */
package com.lanrorex.androideraser.shredder.report;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.shredder.Storage;
import com.lanrorex.androideraser.shredder.shred.methods.EraseMethods;
import com.lanrorex.androideraser.utils.TinyDB;
import com.lanrorex.androideraser.utils.Utility;

import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Report {
    public static final String SAVEKEY_REPORTS = "savekey_reports";
    /**
     * Alphabet for generated codes: ten digits and 26 uppercase letters, 36 characters.
     */
    private static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private final String id, startTime, endTime, deviceVersion;
    private final long totalBytes;
    private final EraseMethods.EraseMethod method;
    private final List<ReportDetailModel> reportDetail;
    private final boolean success;
    private final int errors;
    /**
     * Stay null and 0 when the package lookup below fails.
     */
    private String appVersion;
    private int appCode;

    public Report(Context context, EraseMethods.EraseMethod method, Date startTime, long totalBytes,
                  boolean success, String id, int errors, List<ReportDetailModel> reportDetail) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName;
            appCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        this.id = id;
        // Release and SDK level together; release "13" with SDK 33 gives "13 (33)".
        this.deviceVersion = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
        this.method = method;
        this.startTime = dateFormat().format(startTime);
        // Both times are kept as formatted strings. The end time is not passed in; it is the
        // moment this object is built.
        this.endTime = dateFormat().format(new Date());
        this.totalBytes = totalBytes;
        this.success = success;
        this.errors = errors;
        this.reportDetail = reportDetail;
    }

    /**
     * Reads the whole list, inserts the report at index 0 and writes it all back, so index 0 is
     * always the latest report added and get(context, 0) returns it.
     */
    public static void add(Context context, Report report) {
        TinyDB tinyDB = new TinyDB(context);
        ArrayList<Object> list = tinyDB.getListObject(SAVEKEY_REPORTS, Report.class);
        list.add(0, report);
        tinyDB.putListObject(SAVEKEY_REPORTS, list);
    }

    /**
     * Only the method, byte count, times, result, file list and Android version come from the
     * stored report. Brand, model, board, memory, disk size and serial are read from the current
     * device when this runs.
     */
    public static ArrayList<ReportRow> create(Context context, Report report) {
        ArrayList<ReportRow> rows = new ArrayList<>();
        rows.add(ReportRow.createSection(context.getString(R.string.deletion_details)));
        rows.add(ReportRow.createRow(context.getString(R.string.method), report.getMethod().mValue.getName(context)));
        rows.add(ReportRow.createRow(context.getString(R.string.cycles), String.valueOf(report.getMethod().mCycles)));
        rows.add(ReportRow.createRow(context.getString(R.string.bytes_written), String.valueOf(report.getTotalBytes())));
        rows.add(ReportRow.createRow(context.getString(R.string.start_time), report.getStartTime()));
        rows.add(ReportRow.createRow(context.getString(R.string.end_time), report.getEndTime()));
        // A report with success false is shown as canceled, not failed.
        rows.add(ReportRow.createRow(context.getString(R.string.result), context.getString(report.isSuccess() ? R.string.success : R.string.canceled)));
        rows.add(ReportRow.createSpacer());

        List<ReportDetailModel> fileDetails = report.getFileDetails();

        // A report saved without file details skips the per-file rows.
        if (fileDetails != null) {
            for (ReportDetailModel reportDetailModel : fileDetails) {
                rows.add(ReportRow.createRow(reportDetailModel.name, context.getString(reportDetailModel.success ? R.string.success : R.string.failed)));
            }
        }

        rows.add(ReportRow.createSection(context.getString(R.string.device_info)));
        rows.add(ReportRow.createRow(context.getString(R.string.system), "Android OS"));
        rows.add(ReportRow.createRow(context.getString(R.string.version), report.getDeviceVersion()));
        rows.add(ReportRow.createRow(context.getString(R.string.brand), Utility.capitalize(Build.MANUFACTURER)));
        rows.add(ReportRow.createRow(context.getString(R.string.model), Build.MODEL));
        rows.add(ReportRow.createRow(context.getString(R.string.device), Build.DEVICE));
        rows.add(ReportRow.createRow(context.getString(R.string.board), Build.BOARD));
        rows.add(ReportRow.createRow(context.getString(R.string.hardware), Build.HARDWARE));
        rows.add(ReportRow.createRow(context.getString(R.string.byte_order), ByteOrder.nativeOrder().toString()));
        // Runtime.totalMemory is the heap currently reserved by this app's runtime, in bytes, not
        // the device's RAM.
        rows.add(ReportRow.createRow(context.getString(R.string.total_memory), String.valueOf((int) Runtime.getRuntime().totalMemory())));
        rows.add(ReportRow.createRow(context.getString(R.string.total_disk_size), Storage.humanReadableByteCount(Storage.getTotalSize(Environment.getExternalStorageDirectory().getAbsolutePath()))));
        rows.add(ReportRow.createRow(context.getString(R.string.serial), Build.SERIAL));

        return rows;
    }

    /**
     * A new formatter on each call means no SimpleDateFormat instance is shared between threads.
     */
    private static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
    }

    /**
     * Appends "XC-", then 21 positions: positions 8, 14 and 17 are dashes and the rest are random
     * picks from AB. That gives 18 random characters in groups of 8-5-2-3, 24 characters in all.
     */
    public static String generateID() {
        int length = 21;
        StringBuilder randomCode = new StringBuilder(length);

        randomCode.append("XC-");

        for (int i = 0; i < length; i++) {
            if (i == 8 || i == 14 || i == 17) {
                randomCode.append("-");
            } else {
                // A new Random is made for each character.
                randomCode.append(Report.AB.charAt(new Random().nextInt(AB.length())));
            }
        }

        return randomCode.toString();
    }

    public static Report get(Context context, int index) {
        // Deserializes the full stored list on every call; an index outside the list makes
        // ArrayList.get throw.
        return (Report) new TinyDB(context).getListObject(SAVEKEY_REPORTS, Report.class).get(index);
    }

    /**
     * Same dash positions as generateID but without the prefix and with 30 positions. That gives
     * 27 random characters in groups of 8-5-2-12, 30 characters in all.
     */
    public static String randomString() {
        int length = 30;
        StringBuilder randomCode = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            if (i == 8 || i == 14 || i == 17) {
                randomCode.append("-");
            } else {
                randomCode.append(Report.AB.charAt(new Random().nextInt(AB.length())));
            }
        }

        return randomCode.toString();
    }

    public int getAppCode() {
        return appCode;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public String getEndTime() {
        return endTime;
    }

    public List<ReportDetailModel> getFileDetails() {
        return reportDetail;
    }

    public String getId() {
        return id;
    }

    public EraseMethods.EraseMethod getMethod() {
        return method;
    }

    public String getStartTime() {
        return startTime;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public boolean isSuccess() {
        return success;
    }
}
