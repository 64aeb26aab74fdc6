/*
 * Builds a decode hint map from an Intent's extras, reading each hint under its enum name and
 * keeping only values of the hint's expected type.
 */
package app.alerts;

import android.content.Intent;
import android.os.BaseBundle;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Pattern;

import com.google.zxing.DecodeHintType;

public abstract class IntentHints {

  private static final String TAG = "d";
  private static final Pattern COMMA_PATTERN = Pattern.compile(",");

  public static Map extractHints(Intent intent) {

    Map<DecodeHintType,Object> hints = null;

    BaseBundle extras = intent.getExtras();

    // Returns null when the Intent has no extras at all, but an empty map when extras exist and
    // none match a hint name.
    if (extras != null && !extras.isEmpty()) {
      hints = new EnumMap<>(DecodeHintType.class);

      for (DecodeHintType key : DecodeHintType.values()) {
        if (key == DecodeHintType.CHARACTER_SET ||
                key == DecodeHintType.NEED_RESULT_POINT_CALLBACK ||
                key == DecodeHintType.POSSIBLE_FORMATS) {
          continue; // These keys are not taken from the extras
        }
        String hintName = key.name();
        if (extras.containsKey(hintName)) {
          // Hints whose value type is Void carry no data, so their presence alone stores
          // Boolean.TRUE.
          if (key.getValueType().equals(Void.class)) {
            // Void hints are just flags
            hints.put(key, Boolean.TRUE);
          } else {
            Object hintData = extras.get(hintName);
            if (key.getValueType().isInstance(hintData)) {
              hints.put(key, hintData);
            } else {
              // A value of the wrong type is dropped with a warning instead of failing the whole
              // extraction.
              Log.w(TAG, "Ignoring hint " + key + " because it is not assignable from " + hintData);
            }
          }
        }
      }
      Log.i(TAG, "Hints from the Intent: " + hints);
    }
    
    return hints;
  }

}
