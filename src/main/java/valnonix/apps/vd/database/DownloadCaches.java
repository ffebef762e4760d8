package valnonix.apps.vd.database;

/**
 * The app's one instance of each cache, each created on first use. The part and file caches ask
 * for the download cache while they are built.
 */
public class DownloadCaches {
	private static DownloadCache downloadCache;
	private static DownloadPartCache partCache;
	private static DownloadFileCache fileCache;

	public static synchronized DownloadCache downloadCache() {
		if (downloadCache == null) {
			downloadCache = new DownloadCache();
		}
		return downloadCache;
	}

	public static synchronized DownloadPartCache partCache() {
		if (partCache == null) {
			partCache = new DownloadPartCache();
		}
		return partCache;
	}

	public static synchronized DownloadFileCache fileCache() {
		if (fileCache == null) {
			fileCache = new DownloadFileCache();
		}
		return fileCache;
	}
}
