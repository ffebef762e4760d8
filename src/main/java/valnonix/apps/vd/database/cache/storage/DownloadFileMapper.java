/*
 * Maps a DownloadFile to the eight columns of its "download_files" row and back. toValues builds
 * the kind of ContentValues that InsertOperation and UpdateOperation take, and fromCursor rebuilds
 * objects from a query. Both methods name the same columns, so a renamed column has to change in
 * both.
 */
package valnonix.apps.vd.database.cache.storage;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.vd.dm.model.DownloadFile;

/**
 * Converts between DownloadFile and rows of the "download_files" table.
 */
public class DownloadFileMapper {

	public static ContentValues toValues(DownloadFile file) {
		ContentValues values = new ContentValues(8);
		values.put("id", file.getId());
		values.put("fileId", file.getFileId());
		values.put("url", file.getUrl());
		values.put("path", file.getPath());
		values.put("downloaded", file.getDownloaded());
		values.put("size", file.getSize());
		// ContentValues stores the two booleans as the integers 1 and 0, and fromCursor turns them
		// back with getInt != 0.
		values.put("resumeAllowed", file.isResumeAllowed());
		values.put("isDownloadFinished", file.isFinished());
		return values;
	}

	/**
	 * Reads every row, then closes the cursor.
	 */
	public static List<DownloadFile> fromCursor(Cursor cursor) {
		// getColumnIndexOrThrow throws when a column is missing rather than reading the wrong
		// index.
		List<DownloadFile> files = new ArrayList<DownloadFile>(cursor.getCount());
		try {
			while (cursor.moveToNext()) {
				files.add(new DownloadFile(
						cursor.getLong(cursor.getColumnIndexOrThrow("id")),
						cursor.getLong(cursor.getColumnIndexOrThrow("fileId")),
						cursor.getString(cursor.getColumnIndexOrThrow("url")),
						cursor.getString(cursor.getColumnIndexOrThrow("path")),
						cursor.getLong(cursor.getColumnIndexOrThrow("downloaded")),
						cursor.getLong(cursor.getColumnIndexOrThrow("size")),
						cursor.getInt(cursor.getColumnIndexOrThrow("resumeAllowed")) != 0,
						cursor.getInt(cursor.getColumnIndexOrThrow("isDownloadFinished")) != 0));
			}
		} finally {
			// The cursor is closed in finally, so it is released even when a column lookup throws,
			// and the caller must not use it afterwards.
			cursor.close();
		}
		return files;
	}
}
