package com.caldaro.oishare.palette.jorudan.baseAct;

import android.app.ActionBar;
import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.caldaro.oishare.R;

import params.EditParams;

/**
 * Host of the photo-edit screens: one tab per tool (art filter, tone, colour creator, exposure and
 * contrast, saturation, white balance, dehaze and clarity, vignetting, signs). Started by the crop
 * screen with the image as data and its Exif orientation as "Orientation". The tabs reach it
 * through getParent() for the shared options menu, the action bar and the tab widget.
 */
public class MainTabActivity extends TabActivity {

    /** Set by the art filter tab while a touch must not switch tabs. */
    public boolean touchLocked = false;

    private Menu optionsMenu;
    private boolean resetVisible = false;
    private boolean editModeUi = false;
    private int tabWidgetHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri imageUri = intent.getData();
        EditParams.getInstance().setImageUri(imageUri);
        getSharedPreferences("SelectFilterActivityPref", MODE_PRIVATE).edit()
                .putInt("Orientation", intent.getIntExtra("Orientation", 0)).apply();

        TabHost tabHost = getTabHost();
        addTab(tabHost, "filter", R.string.tab_art_filter, SelectFilterActivity.class, imageUri);
        addTab(tabHost, "tone", R.string.tab_tone_control, ToneControlActivity.class, imageUri);
        addTab(tabHost, "color", R.string.tab_color_creator, ColorCreatorActivity.class, imageUri);
        addTab(tabHost, "exposure", R.string.tab_exposure_contrast, ExposureCompensationContrastControlActivity.class, imageUri);
        addTab(tabHost, "saturation", R.string.tab_saturation, SaturationControlActivity.class, imageUri);
        addTab(tabHost, "temperature", R.string.tab_color_temperature, ColorTemperatureControlActivity.class, imageUri);
        addTab(tabHost, "dehaze", R.string.tab_dehaze_clarity, DehazeClarityControlActivity.class, imageUri);
        addTab(tabHost, "vignetting", R.string.tab_vignetting, AdjustVignettingControlActivity.class, imageUri);
        addTab(tabHost, "sign", R.string.tab_sign, SignActivity.class, imageUri);
        // The tab shown next sets the Reset for its own tool once laid out; until then the last tab's is hidden.
        tabHost.setOnTabChangedListener(tag -> setResetVisible(false));
        tabHost.setCurrentTab(0);
    }

    private void addTab(TabHost tabHost, String tag, int labelId, Class<? extends Activity> cls, Uri imageUri) {
        Intent content = new Intent(this, cls);
        content.setData(imageUri);
        content.putExtra("IntentDataBarsHeight", tabWidgetHeight);
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(labelId)).setContent(content));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        menu.add(Menu.NONE, R.id.menu_return, 0, R.string.menu_return).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, R.id.action_reset, 1, R.string.menu_reset).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, R.id.menu_edit, 2, R.string.menu_edit_tools).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, R.id.menu_reply, 3, R.string.menu_apply_operation).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // The tool tabs' toolbar: the art filter tab swaps these icons while its panels are open; the second item
        // is the tone and art filter tabs' reset item (menu_return stands for it, see setResetVisible).
        menu.add(Menu.NONE, R.id.edit_menu_apply, 6, R.string.menu_reset).setIcon(R.drawable.ic_edit_menu_apply_off).setVisible(false);
        menu.add(Menu.NONE, R.id.edit_menu_item_1, 7, "").setIcon(R.drawable.ic_edit_menu_item_1_off).setVisible(false);
        menu.add(Menu.NONE, R.id.edit_menu_item_3, 8, "").setIcon(R.drawable.ic_edit_menu_item_3_off).setVisible(false);
        menu.add(Menu.NONE, R.id.edit_menu_item_4, 9, "").setIcon(R.drawable.ic_edit_menu_item_4_off).setVisible(false);
        menu.add(Menu.NONE, R.id.edit_menu_item_5, 10, "").setIcon(R.drawable.ic_edit_menu_item_5_off).setVisible(false);
        // The reset item of a tool tab under the names the tabs find it by (menu_return stands for it, see setResetVisible).
        menu.add(Menu.NONE, R.id.action_reset_setting, 11, R.string.menu_reset).setVisible(false);
        menu.add(Menu.NONE, R.id.menuItem_ImageSubMenu, 12, R.string.menu_reset).setVisible(false);
        menu.add(Menu.NONE, R.id.action_preview, 13, R.string.menu_reset).setVisible(false);
        // Save and share carry their titles' string ids as item ids (the sign tab finds the save item so).
        menu.add(Menu.NONE, R.string.edit_save, 4, R.string.edit_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, R.string.edit_share_title, 5, R.string.edit_share_title).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.findItem(R.id.menu_return).setVisible(resetVisible);
        menu.findItem(R.id.action_reset).setVisible(false);
        menu.findItem(R.id.menu_edit).setVisible(editModeUi || EditParams.getInstance().hasEditHistory());
        menu.findItem(R.id.menu_reply).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Saving and sharing render the edits through the art filter tab, which holds the filter service.
        SelectFilterActivity filter = (SelectFilterActivity) getLocalActivityManager().getActivity("filter");
        if (item.getItemId() == R.string.edit_save && filter != null) {
            filter.showSaveDialog(false);
            return true;
        }
        if (item.getItemId() == R.string.edit_share_title && filter != null) {
            return filter.requestSave();
        }
        // The reset items put the current tab's tool back to zero (after leaving the compare view); Compare
        // switches the compare view as a touch on the preview in that view does.
        FilterPreviewBaseActivity editor = getEditor();
        int id = item.getItemId();
        if (id == R.id.menu_return || id == R.id.action_reset || id == R.id.edit_menu_apply || id == R.id.action_reset_setting
                || id == R.id.menuItem_ImageSubMenu || id == R.id.action_preview) {
            if (editor.isEditMode()) editor.enterEditMode();
            editor.resetTool();
            return true;
        }
        if (id == R.id.menu_edit) {
            editor.enterEditMode();
            return true;
        }
        // The current tab owns the edit state; it handles the shared menu.
        Activity current = getCurrentActivity();
        if (current != null && current.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Menu getOptionsMenu() {
        return optionsMenu;
    }

    public ActionBar getTabActionBar() {
        return getActionBar();
    }

    /** The tab shown, whose preview holds the placed signs. */
    public FilterPreviewBaseActivity getEditor() {
        return (FilterPreviewBaseActivity) getCurrentActivity();
    }

    public int getCurrentTab() {
        return getTabHost().getCurrentTab();
    }

    private void setItemVisible(int id, boolean visible) {
        if (optionsMenu != null && optionsMenu.findItem(id) != null) {
            optionsMenu.findItem(id).setVisible(visible);
        }
    }

    /**
     * The tabs' reset calls, under whatever name: the current tab's tool holds an edit (true) or none. One Reset
     * (menu_return) shows it; the tabs' own reset items, shown by each tab before its call, are hidden again.
     */
    public void setResetVisible(boolean visible) {
        resetVisible = visible;
        setItemVisible(R.id.menu_return, visible);
        for (int id : new int[] {R.id.action_reset, R.id.edit_menu_apply, R.id.action_reset_setting, R.id.menuItem_ImageSubMenu, R.id.action_preview}) {
            setItemVisible(id, false);
        }
    }

    public void setSubMenuVisible(boolean visible) {
        setResetVisible(visible);
    }

    public void setReturnVisible(boolean visible) {
        setResetVisible(visible);
    }

    /** The tabs' reset call under another name: shows the reset item while the tool holds an edit. */
    public void setTabsEnabled(boolean enabled) {
        setResetVisible(enabled);
    }

    /** Enables or disables switching tabs (the sign tab while it builds a sign). */
    public void setTabEnabled(boolean enabled) {
        TabWidget tabs = getTabWidget();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getChildTabViewAt(i).setEnabled(enabled);
        }
    }

    /** In normal mode the tab widget is shown. */
    public void setNormalModeUi(boolean normal) {
        getTabWidget().setVisibility(normal ? View.VISIBLE : View.GONE);
    }

    /** The edit menu item is shown in edit mode and while there is edit history. */
    public void setEditModeUi(boolean edit) {
        editModeUi = edit;
        setItemVisible(R.id.menu_edit, edit || EditParams.getInstance().hasEditHistory());
    }

    /** The tone tab's reset call under another name. */
    public void setBottomBarVisible(boolean visible) {
        setResetVisible(visible);
    }

    public void showTabs() {
        getTabWidget().setVisibility(View.VISIBLE);
    }

    public int getTabWidgetHeight() {
        if (tabWidgetHeight == 0) {
            tabWidgetHeight = getTabWidget().getHeight();
        }
        return tabWidgetHeight;
    }

    /** The tab widget's height as measured now (0 before the first layout). */
    public int getMeasuredTabWidgetHeight() {
        return getTabWidget().getMeasuredHeight();
    }
}
