package com.tellanix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.tellanix.util.GLog;
import com.tellanix.util.SPUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Writes each record as one JSON object into a record file listed in SharedPreferences, and
 * reports the listed files once enough records wait or the report interval has passed. Record
 * types: 1 app, 2 misc, 3 device, 4 error; the others are RealAgent's.
 */
class RecordSaver {

    /**
     * One saver per process, so every caller shares the current file, the counters and the upload
     * flag.
     */
    private static RecordSaver instance;

    private final Context ctx;
    private String currentRecordFile;
    private int waitingRecords;
    private long lastReportTime;
    private boolean uploading;

    private RecordSaver(Context ctx) {
        this.ctx = ctx;
        // The interval is counted from when the saver is made, not from the last report of an
        // earlier run.
        this.lastReportTime = System.currentTimeMillis();
        // Records already waiting on disk are counted, so after a restart the size limit can be
        // reached at the first save. An unreadable file is not counted but stays listed.
        for (String fileName : FileHelper.getCanUploadExistsFile(ctx, 0)) {
            try {
                waitingRecords += countRecords(readText(new File(FileHelper.getRecordDir(ctx), fileName)));
            } catch (IOException e) {
                GLog.e(TellaNixConfig.TAG, "record file unreadable: " + fileName);
            }
        }
    }

    /**
     * Synchronized so that racing first calls cannot make two savers writing to different current
     * files.
     */
    static synchronized RecordSaver getInstance(Context ctx) {
        if (instance == null) {
            // The application context is kept so the singleton holds no Activity.
            instance = new RecordSaver(ctx.getApplicationContext());
        }
        return instance;
    }

