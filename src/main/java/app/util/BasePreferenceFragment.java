/*
 * Base for settings pages shown as fragments inside SettingsActivity. Each page keeps its
 * action-bar title, opens other settings pages or separate activities, and hands activity results
 * to a handler it registers. onCreate binds the host, applies the title and registers a back-stack
 * listener that reapplies the title on every stack change, so a page shown again after a pop gets
 * its own title back; onDestroy removes that listener. Page-to-page navigation swaps fragments
 * through the host's replaceFragment. Help, privacy policy and hands-free release start activities
 * through launchers, and their results reach the ActivityResultHandler.
 */
package app.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;

import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.help.HelpTopActivity;
import com.caldaro.oishare.settings.SettingsActivity;
import com.caldaro.oishare.settings.SettingsPrivacyPolicyActivity;
import com.caldaro.oishare.settings.SettingsRemoconReleaseHandsfreeActivity;
import com.caldaro.oishare.track.importtrackdata.ImportTrackDataActivity;

import app.settings.AppNoticeSettingsFragment;
import app.settings.CameraManageSettingsFragment;
import app.settings.ImgTransSettingsFragment;
import app.settings.RemoconModeSettingsFragment;
import app.settings.RemoconSettingsFragment;
import app.settings.SettingsAppNoticeActivity;
import app.settings.SettingsRemoconActivity;
import app.settings2.EditPhotoSettingsPage;
import app.settings2.PhotoInfoSettingsFragment;
import app.track.settings.TrackSettingsActivity;
import app.track.settings.TrackSettingsNotifyActivity;
import app.track.settings.TrackSettingsUnitActivity;

