/*
 * Maps a DownloadPart to its seven "download_parts" columns and back. All seven are longs, read
 * back in the constructor's order: id, partId, chunkStart, chunkPos, chunkSize, nextChunkOff,
 * downloaded. fromCursor consumes and closes the cursor it is given.
 */
package valnonix.apps.vd.database.cache.storage;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.vd.dm.model.DownloadPart;

/**
 * Converts between DownloadPart and rows of the "download_parts" table.
 */
public class DownloadPartMapper {

	/**
	 * The row holds both keys, the download id and partId, beside the five chunk values.
	 */
	public static ContentValues toValues(DownloadPart part) {
		ContentValues values = new ContentValues(7);
		values.put("id", part.getId());
		values.put("partId", part.getPartId());
		values.put("chunkStart", part.getChunkStart());
		values.put("chunkPos", part.getChunkPos());
		values.put("chunkSize", part.getChunkSize());
		values.put("nextChunkOff", part.getNextChunkOff());
		values.put("downloaded", part.getDownloaded());
		return values;
	}

	/**
	 * Reads every row, then closes the cursor.
	 */
	public static List<DownloadPart> fromCursor(Cursor cursor) {
		List<DownloadPart> parts = new ArrayList<DownloadPart>(cursor.getCount());
		try {
			while (cursor.moveToNext()) {
				// The arguments follow the constructor's order, so swapping two of these getLong
				// lines would silently exchange two fields.
				parts.add(new DownloadPart(
						cursor.getLong(cursor.getColumnIndexOrThrow("id")),
						cursor.getLong(cursor.getColumnIndexOrThrow("partId")),
						cursor.getLong(cursor.getColumnIndexOrThrow("chunkStart")),
						cursor.getLong(cursor.getColumnIndexOrThrow("chunkPos")),
						cursor.getLong(cursor.getColumnIndexOrThrow("chunkSize")),
						cursor.getLong(cursor.getColumnIndexOrThrow("nextChunkOff")),
						cursor.getLong(cursor.getColumnIndexOrThrow("downloaded"))));
			}
		} finally {
			// Closed in finally, so the cursor is released even if a column is missing.
			cursor.close();
		}
		return parts;
	}
}
