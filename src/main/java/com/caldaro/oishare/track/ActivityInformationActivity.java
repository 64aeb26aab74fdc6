/*
 * Loads one ActivityRecord by id in onCreate, binds the editable title and comment, and fills the
 * read-only parameter views. save() then writes the edited text back through that same record
 * object. The database adapter is opened and closed around each access rather than held open.
 * Every measurement goes through TrackUtils with the unit setting, so the value and unit text
 * shown together come from one Measurement.
 */
package com.caldaro.oishare.track;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import activity.ActivityDatabaseAdapter;
import activity.ActivityRecord;

import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;
import com.caldaro.oishare.track.loglist.TrackUtils;
import com.caldaro.oishare.view.ActivityInfoParamView;
import com.caldaro.oishare.view.ActivityInfoRangeParamView;

import java.util.Date;

/**
 * Shows one saved track (intent extra "ACTIVITY_ID"): its title and comment to edit, and the
 * period, elapsed time, distance, altitude and speed stored with it, in the units chosen in the
 * settings ("settings.valUnit"). Saving writes title and comment with
 * ActivityDatabaseAdapter.updateActivityDetails (icon and weather keep their stored values) and
 * returns result 1 with "ACTIVITY_ID" and "ACTIVITY_UPDATE_DONE" (true when a row changed), which
 * LogCollectionPhotoMapActivity and the track lists read. "enable_back" = false ignores Back.
 */
public class ActivityInformationActivity extends Activity {

    /**
     * Stays -1 when the extra is missing. In that case the lookup result alone decides whether the
     * screen stays open.
     */
    private int activityId = -1;
    private boolean enableBack = true;
    /**
     * Held from onCreate until save(). save() changes only title and comment on it, so every other
     * field is written back exactly as it was loaded.
     */
    private ActivityRecord record = null;
    private EditText titleEdit;
    private EditText commentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.track_info_screen_title);
        activityId = getIntent().getIntExtra("ACTIVITY_ID", -1);
        enableBack = getIntent().getBooleanExtra("enable_back", true);

        // If open() yields null, record stays null and the screen cancels just below.
        ActivityDatabaseAdapter db = new ActivityDatabaseAdapter(getApplicationContext()).open();
        if (db != null) {
            record = db.getActivity(activityId);
            db.close();
        }
        // With no row, the result is RESULT_CANCELED and no layout is inflated, so titleEdit and
        // commentEdit stay null and save() cannot be reached.
        if (record == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(R.layout.activity_track_information);
        titleEdit = (EditText) findViewById(R.id.track_info_title);
        titleEdit.setText(record.getTitle());
        commentEdit = (EditText) findViewById(R.id.track_info_comment_edit);
        commentEdit.setText(record.getComment());
        ((TextView) findViewById(R.id.track_info_period_text)).setText(
                formatDate(record.getStartDateLocal()) + " - " + formatDate(record.getEndDateLocal()));

        ActivityInfoParamView elapsed = (ActivityInfoParamView) findViewById(R.id.track_info_elapsed_param);
        elapsed.setLabelText(getString(R.string.track_info_elapsed));
        // Elapsed time is shown as stored, without going through the unit formatters.
        elapsed.setValueText(record.getElapsedTime());

        // This one unit string drives every distance, altitude and speed conversion below.
        String unit = ((OIShareApplication) getApplication()).getSettings().getSettingValue("settings.valUnit");
        ActivityInfoParamView distance = (ActivityInfoParamView) findViewById(R.id.track_info_distance_param);
        TrackUtils.Measurement moved = TrackUtils.formatDistance(getResources(), unit, record.getMovingDistance(), false, false);
        distance.setLabelText(getString(R.string.track_info_distance));
        distance.setValueText(moved.value);
        distance.setUnitText(moved.unit);

        ActivityInfoRangeParamView altitude = (ActivityInfoRangeParamView) findViewById(R.id.track_info_altitude_range);
        // Altitudes use the compact distance formatter. Each call returns its own unit text, so
        // min, average and max each set their own unit view.
        TrackUtils.Measurement minAltitude = TrackUtils.formatDistanceCompact(getResources(), unit, record.getMinAltitude());
        TrackUtils.Measurement avgAltitude = TrackUtils.formatDistanceCompact(getResources(), unit, record.getAvgAltitude());
        TrackUtils.Measurement maxAltitude = TrackUtils.formatDistanceCompact(getResources(), unit, record.getMaxAltitude());
        altitude.setMinLabelText(getString(R.string.track_info_altitude_min));
        altitude.setMinValueText(minAltitude.value);
        altitude.setMinUnitText(minAltitude.unit);
        altitude.setAvgLabelText(getString(R.string.track_info_altitude_avg));
        altitude.setAvgValueText(avgAltitude.value);
        altitude.setAvgUnitText(avgAltitude.unit);
        altitude.setMaxLabelText(getString(R.string.track_info_altitude_max));
        altitude.setMaxValueText(maxAltitude.value);
        altitude.setMaxUnitText(maxAltitude.unit);

        ActivityInfoRangeParamView speed = (ActivityInfoRangeParamView) findViewById(R.id.track_info_speed_range);
        // Average and maximum speed are both converted with the same unit setting as distance.
        TrackUtils.Measurement avgSpeed = TrackUtils.formatSpeed(getResources(), unit, record.getAvgSpeed());
        TrackUtils.Measurement maxSpeed = TrackUtils.formatSpeed(getResources(), unit, record.getMaxSpeed());
        speed.setAvgLabelText(getString(R.string.track_info_speed_avg));
        speed.setAvgValueText(avgSpeed.value);
        speed.setAvgUnitText(avgSpeed.unit);
        speed.setMaxLabelText(getString(R.string.track_info_speed_max));
        speed.setMaxValueText(maxSpeed.value);
        speed.setMaxUnitText(maxSpeed.unit);

        findViewById(R.id.track_info_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * A timestamp that TrackUtils cannot parse gives a null Date and shows as an empty string. If
     * both ends fail, the period text reads just " - ".
     */
    private String formatDate(String timestamp) {
        Date date = TrackUtils.parseTimestamp(timestamp);
        return date == null ? "" : TrackUtils.formatDateTime(this, date);
    }

    /**
     * Copies the edited texts into record, then writes it under activityId. If the adapter does
     * not open, updated stays false but the result is still returned.
     */
    private void save() {
        record.setTitle(titleEdit.getText().toString());
        record.setComment(commentEdit.getText().toString());
        boolean updated = false;
        ActivityDatabaseAdapter db = new ActivityDatabaseAdapter(getApplicationContext()).open();
        if (db != null) {
            updated = db.updateActivityDetails(activityId, record);
            db.close();
        }
        Intent data = new Intent();
        data.putExtra("ACTIVITY_ID", activityId);
        data.putExtra("ACTIVITY_UPDATE_DONE", updated);
        // The result code is 1, not RESULT_OK (-1), so callers must test for 1 to read the extras.
        setResult(1, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // With enable_back false, Back is swallowed and only the save button closes the screen.
        if (!enableBack) {
            return;
        }
        super.onBackPressed();
    }
}
