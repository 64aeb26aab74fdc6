/*
 * Runs the image-transfer settings screen. onCreate loads the preferences from XML and attaches
 * their listeners, and onResume refreshes the summaries and decides which preferences are on the
 * screen. Choosing the save location opens a dialog that may start the SD card folder request with
 * request code 2. onActivityResult then stores the returned folder URI and moves the persisted URI
 * grant to it. On Android 10 and later, turning on auto-transfer checks location permissions and
 * may start RequestBackGroundLocationActivity, whose result also returns through onActivityResult.
 * The "settings.imgTransUseSd" flag in the app's SettingsStore is shared by the dialog, the
 * destination summary and the visibility logic.
 */
package com.caldaro.oishare.settings;

import androidx.core.text.HtmlCompat;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;
import com.caldaro.oishare.AppUtils;
import com.caldaro.oishare.BaseActivity2;
import com.caldaro.oishare.ImageFile;
import app.util.AppLog;
import app.util.SettingsStore;

import java.util.ArrayList;
import java.util.List;

public class SettingsImgTransActivity extends BaseActivity2 {
    private final static String TAG = SettingsImgTransActivity.class.getSimpleName();
    /**
     * Kept as a field so updatePreferenceVisibility and onActivityResult can remove and re-add it.
     * It is null until onCreate assigns it, so those methods depend on onCreate having run.
     */
    private Preference autoTransPreference = null;

    /**
     * Request code for RequestBackGroundLocationActivity. It differs from codes 1 and 2, which
     * onActivityResult sends to other branches.
     */
    private final int backgroundLocationRequestCode = 10101;

    /**
     * Assigned in onCreate and added to or removed from the screen by updatePreferenceVisibility.
     */
    private Preference destPreference = null;

    /**
     * Only writes the flag and does not refresh the summary, so callers follow it with
     * updateDestSummary.
     */
    private void setUseSdCard(final boolean useSdCard){
        SettingsStore settings = getApp().getSettings();
        settings.putBoolean("settings.imgTransUseSd",useSdCard);
    }

    /**
     * Requests access to the SD card on Android 7 to 9.
     */
    private void checkSdCardAccess(){
        // Request code 2 sends the picker result to the folder branch of onActivityResult.
        // isRequestingSdCardAccess is set only when the version is in range and
        // AppUtils.requestSdCardAccess returns true; onResume clears it again.
        final int deviceVersion = Build.VERSION.SDK_INT;
        if ((Build.VERSION_CODES.N <= deviceVersion
                && Build.VERSION_CODES.Q > deviceVersion)
                && AppUtils.requestSdCardAccess(this, 2)) {

            isRequestingSdCardAccess = true;
        }
    }

    private void showBackgroundLocationGuide() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Plain newlines collapse when text is parsed as HTML, so they are turned into <br> before
        // HtmlCompat.fromHtml to keep the line breaks.
        final String guideTxt =getString(R.string.IDS_MSG_LOCATION_PERMISSION_ALWAYS_GUIDE_2).replaceAll("\n", "<br>");
        builder.setMessage(HtmlCompat.fromHtml(guideTxt, HtmlCompat.FROM_HTML_MODE_COMPACT));

