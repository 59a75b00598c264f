/*
 * Keeps the current mission audit and its reported other items in memory, in one lazily created,
 * process-wide instance, so separate screens can share them through plain getters and setters.
 * clear() drops both values and the instance itself, so the next getInstance() builds a fresh,
 * empty service.
 */
package com.cyririo.android.auditor.controller;

import android.content.Context;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.auditor.model.MissionAudit;
import com.cyririo.android.auditor.model.ReportedMissionOtherItem;

import java.util.ArrayList;

/**
 * Contains in-memory data that may be shared across activities
 */
public class GlobalAuditService {

    private static GlobalAuditService INSTANCE;
    private final Context mContext;
    private MissionAudit audit;
    private ArrayList<ReportedMissionOtherItem> reportedItems;

    private GlobalAuditService(Context context) {
        mContext = context;
    }

    public static GlobalAuditService getInstance() {
        if (INSTANCE == null) {
            // The application context is captured here, so the service never holds on to an
            // activity.
            INSTANCE = new GlobalAuditService(CyriRioApplication.getInstance().getApplicationContext());
        }
        return INSTANCE;
    }

    public MissionAudit getAudit() {
        return audit;
    }

    public void setAudit(MissionAudit audit) {
        this.audit = audit;
    }

    public ArrayList<ReportedMissionOtherItem> getReportedItems() {
        return reportedItems;
    }

    public synchronized void setReportedItems(ArrayList<ReportedMissionOtherItem> reportedItems) {
        this.reportedItems = reportedItems;
    }

    public void clear() {
        this.reportedItems = null;
        this.audit = null;
        INSTANCE = null;
    }
}
