/*
 * Exposes the raw resource id of the beep sound as a constant.
 */
package app.alerts;

import com.google.zxing.client.android.R;

public abstract class ResourceIdSetI {
    public static final int beepSoundId = R.raw.zxing_beep;
}