        builder.setPositiveButton(R.string.IDS_CLOSE, null);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        AppUtils.adjustDialog(dialog);

    }

    /**
     * Makes the same request as checkSdCardAccess. The save location dialog calls it when SD card
     * is picked but no usable folder is stored.
     */
    private void checkStorageAccess(){
        final int deviceVersion = Build.VERSION.SDK_INT;
        if ((Build.VERSION_CODES.N <= deviceVersion
                && Build.VERSION_CODES.Q > deviceVersion)
                && AppUtils.requestSdCardAccess(this, 2)) {

            isRequestingSdCardAccess = true;
        }

    }

    /**
     * Builds a single-choice dialog with Device at index 0 and SD card at index 1. The stored flag
     * preselects the row: true checks index 1, false checks index 0.
     */
    private void showSaveLocationDialog() {

        final SettingsStore settings = getApp().getSettings();

        int checkedItem = 0;
        if (settings.getBoolean("settings.imgTransUseSd")) {
            checkedItem = 1;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        final Resources resources = getResources();
        builder.setNegativeButton(R.string.ID_CANCEL, null);

        final ArrayList<String> arrayList = new ArrayList<String>(){{
            add(resources.getString(R.string.IDS_DEVICE));
            add(resources.getString(R.string.IDS_SD_CARD));
        }};

        String saveLocation = resources.getString(R.string.IDS_SAVE_LOCATION);
        builder.setTitle(saveLocation);

        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(SettingsImgTransActivity.this,
                android.R.layout.simple_list_item_single_choice, arrayList);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                // which is the row index in arrayList, so 0 means Device and any other value means
                // SD card.
                if (0 == which) {
                    setUseSdCard(false);
                } else {
                    final String destUri = settings.getString("settings.imgTransDest");
                    if (!ImageFile.hasSdCard(getApplicationContext())) {
                        showSdCardNotFoundDialog();
                    } else {

                        // Before Android 10 a usable SD card folder has to be chosen first
                        if (Build.VERSION_CODES.Q > Build.VERSION.SDK_INT
                                && (AppUtils.isEmpty(destUri)
                                || !ImageFile.canAccessDest(getApplicationContext(), destUri))) {

                            // The SD flag is not set here. It is set only in onActivityResult once
                            // the picked URI is confirmed as an SD card URI. On Android 10 and
                            // later, or when the stored folder is still accessible, the flag is
                            // set directly.
                            checkStorageAccess();

                        } else {
                            setUseSdCard(true);
                        }
                    }
                }

                // Runs after every choice, even while the folder request is pending. In that case
                // the summary keeps the old value until onActivityResult refreshes it.
                updateDestSummary();
            }
        };
        builder.setSingleChoiceItems(listAdapter, checkedItem, clickListener);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        AppUtils.adjustDialog(dialog);
    }

    private void showSdCardNotFoundDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);

        builder.setMessage(R.string.IDS_SD_CARD_NOT_FAOUND);
        builder.setPositiveButton(R.string.ID_OK, null);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        AppUtils.adjustDialog(dialog);
    }

    /**
     * The summary names only the location type, Device or SD card, taken from the flag. It never
     * shows the stored URI.
     */
    private void updateDestSummary() {

        final String dest_key = "settings.imgTransDest";

        Preference preference = (LongTextPreference) findPreference(dest_key);

        final Resources resources = getResources();
        String saveLocationTxt = resources.getString(R.string.IDS_DEVICE);
        SettingsStore settings  =getApp().getSettings();
        if(settings.getBoolean("settings.imgTransUseSd")) {
            saveLocationTxt = resources.getString(R.string.IDS_SD_CARD);
        }
        preference.setSummary(saveLocationTxt);
    }

    /**
     * Stores the chosen destination and moves the persisted URI permission to it.
     */
    private void saveDestUri(Uri destUri) {

        // A null URI means no folder was returned, so access is requested again.
        if (destUri == null) {
            checkSdCardAccess();
            return;
        }

        final SettingsStore settings = getApp().getSettings();
        // The old value is read before it is overwritten, so its persisted grant can still be
        // found and released.
        final String oldDest = settings.getString("settings.imgTransDest");

        settings.putString("settings.imgTransDest", destUri.toString());

        try {
            boolean isGranted = false;
            // Matches the old grant by exact string comparison of the URI against each persisted
            // permission. An empty old value skips the search.
            if(!AppUtils.isEmpty(oldDest)) {
                List<UriPermission> persistedUriPermissions = getContentResolver().getPersistedUriPermissions();
                for (UriPermission uPermission : persistedUriPermissions) {
                    if (uPermission.getUri().toString().equals(oldDest)) {
                        isGranted = true;
                        break;
                    }
                }
            }
            if(isGranted) {
                // Releases both read and write access, the same flags taken for the new URI below.
                getContentResolver().releasePersistableUriPermission(Uri.parse(oldDest), (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            }
        } catch (Exception e) {
        }

        try {
            // Exceptions from releasing or taking a grant are caught, so the destination string
            // written above stays stored either way.
            getContentResolver().takePersistableUriPermission(destUri,
                    (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        } catch (Exception ex) {

        }
    }

    private void updatePreferenceVisibility(){

        PreferenceScreen screen = getPreferenceScreen();
        // The auto-transfer preference is shown only when "str.bleName" has a value.
        if(AppUtils.isEmpty(getApp().getSettings().getString("str.bleName"))) {
            screen.removePreference(autoTransPreference);
        } else {
            screen.addPreference(autoTransPreference);
        }

        boolean isNetworkAvailable = ImageFile.hasSdCard(getApplicationContext());
        boolean isWifi = ImageFile.isSdCardWritable(getApplicationContext());
        final SettingsStore settings = getApp().getSettings();
        boolean isUseSdCard = settings.getBoolean("settings.imgTransUseSd");
        // && binds before ||. The destination entry is shown when a card is present and writable,
        // or when SD use is already on. A stored SD choice therefore stays reachable even without
        // a card.
        if (isNetworkAvailable && isWifi || isUseSdCard) {
            screen.addPreference(destPreference);
        } else {
            screen.removePreference(destPreference);
        }
    }

    /**
     * Builds "image / movie". For example, stored "1920x1080" and "HD" give "1920 x 1080 / "
     * followed by the HD 720p string. An image value that does not split into exactly two parts
     * leaves its half empty, so missing values can yield just " / ".
     */
    private void updateResizeSummary(final String key,final String imgResizeSettingsId,final String movResizeSettingsId) {

        Preference pref = findPreference(key);
        SettingsActivity settingsActivity = (SettingsActivity) getParent();
        SettingsStore settings = ((OIShareApplication) getApplication()).getSettings();
        String imgSize = settings.getValue(imgResizeSettingsId);
        String movSize = settings.getValue(movResizeSettingsId);

        String summaryImgSize = "";
        if (imgSize != null) {
            if (imgSize.equals("original")) {
                summaryImgSize = getResources().getString(R.string.IDS_NO_RESIZING);
            } else {
                String[] tmpArray = imgSize.split("x");
                if (2 == tmpArray.length) {
                    summaryImgSize = tmpArray[0] + " x " + tmpArray[1];
                }
            }
        }

        String summaryMovSize = "";
        if (movSize != null) {
            // Unknown values are shown as stored
            summaryMovSize = movSize;
            Resources resources = getResources();
            if(movSize.equals("original")) {
                summaryMovSize = resources.getString(R.string.IDS_NO_RESIZING);
            } else if(movSize.equals("FullHD")) {
                summaryMovSize = resources.getString(R.string.IDS_FULLHD_1080P);
            } else if(movSize.equals("HD")) {
                summaryMovSize = resources.getString(R.string.IDS_HD_720P);
            } else if(movSize.equals("WVGA")) {
                summaryMovSize = resources.getString(R.string.IDS_WVGA_480P_360P);
            }
        }

        pref.setSummary(summaryImgSize + " / " + summaryMovSize);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (AppLog.isDebug()) AppLog.debug(TAG, "SettingsImgTransActivity.onActivityResult requestCode: " + requestCode +
                " resultCode: " + resultCode);

        // Returning from the background location request. The preference is removed and re-added
        // only when that permission is now granted.
        if(requestCode==backgroundLocationRequestCode) {

            final int permission = checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION");
            if (permission == PackageManager.PERMISSION_GRANTED) {
                getPreferenceScreen().removePreference( autoTransPreference);
                getPreferenceScreen().addPreference( autoTransPreference);
            }
        } else if (requestCode == 2) {

            // A cancelled folder picker ends the flow without changing the stored settings.
            if (resultCode != RESULT_OK) {
                return;
            }

            if (data == null) {
                return;
            }

            Uri destUri = data.getData();
            // Only SD card URIs are accepted. Any other folder triggers a new request, so the
            // picker repeats until a card folder is chosen or the user cancels.
            if (destUri != null && ImageFile.isSdCardUri(getApplicationContext(), destUri)) {
                setUseSdCard(true);
                saveDestUri(destUri);
            } else {
                // The chosen folder is not usable, ask again
                checkSdCardAccess();
            }

            // Refreshes the summary here because the dialog's earlier update ran before the folder
            // was known.
            updateDestSummary();
            return;
        }

        if (requestCode != 1) {
            if (AppLog.isDebug()) AppLog.debug(TAG, "requestCode\u304c\u5bfe\u8c61\u304c\u3044\u306a\u3044\u306e\u3067\u629c\u3051\u307e\u3059\u3002");
            return;
        }

        // A result of 2 for request 1 is passed up: the activity finishes with result 2,
        // forwarding data when present.
        if (resultCode == 2) {
            if (AppLog.isDebug()) AppLog.debug(TAG, "finish\u3057\u307e\u3059\u3002");
            if (data != null) {
                setResult(2, data);
            } else {
                setResult(2);
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppLog.isDebug()) AppLog.debug(TAG, "SettingsImgTransActivity.onCreate");

        // Must run before any findPreference call, because every lookup below relies on the loaded
        // XML.
        addPreferencesFromResource(R.xml.settings_img_trans);

        final ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.IDS_TRANS_PHOTO);
        actionBar.setDisplayHomeAsUpEnabled(true);

        findPreference("settings.resize").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (AppLog.isDebug())
                    AppLog.debug(TAG, "SettingsImgTransActivity.onCreate#OnPreferenceChangeListener.onPreferenceChange resize");

                final Intent intent = new Intent(SettingsImgTransActivity.this, SettingsImgTransResizeActivity.class);
                startActivity(intent);
                return true;
            }
        });

        final ListPreference thumbSizePreference = (ListPreference) findPreference("settings.imgTransThumbSize");
        thumbSizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (AppLog.isDebug())
                    AppLog.debug(TAG, "SettingsImgTransActivity.onCreate#OnPreferenceChangeListener.onPreferenceChange imgTransThumbSize");

                String value = (String) newValue;
                CharSequence charSequence = null;
                CharSequence charSequences[] = thumbSizePreference.getEntries();
                // The listener runs before the new value is saved, so the summary is taken from
                // the entries at the new value's index rather than from getEntry.
                charSequence = charSequences[thumbSizePreference.findIndexOfValue(value)];
                thumbSizePreference.setSummary(charSequence);
                return true;
            }
        });

        autoTransPreference = findPreference("settings.is.autoTrans");

        if(Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            autoTransPreference.setTitle(R.string.IDS_SHARE_ORDER_NOTIFICATION);
        }

        autoTransPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                PreferenceScreen screen = getPreferenceScreen();
                boolean isChecked = (Boolean) newValue;

                final String message1;
                // Checks run only when switching on under Android 10 or later. Switching off, or
                // any change on older versions, is accepted at once.
                if (isChecked
                        && Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {

                    int isFineLocationGranted = checkSelfPermission("android.permission.ACCESS_FINE_LOCATION");
                    if (isFineLocationGranted != PackageManager.PERMISSION_GRANTED) {
                        showBackgroundLocationGuide();
                        // Returning false rejects the change, so the stored value stays off. The
                        // user has to toggle again after granting permission.
                        return false;
                    }

                    int isBackGroundLocationGranted = checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION");
                    if (isBackGroundLocationGranted == PackageManager.PERMISSION_GRANTED) {
                        return true;
                    }

                    // Explain and ask for background location access
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsImgTransActivity.this);

                    ImageView view = new ImageView(SettingsImgTransActivity.this.getApp().getApplicationContext());
                    // Uses the Japanese illustration when the configured locale language is "ja",
                    // and the other illustration for every other language.
                    if(getResources().getConfiguration().locale.getLanguage().equals("ja")){
                        view.setImageResource(R.drawable.ilust_permission_gpsbg_j);
                    }
                    else {
                        view.setImageResource(R.drawable.ilust_permission_gpsbg_e);
                    }
                    builder.setView(view);

                    builder.setNegativeButton(R.string.ID_CANCEL, null);

                    message1 = getString(R.string.IDS_MSG_LOCATION_PERMISSION_ALWAYS_GUIDE_1).replaceAll("\n", "<br>");
                    builder.setMessage(HtmlCompat.fromHtml(message1, HtmlCompat.FROM_HTML_MODE_COMPACT));

                    builder.setPositiveButton(R.string.ID_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Permission is checked again on OK, since it may have been granted
                            // after the dialog opened.
                            final int backgroundLocationGranted = checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION");
                            if (backgroundLocationGranted != PackageManager.PERMISSION_GRANTED) {
                                final Intent intent = new Intent(SettingsImgTransActivity.this, RequestBackGroundLocationActivity.class);
                                startActivityForResult(intent, backgroundLocationRequestCode);
                            }
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    AppUtils.adjustDialog(dialog);

                    // The change is rejected while the dialog is shown. Any later grant is handled
                    // in onActivityResult.
                    return false;
                }
                return true;
            }
        });

        destPreference = findPreference("settings.imgTransDest");
        destPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                showSaveLocationDialog();
                // Returning false leaves the stored flag and destination to be changed only
                // through the dialog.
                return false;
            }
        });

        final LongTextCheckBoxPreference showRawPreference = (LongTextCheckBoxPreference) findPreference("settings.is.showRaw");
        showRawPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                final SettingsStore settings = getApp().getSettings();
                // The note is shown only when switching on. The method returns true in every case,
                // so the new value is always saved.
                if (null != newValue) {
                    if (newValue instanceof Boolean) {
                        boolean value = (boolean)newValue;
                        if (true == value) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsImgTransActivity.this);
                            builder.setMessage(R.string.IDS_MSG_NOTE_SHOW_RAW);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.IDS_CLOSE, null);
                            final AlertDialog dialog = builder.create();
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            AppUtils.adjustDialog(dialog);
                        }
                    }
                }

                return true;
            }
        });

        // Sets the initial destination summary. onResume refreshes the other summaries and the
        // visibility.
        updateDestSummary();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (AppLog.isDebug()) AppLog.debug(TAG, "SettingsImgTransActivity.onKeyUp keyCode: " + keyCode);

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back closes the screen directly, and the key is not passed to the superclass.
                finish();
                return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (AppLog.isDebug()) AppLog.debug(TAG, "SettingsImgTransActivity.onOptionsItemSelected itemId: " + itemId);
        switch (itemId) {
            case android.R.id.home:
                finish();
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (AppLog.isDebug()) AppLog.debug(TAG, "SettingsImgTransActivity.onResume");

        // Cleared on every resume, so a finished or abandoned folder request never leaves the flag
        // set.
        isRequestingSdCardAccess = false;

        // The resize summary is refreshed on resume so sizes changed in
        // SettingsImgTransResizeActivity show up on return.
        if (findPreference("settings.resize") != null) {
            updateResizeSummary("settings.resize", "settings.imgTransSize", "settings.movTransSize");
        }

        ListPreference preference = (ListPreference) findPreference("settings.imgTransThumbSize");
        if (preference != null) {
            preference.setSummary(preference.getEntry());
        }

        // Runs on every resume, because the card state and the stored device name can change while
        // the screen is in the background.
        updatePreferenceVisibility();
    }

    @Override
    protected void onUserLeaveHint() {
        if (AppLog.isDebug()) AppLog.debug(TAG, "SettingsImgTransActivity.onUserLeaveHint");
    }
}
