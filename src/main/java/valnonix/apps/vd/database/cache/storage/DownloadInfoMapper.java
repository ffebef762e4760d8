/*
 * Maps a DownloadInfo to its "download" row and back. lastModified is neither written nor read, so
 * a download rebuilt by fromCursor has lastModified 0. fromCursor walks the whole cursor and
 * closes it, so one call consumes the query.
 */
package valnonix.apps.vd.database.cache.storage;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.vd.dm.model.DownloadInfo;

/**
 * Converts between DownloadInfo and rows of the "download" table.
 */
public class DownloadInfoMapper {

	/**
	 * The id is written as stored in the object, so it is -1 if it has not been allocated yet.
	 */
	public static ContentValues toValues(DownloadInfo download) {
		ContentValues values = new ContentValues(7);
		values.put("id", download.getId());
		values.put("path", download.getPath());
		values.put("url", download.getUrl());
		values.put("downloaded", download.getDownloaded());
		values.put("size", download.getSize());
		values.put("status", download.getStatus());
		values.put("errorCode", download.getErrorCode());
		return values;
	}

	/**
	 * Reads every row, then closes the cursor.
	 */
	public static List<DownloadInfo> fromCursor(Cursor cursor) {
		List<DownloadInfo> downloads = new ArrayList<DownloadInfo>(cursor.getCount());
		try {
			while (cursor.moveToNext()) {
				// The constructor takes only url and path, so the id stays -1 until setId on the
				// next line gives it the stored value.
				DownloadInfo download = new DownloadInfo(
						cursor.getString(cursor.getColumnIndexOrThrow("url")),
						cursor.getString(cursor.getColumnIndexOrThrow("path")));
				download.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
				download.setDownloaded(cursor.getLong(cursor.getColumnIndexOrThrow("downloaded")));
				download.setSize(cursor.getLong(cursor.getColumnIndexOrThrow("size")));
				// Status and error code are set together, so the pair read from the row stays
				// matched.
				download.setStatusAndError(
						cursor.getInt(cursor.getColumnIndexOrThrow("status")),
						cursor.getInt(cursor.getColumnIndexOrThrow("errorCode")));
				downloads.add(download);
			}
		} finally {
			cursor.close();
		}
		return downloads;
	}
}
