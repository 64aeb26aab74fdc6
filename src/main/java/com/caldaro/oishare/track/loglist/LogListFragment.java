/*
 * Shows recorded activity logs as an expandable list, grouped by year or, for busy years, by
 * month. It handles opening, sharing, deleting and camera Wi-Fi connection for each entry. Unless
 * a Wi-Fi or camera step is pending, onResume starts an ActivityListLoadTask. That task fills in
 * missing elevation totals from each log file, builds ActivityGroup objects from database queries,
 * and publishes them on the main thread into the shared groups list that ActivityListAdapter
 * reads. Row thumbnails load on a two-thread pool that onResume creates and finalizeLogList shuts
 * down; finalizeLogList also saves which sections are collapsed. A tap opens the photo map,
 * sometimes after a detour through Wi-Fi settings whose state onResume picks up again.
 */
package com.caldaro.oishare.track.loglist;

import activity.ActivityDatabaseAdapter;
import activity.ActivityInfo;
import activity.ActivityRecord;
import activity.DocumentFileFactory;
import activity.MovieLabel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import app.util.AnalyticsTracker;
import app.util.AppLogger;
import app.util.BubbleImageCache;
import app.util.SettingsStore;
import app.util.Utilities;

import app.gpslog.TrackLog;
import app.wifi.WifiSwitcher;

import gps.track.CustomDialogFragment;
import gps.track.IconResources;

import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;
import com.caldaro.oishare.track.CameraConnectHelper;
import com.caldaro.oishare.track.TrackMainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.garvefen.olypare.async.RunnableAsyncTask;

/**
 * The host is cast to TrackMainActivity in onCreate, and every later callback relies on
 * trackActivity, app and uiHandler set there.
 */
public class LogListFragment extends Fragment {
    private static final String TAG = "LogListFragment";
    private View rootView = null;
    private ActivityListAdapter listAdapter = null;
    private ExpandableListView expandableList = null;

    TrackMainActivity trackActivity = null;
    OIShareApplication app = null;

