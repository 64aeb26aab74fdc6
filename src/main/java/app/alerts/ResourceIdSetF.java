package app.alerts;

import com.caldaro.oishare.R;

/**
 * View ids grouped under one name, taken from the generated R class.
 */
public abstract class ResourceIdSetF {
    public static final int firstId = R.id.description_overlay;
    public static final int secondId = R.id.detected_text_view;
    public static final int thirdId = R.id.fps_text_view;
    public static final int fourthId = R.id.result_view;
}
