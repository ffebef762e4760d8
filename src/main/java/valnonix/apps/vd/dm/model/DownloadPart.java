/*
 * Immutable value for one chunk of a download: the download id, partId, and the chunk's start,
 * position, size, next offset and bytes downloaded. An update is made by passing a new
 * DownloadPart with the same two ids.
 */
package valnonix.apps.vd.dm.model;

/**
 * One chunk of a download, keyed by (download id, partId).
 */
public class DownloadPart {
	/**
	 * The owning download's id. Together with partId it forms the row key.
	 */
	private long id;
	private long partId;
	private long chunkStart;
	private long chunkPos;
	private long chunkSize;
	private long nextChunkOff;
	private long downloaded;

	public DownloadPart(long id, long partId, long chunkStart, long chunkPos, long chunkSize,
			long nextChunkOff, long downloaded) {
		this.id = id;
		this.partId = partId;
		this.chunkStart = chunkStart;
		this.chunkPos = chunkPos;
		this.chunkSize = chunkSize;
		this.nextChunkOff = nextChunkOff;
		this.downloaded = downloaded;
	}

	public long getId() {
		return id;
	}

	public long getPartId() {
		return partId;
	}

	public long getChunkStart() {
		return chunkStart;
	}

	public long getChunkPos() {
		return chunkPos;
	}

	public long getChunkSize() {
		return chunkSize;
	}

	public long getNextChunkOff() {
		return nextChunkOff;
	}

	public long getDownloaded() {
		return downloaded;
	}
}