    void saveAppInfo(long time) {
        // If the package info cannot be read, the record is still saved, just without those
        // fields.
        JSONObject record = newRecord(1, "appInfo", time, null);
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            record.put("packageName", info.packageName);
            record.put("versionName", info.versionName);
            record.put("versionCode", info.versionCode);
        } catch (Exception e) {
            GLog.e(TellaNixConfig.TAG, "app info unavailable: " + e.getMessage());
        }
        saveRecord(record);
    }

    void saveMiscInfo(long time) {
        JSONObject record = newRecord(2, "miscInfo", time, null);
        put(record, "sdkVersion", TellaNixConfig.rsdk_version);
        put(record, "rappId", TellaNixConfig.RAPP_ID);
        put(record, "gappId", TellaNixConfig.GAPP_ID);
        saveRecord(record);
    }

    void saveDeviceInfo(long time) {
        JSONObject record = newRecord(3, "deviceInfo", time, null);
        put(record, "model", Build.MODEL);
        put(record, "manufacturer", Build.MANUFACTURER);
        put(record, "osVersion", Build.VERSION.RELEASE);
        put(record, "sdkInt", String.valueOf(Build.VERSION.SDK_INT));
        saveRecord(record);
    }

    void save(int type, String name, long time, String tag) {
        saveRecord(newRecord(type, name, time, tag));
    }

    void save(int type, String name, long time, String tag, long duration) {
        JSONObject record = newRecord(type, name, time, tag);
        put(record, "duration", duration);
        saveRecord(record);
    }

    void save(int type, String name, long time, String tag, Map<String, String> data) {
        JSONObject record = newRecord(type, name, time, tag);
        putData(record, data);
        saveRecord(record);
    }

    void save(int type, String name, long time, String tag, long duration, Map<String, String> data) {
        JSONObject record = newRecord(type, name, time, tag);
        put(record, "duration", duration);
        putData(record, data);
        saveRecord(record);
    }

    void saveError(Throwable error, long time) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        // The full printed trace, causes included, is stored as the error text.
        saveError(trace.toString(), time);
    }

    /**
     * Each error gets its own file in the error directory and asks for a report at once, without
     * the size or interval limit.
     */
    void saveError(String desc, long time) {
        JSONObject record = newRecord(4, "error", time, null);
        put(record, "error", desc);
        synchronized (this) {
            // nanoTime keeps names apart for errors in the same millisecond.
            String fileName = "error_" + time + "_" + System.nanoTime();
            FileHelper.saveRecord(record.toString(), new File(FileHelper.getErrorRecordDir(ctx), fileName));
            addToSp(FileHelper.CAN_REPORT_ERROR_FILES, fileName);
        }
        // Sent as type 1 to the error URL with the package name appended.
        reportAsync(1, TellaNixConfig.UPLOAD_ERROR_URL_PREFIX + ctx.getPackageName());
    }

    private JSONObject newRecord(int type, String name, long time, String tag) {
        JSONObject record = new JSONObject();
        put(record, "type", type);
        put(record, "name", name);
        put(record, "time", time);
        // On Android, putting a null value removes the key, so a null tag leaves no "tag" entry.
        put(record, "tag", tag);
        return record;
    }

    private void putData(JSONObject record, Map<String, String> data) {
        if (data != null) {
            put(record, "data", new JSONObject(data));
        }
    }

    /**
     * A rejected value drops only that key; the record is still saved.
     */
    private void put(JSONObject record, String key, Object value) {
        try {
            record.put(key, value);
        } catch (JSONException e) {
            GLog.e(TellaNixConfig.TAG, "record value dropped: " + key);
        }
    }

    private void saveRecord(JSONObject record) {
        boolean due;
        // The lock covers the file choice, the write, the count and the due check, so concurrent
        // saves cannot split a file that is being reported or both trigger on one record.
        synchronized (this) {
            if (currentRecordFile == null) {
                currentRecordFile = "record_" + System.currentTimeMillis() + "_" + System.nanoTime();
                // The name is listed before the first write, so a record on disk is never left out
                // of the list.
                addToSp(FileHelper.CAN_REPORT_FILES, currentRecordFile);
            }
            FileHelper.saveRecord(record.toString(), new File(FileHelper.getRecordDir(ctx), currentRecordFile));
            waitingRecords++;
            // Example: with a limit of 50, the 50th waiting record makes the report due.
            due = waitingRecords >= TellaNixConfig.getMaxReportSize()
                    || System.currentTimeMillis() - lastReportTime >= TellaNixConfig.MAX_REPORT_INTERVAL;
            if (due) {
                // Later records go to a new file, so the files being sent are complete.
                currentRecordFile = null;
            }
        }
        if (due) {
            // Started outside the lock so the save does not wait on thread start.
            reportAsync(0, TellaNixConfig.UPLOAD_URL);
        }
    }

    private void addToSp(String key, String fileName) {
        SharedPreferences sp = SPUtils.getGAgentSP(ctx);
        String list = sp.getString(key, "");
        // Comma-separated names; record_ and error_ names hold only digits after the prefix, so no
        // name contains a comma. commit writes to disk before returning.
        sp.edit().putString(key, list.length() == 0 ? fileName : list + "," + fileName).commit();
    }

    /**
     * Sends the listed files of that type off the calling thread; they are removed only after the
     * server accepted them.
     */
    private void reportAsync(final int fileType, final String url) {
        synchronized (this) {
            // One upload at a time for both types: a trigger during an upload is dropped, and its
            // files stay listed for the next one.
            if (uploading) {
                return;
            }
            uploading = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    report(fileType, url);
                } finally {
                    synchronized (RecordSaver.this) {
                        uploading = false;
                    }
                }
            }
        }, TellaNixConfig.TAG).start();
    }

    private void report(int fileType, String url) {
        List<String> files;
        synchronized (this) {
            files = FileHelper.getCanUploadExistsFile(ctx, fileType);
            // The current file is still being appended to, so it waits for a later report.
            if (currentRecordFile != null) {
                files.remove(currentRecordFile);
            }
        }
        // Nothing is sent and lastReportTime is unchanged, so the next save is still due by time.
        if (files.isEmpty()) {
            return;
        }
        File dir = fileType == 0 ? FileHelper.getRecordDir(ctx) : FileHelper.getErrorRecordDir(ctx);
        StringBuilder body = new StringBuilder();
        int count = 0;
        try {
            for (String fileName : files) {
                File file = new File(dir, fileName);
                String text = readText(file);
                body.append(text);
                count += countRecords(text);
            }
            // Every record starts with a comma; the first one is dropped to make a JSON array.
            String batch = "[" + body.toString().replaceFirst("^,", "") + "]";
            // On refusal or failure the files and counters stay as they were, and the next trigger
            // sends them again.
            if (!post(url, batch)) {
                GLog.e(TellaNixConfig.TAG, "report refused, records kept: " + url);
                return;
            }
        } catch (IOException e) {
            GLog.e(TellaNixConfig.TAG, "report failed, records kept: " + e.getMessage());
            return;
        }
        synchronized (this) {
            // Only the names that were sent are removed; files listed during the upload stay.
            FileHelper.removeRecordFilesAndClearSp(ctx, fileType, files);
            if (fileType == 0) {
                // Only type 0 reports lower the count and restart the interval; the count never
                // goes below 0.
                waitingRecords = Math.max(0, waitingRecords - count);
                lastReportTime = System.currentTimeMillis();
            }
        }
        GLog.d(TellaNixConfig.TAG, "reported " + count + " records to " + url);
    }

    private boolean post(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // 10 s each to connect and to read, so one attempt can keep the upload flag set for about
        // 20 s or more.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        OutputStream os = conn.getOutputStream();
        os.write(body.getBytes("UTF-8"));
        // The body is written and closed before the response code is read.
        os.close();
        int code = conn.getResponseCode();
        conn.disconnect();
        // Only a 2xx answer counts as accepted.
        return code >= 200 && code < 300;
    }

    private static String readText(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int count; (count = is.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            // Decoded as UTF-8, the same encoding post sends.
            return bytes.toString("UTF-8");
        } finally {
            is.close();
        }
    }

    /**
     * One record a line.
     */
    private static int countRecords(String text) {
        int count = 0;
        // JSONObject.toString() writes no line breaks, so each record is one line.
        for (String line : text.split("\n")) {
            if (line.startsWith(",")) {
                count++;
            }
        }
        return count;
    }
}
