/*
 * Base activity that pads inflated layouts clear of the system bars and display cutout, and makes
 * each subclass free its resources through releaseResources. onDestroy always calls that hook.
 * onStop also calls it, but only when the concrete subclass is declared in one of three listed
 * packages, so those subclasses see it run at stop and again at destroy and must cope with a
 * repeated call.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import com.caldaro.oishare.OIShareApplication;

import androidx.core.graphics.Insets;

public abstract class BaseFragmentActivity extends FragmentActivity {

    private static final String LOG_TAG = "f";
    protected boolean initialized = false;
    protected boolean resumedFlag = false;

    public OIShareApplication getApp() {
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(LOG_TAG, "BasePreferenceActivity.getApp");
        }

        return (OIShareApplication) getApplication();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppLog.isDebugLoggable()) {
            AppLog.debug(LOG_TAG, "BasePreferenceActivity.onCreate");
        }
    }

    // インセット分のpaddingを設定
    private static WindowInsetsCompat applySystemBarPadding(View view, WindowInsetsCompat insets) {
        // Takes the combined system-bar and cutout insets and sets them as the view's padding on
        // all four edges, replacing any padding it had. Returning CONSUMED stops these insets from
        // being passed on unconsumed to the view's children.
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(systemBars.left,systemBars.top,systemBars.right,systemBars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // The activity acts as the inflater hook for each view it inflates. The listener goes on
        // the new view's parent, not the view itself, so a parent with many children just gets the
        // same listener again. Views inflated without a parent are left alone.
        if (parent != null) {
            ViewCompat.setOnApplyWindowInsetsListener(parent, BaseFragmentActivity::applySystemBarPadding);
        }
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (AppLog.isDebugLoggable()) {
            AppLog.debug(LOG_TAG, "BaseFragmentActivity.onDestroy");
        }

        // リソース解放
        releaseResources();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (AppLog.isDebugLoggable()) {
            AppLog.debug(LOG_TAG, "BasePreferenceActivity.onPause");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumedFlag = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (AppLog.isDebugLoggable()) {
            AppLog.debug(LOG_TAG, "BasePreferenceActivity.onStop");
        }

        // This reads the runtime subclass's package, not this class's, so the check depends on
        // where the concrete activity is declared.
        String pkgName = getClass().getPackage().getName();

        if ((pkgName.equals("com.caldaro.oishare.edit"))
                ||(pkgName.equals("com.caldaro.oishare.guide"))
                ||(pkgName.equals("com.caldaro.oishare.settings"))
        ) {
            // リソース解放
            releaseResources();
        }
    }

    /**
     * リソース解放.
     */
    protected abstract void releaseResources();

}
