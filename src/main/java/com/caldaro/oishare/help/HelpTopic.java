/*
 * Builds the help screens as data: create maps an integer topic id to a HelpTopic holding a title
 * and an ordered list of HelpItem steps, each filled from Android string and drawable resources
 * through the given Context. Each topic has its own private add method that appends its steps in
 * the order they should be read. Some summaries, details and action labels go through
 * Utilities.parseHtmlWithImages, which is why HelpItem keeps text as CharSequence rather than
 * String. The Wi-Fi SSID topic also reads two shared-preference values to decide whether its step
 * gets detail text. Callers pull the steps out with copyItemsTo once create has returned.
 */
package com.caldaro.oishare.help;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.caldaro.oishare.R;

import app.util.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * A title plus a growable list of steps; a new instance has an empty list and a null title until
 * setTitle is called.
 */
public class HelpTopic {

    /**
     * Stays null when create gets an id that no case matches.
     */
    private String title;
    /**
     * Kept in the order addItem was called, and that order is the order of the steps.
     */
    private List<HelpItem> items;

    /**
     * Topic ids passed to create; each value is distinct and must match a case in its switch, or
     * create returns an empty topic.
     */
    public static final int PAIRING_HELP_TOPIC         = 1;
    public static final int FIRST_USE_HELP_TOPIC       = 2;
    public static final int SAFETY_HELP_TOPIC          = 3;
    public static final int FIRMWARE_HELP_TOPIC        = 4;
    public static final int CAMERA_SETTINGS_HELP_TOPIC = 5;
    public static final int WIFI_SSID_HELP_TOPIC       = 6;
    /**
     * Ids 7 and 8 reuse the first-use title but add only one step each.
     */
    public static final int SINGLE_STEP_HELP_TOPIC_ONE = 7;
    public static final int SINGLE_STEP_HELP_TOPIC_TWO = 8;

    /**
     * A second group of ids, 9 to 12, for the phone-side settings topics.
     */
    public static final int SMARTPHONE_SETTINGS_HELP_TOPIC = 9;
    public static final int LOCATION_SETTINGS_HELP_TOPIC   = 10;
    public static final int WIFI_SETTINGS_HELP_TOPIC       = 11;
    public static final int BLUETOOTH_SETTINGS_HELP_TOPIC  = 12;

    /**
     * The list is created here so that addItem and copyItemsTo never meet a null list.
     */
    public HelpTopic() {
        this.items = new ArrayList<>();
    }

    /**
     * Looks up the title and fills the steps for one id. The Integer is unboxed by the switch, so
     * a null id throws NullPointerException. An id with no case, such as 0 or 13, gives a topic
     * with a null title and no items. For example, create(ctx, 6) gives the configuring-Wi-Fi
     * title and the single step built by addWifiSsidSteps.
     */
    public static HelpTopic create(Context context, Integer topic) {
        Resources res = context.getResources();

        HelpTopic ans = new HelpTopic();
        switch (topic) {
            case PAIRING_HELP_TOPIC:
                ans.setTitle(res.getString(R.string.label_set_up_pairing_the_camera));
                addPairingSteps(context, ans);
                break;
            case FIRST_USE_HELP_TOPIC:
                ans.setTitle(res.getString(R.string.label_first_time_use));
                addFirstUseSteps(context, ans);
                break;
            case SAFETY_HELP_TOPIC:
                ans.setTitle(res.getString(R.string.label_safety_precautions));
                addSafetySteps(context, ans);
                break;
            case FIRMWARE_HELP_TOPIC:
                ans.setTitle(res.getString(R.string.label_checking_for_firmware_updates));
                addFirmwareSteps(context, ans);
                break;
            case CAMERA_SETTINGS_HELP_TOPIC:
                ans.setTitle(res.getString(R.string.label_configuring_camera_settings));
                addCameraSettingsSteps(context, ans);
                break;
            case WIFI_SSID_HELP_TOPIC:
                ans.setTitle(res.getString(R.string.label_configuring_wifi_settings));
                addWifiSsidSteps(context, ans);
                break;
            case SINGLE_STEP_HELP_TOPIC_ONE:
                ans.setTitle(res.getString(R.string.label_first_time_use));
                addSingleStepOne(context, ans);
                break;
            case SINGLE_STEP_HELP_TOPIC_TWO:
                ans.setTitle(res.getString(R.string.label_first_time_use));
                addSingleStepTwo(context, ans);
                break;

            case SMARTPHONE_SETTINGS_HELP_TOPIC:
                ans.setTitle(res.getString(R.string.label_configuring_smartphone_settings));
                addSmartphoneSteps(context, ans);
                break;
            case LOCATION_SETTINGS_HELP_TOPIC:
                ans.setTitle(res.getString(R.string.label_configuring_location_settings));
                addLocationSteps(context, ans);
                break;
            // Id 11 uses addSettingsSteps, not addWifiSsidSteps; the Wi-Fi SSID id 6 and this id
            // build different steps under different titles.
            case WIFI_SETTINGS_HELP_TOPIC:
                ans.setTitle(res.getString(R.string.label_configuring_wifi_settings_only));
                addSettingsSteps(context, ans);
                break;
            case BLUETOOTH_SETTINGS_HELP_TOPIC:
                ans.setTitle(res.getString(R.string.label_configuring_bluetooth_settings));
                addBluetoothSteps(context, ans);
                break;
        }
        return ans;
    }

