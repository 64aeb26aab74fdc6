/*
 * Drives the image-transfer settings screen. It inflates a preference tree and wires listeners
 * that keep list summaries current. It requires fine and background location permission before the
 * auto-transfer switch can turn on, and it lets the user choose internal storage or an SD card as
 * the destination. Results from started activities come back through four launchers registered at
 * construction; getActivityLauncher picks one by request code. updateVisibility shows or hides the
 * auto-transfer and destination rows from the stored BLE name and SD card state, running at the
 * end of onCreate and on every resume. onCreate snapshots six values so the home button can report
 * whether any changed.
 */
package app.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import androidx.core.text.HtmlCompat;
import app.util.AppLogger;
import app.util.BasePreferenceFragment;
import app.util.MediaStoreFile;
import app.util.SettingsStore;
import app.util.Utilities;

import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;
import com.caldaro.oishare.settings.LongTextCheckBoxPreference;
import com.caldaro.oishare.settings.LongTextPreference;
import com.caldaro.oishare.settings.RequestBackGroundLocationActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * settingsActivity and getApp come from BasePreferenceFragment; every dialog, permission check and
 * result here goes through that host activity.
 */
public class ImgTransSettingsFragment extends BasePreferenceFragment {

    private static final String TAG = "r";

    /**
     * Both are assigned in onCreate and are null until then; updateVisibility and the
     * background-location callback add and remove them, so neither may run earlier.
     */
    private Preference autoTransPref = null;
    private Preference destPref = null;

    /**
     * The request code that getActivityLauncher maps to backgroundLocationLauncher; the
     * auto-transfer dialog passes it when starting RequestBackGroundLocationActivity.
     */
    private final int backgroundLocationRequestCode = 10101;


    /**
     * Maps a request code to the launcher whose callback handles the result: the
     * background-location code, 2 for destination results, and 1 for results that may finish the
     * host. Any other code, for example 7, gets unmatchedResultLauncher, whose callback only
     * writes a debug log.
     */
    protected ActivityResultLauncher getActivityLauncher(int requestCode) {
        if (requestCode == backgroundLocationRequestCode) {
            return backgroundLocationLauncher;
        } else if (requestCode == 2) {
            return destinationResultLauncher;
        } else if (requestCode == 1) {
            return finishResultLauncher;
        } else {
            return unmatchedResultLauncher;
        }
    }

