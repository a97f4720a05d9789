package com.daltavia.mobile.qqdownload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps download tasks across restarts in table download_files.
 */
final class DownloadDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "download_files";
    final SQLiteDatabase db;

    DownloadDatabase(Context context) {
        super(context, "downloads.db", null, 1);
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (task_id INTEGER PRIMARY KEY, file_type INTEGER, url TEXT,"
                + " file_path TEXT, file_name TEXT, md5 TEXT, total_size INTEGER, status TEXT, progress INTEGER,"
                + " result_code INTEGER, downloader_type TEXT, retry_count INTEGER, use_temp_file INTEGER,"
                + " last_update_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    static ContentValues toContentValues(DownloadTask task) {
        ContentValues values = new ContentValues();
        values.put("task_id", task.taskId);
        values.put("file_type", task.fileType.getValue());
        values.put("url", task.url);
        values.put("file_path", task.filePath);
        values.put("file_name", task.fileName);
        values.put("md5", task.md5);
        values.put("total_size", task.totalSize);
        values.put("status", task.status.name());
        values.put("progress", task.progress);
        values.put("result_code", task.resultCode);
        values.put("downloader_type", task.downloaderType.name());
        values.put("retry_count", task.retryCount);
        values.put("use_temp_file", task.useTempFile ? 1 : 0);
        values.put("last_update_time", task.lastUpdateTime);
        return values;
    }

    List<DownloadTask> queryAllTasks() {
        return query(null, null);
    }

    DownloadTask queryTask(int taskId) {
        List<DownloadTask> tasks = query("task_id = ?", new String[]{String.valueOf(taskId)});
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    void updateTask(DownloadTask task) {
        db.update(TABLE, toContentValues(task), "task_id = ?", new String[]{String.valueOf(task.taskId)});
    }

    void deleteTask(int taskId) {
        db.delete(TABLE, "task_id = ?", new String[]{String.valueOf(taskId)});
    }

    private List<DownloadTask> query(String selection, String[] args) {
        List<DownloadTask> tasks = new ArrayList<DownloadTask>();
        Cursor cursor = db.query(TABLE, null, selection, args, null, null, null);
        try {
            while (cursor.moveToNext()) {
                FileType fileType = FileType.fromValue(cursor.getInt(cursor.getColumnIndex("file_type")));
                DownloadTask task;
                try {
                    task = fileType.getDownloadFileClass().newInstance();
                } catch (Exception e) {
                    task = new DownloadTask();
                }
                task.fileType = fileType;
                task.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                task.taskId = cursor.getInt(cursor.getColumnIndex("task_id"));
                task.filePath = cursor.getString(cursor.getColumnIndex("file_path"));
                task.fileName = cursor.getString(cursor.getColumnIndex("file_name"));
                task.md5 = cursor.getString(cursor.getColumnIndex("md5"));
                task.totalSize = cursor.getLong(cursor.getColumnIndex("total_size"));
                task.status = DownloadStatus.valueOf(cursor.getString(cursor.getColumnIndex("status")));
                task.progress = cursor.getInt(cursor.getColumnIndex("progress"));
                task.resultCode = cursor.getInt(cursor.getColumnIndex("result_code"));
                task.downloaderType = DownloaderType.valueOf(cursor.getString(cursor.getColumnIndex("downloader_type")));
                task.retryCount = cursor.getInt(cursor.getColumnIndex("retry_count"));
                task.useTempFile = cursor.getInt(cursor.getColumnIndex("use_temp_file")) != 0;
                task.lastUpdateTime = cursor.getLong(cursor.getColumnIndex("last_update_time"));
                tasks.add(task);
            }
        } finally {
            cursor.close();
        }
        return tasks;
    }
}