    /**
     * Five plain steps with no action flag; the third, fourth and fifth reuse the help_001_3 icon.
     */
    private static void addPairingSteps(Context context, HelpTopic topic) {
        HelpItem item = new HelpItem();
        item.setIconResId(R.drawable.help_001_1);
        item.setTitle(context.getResources().getString(R.string.label_set_up_step_one));
        item.setSummary(context.getResources().getString(R.string.label_set_up_step_one_instr));
        item.setHasAction(false);
        topic.addItem(item);

        item = new HelpItem();
        item.setIconResId(R.drawable.help_001_2);
        item.setTitle(context.getResources().getString(R.string.label_set_up_step_two));
        item.setSummary(context.getResources().getString(R.string.label_set_up_step_two_instr));
        item.setHasAction(false);
        topic.addItem(item);

        item = new HelpItem();
        item.setIconResId(R.drawable.help_001_3);
        item.setTitle(context.getResources().getString(R.string.label_set_up_step_three));
        item.setSummary(context.getResources().getString(R.string.label_set_up_step_three_instr));
        item.setHasAction(false);
        topic.addItem(item);

        item = new HelpItem();
        item.setIconResId(R.drawable.help_001_3);
        item.setTitle(context.getResources().getString(R.string.label_set_up_step_four));
        item.setSummary(context.getResources().getString(R.string.label_set_up_step_four_instr));
        item.setHasAction(false);
        topic.addItem(item);

        item = new HelpItem();
        item.setIconResId(R.drawable.help_001_3);
        item.setTitle(context.getResources().getString(R.string.label_set_up_step_five));
        item.setSummary(context.getResources().getString(R.string.label_set_up_step_five_instr));
        item.setHasAction(false);
        topic.addItem(item);
    }

    /**
     * Three steps: a plain power-on note, then two whose summaries are parsed through
     * parseHtmlWithImages and that carry the action flag. The last one also has a plain detail
     * line.
     */
    private static void addCameraSettingsSteps(Context context, HelpTopic topic) {
        HelpItem item = new HelpItem();
        item.setIconResId(R.drawable.ic_help_camera);
        item.setTitle(context.getResources().getString(R.string.label_during_camera_power_on));
        item.setSummary(context.getResources().getString(R.string.label_during_camera_power_on_instr));
        item.setHasAction(false);
        topic.addItem(item);

        item = new HelpItem();
        item.setIconResId(R.drawable.ic_help_settings);
        item.setTitle(context.getResources().getString(R.string.label_configure_camera_menu_wifi));
        // The parsed result is stored as a CharSequence summary, so whatever styling it carries is
        // kept on the item.
        item.setSummary(Utilities.parseHtmlWithImages(
                context.getApplicationContext(),
                context.getResources().getString(R.string.label_configure_camera_menu_wifi_instr)
        ));
        item.setHasAction(true);
        topic.addItem(item);

        item = new HelpItem();
        item.setIconResId(R.drawable.ic_help_configure);
        item.setTitle(context.getResources().getString(R.string.label_configure_wifi_description_title));
        item.setSummary(Utilities.parseHtmlWithImages(
                context.getApplicationContext(),
                context.getResources().getString(R.string.label_configure_wifi_description)
        ));
        item.setDetail(context.getResources().getString(R.string.label_select_wifi_network));
        item.setHasAction(true);
        topic.addItem(item);
    }

