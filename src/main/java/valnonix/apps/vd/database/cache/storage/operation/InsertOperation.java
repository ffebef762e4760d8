/*
 * Queued operation that inserts one row of ContentValues into one table.
 */
package valnonix.apps.vd.database.cache.storage.operation;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import valnonix.apps.vd.database.cache.storage.DatabaseQueue;

/**
 * Inserts one row.
 */
public class InsertOperation implements DatabaseQueue.DatabaseOperation {
	private String table;
	private ContentValues values;

	public InsertOperation(String table, ContentValues values) {
		this.table = table;
		this.values = values;
	}

	@Override
	public void execute(SQLiteDatabase db) {
		// With nullColumnHack null, the values must hold at least one column. The row id that
		// insert returns is not used.
		db.insert(table, null, values);
	}
}
