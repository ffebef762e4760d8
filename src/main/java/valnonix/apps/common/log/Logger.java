package valnonix.apps.common.log;

import android.util.Log;

/**
 * Writes the app's messages to Android's log.
 */
public class Logger {

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}
}
