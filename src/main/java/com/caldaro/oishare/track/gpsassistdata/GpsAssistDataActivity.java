package com.caldaro.oishare.track.gpsassistdata;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldaro.oishare.R;

/**
 * The camera's A-GPS assist data update screen, opened from the camera management settings.
 * The assist data download source is not part of this app, so the screen explains that and
 * closes with RESULT_CANCELED; nothing is sent to the camera.
 */
public class GpsAssistDataActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.track_agps_screen_title);
        setResult(RESULT_CANCELED);

        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);

        TextView message = new TextView(this);
        message.setText(R.string.track_agps_message);
        content.addView(message);

        Button close = new Button(this);
        close.setText(R.string.track_agps_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        content.addView(close);
        setContentView(content);
    }
}
