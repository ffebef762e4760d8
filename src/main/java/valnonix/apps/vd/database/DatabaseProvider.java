package valnonix.apps.vd.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database, holding the tables of the three caches. The Application hands its
 * context on through init before any cache is used.
 */
public class DatabaseProvider extends SQLiteOpenHelper {
	private static final String NAME = "downloads.db";
	// download_parts is rebuilt below version 2
	private static final int VERSION = 2;

	private static DatabaseProvider instance;

	private DatabaseProvider(Context context) {
		super(context, NAME, null, VERSION);
	}

	public static synchronized void init(Context context) {
		instance = new DatabaseProvider(context);
	}

	public static synchronized DatabaseProvider getInstance() {
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		DownloadCache.onCreate(db);
		DownloadFileCache.onCreate(db);
		DownloadPartCache.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DownloadCache.onUpgrade(db, oldVersion, newVersion);
		DownloadFileCache.onUpgrade(db, oldVersion, newVersion);
		DownloadPartCache.onUpgrade(db, oldVersion, newVersion);
	}
}
