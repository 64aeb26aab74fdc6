package app.util;

import com.caldaro.oishare.R;

/**
 * Attribute sets (declare-styleable arrays) the custom views and preferences read with
 * obtainStyledAttributes; the views read them by index in the order of the attrs_core.xml entries.
 */
public final class StyleableIds {

    public static final int[] ICON_PREFERENCE_ATTRS = R.styleable.IconPreference;

    public static final int[] thumbSeekBarAttrs = R.styleable.AbsSeekBarThumb;

    public static final int[] disabledAlphaAttrs = R.styleable.DisabledAlpha;

    public static final int[] activityInfoParamViewAttrs = R.styleable.ActivityInfoParamView;

    public static final int[] activityInfoRangeParamViewAttrs = R.styleable.ActivityInfoRangeParamView;

    public static final int[] animationToggleButtonAttrs = R.styleable.AnimationToggleButton;

    private StyleableIds() {
    }
}
