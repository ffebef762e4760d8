package valnonix.apps.vd.database.cache.storage;

import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import valnonix.apps.vd.database.DatabaseProvider;

/**
 * The one write queue shared by the caches: runs each operation once, in the order enqueued, on a
 * thread of its own, against DatabaseProvider's writable database. enqueue never waits.
 */
public class DatabaseQueue {
	private static DatabaseQueue instance;

	private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
				@Override
				public Thread newThread(Runnable runnable) {
					Thread thread = new Thread(runnable, "DatabaseQueue");
					thread.setDaemon(true);
					return thread;
				}
			});

	private DatabaseQueue() {
	}

	public static synchronized DatabaseQueue getInstance() {
		if (instance == null) {
			instance = new DatabaseQueue();
		}
		return instance;
	}

	public void enqueue(final DatabaseOperation operation) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				operation.execute(DatabaseProvider.getInstance().getWritableDatabase());
			}
		});
	}

	/**
	 * The operations not yet started.
	 */
	public int size() {
		return executor.getQueue().size();
	}

	public interface DatabaseOperation {
		void execute(SQLiteDatabase db);
	}
}
