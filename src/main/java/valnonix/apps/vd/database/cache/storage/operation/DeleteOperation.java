/*
 * Queued operation that deletes every row of one table whose given column equals one id.
 */
package valnonix.apps.vd.database.cache.storage.operation;

import android.database.sqlite.SQLiteDatabase;

import valnonix.apps.vd.database.cache.storage.DatabaseQueue;

/**
 * Deletes every row whose column holds the id.
 */
public class DeleteOperation implements DatabaseQueue.DatabaseOperation {
	private String table;
	private String column;
	private long id;

	public DeleteOperation(String table, String column, long id) {
		this.table = table;
		this.column = column;
		this.id = id;
	}

	@Override
	public void execute(SQLiteDatabase db) {
		// Binds the id as a string argument. For example, column "id" and id 3 run "id=?" with
		// "3". The column name is joined into the clause as it stands.
		db.delete(table, column + "=?", new String[] { String.valueOf(id) });
	}
}