import androidx.activity.result.contract.ActivityResultContracts;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {

    private static final String LOG_TAG = BaseFragmentActivity.class.getSimpleName();
    /**
     * Both launchers are registered as field initializers because registerForActivityResult must
     * be called before the fragment is created. The default launcher forwards every result to
     * onPositiveResult.
     */
    private final ActivityResultLauncher defaultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        dispatchDefaultResult(result);
    });
    /**
     * Results from this launcher go to onNegativeResult instead, which is how a handler tells the
     * privacy-policy result apart from the others.
     */
    private final ActivityResultLauncher privacyLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        dispatchPrivacyResult(result);
    });
    private int titleResId;
    private ActivityResultHandler resultHandler;
    protected boolean isRestored = false;
    protected boolean isResumed = false;
    // 8: プライバシーポリシー画面用、それ以外: 共通
    protected ActivityResultLauncher getActivityLauncher(int requestCode) {
        if(requestCode == 8) {
            return privacyLauncher;
        } else {
            return defaultLauncher;
        }
    }
    /**
     * resultHandler is dereferenced without a check, so a page that launches through these must
     * call setResultHandler before a result can come back.
     */
    private void dispatchDefaultResult(ActivityResult result) {
        resultHandler.onPositiveResult(result);
    }
    private void dispatchPrivacyResult(ActivityResult result) {
        resultHandler.onNegativeResult(result);
    }
    private FragmentManager parentFragmentManager;
    /**
     * Delegates to the host, so it works only after onCreate has set settingsActivity. Every
     * helper here passes a null tag.
     */
    private void showSettingsFragment(Fragment targetFragment, String tag) {
        settingsActivity.replaceFragment(targetFragment, tag);
    }
    protected SettingsActivity  settingsActivity;
    /** The host under the name the track pages use; the same object as settingsActivity. */
    protected SettingsActivity activity;
    /**
     * The two callbacks match the two launchers: positive for the default launcher, negative for
     * the privacy launcher.
     */
    public interface ActivityResultHandler{
        void onPositiveResult(ActivityResult result);
        void onNegativeResult(ActivityResult result);
    }
    public OIShareApplication getApp() {
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(LOG_TAG, "BasePreferenceActivity.getApp");
        }
        // Reads the application through the host, so it is only usable after onCreate.
        return (OIShareApplication) settingsActivity.getApplication();
    }

    /**
     * When the page is restored, onCreate overrides the title given here with the value saved
     * under actionBarTitle.
     */
    protected BasePreferenceFragment(int titleResId) {
        super();
        this.titleResId = titleResId;
    }
    /** Loads a preference screen resource into this page (SettingAutoTimeSetActivity). */
    protected void loadPreferences(int preferencesResId) {
        addPreferencesFromResource(preferencesResId);
    }
    protected void setResultHandler(ActivityResultHandler handler) {
        resultHandler = handler;
    }

    protected void showGuide(){
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(LOG_TAG, "BasePreferenceActivity.showGuide");
        }

        Intent intent = new Intent(settingsActivity, HelpTopActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses an instance of the target already in the task and
        // clears any activities above it, rather than stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivityLauncher(1).launch(intent);
    }

    protected void showTrackImportData() {
        Intent intent = new Intent(settingsActivity, ImportTrackDataActivity.class);
        // Started with startActivity rather than a launcher, so its result never reaches the
        // handler.
        startActivity(intent);
    }

    protected void showAppNotice(){
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(LOG_TAG, "BasePreferenceActivity.showSettingsAppNotice");
        }
        showSettingsFragment(new SettingsAppNoticeActivity(), null);
    }

    protected void showAppSituation(){
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(LOG_TAG, "BasePreferenceActivity.showSettingsAppSituation");
        }
        showSettingsFragment(new AppNoticeSettingsFragment(), null);
    }

    protected void showCameraManage(){
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(LOG_TAG, "BasePreferenceActivity.showSettingsCameraManageActivity");
        }
        showSettingsFragment(new CameraManageSettingsFragment(), null);
    }

    protected void showEditPhoto(){
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(LOG_TAG, "BasePreferenceActivity.showSettingsEditPhoto");
        }
        showSettingsFragment(new EditPhotoSettingsPage(), null);
    }

    protected void showImgTrans(boolean force) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(LOG_TAG, "BasePreferenceActivity.showSettingsImgTrans");
        }
        showSettingsFragment(new ImgTransSettingsFragment(), null);
    }
    
    protected void showPhotoInfo() {
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(LOG_TAG, "BasePreferenceActivity.showSettingsPhotoInfo");
        }
        showSettingsFragment(new PhotoInfoSettingsFragment(), null);
    }

    protected void showPrivacyPolicy(boolean isFirstTime) {
        AppLog.debugIfLoggable(LOG_TAG, "SettingsActivity.showSettingsPrivacyPolicy");
        Intent intent = new Intent(settingsActivity, SettingsPrivacyPolicyActivity.class);
        // The agree_check extra is added only for a first-time show; otherwise the intent carries
        // no such extra at all.
        if (isFirstTime) {
            intent.putExtra("agree_check", true);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivityLauncher(8).launch(intent);
    }

    protected void showRemocon(){
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(LOG_TAG, "BasePreferenceActivity.showSettingsRemocon");
        }
        showSettingsFragment(new RemoconModeSettingsFragment(), null);
    }

    protected void showRemoconLiveview() {
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(LOG_TAG, "BasePreferenceActivity.showSettingsRemoconLiveview");
        }
        showSettingsFragment(new RemoconSettingsFragment(), null);
    }
    protected void showRemoconRelease(){
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(LOG_TAG, "BasePreferenceActivity.showSettingsRemoconRelease");
        }
        showSettingsFragment(new SettingsRemoconActivity(), null);
    }

    protected void showRemoconReleaseHandsFree(){
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(LOG_TAG, "BasePreferenceActivity.showSettingsRemoconReleaseHandsFree");
        }

        Intent intent = new Intent(settingsActivity, SettingsRemoconReleaseHandsfreeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivityLauncher(1).launch(intent);
    }

    protected void showTrack(){
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(LOG_TAG, "BasePreferenceActivity.showSettingsTrack");
        }
        showSettingsFragment(new TrackSettingsActivity(), null);
    }
    
    protected void showTrackDistance(){
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(LOG_TAG, "BasePreferenceActivity.showSettingsTrackDistance");
        }
        showSettingsFragment(new TrackSettingsUnitActivity(), null);
    }
    
    protected void showTrackNotify(){
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(LOG_TAG, "BasePreferenceActivity.showSettingsTrackNotify");
        }
        showSettingsFragment(new TrackSettingsNotifyActivity(), null);
    }

    /**
     * Left empty; pages add their screens by calling loadPreferences.
     */
    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppLog.isDebugLoggable()) {
            AppLog.debug(LOG_TAG, "BasePreferenceActivity.onCreate");
        }

        // On restore the saved title wins over the constructor's, and it must be read before
        // setTitleAndHomeUp below uses it.
        if (null != savedInstanceState) {
            titleResId = savedInstanceState.getInt("actionBarTitle");
        }
        settingsActivity = (SettingsActivity) requireActivity();
        activity = settingsActivity;
        settingsActivity.setTitleAndHomeUp(titleResId, true);
        // Registered here and removed in onDestroy, so the host stops calling back into this page
        // once it is destroyed.
        settingsActivity.addBackStackListener(backStackListener);
        parentFragmentManager = getParentFragmentManager();
    }
    final protected FragmentManager.OnBackStackChangedListener backStackListener =  new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            // Reapplies this page's title, with the Up button shown, on every change of the host's
            // back stack.
            settingsActivity.setTitleAndHomeUp(titleResId, true);
        }
    };
    @Override
    public void onDestroy() {
        settingsActivity.removeBackStackListener(backStackListener);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(LOG_TAG, "BasePreferenceActivity.onOptionsItemSelected itemId: " + itemId);
        }
        switch(itemId) {
            case android.R.id.home:
                // Up closes the whole settings host with result code 2 instead of popping back one
                // page; the method then returns false.
                settingsActivity.setResult(2);
                settingsActivity.finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return false;
    }
    @Override
    public void onResume() {
        super.onResume();
        isResumed = false;
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // Saved so that onCreate can restore the same title after the page is recreated.
        icicle.putInt("actionBarTitle",titleResId);
    }
}
