/*
 * In-memory cache of report entries, mirrored to a file named "CommonLog" in the app cache
 * directory with one JSON entry per line. It registers itself with SdkManager as a BackKeyListener
 * and uses two activity callbacks. On resume it merges the file into memory, and on
 * save-instance-state it writes memory back to the file. ErrorReporter adds entries before each
 * upload and removes them on success, and each removal rewrites the file. LogEntry.equals keeps
 * duplicates out, so an entry read twice is stored once.
 */
package app.crashlog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.account.BackKeyListener;
import app.account.SdkManager;

import upload.LogUploader;
import http.ResponseCallback;

import log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class LogStorage extends BackKeyListener {

    public LogStorage() {
        SdkManager.getInstance().registerListener(this);
    }

    private final ArrayList<LogEntry> entries = new ArrayList<>();

    /**
     * Creates the file when missing; a creation failure is only logged and the File is still
     * returned, so reading or writing then ends in the logged IOException paths.
     */
    private File getLogFile() {
        Context context = SdkManager.getInstance().getContext();
        File externalCacheDir = context.getCacheDir();
        File file = new File(externalCacheDir.getAbsolutePath(), "CommonLog");
        try {
            if (!file.exists()) {
                boolean newFile = file.createNewFile();
            }
        } catch (IOException e) {
            Logger.logUnhandled(e);
        }
        return file;
    }

    /**
     * 界面恢复时从磁盘加载缓存日志{@link #loadFromDisk()}
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // Merges rather than replaces, so entries added in this session are kept beside those from
        // the file.
        loadFromDisk();
        Logger.info("LoggerStorage", "本地缓存日志数量：" + entries.size());
    }

    private void logState(String gate, ArrayList<LogEntry> items) {
    }

    private void loadFromDisk() {
        logState("文件读取之前", entries);
        File logFile = getLogFile();
        BufferedReader br = null;
        try {
            FileReader fr = new FileReader(logFile);
            br = new BufferedReader(fr);
            String line;
            while ((line = br.readLine()) != null) {
                LogEntry entry = LogEntry.fromJson(line);
                // Matching uses time and random; fromJson gives a non-null entry for each line, so
                // an unparseable line still adds an entry with default fields.
                if (!entries.contains(entry)) {
                    entries.add(entry);
                }
            }
            logState("文件读取之后", entries);
        } catch (IOException e) {
            Logger.logUnhandled(e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Logger.logUnhandled(e);
                }
            }
        }
    }

    public synchronized void removeEntry(LogEntry entry) {
        entries.remove(entry);
        logState("删除日志", entries);
        // Rewrites the file after each removal so an uploaded entry is not reloaded on the next
        // resume.
        saveToDisk();
    }

    public synchronized void uploadCachedLogs() {
        logState("上报缓存日志", entries);
        for (LogEntry entry : entries) {
            // Each entry gets its own callback that removes it on success; a failed upload leaves
            // it cached.
            LogUploader.upload(entry, new LogUploadCallback(entry));
        }
    }

    public synchronized void addEntry(LogEntry entry) {
        if (!entries.contains(entry)) {
            entries.add(entry);
        }
        logState("保存日志", entries);
    }

    public void saveToDisk() {
        logState("需要保存到磁盘的日志", entries);
        File logFile = getLogFile();
        String fileText;
        // With no entries the file is overwritten empty; two entries give two JSON lines, each
        // ending in "\n".
        if (entries.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (LogEntry item : entries) {
                builder.append(item.toJson()).append("\n");
            }
            fileText = builder.toString();
        } else {
            fileText = "";
        }

        FileOutputStream fopt = null;
        try {
            fopt = new FileOutputStream(logFile);
            // Encodes with the platform default charset, the same one FileReader uses in
            // loadFromDisk.
            byte[] buffer = fileText.getBytes();
            fopt.write(buffer, 0, buffer.length);
            fopt.flush();
        } catch (IOException e) {
            Logger.logUnhandled(e);
        } finally {
            if (fopt != null) {
                try {
                    fopt.close();
                } catch (IOException e) {
                    Logger.logUnhandled(e);
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Writes the cache when the activity saves its state, so entries added since the last
        // write reach the file.
        saveToDisk();
    }

    /**
     * Inner class, so onSuccess calls removeEntry on the storage that created it.
     */
    public class LogUploadCallback implements ResponseCallback {

        private LogEntry entry;

        public LogUploadCallback(LogEntry entry) {
            this.entry = entry;
        }

        @Override
        public void onSuccess(String response) {
            removeEntry(entry);
        }

        @Override
        public void onFail(int errCode, String errMsg) {
        }
    }

}
