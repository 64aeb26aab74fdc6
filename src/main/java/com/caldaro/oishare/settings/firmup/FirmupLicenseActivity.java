/*
 * Shows the firmware license agreement and, when the user accepts, opens FirmupDownloadActivity
 * for the firmware type received in the launching intent. The agreement text comes from
 * firmwareManager, with each literal backslash-n sequence turned into a line break. Results from
 * the download screen are passed up and close this screen, except code 103, which keeps the
 * license on screen.
 */
package com.caldaro.oishare.settings.firmup;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.caldaro.oishare.R;
import com.caldaro.oishare.view.FontFitTextView;

public class FirmupLicenseActivity extends FirmupBaseActivity {
    /**
     * Stays -1 when the intent has no type extra, and is forwarded to the download screen as it
     * is.
     */
    private int firmwareType = -1;
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> this.handleResult(result)
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492919);

        // ActionBar表示の設定
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setTitle(2131821564);
        }

        // 画面制御
        TextView licenseText = findViewById(2131297936);
        FontFitTextView next = findViewById(2131296457);
        FontFitTextView close = findViewById(R.id.button_cancel);

        next.setOnClickListener(startDownloadListener);
        close.setOnClickListener(closeClickListener);

        // Replaces the two-character text backslash-n, not a real newline.
        licenseText.setText( firmwareManager.getLicenseAgreement().replace("\\n", "\n"));

        // Intentから情報を取得
        Intent intent = getIntent();
        if(null!=intent) {
            firmwareType = intent.getIntExtra(INTENT_FIRM_TYPE_KEY, -1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            finish();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected ActivityResultLauncher<Intent> getLauncher( int requestCode ) {
        return resultLauncher;
    }
    private void handleResult(ActivityResult result) {
        int resultCode = result.getResultCode();

        // Code 103, which the download screen returns from its close button, up button and back
        // key, keeps this screen open; any other code, such as 105, is set and this screen
        // finishes.
        if ( 103!=resultCode ) {
            setResult(resultCode);
            finish();
        }
    }

    //*************************************************************************************
    // ダウンロード開始
    //*************************************************************************************
    View.OnClickListener startDownloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(FirmupLicenseActivity.this, FirmupDownloadActivity.class);
            intent.putExtra(INTENT_FIRM_TYPE_KEY, firmwareType);
            // The download screen's result comes back to handleResult.
            getLauncher(1).launch(intent);
        }
    };

    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Finishes without setting a result.
            finish();
        }
    };

}
