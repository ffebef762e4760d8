/*
 * Keeps the download_files rows, keyed by download id plus fileId, in a DownloadFileSet and
 * mirrors each change to SQLite through the DatabaseQueue. The constructor loads every row and
 * then removes rows whose download id matches no entry in DownloadCache, so that cache must be
 * built first. Each update method replaces the matching entry in the set with the caller's object
 * and queues a one-column update keyed by both ids. Removal works on a whole download id at once,
 * in memory and in the table.
 */
package valnonix.apps.vd.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valnonix.apps.vd.dm.model.DownloadFile;
import valnonix.apps.vd.dm.model.DownloadInfo;
import valnonix.apps.vd.database.cache.collection.DownloadFileSet;
import valnonix.apps.vd.database.cache.storage.DatabaseQueue;
import valnonix.apps.vd.database.cache.storage.DownloadFileMapper;
import valnonix.apps.vd.database.cache.storage.operation.DeleteOperation;
import valnonix.apps.vd.database.cache.storage.operation.InsertOperation;
import valnonix.apps.vd.database.cache.storage.operation.UpdateOperation;

public class DownloadFileCache {
	/**
	 * Obtained when the field initializer runs, before the constructor body, so removeOrphans can
	 * read it.
	 */
	private DownloadCache downloadCache = DownloadCaches.downloadCache();

	private DownloadFileSet files;
	private DatabaseQueue queue;

	DownloadFileCache() {
		files = new DownloadFileSet();
		queue = DatabaseQueue.getInstance();

		loadAll();
		// Must follow loadAll, since it checks the rows just loaded.
		removeOrphans();
	}

	public synchronized boolean isFull() {
		// Reports true once the queue returned by DatabaseQueue.getInstance() holds more than 50
		// pending operations, whichever cache queued them.
		return queue.size() > 50;
	}

	public synchronized void addFile(DownloadFile file) {
		// Nothing is inserted or queued when the set already reports the file as contained.
		if (!files.contains(file)) {
			files.add(file);

			queue.enqueue(new InsertOperation(
					"download_files",
					DownloadFileMapper.toValues(file)));
		}
	}

	public synchronized void updateDownloaded(DownloadFile file) {
		if (files.contains(file)) {
			// Removing and re-adding puts the caller's object into the set in place of the
			// matching entry before the write is queued.
			files.remove(file);
			files.add(file);
			// Only the downloaded column is written; other changed fields on the object are not
			// persisted by this call.
			queue.enqueue(new UpdateFileDownloadedOperation(file));
		}
	}

	public synchronized void updateSize(DownloadFile file) {
		if (files.contains(file)) {
			files.remove(file);
			files.add(file);
			queue.enqueue(new UpdateFileSizeOperation(file));
		}
	}

	public synchronized void updateResumeAllowed(DownloadFile file) {
		if (files.contains(file)) {
			files.remove(file);
			files.add(file);
			queue.enqueue(new UpdateFileResumeOperation(file));
		}
	}

	public synchronized void updateFinished(DownloadFile file) {
		if (files.contains(file)) {
			files.remove(file);
			files.add(file);
			queue.enqueue(new UpdateFileFinishedOperation(file));
		}
	}

	public synchronized boolean containsId(long id) {
		return files.containsId(id);
	}

	/**
	 * Returns download progress.
	 * 
	 * @param id download id
	 * @return array where progress[0] is the number of finished files,
	 * and progress[1] is the total number of files
	 */
	public synchronized long[] getProgress(long id) {
		// Example: three files for the id, two finished, return {2, 3}; an id with no files
		// returns {0, 0}.
		long finishedFiles = 0;
		long totalFiles = 0;

		for (DownloadFile file : getByDownloadId(id)) {
			if (file.isFinished()) {
				++finishedFiles;
			}

			++totalFiles;
		}

		return new long[] { finishedFiles, totalFiles };
	}

	public synchronized List<DownloadFile> getAll() {
		return files.getAll();
	}

	public synchronized List<DownloadFile> getByDownloadId(long downloadId) {
		return files.getByDownloadId(downloadId);
	}

	public synchronized void remove(long downloadId) {
		// Drops every file of the download, then queues a delete of all rows with that id.
		files.removeById(downloadId);
		queue.enqueue(new DeleteOperation("download_files", "id", downloadId));
	}

