/*
 * Checks the caches, the write queue and the database together under Robolectric. Each test drives
 * the caches, calls await so that every queued write has run, then reads SQLite directly through
 * value and compares it with what the caches report. buildCachesAgain clears the caches' static
 * fields before each test, and awaitQueue drains the queue after each one, so no test starts with
 * another test's cache contents or pending writes.
 */
package valnonix.apps.vd.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valnonix.apps.vd.DownloadApplication;
import valnonix.apps.vd.database.DownloadCache.DownloadNotFoundException;
import valnonix.apps.vd.database.cache.storage.DatabaseQueue;
import valnonix.apps.vd.dm.model.DownloadFile;
import valnonix.apps.vd.dm.model.DownloadInfo;
import valnonix.apps.vd.dm.model.DownloadPart;

/**
 * Robolectric starts DownloadApplication from the manifest, so DatabaseProvider is already
 * initialised when each test begins.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCachesTest {

	/**
	 * Robolectric gives each test a new Application and database but keeps static fields: drop the
	 * caches so they are built again from this test's database.
	 */
	@Before
	public void buildCachesAgain() throws Exception {
		// These names must match DownloadCaches' private fields; getDeclaredField throws
		// NoSuchFieldException if one is renamed.
		for (String name : new String[] { "downloadCache", "partCache", "fileCache" }) {
			Field field = DownloadCaches.class.getDeclaredField(name);
			field.setAccessible(true);
			// A null static field makes the next accessor call build a fresh cache that loads from
			// the current database.
			field.set(null, null);
		}
	}

	@After
	public void awaitQueue() throws Exception {
		// Drains the queue, so none of this test's writes is still pending when the next test
		// starts.
		await();
	}

	@Test
	public void startHandsContextOnAndCreatesTables() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof DownloadApplication);
		// The open database must be downloads.db in the app's own database directory.
		assertEquals(app.getDatabasePath("downloads.db").getPath(), db().getPath());
		// The names are sorted before group_concat, so the expected string does not depend on the
		// order in which the tables were created.
		assertEquals("download,download_files,download_parts", value(
				"SELECT group_concat(name) FROM (SELECT name FROM sqlite_master"
				+ " WHERE type=? AND name LIKE ? ORDER BY name)", "table", "download%"));
		assertTrue(DownloadCaches.downloadCache().getAll().isEmpty());
	}

	@Test
	public void versionOneDatabaseRebuildsOnlyParts() throws Exception {
		long id = add("u", 10);
		DownloadCaches.fileCache().addFile(new DownloadFile(id, 0, "u", "p", 0, 10, false, false));
		DownloadCaches.partCache().addPart(new DownloadPart(id, 0, 0, 0, 10, 10, 0));
		// The rows must be written before the version is lowered.
		await();
		// The stored version becomes 1. Closing the helper forces the next getWritableDatabase to
		// reopen the file and see that version.
		db().setVersion(1);
		DatabaseProvider.getInstance().close();

		// A fresh provider. Its first open, inside value, runs onUpgrade from 1 to 2, which is
		// expected to empty only download_parts: counts 1,1,0.
		DatabaseProvider.init(RuntimeEnvironment.getApplication());
		assertEquals("1,1,0", value("SELECT (SELECT count(*) FROM download)"
				+ "||','||(SELECT count(*) FROM download_files)"
				+ "||','||(SELECT count(*) FROM download_parts)"));
		assertEquals(2, db().getVersion());
	}

	@Test
	public void addDownloadAllocatesIdsInOrderAndRefusesRepeat() throws Exception {
		DownloadCache cache = DownloadCaches.downloadCache();
		DownloadInfo first = new DownloadInfo("http://a", "/a");
		DownloadInfo second = new DownloadInfo("http://b", "/b");
		cache.addDownload(first);
		cache.addDownload(second);
		// Adding the same object a second time is expected to change nothing: ids go 0, 1 and the
		// table keeps two rows.
		cache.addDownload(first);
		await();

		assertEquals(0, first.getId());
		assertEquals(1, second.getId());
		assertEquals(2, cache.getAll().size());
		assertEquals("0:/a:http://a,1:/b:http://b",
				value("SELECT group_concat(id||':'||path||':'||url) FROM download"));
	}

	@Test
	public void findDownloads() {
		DownloadCache cache = DownloadCaches.downloadCache();
		long a = add("http://a", 0);
		long b = add("http://b", 0);
		cache.setStatus(b, 2);

		assertEquals("http://a", cache.getById(a).getUrl());
		assertEquals(b, cache.getByUrl("http://b").getId());
		assertEquals(1, cache.getByStatus(2).size());
		assertEquals(b, cache.getByStatus(2).get(0).getId());
		assertEquals(2, cache.getAll().size());
		assertTrue(cache.contains(a) && cache.containsUrl("http://a"));
		assertFalse(cache.contains(5) || cache.containsUrl("http://c"));
		// Unknown ids and urls throw rather than returning null.
		assertThrows(DownloadNotFoundException.class, () -> cache.getById(5));
		assertThrows(DownloadNotFoundException.class, () -> cache.getByUrl("http://c"));

		// Changes to objects the cache returns must not reach it: path stays "/path", size stays 0
		// and status stays 2.
		cache.getById(a).setPath("/changed");
		cache.getAll().get(0).setSize(7);
		cache.getByStatus(2).get(0).setStatusAndError(3, 0);
		assertEquals("/path", cache.getById(a).getPath());
		assertEquals(0, cache.getById(a).getSize());
		assertEquals(2, cache.getById(b).getStatus());
	}

	@Test
	public void changeDownload() throws Exception {
		DownloadCache cache = DownloadCaches.downloadCache();
		long id = add("http://a", 0);
		// Setting status 16 is expected to set errorCode 1000, and setting status 3 to reset it to
		// 0.
		cache.setStatus(id, 16);
		assertEquals(1000, cache.getById(id).getErrorCode());
		await();
		assertEquals("16,1000", value("SELECT status||','||errorCode FROM download"));
		cache.setStatus(id, 3);
		assertEquals(0, cache.getById(id).getErrorCode());

		cache.setStatusAndError(id, 4, 7);
		cache.updatePath(id, "/new");
		cache.updateSize(id, 10);
		cache.updateDownloaded(id, 5);
		// setDownloaded and setLastModified are expected to change memory only: the cache reports
		// 9, while the row keeps the 5 from updateDownloaded.
		cache.setDownloaded(id, 9);
		cache.setLastModified(id, 1234);
		// Calls for an unknown id must neither throw nor add a download, so getAll stays at 1.
		cache.updateSize(id + 1, 99);
		cache.setStatus(id + 1, 1);
		await();

		DownloadInfo download = cache.getById(id);
		assertEquals(9, download.getDownloaded());
		assertEquals(1234, download.getLastModified());
		assertEquals(1, cache.getAll().size());
		assertEquals("4,7,/new,10,5", value("SELECT group_concat(status||','||errorCode||','"
				+ "||path||','||size||','||downloaded) FROM download"));
	}

	@Test
	public void reloadFromDatabase() throws Exception {
		DownloadCache cache = DownloadCaches.downloadCache();
		long removed = add("http://a", 0);
		long kept = add("http://b", 100);
		long last = add("http://c", 0);
		cache.setStatus(kept, 2);
		cache.remove(removed);
		DownloadCaches.fileCache().addFile(new DownloadFile(kept, 0, "f", "p", 5, 10, true, false));
		DownloadCaches.partCache().addPart(new DownloadPart(kept, 0, 0, 3, 50, 50, 3));
		DownloadCaches.fileCache().addFile(new DownloadFile(9, 0, "o", "p", 0, 1, true, false));
		DownloadCaches.partCache().addPart(new DownloadPart(9, 0, 0, 0, 1, 1, 0));
		await();
		// A second drain covers writes queued by operations that the first drain ran.
		await();

		// Rebuilding reloads every table. The file and part of id 9, which has no download row,
		// are expected to be dropped from memory and, after await, from their tables, leaving
		// counts 1,1.
		buildCachesAgain();
		cache = DownloadCaches.downloadCache();
		assertEquals(2, cache.getAll().size());
		assertEquals(100, cache.getById(kept).getSize());
		assertEquals(2, cache.getById(kept).getStatus());
		assertTrue(cache.contains(last));
		// Ids were 0 (removed), 1 and 2. The next id is last + 1 = 3, following the highest stored
		// id rather than the count of 2.
		assertEquals(last + 1, add("http://d", 0));
		assertEquals(5, DownloadCaches.fileCache().getByDownloadId(kept).get(0).getDownloaded());
		assertEquals(3, DownloadCaches.partCache().getByDownloadId(kept).get(0).getChunkPos());

		assertFalse(DownloadCaches.fileCache().containsId(9));
		assertFalse(DownloadCaches.partCache().containsId(9));
		await();
		assertEquals("1,1", value("SELECT (SELECT count(*) FROM download_files)"
				+ "||','||(SELECT count(*) FROM download_parts)"));
	}

	@Test
	public void canDownload() {
		DownloadCache cache = DownloadCaches.downloadCache();
		long id = add("http://a", 0);
		// Size 0 with no files or parts is expected to be allowed.
		assertTrue(cache.canDownload(cache.getById(id)));

		cache.updateSize(id, 100);
		DownloadInfo download = cache.getById(id);
		// With size 100 and no files or parts, canDownload is expected to be false.
		assertFalse(cache.canDownload(download));

		DownloadCaches.fileCache().addFile(new DownloadFile(id, 0, "f", "p", 0, 50, false, false));
		DownloadCaches.fileCache().addFile(new DownloadFile(id, 1, "f", "p", 10, 50, false, false));
		assertFalse(cache.canDownload(download));
		// Marking file 1 finished turns canDownload true, and the unfinished file 0 does not stop
		// it.
		DownloadCaches.fileCache().updateFinished(new DownloadFile(id, 1, "f", "p", 10, 50, false, true));
		assertTrue(cache.canDownload(download));

		DownloadCaches.fileCache().updateFinished(new DownloadFile(id, 1, "f", "p", 10, 50, false, false));
		DownloadCaches.partCache().addPart(new DownloadPart(id, 0, 0, 0, 100, 100, 0));
		// With file 1 unfinished again, adding a part also makes canDownload true.
		assertTrue(cache.canDownload(download));
	}

	@Test
	public void removeDownloadDropsItsPartsAndFiles() throws Exception {
		DownloadCache cache = DownloadCaches.downloadCache();
		// The downloads get ids 0 and 1, each with one file and one part.
		for (long id : new long[] { add("http://a", 0), add("http://b", 0) }) {
			DownloadCaches.fileCache().addFile(new DownloadFile(id, 0, "f", "p", 0, 1, true, false));
			DownloadCaches.partCache().addPart(new DownloadPart(id, 0, 0, 0, 1, 1, 0));
		}
		cache.remove(0);
		// the download's delete queues the part and file deletes while it runs
		await();
		await();

		assertFalse(cache.contains(0));
		assertFalse(DownloadCaches.partCache().containsId(0));
		assertFalse(DownloadCaches.fileCache().containsId(0));
		assertTrue(DownloadCaches.partCache().containsId(1) && DownloadCaches.fileCache().containsId(1));
		// Only rows of id 1 may remain across the three tables.
		assertEquals("1,1,1", value("SELECT group_concat(id) FROM (SELECT id FROM download"
				+ " UNION ALL SELECT id FROM download_files UNION ALL SELECT id FROM download_parts)"));
	}

	@Test
	public void files() throws Exception {
		DownloadFileCache files = DownloadCaches.fileCache();
		files.addFile(new DownloadFile(1, 0, "u0", "p0", 0, 10, false, false));
		files.addFile(new DownloadFile(1, 1, "u1", "p1", 0, 20, false, false));
		// A second add with the existing (1, 1) key is expected to leave the stored row alone: the
		// table still shows url "u1".
		files.addFile(new DownloadFile(1, 1, "other", "p", 5, 5, true, true));
		DownloadFile updated = new DownloadFile(1, 1, "u1", "p1", 20, 30, true, true);
		// Each update writes its own column, so together the four give 20,30,1,1 in the row.
		files.updateDownloaded(updated);
		files.updateSize(updated);
		files.updateResumeAllowed(updated);
		files.updateFinished(updated);
		await();

		assertEquals("u0,0,10,0,0;u1,20,30,1,1", value("SELECT group_concat(url||','||downloaded"
				+ "||','||size||','||resumeAllowed||','||isDownloadFinished, ';')"
				+ " FROM (SELECT * FROM download_files ORDER BY fileId)"));
		List<DownloadFile> byId = files.getByDownloadId(1);
		assertEquals(2, byId.size());
		assertEquals(30, byId.get(1).getSize());
		// Expected {1, 2}, since one of the two files is finished. An id with no files gives {0,
		// 0}.
		assertArrayEquals(new long[] { 1, 2 }, files.getProgress(1));
		assertArrayEquals(new long[] { 0, 0 }, files.getProgress(7));

		files.remove(1);
		await();
		assertFalse(files.containsId(1));
		assertEquals("0", value("SELECT count(*) FROM download_files"));
	}

	@Test
	public void parts() throws Exception {
		DownloadPartCache parts = DownloadCaches.partCache();
		parts.addPart(new DownloadPart(1, 0, 0, 0, 50, 50, 0));
		parts.addPart(new DownloadPart(1, 1, 50, 50, 50, 100, 0));
		// updatePart is expected to write chunkStart, chunkPos and downloaded only: the row keeps
		// chunkSize 50 and nextChunkOff 100, not 99.
		parts.updatePart(new DownloadPart(1, 1, 60, 70, 99, 99, 20));
		await();

		assertEquals("0,0,50,50,0;60,70,50,100,20", value("SELECT group_concat(chunkStart||','"
				+ "||chunkPos||','||chunkSize||','||nextChunkOff||','||downloaded, ';')"
				+ " FROM (SELECT * FROM download_parts ORDER BY partId)"));
		assertEquals(2, parts.getByDownloadId(1).size());
		// Memory shows the updated downloaded value of 20 for part 1.
		assertEquals(20, parts.getByDownloadId(1).get(1).getDownloaded());

		parts.remove(1);
		await();
		assertFalse(parts.containsId(1));
		assertEquals("0", value("SELECT count(*) FROM download_parts"));
	}

	@Test
	public void isFullWhenMoreThanFiftyPending() throws Exception {
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		DatabaseQueue queue = DatabaseQueue.getInstance();
		// Blocks the single worker thread, so the operations enqueued next stay queued and are
		// counted by size().
		queue.enqueue(db -> {
			started.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		// Waits until the blocker is running, so it has left the queue and is not part of the
		// count.
		assertTrue(started.await(10, TimeUnit.SECONDS));
		for (int i = 0; i < 50; i++) {
			queue.enqueue(db -> {});
		}
		// 50 pending operations are not full, and the 51st makes both caches report full.
		assertFalse(DownloadCaches.fileCache().isFull() || DownloadCaches.partCache().isFull());
		queue.enqueue(db -> {});
		assertTrue(DownloadCaches.fileCache().isFull() && DownloadCaches.partCache().isFull());
		// Unblocking the worker lets the queued no-ops and the After drain finish.
		release.countDown();
	}

	/**
	 * Adds a download with path "/path", sets its size, and returns the id that addDownload
	 * allocated.
	 */
	private static long add(String url, long size) {
		DownloadInfo download = new DownloadInfo(url, "/path");
		DownloadCaches.downloadCache().addDownload(download);
		DownloadCaches.downloadCache().updateSize(download.getId(), size);
		return download.getId();
	}

	/** Returns once the queue has run everything enqueued before the call. */
	private static void await() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		DatabaseQueue.getInstance().enqueue(db -> done.countDown());
		// The 10-second limit makes a stuck queue fail the test instead of hanging it.
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	private static SQLiteDatabase db() {
		// The same writable database that the queue's operations receive.
		return DatabaseProvider.getInstance().getWritableDatabase();
	}

	/**
	 * Returns the first column of the first row as a string, for comparison with the expected
	 * text.
	 */
	private static String value(String sql, String... args) {
		return DatabaseUtils.stringForQuery(db(), sql, args);
	}
}