    /**
     * Four steps; only the third is flagged as having an action.
     */
    private static void addSmartphoneSteps(Context context, HelpTopic topic) {
        HelpItem item = new HelpItem();
        item.setIconResId(R.drawable.help_005_0);
        item.setTitle(context.getResources().getString(R.string.label_connect_step_one));
        item.setSummary(context.getResources().getString(R.string.label_connect_step_one_instr));
        item.setHasAction(false);
        topic.addItem(item);

        item = new HelpItem();
        item.setIconResId(R.drawable.help_005_0a);
        item.setTitle(context.getResources().getString(R.string.label_connect_step_two));
        item.setSummary(context.getResources().getString(R.string.label_connect_step_two_instr));
        item.setHasAction(false);
        topic.addItem(item);

        item = new HelpItem();
        item.setIconResId(R.drawable.help_005_1);
        item.setTitle(context.getResources().getString(R.string.label_connect_step_three));
        item.setSummary(context.getResources().getString(R.string.label_connect_step_three_instr));
        item.setHasAction(true);
        topic.addItem(item);

        item = new HelpItem();
        item.setIconResId(R.drawable.help_005_2);
        item.setTitle(context.getResources().getString(R.string.label_connect_step_four));
        item.setSummary(context.getResources().getString(R.string.label_connect_step_four_instr));
        item.setHasAction(false);
        topic.addItem(item);
    }

    /**
     * Two steps: the first summary is parsed text, the second is plain text with a plain detail
     * line.
     */
    private static void addSettingsSteps(Context context, HelpTopic topic) {
        HelpItem item = new HelpItem();
        item.setIconResId(R.drawable.help_006_1);
        item.setTitle(context.getResources().getString(R.string.label_configure_wifi_settings_step_one));
        item.setSummary(Utilities.parseHtmlWithImages(
                context.getApplicationContext(),
                context.getResources().getString(R.string.label_configure_wifi_settings_step_one_instr)
        ));
        item.setHasAction(false);
        topic.addItem(item);

        item = new HelpItem();
        item.setIconResId(R.drawable.help_006_2);
        item.setTitle(context.getResources().getString(R.string.label_configure_wifi_settings_step_two));
        item.setSummary(context.getResources().getString(R.string.label_configure_wifi_settings_step_two_instr));
        item.setDetail(context.getResources().getString(R.string.label_configure_wifi_settings_step_two_instr_one));
        item.setHasAction(false);
        topic.addItem(item);
    }

    /**
     * Three steps; the second and third have parsed summaries and the action flag, and the third
     * adds a plain detail line.
     */
    private static void addBluetoothSteps(Context context, HelpTopic topic) {
        HelpItem item = new HelpItem();
        item.setIconResId(R.drawable.help_007_step_one);
        item.setTitle(context.getResources().getString(R.string.label_bluetooth_connect_step_one));
        item.setSummary(context.getResources().getString(R.string.label_bluetooth_connect_step_one_instr));
        item.setHasAction(false);
        topic.addItem(item);

        item = new HelpItem();
        item.setIconResId(R.drawable.help_007_2);
        item.setTitle(context.getResources().getString(R.string.label_bluetooth_connect_step_two));
        item.setSummary(Utilities.parseHtmlWithImages(
                context.getApplicationContext(),
                context.getResources().getString(R.string.label_bluetooth_connect_step_two_instr)
        ));
        item.setHasAction(true);
        topic.addItem(item);

        item = new HelpItem();
        item.setIconResId(R.drawable.help_007_step_three);
        item.setTitle(context.getResources().getString(R.string.label_bluetooth_connect_step_three));
        item.setSummary(Utilities.parseHtmlWithImages(
                context.getApplicationContext(),
                context.getResources().getString(R.string.label_bluetooth_connect_step_three_instr_1)
        ));
        item.setDetail(context.getResources().getString(R.string.label_bluetooth_connect_step_three_instr_2));
        item.setHasAction(true);
        topic.addItem(item);
    }

