/*
 * Keeps an in-memory enabled flag for each report type key, with "feedback", "bug" and "ask a
 * question" preset to true. Callers share the one instance returned by getInstance, read a flag
 * with getReportTypeOptionStatus and add or overwrite one with setReportTypeStatus.
 */
package com.instabug.bug.settings;

import java.util.HashMap;
import java.util.Map;

public class ReportTypesManager {

    private static ReportTypesManager mReportTypeManagerInstance = null;
    private boolean defaultStatus = true;
    private Map<String, Boolean> reportTypeOptionsStatus;

    private ReportTypesManager() {
        setupReportsStatus();
    }

    public static ReportTypesManager getInstance() {
        if (mReportTypeManagerInstance == null) {
            mReportTypeManagerInstance = new ReportTypesManager();
        }
        return mReportTypeManagerInstance;
    }


    private void setupReportsStatus() {

        reportTypeOptionsStatus = new HashMap<>();

        reportTypeOptionsStatus.put("feedback", defaultStatus);
        reportTypeOptionsStatus.put("bug", defaultStatus);
        reportTypeOptionsStatus.put("ask a question", defaultStatus);
    }

    public boolean getReportTypeOptionStatus(String reportType) {
        Boolean status = reportTypeOptionsStatus.get(reportType);
        // A key that was never set falls back to defaultStatus, so an unknown key such as "chat"
        // reads as true.
        return status != null ? status : defaultStatus;
    }

    public void setReportTypeStatus(String reportType, boolean status) {
        // Any key is accepted, so an unknown key adds a new entry instead of being rejected.
        reportTypeOptionsStatus.put(reportType, status);
    }
}
