/*
 * Because mOutputString is fixed false, d() never writes to Log.
 */
package jp.garvefen.olypare;

import android.util.Log;

public class OlyLog {

	final static boolean mOutputString = false;
	
	public static void d(String tag, String msg) {
		if (mOutputString)
			Log.d(tag, msg);
	}
}
