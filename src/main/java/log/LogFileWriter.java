/*
 * Appends each log entry as one JSON object per line to logFile, creating logDir first, then trims
 * the file once it grows past 2 MiB. write and clearLogs are synchronized on the instance, and
 * trimFile runs inside write, so a trim never overlaps an append through the same writer. Failures
 * while writing or trimming are swallowed, so a log call never throws to its caller.
 */
package log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;

import org.json.JSONObject;

class LogFileWriter {
    private static final int MAX_SIZE = 2 * 1024 * 1024;

    private File logDir;

    private File logFile;


    synchronized void write(int level, Logger.LogTag tag, String message, Throwable throwable) {
        try {
            ensureDir();
            JSONObject json = new JSONObject();
            json.put("time", System.currentTimeMillis());
            json.put("level", level);
            json.put("levelName", Logger.levelName(level));
            json.put("logicTag", tag.getPlainTag());
            json.put("logcatTag", tag.getLogcatTag());
            json.put("module", tag.getModule());
            json.put("file", tag.getFile());
            json.put("thread", Thread.currentThread().getName());
            json.put("message", message == null ? "" : message);
            json.put("throwable", Logger.getStackTraceText(throwable));
            // Opened in append mode so earlier lines are kept. The writer is closed in the finally
            // block before trimFile reads the file length, so that length includes the new line.
            BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));
            try {
                writer.write(json.toString());
                writer.newLine();
            } finally {
                writer.close();
            }
            trimFile();
        } catch (Exception ignored) {
        }
    }

    synchronized void clearLogs() {
        if (!logDir.exists()) return;
        File[] files = logDir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file != null && file.isFile()) {
                file.delete();
            }
        }
    }

    private void ensureDir() {
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
    }

    private void trimFile() {
        // Runs only when the file exceeds MAX_SIZE (2,097,152 bytes). The whole file is read into
        // memory and rewritten with only its tail.
        if (!logFile.exists() || logFile.length() <= MAX_SIZE) return;
        try {
            FileInputStream in = new FileInputStream(logFile);
            int size;
            byte[] data;
            try {
                long length = logFile.length();
                // A file longer than Integer.MAX_VALUE cannot fit in one byte array, so every file
                // in the directory is deleted instead of being trimmed.
                if (length > Integer.MAX_VALUE) {
                    clearLogs();
                    return;
                }
                size = (int) length;
                data = new byte[size];
                int offset = 0;
                // A single read may return fewer bytes than asked, so the loop continues until the
                // array is full or end of file is reached.
                while (offset < size) {
                    int read = in.read(data, offset, size - offset);
                    if (read < 0) break;
                    offset += read;
                }
            } finally {
                in.close();
            }
            // Keep the newest three quarters, starting at a line boundary.
            int keep = Math.max(0, size - (MAX_SIZE * 3 / 4));
            // For example, at 2,200,000 bytes keep starts at 2,200,000 − 1,572,864 = 627,136 and
            // then moves just past the next newline, leaving about 1.5 MiB of whole lines. If no
            // newline follows, keep reaches size and the file is emptied.
            while (keep < size && data[keep] != '\n') {
                keep++;
            }
            if (keep < size) keep++;
            // The false flag truncates the file, so only the kept tail remains.
            FileOutputStream out = new FileOutputStream(logFile, false);
            try {
                out.write(data, keep, size - keep);
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception ignored) {
        }
    }
}
