/*
 * Holds view resource ids for the flash toggle and the report-problem toggle.
 */
package app.alerts;

import com.caldaro.oishare.R;

public abstract class ResourceIdSetH {
    public static final int flashToggleId = R.id.flash_toggle;
    public static final int reportProblemToggleId = R.id.report_problem_toggle;
}
