/*
 * Holds view resource ids as constants for the description overlay, the detected text view, the
 * fps text view and the result view.
 */
package app.alerts;

import com.caldaro.oishare.R;

public abstract class ResourceIdSetF {
    public static final int descriptionOverlayId = R.id.description_overlay;
    public static final int detectedTextViewId = R.id.detected_text_view;
    public static final int fpsTextViewId = R.id.fps_text_view;
    public static final int resultViewId = R.id.result_view;
}