	private static List<DownloadFile> queryAll() {
		DatabaseProvider provider = DatabaseProvider.getInstance();
		SQLiteDatabase db = provider.getReadableDatabase();
		Cursor cursor = db.query("download_files", null, null, null, null, null, null);
		return DownloadFileMapper.fromCursor(cursor);
	}

	private void loadAll() {
		List<DownloadFile> files = queryAll();
		for (DownloadFile file : files) {
			this.files.add(file);
		}
	}

	private void removeOrphans() {
		List<DownloadFile> downloadFiles = getAll();
		List<DownloadInfo> downloads = downloadCache.getAll();

		// A set, so a download id shared by many orphan files is removed only once.
		Set<Long> orphanIds = new HashSet<Long>(downloadFiles.size());

		// find orphan ids
		for (DownloadFile file : downloadFiles) {
			// A file is an orphan when its id equals no download id in the snapshot taken above.
			if (findDownloadInfo(downloads, file) == null) {
				orphanIds.add(file.getId());
			}
		}

		// delete orphans
		for (long id : orphanIds) {
			// Each removal queues a delete, so orphans leave the table only when the queue runs.
			remove(id);
		}
	}

	private DownloadInfo findDownloadInfo(List<DownloadInfo> downloads, DownloadFile file) {
		for (DownloadInfo download : downloads) {
			if (download.getId() == file.getId()) {
				return download;
			}
		}
		return null;
	}

	private static long[] keyOf(DownloadFile file) {
		// Order matches the "id=? AND fileId=?" clause the update operations bind it to.
		return new long[] { file.getId(), file.getFileId() };
	}

	// database

	private static void createTable(SQLiteDatabase db) {
		// The composite primary key allows many files per download id but one row per (id, fileId)
		// pair.
		db.execSQL("CREATE TABLE download_files"
				+ " (id INTEGER NOT NULL,"
				+ "fileId INTEGER NOT NULL,"
				+ "url TEXT NOT NULL,"
				+ "path TEXT NOT NULL,"
				+ "downloaded INTEGER NOT NULL,"
				+ "size INTEGER NOT NULL,"
				+ "resumeAllowed INTEGER NOT NULL,"
				+ "isDownloadFinished INTEGER NOT NULL,"
				+ "PRIMARY KEY (id, fileId)"
				+ ");");
	}

	private static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS download_files");
	}

	public static void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rebuilds only for oldVersion below 1, discarding rows.
		if (1 > oldVersion) {
			dropTable(db);
			createTable(db);
		}
	}

	// update operations

	private static class UpdateFileDownloadedOperation extends UpdateOperation {
		private static final String tag = "f$a";

		public UpdateFileDownloadedOperation(DownloadFile file) {
			super(tag,
					"download_files",
					"id=? AND fileId=?",
					keyOf(file),
					downloadedValues(file));
		}

		private static ContentValues downloadedValues(DownloadFile file) {
			ContentValues values = new ContentValues(1);
			values.put("downloaded", file.getDownloaded());
			return values;
		}
	}

	private static class UpdateFileSizeOperation extends UpdateOperation {
		private static final String tag = "f$d";

		public UpdateFileSizeOperation(DownloadFile file) {
			super(tag,
					"download_files",
					"id=? AND fileId=?",
					keyOf(file),
					sizeValues(file));
		}

		private static ContentValues sizeValues(DownloadFile file) {
			ContentValues values = new ContentValues(1);
			values.put("size", file.getSize());
			return values;
		}
	}

	private static class UpdateFileResumeOperation extends UpdateOperation {
		private static final String tag = "f$c";

		public UpdateFileResumeOperation(DownloadFile file) {
			super(tag,
					"download_files",
					"id=? AND fileId=?",
					keyOf(file),
					resumeValues(file));
		}

		private static ContentValues resumeValues(DownloadFile file) {
			ContentValues values = new ContentValues(1);
			// The boolean goes into ContentValues as-is for the INTEGER resumeAllowed column.
			values.put("resumeAllowed", file.isResumeAllowed());
			return values;
		}
	}

	private static class UpdateFileFinishedOperation extends UpdateOperation {
		private static final String tag = "f$b";

		public UpdateFileFinishedOperation(DownloadFile file) {
			super(tag,
					"download_files",
					"id=? AND fileId=?",
					keyOf(file),
					finishedValues(file));
		}

		private static ContentValues finishedValues(DownloadFile file) {
			ContentValues values = new ContentValues(1);
			values.put("isDownloadFinished", file.isFinished());
			return values;
		}
	}
}
