/*
 * Shows pairing instructions and gives the caller back its own position value on close. onCreate
 * reads an int extra and renders an HTML instruction string, chosen by Android version, into the
 * label. The close button returns that int under the same extra key with result code 1.
 */
package com.caldaro.oishare.guide;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.util.Utilities;

import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.R;

public class ConnectGuideActivity extends BaseFragmentActivity {

    public static final String EXTRA_USER_DATA
            = ConnectGuideActivity.class.getSimpleName() + ".IntentDataUserData";

    /**
     * This value is only read from the intent and echoed back. It stays -1 when the extra is
     * absent.
     */
    private int position = -1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect_guidance);
        Intent intent = getIntent();
        position = intent.getIntExtra(EXTRA_USER_DATA, -1);
        TextView label = (TextView) findViewById(R.id.help_pairing_instruction);
        // Android 12 (API 31, VERSION_CODES.S) and later get the S-specific instruction string.
        // Older releases get the shared one.
        label.setText(Build.VERSION_CODES.S <= Build.VERSION.SDK_INT ?
                Utilities.parseHtmlWithImages(getApplicationContext(), getResources().getString(R.string.android_s_pairing_instruction)) :
                Utilities.parseHtmlWithImages(getApplicationContext(), getResources().getString(R.string.both_camera_pairing_instruction)));

        findViewById(R.id.closebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra(
                        EXTRA_USER_DATA,
                        position);
                setResult(1, i);
                finish();
            }
        });
    }
}
