/*
 * Keeps every row of the download table in memory, keyed by id, and mirrors each change to SQLite
 * by queuing an operation on the DatabaseQueue instead of writing at once. The constructor loads
 * all rows first and then sets the id counter past the largest loaded id, so new ids don't collide
 * with stored ones. Getters hand out copy() results rather than the cached objects, so the update
 * methods are the way to change cached entries. The static onCreate and onUpgrade methods manage
 * the table schema, and the nested operation classes build one-row updates keyed by id. Deleting a
 * download also clears the part and file caches for the same id.
 */
package valnonix.apps.vd.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valnonix.apps.common.log.Logger;
import valnonix.apps.vd.dm.model.DownloadFile;
import valnonix.apps.vd.dm.model.DownloadInfo;
import valnonix.apps.vd.database.cache.storage.DatabaseQueue;
import valnonix.apps.vd.database.cache.storage.DownloadInfoMapper;
import valnonix.apps.vd.database.cache.storage.operation.DeleteOperation;
import valnonix.apps.vd.database.cache.storage.operation.InsertOperation;
import valnonix.apps.vd.database.cache.storage.operation.UpdateOperation;

public class DownloadCache {
	private static final String tag = "e";

	/**
	 * Static, so it is shared by every instance: initNextId sets it when an instance is built, and
	 * allocateId advances it on each insert.
	 */
	private static long nextId = 0;

	/**
	 * Holds the cached entries; reads return copy() results of them.
	 */
	private Map<Long, DownloadInfo> downloads = new HashMap<Long, DownloadInfo>();
	private DatabaseQueue queue = DatabaseQueue.getInstance();

	DownloadCache() {
		// Must run before initNextId, which reads the ids loaded here.
		loadAll();
		initNextId();
	}

	public synchronized void addDownload(DownloadInfo download) {
		// The incoming id is only checked for a clash; the stored entry always gets a fresh id
		// from allocateId, which is also written back into the caller's object.
		if (!downloads.containsKey(download.getId())) {
			download.setId(allocateId());
			// The map and the queued insert both use this copy, not the caller's object.
			DownloadInfo copy = download.copy();
			downloads.put(download.getId(), copy);

			// The insert is queued, not executed here, so the row reaches the database after this
			// method returns.
			queue.enqueue(new InsertOperation(
					"download",
					DownloadInfoMapper.toValues(copy)));
		} else {
			Logger.e(tag, "Download id already exists: " + download.getId() + ". Insert failed.");
		}
	}

	public synchronized void setStatus(long id, int status) {
		// Derives the error code from the status: status 16 gives errorCode 1000, and any other
		// status gives 0.
		setStatusAndError(id, status, (status == 16 ? 1000 : 0));
	}

	public synchronized void setStatusAndError(long id, int status, int errorCode) {
		// An unknown id is ignored: nothing changes and no write is queued.
		DownloadInfo download = this.downloads.get(id);
		if (download != null) {
			// Memory is updated first, so reads see the new status before the queued update runs.
			download.setStatusAndError(status, errorCode);
			queue.enqueue(new UpdateStatusOperation(id, status, errorCode));
		}
	}

	public synchronized void updatePath(long id, String path) {
		DownloadInfo download = this.downloads.get(id);
		if (download != null) {
			download.setPath(path);
			queue.enqueue(new UpdatePathOperation(id, path));
		}
	}

	public synchronized void updateSize(long id, long size) {
		DownloadInfo download = this.downloads.get(id);
		if (download != null) {
			download.setSize(size);
			queue.enqueue(new UpdateSizeOperation(id, size));
		}
	}

	/**
	 * Unlike setDownloaded, this also queues a database update of the downloaded column.
	 */
	public synchronized void updateDownloaded(long id, long downloaded) {
		DownloadInfo download = this.downloads.get(id);
		if (download != null) {
			download.setDownloaded(downloaded);
			queue.enqueue(new UpdateDownloadedOperation(id, downloaded));
		}
	}

	/**
	 * Changes the in-memory value only; no database write is queued.
	 */
	public synchronized void setDownloaded(long id, long downloaded) {
		DownloadInfo download = this.downloads.get(id);
		if (download != null) {
			download.setDownloaded(downloaded);
		}
	}

	/**
	 * In-memory only; the download table has no lastModified column.
	 */
	public synchronized void setLastModified(long id, long lastModified) {
		DownloadInfo download = this.downloads.get(id);
		if (download != null) {
			download.setLastModified(lastModified);
		}
	}

	public synchronized boolean contains(long id) {
		return this.downloads.containsKey(id);
	}

	public synchronized boolean containsUrl(String url) {
		// Linear scan over all entries; true on the first equal url.
		for (DownloadInfo download : this.downloads.values()) {
			if (download.getUrl().equals(url)) {
				return true;
			}
		}
		return false;
	}

	public synchronized DownloadInfo getById(long id) {
		if (!this.downloads.containsKey(id)) {
			// Absent ids fail with an unchecked exception rather than returning null.
			throw new DownloadNotFoundException();
		}
		return this.downloads.get(id).copy();
	}

	public synchronized DownloadInfo getByUrl(String url) {
		// Returns a copy of the first match in HashMap iteration order, which is unspecified if
		// several entries share the url.
		for (DownloadInfo download : this.downloads.values()) {
			if (download.getUrl().equals(url)) {
				return download.copy();
			}
		}
		// No matching url also ends in DownloadNotFoundException.
		throw new DownloadNotFoundException();
	}

	public synchronized List<DownloadInfo> getByStatus(int status) {
		Collection<DownloadInfo> d = this.downloads.values();
		// Capacity is sized for every entry, since the matching count isn't known yet.
		List<DownloadInfo> downloads = new ArrayList<DownloadInfo>(d.size());
		for (DownloadInfo download : d) {
			if (download.getStatus() == status) {
				downloads.add(download.copy());
			}
		}
		return downloads;
	}

