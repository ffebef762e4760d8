package valnonix.apps.vd.database.cache.collection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Rows grouped by download id and keyed within it by a second id. add, contains and remove match
 * on that key, not on the object; add replaces a row with the same key. Not synchronized: the
 * caches guard it.
 */
public abstract class DownloadRowSet<T> {
	private Map<Long, Map<Long, T>> rows = new TreeMap<Long, Map<Long, T>>();

	protected abstract long idOf(T row);

	protected abstract long keyOf(T row);

	public void add(T row) {
		Map<Long, T> byKey = rows.get(idOf(row));
		if (byKey == null) {
			byKey = new TreeMap<Long, T>();
			rows.put(idOf(row), byKey);
		}
		byKey.put(keyOf(row), row);
	}

	public boolean contains(T row) {
		Map<Long, T> byKey = rows.get(idOf(row));
		return byKey != null && byKey.containsKey(keyOf(row));
	}

	public void remove(T row) {
		Map<Long, T> byKey = rows.get(idOf(row));
		if (byKey != null) {
			byKey.remove(keyOf(row));
			// An id with no rows left is no longer contained.
			if (byKey.isEmpty()) {
				rows.remove(idOf(row));
			}
		}
	}

	public boolean containsId(long downloadId) {
		return rows.containsKey(downloadId);
	}

	public List<T> getByDownloadId(long downloadId) {
		Map<Long, T> byKey = rows.get(downloadId);
		return byKey == null ? new ArrayList<T>() : new ArrayList<T>(byKey.values());
	}

	public List<T> getAll() {
		List<T> all = new ArrayList<T>();
		for (Map<Long, T> byKey : rows.values()) {
			all.addAll(byKey.values());
		}
		return all;
	}

	public void removeById(long downloadId) {
		rows.remove(downloadId);
	}
}