    /**
     * Two steps, both flagged with an action. The first parses both its summary and its detail;
     * the second parses only its summary.
     */
    private static void addLocationSteps(Context context, HelpTopic topic) {
        HelpItem item = new HelpItem();
        item.setIconResId(R.drawable.help_008_1);
        item.setTitle(context.getResources().getString(R.string.label_location_bluetooth_step_one));
        item.setSummary(Utilities.parseHtmlWithImages(
                context.getApplicationContext(),
                context.getResources().getString(R.string.label_location_bluetooth_step_one_instr_one)
        ));
        item.setDetail(Utilities.parseHtmlWithImages(
                context.getApplicationContext(),
                context.getResources().getString(R.string.label_location_bluetooth_step_one_instr_two)
        ));
        item.setHasAction(true);
        topic.addItem(item);

        item = new HelpItem();
        item.setIconResId(R.drawable.help_008_2);
        item.setTitle(context.getResources().getString(R.string.label_location_bluetooth_step_two));
        item.setSummary(Utilities.parseHtmlWithImages(
                context.getApplicationContext(),
                context.getResources().getString(R.string.label_location_bluetooth_step_two_instr)
        ));
        item.setDetail(context.getResources().getString(R.string.label_location_bluetooth_step_two_instr_one));
        item.setHasAction(true);
        topic.addItem(item);
    }

    /**
     * Builds a single step that carries a link and a note, with two numbered actions whose labels
     * name the location and Wi-Fi-only settings topics. Whether the step gets its extra detail
     * line depends on two stored preference values.
     */
    private static void addWifiSsidSteps(Context context, HelpTopic topic) {
        String ssid;
        boolean supportLocation;

        HelpItem item = new HelpItem();
        item.setIconResId(R.drawable.help_012_0);
        item.setTitle(context.getResources().getString(R.string.label_mobile_network_ssid));
        item.setSummary(context.getResources().getString(R.string.label_mobile_network_ssid_instr));

        // Values are read from a private preference file by name; the file name and both keys must
        // match the ones under which the values were written, or the defaults below are returned.
        SharedPreferences preferences = context.getSharedPreferences(
                "com.caldaro.oishare.preference",
                Context.MODE_PRIVATE);

        ssid = preferences.getString("str.wifi.camera.ssid", null);
        // When the key is absent this is false, so only a stored SSID is then needed for the
        // detail line.
        supportLocation = preferences.getBoolean("is.CameraSupportBleLocation", false);

        // The detail is set only when an SSID is stored and the location flag is false. For
        // example, a stored SSID with the flag true gives no detail line; a stored SSID with the
        // flag false or missing adds it.
        if (!Utilities.isEmpty(ssid) && !supportLocation) {
            item.setDetail(context.getResources().getString(R.string.label_mobile_network_ssid_instr_one));
        }
        item.setHasAction(false);
        item.setHasLink(true);
        // Each action code is set next to the label stored for it: primary code 3 with the
        // location-settings label, secondary code 2 with the Wi-Fi-only label.
        item.setPrimaryAction(3);
        item.setActionLabel(context.getResources().getString(R.string.label_configuring_location_settings));
        item.setHasNote(true);
        item.setSecondaryAction(2);
        item.setSecondaryActionLabel(context.getResources().getString(R.string.label_configuring_wifi_settings_only));

        topic.addItem(item);
    }