	public synchronized List<DownloadInfo> getAll() {
		Collection<DownloadInfo> d = this.downloads.values();
		List<DownloadInfo> downloads = new ArrayList<DownloadInfo>(d.size());
		for (DownloadInfo download : d) {
			downloads.add(download.copy());
		}
		return downloads;
	}

	public synchronized boolean canDownload(DownloadInfo download) {
		// A size of 0 allows the download at once, before the part and file caches are consulted.
		if (download.getSize() == 0) {
			return true;
		}

		// Any part rows for this id allow it.
		if (DownloadCaches.partCache().containsId(download.getId())) {
			return true;
		}

		if (DownloadCaches.fileCache().containsId(download.getId())) {
			List<DownloadFile> files = DownloadCaches.fileCache()
					.getByDownloadId(download.getId());

			// With file rows, one file that has bytes, does not allow resume and is unfinished
			// blocks it; e.g. downloaded 500, resume false, finished false returns false.
			for (DownloadFile file : files) {
				if ((file.getDownloaded() > 0)
						&& !file.isResumeAllowed()
						&& !file.isFinished()) {
					return false;
				}
			}

			return true;
		}

		// Nonzero size with neither parts nor files returns false.
		return false;
	}

	public synchronized void remove(long id) {
		downloads.remove(id);
		// The delete is queued even when the id was not cached.
		queue.enqueue(new DeleteDownloadOperation(id));
	}

	public synchronized void remove(DownloadInfo download) {
		remove(download.getId());
	}

	private void loadAll() {
		List<DownloadInfo> downloads = queryAll();
		for (DownloadInfo download : downloads) {
			// Stores the loaded objects themselves; copies are made only on the way out.
			this.downloads.put(download.getId(), download);
		}
	}

	private List<DownloadInfo> queryAll() {
		DatabaseProvider provider = DatabaseProvider.getInstance();
		SQLiteDatabase db = provider.getReadableDatabase();
		Cursor cursor = db.query("download", null, null, null, null, null, null);
		return DownloadInfoMapper.fromCursor(cursor);
	}

	private void initNextId() {
		Set<Long> ids = downloads.keySet();
		// Example: loaded ids {3, 7} give nextId 8; an empty table gives 0.
		nextId = ids.isEmpty() ? 0 : Collections.max(ids) + 1;
	}

	private long allocateId() {
		return nextId++;
	}

	// database

	private static void createTable(SQLiteDatabase db) {
		db.execSQL(
				"CREATE TABLE download"
				+ " (id INTEGER PRIMARY KEY,"
				+ "path TEXT NOT NULL,"
				+ "url TEXT NOT NULL,"
				+ "downloaded INTEGER NOT NULL,"
				+ "size INTEGER NOT NULL,"
				+ "status INTEGER NOT NULL,"
				+ "errorCode INTEGER NOT NULL"
				+ ");");
	}

	private static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS download");
	}

	public static void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rebuilds the table only when oldVersion is below 1, discarding its rows; later versions
		// keep it as is.
		if (1 > oldVersion) {
			dropTable(db);
			createTable(db);
		}
	}

	// update operations

	private static class UpdatePathOperation extends UpdateOperation {

		public UpdatePathOperation(long id, String path) {
			// The simple class name becomes the operation tag, and id binds to the "id=?" clause.
			super(UpdatePathOperation.class.getSimpleName(),
					"download",
					"id=?",
					id,
					pathValues(path));
		}

		private static ContentValues pathValues(String path) {
			ContentValues values = new ContentValues(1);
			values.put("path", path);
			return values;
		}
	}

	private static class UpdateDownloadedOperation extends UpdateOperation {

		public UpdateDownloadedOperation(long id, long downloaded) {
			super(UpdateDownloadedOperation.class.getSimpleName(),
					"download",
					"id=?",
					id,
					downloadedValues(downloaded));
		}

		private static ContentValues downloadedValues(long downloaded) {
			ContentValues values = new ContentValues(1);
			values.put("downloaded", downloaded);
			return values;
		}
	}
	
	private static class UpdateSizeOperation extends UpdateOperation {

		public UpdateSizeOperation(long id, long size) {
			super(UpdateSizeOperation.class.getSimpleName(),
					"download",
					"id=?",
					id,
					sizeValues(size));
		}

		private static ContentValues sizeValues(long size) {
			ContentValues values = new ContentValues(1);
			values.put("size", size);
			return values;
		}
	}

	private static class UpdateStatusOperation extends UpdateOperation {

		public UpdateStatusOperation(long id, int status, int errorCode) {
			super(UpdateStatusOperation.class.getSimpleName(),
					"download",
					"id=?",
					id,
					statusValues(status, errorCode));
		}

		private static ContentValues statusValues(int status, int errorCode) {
			// Status and errorCode are written in the same update so the row never holds one
			// without the other.
			ContentValues values = new ContentValues(2);
			values.put("status", status);
			values.put("errorCode", errorCode);
			return values;
		}
	}

	private static class DeleteDownloadOperation implements DatabaseQueue.DatabaseOperation {
		private long id;

		public DeleteDownloadOperation(long id) {
			this.id = id;
		}

		@Override
		public void execute(SQLiteDatabase db) {
			// delete the corresponding record from the 'download' table
			(new DeleteOperation("download", "id", id)).execute(db);

			// delete all the corresponding records from the 'download_parts' table
			DownloadCaches.partCache().remove(id);

			// delete all the corresponding records from the 'download_files' table
			DownloadCaches.fileCache().remove(id);
		}
	}

	// exceptions

	public static class DownloadNotFoundException extends RuntimeException {}
}
