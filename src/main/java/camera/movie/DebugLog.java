/*
 * Static helpers over android.util.Log; debugIfEnabled logs only when isDebuggable allows it, and
 * MovieControl sends its trace output through it.
 */
package camera.movie;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class DebugLog {
   private static final String TAG = "a";
   static List messages = new ArrayList();

   public static void debug(String tag, String message) {
      Log.d(tag, message);
   }

   public static final void debugIfEnabled(Context context, String tag, String message) {
      if(isDebuggable(context)) {
         debug(tag, message);
      }
   }

   public static void error(String tag, String message) {
      Log.e(tag, message);
   }

   // True for a debuggable build or when DEBUG logging is enabled for TAG
   public static boolean isDebuggable(Context context) {
      // The isLoggable check uses this class's own TAG, not the tag passed in by the caller.
      return (context.getApplicationInfo().flags & 2) == 2?true:Log.isLoggable(TAG, 3);
   }
}