    /**
     * Five steps. The first is a link step with primary action 2 whose label is the parsed
     * camera-settings title, and it has no note or secondary action. The rest are version-check
     * steps, most of them flagged with an action.
     */
    private static void addFirmwareSteps(Context context, HelpTopic topic) {
        HelpItem item = new HelpItem();
        item.setIconResId(R.drawable.help_010_0);
        item.setTitle(context.getResources().getString(R.string.label_how_to_reach_camera_menu));
        item.setSummary(Utilities.parseHtmlWithImages(
                context.getApplicationContext(),
                context.getResources().getString(R.string.label_how_to_reach_camera_menu_instr)
        ));
        item.setHasAction(false);
        item.setHasLink(true);
        item.setPrimaryAction(2);
        // The action label is also run through parseHtmlWithImages, so it may carry styling like
        // the summaries.
        item.setActionLabel(
                Utilities.parseHtmlWithImages(
                        context.getApplicationContext(),
                        context.getResources().getString(R.string.label_configuring_camera_settings)
                )
        );
        topic.addItem(item);

        item = new HelpItem();
        item.setIconResId(R.drawable.help_010_1);
        item.setTitle(context.getResources().getString(R.string.label_check_camera_version_camera_step_one));
        item.setSummary(Utilities.parseHtmlWithImages(
                context.getApplicationContext(),
                context.getResources().getString(R.string.label_check_camera_version_camera_step_one_instr_one)
        ));
        item.setDetail(Utilities.parseHtmlWithImages(
                context.getApplicationContext(),
                context.getResources().getString(R.string.label_check_camera_version_camera_step_one_instr_two)
        ));
        item.setHasAction(true);
        topic.addItem(item);

        item = new HelpItem();
        item.setIconResId(R.drawable.help_010_2);
        item.setTitle(context.getResources().getString(R.string.label_check_camera_version_camera_step_two));
        item.setSummary(context.getResources().getString(R.string.label_check_camera_version_camera_step_two_instr));
        item.setHasAction(true);
        topic.addItem(item);

        item = new HelpItem();
        item.setIconResId(R.drawable.help_010_3);
        item.setTitle(context.getResources().getString(R.string.label_check_camera_version_camera_step_three));
        item.setSummary(context.getResources().getString(R.string.label_check_camera_version_camera_step_three_instr));
        item.setHasAction(false);
        topic.addItem(item);

        item = new HelpItem();
        item.setIconResId(R.drawable.help_010_4);
        item.setTitle(context.getResources().getString(R.string.label_check_camera_version_camera_step_four));
        item.setSummary(Utilities.parseHtmlWithImages(
                context.getApplicationContext(),
                context.getResources().getString(R.string.label_check_camera_version_camera_step_four_instr_one)
        ));
        item.setDetail(Utilities.parseHtmlWithImages(
                context.getApplicationContext(),
                context.getResources().getString(R.string.label_check_camera_version_camera_step_four_instr_two)
        ));
        item.setHasAction(true);
        topic.addItem(item);
    }

    /**
     * Three steps with no action flag; the third builds its detail from three strings before the
     * item is created.
     */
    private static void addSafetySteps(Context context, HelpTopic topic) {
        HelpItem item = new HelpItem();
        item.setIconResId(R.drawable.help_011_1);
        item.setTitle(context.getResources().getString(R.string.label_safety_step_one));
        item.setSummary(Utilities.parseHtmlWithImages(
                context.getApplicationContext(),
                context.getResources().getString(R.string.label_safety_step_one_instr)));
        item.setDetail(context.getResources().getString(R.string.label_safety_step_one_instr_one));
        item.setHasAction(false);
        topic.addItem(item);

        item = new HelpItem();
        item.setIconResId(R.drawable.help_011_2);
        item.setTitle(context.getResources().getString(R.string.label_safety_step_two));
        item.setSummary(context.getResources().getString(R.string.label_safety_step_two_instr));
        item.setHasAction(false);
        topic.addItem(item);

        // The detail is the first string, a blank line, the second string, a line break, then the
        // third string. For parts "A", "B" and "C" the result is "A\n\nB\nC". It is stored as
        // plain text and not parsed.
        String step_three = context.getResources().getString(R.string.label_safety_step_three_instr_one);
        step_three += "\n\n";
        step_three += context.getResources().getString(R.string.label_safety_step_three_instr_two);
        step_three += "\n";
        step_three += context.getResources().getString(R.string.label_safety_step_three_instr_three);

        item = new HelpItem();
        item.setIconResId(R.drawable.help_011_3);
        item.setTitle(context.getResources().getString(R.string.label_safety_step_three));
        item.setSummary(Utilities.parseHtmlWithImages(
                context.getApplicationContext(),
                context.getResources().getString(R.string.label_safety_step_three_instr)
        ));
        item.setDetail(step_three);
        item.setHasAction(false);
        topic.addItem(item);
    }

