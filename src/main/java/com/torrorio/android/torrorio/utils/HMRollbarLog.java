/*
 * Collects lines into named in-memory reports and posts each report to Rollbar as one message.
 * addReportEntry appends a line under a report name. sendReport posts one report with a timestamp
 * and then drops it, while sendAllReport posts every non-empty report without a timestamp and then
 * empties the store.
 */
package com.torrorio.android.torrorio.utils;

import com.drew.lang.StringUtil;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HMRollbarLog {
    /**
     * Maps each report name to its lines; it is a plain static HashMap with no locking, shared by
     * all callers.
     */
    private static HashMap<String, ArrayList<String>> log = new HashMap<>();

    public static void sendReport(String report) {
        if (log.containsKey(report)) {
            ArrayList<String> reportData = log.get(report);
            if (reportData.size() > 0) {
                // The message is the name, a date, a blank line, and then the entries one per
                // line.
                Rollbar.reportMessage(report + " - " + new Date() + "\n\n" + StringUtil.join(reportData, "\n"));
                clearReport(report);
            }
        }
    }

    public static void sendAllReport() {
        for (Map.Entry<String, ArrayList<String>> entry : log.entrySet()) {
            ArrayList<String> reportData = entry.getValue();
            if (reportData.size() > 0) {
                Rollbar.reportMessage(entry.getKey() + "\n\n" + StringUtil.join(reportData, "\n"));
            }
        }
        log.clear();
    }

    public static void clearAllReports() {
        log.clear();
    }

    public static void clearReport(String report) {
        log.remove(report);
    }

    public static void addReportEntry(String report, String entry) {
        ArrayList<String> reportData;

        if (log.containsKey(report)) {
            reportData = log.get(report);
        } else {
            reportData = new ArrayList<>();
        }

        reportData.add(entry);

        log.put(report, reportData);
    }

    public static class Reports {
        public static String DOWNLOAD = "Download Report";
        public static String HMLOGGER = "HMLogger Report";
    }
}
