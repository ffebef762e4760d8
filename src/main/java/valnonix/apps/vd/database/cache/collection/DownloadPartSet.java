package valnonix.apps.vd.database.cache.collection;

import valnonix.apps.vd.dm.model.DownloadPart;

/**
 * The part rows in memory, keyed by (download id, partId).
 */
public class DownloadPartSet extends DownloadRowSet<DownloadPart> {

	@Override
	protected long idOf(DownloadPart part) {
		return part.getId();
	}

	@Override
	protected long keyOf(DownloadPart part) {
		return part.getPartId();
	}
}