    /**
     * Four steps; the third is a link step that carries both a primary and a secondary action,
     * each with a parsed label.
     */
    private static void addFirstUseSteps(Context context, HelpTopic topic) {
        HelpItem item = new HelpItem();
        item.setIconResId(R.drawable.help_000_1);
        item.setTitle(context.getResources().getString(R.string.label_include_app_intro_one));
        item.setSummary(context.getResources().getString(R.string.label_include_app_intro_one_instr));
        item.setDetail(context.getResources().getString(R.string.label_include_app_intro_two));
        item.setHasAction(false);
        topic.addItem(item);

        item = new HelpItem();
        item.setIconResId(R.drawable.help_000_2);
        item.setTitle(context.getResources().getString(R.string.label_use_app_with_supported_devices));
        item.setSummary(Utilities.parseHtmlWithImages(
                context.getApplicationContext(),
                context.getResources().getString(R.string.label_use_app_with_supported_devices_instr)));
        item.setDetail(context.getResources().getString(R.string.label_use_app_with_supported_devices_instr_one));
        item.setHasAction(true);
        topic.addItem(item);

        item = new HelpItem();
        item.setIconResId(R.drawable.help_000_3);
        item.setTitle(context.getResources().getString(R.string.label_connect_camera_to_smartphone));
        item.setSummary(Utilities.parseHtmlWithImages(
                context.getApplicationContext(),
                context.getResources().getString(R.string.label_connect_camera_to_smartphone_instr)
        ));
        item.setHasAction(false);
        item.setHasLink(true);
        // Both the primary and the secondary action use code 1; only their labels differ
        // (smartphone help versus camera help).
        item.setPrimaryAction(1);
        item.setActionLabel(
                Utilities.parseHtmlWithImages(
                        context.getApplicationContext(),
                        context.getResources().getString(R.string.label_smartphone_configuration_help)
                )
        );
        // The note flag is set together with the secondary action, as in addWifiSsidSteps.
        item.setHasNote(true);
        item.setSecondaryAction(1);
        item.setSecondaryActionLabel(
                Utilities.parseHtmlWithImages(
                        context.getApplicationContext(),
                        context.getResources().getString(R.string.label_camera_configuration_help))
        );
        topic.addItem(item);

        item = new HelpItem();
        item.setIconResId(R.drawable.help_000_4);
        item.setTitle(context.getResources().getString(R.string.label_presets_instr));
        item.setSummary(Utilities.parseHtmlWithImages(
                context.getApplicationContext(),
                context.getResources().getString(R.string.label_presets_instr_one)));
        item.setDetail(context.getResources().getString(R.string.label_presets_instr_two));
        item.setHasAction(false);
        topic.addItem(item);
    }

    /*
     * Dedicated single-step help topics.
     */
    private static void addSingleStepOne(Context context, HelpTopic topic) {
        // One step with the same title as the third first-use step, but its own icon and a parsed
        // tethering instruction.
        HelpItem item = new HelpItem();
        item.setIconResId(R.drawable.help_single_001);
        item.setTitle(context.getResources().getString(R.string.label_connect_camera_to_smartphone));
        item.setSummary(Utilities.parseHtmlWithImages(
                context.getApplicationContext(),
                context.getResources().getString(R.string.label_enabling_camera_wifi_tethering_instr)));
        item.setHasAction(false);
        topic.addItem(item);
    }

