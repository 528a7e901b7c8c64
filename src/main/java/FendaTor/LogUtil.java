/*
 * Routes K720_Serial's Debug traces through one static switch: init sets it, and i writes at info
 * level only while the switch is on.
 */
package FendaTor;

import android.content.Context;
import android.util.Log;

/**
 * Log helper for K720_Serial's Debug traces: messages go to android.util.Log once init has
 * switched logging on.
 */
public class LogUtil {

	/**
	 * Stays off until init runs, so i drops every message before that.
	 */
	private static boolean enabled = false;

	/**
	 * Switches logging on or off. The context and level are taken as the callers pass them; every
	 * message is written at info level.
	 */
	static void init(Context context, boolean on, int level)
	{
		enabled = on;
	}

	static void i(String tag, String msg)
	{
		if(enabled)
			Log.i(tag, msg);
	}
}
