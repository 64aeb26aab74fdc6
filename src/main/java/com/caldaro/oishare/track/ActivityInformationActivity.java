package com.caldaro.oishare.track;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import activity.ActivityDatabaseAdapter;
import activity.ActivityRecord;

import com.caldaro.oishare.R;
import com.caldaro.oishare.track.loglist.TrackUtils;

import java.util.Date;

/**
 * Shows one saved track (intent extra "ACTIVITY_ID") and lets the user change its title and
 * comment. Saving writes them with ActivityDatabaseAdapter.updateActivityDetails and returns
 * result 1 with "ACTIVITY_ID" and "ACTIVITY_UPDATE_DONE" (true when a row changed), which
 * LogCollectionPhotoMapActivity and the track lists read. "enable_back" = false ignores Back.
 */
public class ActivityInformationActivity extends Activity {

    private int activityId = -1;
    private boolean enableBack = true;
    private ActivityRecord record = null;
    private EditText titleEdit;
    private EditText commentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.track_info_screen_title);
        activityId = getIntent().getIntExtra("ACTIVITY_ID", -1);
        enableBack = getIntent().getBooleanExtra("enable_back", true);

        ActivityDatabaseAdapter db = new ActivityDatabaseAdapter(getApplicationContext()).open();
        if (db != null) {
            record = db.getActivity(activityId);
            db.close();
        }
        if (record == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);

        addLabel(content, R.string.track_info_name);
        titleEdit = new EditText(this);
        titleEdit.setSingleLine(true);
        titleEdit.setText(record.getTitle());
        content.addView(titleEdit);

        addLabel(content, R.string.track_info_period);
        content.addView(valueView(formatDate(record.getStartDateLocal()) + " - " + formatDate(record.getEndDateLocal())));

        addLabel(content, R.string.track_info_elapsed);
        content.addView(valueView(record.getElapsedTime()));

        addLabel(content, R.string.track_info_comment);
        commentEdit = new EditText(this);
        commentEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        commentEdit.setText(record.getComment());
        content.addView(commentEdit);

        Button save = new Button(this);
        save.setText(R.string.track_info_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        content.addView(save);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        setContentView(scroll);
    }

    private void addLabel(LinearLayout parent, int textId) {
        TextView label = new TextView(this);
        label.setText(textId);
        label.setPadding(0, label.getPaddingTop() + 12, 0, 0);
        parent.addView(label);
    }

    private TextView valueView(String text) {
        TextView value = new TextView(this);
        value.setText(text == null ? "" : text);
        value.setTextSize(16);
        return value;
    }

    private String formatDate(String timestamp) {
        Date date = TrackUtils.parseTimestamp(timestamp);
        return date == null ? "" : TrackUtils.formatDateTime(this, date);
    }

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
        setResult(1, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (!enableBack) {
            return;
        }
        super.onBackPressed();
    }
}
