/*
 * Holds string resource ids for the summary texts of the auto focus, disable continuous preview
 * and report problem preferences.
 */
package app.alerts;

import com.caldaro.oishare.R;

public abstract class ResourceIdSetJ {
    public static final int autoFocusSummaryId = R.string.preference_summary_auto_focus;
    public static final int disableContinuousPreviewSummaryId = R.string.preference_summary_disable_continuous_preview;
    public static final int reportProblemSummaryId = R.string.preference_summary_report_problem;
}