    /**
     * Holds ActivityGroup objects whose indices are the adapter's group positions; it is replaced
     * in place by onPostExecute and edited on the main thread by deleteActivity and
     * refreshActivity.
     */
    private ArrayList groups = new ArrayList();
    /**
     * At most one load task is referenced at a time; it is nulled when the task finishes or is
     * cancelled.
     */
    private ActivityListLoadTask activityListTask;
    /**
     * Thumbnail bitmaps are keyed by the value of getActivityType(), which serves as the activity
     * id throughout this class.
     */
    BubbleImageCache thumbnailCache = new BubbleImageCache();
    /**
     * Stays null until the first list reload in onResume. Its shutdown state also tells late
     * thumbnail tasks to stop touching views.
     */
    ExecutorService thumbnailExecutor = null;
    /**
     * Only doInBackground takes this lock, so two load tasks never build their group lists at the
     * same time.
     */
    private final Object lock = new Object();
    /**
     * Created lazily by connectToCameraWifi and reused; onStop cancels its connection attempt when
     * the app goes to the background.
     */
    private CameraConnectHelper wifiHelper = null;
    /**
     * pendingGroup and pendingChild keep the list position for a camera connection that is retried
     * from onResume.
     */
    private int pendingGroup;
    private int pendingChild;
    /**
     * Set by onStop when the whole app is backgrounded; onResume then resumes any camera transfer
     * that is still running.
     */
    private boolean returnFromStop = false;
    /**
     * 0 means nothing is pending. The value 12 is set only by the missing-configuration dialog,
     * and it makes onResume retry connectToCameraWifi and makes onPause skip finalizeLogList.
     */
    private int pendingAction = 0;
    /**
     * True while the user has been sent to Wi-Fi settings before opening a map; onResume then
     * reopens the map for pendingActivityId.
     */
    boolean wifiPending = false;
    int pendingActivityId = 0;
    /**
     * Main-looper handler used to post list updates after database work.
     */
    private Handler uiHandler;
    /**
     * Registered in a field initializer because AndroidX requires registration before the fragment
     * is created; every result is routed to handleActivityResult.
     */
    private final ActivityResultLauncher activityResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleActivityResult);

    /**
     * Holds the fragment through a WeakReference. Results are gathered in loadedGroups, which the
     * UI never reads until onPostExecute copies them.
     */
    private static class ActivityListLoadTask extends RunnableAsyncTask<Void, Void, Void> {
        WeakReference fragmentRef;
        ArrayList loadedGroups = new ArrayList();
        public ActivityListLoadTask(LogListFragment target) {
            this.fragmentRef = new WeakReference(target);
        }
        @Override
        protected Void doInBackground(Void... params) {
            LogListFragment fragment = (LogListFragment)this.fragmentRef.get();
            // The loaded groups are built under the fragment lock, so a cancelled task that is
            // still running cannot interleave its work with a newer task. onPostExecute publishes
            // them to groups on the main thread.
            synchronized (fragment.lock) {
                AppLogger.debugIfLoggable(LogListFragment.TAG, LogListFragment.TAG + ".updateActivityList subTask");
                // Prepared with the fragment's context before any database access in this task.
                DocumentFileFactory.prepare(fragment.getContext());
                this.loadedGroups.clear();
                ActivityDatabaseAdapter adapter = new ActivityDatabaseAdapter(fragment.getContext());
                // If the database cannot be opened, loadedGroups stays empty, so onPostExecute
                // clears the list and shows the empty-state guide.
                if (adapter.open() == null) {
                    return null;
                }
                // The elevation backfill runs first, so the database rows are already updated when
                // the group queries read them.
                readActivityFiles(adapter);
                buildActivityGroups(adapter);
                adapter.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            LogListFragment fragment = (LogListFragment)this.fragmentRef.get();

            // The reference is cleared even for a cancelled task, so the next loadActivityList
            // does not try to cancel a finished one.
            fragment.activityListTask = null;
            // A cancelled task publishes nothing, and the list keeps its previous contents.
            if (isCancelled()) {
                return;
            }
            // The list is refilled in place because the adapter reads fragment.groups directly
            // rather than a copy.
            fragment.groups.clear();
            fragment.groups.addAll(this.loadedGroups);
            fragment.listAdapter.notifyDataSetChanged();
            fragment.listAdapter.notifyDataSetInvalidated();
            SettingsStore prefs = fragment.app.getPreferences();
            // Semicolon-separated date keys written by finalizeLogList; if it is null it is
            // treated as empty, so every group expands.
            String closedSections = prefs.getString("string.closedSectionList");
            for (int i = 0; i < fragment.groups.size(); i++)
            {
                if (closedSections == null) {
                    closedSections = "";
                }
                // Only groups whose date key is absent from the saved list are expanded. For a
                // saved value "A;B", groups A and B stay collapsed and all others open.
                if (!fragment.isSectionClosed(closedSections, ((ActivityGroup)fragment.groups.get(i)).getDateKey())) {
                    fragment.expandableList.expandGroup(i);
                }
            }
            fragment.setLoadingState(false);
            boolean hasGroups = fragment.groups.size() > 0;
            // Records whether any activity group exists after loading.
            prefs.putBoolean("is.homeGuideDone", hasGroups);
            fragment.updateEmptyView();
        }

        /**
         * For each record that the database reports as missing elevation, reads the whole file at
         * getSnsLogFilePath(), parses it with TrackLog, and writes the ascent and descent back
         * through updateElevationTotals. Cancellation is checked before each record.
         */
        private void readActivityFiles(ActivityDatabaseAdapter adapter) {
            for (ActivityRecord activityRecord : (ArrayList<ActivityRecord>) adapter.getActivitiesMissingElevation()) {
                if (isCancelled()) {
                    return;
                }
                byte[] data = null;
                try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(activityRecord.getSnsLogFilePath()))) {
                    data = new byte[in.available()];
                    in.read(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (data != null) {
                    // Bytes are decoded with the platform default charset and trimmed before
                    // parsing.
                    String text = new String(data).trim();
                    TrackLog trackLog = new TrackLog(text);
                    activityRecord.setTotalPlusElevation(trackLog.getAscent());
                    activityRecord.setTotalMinusElevation(trackLog.getDescent());
                    adapter.updateElevationTotals(activityRecord.getActivityType(), activityRecord);
                }
            }
        }

        /**
         * Works in two passes. The first builds empty groups from the year list: a year with 4
         * activities gives one group keyed by the year string, and a year with 9 gives one group
         * per key from getYearMonths. The second pass fills each group with getActivityListByDate
         * for its key. Cancellation in the first pass empties the list, and cancellation in the
         * second stops filling; either way onPostExecute discards the result because the task is
         * cancelled.
         */
        private void buildActivityGroups(ActivityDatabaseAdapter adapter)
        {
            LogListFragment fragment = (LogListFragment)this.fragmentRef.get();
            ArrayList groupList = new ArrayList();
            Iterator iterator = adapter.getYears().iterator();
            while (iterator.hasNext())
            {
                String year = (String)iterator.next();
                if (isCancelled())
                {
                    groupList.clear();
                    break;
                }
                // Years with more than six activities are split into one group per month
                boolean byMonth = 6 < adapter.countActivitiesByYear(year);
                if (byMonth)
                {
                    Iterator monthIterator = adapter.getYearMonths(year).iterator();
                    while (monthIterator.hasNext()) {
                        // byMonth is passed on so the group label is formatted as month and year
                        // instead of the raw year.
                        groupList.add(new ActivityGroup((String)monthIterator.next(), fragment.getContext(), byMonth));
                    }
                }
                else
                {
                    groupList.add(new ActivityGroup(year, fragment.getContext(), byMonth));
                }
            }
            iterator = groupList.iterator();
            while (iterator.hasNext())
            {
                ActivityGroup group = (ActivityGroup)iterator.next();
                if (isCancelled()) {
                    break;
                }
                // The key handed to the query is either a year string or a month key from
                // getYearMonths, depending on how the group was built.
                group.addItems(adapter.getActivityListByDate(group.getDateKey()));
                loadedGroups.add(group);
            }
        }
    }

    /**
     * Cancels any running load, hides the list behind the loading view, and starts a fresh task
     * whose onPostExecute reverses the views again.
     */
    private void loadActivityList() {
        AppLogger.debugIfLoggable(TAG, TAG + ".updateActivityList");
        cancelActivityListTask();
        setLoadingState(true);
        this.activityListTask = new ActivityListLoadTask(this);
        activityListTask.execute();
    }

    /**
     * Shows exactly one of loadView and logList; if either view is missing, that is logged and the
     * other is still updated.
     */
    private void setLoadingState(boolean loading)
    {
        AppLogger.debugIfLoggable(TAG, TAG + ".updateLoadViewState:" + loading);
        View loadView = this.rootView.findViewById(R.id.loadView);
        if (loadView != null) {
            loadView.setVisibility(loading ? View.VISIBLE : View.GONE);
        } else {
            AppLogger.debugIfLoggable(TAG, TAG + ".updateLoadViewState loadView==null");
        }
        View listView = this.rootView.findViewById(R.id.logList);
        if (listView != null) {
            listView.setVisibility(!loading ? View.VISIBLE : View.GONE);
        } else {
            AppLogger.debugIfLoggable(TAG, TAG + ".updateLoadViewState listView==null");
        }
    }

    /**
     * cancel(true) is requested only if the task has not finished, and the reference is dropped in
     * both cases. The task's loops notice through isCancelled().
     */
    private void cancelActivityListTask() {
        if (this.activityListTask != null)
        {
            if (this.activityListTask.getStatus() != RunnableAsyncTask.Status.FINISHED) {
                this.activityListTask.cancel(true);
            }
            this.activityListTask = null;
        }
    }

    /**
     * Asks for zero extra bytes on the storage chosen by the imgTransUseSd setting. A result of 1
     * shows a message and returns false; any other result returns true.
     */
    protected boolean checkStorageAvailable() {
        SettingsStore prefs = this.app.getPreferences();
        boolean useAltStorage = prefs.getBoolean("settings.imgTransUseSd");
        int result = Utilities.checkStorageSpace(0L, getContext(), useAltStorage);
        if (result == 1)
        {
            Utilities.showMessageDialog(getContext(), result);
        }
        return result != 1;
    }

    /**
     * The request code is not used; every launch goes through the one launcher, whose results
     * reach handleActivityResult.
     */
    protected ActivityResultLauncher getResultLauncher(int requestCode) {
        return this.activityResultLauncher;
    }

    /**
     * Opens the photo map for one activity after a storage check. On a camera access point in
     * manual-connect mode, checkEasyConnectCameraAP picks one of three callbacks. Otherwise the
     * user is asked to leave the camera network, with wifiPending set so onResume comes back here,
     * unless the security mode is unsupported or this is already the return trip. If the device is
     * not on a camera access point, the default network is reset before launching.
     */
    protected void openActivityMap(int activityId)
    {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "BaseFragmentActivity.showLogCollectionPhotoMap");
        }
        if (!checkStorageAvailable()) {
            return;
        }
        WifiSwitcher wifiSwitcher = app.getWifiSwitcher();
        if (wifiSwitcher.isConnectedToCameraAp()) {
            SettingsStore prefs = app.getPreferences();
            boolean manual = prefs.getBoolean("is.wifiManualConnect");
            if (manual) {
                trackActivity.checkEasyConnectCameraAP(
                        () -> showCameraWifiPrompt(activityId),
                        () -> openPhotoMapDirect(activityId),
                        () -> showWifiRetryPrompt(activityId)
                );
                return;
            }
            // When wifiPending is already true, the call comes from onResume after the settings
            // detour, so the prompt is skipped and the code falls through to launch the map.
            if (!trackActivity.isWifiSecurityUnsupported() && !wifiPending) {
                trackActivity.showChoiceDialog(R.string.ConnectToCamera, R.string.RequestConnectToCam, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        LogListFragment.this.wifiPending = true;
                        LogListFragment.this.pendingActivityId = activityId;
                        app.setCameraSendFlag(true);
                        trackActivity.openWifiSettings();
                    }
                });
                return;
            }
            wifiSwitcher.onCameraApResult(false);
        } else {
            this.app.resetDefaultNetwork();
        }
        // Cleared before launching so the next onResume does not reopen the map.
        wifiPending = false;
        Intent intent = new Intent(getContext(), LogCollectionPhotoMapActivity.class);
        intent.putExtra("ACTIVITY_ID", activityId);
        getResultLauncher(1).launch(intent);
        AnalyticsTracker.getInstance(getContext()).logEvent(14);
    }

    /**
     * The guide is shown only when there are no groups; otherwise it is set INVISIBLE, which keeps
     * its layout space.
     */
    private void updateEmptyView()
    {
        View guideView = this.rootView.findViewById(R.id.logDisplayGuide);
        if (this.groups.size() == 0)
        {
            if (guideView != null) {
                guideView.setVisibility(View.VISIBLE);
            }
        }
        else if (guideView != null) {
            guideView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Scans every group in order and replaces only the first item whose getActivityType() equals
     * activityId; with no match the list is unchanged.
     */
    private void replaceActivityInGroup(int activityId, MovieLabel newLabel)
    {
        Iterator groupIt = this.groups.iterator();
        while (groupIt.hasNext())
        {
            ActivityGroup group = (ActivityGroup)groupIt.next();
            for (int i = 0; i < group.getItemCount(); i++) {
                if (group.getItem(i).getActivityType() == activityId)
                {
                    group.setItem(i, newLabel);
                    return;
                }
            }
        }
    }

    /**
     * Deletes the database row first. Only if that succeeds are the GPS and SNS log files removed
     * (a null path is skipped), and then the entry is taken out of the list on the main thread.
     * The indices are the ones captured from the long press.
     */
    private void deleteActivity(final int groupIndex, final int childIndex)
    {
        MovieLabel activity = ((ActivityGroup)this.groups.get(groupIndex)).getItem(childIndex);
        ActivityDatabaseAdapter adapter = new ActivityDatabaseAdapter(getContext());
        boolean deleted = false;
        if (adapter.open() != null) {
            deleted = adapter.deleteActivity(activity.getActivityType());
            adapter.close();
        }
        if (!deleted)
        {
            AppLogger.error(TAG, TAG + ".deleteActivityInfo delete fail");
            return;
        }
        String[] paths = new String[] { activity.getGpsLogFilePath(), activity.getSnsLogFilePath() };
        for (int i = 0; i < 2; i++)
        {
            String path = paths[i];
            if (path != null)
            {
                File file = new File(path);
                if (file.exists()) {
                    try
                    {
                        file.delete();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        this.uiHandler.post(new Runnable()
        {
            public void run() {
                ActivityGroup group = (ActivityGroup)groups.get(groupIndex);
                group.removeItem(childIndex);
                // An emptied group is removed so no header is left without rows. For example,
                // deleting the only activity of group 2 removes that group, and later groups move
                // down by one index.
                if (group.getItemCount() <= 0)
                {
                    group.clearItems();
                    groups.remove(groupIndex);
                }
                SettingsStore prefs = app.getPreferences();
                // Same flag as onPostExecute, kept in step with whether any group remains.
                prefs.putBoolean("is.homeGuideDone", groups.size() > 0);
                updateEmptyView();
                listAdapter.notifyDataSetChanged();
                listAdapter.notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Throws IndexOutOfBoundsException from the list if either position is out of range.
     */
    private int getActivityId(int groupPosition, int childPosition) {
        return ((ActivityGroup)this.groups.get(groupPosition)).getItem(childPosition).getActivityType();
    }

    /**
     * Builds a non-cancelable confirmation from two message strings. OK deletes the entry at the
     * captured positions, and Cancel only refreshes the options menu.
     */
    private void confirmDeleteActivity(final int groupIndex, final int childIndex) {
        Resources res = getResources();
        String message = res.getString(R.string.DeleteMsg1) + "\n\n" +
                res.getString(R.string.DeleteMsg2);
        String okText = res.getString(R.string.OK);
        String cancelText = res.getString(R.string.Cancel);
        AlertDialog alertDialog = null;
        if (message != null) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this.trackActivity);
            builder.setTitle(null);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(okText, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) {
                    deleteActivity(groupIndex, childIndex);
                }
            });
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) {
                    trackActivity.invalidateOptionsMenu();
                }
            });
            alertDialog = builder.create();
        }
        if (alertDialog != null) {
            alertDialog.show();
            Utilities.setDefaultDialogFontSize(alertDialog);
        }
    }

    /**
     * Connecting needs a saved camera SSID and either a saved password or the manual-connect flag.
     * For example, an SSID with an empty password and manual-connect off falls through to the
     * missing-configuration dialog. getStartDateTime() must have at least eight characters,
     * because its first eight are passed on.
     */
    private void connectToCameraWifi(int groupIndex, int childIndex) {
        SettingsStore prefs = this.app.getPreferences();
        String ssid = prefs.getString("str.wifi.camera.ssid");
        String password = prefs.getString("str.wifi.camera.password");
        if (!Utilities.isEmpty(ssid) && (!Utilities.isEmpty(password) || prefs.getBoolean("is.wifiManualConnect")))
        {
            this.pendingGroup = groupIndex;
            this.pendingChild = childIndex;
            MovieLabel movieLabel = ((ActivityGroup)this.groups.get(groupIndex)).getItem(childIndex);
            String gpsLogFilePath = movieLabel.getGpsLogFilePath();
            String startDateTime = movieLabel.getStartDateTime().substring(0, 8);
            if (this.wifiHelper == null) {
                this.wifiHelper = new CameraConnectHelper(this.app);
            }
            // The positions are stored before handing off, so the retry path in onResume can find
            // the same entry again.
            this.trackActivity.confirmAndFinish(this.wifiHelper, gpsLogFilePath, true, startDateTime);
            return;
        }
        this.trackActivity.showAlertDialog(R.string.CameraConfigurationsAreNotFound, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                // Resume the camera connection in onResume once the settings screen returns
                LogListFragment.this.pendingGroup = groupIndex;
                LogListFragment.this.pendingChild = childIndex;
                LogListFragment.this.pendingAction = 12;
                LogListFragment.this.trackActivity.showDeviceConnectDefault();
            }
        }, null);
    }

    private void onActivityClicked(int activityId)
    {
        openActivityMap(activityId);
    }

    /**
     * Shares whichever of the two log files has a non-null path; the files are not checked for
     * existence. The message is filled with getEndDateTime() and the formatted start date, or an
     * empty string if there is no start date. If both paths are null, nothing is shared.
     */
    private void shareActivity(int groupIndex, int childIndex)
    {
        Resources res = getResources();
        String title = res.getString(R.string.ShareActivityDataTitle);
        String messageFormat = res.getString(R.string.ShareActivityDataMsg);
        MovieLabel activity = ((ActivityGroup)this.groups.get(groupIndex)).getItem(childIndex);
        ArrayList files = new ArrayList();
        String gpsLogFilePath = activity.getGpsLogFilePath();
        if (gpsLogFilePath != null) {
            files.add(new File(gpsLogFilePath));
        }
        String snsLogFilePath = activity.getSnsLogFilePath();
        if (snsLogFilePath != null) {
            files.add(new File(snsLogFilePath));
        }
        Date startDate = activity.getStartDate();
        String startText = startDate != null ? TrackUtils.formatDateTime(this.trackActivity.getApplicationContext(), startDate) : "";
        String message = String.format(messageFormat, new Object[] { activity.getEndDateTime(), startText });
        if (!files.isEmpty()) {
            TrackUtils.shareFiles(this.trackActivity, title, message, files, 61441);
        }
    }

    /**
     * Acts as the first checkEasyConnectCameraAP callback. If restartRequested is already set,
     * this is the return trip, so both flags are cleared and nothing else happens. Otherwise the
     * user is told to switch networks, and OK sets the flags and id that onResume uses to reopen
     * the map.
     */
    private void showCameraWifiPrompt(final int activityId)
    {
        if (this.trackActivity.restartRequested)
        {
            this.trackActivity.restartRequested = false;
            this.wifiPending = false;
            return;
        }
        this.trackActivity.showMessageDialog(getResources().getString(R.string.AutoReturnAPMsg), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                LogListFragment.this.trackActivity.restartRequested = true;
                LogListFragment.this.wifiPending = true;
                LogListFragment.this.pendingActivityId = activityId;
                LogListFragment.this.app.setCameraSendFlag(true);
                Utilities.showWifiSettings(LogListFragment.this.trackActivity);
            }
        });
    }

    /**
     * Launches the map without any Wi-Fi prompt, after clearing restartRequested and wifiPending
     * and resetting the default network.
     */
    private void openPhotoMapDirect(int activityId)
    {
        this.trackActivity.restartRequested = false;
        this.app.resetDefaultNetwork();
        this.wifiPending = false;
        Intent intent = new Intent(getContext(), LogCollectionPhotoMapActivity.class);
        intent.putExtra("ACTIVITY_ID", activityId);
        getResultLauncher(1).launch(intent);
        AnalyticsTracker.getInstance(getContext()).logEvent(14);
    }

    /**
     * Third checkEasyConnectCameraAP callback; it follows the same flag logic and shows the same
     * prompt as showCameraWifiPrompt.
     */
    private void showWifiRetryPrompt(final int activityId)
    {
        if (this.trackActivity.restartRequested)
        {
            this.trackActivity.restartRequested = false;
            this.wifiPending = false;
            return;
        }
        this.trackActivity.showMessageDialog(getResources().getString(R.string.AutoReturnAPMsg), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                LogListFragment.this.trackActivity.restartRequested = true;
                LogListFragment.this.wifiPending = true;
                LogListFragment.this.pendingActivityId = activityId;
                LogListFragment.this.app.setCameraSendFlag(true);
                Utilities.showWifiSettings(LogListFragment.this.trackActivity);
            }
        });
    }

    /**
     * Joins the date keys of collapsed groups with ';' and adds no separator before the first key.
     * With K1 expanded and K2, K3 collapsed the result is "K2;K3"; if all groups are expanded it
     * is the empty string. It reads expandableList, so setupList must already have run.
     */
    private String saveClosedSections()
    {
        String closedSections = "";
        for (int i = 0; i < this.groups.size(); i++) {
            if (!this.expandableList.isGroupExpanded(i))
            {
                if (closedSections.length() > 0) {
                    closedSections = closedSections + ";";
                }
                closedSections = closedSections + ((ActivityGroup)this.groups.get(i)).getDateKey();
            }
        }
        return closedSections;
    }

    /**
     * Creates the adapter and wires the list view once. Group clicks are left to the default
     * behaviour, child clicks open the map, and long presses on child rows open the action menu.
     */
    private void setupList()
    {
        if (AppLogger.isDebugLoggable())
        {
            AppLogger.debug(TAG, TAG + ".initActivityList");
        }
        if (this.listAdapter == null)
        {
            // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
            LayoutInflater inflater = (LayoutInflater)this.trackActivity.getSystemService("layout_inflater");
            this.listAdapter = new ActivityListAdapter(inflater);
        }
        if (this.expandableList == null)
        {
            this.expandableList = ((ExpandableListView)this.rootView.findViewById(R.id.logList));
            this.expandableList.setFadingEdgeLength(0);
            this.expandableList.setScrollingCacheEnabled(false);
            this.expandableList.setGroupIndicator(null);
            this.expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
            {
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // Returning false lets ExpandableListView expand or collapse the group itself.
                    return false;
                }
            });
            this.expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
                    {

                        public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                            int activityId = getActivityId(groupPosition, childPosition);
                            onActivityClicked(activityId);
                            return true;
                        }
                    });

            this.expandableList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // The flat position is turned into a packed position. Only child rows open the
                    // menu; a header returns false, so the long press is not consumed.
                    long packedPos = expandableList.getExpandableListPosition(position);

                    if (ExpandableListView.getPackedPositionType(packedPos) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                        final int group = ExpandableListView.getPackedPositionGroup(packedPos);
                        final int child = ExpandableListView.getPackedPositionChild(packedPos);

                        ActivityMenuDialog menuDialog = new ActivityMenuDialog();
                        // The Wi-Fi option depends on a database read made during each long press.
                        menuDialog.setWifiOptionShown(isActivityMarked(group, child));
                        menuDialog.setListener(new ActivityMenuListener() {
                            @Override
                            public void onDelete() {
                                confirmDeleteActivity(group, child);
                            }

                            @Override
                            public void onShare() {
                                shareActivity(group, child);
                            }

                            @Override
                            public void onConnectWifi() {
                                connectToCameraWifi(group, child);
                            }

                            @Override
                            public void onOpenMap() {
                                int activityId = getActivityId(group, child);
                                trackActivity.showActivityInformation(activityId, true, 1);
                            }
                        });
                        menuDialog.show(trackActivity.getDialogFragmentManager(), ActivityMenuDialog.class.getSimpleName());
                        return true;
                    }
                    return false;
                }
            });

            this.expandableList.setAdapter(this.listAdapter);
        }
    }

    /**
     * Checks for an exact match against the semicolon-split list. With "A;B", key B gives true and
     * key AB gives false. An empty string splits to a single empty element, which no non-empty key
     * matches.
     */
    private boolean isSectionClosed(String closedSections, String sectionKey) {
        String[] sections = closedSections.split(";", 0);
        if ((sections == null) || (sections.length == 0)) {
            return false;
        }
        return Arrays.asList(sections).contains(sectionKey);
    }

    /**
     * Returns hasGpsLogFilePath() of the stored activity with this id. A negative id, a database
     * that will not open, or no matching row all give false.
     */
    private boolean isActivityMarked(int groupIdx, int child) {
        int activityId = getActivityId(groupIdx, child);
        if (activityId < 0) return false;
        ActivityDatabaseAdapter db = new ActivityDatabaseAdapter(getContext());
        if (db.open() == null) return false;
        ArrayList activityList = db.getAllActivities();
        db.close();
        Iterator iterator = activityList.iterator();
        while (iterator.hasNext()) {
            ActivityInfo activityInfo = (ActivityInfo) iterator.next();
            if (activityInfo.getActivityType() == activityId) {
                return activityInfo.hasGpsLogFilePath();
            }
        }
        return false;
    }

    /**
     * Acts only on result code 1 with both extras present, the update flag true, and a positive
     * id. The cached thumbnail for that id is dropped first, so the row's image is rebuilt from
     * the refreshed data.
     */
    private void handleActivityResult(ActivityResult result) {
        int resultCode = result.getResultCode();
        Intent data = result.getData();
        if ((resultCode == 1) && (data != null) && data.hasExtra("ACTIVITY_ID") && data.hasExtra("ACTIVITY_UPDATE_DONE")) {
            boolean hasUpdate = data.getBooleanExtra("ACTIVITY_UPDATE_DONE", false);
            if (hasUpdate) {
                int activityId = data.getIntExtra("ACTIVITY_ID", -1);
                if (activityId > 0) {
                    if (thumbnailCache.getMemoryCache(activityId) != null) {
                        thumbnailCache.removeCache(trackActivity, activityId);
                    }
                    refreshActivity(activityId);
                }
            }
        }
    }

    /**
     * Reads the current summary for one activity, swaps it into the group list, and then posts the
     * adapter notifications to the main thread.
     */
    private void refreshActivity(int activityId) {
        ActivityDatabaseAdapter db = new ActivityDatabaseAdapter(trackActivity);
        if (db.open() == null) {
            return;
        }
        MovieLabel label = db.getActivitySummary(activityId);
        db.close();
        replaceActivityInGroup(activityId, label);
        uiHandler.post(new Runnable() {
            public void run() {
                listAdapter.notifyDataSetChanged();
                listAdapter.notifyDataSetInvalidated();
            }
        });
    }

    /**
     * One callback per menu entry of ActivityMenuDialog.
     */
    public interface ActivityMenuListener {
        void onDelete();

        void onShare();

        void onConnectWifi();

        void onOpenMap();
    }

    /**
     * A list dialog with three entries, or four when the camera-connect entry is shown first.
     * setWifiOptionShown and setListener must be called before show, because onCreateDialog reads
     * both.
     */
    public static class ActivityMenuDialog extends CustomDialogFragment {
        private ActivityMenuListener listener = null;
        private boolean showWifiOption = false;

        public ActivityMenuDialog() {
            super.setSelection(2);
        }

        @Override
        public Dialog onCreateDialog(Bundle state) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setCancelable(true);
            String[] options;
            // Share, information and delete always appear in this order after the optional first
            // entry, and that order must match the switch below.
            if (showWifiOption) {
                options = new String[4];
                options[0] = getResources().getString(R.string.CameraConnect);
                options[1] = getResources().getString(R.string.Share);
                options[2] = getResources().getString(R.string.track_info_screen_title);
                options[3] = getResources().getString(R.string.Delete);
            } else {
                options = new String[3];
                options[0] = getResources().getString(R.string.Share);
                options[1] = getResources().getString(R.string.track_info_screen_title);
                options[2] = getResources().getString(R.string.Delete);
            }
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With the extra first item shown, it maps to -1 and the rest keep their indices
                    if (showWifiOption) {
                        which--;
                    }
                    // With no listener, a tap only closes the dialog.
                    if (listener == null) return;
                    switch (which) {
                        case -1:
                            listener.onConnectWifi();
                            break;
                        case 0:
                            listener.onShare();
                            break;
                        case 1:
                            listener.onOpenMap();
                            break;
                        case 2:
                            listener.onDelete();
                            break;
                    }
                }
            });
            AlertDialog dialog = builder.create();
            if (dialog != null) {
                dialog.setCanceledOnTouchOutside(true);
                // Font size is applied in onShow, once the dialog's views exist.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Utilities.setDefaultDialogFontSize(getDialog());
                    }
                });
            }
            return dialog;
        }

        @Override
        public void onPause() {
            super.onPause();
            // The menu is dismissed whenever the fragment pauses, so it does not come back after
            // the screen returns.
            dismiss();
        }

        public void setWifiOptionShown(boolean show) {
            showWifiOption = show;
        }

        public void setListener(ActivityMenuListener listener) {
            this.listener = listener;
        }
    }@Override
    public void onCreate(Bundle savedInstanceState) {
        // The cast requires the host activity to be a TrackMainActivity.
        super.onCreate(savedInstanceState);
        AppLogger.debugIfLoggable(TAG, TAG + ".onCreate");
        trackActivity = (TrackMainActivity) getActivity();
        app = trackActivity.getOiShareApplication();
        uiHandler = new Handler(Looper.getMainLooper());
    }

    public static LogListFragment newInstance() {
        return new LogListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.debugIfLoggable(TAG, TAG + ".onCreateView");
        // attachToRoot is false because the fragment manager adds the view to the container.
        return inflater.inflate(R.layout.fragment_track_log_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLogger.debugIfLoggable(TAG, TAG + ".onViewCreated");
        setHasOptionsMenu(true);
        rootView = view;
        // The list is wired to this view here, before onResume's first load publishes data into
        // it.
        setupList();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a move of the whole app to the background counts; leaving for another screen of the
        // app does not set returnFromStop.
        if (app.isBackground()) {
            returnFromStop = true;
            if (wifiHelper != null) {
                wifiHelper.cancelConnect();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.debugIfLoggable(TAG, TAG + ".onResume");
        // The return from Wi-Fi settings takes priority: the network and camera flag are reset,
        // the map is reopened, and no list reload happens on this pass.
        if (wifiPending) {
            app.resetDefaultNetwork();
            app.setCameraSendFlag(false);
            openActivityMap(pendingActivityId);
            return;
        }
        if (returnFromStop && trackActivity.isTransferring()) {
            trackActivity.resumeTransfer();
        }
        // Retries the camera connection only if the settings screen saved a usable configuration.
        // The list and thumbnail pool were kept, because onPause skipped finalizeLogList.
        if (pendingAction == 12) {
            SettingsStore prefs = app.getPreferences();
            String ssid = prefs.getString("str.wifi.camera.ssid");
            String password = prefs.getString("str.wifi.camera.password");
            if (!Utilities.isEmpty(ssid) && (!Utilities.isEmpty(password) || prefs.getBoolean("is.wifiManualConnect"))) {
                connectToCameraWifi(pendingGroup, pendingChild);
            }
        } else {
            // A new pool is needed on each reload, because finalizeLogList shut down the previous
            // one.
            thumbnailExecutor = Executors.newFixedThreadPool(2);
            loadActivityList();
        }
        // Cleared after any retry so the next pause finalizes normally.
        pendingAction = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLogger.debugIfLoggable(TAG, TAG + ".onPause");
        // Skipped while a camera configuration step is pending, so the list, pool and load task
        // survive that detour.
        if (pendingAction == 0) {
            finalizeLogList();
        }
        View guide = rootView.findViewById(R.id.logDisplayGuide);
        if (guide != null) {
            guide.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLogger.debugIfLoggable(TAG, TAG + ".onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppLogger.debugIfLoggable(TAG, TAG + ".onDetach");
    }

    /**
     * Cancels loading and shuts down the thumbnail pool. In-flight loads then stop updating views,
     * since they check isShutdown. It also stores the collapsed sections for the next load.
     */
    public void finalizeLogList() {
        AppLogger.debugIfLoggable(TAG, TAG + ".finalizeLogList");
        cancelActivityListTask();
        if ((this.thumbnailExecutor != null) && (!this.thumbnailExecutor.isShutdown())) {
            this.thumbnailExecutor.shutdown();
        }
        SettingsStore prefs = this.app.getPreferences();
        prefs.putString("string.closedSectionList", saveClosedSections());
    }

    /**
     * Clears the stored index image path for one activity, so later bindings stop trying to load a
     * thumbnail for it.
     */
    final void resetActivityCache(int activityId) {
        ActivityDatabaseAdapter db = new ActivityDatabaseAdapter(getContext());
        if (db.open() != null) {
            db.clearIndexImagePath(activityId);
            db.close();
        }
    }

    /**
     * Reads groups directly: group positions are list indices and child positions are item indices
     * within a group.
     */
    class ActivityListAdapter extends BaseExpandableListAdapter {
        private LayoutInflater inflater;

        public ActivityListAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        /**
         * An out-of-range position prints the exception and returns null instead of throwing; the
         * other lookups below behave the same way, returning 0 or null.
         */
        public Object getChild(int groupPosition, int childPosition) {
            MovieLabel label = null;
            try {
                label = ((ActivityGroup) groups.get(groupPosition)).getItem(childPosition);
            }
            catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            return label;
        }

        /**
         * A child's id is its activity id, taken from getActivityType().
         */
        public long getChildId(int groupPosition, int childPosition) {
            long id = 0L;
            try
            {
                id = ((ActivityGroup) groups.get(groupPosition)).getItem(childPosition).getActivityType();
            }
            catch (IndexOutOfBoundsException e)
            {
                e.printStackTrace();
            }
            return id;
        }

        public int getChildrenCount(int groupPosition)
        {
            int childCount = 0;
            try
            {
                childCount = ((ActivityGroup) groups.get(groupPosition)).getItemCount();
            }
            catch (IndexOutOfBoundsException e)
            {
                e.printStackTrace();
            }
            return childCount;
        }

        public Object getGroup(int groupPosition)
        {
            ActivityGroup group = null;
            try
            {
                group = (ActivityGroup) groups.get(groupPosition);
            }
            catch (IndexOutOfBoundsException e)
            {
                e.printStackTrace();
            }
            return group;
        }

        public int getGroupCount()
        {
            return groups.size();
        }

        /**
         * A group's id is simply its index.
         */
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        /**
         * Fills a row: the main text is getEndDateTime() and the subtext is a date range. If the
         * start and end years differ, the end is formatted with true; else if the day-of-month
         * differs, it is formatted with false; otherwise only the start is shown. The thumbnail
         * path comes from getComment().
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            final MovieLabel item = ((ActivityGroup) groups.get(groupPosition)).getItem(childPosition);
            View rowView = convertView;
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.log_list_row, null, false);
            }
            TextView activityName = rowView.findViewById(R.id.activityMainText);
            activityName.setText(item.getEndDateTime());
            TextView dateRange = rowView.findViewById(R.id.activitySubText);
            Date startDate = item.getStartDate();
            Date endDate = item.getTimestampDate();
            String startDateString = startDate != null ? TrackUtils.formatDate(getContext(), startDate, true) : "";
            String endDateString = "";
            if ((startDate != null) && (endDate != null)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                start.setTime(startDate);
                end.setTime(endDate);
                if (start.get(Calendar.YEAR) != end.get(Calendar.YEAR)) {
                    endDateString = TrackUtils.formatDate(getContext(), endDate, true);
                } else if (start.get(Calendar.DAY_OF_MONTH) != end.get(Calendar.DAY_OF_MONTH)) {
                    endDateString = TrackUtils.formatDate(getContext(), endDate, false);
                }
            }
            if ((endDateString == null) || (endDateString.isEmpty())) {
                dateRange.setText(startDateString);
            } else {
                dateRange.setText(startDateString + " - " + endDateString);
            }
            ImageView actionIcon = (ImageView)rowView.findViewById(R.id.logListActionIcon);
            // The marker icon is chosen from the item's type.
            actionIcon.setImageResource(IconResources.getMarkerIcon(item.getType()));
            final ImageView imageThumb = (ImageView)rowView.findViewById(R.id.locationImage);
            // The placeholder and tag are reset on each bind, so a recycled row never shows the
            // previous item's image, and a late task for the old path sees a different tag and
            // skips the view.
            imageThumb.setImageResource(R.drawable.img_track_photo_bg_icon);
            imageThumb.setTag(item.getComment());
            if ((item.getComment() != null) && new File(item.getComment()).exists())
            {
                final String path = item.getComment();
                // Loads the thumbnail off the UI thread; the view tag guards against recycled rows
                Runnable loadTask = new Runnable(){
                    public void run()
                    {
                        String tag = (String)imageThumb.getTag();
                        if ((tag != null) && (tag.equals(path)))
                        {
                            // The memory cache is checked first; only a miss decodes the file.
                            Bitmap bitmap = thumbnailCache.getMemoryCache(item.getActivityType());
                            if (bitmap == null) {
                                // A video gets a 160x120 frame that is then transformed; an image
                                // tries getThumbnail first and falls back to a scaled 160x120
                                // decode.
                                if (TrackUtils.isVideoPath(path)) {
                                    Bitmap thumb = TrackUtils.extractVideoThumbnail(getContext(), path,
                                            item.getActivityType(), 160, 120);
                                    bitmap = thumb != null ? TrackUtils.transformBitmap(thumb, 0, 160, 120, true) : null;
                                } else {
                                    bitmap = TrackUtils.getThumbnail(path, true);
                                    if (bitmap == null) {
                                        bitmap = TrackUtils.loadScaledBitmap(path, 160, 120, true);
                                    }
                                }
                                if (bitmap != null) {
                                    thumbnailCache.putMemoryCache(item.getActivityType(), bitmap);
                                }
                            }
                            // Checked before posting and again on the UI thread, so nothing
                            // touches a view once finalizeLogList has shut down the pool.
                            if (!thumbnailExecutor.isShutdown())
                            {
                                final Bitmap loaded = bitmap;
                                trackActivity.runOnUiThread(new Runnable()
                                {
                                    public void run() {
                                        if (thumbnailExecutor.isShutdown()) {
                                            return;
                                        }
                                        String tag = (String)imageThumb.getTag();
                                        if ((tag != null) && (tag.equals(path)))
                                        {
                                            if (loaded != null)
                                            {
                                                imageThumb.setImageBitmap(loaded);
                                            }
                                            else
                                            {
                                                // If no bitmap could be made, the path is dropped
                                                // from the item and from the database, so later
                                                // binds skip loading.
                                                item.setComment(null);
                                                resetActivityCache(item.getActivityType());
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                };
                // If there is no running pool, the task is not submitted and the placeholder
                // stays.
                if ((thumbnailExecutor != null) && (!thumbnailExecutor.isShutdown())) {
                    thumbnailExecutor.submit(loadTask);
                }
            }
            else if (item.getComment() != null)
            {
                // A path whose file no longer exists is cleared at once, the same way as a failed
                // decode.
                item.setComment(null);
                resetActivityCache(item.getActivityType());
            }
            return rowView;
        }

        public boolean hasStableIds()
        {
            return true;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }

        /**
         * Shows the group label and an expanded or collapsed icon that matches isExpanded.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            ActivityGroup group = (ActivityGroup) groups.get(groupPosition);
            View groupView = convertView;
            if (groupView == null) {
                groupView = inflater.inflate(R.layout.log_list_group, null, false);
            }
            TextView activityName = (TextView)groupView.findViewById(R.id.activityName);
            activityName.setText(group.getLabel());
            ImageView actionIcon = (ImageView)groupView.findViewById(R.id.flickActionIcon);
            actionIcon.setImageDrawable(null);
            actionIcon.setImageResource(isExpanded ? R.drawable.ic_group_expanded : R.drawable.ic_group_collapsed);
            return groupView;
        }
    }

    /**
     * One list section: dateKey is the year or month key used for the database query and for the
     * saved collapsed list, and label is its display text.
     */
    private static class ActivityGroup {
        private String dateKey = null;
        private String label = null;
        private ArrayList items = new ArrayList();

        public ActivityGroup(String dateKey, Context context, boolean showMonth) {
            this.dateKey = dateKey;
            this.label = dateKey;
            if (showMonth) {
                // A fixed suffix turns the month key into a timestamp string; if parsing fails,
                // the label stays the raw key.
                Date date = TrackUtils.parseTimestamp(dateKey + "01000000");
                if (date != null) {
                    this.label = TrackUtils.formatMonthYear(context, date);
                }
            } else {
                // Year groups are labelled with the key followed by the localized year string.
                this.label = dateKey + context.getResources().getString(R.string.year);
            }
        }

        public void addItems(ArrayList activities) {
            this.items.addAll(activities);
        }

        public void clearItems() {
            this.items.clear();
        }

        public MovieLabel getItem(int index) {
            return (MovieLabel) this.items.get(index);
        }

        public int getItemCount() {
            return this.items.size();
        }

        public String getLabel() {
            return this.label;
        }

        public String getDateKey() {
            return this.dateKey;
        }

        public void removeItem(int index) {
            // An int argument selects ArrayList.remove(int), so the item is removed by position.
            this.items.remove(index);
        }

        public void setItem(int index, MovieLabel activity) {
            this.items.set(index, activity);
        }
    }
}
