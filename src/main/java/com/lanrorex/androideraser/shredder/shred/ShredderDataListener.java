package com.lanrorex.androideraser.shredder.shred;

import com.lanrorex.androideraser.shredder.report.ReportDetailModel;
import com.lanrorex.androideraser.shredder.search.adapter.GroupItem;

import java.util.List;

/**
 * Holds the optional callback of a shred run; the public field stays null until a listener is
 * set.
 */
public class ShredderDataListener {

    public OnShredderNewListener onShredderFinishedListener;

    public boolean hasShredderListener() {
        return onShredderFinishedListener != null;
    }

    public void setOnShredderNewListener(OnShredderNewListener onShredderFinishedListener) {
        this.onShredderFinishedListener = onShredderFinishedListener;
    }

    /**
     * Run callbacks. updateTotalProgress is one progress tick; onShredderStartedObject announces
     * the item being erased with its step count; onShredderFinished delivers the bytes written,
     * whether the run was stopped, and one report entry per item.
     */
    public interface OnShredderNewListener {
        void errorOccurred(GroupItem.Type type, Object data);

        void onShredderFinished(long totalBytes, boolean stopped, List<ReportDetailModel> details);

        void onShredderStarted();

        void onShredderStartedObject(String typeLabel, String objectName, int max);

        void updateTotalProgress();
    }
}
