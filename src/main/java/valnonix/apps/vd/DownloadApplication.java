/*
 * Hands the application context to DatabaseProvider at startup, before any cache opens the
 * database.
 */
package valnonix.apps.vd;

import android.app.Application;

import valnonix.apps.vd.database.DatabaseProvider;

public class DownloadApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		DatabaseProvider.init(this);
	}
}
