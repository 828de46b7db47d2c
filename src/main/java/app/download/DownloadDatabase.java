/*
 * Stores one row of download state per URL in a SQLite table, behind a lazily built singleton that
 * takes its context from SdkManager on first use. saveTask writes a whole row, and the update
 * methods each change a few columns of an existing row; every write stamps last_modified, which
 * deleteOlderThan uses to prune old rows. Lookups go through readTask, which falls back to
 * defaults for any column the cursor lacks. Every database method is synchronized on the single
 * instance, so calls from different threads run one at a time. A static helper that digests the
 * app's signing certificates also lives here and does not use the table.
 */
package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import app.account.SdkManager;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class DownloadDatabase extends SQLiteOpenHelper {
    /**
     * Set once by getInstance; the synchronized static method keeps two threads from building two
     * helpers.
     */
    private static DownloadDatabase instance;

    /**
     * In-memory copy of one download_task row; last_modified is not read back into it.
     */
    public static class TaskRecord {
        public String url;
        public String path;
        public int status;
        public long downloaded;
        public long total;
        public String etag;
        public long downloadId;
    }

    private DownloadDatabase(Context context) {
        // Schema version 3; raising it needs a matching step in onUpgrade, or existing databases
        // keep the old columns.
        super(context, "bamboo_download.db", null, 3);
    }

    /**
     * The first call fixes the context taken from SdkManager; later calls return the same helper
     * whatever the context is by then.
     */
    public static synchronized DownloadDatabase getInstance() {
        if (instance == null) {
            instance = new DownloadDatabase(SdkManager.getInstance().getContext());
        }
        return instance;
    }

    /**
     * The SHA-256 digests (lower-case hex) of the app's signing certificates, the values that
     * SensitiveDataMasker masks into the "apk_sign" property.
     */
    public static List<String> getAccounts(Context context) throws Exception {
        // One entry per signer, in the order the platform reports them.
        List<String> digests = new ArrayList<>();
        Signature[] signatures = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo.getApkContentsSigners();
        for (Signature signature : signatures) {
            StringBuilder hex = new StringBuilder();
            // A new MessageDigest per signer keeps one certificate's bytes out of the next digest;
            // each byte becomes two hex characters, e.g. 0x0a gives "0a", so a 32-byte digest
            // gives 64 characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())) {
                hex.append(String.format("%02x", b));
            }
            digests.add(hex.toString());
        }
        return digests;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs get the full version-3 schema here, so onUpgrade only runs for databases
        // created by older versions.
        db.execSQL("CREATE TABLE download_task (url TEXT PRIMARY KEY, path TEXT, "
                + "status INTEGER, downloaded INTEGER, total INTEGER, etag TEXT, "
                + "last_modified INTEGER, download_id INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The checks are cumulative, so a version-1 database gets both columns; an ALTER that
        // throws, such as on a column that already exists, is ignored and the upgrade goes on.
        if (oldVersion < 2) {
            try {
                db.execSQL("ALTER TABLE download_task ADD COLUMN last_modified INTEGER DEFAULT 0");
            } catch (Exception ignored) {
            }
        }
        if (oldVersion < 3) {
            try {
                db.execSQL("ALTER TABLE download_task ADD COLUMN download_id INTEGER DEFAULT 0");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * url is the primary key, so there is at most one match; null means no row.
     */
    public synchronized TaskRecord findByUrl(String url) {
        Cursor cursor = getReadableDatabase().query("download_task", null, "url=?",
                new String[]{url}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            TaskRecord task = readTask(cursor);
            cursor.close();
            return task;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * download_id is not unique and defaults to 0, so several rows may match; only the first row
     * the cursor returns is used.
     */
    public synchronized TaskRecord findByDownloadId(long downloadId) {
        Cursor cursor = getReadableDatabase().query("download_task", null, "download_id=?",
                new String[]{String.valueOf(downloadId)}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            TaskRecord task = readTask(cursor);
            cursor.close();
            return task;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * replace deletes any row with the same url and inserts a new one, so when etag is null the
     * stored etag becomes NULL rather than keeping its old value.
     */
    public synchronized void saveTask(String url, String path, int status,
                                       long downloaded, long total, String etag,
                                       long downloadId) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("path", path);
        values.put("status", Integer.valueOf(status));
        values.put("downloaded", Long.valueOf(downloaded));
        values.put("total", Long.valueOf(total));
        if (etag != null) {
            values.put("etag", etag);
        }
        // This timestamp is what deleteOlderThan compares against.
        values.put("last_modified", Long.valueOf(System.currentTimeMillis()));
        values.put("download_id", Long.valueOf(downloadId));
        database.replace("download_task", null, values);
    }

    /**
     * Changes nothing and inserts nothing when no row has this url.
     */
    public synchronized void updateStatus(String url, int status) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", Integer.valueOf(status));
        values.put("last_modified", Long.valueOf(System.currentTimeMillis()));
        database.update("download_task", values, "url=?", new String[]{url});
    }

    public synchronized void updateProgress(String url, long downloaded, long total) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("downloaded", Long.valueOf(downloaded));
        values.put("total", Long.valueOf(total));
        values.put("last_modified", Long.valueOf(System.currentTimeMillis()));
        database.update("download_task", values, "url=?", new String[]{url});
    }

    /**
     * Like updateStatus, this only touches an existing row and also refreshes last_modified.
     */
    public synchronized void updateDownloadId(String url, long downloadId) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("download_id", Long.valueOf(downloadId));
        values.put("last_modified", Long.valueOf(System.currentTimeMillis()));
        database.update("download_task", values, "url=?", new String[]{url});
    }

    /**
     * Example: with milliseconds = 86,400,000, any row whose last write was more than a day ago is
     * removed; rows still at the ALTER default of 0 fall below any threshold greater than 0.
     */
    public synchronized void deleteOlderThan(long milliseconds) {
        long threshold = System.currentTimeMillis() - milliseconds;
        getWritableDatabase().delete("download_task", "last_modified < ?",
                new String[]{String.valueOf(threshold)});
    }

    public synchronized void deleteTask(String url) {
        getWritableDatabase().delete("download_task", "url=?", new String[]{url});
    }

    /**
     * Columns are looked up by name, so a cursor without a column yields the default instead of
     * throwing.
     */
    private TaskRecord readTask(Cursor cursor) {
        TaskRecord task = new TaskRecord();
        task.url = readString(cursor, "url", null);
        task.path = readString(cursor, "path", null);
        task.status = readInt(cursor, "status", 0);
        task.downloaded = readLong(cursor, "downloaded", 0L);
        task.total = readLong(cursor, "total", 0L);
        task.etag = readString(cursor, "etag", null);
        task.downloadId = readLong(cursor, "download_id", 0L);
        return task;
    }

    /**
     * getColumnIndex returns -1 for an absent column, which selects the fallback.
     */
    private static int readInt(Cursor cursor, String column, int fallback) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 ? cursor.getInt(index) : fallback;
    }

    private static long readLong(Cursor cursor, String column, long fallback) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 ? cursor.getLong(index) : fallback;
    }

    private static String readString(Cursor cursor, String column, String fallback) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 ? cursor.getString(index) : fallback;
    }
}
