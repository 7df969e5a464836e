/*
 * Manages the folders under the app's files directory that hold record, error and ANR files. It
 * also keeps one SharedPreferences list per kind, naming the files ready to upload. A fileType int
 * picks the kind: 0 for records, 1 for errors, 2 for ANRs. Listing combines the comma-separated
 * names from preferences with a check that each file still exists. After an upload,
 * removeRecordFilesAndClearSp drops the sent names from the list and deletes their files, and
 * saveRecord appends one line to a record file.
 */
package com.tellanix;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tellanix.util.SPUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class FileHelper {

    static final String ERROR_DIR = "error";
    static final String ANR_DIR = "anr";
    static final String RECORD_DIR = "record";
    static final String GAGENT_DIR = "__tellanix";

    /**
     * Preference keys that each hold a comma-separated list of file names ready to upload, one
     * list per fileType.
     */
    static final String CAN_REPORT_FILES = "CAN_REPORT_FILES";
    static final String CAN_REPORT_ANR_FILES = "CAN_REPORT_ANR_FILES";
    static final String CAN_REPORT_ERROR_FILES = "CAN_REPORT_ERROR_FILES";

    /**
     * Each directory getter creates its folder on first use, so callers get back a path they can
     * write into directly.
     */
    private static File getGAgentDir(Context ctx) {
        File gAgentDir = new File(ctx.getFilesDir(), GAGENT_DIR);
        if (!gAgentDir.exists()) {
            gAgentDir.mkdirs();
        }
        return gAgentDir;
    }

    static File getAnrRecordDir(Context ctx) {
        File anrRecordDir = new File(getGAgentDir(ctx), ANR_DIR);
        if (!anrRecordDir.exists()) {
            anrRecordDir.mkdirs();
        }
        return anrRecordDir;
    }

    static File getErrorRecordDir(Context ctx) {
        File errorRecordDir = new File(getGAgentDir(ctx), ERROR_DIR);
        if (!errorRecordDir.exists()) {
            errorRecordDir.mkdirs();
        }
        return errorRecordDir;
    }

    static File getRecordDir(Context ctx) {
        File recordDir = new File(getGAgentDir(ctx), RECORD_DIR);
        if (!recordDir.exists()) {
            recordDir.mkdirs();
        }
        return recordDir;
    }

    /**
     * Rewrites the list as the names that are listed and still on disk, minus the uploaded ones;
     * for example "a,b,c" with b uploaded becomes "a,c". An unknown fileType writes nothing.
     */
    private static void removeFromSp(Context ctx, int fileType, List<String> uploadedFiles) {
        List<String> existedRecords = getCanUploadExistsFile(ctx, fileType);
        existedRecords.removeAll(uploadedFiles);
        SharedPreferences sp = SPUtils.getGAgentSP(ctx);
        SharedPreferences.Editor editor = sp.edit();
        StringBuilder stringBuilder = new StringBuilder("");
        boolean noFirstValue = false;
        for (String record : existedRecords) {
            stringBuilder.append(noFirstValue ? "," : "");
            noFirstValue = true;
            stringBuilder.append(record);
        }
        // 0: records, 1: errors, 2: ANRs
        switch (fileType) {
            case 0:
                editor.putString(FileHelper.CAN_REPORT_FILES, stringBuilder.toString());
                break;
            case 1:
                editor.putString(FileHelper.CAN_REPORT_ERROR_FILES, stringBuilder.toString());
                break;
            case 2:
                editor.putString(FileHelper.CAN_REPORT_ANR_FILES, stringBuilder.toString());
                break;
        }
        // commit writes synchronously, so the list is updated before the files are deleted.
        editor.commit();
    }

    static void removeRealFile(File parentDir, List<String> uploadedFiles) {
        for (String record : uploadedFiles) {
            File file = new File(parentDir, record);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Updates the preference list first, then deletes the uploaded files from the directory that
     * matches fileType.
     */
    static void removeRecordFilesAndClearSp(Context ctx, int fileType, List<String> uploadedFiles) {
        FileHelper.removeFromSp(ctx, fileType, uploadedFiles);
        File parentDir = null;
        switch (fileType) {
            case 0:
                parentDir = FileHelper.getRecordDir(ctx);
                break;
            case 1:
                parentDir = FileHelper.getErrorRecordDir(ctx);
                break;
            case 2:
                parentDir = FileHelper.getAnrRecordDir(ctx);
                break;
        }
        FileHelper.removeRealFile(parentDir, uploadedFiles);
    }

    private static List<String> getExistsFileName(int fileType, List<String> recordsListFromSp, Context ctx) {
        List<String> realCanReportRecordFile = new ArrayList<String>();
        for (String fileName : recordsListFromSp) {
            // Defaults to the record directory, so a fileType other than 0, 1 or 2 is checked
            // there.
            File file = new File(getRecordDir(ctx), fileName);
            switch (fileType) {
                case 0:
                    file = new File(getRecordDir(ctx), fileName);
                    break;
                case 1:
                    file = new File(getErrorRecordDir(ctx), fileName);
                    break;
                case 2:
                    file = new File(getAnrRecordDir(ctx), fileName);
                    break;
            }
            if (file.exists()) {
                realCanReportRecordFile.add(fileName);
            }
        }
        return realCanReportRecordFile;
    }

    static List<String> getCanUploadFileFromSp(Context ctx, int fileType) {
        SharedPreferences sp = SPUtils.getGAgentSP(ctx);

        // The error list is likewise the default for an unknown fileType.
        String s = sp.getString(CAN_REPORT_ERROR_FILES, "");
        switch (fileType) {
            case 0:
                s = sp.getString(CAN_REPORT_FILES, "");
                break;
            case 1:
                s = sp.getString(CAN_REPORT_ERROR_FILES, "");
                break;
            case 2:
                s = sp.getString(CAN_REPORT_ANR_FILES, "");
                break;
        }
        List<String> recordsListFromSp = new ArrayList<String>();
        // Empty pieces are skipped: ",a,,b" yields [a, b], and an empty or missing value yields an
        // empty list.
        if (!TextUtils.isEmpty(s)) {
            String[] split = s.split(",");
            for (String fileName : split) {
                if (!TextUtils.isEmpty(fileName)) {
                    recordsListFromSp.add(fileName);
                }
            }
        }
        return recordsListFromSp;
    }

    /**
     * Returns the listed names whose files still exist. A name whose file is gone is dropped from
     * the result but stays in preferences.
     */
    static List<String> getCanUploadExistsFile(Context ctx, int fileType) {
        List<String> recordsListFromSp = getCanUploadFileFromSp(ctx, fileType);
        return FileHelper.getExistsFileName(fileType, recordsListFromSp, ctx);
    }

    /**
     * Appends one line of the form ",msg" to recordFile, creating the file if absent. An
     * IOException is printed and swallowed, and the writer is closed either way.
     */
    static void saveRecord(String msg, File recordFile) {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(recordFile, true));
            writer.write(',');
            writer.write(msg);
            writer.newLine();
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
