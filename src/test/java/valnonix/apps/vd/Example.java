/*
 * Runs the README's scenario once and prints the results. Two downloads are added and sized, and
 * the album gets two files and one part. One file is finished, the part and the album's byte count
 * advance, and the video's status is set. Each download is printed with its file progress and
 * canDownload. The album is then removed, and once the queue has drained the counts of the
 * remaining rows are printed.
 */
package valnonix.apps.vd;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valnonix.apps.vd.database.DownloadCache;
import valnonix.apps.vd.database.DownloadCaches;
import valnonix.apps.vd.database.cache.storage.DatabaseQueue;
import valnonix.apps.vd.dm.model.DownloadFile;
import valnonix.apps.vd.dm.model.DownloadInfo;
import valnonix.apps.vd.dm.model.DownloadPart;

/**
 * The README's example: plays the caller once, on the app started from its manifest, and prints
 * what the caches give back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		// DownloadCaches hands back the same cache on every call, so downloads, fileCache() and
		// partCache() here all share state.
		DownloadCache downloads = DownloadCaches.downloadCache();
		DownloadInfo album = new DownloadInfo("http://example.com/album", "/sdcard/album");
		DownloadInfo video = new DownloadInfo("http://example.com/video.mp4", "/sdcard/video.mp4");
		// addDownload allocates each id in place, so album.getId() is valid right after this call.
		downloads.addDownload(album);
		downloads.addDownload(video);
		downloads.updateSize(album.getId(), 300);
		downloads.updateSize(video.getId(), 1000);

		// The album's files and part are keyed by its id, so removing the album later also reaches
		// them.
		long id = album.getId();
		DownloadCaches.fileCache().addFile(new DownloadFile(id, 0, "http://example.com/1.jpg",
				"/sdcard/album/1.jpg", 0, 100, true, false));
		DownloadCaches.fileCache().addFile(new DownloadFile(id, 1, "http://example.com/2.jpg",
				"/sdcard/album/2.jpg", 0, 200, true, false));
		DownloadCaches.partCache().addPart(new DownloadPart(id, 0, 0, 0, 300, 300, 0));
		// A new DownloadFile with the same (id, 0) key marks file 0 finished at 100 of 100 bytes.
		DownloadCaches.fileCache().updateFinished(new DownloadFile(id, 0, "http://example.com/1.jpg",
				"/sdcard/album/1.jpg", 100, 100, true, true));
		// Same part key, with chunkPos and downloaded advanced to 100 of the 300-byte chunk.
		DownloadCaches.partCache().updatePart(new DownloadPart(id, 0, 0, 100, 300, 300, 100));
		downloads.updateDownloaded(id, 100);
		downloads.setStatus(video.getId(), 16);

		for (DownloadInfo download : downloads.getAll()) {
			System.out.println(download.getId() + " " + download.getUrl() + " status "
					+ download.getStatus() + " error " + download.getErrorCode() + ", "
					+ download.getDownloaded() + " of " + download.getSize() + " bytes, files "
					+ Arrays.toString(DownloadCaches.fileCache().getProgress(download.getId()))
					+ ", canDownload " + downloads.canDownload(download));
		}

		downloads.remove(album);
		// the delete of the download queues the deletes of its files and parts
		awaitQueue();
		// Runs after the deletes that the first drain queued, so the counts printed below reflect
		// them.
		awaitQueue();
		System.out.println("left: " + downloads.getAll().size() + " download, "
				+ DownloadCaches.fileCache().getAll().size() + " files, "
				+ DownloadCaches.partCache().getAll().size() + " parts");
	}

	/**
	 * Enqueues an operation that only counts down a latch. The queue runs one operation at a time
	 * in order, so when it fires every earlier operation has run. It waits with no time limit.
	 */
	private static void awaitQueue() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		DatabaseQueue.getInstance().enqueue(db -> done.countDown());
		done.await();
	}
}
