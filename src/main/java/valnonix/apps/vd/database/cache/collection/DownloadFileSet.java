package valnonix.apps.vd.database.cache.collection;

import valnonix.apps.vd.dm.model.DownloadFile;

/**
 * The file rows in memory, keyed by (download id, fileId).
 */
public class DownloadFileSet extends DownloadRowSet<DownloadFile> {

	@Override
	protected long idOf(DownloadFile file) {
		return file.getId();
	}

	@Override
	protected long keyOf(DownloadFile file) {
		return file.getFileId();
	}
}