    /**
     * Same shape and title as addSingleStepOne; only the icon and instruction string differ.
     */
    private static void addSingleStepTwo(Context context, HelpTopic topic) {
        HelpItem item = new HelpItem();
        item.setIconResId(R.drawable.help_single_002);
        item.setTitle(context.getResources().getString(R.string.label_connect_camera_to_smartphone));
        item.setSummary(Utilities.parseHtmlWithImages(
                context.getApplicationContext(),
                context.getResources().getString(R.string.label_enabling_camera_wifi_tethering_instr_two)));
        item.setHasAction(false);
        topic.addItem(item);
    }

    /**
     * Appends with no check, so nulls and duplicates are kept and shown in that order.
     */
    public void addItem(HelpItem item) {
        this.items.add(item);
    }

    /**
     * Appends to the caller's list without clearing it, so calling twice repeats every step.
     * addAll copies references, not items, so changing an item in the list also changes it here.
     */
    public void copyItemsTo(List<HelpItem> list) {
        list.addAll(this.items);
    }

    /**
     * Null for unmatched ids, since create then never calls setTitle.
     */
    public String getTitle() {
       return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A mutable holder for one step. Unset fields keep Java defaults: null text and icon, false
     * flags, and 0 for both action codes. Steps that never set an action therefore report code 0.
     */
    public static class HelpItem {

        /**
         * Boxed, so it is null until set; every add method in create sets it.
         */
        private Integer iconResId;
        /**
         * Detail is optional and stays null on most steps that never call setDetail, so readers
         * must allow for null.
         */
        private CharSequence summary, detail, title;
        private boolean hasAction, hasLink;
        private CharSequence actionLabel, secondaryActionLabel;
        /**
         * Set only on link steps (Wi-Fi SSID, firmware, first use); a plain step leaves both at 0.
         */
        private int primaryAction, secondaryAction;
        /**
         * Set true only on the steps that also set a secondary action.
         */
        private boolean hasNote;

        public HelpItem() {
        }

        public CharSequence getActionLabel() {
            return actionLabel;
        }

        public CharSequence getSecondaryActionLabel() {
            return secondaryActionLabel;
        }

        public int getPrimaryAction() {
            return primaryAction;
        }

        public int getSecondaryAction() {
            return secondaryAction;
        }

        public Integer getIconResId() {
            return iconResId;
        }

        public CharSequence getSummary() {
            return summary;
        }

        public CharSequence getDetail() {
            return detail;
        }

        public CharSequence getTitle() {
            return title;
        }

        /**
         * Set explicitly on most steps; the Wi-Fi SSID, firmware and first-use link steps set it
         * false.
         */
        public boolean hasAction() {
            return hasAction;
        }

        /**
         * True only on the link steps that also set a primary action and its label.
         */
        public boolean hasLink() {
            return hasLink;
        }

        public boolean hasNote() {
            return hasNote;
        }

        public void setHasAction(boolean mode) {
            this.hasAction = mode;
        }

        public void setHasLink(boolean mode) {
            this.hasLink = mode;
        }

        public void setActionLabel(CharSequence label) {
            this.actionLabel = label;
        }

        public void setHasNote(boolean mode) {
            this.hasNote = mode;
        }

        public void setSecondaryActionLabel(CharSequence label) {
            this.secondaryActionLabel = label;
        }

        public void setPrimaryAction(int action) {
            this.primaryAction = action;
        }

        public void setSecondaryAction(int action) {
            this.secondaryAction = action;
        }

        public void setIconResId(Integer resId) {
            this.iconResId = resId;
        }

        public void setSummary(CharSequence summary) {
            this.summary = summary;
        }

        /**
         * Accepts either plain or parsed text; the safety step passes a joined multi-line String.
         */
        public void setDetail(CharSequence detail) {
            this.detail = detail;
        }

        /**
         * Takes a CharSequence, although every caller passes a plain resource String.
         */
        public void setTitle(CharSequence charSeq) {
            this.title = charSeq;
        }
    }
}
