/*
 * Keeps the download_parts rows, keyed by download id plus partId, in a DownloadPartSet and
 * mirrors changes to SQLite through the DatabaseQueue. The constructor loads every row and then
 * removes rows whose download id has no entry in DownloadCache, so that cache must exist first.
 * Updates replace the matching entry in the set with the caller's object and queue a write of the
 * chunk and progress columns.
 */
package valnonix.apps.vd.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valnonix.apps.vd.dm.model.DownloadInfo;
import valnonix.apps.vd.dm.model.DownloadPart;
import valnonix.apps.vd.database.cache.collection.DownloadPartSet;
import valnonix.apps.vd.database.cache.storage.DatabaseQueue;
import valnonix.apps.vd.database.cache.storage.DownloadPartMapper;
import valnonix.apps.vd.database.cache.storage.operation.DeleteOperation;
import valnonix.apps.vd.database.cache.storage.operation.InsertOperation;
import valnonix.apps.vd.database.cache.storage.operation.UpdateOperation;

public class DownloadPartCache {
	/**
	 * Resolved by the field initializer, before the constructor body, because removeOrphans reads
	 * it.
	 */
	private DownloadCache downloadCache = DownloadCaches.downloadCache();

	private DownloadPartSet parts;
	private DatabaseQueue queue;

	DownloadPartCache() {
		parts = new DownloadPartSet();
		queue = DatabaseQueue.getInstance();

		loadAll();
		removeOrphans();
	}

	public synchronized boolean isFull() {
		// More than 50 pending operations on the queue returned by DatabaseQueue.getInstance()
		// counts as full, whatever code queued them.
		return queue.size() > 50;
	}

	public synchronized void addPart(DownloadPart part) {
		// A part already in the set is neither replaced nor queued again.
		if (!parts.contains(part)) {
			parts.add(part);

			queue.enqueue(new InsertOperation(
					"download_parts",
					DownloadPartMapper.toValues(part)));
		}
	}

	public synchronized void updatePart(DownloadPart part) {
		if (parts.contains(part)) {
			// Remove then add, so the set holds the caller's object before the update is queued.
			parts.remove(part);
			parts.add(part);
			queue.enqueue(new UpdatePartOperation(part));
		}
	}

	public synchronized boolean containsId(long id) {
		return parts.containsId(id);
	}

	public synchronized List<DownloadPart> getAll() {
		return parts.getAll();
	}

	public synchronized List<DownloadPart> getByDownloadId(long downloadId) {
		return parts.getByDownloadId(downloadId);
	}

	public synchronized void remove(long downloadId) {
		// Clears every part of the download in memory, then queues one delete of all rows with
		// that id.
		parts.removeById(downloadId);
		queue.enqueue(new DeleteOperation("download_parts", "id", downloadId));
	}

	private static List<DownloadPart> queryAll() {
		DatabaseProvider provider = DatabaseProvider.getInstance();
		SQLiteDatabase db = provider.getReadableDatabase();
		Cursor cursor = db.query("download_parts", null, null, null, null, null, null);
		return DownloadPartMapper.fromCursor(cursor);
	}

	private void loadAll() {
		List<DownloadPart> parts = queryAll();
		for (DownloadPart part : parts) {
			this.parts.add(part);
		}
	}

	private void removeOrphans() {
		List<DownloadPart> downloadParts = getAll();
		List<DownloadInfo> downloads = downloadCache.getAll();

		// A set, so a download id shared by several orphan parts is deleted once.
		Set<Long> orphanIds = new HashSet<Long>(downloadParts.size());

		// find orphan ids
		for (DownloadPart part : downloadParts) {
			// A part is orphaned when its id equals no download id in the snapshot above.
			if (findDownloadInfo(downloads, part) == null) {
				orphanIds.add(part.getId());
			}
		}

		// delete orphans
		for (long id : orphanIds) {
			remove(id);
		}
	}

	private DownloadInfo findDownloadInfo(List<DownloadInfo> downloads, DownloadPart part) {
		for (DownloadInfo download : downloads) {
			if (download.getId() == part.getId()) {
				return download;
			}
		}
		return null;
	}

	private static long[] keyOf(DownloadPart part) {
		// Order matches "id=? AND partId=?", the clause UpdatePartOperation binds it to.
		return new long[] { part.getId(), part.getPartId() };
	}

	// database

	private static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE download_parts"
				+ " (id INTEGER NOT NULL,"
				+ "partId INTEGER NOT NULL,"
				+ "chunkStart INTEGER NOT NULL,"
				+ "chunkPos INTEGER NOT NULL,"
				+ "chunkSize INTEGER NOT NULL,"
				+ "nextChunkOff INTEGER NOT NULL,"
				+ "downloaded INTEGER NOT NULL,"
				+ "PRIMARY KEY (id, partId)"
				+ ");");
	}

	private static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS download_parts");
	}

	public static void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rebuilds the table, losing its rows, when oldVersion is below 2.
		if (2 > oldVersion) {
			dropTable(db);
			createTable(db);
		}
	}

	// update operations

	private static class UpdatePartOperation extends UpdateOperation {
		private static final String tag = "g$a";

		public UpdatePartOperation(DownloadPart part) {
			super(tag,
					"download_parts",
					"id=? AND partId=?",
					keyOf(part),
					partValues(part));
		}

		private static ContentValues partValues(DownloadPart part) {
			// Writes chunkStart, chunkPos and downloaded; chunkSize and nextChunkOff keep their
			// inserted values.
			ContentValues values = new ContentValues(2);
			values.put("chunkStart", part.getChunkStart());
			values.put("chunkPos", part.getChunkPos());
			values.put("downloaded", part.getDownloaded());
			return values;
		}
	}
}
