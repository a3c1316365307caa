/*
 * Captures the outcome of one erase run (method, start and end time, bytes written, success, error
 * count and per-file results) together with the app and OS version, and turns it into ReportRow
 * lists for display. Reports are stored as one list under SAVEKEY_REPORTS through TinyDB, newest
 * first, so add and get share that ordering. create builds the shorter wipe layout, and
 * createIShredder builds a longer one that adds app, report and error details. Both read device
 * facts from Build and Runtime when they are called, not when the report was made.
 */
package com.renneza.shredder.report;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.renneza.shredder.R;
import com.renneza.shredder.Storage;
import com.renneza.shredder.shred.methods.EraseMethods;
import com.protectstarproject.TinyDB;
import com.protectstarproject.Utility;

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
     * Alphabet for generated strings: ten digits and 26 upper-case letters, 36 symbols.
     */
    private static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final String id;
    private String appVersion;
    private int appCode;
    private final String deviceVersion;
    private final EraseMethods.EraseMethod method;
    private final String startTime;
    private final String endTime;
    private final long totalBytes;
    private final boolean success;
    private int errors;
    private final List<ReportDetailModel> reportDetail;

    /**
     * endTime is read from the clock here, so the object should be built when the run finishes;
     * started supplies the start time. If the package lookup fails, version "1.0" and code 1 are
     * stored instead. Both times are kept as formatted strings, not Date values.
     */
    public Report(Context context, EraseMethods.EraseMethod method, Date started, long totalBytes, boolean success, String id, int errors, List<ReportDetailModel> reportDetail) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            this.appVersion = packageInfo.versionName;
            this.appCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            this.appVersion = "1.0";
            this.appCode = 1;

            e.printStackTrace();
        }
        this.id = id;
        // Release name followed by the SDK level in parentheses.
        this.deviceVersion = Build.VERSION.RELEASE + " (" + String.valueOf(Build.VERSION.SDK_INT) + ")";
        this.method = method;
        this.startTime = dateFormat().format(started);
        this.endTime = dateFormat().format(new Date());
        this.totalBytes = totalBytes;
        this.success = success;
        this.errors = errors;
        this.reportDetail = reportDetail;
    }

    /**
     * A fresh instance per call means no formatter is shared between threads. The pattern gives
     * year.month.day followed by 24-hour time.
     */
    private static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
    }

    /**
     * Reads the whole stored list, inserts at index 0 and writes the list back, so position 0 in
     * get is always the most recent report.
     */
    public static void add(Context context, Report report) {
        TinyDB tinyDB = new TinyDB(context);
        ArrayList<Object> reports = tinyDB.getListObject(SAVEKEY_REPORTS, Report.class);
        reports.add(0, report);
        tinyDB.putListObject(SAVEKEY_REPORTS, reports);
    }

    /**
     * position counts from the newest report. An out-of-range position throws
     * IndexOutOfBoundsException from ArrayList.get. The cast relies on the list having been loaded
     * with Report.class.
     */
    public static Report get(Context context, int position) {
        TinyDB tinyDB = new TinyDB(context);
        ArrayList<Object> reports = tinyDB.getListObject(SAVEKEY_REPORTS, Report.class);

        return (Report) reports.get(position);
    }

    // WIPE REPORT
    public static ArrayList<ReportRow> create(Context context, Report report) {
        // Row order: a deletion section with method, cycles, bytes, times and result; a spacer;
        // one row per file (its name with success or failed) when details exist; then the device
        // section. The result row shows canceled when success is false.
        ArrayList<ReportRow> reportRows = new ArrayList<ReportRow>();

        reportRows.add(ReportRow.createSection(context.getString(R.string.deletion_details)));
        reportRows.add(ReportRow.createRow(context.getString(R.string.method), report.getMethod().mValue.getName(context)));
        reportRows.add(ReportRow.createRow(context.getString(R.string.cycles), String.valueOf(report.getMethod().mCycles)));
        reportRows.add(ReportRow.createRow(context.getString(R.string.bytes_written), String.valueOf(report.getTotalBytes())));
        reportRows.add(ReportRow.createRow(context.getString(R.string.start_time), report.getStartTime()));
        reportRows.add(ReportRow.createRow(context.getString(R.string.end_time), report.getEndTime()));
        reportRows.add(ReportRow.createRow(context.getString(R.string.result), context.getString(report.isSuccess() ? R.string.success : R.string.canceled)));

        reportRows.add(ReportRow.createSpacer());

        List<ReportDetailModel> list = report.getFileDetails();
        if (list != null) {
            for (ReportDetailModel reportDetailModel : list) {
                reportRows.add(ReportRow.createRow(reportDetailModel.name, context.getString(reportDetailModel.success ? R.string.success : R.string.failed)));
            }
        }

        reportRows.add(ReportRow.createSection(context.getString(R.string.device_info)));
        reportRows.add(ReportRow.createRow(context.getString(R.string.system), "Android OS"));
        reportRows.add(ReportRow.createRow(context.getString(R.string.version), report.getDeviceVersion()));
        reportRows.add(ReportRow.createRow(context.getString(R.string.brand), Utility.capitalize(Build.MANUFACTURER)));
        reportRows.add(ReportRow.createRow(context.getString(R.string.model), Build.MODEL));
        reportRows.add(ReportRow.createRow(context.getString(R.string.device), Build.DEVICE));
        reportRows.add(ReportRow.createRow(context.getString(R.string.board), Build.BOARD));
        reportRows.add(ReportRow.createRow(context.getString(R.string.hardware), Build.HARDWARE));
        reportRows.add(ReportRow.createRow(context.getString(R.string.byte_order), ByteOrder.nativeOrder().toString()));
        // totalMemory is the current heap size of this process's runtime in bytes, cast to int.
        reportRows.add(ReportRow.createRow(context.getString(R.string.total_memory), String.valueOf((int) Runtime.getRuntime().totalMemory())));
        // Disk size is measured on the external storage directory at the moment the rows are
        // built.
        reportRows.add(ReportRow.createRow(context.getString(R.string.total_disk_size), Storage.humanReadableByteCount(Storage.getTotalSize(Environment.getExternalStorageDirectory().getAbsolutePath()))));
        reportRows.add(ReportRow.createRow(context.getString(R.string.serial), Build.SERIAL));

        return reportRows;
    }

    //Ishredder Report
    public static ArrayList<ReportRow> createIShredder(Context context, Report report) {
        // App info and report ID sections come first. The report date is the stored end time.
        // Deletion details follow, including the error count.
        ArrayList<ReportRow> reportRows = new ArrayList<ReportRow>();

        reportRows.add(ReportRow.createSpacer());
        reportRows.add(ReportRow.createSection(context.getString(R.string.report_app_info)));
        reportRows.add(ReportRow.createRow(context.getString(R.string.report_app_version), report.appVersion));
        reportRows.add(ReportRow.createRow(context.getString(R.string.report_app_code), String.valueOf(report.appCode)));

        reportRows.add(ReportRow.createSection(context.getString(R.string.report_report_info)));
        reportRows.add(ReportRow.createRow(context.getString(R.string.report_report_id), report.getId()));
        reportRows.add(ReportRow.createRow(context.getString(R.string.report_report_date), report.getEndTime()));

        reportRows.add(ReportRow.createSection(context.getString(R.string.report_deletion_details)));
        reportRows.add(ReportRow.createRow(context.getString(R.string.report_deletion_method), report.getMethod().mValue.getName(context)));
        reportRows.add(ReportRow.createRow(context.getString(R.string.cycles), String.valueOf(report.getMethod().mCycles)));
        reportRows.add(ReportRow.createRow(context.getString(R.string.start_time), report.getStartTime()));
        reportRows.add(ReportRow.createRow(context.getString(R.string.end_time), report.getEndTime()));
        reportRows.add(ReportRow.createRow(context.getString(R.string.bytes_written), String.valueOf(report.getTotalBytes())));

        // Any exception while adding the errors row is swallowed, and the report continues without
        // that row.
        try {
            reportRows.add(ReportRow.createRow(context.getString(R.string.errors), String.valueOf(report.errors)));
        }catch (Exception e){
        }
        // Results take one of three layouts. Null details give a single result row. An
        // unsuccessful run gives a result row showing canceled, followed by the file rows. A
        // successful run gives a result section header, followed by the file rows. Each file row's
        // title is the detail type, plus a space and the name when the name is non-null; type
        // "File" with name "a.txt" gives "File a.txt".
        List<ReportDetailModel> list = report.getFileDetails();
        if (list != null) {
            if (!report.isSuccess()) {
                reportRows.add(ReportRow.createRow(context.getString(R.string.result), context.getString(report.isSuccess() ? R.string.success : R.string.canceled)));
                for (ReportDetailModel reportDetailModel : list) {
                    String name = reportDetailModel.type;
                    if (reportDetailModel.name != null) name += " " + reportDetailModel.name;
                    reportRows.add(ReportRow.createRow(name, context.getString(reportDetailModel.success ? R.string.success : R.string.failed)));
                }
            } else {
                reportRows.add(ReportRow.createSection(context.getString(R.string.result)));
                for (ReportDetailModel reportDetailModel : list) {
                    String name = reportDetailModel.type;
                    if (reportDetailModel.name != null) name += " " + reportDetailModel.name;
                    reportRows.add(ReportRow.createRow(name, context.getString(reportDetailModel.success ? R.string.success : R.string.failed)));
                }
            }
        } else {
            reportRows.add(ReportRow.createRow(context.getString(R.string.result), context.getString(report.isSuccess() ? R.string.success : R.string.canceled)));
        }

        // Device section with more Build fields than create shows, such as ID, host and
        // bootloader.
        reportRows.add(ReportRow.createSection(context.getString(R.string.report_device_info)));
        reportRows.add(ReportRow.createRow(context.getString(R.string.report_system), "Android OS"));
        reportRows.add(ReportRow.createRow(context.getString(R.string.report_manufacturer), Utility.capitalize(Build.MANUFACTURER)));
        reportRows.add(ReportRow.createRow(context.getString(R.string.model), Build.MODEL));
        reportRows.add(ReportRow.createRow(context.getString(R.string.device), Build.DEVICE));
        reportRows.add(ReportRow.createRow(context.getString(R.string.report_system_version), report.getDeviceVersion()));
        reportRows.add(ReportRow.createRow(context.getString(R.string.total_disk_size), Storage.humanReadableByteCount(Storage.getTotalSize(Environment.getExternalStorageDirectory().getAbsolutePath()))));
        reportRows.add(ReportRow.createRow(context.getString(R.string.board), Build.BOARD));
        reportRows.add(ReportRow.createRow(context.getString(R.string.hardware), Build.HARDWARE));
        reportRows.add(ReportRow.createRow(context.getString(R.string.id), Build.ID));
        reportRows.add(ReportRow.createRow(context.getString(R.string.report_host), Build.HOST));
        reportRows.add(ReportRow.createRow(context.getString(R.string.serial), Build.SERIAL));
        reportRows.add(ReportRow.createRow(context.getString(R.string.report_bootlaoder_version), Build.BOOTLOADER));
        reportRows.add(ReportRow.createRow(context.getString(R.string.total_memory), String.valueOf((int) Runtime.getRuntime().totalMemory())));
        reportRows.add(ReportRow.createRow(context.getString(R.string.byte_order), ByteOrder.nativeOrder().toString()));

        return reportRows;
    }

    /**
     * Appends 21 positions after "CB-". Positions 8, 14 and 17 are dashes and the rest are random
     * AB characters, giving groups of 8, 5, 2 and 3 and 24 characters in all, shaped like
     * CB-XXXXXXXX-XXXXX-XX-XXX.
     */
    public static String generateID() {
        StringBuilder builder = new StringBuilder(21);
        builder.append("CB-");
        for (int i = 0; i < 21; i++) {
            if (i != 8 && i != 14 && i != 17) {
                // A new Random is created for each character.
                builder.append(AB.charAt(new Random().nextInt(AB.length())));
            } else {
                builder.append("-");
            }
        }
        return builder.toString();
    }

    /**
     * Same dash positions over 30 characters with no prefix, giving groups of 8, 5, 2 and 12.
     */
    public static String randomString() {
        StringBuilder builder = new StringBuilder(30);
        for (int i = 0; i < 30; i++) {
            if (i != 8 && i != 14 && i != 17) {
                builder.append(AB.charAt(new Random().nextInt(AB.length())));
            } else {
                builder.append("-");
            }
        }
        return builder.toString();
    }

    public String getId() {
        return id;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public int getAppCode() {
        return appCode;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public EraseMethods.EraseMethod getMethod() {
        return method;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<ReportDetailModel> getFileDetails() {
        return reportDetail;
    }
}
