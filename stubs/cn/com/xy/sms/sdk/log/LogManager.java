/*
 * Stand-in for the core SDK's LogManager (stubs/): logs to android.util.Log.
 */
package cn.com.xy.sms.sdk.log;

import android.util.Log;

public class LogManager {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