    /**
     * Display strings captured by snapshotValues, keyed by preference key; hasChangedSettings
     * compares the current strings against them.
     */
    private final Map savedValues = new HashMap();
    /**
     * All four launchers are created in field initializers because AndroidX requires
     * registerForActivityResult before the fragment reaches the CREATED state, and registering
     * later throws.
     */
    private final ActivityResultLauncher finishResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> dispatchDefaultResult(result));
    private final ActivityResultLauncher unmatchedResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> dispatchPrivacyResult(result));
    private final ActivityResultLauncher backgroundLocationLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onBackgroundLocationResult(result));
    private final ActivityResultLauncher destinationResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onDestinationResult(result));

    public ImgTransSettingsFragment() {
        super(2131822167);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(2132017163, rootKey);
    }

    /**
     * The returned result is not examined; only the background-location permission at the moment
     * of return decides. When it is granted, the auto-transfer row is removed and re-added. When
     * it is not, nothing changes and the switch stays unchecked, as the listener left it by
     * returning false.
     */
    private void onBackgroundLocationResult(ActivityResult result) {
        if (settingsActivity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            //  reboot the preference.
            PreferenceScreen screen = getPreferenceScreen();
            screen.removePreference(autoTransPref);
            screen.addPreference(autoTransPref);
        }
    }

    /**
     * A cancelled result, or one without an Intent, changes nothing. A URI that MediaStoreFile
     * accepts turns the SD flag on before the URI is stored and its grant taken; a null or
     * rejected URI goes to clearDestination. In both of those cases the summary is refreshed
     * afterwards.
     */
    private void onDestinationResult(ActivityResult result) {
        int resultCode = result.getResultCode();
        Intent data = result.getData();

        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (data == null) {
            return;
        }

        Uri uri = data.getData();
        if (uri != null && MediaStoreFile.isValidDestinationUri(settingsActivity.getApplicationContext(),
                uri)) {
            setUseSdCard(true);
            saveDestination(uri);
        } else {
            clearDestination();
        }
        updateDestinationSummary();
    }

    /**
     * Must run after onCreate has assigned autoTransPref and destPref.
     */
    private void updateVisibility() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();

        // Utilities.isEmpty decides: an empty stored BLE name removes the auto-transfer row, and
        // any other value shows it.
        String bleName = getApp()
                .getPreferences()
                .getString("str.bleName");
        /*
         * hide or show the pref of auto_transfer.
         */
        if (Utilities.isEmpty(bleName)) {
            preferenceScreen.removePreference(autoTransPref);
        } else {
            preferenceScreen.addPreference(autoTransPref);
        }

        boolean sdAvailable = MediaStoreFile.isSdCardAvailable(settingsActivity
                .getApplicationContext());
        boolean sdAccessible = MediaStoreFile.isSdCardAccessible(settingsActivity
                .getApplicationContext());
        boolean checkSd = getApp().getPreferences()
                .getBoolean("settings.imgTransUseSd");

        // The destination row appears when the SD card is both available and accessible, or
        // whenever the SD flag is already on, so a user who chose SD still sees it after the card
        // goes away. Example: available true, accessible false, flag false hides it; the same with
        // flag true shows it.
        if ((sdAvailable && sdAccessible) || checkSd) {
            preferenceScreen.addPreference(destPref);
        } else {
            preferenceScreen.removePreference(destPref);
        }
    }

    /**
     * Builds the resize row summary as "image / movie" from the two stored size settings, whose
     * keys are the ones ResizeSettingsFragment edits. The row must exist, which onResume checks
     * before calling.
     */
    private void updateResizeSummary(String preferenceKey, String imgTransSizeKey, String movTransSizeKey) {
        Preference pref = findPreference(preferenceKey);

        SettingsStore store = ((OIShareApplication) settingsActivity.getApplication()).getPreferences();
        String reImgSize = store.getSettingString(imgTransSizeKey);
        String reMovSize = store.getSettingString(movTransSizeKey);
        String imageSummary = "";
        String movieSummary = "";
        if (reImgSize != null) {
            // "original" shows a localized label. Any other value must split on "x" into exactly
            // two parts: "1024x768" becomes "1024 x 768", while "1024" leaves the image part
            // empty.
            if (reImgSize.equals("original")) {
                imageSummary = getResources().getString(2131821834);
            } else {
                String[] size = reImgSize.split("x");
                if (2 == size.length) {
                    imageSummary = size[0] + " x " + size[1];
                }
            }
        }
        if (reMovSize != null) {
            Resources res = getResources();
            // Starts from the raw value, so a size outside the four known names is shown as
            // stored; the known names are replaced by localized labels.
            movieSummary = reMovSize;
            if (reMovSize.equals("original")) {
                movieSummary = res.getString(2131821834);
            } else if (reMovSize.equals("FullHD")) {
                movieSummary = res.getString(2131821016);
            } else if (reMovSize.equals("HD")) {
                movieSummary = res.getString(2131821353);
            } else if (reMovSize.equals("WVGA")) {
                movieSummary = res.getString(2131822257);
            }
        }

        // Either side may be empty; with both settings null the summary is just " / ".
        pref.setSummary(imageSummary + " / " + movieSummary);
    }

    /**
     * Writes the flag read by updateVisibility, showDestinationDialog and
     * updateDestinationSummary; the stored destination URI is left untouched.
     */
    private void setUseSdCard(boolean useSd) {
        SettingsStore preferences = getApp().getPreferences();
        preferences.putBoolean("settings.imgTransUseSd", useSd);
    }

    private void clearDestination() {
    }

    /**
     * Shown when the auto-transfer switch is turned on without fine location permission; it only
     * informs, and its single button dismisses it.
     */
    private void showLocationPermissionDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(settingsActivity);
        // Plain newlines collapse when parsed as HTML, so they become <br> first to keep the line
        // breaks of the string resource.
        alertDialogBuilder.setMessage(HtmlCompat.fromHtml(getString(2131821727).replaceAll("\n", "<br>"), HtmlCompat.FROM_HTML_MODE_COMPACT));
        alertDialogBuilder.setPositiveButton(2131820820, null);
        Dialog alertDialog = alertDialogBuilder.create();
        // Touching outside does not dismiss it, but setCancelable is not called, so the back key
        // still can.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        // Applied after show() because AlertDialog builds its content views only when shown.
        Utilities.setDefaultDialogFontSize(alertDialog);
    }

    /**
     * Item 0 turns the SD flag off and item 1 turns it on. The preselected row follows the current
     * flag, so with the flag on the second item starts checked.
     */
    private void showDestinationDialog() {
        final SettingsStore preferences = getApp().getPreferences();

        int checkedItem = preferences.getBoolean("settings.imgTransUseSd") ? 1 : 0;
        android.app.AlertDialog.Builder dlgBuilder = new android.app.AlertDialog.Builder(
                settingsActivity);
        dlgBuilder.setCancelable(true);

        final Resources res = getResources();
        // A null listener means this button simply dismisses the dialog.
        dlgBuilder.setNegativeButton(2131822325, null);

        List<String> items = new ArrayList<String>() {
            {
                add(res.getString(2131820892));
                add(res.getString(2131821992));
            }
        };
        dlgBuilder.setTitle(res.getString(2131821988));
        dlgBuilder.setSingleChoiceItems(
                new ArrayAdapter<>(
                        settingsActivity,
                        android.R.layout.simple_list_item_single_choice,
                        items),
                checkedItem,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissed first, so a follow-up dialog from the branches below appears
                        // on its own.
                        dialog.dismiss();

                        if (which == 0) {
                            setUseSdCard(false);
                        } else {
                            String sdCardUriString = preferences.getString(
                                    "settings.imgTransDest");
                            boolean sdAvailable = MediaStoreFile
                                    .isSdCardAvailable(settingsActivity.getApplicationContext());
                            // When the card is not available the flag stays as it was and an
                            // explanation is shown instead.
                            if (!sdAvailable) {
                                showSdUnavailableDialog();
                            } else {
                                setUseSdCard(true);
                            }
                        }
                        // Runs for every choice, including the unavailable case, so the summary
                        // matches the stored flag.
                        updateDestinationSummary();
                    }
                }
        );

        Dialog dialog = dlgBuilder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Utilities.setDefaultDialogFontSize(dialog);
    }

    /**
     * Neither the back key nor an outside touch closes it; only its positive button does.
     */
    private void showSdUnavailableDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(settingsActivity);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(2131821993);
        alertDialogBuilder.setPositiveButton(2131822367, null);
        Dialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        Utilities.setDefaultDialogFontSize(alertDialog);
    }

    /**
     * The local destPref shadows the field of the same name, and both refer to the
     * "settings.imgTransDest" row. The two labels are the same strings as the items in
     * showDestinationDialog, so the summary names the selected item.
     */
    private void updateDestinationSummary() {
        LongTextPreference destPref = findPreference("settings.imgTransDest");
        Resources res = getResources();

        String summary = res.getString(2131820892);
        if (getApp().getPreferences().getBoolean("settings.imgTransUseSd")) {
            summary = res.getString(2131821992);
        }

        destPref.setSummary(summary);
    }

    /**
     * Only result code 2 acts: the host activity takes code 2, with the returned Intent when there
     * is one, and finishes, passing the result up one level. Any other code is ignored.
     */
    private void dispatchDefaultResult(ActivityResult result) {
        int resultCode = result.getResultCode();
        Intent data = result.getData();

        if (resultCode == 2) {
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "finishします。");
            }
            if (data != null) {
                settingsActivity.setResult(2, data);
            } else {
                settingsActivity.setResult(2);
            }
            settingsActivity.finish();
        }
    }

    /**
     * Callback for codes getActivityLauncher does not recognize; it writes a debug log and nothing
     * else.
     */
    private static void dispatchPrivacyResult(ActivityResult result) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "requestCodeが対象がいないので抜けます。");
        }
    }

    /**
     * Stores the new destination and moves the persisted URI grant from the old URI to it. A null
     * URI goes to clearDestination instead.
     */
    private void saveDestination(Uri uri) {
        if (uri == null) {
            clearDestination();
            return;
        }
        SettingsStore preferences = getApp().getPreferences();
        String oldUri = preferences.getString("settings.imgTransDest");
        // The new string is written before the old grant is released, so the stored setting
        // changes even if either permission call below fails.
        preferences.putString("settings.imgTransDest", uri.toString());
        try {
            if (!Utilities.isEmpty(oldUri)) {
                ContentResolver resolver = settingsActivity.getContentResolver();
                List<UriPermission> list = resolver.getPersistedUriPermissions();
                // The old grant is released only if it appears among the persisted permissions,
                // matched by string, and at most one is released. If the new URI equals the old
                // one, it is released here and taken again below.
                for (UriPermission permission : list) {
                    if (permission.getUri().toString().equals(oldUri)) {
                        resolver.releasePersistableUriPermission(Uri.parse(oldUri),
                                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        // Kept in its own try so a failure while releasing cannot stop the new grant from being
        // taken. takePersistableUriPermission throws SecurityException when the URI was not
        // granted as persistable; that is caught and the stored string remains.
        try {
            ContentResolver resolver = settingsActivity.getContentResolver();
            resolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the displayed entry text, not the stored value, so snapshots and comparisons use the
     * label the user sees.
     */
    private String getListValue(String key) {
        ListPreference preference = findPreference(key);
        return preference.getEntry().toString();
    }

    /**
     * Encodes the checkbox state as a string so both kinds of value share one map and compare with
     * Objects.equals.
     */
    private String getCheckBoxValue(String key) {
        LongTextCheckBoxPreference preference = findPreference(key);
        return preference.isChecked() ? "checked" : "unchecked";
    }

    /**
     * Only these six settings are recorded; auto transfer, destination and resize sizes are not
     * part of the comparison.
     */
    private void snapshotValues() {
        savedValues.put("settings.imgTransThumbSize", getListValue("settings.imgTransThumbSize"));
        savedValues.put("settings.imgTransThumbOrder", getListValue("settings.imgTransThumbOrder"));
        savedValues.put("settings.is.thumbAspect", getCheckBoxValue("settings.is.thumbAspect"));
        savedValues.put("settings.is.showMovie", getCheckBoxValue("settings.is.showMovie"));
        savedValues.put("settings.is.showRaw", getCheckBoxValue("settings.is.showRaw"));
        savedValues.put("settings.is.showSavedFile", getCheckBoxValue("settings.is.showSavedFile"));
    }

    /**
     * Checks each current value against the snapshot in a fixed order and returns true at the
     * first difference. Example: a different thumbnail order than at onCreate returns true without
     * looking at the checkboxes.
     */
    public boolean hasChangedSettings() {
        if (!Objects.equals(savedValues.get("settings.imgTransThumbSize"), getListValue("settings.imgTransThumbSize"))) {
            return true;
        }
        if (!Objects.equals(savedValues.get("settings.imgTransThumbOrder"), getListValue("settings.imgTransThumbOrder"))) {
            return true;
        }
        if (!Objects.equals(savedValues.get("settings.is.thumbAspect"), getCheckBoxValue("settings.is.thumbAspect"))) {
            return true;
        }
        if (!Objects.equals(savedValues.get("settings.is.showMovie"), getCheckBoxValue("settings.is.showMovie"))) {
            return true;
        }
        if (!Objects.equals(savedValues.get("settings.is.showRaw"), getCheckBoxValue("settings.is.showRaw"))) {
            return true;
        }
        return !Objects.equals(savedValues.get("settings.is.showSavedFile"), getCheckBoxValue("settings.is.showSavedFile"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // super.onCreate runs onCreatePreferences, so the preference tree exists before any
        // findPreference call below.
        super.onCreate(savedInstanceState);

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsImgTransActivity.onCreate");
        }

        // Taken before any listener is attached, so it records the values as they were on entering
        // the screen.
        snapshotValues();

        // Opens the resize screen in the same container and adds it to the back stack; back
        // returns here, and onResume then rebuilds the resize summary.
        findPreference("settings.resize")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference p) {
                        if (AppLogger.isDebugLoggable()) {
                            AppLogger.debug(TAG, "SettingsImgTransActivity.onCreate#OnPreferenceChangeListener.onPreferenceChange resize");
                        }
                        //  replace current context to resize fragment.
                        getParentFragmentManager()
                                .beginTransaction()
                                .replace(R.id.container_settings, new ResizeSettingsFragment())
                                .addToBackStack(null)
                                .commit();
                        return true;
                    }
                });

        final ListPreference thumbSizePref =
                findPreference("settings.imgTransThumbSize");
        // The change listener runs before the new value is stored, so getEntry would still give
        // the old label. The summary is taken from the entry at the new value's index instead, and
        // returning true lets the value be saved.
        thumbSizePref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object val) {
                        if (AppLogger.isDebugLoggable()) {
                            AppLogger.debug(TAG, "SettingsImgTransActivity.onCreate#OnPreferenceChangeListener.onPreferenceChange imgTransThumbSize");
                        }
                        String newValue = (String) val;
                        CharSequence[] entries = thumbSizePref.getEntries();
                        int i = thumbSizePref.findIndexOfValue(newValue);
                        CharSequence summary = entries[i];
                        thumbSizePref.setSummary(summary);
                        return true;
                    }
                }
        );


        final ListPreference imgTransThumbOrderPref =
                findPreference("settings.imgTransThumbOrder");
        // Same summary update as the thumbnail size list, for the thumbnail order.
        imgTransThumbOrderPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object val) {
                        if (AppLogger.isDebugLoggable()) {
                            AppLogger.debug(TAG, "SettingsImgTransActivity.onCreate#OnPreferenceChangeListener.onPreferenceChange imgTransThumbOrder");
                        }
                        String newValue = (String) val;
                        CharSequence[] entries = imgTransThumbOrderPref.getEntries();
                        int i = imgTransThumbOrderPref.findIndexOfValue(newValue);
                        CharSequence summary = entries[i];
                        imgTransThumbOrderPref.setSummary(summary);
                        return true;
                    }
                }
        );

        autoTransPref = findPreference("settings.is.autoTrans");
        autoTransPref.setTitle(2131822036);
        autoTransPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                PreferenceScreen screen = getPreferenceScreen();
                boolean isChecked = ((Boolean) newValue).booleanValue();
                // Turning the switch off is always allowed. Turning it on needs fine location and
                // then background location, and it returns true only when both are granted.
                if (isChecked) {
                    if (settingsActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        if (settingsActivity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            return true;
                        } else {
                            // Fine location is granted but background location is not: explain why
                            // it is needed, and return false so the switch stays off until the
                            // permission flow completes.
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(settingsActivity);
                            alertDialogBuilder.setNegativeButton(2131822325, null);
                            alertDialogBuilder.setMessage(HtmlCompat.fromHtml(getString(2131821726).replaceAll("\n", "<br>"), HtmlCompat.FROM_HTML_MODE_COMPACT));
                            alertDialogBuilder.setPositiveButton(2131822367,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Checked again on click because the permission may
                                            // have been granted while the dialog was open; the
                                            // launched activity's result arrives in
                                            // onBackgroundLocationResult.
                                            if (settingsActivity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                                Intent intent = new Intent(settingsActivity, RequestBackGroundLocationActivity.class);
                                                getActivityLauncher(backgroundLocationRequestCode)
                                                        .launch(intent);
                                            }
                                        }
                                    });
                            Dialog alertDialog = alertDialogBuilder.create();
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.show();
                            Utilities.setDefaultDialogFontSize(alertDialog);
                            return false;
                        }
                    } else {
                        // Without fine location the switch is refused and only an informational
                        // dialog is shown; no permission request starts here.
                        showLocationPermissionDialog();
                        return false;
                    }
                }
                return true;
            }
        });

        destPref = findPreference("settings.imgTransDest");

        destPref.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pref) {
                        showDestinationDialog();
                        return false;
                    }
                });
        LongTextCheckBoxPreference showRawPref = findPreference("settings.is.showRaw");
        showRawPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        SettingsStore preferences = getApp().getPreferences();
                        // Turning raw display on shows a notice, but the listener returns true
                        // either way, so the new value is saved.
                        if (newValue != null && newValue instanceof Boolean && (boolean) newValue == true) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                    settingsActivity);
                            alertDialogBuilder.setMessage(2131821735);
                            alertDialogBuilder.setCancelable(false);
                            alertDialogBuilder.setPositiveButton(2131820820, null);
                            Dialog alertDialog = alertDialogBuilder.create();
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.show();
                            Utilities.setDefaultDialogFontSize(alertDialog);
                        }
                        return true;
                    }
                });
        // Both calls rely on destPref and autoTransPref having been assigned above.
        updateDestinationSummary();
        updateVisibility();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsImgTransActivity.onOptionsItemSelected itemId: " + itemId);
        }
        // Home reports 12 when nothing in the snapshot changed and 13 when hasChangedSettings
        // finds a difference, then finishes the host activity. Other items go to the base class.
        int resultCode = 12;
        if (itemId == android.R.id.home) {
            if (hasChangedSettings()) {
                resultCode = 13;
            }
            settingsActivity.setResult(resultCode);
            settingsActivity.finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsImgTransActivity.onResume");
        }

        isResumed = false;

        // The sizes may have been changed in ResizeSettingsFragment, which returns here through
        // the back stack, so this summary is rebuilt on each resume.
        if (findPreference("settings.resize") != null) {
            updateResizeSummary("settings.resize", "settings.imgTransSize", "settings.movTransSize");
        }

        final ListPreference thumbSizePref =
                findPreference("settings.imgTransThumbSize");
        if (thumbSizePref != null) {
            // getEntry gives the label of the stored value; with no stored value it is null, and
            // the summary is cleared.
            thumbSizePref.setSummary(thumbSizePref.getEntry());
        }

        final ListPreference imgTransThumbOrderPref =
                findPreference("settings.imgTransThumbOrder");
        if (imgTransThumbOrderPref != null) {
            imgTransThumbOrderPref.setSummary(imgTransThumbOrderPref.getEntry());
        }

        // Runs again because the stored BLE name and the SD card state can change while the screen
        // is away.
        updateVisibility();
    }
}
