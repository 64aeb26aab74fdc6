/*
 * Lets the user reorder the EXIF fields by dragging rows in a list and saves the order to a
 * private file. onViewCreated reads the order back from that file, falling back to a default
 * ExifSortConfig. The adapter, the drop listener and saveConfig all work on one exifConfig
 * instance, whose exifSortList backs the adapter. The order is written only when the toolbar item
 * set up in onResume is chosen; otherwise the next view reloads the saved file. While the window
 * has focus, the requested screen orientation is set from the screen size and the auto-rotation
 * setting.
 */
package app.settings2;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import app.filter.EditUtilities;
import app.util.AppLogger;
import app.util.Utilities;

import com.caldaro.oishare.palette.dragSortListView.DragSortListView;
import com.caldaro.oishare.palette.jorudan.config.ExifSortConfig;
import com.caldaro.oishare.settings.SettingsActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class ExifSortFragment extends ListFragment {

    private static final String TAG = "b";

    private SettingsActivity settingsActivity;
    private ExifSortAdapter adapter;
    private ExifSortConfig exifConfig;
    private ViewTreeObserver viewTreeObserver;
    private final int titleResId;

    /**
     * Moves the dragged key by removing it and inserting it at the target position. For example,
     * dropping from 0 to 2 on [A, B, C] gives [B, C] and then [B, C, A]. A drop onto its own
     * position changes nothing.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {

            if (from != to) {
                DragSortListView list = getDragSortListView();
                String item = adapter.getItem(from);
                adapter.remove(item);
                adapter.insert(item, to);
                list.moveItem(from, to);
            }
        }
    };

    // Maps an EXIF sort key to its label string resource, 0 for an unknown key.
    public static int resIdForKey(String infoKey) {

        int value;
        switch (infoKey) {
            case "setting.exif.exposure":
                value = 2131822410;
                break;
            case "setting.exif.aperture":
                value = 2131822411;
                break;
            case "setting.exif.focal":
                value = 2131822412;
                break;
            case "setting.exif.iso":
                value = 2131822413;
                break;
            case "setting.exif.lens.info":
                value = 2131822414;
                break;
            case "setting.exif.photo.mode":
                value = 2131822415;
                break;
            case "setting.exif.model.name":
                value = 2131822416;
                break;
            case "setting.exif.shutter":
                value = 2131822417;
                break;
            case "setting.exif.white.balance":
                value = 2131822418;
                break;
            default:
                value = 0;
        }

        return value;
    }

    /**
     * The title resource is fixed here because both onCreate and the back stack listener apply it.
     */
    public ExifSortFragment() {
        titleResId = 2131822407;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The host must be a SettingsActivity or the cast fails. The back stack listener added
        // here is removed in onDestroy.
        settingsActivity = (SettingsActivity) requireActivity();
        settingsActivity.setTitleAndHomeUp(titleResId, true);
        settingsActivity.addBackStackListener(backStackListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131493016, container, false);
    }

    @Override
    public void onDestroy() {

        // The observer captured in onViewCreated can stop being alive, and calling remove on a
        // dead observer is not allowed, so the decor view's live observer is used instead.
        ViewTreeObserver observer = viewTreeObserver.isAlive()
                ? viewTreeObserver : settingsActivity.getWindow().getDecorView().getViewTreeObserver();
        observer.removeOnWindowFocusChangeListener(windowFocusListener);
        settingsActivity.removeBackStackListener(backStackListener);
        super.onDestroy();
    }

    @Override
    public void onPause() {

        // Clears the menu and its callback on pause because onResume inflates both again, so each
        // resume starts from an empty menu.
        settingsActivity.menu.clear();
        settingsActivity.clearMenuCallback();
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        settingsActivity.inflateMenu(2131558404, new SettingsActivity.MenuItemCallback() {
            @Override
            public void onItemSelected(int itemId) {

                // Choosing this item saves the current order and then leaves the page, which is
                // the only path that writes the file.
                if (itemId == 2131297341) {
                    saveConfig();
                    getParentFragmentManager().popBackStack();
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The config must be loaded before the adapter is built, because the adapter is given its
        // list and getView reads exifConfig on every row.
        exifConfig = loadConfig();
        getDragSortListView().setDropListener(dropListener);
        adapter = new ExifSortAdapter(exifConfig.exifSortList);
        setListAdapter(adapter);
        viewTreeObserver = view.getViewTreeObserver();
        viewTreeObserver.addOnWindowFocusChangeListener(windowFocusListener);
    }

    public DragSortListView getDragSortListView() {
        return (DragSortListView) super.getListView();
    }

    /**
     * Reads one serialized ExifSortConfig from the app's private file. A missing file, an unknown
     * class or an IO error each log and yield a default ExifSortConfig, so callers always get a
     * config. It locks on this, like saveConfig.
     */
    public ExifSortConfig loadConfig() {

        ExifSortConfig config;
        synchronized(this) {

            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                fis = settingsActivity.openFileInput("exif_sort_config_name");
                ois = new ObjectInputStream(fis);
                config = (ExifSortConfig) ois.readObject();
            } catch (FileNotFoundException fileNotFound) {
                AppLogger.info(TAG, "file not found");
                config = new ExifSortConfig();
            } catch (ClassNotFoundException classNot) {
                AppLogger.errorWithCause(TAG, "classnot found", classNot);
                config = new ExifSortConfig();
            } catch (IOException io) {
                AppLogger.errorWithCause(TAG, "io exception", io);
                config = new ExifSortConfig();
            } finally {
                try {
                    if (fis != null)
                        fis.close();
                    if (ois != null)
                        ois.close();
                } catch (Exception ignore) {
                }
            }
        }

        return config;
    }

    /**
     * Overwrites the private file with the serialized exifConfig. Any failure is logged and
     * swallowed, so the caller still leaves the page.
     */
    public void saveConfig() {

        synchronized(this) {

            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            try {
                fos = settingsActivity.openFileOutput("exif_sort_config_name", Context.MODE_PRIVATE);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(exifConfig);
            } catch (Exception ex) {
                AppLogger.errorWithCause(TAG, "save error", ex);
            } finally {
                try {
                    if (oos != null)
                        oos.close();
                    if (fos != null)
                        fos.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Runs only when focus is gained. On a large screen the orientation follows the sensor when
     * isAutoRotationOn reports true and is otherwise left unchanged. Any other screen is forced to
     * portrait.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {

            if (settingsActivity == null)
                return;

            if (hasFocus) {
                boolean isLockOn = Utilities.isAutoRotationOn(settingsActivity.getApplication());
                if (EditUtilities.isLargeScreen(settingsActivity)) {
                    if (isLockOn)
                        settingsActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } else {
                    settingsActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }
    };

    /**
     * Shows each key as its label string, not as the raw key, using the row layout and text view
     * given to the superclass.
     */
    private class ExifSortAdapter extends ArrayAdapter<String> {

        public ExifSortAdapter(List<String> items) {
            super(settingsActivity, 2131493017, 2131297866, items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View result = super.getView(position, convertView, parent);

            // A result that differs from convertView is a newly inflated row, so it gets a holder.
            // A recycled row keeps the holder it already has.
            if ((result != convertView) && (result != null)) {
                ExifSortFragment.ViewHolder holder = new ExifSortFragment.ViewHolder();
                holder.label = result.findViewById(2131297866);
                result.setTag(holder);
            }

            ExifSortFragment.ViewHolder holder = (ExifSortFragment.ViewHolder) result.getTag();
            holder.label.setText(resIdForKey(exifConfig.exifSortList.get(position)));
            return result;
        }
    }

    /**
     * Puts this page's title and up arrow back whenever the back stack changes, for example when
     * another fragment is popped and this page shows again.
     */
    protected final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {

            settingsActivity.setTitleAndHomeUp(titleResId, true);
        }
    };

    /**
     * Caches the row's label view so that getView does not search for it again on recycled rows.
     */
    private class ViewHolder {

        public TextView label;
    }
}
