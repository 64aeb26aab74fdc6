package base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.caldaro.oishare.OIShareApplication;

import java.util.ArrayList;
import java.util.List;

import app.util.MediaStoreFile;

/**
 * Base of the photo-edit screens (the filter tabs and the sign editors). Gives them the shared
 * "SelectFilterActivityPref" preferences, the application, the bar height the tab host measured,
 * and sharing of saved files.
 */
public class BaseActivity extends FragmentActivity {

    /** The edit screens' shared preferences ("SelectFilterActivityPref"). */
    protected SharedPreferences preferences;
    /** Set while a layout pass requested by the screen has not run yet. */
    protected boolean pendingLayout = false;
    /** Height of the tab host's bars above and below the content, in pixels. */
    protected int barsHeight = 0;
    /** Whether the current tool's value differs from its default. */
    protected boolean adjusted = false;
    /** Whether a preview refresh is running. */
    protected boolean refreshing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("SelectFilterActivityPref", MODE_PRIVATE);
    }

    public OIShareApplication getApp() {
        return (OIShareApplication) getApplication();
    }

    public OIShareApplication getSettings() {
        return getApp();
    }

    /**
     * Plain View result, so that calls like popup.showAtLocation(findViewById(id), ...) pick the
     * View overload of PopupWindow.showAtLocation.
     */
    @Override
    @SuppressWarnings("unchecked")
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    public Context getActivityContext() {
        return this;
    }

    public void setBarsHeight(int height) {
        barsHeight = height;
    }

    public void setAdjusted(boolean adjusted) {
        this.adjusted = adjusted;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    /** Offers the files to other apps through the system chooser titled by titleId. */
    public void shareFiles(int titleId, String type, List<MediaStoreFile> files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (MediaStoreFile file : files) {
            uris.add(file.getUri());
        }
        Intent intent;
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(titleId)));
    }
}
