/*
 * Immutable value for one file of a download: the download id, fileId, url, path, bytes
 * downloaded, size, and the resume and finished flags. It has no setters, so a changed file is
 * passed on as a new DownloadFile with the same two ids.
 */
package valnonix.apps.vd.dm.model;

/**
 * One file of a download, keyed by (download id, fileId).
 */
public class DownloadFile {
	/**
	 * The owning download's id, matching DownloadInfo's id.
	 */
	private long id;
	private long fileId;
	private String url;
	private String path;
	private long downloaded;
	private long size;
	private boolean resumeAllowed;
	private boolean finished;

	public DownloadFile(long id, long fileId, String url, String path, long downloaded, long size,
			boolean resumeAllowed, boolean finished) {
		this.id = id;
		this.fileId = fileId;
		this.url = url;
		this.path = path;
		this.downloaded = downloaded;
		this.size = size;
		this.resumeAllowed = resumeAllowed;
		this.finished = finished;
	}

	public long getId() {
		return id;
	}

	public long getFileId() {
		return fileId;
	}

	public String getUrl() {
		return url;
	}

	public String getPath() {
		return path;
	}

	public long getDownloaded() {
		return downloaded;
	}

	public long getSize() {
		return size;
	}

	public boolean isResumeAllowed() {
		return resumeAllowed;
	}

	public boolean isFinished() {
		return finished;
	}
}
