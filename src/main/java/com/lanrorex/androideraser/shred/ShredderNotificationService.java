/*
 * Bound service that runs shredding processes and shows an ongoing notification for each one.
 * Every ShredderNotification gets a broadcast receiver registered for its own action string, and
 * the notification's cancel button sends that action to stop the run. While a run works, it calls
 * createNotification and updateNotification. At its end, it calls dismissNotification, which
 * cancels the notification, optionally stores a report with its own notification, unregisters the
 * receiver, and stops the service once no runs remain. The first notification posted while
 * runningForeground is false goes through startForeground, and the rest use plain notify under
 * their own IDs.
 */
package com.lanrorex.androideraser.shred;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.ReportHistory;
import com.lanrorex.androideraser.screen.DataScreen;
import com.lanrorex.androideraser.shredder.explorer.ExplorerStorage;
import com.lanrorex.androideraser.shredder.report.Report;
import com.lanrorex.androideraser.shredder.report.ReportDetailModel;
import com.lanrorex.androideraser.shredder.shred.adapters.SelectedData;
import com.lanrorex.androideraser.shredder.shred.methods.EraseMethods;
import com.lanrorex.androideraser.utils.TinyDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShredderNotificationService extends Service {
    private final IBinder mBinder = new ShredderNotificationServiceBinder();
    /**
     * Active runs mapped to their cancel receivers. An empty map is what makes dismissNotification
     * stop the service.
     */
    private final HashMap<ShredderNotification, BroadcastReceiver> mShredderNotificationQueue = new HashMap<>();
    private NotificationManager notificationManager;
    /**
     * Shared across runs: true while some run's notification holds the foreground slot.
     */
    private boolean runningForeground = false;

    private void createBroadcastReceiver(ShredderNotification shredderNotification) {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Acts only on this run's action and only if the worker has not already stopped.
                // The empty-string text clears the percentage, since only null leaves text
                // unchanged.
                if (shredderNotification.getChanelId().equals(intent.getAction())) {
                    if (!shredderNotification.isStopped()) {
                        shredderNotification.stop();
                        updateNotification(shredderNotification, ShredderNotificationService.this.getString(R.string.stopped) + "...", "", null);
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(broadcastReceiver, new IntentFilter(shredderNotification.getChanelId()), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, new IntentFilter(shredderNotification.getChanelId()));
        }
        mShredderNotificationQueue.put(shredderNotification, broadcastReceiver);
    }

    private void createReportNotification(ShredderNotification shredderNotification, long totalBytes, boolean success, List<ReportDetailModel> details) {
        TinyDB tinyDB = new TinyDB(this);
        // Reports are written unless the "generate_report" preference is false, and the default is
        // true when it is unset.
        if (tinyDB.getBoolean("generate_report", true)) {
            // The error count passed is the number of error types, not the number of individual
            // errors.
            Report report = new Report(this, shredderNotification.getEraseMethod(), shredderNotification.getStartTime(), totalBytes, success, Report.generateID(), shredderNotification.getError().size(), details);
            Report.add(this, report);
            NotificationCompat.Builder shredderNotificationBuilder = new NotificationCompat.Builder(this, getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(getPackageName(), "Report", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
                shredderNotificationBuilder.setChannelId(getPackageName());
            }

            Intent intent = new Intent(this, ReportHistory.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            shredderNotificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.report_generated))
                    .setContentText(report.getId())
                    .setContentIntent(pendingIntent)
                    .setOngoing(false)
                    .setShowWhen(true)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true);

            // Fixed ID 1, so each new report notification replaces the previous one.
            notificationManager.notify(1, shredderNotificationBuilder.build());
        }
    }

    public void createNotification(ShredderNotification shredderNotification) {
        Intent intent = new Intent(this, DataScreen.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder shredderNotificationBuilder = new NotificationCompat.Builder(this, "android_eraser_process");
        shredderNotificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.preparing) + "...")
                .setContentText("< 5 min")
                .setProgress(shredderNotification.getMaxProgress(), shredderNotification.getCurrentProgress(), true)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setUsesChronometer(true);

        shredderNotificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        shredderNotificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);

        shredderNotificationBuilder.setGroup(getString(R.string.app_name)).setGroupSummary(true);

        // Cancel action, received by the broadcast receiver registered for this process
        PendingIntent pendingIntentAction = PendingIntent.getBroadcast(this, 0, new Intent(shredderNotification.getChanelId()).setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        shredderNotificationBuilder.addAction(0, getString(android.R.string.cancel), pendingIntentAction);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("android_eraser_process", "Shred Process", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            shredderNotificationBuilder.setChannelId("android_eraser_process");
        }

        // Only the first run without a foreground holder calls startForeground. Other runs post a
        // normal notification under their own ID.
        if (runningForeground) {
            notificationManager.notify(shredderNotification.getNotificationID(), shredderNotificationBuilder.build());
        } else {
            runningForeground = true;
            shredderNotification.setRunningInForeground(true);
            startForeground(shredderNotification.getNotificationID(), shredderNotificationBuilder.build());
        }
        // Stored so updateNotification changes this same builder instead of rebuilding every
        // field.
        shredderNotification.setNotificationBuilder(shredderNotificationBuilder);
    }

    public void createProcess(EraseMethods.EraseMethod eraseMethod, SelectedData[] data) {
        ShredderNotification shredderNotification = new ShredderNotification(this, eraseMethod, data);
        createBroadcastReceiver(shredderNotification);
        // The receiver is registered before start, so the cancel button works as soon as work
        // begins.
        shredderNotification.start();
    }

    public void createProcessWithPrepare(ExplorerStorage storage, ArrayList<DocumentFile> selected, EraseMethods.EraseMethod eraseMethod) {
        ShredderNotification shredderNotification = new ShredderNotification(this, eraseMethod, selected, storage);
        createBroadcastReceiver(shredderNotification);
        // Posts the notification again after the one posted by PrepareFiles.onPreExecute during
        // the constructor, this time with the receiver in place.
        createNotification(shredderNotification);
    }

    public void dismissNotification(ShredderNotification shredderNotification, long totalBytes, boolean success, List<ReportDetailModel> details) {
        // Clearing the flags lets the next posted notification take the foreground slot through
        // startForeground.
        if (shredderNotification.isRunningInForeground()) {
            shredderNotification.setRunningInForeground(false);
            runningForeground = false;
        }
        notificationManager.cancel(shredderNotification.getNotificationID());

        createReportNotification(shredderNotification, totalBytes, success, details);
        if (mShredderNotificationQueue.containsKey(shredderNotification)) {
            // Unregistering an unknown receiver throws IllegalArgumentException, which is ignored
            // so the map entry is still removed.
            try {
                unregisterReceiver(mShredderNotificationQueue.get(shredderNotification));
            } catch (IllegalArgumentException ignored) {
            }
            mShredderNotificationQueue.remove(shredderNotification);
        }
        // Once no run is tracked, the foreground notification is removed and the service ends
        // itself.
        if (mShredderNotificationQueue.size() == 0) {
            stopForeground(true);
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Applies to the thread running onCreate. On a crash, a new thread stops every tracked run
        // and cancels its notification, leaves the foreground state, stops the service, and then
        // passes the exception to the default handler.
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable ex) {
                new Thread() {
                    @Override
                    public void run() {
                        for (ShredderNotification shredderNotification : mShredderNotificationQueue.keySet()) {
                            shredderNotification.stop();
                            notificationManager.cancel(shredderNotification.getNotificationID());
                        }
                        stopForeground(true);
                        stopSelf();

                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(t, ex);
                    }
                }.start();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is ignored, and START_STICKY asks the system to recreate the service after it
        // is killed.
        return Service.START_STICKY;
    }

    /**
     * A null argument leaves that field unchanged, and when all three are null, nothing is rebuilt
     * or posted. The progress bar turns indeterminate once the run is stopped.
     */
    public void updateNotification(ShredderNotification shredderNotification, String title, String text, String subText) {
        NotificationCompat.Builder shredderNotificationBuilder = shredderNotification.getNotificationBuilder();

        if (title != null) {
            shredderNotificationBuilder.setContentTitle(title);
        }

        if (text != null) {
            shredderNotificationBuilder.setContentText(text);
        }

        if (subText != null) {
            shredderNotificationBuilder.setSubText(subText);
        }

        if (title != null || text != null || subText != null) {
            shredderNotificationBuilder.setProgress(shredderNotification.getMaxProgress(), shredderNotification.getCurrentProgress(), shredderNotification.isStopped());
            if (runningForeground) {
                notificationManager.notify(shredderNotification.getNotificationID(), shredderNotificationBuilder.build());
            } else {
                // No run holds the foreground slot, so this run's notification takes it.
                runningForeground = true;
                shredderNotification.setRunningInForeground(true);
                startForeground(shredderNotification.getNotificationID(), shredderNotificationBuilder.build());
            }
        }
    }

    /**
     * Returned from onBind so bound clients can call createProcess and createProcessWithPrepare
     * directly.
     */
    public class ShredderNotificationServiceBinder extends Binder {
        public ShredderNotificationService getService() {
            return ShredderNotificationService.this;
        }
    }
}
