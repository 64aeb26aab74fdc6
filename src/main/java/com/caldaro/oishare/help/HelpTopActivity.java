/*
 * Lists help subjects and opens the chosen one. onCreate titles the action bar, shows its up arrow
 * and gives each of seven rows a click listener. onOptionsItemSelected closes the screen when that
 * arrow is pressed and passes other items to the base class.
 */
package com.caldaro.oishare.help;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import app.util.AppLogger;

import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.R;
import com.caldaro.oishare.device.ConnectCompleteActivity;

/**
 * Help index screen. Each row calls showHelp with its own HelpTopic topic and the arguments
 * (topic, 1, false).
 */
public class HelpTopActivity extends BaseFragmentActivity {
    /**
     * Tag for the debug log in onOptionsItemSelected. It carries ConnectCompleteActivity's simple
     * name, so entries appear under that name.
     */
    private final static String TAG = ConnectCompleteActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_top);

        ActionBar actionBar = getActionBar();
        // The title comes from the actionbar_help string resource. The up arrow enabled next is
        // handled in onOptionsItemSelected.
        actionBar.setTitle(R.string.actionbar_help);
        actionBar.setDisplayHomeAsUpEnabled(true);

        ((LinearLayout) findViewById(R.id.help_main)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row view ids do not match the topics they open; for example, help_magic_brush
                // opens the Bluetooth settings topic. Go by the HelpTopic constant in each call
                // when changing a row.
                showHelp(HelpTopic.PAIRING_HELP_TOPIC, 1, false);
            }
        });

        ((LinearLayout) findViewById(R.id.help_supported_cameras)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp(HelpTopic.FIRST_USE_HELP_TOPIC, 1, false);
            }
        });

        ((LinearLayout) findViewById(R.id.help_supported_oi_software)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp(HelpTopic.SAFETY_HELP_TOPIC, 1, false);
            }
        });

        ((LinearLayout) findViewById(R.id.help_supported_wifi_connection)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp(HelpTopic.FIRMWARE_HELP_TOPIC, 1, false);
            }
        });

        ((LinearLayout) findViewById(R.id.help_about_photogene)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp(HelpTopic.SMARTPHONE_SETTINGS_HELP_TOPIC, 1, false);
            }
        });

        ((LinearLayout) findViewById(R.id.help_object_tracker)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp(HelpTopic.WIFI_SSID_HELP_TOPIC, 1, false);
            }
        });

        ((LinearLayout) findViewById(R.id.help_magic_brush)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp(HelpTopic.BLUETOOTH_SETTINGS_HELP_TOPIC, 1, false);
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The check skips building the log string when debug logging is off.
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "HelpTopActivity.onOptionsItemSelected itemId: " + id);
        }
        if (id == android.R.id.home) {
            // The user wants to go Home.
            finish();
            // Returns false without calling super, so the base class never sees the home press.
            return false;
        }
        // Any item other than home goes to the base class unchanged.
        return super.onOptionsItemSelected(item);
    }
}
