/*
 * Queued operation that updates rows matched by a where clause with one or more long arguments,
 * then logs how many rows changed.
 */
package valnonix.apps.vd.database.cache.storage.operation;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import valnonix.apps.vd.database.cache.storage.DatabaseQueue;

/**
 * Updates the rows that whereClause matches; its placeholders are bound in order to the key. The
 * tag names the operation in the log.
 */
public class UpdateOperation implements DatabaseQueue.DatabaseOperation {
	private String tag;
	private String table;
	private String whereClause;
	private long[] key;
	private ContentValues values;

	/**
	 * Shortcut for clauses with a single placeholder, wrapping the id in a one-element key.
	 */
	public UpdateOperation(String tag, String table, String whereClause, long id,
			ContentValues values) {
		this(tag, table, whereClause, new long[] { id }, values);
	}

	public UpdateOperation(String tag, String table, String whereClause, long[] key,
			ContentValues values) {
		this.tag = tag;
		this.table = table;
		this.whereClause = whereClause;
		this.key = key;
		this.values = values;
	}

	@Override
	public void execute(SQLiteDatabase db) {
		// Each long becomes a string argument in order. For example, key {4, 1} with "id=? AND
		// partId=?" binds "4" then "1". The key's length must equal the number of placeholders.
		String[] whereArgs = new String[key.length];
		for (int i = 0; i < key.length; i++) {
			whereArgs[i] = String.valueOf(key[i]);
		}
		// update returns 0 when no row matches, which is logged rather than treated as an error.
		int rows = db.update(table, values, whereClause, whereArgs);
		Log.d(tag, rows + " " + table + " rows updated");
	}
}
