/*
 * Mutable record of one download: its url, path, size, bytes downloaded, status with error code,
 * and lastModified. The id starts at -1, and copy lets a holder hand out an object whose changes
 * do not reach its own.
 */
package valnonix.apps.vd.dm.model;

/**
 * One download. The id is -1 until DownloadCache.addDownload allocates one; lastModified is kept
 * in memory only.
 */
public class DownloadInfo {
	/**
	 * -1 marks a download with no allocated id.
	 */
	private long id = -1;
	private String url;
	private String path;
	private long size;
	private long downloaded;
	private int status;
	private int errorCode;
	private long lastModified;

	public DownloadInfo(String url, String path) {
		this.url = url;
		this.path = path;
	}

	/**
	 * Copies every field, including lastModified. url and path are Strings, so sharing them is
	 * harmless.
	 */
	public DownloadInfo copy() {
		DownloadInfo copy = new DownloadInfo(url, path);
		copy.id = id;
		copy.size = size;
		copy.downloaded = downloaded;
		copy.status = status;
		copy.errorCode = errorCode;
		copy.lastModified = lastModified;
		return copy;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getDownloaded() {
		return downloaded;
	}

	public void setDownloaded(long downloaded) {
		this.downloaded = downloaded;
	}

	public int getStatus() {
		return status;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Status and error are only ever set as a pair.
	 */
	public void setStatusAndError(int status, int errorCode) {
		this.status = status;
		this.errorCode = errorCode;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
