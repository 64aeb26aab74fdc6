/*
 * Shows the photos and movies found for one stored activity log in a swipeable pager above a
 * draggable split bar, with a Google map of the GPS path and photo markers, or a sensor chart,
 * below it. onResume reads the log from the database. The first window focus runs
 * checkStoragePaths, which starts background parsers for the GPS and sensor logs and a
 * WaitAndLoadTask that waits for them, collects matching images and calls onDataReady.
 * ActivityMessageHandler then runs the UI steps by message code: map fit, pager build, padding and
 * layout retries. The pager frame and the map frame share LinearLayout weights that add up to 100
 * together with the split bar.
 */
package com.caldaro.oishare.track.loglist;

import activity.ActivityDatabaseAdapter;
import activity.ActivityDetail;
import activity.ActivityImage;

import androidx.activity.result.contract.ActivityResultContracts;

import app.gpslog.TrackLog;

import gps.track.TrackParser;

import app.map.FloatStatistics;
import app.map.MarkerHolder;
import app.map.MessageDialogFragment;

import androidx.documentfile.provider.DocumentFile;

import app.util.AppLogger;
import app.util.CompleteListener;
import app.util.LayoutDelayRunner;
import app.util.MediaStoreFile;
import app.util.MovMetadataReader;
import app.util.PeriodicTimer;
import app.util.SettingsStore;
import app.util.Utilities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.caldaro.oishare.track.ActivityInformationActivity;
import com.caldaro.oishare.track.CameraConnectHelper;
import com.caldaro.oishare.track.TrackConnectActivity;
import com.caldaro.oishare.view.ProgressDialogFragment;
import com.caldaro.oishare.view.ToastHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import jp.garvefen.olynativelib.propertydispatcher.PropertyDispatcher;
import jp.garvefen.olypare.async.RunnableAsyncTask;

public class LogCollectionPhotoMapActivity extends TrackConnectActivity
{

	private static final String TAG = LogCollectionPhotoMapActivity.class.getSimpleName();
	
	/**
	 * Fragment tag used to find the single progress dialog again, both when deciding whether to
	 * create it and when dismissing it.
	 */
	private static final String LOAD_DIALOG_TAG = LogCollectionPhotoMapActivity.class.getSimpleName() + ":FlagmentTag";
	
	/**
	 * Set only in the getMapAsync callback, so every use checks it for null until the map is
	 * ready.
	 */
	private GoogleMap googleMap;
	
	/**
	 * Created in setupMap once the map exists; it draws and animates the photo markers and maps a
	 * marker back to its file paths.
	 */
	private MarkerHolder markerHolder;
	
	/**
	 * Y of the ACTION_DOWN that started a split bar gesture. 0 means no gesture is in progress,
	 * and onPageSelected skips the map follow-up while it is not 0.
	 */
	private float touchStartY = 0;
	
	/**
	 * Weight of the photo pager frame, in percent of the outer frame.
	 */
	private int topWeight = 0;
	
	/**
	 * Weight of the map/chart frame. topWeight + bottomWeight + splitBarPercent make 100, and 0
	 * means the pager fills the screen with the map hidden.
	 */
	private int bottomWeight = 0;
	
	/**
	 * Height of the split bar in percent, set by computeLayoutSizes. While it is still 0,
	 * applyLayoutWeights reposts itself.
	 */
	private int splitBarPercent = 0;
	
	/**
	 * Lower and upper limits of topWeight, both recomputed from the screen in computeLayoutSizes.
	 */
	private int minTopWeight = 10;
	
	private int maxTopWeight = 90;
	
	/**
	 * Finger travel since touchStartY, positive when the finger moved up.
	 */
	private float scrollDeltaY = 0;
	
	/**
	 * Pager weight to go back to when leaving the full-size photo; kept in the saved instance
	 * state.
	 */
	private int saveTopWeight = 50;
	
	/**
	 * Without Play services no map fragment is added, and onWindowFocusChanged does not start
	 * loading for a log that has a GPS path.
	 */
	private boolean googlePlayAvailable = false;

	private Dialog gpDialog = null;
	
	/**
	 * Loading starts on a focus gain only while this is true; onPause sets it again when a load
	 * was cut short.
	 */
	private boolean firstCheck = true;
    
	/**
	 * Polled by the collectors on the background thread; setting it makes them return early
	 * without saving to the database.
	 */
	private boolean cancelLoading = false;
    
	/**
	 * Images and movies of the log, sorted by shooting date; its index matches the pager page
	 * index.
	 */
	private ArrayList<ActivityImage> fileItems = new ArrayList<ActivityImage>();
	
	/**
	 * GPS path points in log order (LinkedHashMap keeps insertion order), filled by
	 * loadLogDataAsync on a worker thread.
	 */
	private LinkedHashMap<String, LatLng> pathPoints = new LinkedHashMap<String, LatLng>();
	
	/**
	 * Non-null while the progress dialog is up; the collectors advance its progress only then.
	 */
	private ProgressDialogFragment loadingDialog = null;
	
	/**
	 * While true, reloadMarkers draws the start pin, the path and the goal pin once before the
	 * photo markers.
	 */
	private boolean needReload = true;
	
	/**
	 * Last zoom and bearing seen by the camera change listener, used to detect zoom changes.
	 */
	private float lastZoom = 0.0f; 
	
	private float lastBearing = 0.0f;
	
	/**
	 * Runs the numbered UI steps; see ActivityMessageHandler for the codes.
	 */
	private ActivityMessageHandler handler = null;

	/**
	 * Log record loaded in onResume from the ACTIVITY_ID extra, together with its stored image
	 * list.
	 */
	private ActivityDetail trackLog = null;
	
	/**
	 * Horizontal padding of the pager, also used as the width of the side tap areas.
	 */
	private int splitPadding = 0;
	
	/**
	 * Zoom reached by the last fit to the whole path; centerMapOnCurrent and onPageSelected
	 * compare the current zoom with it.
	 */
	private float saveZoom = 0;
	
	/**
	 * True once the camera target differs from saveCenter. The map button refits the path only in
	 * that state, while updateMapPadding refits only when it is false.
	 */
	private boolean cameraFollowing = true;
	
	/**
	 * Camera target after the last fit; null means the map has not been fitted yet.
	 */
	private LatLng saveCenter = null;
	
	/**
	 * Whether the bottom info panel is shown; taps toggle it while the map is hidden.
	 */
	private boolean photoBarVisible = true;
	
	/**
	 * Display density from onCreate, used to turn dp sizes into pixels.
	 */
	private float density = 1.0f;
	
	/**
	 * Set after the first connectivity check so the no-connection toast is not repeated; kept in
	 * the saved instance state.
	 */
	private boolean checkedInternet = false;
	
	private int splitCount = 0;
	
	/**
	 * One-shot timer that applies the layout toggle 100 ms after a tap on the split bar's expand
	 * area.
	 */
	private PeriodicTimer longPressTimer = null;
	
	/**
	 * Running count of examined entries shown as progress; reset in onResume and in reloadAll.
	 */
	private int file_count = 0;
	
	private LogCollectViewPager pager_log = null;
	
	/**
	 * Split bar gesture mode: 1 drag started on the bar, 4 started on the expand area at the right
	 * end, 3 moved more than 5 dp, 2 after a toggle.
	 */
	private int touchMode = 0;
	
	/**
	 * True while the screen is being rebuilt for a rotation; message 5 clears it 100 ms after the
	 * pager step.
	 */
	private boolean rotating = false;
	
	/**
	 * True during a full rescan from the reload menu item. Stored images and the last search date
	 * are then ignored, and updatePhotoPager with restoring false leaves the loading state alone.
	 */
	private boolean reloadingAll = false;
	
	/**
	 * Blocks a second menu action until the first one finishes or its screen returns.
	 */
	private boolean menuBusy = false;
	
	/**
	 * Set when the map was hidden before it could be recentred; the next split change that shows
	 * the map sends message 6.
	 */
	private boolean scrollReloadNeeded = false;
	
	/**
	 * Whether the log record was changed on this screen; returned to the caller by
	 * setActivityResult.
	 */
	private boolean resultChanged = false;
	
	private ViewGroup viewMap = null;
	
	private ViewGroup viewChart = null;
	
	private RadioButton btnMap = null;
	
	private RadioButton btnChart = null;
	
	/**
	 * Page selected last, restored by refreshPager after a rotation.
	 */
	private int pageIndex = 0;
	
	/**
	 * Set once initMapLocation has started a fit; while it is false, showing the map requests a
	 * fit again.
	 */
	private boolean cameraSet = false;
	
	/**
	 * Set by the chart and GPS loaders when they finish; onDataReady and WaitAndLoadTask wait for
	 * the ones this log needs.
	 */
	private boolean chartShown = false;
	
	private boolean logShown = false;
	
	/**
	 * Orientation when another screen was launched; onReturnFromActivityInfo clears it when the
	 * orientation is unchanged.
	 */
	private int savedOrientation = 0;
	
	/**
	 * True when the pager was snapped to full size; the drag code holds the bar at maxTopWeight
	 * until it leaves that state.
	 */
	private boolean splitSnapped = false;
	
	/**
	 * Chart view and the parsed sensor log it draws; gchartLog is released and set to null in
	 * releaseResources.
	 */
	private ChartPointView gchart = null;
	
	private TrackLog gchartLog = new TrackLog(null);
	
	/**
	 * Waits for a layout pass before onConfigurationChanged recomputes sizes; reset in onPause.
	 */
	private LayoutDelayRunner delayRunner = new LayoutDelayRunner();
	
	/**
	 * Makes the long-log tip appear at most once per activity instance.
	 */
	private boolean shownChartTip = false;
	
	/**
	 * Last split bar icon set by updateSplitIcon.
	 */
	private int dateIcon = 0;
	
	/**
	 * Read by ReloadTask, which then makes the first image the index image.
	 */
	private boolean reloadLogMarker = false;
	
	/**
	 * At most one not-found dialog exists; the field is cleared on dismiss and in onPause.
	 */
	private AlertDialog errorDialog = null;
	
	/**
	 * Created on the first camera connection and reused afterwards.
	 */
	private CameraConnectHelper wifiTransferTask = null;
	
	/**
	 * Launchers have to be registered while the activity is constructed. getLauncher picks one by
	 * request code, and every code it does not list goes to this one.
	 */
	private final ActivityResultLauncher activityInfoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onReturnFromActivityInfo(result));

	/**
	 * Result of the device connection screen, handled by onWifiResult.
	 */
	private final ActivityResultLauncher wifiLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onWifiResult(result));
	
	/**
	 * Result of the folder picker for the internal OLYMPUS folder.
	 */
	private final ActivityResultLauncher innerPathLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onInnerPathPicked(result));
	
	/**
	 * Result of the folder picker for the SD card OLYMPUS folder, handled by ignoreResult.
	 */
	private final ActivityResultLauncher sdPathLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> ignoreResult(result));
	
	/**
	 * Parcelable listener for the progress dialog; only the cancel action (1) is acted on.
	 */
	private ProgressDialogFragment.ProgressListener progressListener = new ProgressDialogFragment.ProgressListener()
	{
		@Override
		public void onResult(int tag, int actionType)
		{
			AppLogger.debugIfLoggable(TAG, TAG + ".ProgressDialogFragmentListener onAction tag=" + tag
					+ " actionType=" + actionType);
			
			// The user cancelled the search
			if (actionType == 1)
			{
				cancelLoading = true;
			}
		}
		
		@Override
		public int describeContents()
		{
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
		}
	};
	
	// Y position where the split bar was released from the snapped state
	private float splitTouchY = 0.0f;
	
	// Folders searched for images
	private static File phoneDir = null;
	private static File sdCardDir = null;
	private static File olympusInnerDir = null;
	private static File olympusSdDir = null;
	
	/**
	 * Returns val limited to [min, max]; for example clamp(-50, -30, 5000) gives -30.
	 */
	private float clamp(float val, float min, float max)
	{
		return Math.max(Math.min(val, max), min);
	}

	private void playMovie(ActivityImage activityImage)
	{
		// Does nothing for null or for a photo. A missing movie file shows the dialog that closes
		// this screen.
		if (activityImage == null)
		{
			return;
		}

		if (isMovie(activityImage))
		{
			File movieFilePath = new File(activityImage.resolveFilePath(getApplicationContext()));
			if (!movieFilePath.exists())
			{
				showFileMissingDialog();
				return;
			}

			final Intent intent = new Intent(getApplicationContext(), LocalMoviePlayerActivity.class);
			intent.putExtra("MOVIE_FILE_PATH", movieFilePath.getAbsolutePath());

			SettingsStore settings = getOiShareApplication().getSettings();
			// The warning appears only once: the flag is saved before the dialog shows, and the
			// player starts after the dialog is dismissed.
			if (!settings.getBoolean("is.moviePlayWarningDone"))
			{
				settings.putBoolean("is.moviePlayWarningDone", true);

				String message = getResources().getString(2131821204);
				MessageDialogFragment dialog = new MessageDialogFragment();
				dialog.setMessage(message);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						savedOrientation = getOrientation();
						// getLauncher has no launcher of its own for request code 1, so the
						// player's return goes through activityInfoLauncher and
						// onReturnFromActivityInfo.
						getLauncher(1).launch(intent);
					}
				});
				dialog.showDialog(getSupportFragmentManager());
			}
			else
			{
				savedOrientation = getOrientation();
				getLauncher(1).launch(intent);
			}
		}
	}

	private void checkStoragePaths()
	{
		// Each saved OLYMPUS folder must still have a persisted permission. Otherwise the user is
		// asked again and this method returns, to be called again from the dialog or the picker
		// result. Loading starts only when both settings are empty or granted.
		String sdPath = getOiShareApplication().getSettings().getString("TrackOLYMPUSInnerPath");
		if (!Utilities.isEmpty(sdPath) && !MediaStoreFile.hasPersistedUriPermission(getApplicationContext(), sdPath))
		{
			askInnerOlympusFolder();
			return;
		}
		
		sdPath = getOiShareApplication().getSettings().getString("TrackOLYMPUSSdPath");
		if (!Utilities.isEmpty(sdPath) && !MediaStoreFile.hasPersistedUriPermission(getApplicationContext(), sdPath))
		{
			askSdOlympusFolder();
			return;
		}

		// Orientation stays locked while loading; updatePhotoPager unlocks it.
		setLockedOrientation(true);
		cancelLoading = false;
		showImageSearching(true);
		
		// Each loader clears its done flag before it returns, so WaitAndLoadTask, started
		// afterwards, waits for the new run.
		loadLogDataAsync();
		loadChartDataAsync();
		
		new WaitAndLoadTask(this).execute();
		
		// Divides the screen between pager, split bar and map, starting from the saved split size.
		computeLayoutSizes(false);
	}

	private void showChart()
	{
		// Only logs with a sensor log have a chart; nothing happens when no image was found.
		if (trackLog.hasSnsLogFilePath())
		{
			ArrayList<String> imagePaths = new ArrayList<String>();
			for (int i = 0; i < fileItems.size(); i++)
			{
				ActivityImage image = fileItems.get(i);
				imagePaths.add(image.resolveFilePath(getApplicationContext()));
			}
			
			if (imagePaths.size() <= 0)
			{
				return;
			}
			
			// The media paths are added to the chart log so each becomes a selectable point; the
			// first one is marked current.
			gchartLog.addMediaFiles(getApplicationContext(), trackLog.getActivityType(), imagePaths
					.toArray(new String[0]));
			
			gchart.setCurrent(imagePaths.get(0));
			
			gchart.setListener(new ChartPointView.PointListener()
			{
				@Override
				public void onBlankTouched(float x, float y)
				{
				}

				@Override
				public void onPointSelected(int index)
				{
					TrackLog.TrackPoint tp = gchartLog.getSample(index);
					if (tp == null)
					{
						return;
					}
					
					TrackLog.TrackFile file = tp.getPoint(0);
					if (file == null)
					{
						return;
					}
					
					LogCollectionPagerAdapter pagerAdapter = (LogCollectionPagerAdapter)pager_log.getAdapter();
					if (pagerAdapter == null)
					{
						return;
					}
					
					ArrayList<String> paths = pagerAdapter.getPathList();
					String selectedPath = file.getPath();
					
					for (int i = 0; i < paths.size(); i++)
					{
						if (selectedPath.equals(paths.get(i)))
						{
							pager_log.setCurrentItem(i, true);
							break;
						}
					}
				}
			});
			
			gchart.invalidate();
		}
	}
	
	private void reloadAll()
	{
		// Clears the lists, the map and the stored image list; ReloadTask then rescans every
		// source with reloadingAll set.
		setLockedOrientation(true);
		
		pageIndex = 0;
		reloadingAll = true;
		file_count = 0;
		fileItems.clear();
		if (pager_log != null)
		{
			pager_log.setAdapter(null);
		}
		
		// A load still running is told to stop and its dialog closed. showImageSearching below
		// opens a new one sized for a full scan.
		if (loadingDialog != null)
		{
			cancelLoading = true;
			showImageSearching(false);
		}
		
		needReload = true;

		if (markerHolder != null)
		{
			markerHolder.removeAll();
		}
		
		if (googleMap != null)
		{
			googleMap.clear();
		}
		
		setBottomPanelVisible(false);

		showImageSearching(true);
		// Clearing the end date and the stored images makes the collectors accept every file in
		// range, not only newer ones.
		trackLog.setEndDateString(null);
		trackLog.clearImages();
		
		ActivityDatabaseAdapter dbAdapter = new ActivityDatabaseAdapter(getApplicationContext())
				.open();
		if (dbAdapter != null)
		{
			dbAdapter.updateLastSearchDate(trackLog);
			dbAdapter.updateActivityImageList(trackLog);
			dbAdapter.close();
		}
		
		RelativeLayout viewPadL = (RelativeLayout)findViewById(2131297907);
		RelativeLayout viewPadR = (RelativeLayout)findViewById(2131297908);
		viewPadL.setVisibility(View.INVISIBLE);
		viewPadR.setVisibility(View.INVISIBLE);
		
		// -2 shows the fixed icon used while reloading.
		updateSplitIcon(-2, 0);
		
		// ReloadTask waits a second so a cancelled loader can stop before cancelLoading is
		// cleared.
		new ReloadTask(this).execute();
	}

	private void reloadMarkers()
	{
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.reloadMarker");
		
		// Start pin, path and goal pin are drawn only once per reload request. Later calls, such
		// as those from camera zoom changes, redraw only the photo markers. Without a GPS path the
		// flag is cleared and nothing is drawn.
		if (needReload)
		{
			if (trackLog.hasGpsLogFilePath())
			{
				addStartMarker();
				
				drawPath();
				
				addEndMarker();
				
				// Photo markers are rebuilt from scratch, with the current photo highlighted.
				markerHolder.removeAll();

				updateMarkers(fileItems, true);
			}
			needReload = false;
		}
		else
		{
			markerHolder.removeAll();
			updateMarkers(fileItems, true);
		}
	}

	private void refreshPager()
	{
		// Called after a rotation: pager padding first, then page scaling, then the saved page is
		// selected again.
		updateSplitLayout();
		
		LogCollectionPagerAdapter adp = (LogCollectionPagerAdapter)pager_log
				.getAdapter();
		if (adp != null)
		{
			RelativeLayout frame_map = (RelativeLayout)findViewById(2131297491);
			LinearLayout.LayoutParams mapLp = (LinearLayout.LayoutParams)frame_map
					.getLayoutParams();
			// A map weight of 0 means the pager fills the screen, the only case in which pages may
			// be zoomed.
			if (0.0f == mapLp.weight)
			{
				adp.setScalingEnabled(true);
			}
			else
			{
				adp.setScalingEnabled(false);
			}
			
			int currentIndex = pageIndex; 
			// Pages are redrawn only when there is more than one page.
			if (1 < adp.getCount())
			{
				pager_log.getAdapter().notifyDataSetChanged();
			}
			
			// pageIndex is used because onPageSelected kept it up to date before the rotation.
			pager_log.setCurrentItem(currentIndex, false);
		}
		
		// Message 2 refits the map. false makes the pager step that follows only close the loading
		// state instead of building a new adapter.
		Message msg = Message.obtain();
		msg.what = 2;
		msg.obj = false;
		handler.sendMessage(msg);
	}

	private void addEndMarker()
	{
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.addEndMarker");

		// Needs at least one path point and a ready map; the goal pin marks the last point of the
		// log.
		if (!pathPoints.isEmpty() && googleMap != null)
		{
			List<Map.Entry<String, LatLng>> entries = new ArrayList<Map.Entry<String, LatLng>>(
					pathPoints.entrySet());

			LatLng endMarkerLatLng = entries.get(entries.size() - 1).getValue();

			if (AppLogger.isLoggable())
				AppLogger.debug(TAG, "endMarkerLatLng:" + endMarkerLatLng.toString());

			MarkerOptions options = new MarkerOptions();
			options.position(endMarkerLatLng);
			// The titles are compared in the marker click listener to tell path pins from photo
			// markers.
			options.title("GOAL PIN");
			// Same anchor as the start pin.
			options.anchor(0.313f, 0.84f);
			options.icon(BitmapDescriptorFactory.fromResource(2131231620));

			googleMap.addMarker(options);
		}
	}

	// A tap on the area beside the centered photo moves to the neighbouring pages
	private void handleEdgeTouch(MotionEvent ev)
	{
		// Example: a frame 1000 px wide with splitPadding 200 gives displayWidth 600 and side
		// areas x < 200 and x > 800. A tap at x = 100 gives -(int)(100 / 600 + 1) = -1, and a tap
		// at 950 gives (int)(150 / 600 + 1) = 1: one page back or one page forward.
		float touchX = ev.getX();
		
		RelativeLayout frame_split = (RelativeLayout)findViewById(2131297496);

		float displayWidth = frame_split.getWidth() - (splitPadding * 2);
		float leaveWidth1 = splitPadding;
		float leaveWidth2 = frame_split.getWidth() - splitPadding;
		
		int pageOffset;
		if (touchX < leaveWidth1)
		{
			pageOffset = 0 - (int)((leaveWidth1 - touchX) / displayWidth + 1);
		}
		else if (touchX > leaveWidth2)
		{
			pageOffset = (int)((touchX - leaveWidth2) / displayWidth + 1);
		}
		else
		{
			// Taps on the centred page are left to the pager.
			return;
		}
		
		if (pageOffset != 0)
		{
			LogCollectionPagerAdapter pagerAdapter = (LogCollectionPagerAdapter)pager_log
					.getAdapter();
			ArrayList<String> paths = pagerAdapter.getPathList();
			
			int currentIndex = pageOffset + pager_log.getCurrentItem();
			
			// Offsets before the first page or past the last page are ignored.
			if (currentIndex >= 0 && paths.size() > currentIndex)
			{
				pager_log.setCurrentItem(currentIndex, true);
			}
		}
	}

	private void ignoreResult(ActivityResult activityResult)
	{
		// Handles the picker for the SD card OLYMPUS folder. The chosen tree is stored only when
		// it ends with OLYMPUS and is not on primary storage; a cancel or missing data clears the
		// setting. Either way checkStoragePaths runs again.
		int resultCode = activityResult.getResultCode();
		Intent data = activityResult.getData();
		
		if ((null != data) && (resultCode == RESULT_OK))
		{
			final Uri treeUri = data.getData();

			String encodePath = treeUri.getEncodedPath();
			AppLogger.debugIfLoggable(TAG, TAG + ".onActivityResult encodePath=" + encodePath);

			if ((encodePath.endsWith("OLYMPUS")) && (!encodePath.contains("primary")))
			{
				try
				{
					// Keep access to the removable SD card folder
					getOiShareApplication().getSettings().putString("TrackOLYMPUSSdPath", treeUri.toString());
					// Flags 3 ask for read and write access that survives restarts; if taking it
					// fails, the stored path is cleared again.
					getContentResolver().takePersistableUriPermission(treeUri, 3);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					getOiShareApplication().getSettings().putString("TrackOLYMPUSSdPath", null);
				}
			}
			 
			checkStoragePaths();
			return;
		}
		
		getOiShareApplication().getSettings().putString("TrackOLYMPUSSdPath", null);
		checkStoragePaths();
	}
	
	private void connectWifiCamera()
	{
		// A camera counts as set up with an SSID and either a password or manual connect enabled.
		// Without that the user is asked to open the connection screen, whose result calls this
		// method again through onWifiResult.
		SettingsStore st = getOiShareApplication().getSettings();
		String ssid = st.getString("str.wifi.camera.ssid");
		String pass = st.getString("str.wifi.camera.password");
		
		if (!Utilities.isEmpty(ssid) && (!Utilities.isEmpty(pass) || st.getBoolean("is.wifiManualConnect")))
		{
			String gpsPath = trackLog.getGpsLogFilePath();
			
			// The GPS log file has to exist on disk; otherwise the not-found dialog is shown.
			if (!Utilities.isEmpty(gpsPath) && new File(gpsPath).exists())
			{
				String startTime = trackLog.getStartDateTime();
				
				if (wifiTransferTask == null)
				{
					wifiTransferTask = new CameraConnectHelper(getOiShareApplication());
				}
				
				connectCamera(wifiTransferTask, gpsPath, true, startTime, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// After the transfer dialog, the caller gets result code 2 with keyTrans 2
						// and this screen closes.
						Intent intent = new Intent();
						intent.putExtra("keyTrans", 2);
						setResult(2, intent);
						
						finish();
					}
				});
				return;
			}
			
			showNotFoundDialog();
			return;
		}
		
		showConfirmDialog(2131820854, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				showDeviceConnect(12);
			}
		}, null);
	}

	private void addStartMarker()
	{
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.addStartMarker");

		// The start pin uses the first path point.
		if (!pathPoints.isEmpty() && googleMap != null)
		{
			LatLng startMarkerLatLng = new ArrayList<Map.Entry<String, LatLng>>(
					pathPoints.entrySet()).get(0).getValue();

			if (AppLogger.isLoggable())
				AppLogger.debug(TAG, "startMarkerLatLng:" + startMarkerLatLng);

			MarkerOptions options = new MarkerOptions();
			options.position(startMarkerLatLng);
			options.title("START PIN");
			options.anchor(0.313f, 0.84f);
			options.icon(BitmapDescriptorFactory.fromResource(2131231621));

			googleMap.addMarker(options);
		}
	}

	private void updateMapPadding()
	{
		if (googleMap == null)
			return;

		RelativeLayout frame_map = (RelativeLayout)findViewById(2131297491);

		LatLng cameraTarget = googleMap.getCameraPosition().target;

		// The top of the map is padded by how much taller viewMap is than frame_map, so camera
		// moves aim at the rest of the map. Example: viewMap 1200 px and frame_map 500 px give 700
		// px of top padding.
		int pad_size = viewMap.getHeight() - frame_map.getHeight();
		googleMap.setPadding(0, pad_size, 0, 0);
		
		// With the new padding, the same target is animated to again, which shifts it into the
		// remaining area. When the camera has not left the fitted view, the whole path is fitted
		// again instead.
		if (true == cameraFollowing)
		{
			googleMap.animateCamera(CameraUpdateFactory.newLatLng(cameraTarget), 300, null);
		}
		else
		{
			moveToDefaultLocation();
		}
	}

	private void setCurrentAsLogStart()
	{
		// Makes the current page the log's index image: its path is stored as the comment and
		// written with updateIndexImagePath. A missing storage root shows the dialog that closes
		// the screen.
		String storageRoot = Utilities.getStorageRootPath(getApplicationContext());
		if (!new File(storageRoot).exists())
		{
			showFileMissingDialog();
			return;
		}
		
		int count = pager_log.getCurrentItem();
		// Guards a page index past the end of fileItems.
		if (count >= fileItems.size())
		{
			return;
		}
		
		ActivityImage activityImage = fileItems.get(count);
		if (activityImage != null && trackLog != null)
		{
			String apl = activityImage.resolveFilePath(getApplicationContext());
			trackLog.setComment(apl);
			
			ActivityDatabaseAdapter dbAdapter = new ActivityDatabaseAdapter(getApplicationContext()).open();
			if (dbAdapter != null)
			{
				if (dbAdapter.updateIndexImagePath(trackLog))
				{
					// resultChanged is set only when the database reports a change.
					resultChanged = true;
				}
				dbAdapter.close();
			}
		}
	}

	private void showDate(Date date)
	{
		TextView tvDate = (TextView)findViewById(2131297702);

		// A null date clears the text.
		if (date == null)
		{
			tvDate.setText("");
		}
		else
		{
			tvDate.setText(TrackUtils.formatDateTimeWithSeconds(getApplicationContext(), date));
		}
	}
	
	private void updateSplitIcon(int pair, float x)
	{
		// The last 37 dp of the top frame are the expand button. pair selects the case: 0 on touch
		// down, 2 while dragging, -2 during a reload, any other value (-1, 1) the resting icon.
		// Each icon also depends on whether the map is hidden (bottomWeight 0).
		int mapIconTreshold = (int)(((LinearLayout)findViewById(2131297282))
				.getWidth() - (density * 37));

		ImageView iv = (ImageView)findViewById(2131296788);

		if (pair == 0)
		{
			if (mapIconTreshold <= x)
			{
				if (bottomWeight == 0)
				{
					dateIcon = 2131231660;
				}
				else
				{
					dateIcon = 2131231657;
				}
			}
			else
			{
				if (bottomWeight == 0)
				{
					dateIcon = 2131231661;
				}
				else
				{
					dateIcon = 2131231658;
				}
			}
			iv.setImageResource(dateIcon);
			iv.setTag(0);
		}
		else if (2 == pair)
		{
			// While dragging, the tag records which drag icon is shown (1 map hidden, 2 map
			// shown), so the drawable is set only when that changes. It expects a tag set by an
			// earlier call.
			int tag = (Integer)iv.getTag();
			int resource = 0;
			if (bottomWeight == 0)
			{
				resource = 2131231661;
				if (tag != 1)
				{
					tag = 1;
				}
				else
				{
					resource = 0;
				}
			}
			else
			{
				resource = 2131231658;
				if (tag != 2)
				{
					tag = 2;
				}
				else
				{
					resource = 0;
				}
			}
			if (resource != 0)
			{
				dateIcon = resource;
				iv.setImageResource(resource);
				iv.setTag(tag);
			}
		}
		else if (-2 == pair)
		{
			// The reload case leaves the tag unchanged.
			dateIcon = 2131231655;
			iv.setImageResource(2131231655);
		}
		else
		{
			if (bottomWeight == 0)
			{
				dateIcon = 2131231659;
			}
			else
			{
				dateIcon = 2131231656;
			}
			iv.setImageResource(dateIcon);
			iv.setTag(0);
		}
	}
	
	private void showPhotoInfo(ActivityImage image)
	{
		double lat;
		double lon;
		
		String strPhotoInfo;
		// Photos get a text block of position, pressure and altitude plus the direction overlay;
		// movies get neither, only their date and length.
		if (!isMovie(image))
		{
			strPhotoInfo = "";
			// Position is read straight from the EXIF tags here, without the GPS log fallback.
			LatLng ext = getExifLatLng(image.resolveFilePath(getApplicationContext()));
			if (ext != null)
			{
				lat = ext.latitude;
				
				// Degrees, minutes and seconds are split off by truncation, and any negative part
				// turns N into S. Example -35.5: degrees -35, then -0.5 * 60 = -30 minutes and 0
				// seconds, shown as S 35°30'0".
				int latDeg = (int) lat;
				lat = (lat - latDeg) * 60;
				
				int latMin = (int) lat;
				lat = (lat - latMin) * 60;
				
				int latSec = (int) lat;
				
				String lt = "N";
				if (latDeg < 0)
				{
					latDeg = latDeg * -1;
					lt = "S";
				}

				if (latMin < 0)
				{
					latMin = latMin * -1;
					lt = "S";
				}

				if (latSec < 0)
				{
					latSec = latSec * -1;
					lt = "S";
				}
				
				strPhotoInfo += (lt + " " + latDeg + "\u00B0" + latMin + "'" + latSec + "\"\n");
				
				lon = ext.longitude;
				
				// Same split for longitude: 139.75 gives 139°, 0.75 * 60 = 45' and 0", shown as E
				// 139°45'0".
				int lonDeg = (int) lon;
				lon = (lon - lonDeg) * 60;
				
				int lonMin = (int) lon;
				lon = (lon - lonMin) * 60;
				
				int lonSec = (int) lon;
				
				String ln = "E";
				if (lonDeg < 0)
				{
					lonDeg = lonDeg * -1;
					ln = "W";
				}
				
				if (lonMin < 0)
				{
					lonMin = lonMin * -1;
					ln = "W";
				}
				
				if (lonSec < 0)
				{
					lonSec = lonSec * -1;
					ln = "W";
				}
				
				strPhotoInfo += (ln + " " + lonDeg + "\u00B0" + lonMin + "'" + lonSec + "\"\n");
			}

			Integer pressure = image.getPressure();
			if (pressure != null)
			{
				strPhotoInfo += (pressure + "hPa\n");
			}

			// getLatitude holds the altitude or depth stored by loadExifInfo, shown in the unit
			// chosen in the settings.
			Float altitude = image.getLatitude();

			if (altitude != null)
			{
				String unit = getOiShareApplication().getSettings().getSettingValue("settings.valUnit");

				TrackUtils.Measurement measurement = TrackUtils.formatDistanceCompact(getResources(), unit, altitude);
				String altitudeLabel = (measurement.value + measurement.unit);
				strPhotoInfo += (altitudeLabel + "\n");
			}

			// getLongitude holds the image direction. It is rounded half up to one decimal (90.25
			// shows 90.3°) and also rotates the direction arrow.
			Float imageDirection = image.getLongitude();

			if (imageDirection != null)
			{
				float rounded = BigDecimal.valueOf(imageDirection.floatValue()).setScale(1, RoundingMode.HALF_UP).floatValue();
				Float direction = rounded;
				
				TextView tvDirection = (TextView)findViewById(2131297939);
				tvDirection.setText(direction + "\u00B0");
				tvDirection.setShadowLayer(8.0f, 0, 0, Color.BLACK);
				
				findViewById(2131297015).setRotation(rounded);
				findViewById(2131297079).setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(2131297079).setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			findViewById(2131297079).setVisibility(View.INVISIBLE);
			strPhotoInfo = "";
		}
		
		String dateText = "";
		Date date = image.getShootingDate();
		if (date != null)
		{
			dateText = TrackUtils.formatDateTimeWithSeconds(getApplicationContext(), date);
		}
		
		String timeText = "";
		Integer second;
		if (isMovie(image) && (second = image.getMovieLength()) != null)
		{
			// Movie length in seconds becomes mm:ss; for example 125 gives 2 minutes and 5
			// seconds, "02:05".
			int minute = second / 60;
			
			if (minute > 0)
			{
				second -= (minute * 60);
			}
			
			timeText = String.format(Locale.US, "%02d:%02d", minute, second);
		}
		
		TextView tv = (TextView)findViewById(2131297705);
		tv.setShadowLayer(8.0f, 0, 0, Color.BLACK);
		
		// Trailing line breaks are removed so no empty row is left under the last line.
		while (strPhotoInfo.endsWith("\n"))
		{
			strPhotoInfo = strPhotoInfo.substring(0, strPhotoInfo.length() - 1);
		}
		
		tv.setText(strPhotoInfo);
		
		TextView tvDate = (TextView)findViewById(2131297706);
		// An empty date or length hides its view with GONE, so it takes no space.
		if (!dateText.isEmpty())
		{
			tvDate.setVisibility(View.VISIBLE);
			tvDate.setShadowLayer(8.0f, 0, 0, Color.BLACK);
			tvDate.setText(dateText);
		}
		else
		{
			tvDate.setVisibility(View.GONE);
		}
		
		TextView tvTime = (TextView)findViewById(2131297703);
		if (!timeText.isEmpty())
		{
			tvTime.setVisibility(View.VISIBLE);
			tvTime.setShadowLayer(8.0f, 0, 0, Color.BLACK);
			tvTime.setText(timeText);
		}
		else
		{
			tvTime.setVisibility(View.GONE);
		}
	}
	
	private void showDistanceWarning()
	{
		// Only while the chart is visible, and only once per activity; a span of 0 or less never
		// triggers it.
		if (viewChart.isShown())
		{
			if (gchartLog != null && !shownChartTip)
			{
				long logSpan = gchartLog.getEndTime() - gchartLog.getStartTime();
				// Warn about logs that are longer than 100 hours
				if (0 < logSpan && 360000000L < logSpan)
				{
					ToastHelper.makeToastWithText(getApplicationContext(), getResources().getString(2131821119), Toast.LENGTH_SHORT).show();
					shownChartTip = true;
				}
			}
		}
	}

	private void updatePhotoPager(Boolean restoring)
	{
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.setPictureViewPager");

		// Message 1 ends the loading sequence. With restoring false, as sent by refreshPager, only
		// the dialog, the orientation lock and the map button are restored, and not even that
		// during a full reload. With true, the pager is built unless it already has an adapter.
		if (!restoring)
		{
			if (!reloadingAll)
			{
				showImageSearching(false);
				setLockedOrientation(false);
				
				ImageView imageView = (ImageView)findViewById(2131297024);
				imageView.setVisibility(View.VISIBLE);
			
				invalidateOptionsMenu();
				
				if (rotating)
				{
					// Message 5 clears rotating 100 ms later.
					handler.sendEmptyMessageDelayed(5, 100);
				}
			}
			return;
		}
		
		// With no images, the empty text replaces the pager and its related views.
		if (fileItems.size() == 0)
		{
			showImageSearching(false);
			
			TextView emptyView = (TextView)findViewById(2131297704);
			emptyView.setVisibility(View.VISIBLE);
			findViewById(2131297087).setVisibility(View.GONE);
			findViewById(2131297086).setVisibility(View.GONE);
			
			setLockedOrientation(false);
			ImageView imageView = (ImageView)findViewById(2131297024);
			imageView.setVisibility(View.VISIBLE);
			
			if (rotating)
			{
				handler.sendEmptyMessageDelayed(5, 100);
			}
			return;
		}
		
		TextView emptyView = (TextView)findViewById(2131297704);
		emptyView.setVisibility(View.INVISIBLE);

		findViewById(2131297087).setVisibility(View.VISIBLE);

		findViewById(2131297086).setVisibility(View.VISIBLE);
		
		updateSplitIcon(-1, 0);
		
		LogCollectionPagerAdapter logCollectionAdapter = (LogCollectionPagerAdapter)pager_log
				.getAdapter();
		// An adapter that is already set means only the loading state is closed.
		if (logCollectionAdapter != null)
		{
			showImageSearching(false);
			setLockedOrientation(false);
			if (rotating)
			{
				handler.sendEmptyMessageDelayed(5, 100);
			}
			return;
		}

		updateSplitLayout();
		
		ArrayList<String> filepathList = new ArrayList<String>();

		for (int i = 0; i < fileItems.size(); i++)
		{
			ActivityImage acivityImage = fileItems.get(i);
			// The first page's date and info are shown here because onPageSelected is not called
			// for the page shown first.
			if (i == 0)
			{
				showDate(acivityImage.getShootingDate());
				showPhotoInfo(acivityImage);
			}

			filepathList.add(acivityImage.resolveFilePath(getApplicationContext()));
		}

		LogCollectionPagerAdapter adapter = new LogCollectionPagerAdapter(
				this, trackLog.getActivityType(), filepathList,
				new LogCollectionPagerAdapter.PathClickListener()
				{
					@Override
					public void onPathClick(String imagePath)
					{
						// A tap plays only when the tapped path is the current page's file;
						// playMovie ignores photos.
						if (pager_log == null || fileItems == null)
							return;
						
						int position = pager_log.getCurrentItem();
						if (position >= fileItems.size())
							return;
						ActivityImage activityImage = fileItems.get(position);
						String target = activityImage.resolveFilePath(getApplicationContext());
						if (target == null || target.isEmpty() || imagePath == null || imagePath.isEmpty())
							return;
						if (target.equals(imagePath))
						{
							playMovie(activityImage);
						}
					}
				});
		pager_log.setAdapter(adapter);
		pager_log.setPageMargin(5);
		// Three pages on each side of the current one are kept alive.
		pager_log.setOffscreenPageLimit(3);
		
		// Pages can be zoomed only when the map is hidden.
		if (bottomWeight > 0)
		{
			adapter.setScalingEnabled(false);
		}
		else
		{
			adapter.setScalingEnabled(true);
		}

		showImageSearching(false);
		setLockedOrientation(false);
		ImageView imageView = (ImageView)findViewById(2131297024);
		imageView.setVisibility(View.VISIBLE);
	
		invalidateOptionsMenu();

		if (rotating)
		{
			handler.sendEmptyMessageDelayed(5, 100);
		}
	}
	
	private void setupMapFragment()
	{
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.checkGooglePlayService");

		int status = GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(getApplicationContext());
		// A status other than 0 (success) shows Google's error dialog, at most one at a time, and
		// no map is created. Success dismisses a dialog left from an earlier check.
		if (status != 0)
		{
			googlePlayAvailable = false;
			if (gpDialog == null || !gpDialog.isShowing())
			{
				gpDialog = GoogleApiAvailability.getInstance().getErrorDialog(this, status, 1);
				if (gpDialog != null)
				{
					gpDialog.show();
				}
			}
		}
		else
		{
			googlePlayAvailable = true;
			if (gpDialog != null)
			{
				gpDialog.dismiss();
				gpDialog = null;
			}
		}

		if (googlePlayAvailable)
		{
			// The fragment is added into the map container, and the map is configured in setupMap
			// when it arrives.
			SupportMapFragment fragment = SupportMapFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(2131297305, fragment).commit();
			fragment.getMapAsync(new OnMapReadyCallback()
			{
				@Override
				public void onMapReady(GoogleMap map)
				{
					if (map != null)
					{
						googleMap = map;
						setupMap();
					}
				}
			});
		}
	}

	private void applyLayoutWeights()
	{
		// Message 4, sent when no image was found, shrinks the pager to minTopWeight and gives the
		// rest to the map. It reposts itself every 50 ms until computeLayoutSizes has set
		// splitBarPercent. Example: minimum 15 and bar 5 leave 80 for the map.
		if (splitBarPercent == 0)
		{
			handler.sendEmptyMessageDelayed(4, 50);
			return;
		}
		
		LinearLayout topFrame = (LinearLayout)findViewById(2131297282);
		RelativeLayout frame_split = (RelativeLayout)findViewById(2131297496);

		LinearLayout.LayoutParams splitLp = (LinearLayout.LayoutParams)frame_split
				.getLayoutParams();
		splitLp.weight = minTopWeight;
		topFrame.updateViewLayout(frame_split, splitLp);
		topWeight = (int)splitLp.weight;
		
		RelativeLayout frame_map = (RelativeLayout)findViewById(2131297491);

		LinearLayout.LayoutParams mapLp = (LinearLayout.LayoutParams)frame_map
				.getLayoutParams();
		mapLp.weight = 100.0f - splitLp.weight
				- splitBarPercent;
		topFrame.updateViewLayout(frame_map, mapLp);
		bottomWeight = (int)mapLp.weight;
	}
	
	private void checkInternetDelayed()
	{
		// Checks the connection 5 s later on the main thread and shows a toast for any status
		// other than 200. The flag is set at once so only one check is queued.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				getOiShareApplication().checkConnection(new CompleteListener()
				{
					@Override
					public void onComplete(int statusCode, byte[] body)
					{
						if (200 != statusCode && !isFinishing())
						{
							ToastHelper.makeToastWithText(getApplicationContext(), getResources().getString(2131821829), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}, 5000);
		checkedInternet = true;
	}

	private void showFileMissingDialog()
	{
		// Closing this dialog returns the result and ends the screen, so callers return right
		// after showing it.
		String message = getResources().getString(2131822350);

		MessageDialogFragment dialog = new MessageDialogFragment();
		dialog.setMessage(message);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				setActivityResult();
				finish();
			}
		});
		dialog.showDialog(getSupportFragmentManager());
	}
	
	private void centerMapOnCurrent()
	{
		// Message 6 pans to the current photo when the map is at or below the fitted zoom and the
		// photo's point lies outside frame_map; points inside are left alone. It expects at least
		// one image, since the current page indexes fileItems.
		if (googleMap == null)
		{
			return;
		}
		if (saveZoom >= googleMap.getCameraPosition().zoom)
		{
			ActivityImage pivotImage = fileItems.get(pager_log.getCurrentItem());

			RelativeLayout map_frame = (RelativeLayout)findViewById(2131297491);
			Projection proj = googleMap.getProjection();
			
			LatLng cp = getLatLng(pivotImage);
			if (cp != null)
			{
				Point point = proj.toScreenLocation(cp);

				if (map_frame.getLeft() >= point.x || map_frame.getRight() <= point.x
						|| map_frame.getTop() >= point.y || map_frame.getBottom() <= point.y)
				{
					googleMap.animateCamera(CameraUpdateFactory.newLatLng(cp), 300, null);
				}
			}
		}
	}

	private void showImageSearching(boolean shown)
	{
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.showImageSearching : " + String.valueOf(shown));

		// Estimates the progress maximum before opening the dialog. DCIM folders are counted
		// recursively on a full reload or when the log has no stored images; otherwise the stored
		// count is used. The OMDS folders and the two picked OLYMPUS trees add their top-level
		// entries. A dialog that is already open is kept.
		if (loadingDialog == null && shown)
		{
			int count;
			if (trackLog != null)
			{
				if (reloadingAll)
				{
					count = countFiles(phoneDir) + countFiles(sdCardDir);
				}
				else
				{
					count = trackLog.getImageCount();
					if (count == 0)
					{
						count = countFiles(phoneDir) + countFiles(sdCardDir);
					}
				}
				
				if (olympusInnerDir != null)
				{
					File files[] = olympusInnerDir.listFiles();
					if (files != null)
						count += files.length;
				}
				
				if (olympusSdDir != null)
				{
					File files[] = olympusSdDir.listFiles();
					if (files != null)
						count += files.length;
				}
				
				// A picked folder is counted only while its permission is still held.
				String sdPath = getOiShareApplication().getSettings().getString("TrackOLYMPUSInnerPath");
				if (!Utilities.isEmpty(sdPath))
				{
					Uri path = null;
					if (MediaStoreFile.hasPersistedUriPermission(getApplicationContext(), sdPath))
					{
						path = Uri.parse(sdPath);
					}
					if (path != null)
					{
						DocumentFile root = DocumentFile.fromTreeUri(getApplicationContext(), path);
						DocumentFile[] files = null;
						if (root != null)
						{
							files = root.listFiles();
						}
						if (files != null)
						{
							count += files.length;
						}
					}
				}
				
				sdPath = getOiShareApplication().getSettings().getString("TrackOLYMPUSSdPath");
				if (!Utilities.isEmpty(sdPath))
				{
					Uri path = null;
					if (MediaStoreFile.hasPersistedUriPermission(getApplicationContext(), sdPath))
					{
						path = Uri.parse(sdPath);
					}
					if (path != null)
					{
						DocumentFile root = DocumentFile.fromTreeUri(getApplicationContext(), path);
						DocumentFile[] files = null;
						if (root != null)
						{
							files = root.listFiles();
						}
						if (files != null)
						{
							count += files.length;
						}
					}
				}
			}
			else
			{
				count = 0;
			}

			AppLogger.debugIfLoggable(TAG, TAG + ".showImageSearching nFileCount="
					+ count);

			showLoadProgressDialog(count);
		}
		else if (!shown)
		{
			hideLoadProgressDialog();
		}
	}

	private int getOrientation()
	{
		return getResources().getConfiguration().orientation;
	}

	private void askInnerOlympusFolder()
	{
		// The dialog cannot be cancelled, so one of its buttons runs. The positive one opens the
		// folder picker (request 1000, handled by onInnerPathPicked); the negative one forgets the
		// folder and runs checkStoragePaths again.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(null);
		builder.setMessage(2131821705);
		builder.setCancelable(false);
		builder.setPositiveButton(2131822367, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
				intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
				getLauncher(1000).launch(intent);
			}
		});
		builder.setNegativeButton(2131822325, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				getOiShareApplication().getSettings().putString("TrackOLYMPUSInnerPath", null);
				checkStoragePaths();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface di)
			{
				Utilities.setDefaultDialogFontSize(dialog);
			}
		});
		dialog.show();
	}

	private void moveToDefaultLocation()
	{
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.defaultLocation");

		// Fits all path points into the map. Padding is 10% of frame_map's shorter side and is
		// dropped when twice that would take the whole side; for example 1000 x 400 px gives 40
		// px. Nothing happens before frame_map has a height.
		if (!pathPoints.isEmpty() && googleMap != null)
		{
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			List<Map.Entry<String, LatLng>> entries = new ArrayList<Map.Entry<String, LatLng>>(
					pathPoints.entrySet());
			for (int i = 0; i < entries.size(); i++)
			{
				builder.include(entries.get(i).getValue());
			}
			final LatLngBounds bounds = builder.build();

			RelativeLayout frame_map = (RelativeLayout)findViewById(2131297491);
			final int mapWidth = viewMap.getWidth();
			final int mapHeight = viewMap.getHeight();
			int frameWidth = frame_map.getWidth();
			int frameHeight = frame_map.getHeight();
			int shorter = frameHeight < frameWidth ? frameHeight : frameWidth;
			int padding = (int)(shorter * 0.1f);
			if (padding * 2 >= shorter)
			{
				padding = 0;
			}

			if (frameHeight > 0)
			{
				// lastBearing is the bearing recorded by the camera listener.
				if (0.0f == lastBearing && 0.0f == googleMap.getCameraPosition().tilt)
				{
					googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight, padding), 300,
							new GoogleMap.CancelableCallback()
					{
						@Override
						public void onCancel()
						{
							// Both finish and cancel store the fitted zoom and target, which the
							// camera listener and the pager compare against later.
							saveZoom = googleMap.getCameraPosition().zoom;
							saveCenter = googleMap.getCameraPosition().target;
						}

						@Override
						public void onFinish()
						{
							saveZoom = googleMap.getCameraPosition().zoom;
							saveCenter = googleMap.getCameraPosition().target;
						}
					});
				}
				else
				{
					// Reset bearing and tilt first, then fit the whole path
					CameraPosition position = new CameraPosition.Builder().bearing(0.0f).tilt(0.0f)
							.zoom(googleMap.getCameraPosition().zoom).target(googleMap.getCameraPosition().target).build();
					final int boundsPadding = padding;
					googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 150,
							new GoogleMap.CancelableCallback()
					{
						@Override
						public void onCancel()
						{
						}

						@Override
						public void onFinish()
						{
							googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
									mapWidth, mapHeight, boundsPadding), 150, new GoogleMap.CancelableCallback()
							{
								@Override
								public void onCancel()
								{
									saveZoom = googleMap.getCameraPosition().zoom;
									saveCenter = googleMap.getCameraPosition().target;
								}

								@Override
								public void onFinish()
								{
									saveZoom = googleMap.getCameraPosition().zoom;
									saveCenter = googleMap.getCameraPosition().target;
								}
							});
						}
					});
				}
			}
		}
	}
	
	private void openActivityInfo()
	{
		// Opens the log's information screen. Request 61443 falls through to activityInfoLauncher,
		// and onReturnFromActivityInfo records whether the log was edited.
		String storageRoot = Utilities.getStorageRootPath(getApplicationContext());
		if (!new File(storageRoot).exists())
		{
			showFileMissingDialog();
			return;
		}
		
		if (trackLog == null)
		{
			return;
		}
		
		savedOrientation = getOrientation();
		
		Intent intent = new Intent(getApplicationContext(), ActivityInformationActivity.class);
		intent.putExtra("ACTIVITY_ID", trackLog.getActivityType());
		intent.putExtra("enable_back", true);
		getLauncher(61443).launch(intent);
	}

	protected void releaseResources()
	{
		// Called from onDestroy. It drops the pager adapter, the image list, any loading dialog
		// (which stops the loaders) and the chart log.
		if (pager_log != null)
		{
			pager_log.setAdapter(null);
			pager_log.setScaleImageView(null);
			pager_log = null;
		}

		if (fileItems != null)
		{
			fileItems.clear();
		}

		if (loadingDialog != null)
		{
			cancelLoading = true;
			showImageSearching(false);
		}

		if (gchartLog != null)
		{
			gchartLog.release();
			gchartLog = null;
		}
	}

	private void setPhotoInfoVisible(boolean visible)
	{
		// The date text and the bottom panel are never shown together: showing one hides the
		// other.
		TextView photoInfo = (TextView)findViewById(2131297702);
		if (true == visible)
		{
			photoInfo.setVisibility(View.VISIBLE);
			
			setBottomPanelVisible(false);
		}
		else
		{
			photoInfo.setVisibility(View.INVISIBLE);
		}
	}
	
	private void shareLog()
	{
		// Shares the GPS and sensor log files that are present; nothing is shared when neither
		// exists.
		ArrayList<File> files = new ArrayList<File>();
		if (trackLog.hasGpsLogFilePath())
		{
			String gpsLogFilePath = trackLog.getGpsLogFilePath();
			files.add(new File(gpsLogFilePath));
		}
		if (trackLog.hasSnsLogFilePath())
		{
			String snsLogFilePath = trackLog.getSnsLogFilePath();
			files.add(new File(snsLogFilePath));
		}
		
		Resources resources = getResources();
		String subject = resources.getString(2131822010);
		String format = resources.getString(2131822011);
		
		Date startDate = trackLog.getStartDate();
		String startDateTime = startDate != null ? TrackUtils.formatDateTime(getApplicationContext(), startDate) : "";
		
		// The format gets the end date-time first and the formatted start date second; a missing
		// start date becomes an empty string.
		String message = "" + String.format(format, trackLog.getEndDateTime(), startDateTime);
		
		if (!files.isEmpty())
		{
			TrackUtils.shareFiles(this, subject, message, files, 61441);
		}
	}
	
	private void showNotFoundDialog()
	{
		// Skipped while finishing; a dialog that is already showing is replaced.
		if (isFinishing())
		{
			return;
		}
		
		if (errorDialog != null && errorDialog.isShowing())
		{
			errorDialog.dismiss();
		}
		
		Resources resources = getResources();
		String message = resources.getString(2131820777);
		String button = resources.getString(2131820820);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(null);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(button, null);
		errorDialog = builder.create();
		errorDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				Utilities.setDefaultDialogFontSize(errorDialog);
			}
		});
		errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Clearing the field lets onPause and the next call see that no dialog is up.
				errorDialog = null;
			}
		});
		errorDialog.show();
	}

	private void shareCurrentPhoto()
	{
		String storageRoot = Utilities.getStorageRootPath(getApplicationContext());
		if (!new File(storageRoot).exists())
		{
			showFileMissingDialog();
			return;
		}

		int count = pager_log.getCurrentItem();
		if (count >= fileItems.size())
		{
			return;
		}

		ActivityImage activityImage = fileItems.get(count);

		if (activityImage == null)
		{
			return;
		}

		if (!new File(activityImage.resolveFilePath(getApplicationContext())).exists())
		{
			// menuBusy is cleared here only when the file is missing. Once a share starts, it
			// stays set until onResume clears it.
			menuBusy = false;
			return;
		}
		
		sharePhotoFile(activityImage.resolveFilePath(getApplicationContext()), activityImage.getFileUriString());
	}

	private void setBottomPanelVisible(boolean visible)
	{
		View infoView = findViewById(2131297096);
		if (true == visible)
		{
			setPhotoInfoVisible(false);
			
			infoView.setVisibility(View.VISIBLE);
			photoBarVisible = visible;
		}
		else
		{
			infoView.setVisibility(View.INVISIBLE);
			photoBarVisible = visible;
		}
	}

	// Pads the pager so the current photo is centered and the side areas can be tapped
	private void updateSplitLayout()
	{
		// Each page is made as wide as the pager's share of the frame height: width minus height *
		// weight / 100, halved for each side. Example: 1080 x 1920 px with weight 30 gives (1080 -
		// 576) / 2 = 252 px per side. A negative result or a hidden map gives 0, so the full-size
		// photo uses the whole width.
		RelativeLayout padL = (RelativeLayout)findViewById(2131297907);
		RelativeLayout padR = (RelativeLayout)findViewById(2131297908);

		LinearLayout top = (LinearLayout)findViewById(2131297282);
		int size_landscole_w = top.getWidth();
		int size_landscole_h = top.getHeight();

		LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams)((RelativeLayout)findViewById(2131297496))
				.getLayoutParams();
		LinearLayout.LayoutParams mapLp = (LinearLayout.LayoutParams)((RelativeLayout)findViewById(2131297491))
				.getLayoutParams();

		int pager_padding = (size_landscole_w - (int)(size_landscole_h * (layoutParams2.weight / 100.0f))) / 2;
		
		if (pager_padding < 0 || 0.0f == mapLp.weight)
		{
			pager_padding = 0;
		}
		
		pager_log.setPadding(pager_padding, 0, pager_padding, 0);
		splitPadding = pager_padding;
		
		padL.getLayoutParams().width = splitPadding;
		padR.getLayoutParams().width = splitPadding;
		padL.requestLayout();

		// The side tap areas are hidden while there is nothing to page to.
		if (fileItems.size() == 0)
		{
			padL.setVisibility(View.INVISIBLE);
			padR.setVisibility(View.INVISIBLE);
		}
		else
		{
			if (!padL.isShown())
			{
				padL.setVisibility(View.VISIBLE);
			}
			if (!padR.isShown())
			{
				padR.setVisibility(View.VISIBLE);
			}
		}
	}

	private void sharePhotoFile(String path, String uri)
	{
		// Files found through a picked folder have a content URI and are shared through it; other
		// files are shared by path. Request 61441 is the same one shareLog uses.
		ArrayList<MediaStoreFile> shareFiles = new ArrayList<>();
		
		MediaStoreFile mediaStoreFile;
		
		if (uri.startsWith("content://"))
		{
			Uri fileUri = DocumentFile.fromSingleUri(getApplicationContext(), Uri.parse(uri)).getUri();
			
			mediaStoreFile = new MediaStoreFile(getApplicationContext(), fileUri);
		}
		else
		{
			mediaStoreFile = new MediaStoreFile(getApplicationContext(), path);
		}
		shareFiles.add(mediaStoreFile);
		
		TrackUtils.shareTracks(this, null, null, shareFiles, 61441, false);
	}
	
	private void setLockedOrientation(Boolean isLock)
	{
		if (isLock)
		{
			int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				// Sensor landscape or sensor portrait is kept, so the orientation cannot change
				// while loading. UNSPECIFIED releases the lock.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
			else if (orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
	
	// Converts EXIF "num/den,num/den,num/den" degrees, minutes and seconds to a position
	private LatLng exifToLatLng(String latitude, String latitudeRef,
			String longitude, String longitudeRef)
	{
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.exifGeoFormatToLatLng");

		// Example: "35/1,30/1,36/100" gives 35 + 30 / 60 + 0.36 / 3600 = 35.5001. A bad number
		// throws NumberFormatException, which getExifLatLng catches.
		double lat = Double.valueOf(latitude.split(",")[0].split("/")[0])
				/ Double.valueOf(latitude.split(",")[0].split("/")[1])
				+ Double.valueOf(latitude.split(",")[1].split("/")[0])
				/ Double.valueOf(latitude.split(",")[1].split("/")[1]) / 60.0
				+ Double.valueOf(latitude.split(",")[2].split("/")[0])
				/ Double.valueOf(latitude.split(",")[2].split("/")[1]) / 3600.0;

		// A reference starting with S (or W below) makes the value negative.
		lat = latitudeRef.startsWith("S") ? -lat : lat;

		double lng = Double.valueOf(longitude.split(",")[0].split("/")[0])
				/ Double.valueOf(longitude.split(",")[0].split("/")[1])
				+ Double.valueOf(longitude.split(",")[1].split("/")[0])
				/ Double.valueOf(longitude.split(",")[1].split("/")[1]) / 60.0
				+ Double.valueOf(longitude.split(",")[2].split("/")[0])
				/ Double.valueOf(longitude.split(",")[2].split("/")[1]) / 3600.0;

		lng = longitudeRef.startsWith("W") ? -lng : lng;

		// Rounded half-even to 5 decimals and then passed through float, so the result has float
		// precision.
		double alat = (float)new BigDecimal(lat).setScale(5, BigDecimal.ROUND_HALF_EVEN).doubleValue();
		double alng = (float)new BigDecimal(lng).setScale(5, BigDecimal.ROUND_HALF_EVEN).doubleValue();

		return new LatLng(alat, alng);
	}

	private void askSdOlympusFolder()
	{
		// Same as askInnerOlympusFolder for the SD card folder; the picker uses request 1001,
		// handled by ignoreResult.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(null);
		builder.setMessage(2131821706);
		builder.setCancelable(false);
		builder.setPositiveButton(2131822367, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
				intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
				getLauncher(1001).launch(intent);
			}
		});
		builder.setNegativeButton(2131822325, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				getOiShareApplication().getSettings().putString("TrackOLYMPUSSdPath", null);
				checkStoragePaths();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface di)
			{
				Utilities.setDefaultDialogFontSize(dialog);
			}
		});
		dialog.show();
	}

	private int countFiles(File targetDir)
	{
		// Counts regular, non-hidden files below a folder, recursing into subfolders except those
		// whose path ends in /OMDS. null or an unreadable folder counts as 0. Example: a folder
		// with 2 photos and a subfolder with 3 gives 5.
		if (targetDir == null)
		{
			return 0;
		}

		File[] files = targetDir.listFiles();
		if (files == null)
		{
			return 0;
		}

		int nFileCount = 0;
		for (File file : files)
		{
			if (!file.exists() || file.isHidden())
			{
				continue;
			}

			if (file.isDirectory())
			{
				if (!file.getAbsolutePath().endsWith("/OMDS"))
				{
					nFileCount += countFiles(file);
				}
			}
			else if (file.isFile())
			{
				nFileCount++;
			}
		}

		return nFileCount;
	}
	
	private void sortByDate()
	{
		// Sorts ascending by shooting date. A null date makes the comparison throw; the exception
		// is caught and the pair counts as equal.
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.sortFilePathList");

		Collections.sort(fileItems, new Comparator<ActivityImage>()
		{
			@Override
			public int compare(ActivityImage activityImage1, ActivityImage activityImage2)
			{
				int ret;
				try
				{
					ret = activityImage1
							.getShootingDate()
							.compareTo(activityImage2.getShootingDate());
				}
				catch (Exception e)
				{
					e.printStackTrace();
					ret = 0;
				}
				return ret;
			}
		});
	}
	
	private void loadFileList()
	{
		// Runs on a background thread from WaitAndLoadTask or ReloadTask. The stored images are
		// checked first, then new files are gathered from the DCIM folders, the OLYMPUS folder,
		// the picked SD folder and both OMDS folders. Results are sorted and, if anything changed,
		// written back with statistics and the newest date. Each step checks cancelLoading and
		// returns early, leaving the database unchanged.
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.getFilePathList -->");

		if (trackLog == null)
		{
			return;
		}

		boolean saveResult = false;
		
		int imageCount = 0;
		// A full reload ignores the stored list, which makes the DCIM scan below run.
		if (!reloadingAll)
		{
			imageCount = trackLog.getImageCount();
		}
		
		List<String> pathList = new ArrayList<String>();

		if (imageCount != 0)
		{
			ArrayList<ActivityImage> beforeFileItems = new ArrayList<ActivityImage>();
			ArrayList<ActivityImage> rebuildFileItems = new ArrayList<ActivityImage>();
			
			for (int i = 0; i < imageCount; i++)
			{
				if (cancelLoading)
				{
					return;
				}

				ActivityImage imageInfo = null;
				if (trackLog != null)
				{
					imageInfo = trackLog.getImage(i);
					beforeFileItems.add(imageInfo);
				}
				
				if (loadingDialog != null)
				{
					file_count++;
					loadingDialog.setProgress(file_count);
				}

				// Stored entries whose file is gone are dropped; the rest get any missing EXIF
				// data filled in.
				if (imageInfo != null && imageInfo.resolveFilePath(getApplicationContext()) != null
						&& new File(imageInfo.resolveFilePath(getApplicationContext())).exists())
				{
					loadExifInfo(imageInfo);
					
					rebuildFileItems.add(imageInfo);
					pathList.add(imageInfo.resolveFilePath(this));
				}
			}

			// A changed size, or an earlier entry missing from the rebuilt list (retainAll returns
			// true when it removed something), marks the list for saving.
			if (beforeFileItems.size() != rebuildFileItems.size())
			{
				saveResult = true;
			}
			
			if (!saveResult && new ArrayList<ActivityImage>(beforeFileItems).retainAll(rebuildFileItems))
			{
				saveResult = true;
			}
			
			fileItems = rebuildFileItems;
		}

		// During a rotation only the stored list is checked: progress jumps to the stored count,
		// and nothing else is scanned or saved.
		if (rotating)
		{
			if (loadingDialog != null && trackLog != null)
			{
				loadingDialog.setProgress(trackLog.getImageCount());
			}
			return;
		}
		
		// Only a log without stored images scans DCIM. The OLYMPUS sources run every time, limited
		// to files newer than the last search date.
		if (imageCount == 0)
		{
			collectSmartPhoneFiles(phoneDir);
			if (cancelLoading)
			{
				return;
			}
			
			collectSmartPhoneFiles(sdCardDir);
			if (cancelLoading)
			{
				return;
			}
			
			saveResult = true;
		}
		
		// pathList holds the paths already added, so a file seen in more than one OLYMPUS source
		// is added once. A non-null date from a source marks the list for saving.
		Date startDate = collectOlympusFiles(pathList);
		if (startDate != null)
		{
			if (cancelLoading)
			{
				return;
			}
			saveResult = true;
		}
		
		Date sdDate = collectSdOlympusFiles(pathList);
		if (sdDate != null)
		{
			if (cancelLoading)
			{
				return;
			}
			saveResult = true;
		}
		
		Date innerDate = collectOmdsFiles(olympusInnerDir, pathList);
		if (innerDate != null)
		{
			if (cancelLoading)
			{
				return;
			}
			saveResult = true;
		}
		
		Date olyDate = collectOmdsFiles(olympusSdDir, pathList);
		if (olyDate != null)
		{
			if (cancelLoading)
			{
				return;
			}
			saveResult = true;
		}

		// pathList is only needed during collection.
		pathList.clear();

		if (fileItems.size() > 0)
		{
			sortByDate();
			
			// Saving happens only when there is at least one image and something changed.
			if (saveResult)
			{
				updateDbImagePaths();
				saveStatistics();
				updateLogDates(startDate, sdDate, innerDate, olyDate);
			}
		}

		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "<-- LogCollectionPhotoMapActivity.getFilePathList");
	}

	// Toggles between the full-size photo and the last split position
	private void reloadLayoutAfterSnap()
	{
		// Example with splitBarPercent 4: from full size (bottomWeight 0) and saveTopWeight 50,
		// the map gets 100 - 50 - 4 = 46. Otherwise the current weight is saved, the pager takes
		// 96 and the map 0.
		if (bottomWeight <= 0)
		{
			topWeight = saveTopWeight;
			bottomWeight = 100 - topWeight - splitBarPercent;
		}
		else
		{
			saveTopWeight = topWeight;
			topWeight = 100 - splitBarPercent;
			bottomWeight = 0;
			splitSnapped = true;
		}

		LinearLayout topFrame = (LinearLayout)findViewById(2131297282);
		int width = topFrame.getWidth();
		int height = topFrame.getHeight();
		
		RelativeLayout frame_split = (RelativeLayout)findViewById(2131297496);
		LinearLayout.LayoutParams splitLp = (LinearLayout.LayoutParams)frame_split
				.getLayoutParams();
		splitLp.weight = topWeight;
		topFrame.updateViewLayout(frame_split, splitLp);

		RelativeLayout map_frame = (RelativeLayout)findViewById(2131297491);
		LinearLayout.LayoutParams splitLp2 = (LinearLayout.LayoutParams)map_frame
				.getLayoutParams();
		splitLp2.weight = bottomWeight;
		topFrame.updateViewLayout(map_frame, splitLp2);

		// Same padding rule as updateSplitLayout, computed from the new weights before the layout
		// pass.
		int pager_padding = (width - (int)(height * (splitLp.weight / 100.0f))) / 2;
		if (pager_padding < 0 || 0.0f == splitLp2.weight)
		{
			pager_padding = 0;
		}
		pager_log.setPadding(pager_padding, 0, pager_padding, 0);
		splitPadding = pager_padding;

		LogCollectionPagerAdapter pagerAdapter = (LogCollectionPagerAdapter)pager_log
				.getAdapter();
		if (pagerAdapter != null)
		{
			// Pages can be zoomed only when the map is hidden.
			if (0.0f == splitLp2.weight)
			{
				pagerAdapter.setScalingEnabled(true);
			}
			else
			{
				pagerAdapter.setScalingEnabled(false);
			}
			if (1 < pagerAdapter.getCount())
			{
				pager_log.getAdapter().notifyDataSetChanged();
			}
		}

		updateSplitLayout();

		// A map that was never fitted gets its padding 100 ms later, plus one connectivity check
		// if the map is visible.
		if (saveCenter == null)
		{
			handler.sendEmptyMessageDelayed(3, 100);
			if (!checkedInternet && viewMap.isShown())
			{
				getOiShareApplication().checkConnection(new CompleteListener()
				{
					@Override
					public void onComplete(int statusCode, byte[] body)
					{
						if (200 != statusCode && !isFinishing())
						{
							ToastHelper.makeToastWithText(getApplicationContext(), getResources().getString(2131821829), Toast.LENGTH_SHORT).show();
						}
					}
				});
				checkedInternet = true;
			}
		}
		else if (bottomWeight != 0)
		{
			handler.sendEmptyMessage(3);
			if (scrollReloadNeeded)
			{
				handler.sendEmptyMessage(6);
				scrollReloadNeeded = false;
			}
			if (!cameraSet)
			{
				Message msg = Message.obtain();
				msg.what = 2;
				msg.obj = true;
				handler.sendMessage(msg);
			}
		}
		else
		{
			scrollReloadNeeded = true;
		}

		setBottomPanelVisible(bottomWeight <= 0);
		// The map weight is stored as the split size, which computeLayoutSizes reads on the next
		// start.
		getOiShareApplication().getSettings().putInt("num.myActivitySplitSize", bottomWeight);
	}
	
	private Date collectOlympusFiles(List<String> plist)
	{
		// Runs only when an internal OLYMPUS folder has been picked, but lists the top level of
		// the OLYMPUS folder on external storage through File paths. Files last modified before
		// the stored end date are skipped unless reloadingAll is set; the rest are kept when a
		// JPEG or a movie falls in the log's time range. Returns the modification date of the last
		// regular file examined when it differs from the stored date, the stored date when they
		// are equal, and null when no regular file was examined or loading was cancelled.
		AppLogger.debugIfLoggable(TAG, TAG + ".getFilePathListOlympus");

		if (trackLog == null)
		{
			return null;
		}
		
		String sdPath = getOiShareApplication().getSettings().getString("TrackOLYMPUSInnerPath");
		if (Utilities.isEmpty(sdPath))
		{
			return null;
		}
		
		// Type 2 sets these files apart from DCIM photos (type 1) in updateDbImagePaths and
		// updateMarkers.
		final int OLYMPUS_FORMAT_VALUE = 2;

		File[] files = new File(Environment.getExternalStorageDirectory(), "OLYMPUS").listFiles();

		if (files == null)
		{
			return null;
		}
		
		Date rtStartDate = null;
		if (!reloadingAll)
		{
			rtStartDate = trackLog.getEndDateValue();
		}
		
		Date fileDate = null;
		for (int i = 0; i < files.length; i++)
		{
			if (cancelLoading)
			{
				return null;
			}

			// Every listed entry advances the progress, including the ones that are skipped.
			if (loadingDialog != null)
			{
				file_count++;
				loadingDialog.setProgress(file_count);
			}

			File file = files[i];
			if (!file.exists() || file.isHidden() || !file.isFile())
			{
				continue;
			}

			fileDate = new Date(file.lastModified());

			if (null == rtStartDate || false == rtStartDate.after(fileDate))
			{
				String absolutePath = file.getAbsolutePath();

				if (isJpegFileInDateRange(absolutePath) || isFileInDateRange(absolutePath, true))
				{
					if (!plist.contains(absolutePath))
					{
						ActivityImage activityImage = new ActivityImage(absolutePath, OLYMPUS_FORMAT_VALUE);

						loadExifInfo(activityImage);
						fileItems.add(activityImage);
						plist.add(absolutePath);
					}
				}
			}
		}
		
		if (null == rtStartDate || !rtStartDate.equals(fileDate))
		{
			return fileDate;
		}
		return rtStartDate;
	}

	private boolean onSplitBarTouch(MotionEvent ev)
	{
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.touchSplitBar");
		
		float touchY = ev.getY();

		int act = ev.getAction();

		switch (act)
		{
			// On release the weight is settled: below minTopWeight it is raised to it, and above
			// maxTopWeight it snaps to full size (100 - splitBarPercent) with the map at 0.
			// Example: min 15, max 69, bar 5, released at 80 gives 95 and 0.
			case MotionEvent.ACTION_UP:
			{
				ViewGroup topFrame = (LinearLayout)findViewById(2131297282);
				RelativeLayout frame_split = (RelativeLayout)findViewById(2131297496);

				LinearLayout.LayoutParams splitLp = (LinearLayout.LayoutParams)frame_split
						.getLayoutParams();

				splitSnapped = false;
				float weight = splitLp.weight;
				if (minTopWeight > weight)
				{
					splitLp.weight = minTopWeight;
				}
				else if (maxTopWeight < weight)
				{
					splitLp.weight = 100 - splitBarPercent;
					splitSnapped = true;
				}

				topFrame.updateViewLayout(frame_split, splitLp);
				topWeight = (int)splitLp.weight;
				
				RelativeLayout frame_map = (RelativeLayout)findViewById(2131297491);

				LinearLayout.LayoutParams mapLp = (LinearLayout.LayoutParams)frame_map
						.getLayoutParams();
				mapLp.weight = 100.0f - splitLp.weight
						- splitBarPercent;
				topFrame.updateViewLayout(frame_map, mapLp);
				bottomWeight = (int)mapLp.weight;

				updateSplitLayout();

				touchStartY = 0;
				
				// The first time the map shows after a drag, the connection is checked 5 s later.
				if (!checkedInternet && viewMap.isShown())
				{
					checkInternetDelayed();
					checkedInternet = true;
				}
				
				// Only a split with a visible map becomes the position to return to.
				if (bottomWeight != 0)
				{
					saveTopWeight = topWeight;
				}

				LogCollectionPagerAdapter pagerAdapter = (LogCollectionPagerAdapter)pager_log
						.getAdapter();
				// Snapped: pages become zoomable and the map recentre waits until the map shows.
				// Otherwise the map padding is updated at once.
				if (splitSnapped)
				{
					if (pagerAdapter != null)
					{
						pagerAdapter.setScalingEnabled(true);
						if (1 < pagerAdapter.getCount())
						{
							pager_log.getAdapter().notifyDataSetChanged();
						}
					}
					
					scrollReloadNeeded = true;
				}
				else
				{
					handler.sendEmptyMessage(3);
					
					if (pagerAdapter != null)
					{
						pagerAdapter.setScalingEnabled(false);
					}
					
					if (scrollReloadNeeded)
					{
						scrollReloadNeeded = false;
					}
				}

				getOiShareApplication().getSettings().putInt("num.myActivitySplitSize", bottomWeight);
				break;
			}

			case MotionEvent.ACTION_MOVE:
			{
				// The weight follows the finger from the gesture start: percent = travel * 100 /
				// frame height, subtracted from topWeight, which keeps its touch-down value.
				// Example: topWeight 50, frame 1000 px, finger 200 px lower gives -20 and a new
				// weight of 70.
				scrollDeltaY = touchStartY - touchY;
				
				ViewGroup topFrame2 = (LinearLayout)findViewById(2131297282);

				int weightSum = topFrame2.getHeight();

				int split_bar_percent = (int)((scrollDeltaY * 100.0f) / weightSum);
				RelativeLayout frame_split2 = (RelativeLayout)findViewById(2131297496);

				LinearLayout.LayoutParams splitLp2 = (LinearLayout.LayoutParams)frame_split2
						.getLayoutParams();
				float newWeight = topWeight - split_bar_percent;

				splitLp2.weight = newWeight;
				int maxMapSize = 100 - splitBarPercent;
				boolean wasSnapped = splitSnapped;

				// The else branch runs only when snapped, dragging up, and the new weight lies
				// between maxTopWeight and full size; the bar is then held at maxTopWeight.
				if ((!wasSnapped || newWeight >= maxMapSize)
						|| (newWeight <= maxTopWeight || 0.0f >= scrollDeltaY))
				{
					if (minTopWeight > newWeight)
					{
						splitLp2.weight = minTopWeight;
					}
					else if (maxTopWeight < newWeight)
					{
						// Above maxTopWeight the bar snaps to full size when dragging down, or
						// when the finger is below the point where the snap was released
						// (splitTouchY).
						if (0.0f > scrollDeltaY)
						{
							splitLp2.weight = maxMapSize;
						}
						else if (0.0f != splitTouchY
								&& 0.0f > splitTouchY - touchY)
						{
							splitLp2.weight = maxMapSize;
						}
					}
				}
				else
				{
					splitLp2.weight = maxTopWeight;
				}

				// Leaving the snapped state records the finger position for the rule above.
				if (wasSnapped && splitLp2.weight < maxTopWeight
						&& 0.0f < scrollDeltaY)
				{
					splitSnapped = false;
					splitTouchY = touchY;
				}
				
				topFrame2.updateViewLayout(frame_split2, splitLp2);
				
				RelativeLayout map_frame = (RelativeLayout)findViewById(2131297491);

				LinearLayout.LayoutParams splitLp3 = (LinearLayout.LayoutParams)map_frame
						.getLayoutParams();
				// The map takes what is left after the pager and the bar.
				splitLp3.weight = 100.0f - splitLp2.weight
						- splitBarPercent;
				topFrame2.updateViewLayout(map_frame, splitLp3);
				
				if (findViewById(2131297096).isShown())
				{
					setBottomPanelVisible(false);
				}
				
				updateSplitLayout();

				LogCollectionPagerAdapter pagerAdapter2 = (LogCollectionPagerAdapter)pager_log
						.getAdapter();
				if (pagerAdapter2 != null)
				{
					if (0.0f == splitLp3.weight)
					{
						pagerAdapter2.setScalingEnabled(true);
					}
					else
					{
						pagerAdapter2.setScalingEnabled(false);
					}
					if (1 < pagerAdapter2.getCount())
					{
						pager_log.getAdapter().notifyDataSetChanged();
					}
				}
				break;
			}
		}
		
		return true;
	}
	
	private Date collectOmdsFiles(File targetDir, List<String> plist)
	{
		// Same scan and return rule as collectOlympusFiles, but for the given folder and without a
		// settings check; a null folder returns null.
		AppLogger.debugIfLoggable(TAG, TAG + ".getFilePathListOmds");

		if (trackLog == null || targetDir == null)
		{
			return null;
		}
		
		final int OLYMPUS_FORMAT_VALUE = 2;

		File[] files = targetDir.listFiles();

		if (files == null)
		{
			return null;
		}
		
		Date rtStartDate = null;
		if (!reloadingAll)
		{
			rtStartDate = trackLog.getEndDateValue();
		}
		
		Date fileDate = null;
		for (int i = 0; i < files.length; i++)
		{
			if (cancelLoading)
			{
				return null;
			}

			if (loadingDialog != null)
			{
				file_count++;
				loadingDialog.setProgress(file_count);
			}

			File file = files[i];
			if (!file.exists() || file.isHidden() || !file.isFile())
			{
				continue;
			}

			fileDate = new Date(file.lastModified());

			if (null == rtStartDate || false == rtStartDate.after(fileDate))
			{
				String absolutePath = file.getAbsolutePath();

				if (isJpegFileInDateRange(absolutePath) || isFileInDateRange(absolutePath, true))
				{
					if (!plist.contains(absolutePath))
					{
						ActivityImage activityImage = new ActivityImage(
								absolutePath, OLYMPUS_FORMAT_VALUE);

						loadExifInfo(activityImage);
						fileItems.add(activityImage);
						plist.add(absolutePath);
					}
				}
			}
		}
		
		if (null == rtStartDate || !rtStartDate.equals(fileDate))
		{
			return fileDate;
		}
		return rtStartDate;
	}
	
	private void updateDbImagePaths()
	{
		// Replaces the log's image list with fileItems and writes it. A log without a comment
		// (index image) gets one: the first type 2 file, or else the first file; resultChanged is
		// set in that case.
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.updateDBImagePath");

		if (trackLog == null)
		{
			return;
		}
		trackLog.clearImages();

		String firstImage = null;
		for (int i = 0; i < fileItems.size(); i++)
		{
			ActivityImage activityImage = fileItems.get(i);
			trackLog.addImage(activityImage);
			
			if (firstImage == null && activityImage.getType() == 2)
			{
				firstImage = activityImage.resolveFilePath(getApplicationContext());
			}
		}

		String comment = trackLog.getComment();

		if (comment == null)
		{
			// Without an index image, use the first camera image or else the first image
			if (firstImage == null && fileItems.size() > 0)
			{
				trackLog.setComment(fileItems.get(0).resolveFilePath(getApplicationContext()));
			}
			else
			{
				trackLog.setComment(firstImage);
			}

			resultChanged = true;
		}

		ActivityDatabaseAdapter dbAdapter = new ActivityDatabaseAdapter(getApplicationContext())
				.open();
		if (dbAdapter != null)
		{
			if (comment == null)
			{
				dbAdapter.updateIndexImagePath(trackLog);
			}

			dbAdapter.updateActivityImageList(trackLog);
			dbAdapter.close();
		}
	}
	
	private void collectSmartPhoneFiles(File targetDir)
	{
		// Walks a DCIM folder recursively, skipping hidden entries and folders ending in /OMDS,
		// and adds JPEGs whose EXIF time lies in the log's range as type 1. Movies are not
		// collected here. A path already in fileItems is not added again; the check compares
		// against every item.
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.getFilePathList2");

		if (targetDir == null)
		{
			return;
		}

		if (cancelLoading)
		{
			return;
		}

		File[] files = targetDir.listFiles();

		final int SMARTPHONE_PICTURE_VALUE = 1;

		if (files == null)
		{
			return;
		}
		
		for (File file : files)
		{
			if (cancelLoading)
			{
				return;
			}

			if (!file.exists() || file.isHidden())
			{
				continue;
			}

			if (file.isDirectory())
			{
				if (!file.getAbsolutePath().endsWith("/OMDS"))
				{
					collectSmartPhoneFiles(file);
				}
			}
			else if (file.isFile())
			{
				// The field is read once, since the main thread may set it to null between a check
				// and a call.
				ProgressDialogFragment progress = loadingDialog;
				if (progress != null)
				{
					file_count++;
					progress.setProgress(file_count);
				}

				if (isJpegFileInDateRange(file.getAbsolutePath()))
				{
					boolean bExistAbsolutePath = false;
					for (ActivityImage exi : fileItems)
					{
						if (file.getAbsolutePath().equals(exi.resolveFilePath(getApplicationContext())))
						{
							bExistAbsolutePath = true;
							break;
						}
					}

					if (false == bExistAbsolutePath)
					{
						ActivityImage activityImage = new ActivityImage(file.getAbsolutePath(), SMARTPHONE_PICTURE_VALUE);

						loadExifInfo(activityImage);
						fileItems.add(activityImage);

						if (AppLogger.isLoggable())
							AppLogger.error(TAG, "validatedSmartPhoneAbsolutePath:" + file.getAbsolutePath());
					}
				}
			}
		}
	}
	
	private void saveStatistics()
	{
		// Only for logs without a sensor log: stores the minimum, maximum and average pressure of
		// the images, truncated to int. Nothing is written when the statistics count is 0.
		if (trackLog == null || trackLog.getSnsLogFilePath() != null)
		{
			return;
		}
		
		FloatStatistics stat = new FloatStatistics();
		
		for (ActivityImage activityImage : fileItems)
		{
			stat.addInt(activityImage.getPressure());
		}
		
		if (stat.count() == 0)
		{
			return;
		}
		
		ActivityDatabaseAdapter dbAdapter = new ActivityDatabaseAdapter(getApplicationContext()).open();
		if (dbAdapter != null)
		{
			dbAdapter.updatePressureStats(
					trackLog.getActivityType(),
					stat.min().intValue(), 
					stat.max().intValue(),
					stat.average().intValue());
			
			dbAdapter.close();
		}
	}
	
	private Date collectSdOlympusFiles(List<String> plist)
	{
		// Scans the top level of the picked SD folder through its document tree URI and needs a
		// stored path with a persisted permission. Virtual documents are skipped. Dates, filtering
		// and the return rule match collectOlympusFiles; paths for the duplicate check come from
		// MediaStoreFile, while the ActivityImage keeps the document URI.
		AppLogger.debugIfLoggable(TAG, TAG + ".getFilePathListOlympus");

		String sdPath = getOiShareApplication().getSettings().getString("TrackOLYMPUSSdPath");
		if (trackLog == null)
		{
			return null;
		}
		
		if (Utilities.isEmpty(sdPath))
		{
			return null;
		}
		
		final int OLYMPUS_FORMAT_VALUE = 2;
		
		if (!MediaStoreFile.hasPersistedUriPermission(getApplicationContext(), sdPath))
		{
			return null;
		}
		
		Uri path = Uri.parse(sdPath);
		DocumentFile root = DocumentFile.fromTreeUri(getApplicationContext(), path);
		if (root == null)
		{
			return null;
		}
		
		DocumentFile[] files = root.listFiles();

		if (files == null)
		{
			return null;
		}
		
		Date startDate = null;
		if (!reloadingAll)
		{
			startDate = trackLog.getEndDateValue();
		}
		
		Date fileDate = null;
		for (int i = 0; i < files.length; i++)
		{
			if (cancelLoading)
			{
				return null;
			}

			if (loadingDialog != null)
			{
				file_count++;
				loadingDialog.setProgress(file_count);
			}

			DocumentFile file = files[i];
			if (!file.exists() || file.isVirtual() || !file.isFile())
			{
				continue;
			}
			
			fileDate = new Date(file.lastModified());

			if (null == startDate || false == startDate.after(fileDate))
			{
				if (isMediaInDateRangeSource(file) || isMediaInDateRange(file, true))
				{
					String fullpath = MediaStoreFile.getPathFromUri(getApplicationContext(), file.getUri());
					if (!plist.contains(fullpath))
					{
						ActivityImage activityImage = new ActivityImage(
								file.getUri(), OLYMPUS_FORMAT_VALUE);

						loadExifInfo(activityImage);
						fileItems.add(activityImage);
						plist.add(fullpath);
					}
				}
			}
		}
		
		if (null == startDate || !startDate.equals(fileDate))
		{
			return fileDate;
		}
		return startDate;
	}

	// Stores the latest of the found dates as the last search date
	private void updateLogDates(Date startDate, Date sdDate, Date innerDate,
			Date olyDate)
	{
		// Keeps the latest non-null date of the four sources. Example: dates d1, null, d3 and d2,
		// with d3 the latest, give d3. If all four are null, nothing is written.
		Date endDate = startDate;
		
		if (null == endDate) endDate = sdDate;
		else if (null != sdDate && endDate.before(sdDate)) endDate = sdDate;
		
		if (null == endDate) endDate = innerDate;
		else if (null != innerDate && endDate.before(innerDate)) endDate = innerDate;
			
		if (null == endDate) endDate = olyDate;
		else if (null != olyDate && endDate.before(olyDate)) endDate = olyDate;
		
		if (null != endDate)
		{
			trackLog.setEndDate(endDate);
			ActivityDatabaseAdapter dbAdapter = new ActivityDatabaseAdapter(getApplicationContext()).open();
			if (dbAdapter != null)
			{
				dbAdapter.updateLastSearchDate(trackLog);
				dbAdapter.close();
			}
		}
	}
	
	private LatLng getGeolocation(String filepath)
	{
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.getGeolocation");

		// The EXIF position comes first. A missing tag set, or exactly (0, 0), counts as no
		// position, and the time is looked up on the GPS path instead.
		LatLng geolocation = getExifLatLng(filepath);
		
		if (geolocation == null || (0.0 == geolocation.latitude && 0.0 == geolocation.longitude))
		{
			return getLatLngFromLog(filepath);
		}

		return geolocation;
	}
	
	private boolean isMediaInDateRangeSource(DocumentFile mediaSource)
	{
		// Same test as isJpegFileInDateRange, for a document. The name must end in .jpg, EXIF
		// DateTimeOriginal (or else DateTime) is parsed in the device's default time zone, and the
		// time must lie between getStartDate and getStartDateValue, both ends included. Read or
		// parse errors count as out of range.
		if (trackLog == null) return false;
		
		if (!mediaSource.getName().toLowerCase().endsWith(".jpg")) return false;
		
		Date startDate = trackLog.getStartDate();
		Date endDate = trackLog.getStartDateValue();
		
		try
		{
			ExifInterface exif;
			try (InputStream in = getApplicationContext().getContentResolver().openInputStream(mediaSource.getUri()))
			{
				exif = new ExifInterface(in);
			}
			
			String strDate = exif.getAttribute("DateTimeOriginal");
			if (strDate == null || strDate.isEmpty())
			{
				strDate = exif.getAttribute("DateTime");
			}
			
			if (strDate == null) return false;
			
			Date pivot = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).parse(strDate);
			
			if (pivot.equals(startDate) || pivot.after(startDate))
			{
				return pivot.equals(endDate) || pivot.before(endDate);
			}
			return false;
		}
		catch (IOException e)
		{
			AppLogger.errorWithCause(TAG, "エラーが起きました。", e);
			return false;
		}
		catch (ParseException e)
		{
			AppLogger.errorWithCause(TAG, "エラーが起きました。", e);
			return false;
		}
	}
	
	private LatLng getExifLatLng(String filepath)
	{
		// Needs all four GPS tags; otherwise, and on read or number errors, it returns null.
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.getGeolocationFromExif");

		LatLng geolocation = null;

		try
		{
			ExifInterface exif = new ExifInterface(filepath);

			String lat1 = exif.getAttribute("GPSLatitude");
			String lat2 = exif.getAttribute("GPSLatitudeRef");
			String lng1 = exif.getAttribute("GPSLongitude");
			String lng2 = exif.getAttribute("GPSLongitudeRef");

			if ((null != lat1) && (null != lat2) && (null != lng1)
					&& (null != lng2))
			{
				geolocation = exifToLatLng(lat1, lat2, lng1, lng2);
			}
		}
		catch (IOException e)
		{
			AppLogger.errorWithCause(
					TAG, "getGeolocationFromExif : エラーが起きました。", e);
		}
		catch (NumberFormatException e)
		{
			AppLogger.errorWithCause(
					TAG, "getGeolocationFromExif : エラーが起きました。", e);
		}

		return geolocation;
	}
	
	private boolean isJpegFileInDateRange(String path)
	{
		// Path version of isMediaInDateRangeSource; only a .jpg name ending passes, with case
		// ignored.
		if (trackLog == null) return false;
		
		if (!path.toLowerCase().endsWith(".jpg")) return false;
		
		Date startDate = trackLog.getStartDate();
		Date endDate = trackLog.getStartDateValue();
		
		try
		{
			ExifInterface exif = new ExifInterface(path);
			
			String strDate = exif.getAttribute("DateTimeOriginal");
			if (strDate == null || strDate.isEmpty())
			{
				strDate = exif.getAttribute("DateTime");
			}
			
			if (strDate == null) return false;
			
			Date pivot = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).parse(strDate);

			if (pivot.equals(startDate) || pivot.after(startDate))
			{
				return pivot.equals(endDate) || pivot.before(endDate);
			}
			return false;
		}
		catch (IOException e)
		{
			AppLogger.errorWithCause(TAG, "エラーが起きました。", e);
			return false;
		}
		catch (ParseException e)
		{
			AppLogger.errorWithCause(TAG, "エラーが起きました。", e);
			return false;
		}
	}
	
	private LatLng getLatLngFromLog(String filepath)
	{
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.getGeolocationFromLog");
		
		// The parsed time zone offset is subtracted from the photo's millisecond time before it is
		// matched against the GPS path. Photo times come from EXIF and movie times from
		// TrackUtils. Any read or parse failure, or a missing photo date, gives null.
		String gpsTimezoneStr = trackLog.getFirstPathPart();
		String sensorTimezoneStr = trackLog.getSecondPathPart();
		
		// Only when the GPS log and the sensor log share the same time zone
		if (gpsTimezoneStr != null && sensorTimezoneStr != null && gpsTimezoneStr.equals(sensorTimezoneStr))
		{
			long mTimeZoneMin = TrackUtils.parseTimezoneOffset(gpsTimezoneStr);
			
			Date photoDate;
			
			try
			{
				if (!TrackUtils.isVideoPath(filepath))
				{
					ExifInterface exif = new ExifInterface(filepath);
		
					String strDate = exif.getAttribute("DateTimeOriginal");
					if (strDate == null || strDate.isEmpty())
					{
						strDate = exif.getAttribute("DateTime");
					}
					
					if (strDate == null) return null;
					
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
					photoDate = sdf.parse(strDate);
					
					photoDate.setTime(photoDate.getTime() - mTimeZoneMin);
				}
				else
				{
					photoDate = TrackUtils.getAdjustedDate(getApplicationContext(), filepath, trackLog.getActivityType());
					photoDate.setTime(photoDate.getTime() - mTimeZoneMin);
				}
			}
			catch (IOException e)
			{
				AppLogger.errorWithCause(TAG, "getGeolocationFromLog : エラーが起きました。", e);
				return null;
			}
			catch (ParseException e)
			{
				AppLogger.errorWithCause(TAG, "getGeolocationFromLog : エラーが起きました。", e);
				return null;
			}
			
			return TrackParser.findPositionAt(photoDate, new ArrayList(
					pathPoints.entrySet()));
		}
		return null;
	}
	
	private boolean isMediaInDateRange(DocumentFile source, boolean excludeShort)
	{
		// Movie document version: accepted only when TrackUtils treats it as a video and its
		// metadata shooting time lies in the inclusive range.
		if (trackLog == null)
			return false;
		
		Date startDate = trackLog.getStartDate();
		Date endDate = trackLog.getStartDateValue();
		
		if (!TrackUtils.isVideoSource(source, excludeShort))
			return false;
			
		Date pivot = MovMetadataReader.getShootingDateFromItem(source, getApplicationContext());
		if (null == pivot)
			return false;
			
		return (pivot.equals(startDate) || pivot.after(startDate))
			&& (pivot.equals(endDate) || pivot.before(endDate));
	}

	private boolean loadLogDataAsync()
	{
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.getLogData");

		// Parses the GPS log on a new single-thread executor, passing the duration read from the
		// sensor log (0 when there is none). logShown becomes true even when parsing returns null,
		// so waiters never block on a failed parse. Returns whether a parse was started.
		if (trackLog != null && trackLog.hasGpsLogFilePath())
		{
			logShown = false;
			Executors.newSingleThreadExecutor().execute(new Runnable()
			{
				@Override
				public void run()
				{
					long duration = 0L;
					if (trackLog.hasSnsLogFilePath())
					{
						Long val = TrackLog.readDurationFromFile(trackLog.getSnsLogFilePath());
						if (val != null)
						{
							duration = val;
						}
					}
					
					LinkedHashMap list = TrackParser.parseTimedPoints(trackLog.getGpsLogFilePath(), duration);
					if (list != null)
					{
						// pathPoints is filled on the worker thread; readers wait for logShown
						// first.
						pathPoints.putAll(list);
					}
					
					logShown = true;
				}
			});
			
			return true;
		}
		return false;
	}
	
	private boolean isFileInDateRange(String path, boolean excludeShort)
	{
		// Path version of isMediaInDateRange; pivot is the movie's shooting date read from its
		// metadata.
		if (trackLog == null) return false;
		
		Date startDate = trackLog.getStartDate();
		Date endDate = trackLog.getStartDateValue();
		
		if (!TrackUtils.isVideoPathFiltered(path, excludeShort)) return false;
		
		Date pivot = MovMetadataReader.getMovShootingDateByPath(path);
		if (null == pivot)
			return false;
			
		return (pivot.equals(startDate) || pivot.after(startDate))
			&& (pivot.equals(endDate) || pivot.before(endDate));
	}
	
	private LatLng getLatLng(ActivityImage info)
	{
		// The image's position is kept in the altitude (latitude) and azimuth (longitude) fields
		// set by loadExifInfo; if either is missing, the result is null.
		if ((info != null) && (info.getAltitude() != null)
				&& (info.getAzimuth() != null))
		{
			return new LatLng(info.getAltitude().floatValue(),
					info.getAzimuth().floatValue());
		}
		
		return null;
	}
	
	private void drawPath()
	{
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.writePath");

		if (!pathPoints.isEmpty() && googleMap != null)
		{
			float results[] = new float[3];
			// ARGB colour with alpha 0xBF, about 75% opaque; the line is 3 dp wide.
			int PATH_COLOR = 0xBF007AFF;

			PolylineOptions polyLine = new PolylineOptions();
			polyLine.color(PATH_COLOR);
			polyLine.width(density * 3);

			LatLng beforePathLatLng = null;
			List<Map.Entry<String, LatLng>> entries = new ArrayList<Map.Entry<String, LatLng>>(
					pathPoints.entrySet());

			for (int i = 0; i < entries.size(); i++)
			{
				LatLng pointLatLng = entries.get(i).getValue();

				if (beforePathLatLng == null)
				{
					polyLine.add(pointLatLng);
					beforePathLatLng = pointLatLng;
				}
				else
				{
					// Distance is measured from the last point kept, not from the previous point,
					// so a slow stretch still adds a point every 20 m or so. Example: points 8 m
					// apart keep every third one (24 m).
					Location.distanceBetween(
							beforePathLatLng.latitude,
							beforePathLatLng.longitude,
							pointLatLng.latitude, pointLatLng.longitude, results);

					// Skip points closer than 20 m, but always keep the last one
					if (20.0f < results[0])
					{
						polyLine.add(pointLatLng);
						beforePathLatLng = pointLatLng;
					}
					else if (i == entries.size() - 1)
					{
						polyLine.add(pointLatLng);
					}
				}
			}
			
			googleMap.addPolyline(polyLine);
		}
	}

	private void loadChartDataAsync()
	{
		// Reads the whole sensor log into memory on a worker thread and parses it into the chart
		// log captured at call time. chartShown is set on failure too, so the waiting loop ends; a
		// read error leaves the chart empty.
		if (!trackLog.hasSnsLogFilePath())
		{
			return;
		}
		
		chartShown = false;
		final TrackLog chartLog = gchartLog;
		Executors.newSingleThreadExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				byte[] buffer = null;
				try
				{
					try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(trackLog.getSnsLogFilePath())))
					{
						// The buffer is sized from available(), the bytes readable without
						// blocking, and filled by a single read call.
						buffer = new byte[bis.available()];
						bis.read(buffer);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				if (buffer == null)
				{
					chartShown = true;
					return;
				}
				
				String logText = new String(buffer).trim();
				chartLog.parseLog(logText);
				chartShown = true;
			}
		});
	}
	
	public void onDataReady()
	{
		((ImageView)findViewById(2131296788)).setVisibility(View.VISIBLE);
		
		if (trackLog.hasGpsLogFilePath() && trackLog.hasSnsLogFilePath())
		{
			findViewById(2131297194).setVisibility(View.VISIBLE);
		}
		
		// Wait until the background loaders have finished
		if (trackLog.hasGpsLogFilePath() && trackLog.hasSnsLogFilePath())
		{
			if (!logShown || !chartShown)
			{
				handler.sendEmptyMessageDelayed(7, 100);
				return;
			}
		}
		else if (trackLog.hasGpsLogFilePath())
		{
			if (!logShown)
			{
				handler.sendEmptyMessageDelayed(7, 100);
				return;
			}
		}
		else if (!chartShown)
		{
			handler.sendEmptyMessageDelayed(7, 100);
			return;
		}
		
		initGoogleMap();
		
		// Chart mode 1 for any unit setting other than km.
		int mode = !getOiShareApplication().getSettings().getSettingValue("settings.valUnit").equals("unit_km") ? 1 : 0;
		gchart.setData(gchartLog, mode);

		gchart.setViewType(1);
		
		invalidateOptionsMenu();
		
		ImageView imageView = (ImageView)findViewById(2131297024);
		imageView.setVisibility(View.VISIBLE);
		
		Message msg = Message.obtain();
		msg.what = 2;
		msg.obj = true;
		handler.sendMessageDelayed(msg, 500);

		// With no images, message 4 shrinks the pager.
		if (fileItems.size() <= 0)
		{
			handler.sendEmptyMessage(4);
		}

		showChart();

		showDistanceWarning();
	}
	
	private void computeLayoutSizes(boolean isRotation)
	{
		SettingsStore settings = getOiShareApplication().getSettings();

		Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		disp.getMetrics(displayMetrics);
		
		int displayHeight = displayMetrics.heightPixels;
		int displayWidth = displayMetrics.widthPixels;

		float f_size = displayHeight > displayWidth ? (float)displayHeight : displayWidth;

		LinearLayout frame = (LinearLayout)findViewById(2131297282);
		float height = frame.getHeight();
		
		// The split bar takes 4% of the longer screen side
		splitBarPercent = Math.round(f_size * 0.04f / height * 100);

		// Example: a long screen side of 1920 px and a frame of 1600 px give 1920 * 0.04 / 1600 *
		// 100 = 4.8, rounded to a bar of 5.
		RelativeLayout frame_partizer = (RelativeLayout)findViewById(2131297492);
		LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams)frame_partizer
				.getLayoutParams();
		layoutParams2.weight = splitBarPercent;
		float weightSum = 100.0f - splitBarPercent;
		frame.updateViewLayout(frame_partizer, layoutParams2);
		
		updateSplitIcon(-1, 0);
		((ImageView)findViewById(2131296788)).setScaleType(ImageView.ScaleType.FIT_XY);
		
		final ImageView imageView = (ImageView)findViewById(2131297024);
		
		// minTopWeight is 16% of the space left beside the bar: with height 1600 and bar 5, (1600
		// - 80) * 0.16 * 100 / 1600 = 15.2, rounded to 15.
		minTopWeight = Math.round((height - ((splitBarPercent / 100.0f) * height)) * 0.16f * 100 / height);

		int soft;
		// With a sensor log, the upper limit leaves 140 dp below the pager; otherwise it ends at
		// the map button's top. Example at density 3: 1600 - 420 = 1180 px, which is 73.75%, so
		// maxTopWeight is 74 - 5 = 69.
		if (trackLog.hasSnsLogFilePath())
		{
			soft = (int)(height - (52.0f * density) - (density * 88));
		}
		else
		{
			soft = imageView.getTop();
		}
		
		float softPercent = soft * 100 / height;
		maxTopWeight = Math.round(softPercent) - splitBarPercent;
		
		int savedWeight = settings.getInt("num.myActivitySplitSize");
		// After a rotation, the current map weight replaces the stored one.
		if (isRotation)
		{
			savedWeight = bottomWeight;
		}
		
		// A visible map keeps at least 100 - softPercent; that is 26 with the numbers above.
		if (savedWeight > 0)
		{
			int i = 100 - Math.round(softPercent);
			if (i > savedWeight)
			{
				savedWeight = i; 
			}
		}
		
		int initialSplitWeight = minTopWeight;
		int splitWeight;
		// Stored map weight to pager weight: a negative value gives 50, 0 gives the snapped full
		// size, and anything else gives weightSum minus it (for example 95 - 30 = 65). The pager
		// never drops below minTopWeight.
		if (savedWeight < 0)
		{
			splitWeight = 50;
		}
		else if (savedWeight == 0)
		{
			splitWeight = 100 - splitBarPercent;
			splitSnapped = true;
		}
		else
		{
			splitWeight = (int)(weightSum - savedWeight);
		}
		
		if (initialSplitWeight <= splitWeight)
		{
			initialSplitWeight = splitWeight;
		}
		
		RelativeLayout frame_split = (RelativeLayout)findViewById(2131297496);
		LinearLayout.LayoutParams splitLp = (LinearLayout.LayoutParams)frame_split
				.getLayoutParams();
		splitLp.weight = initialSplitWeight;
		float mapBottomWeight = weightSum - initialSplitWeight;
		topWeight = initialSplitWeight;
		frame.updateViewLayout(frame_split, splitLp);

		RelativeLayout viewActivityFrame = (RelativeLayout)findViewById(2131297491);
		LinearLayout.LayoutParams viewActivityLp = (LinearLayout.LayoutParams)viewActivityFrame
				.getLayoutParams();
		viewActivityLp.weight = mapBottomWeight;
		bottomWeight = (int)mapBottomWeight;
		frame.updateViewLayout(viewActivityFrame, viewActivityLp);

		// saveTopWeight changes only when the map is at least its smallest unsnapped size (26 in
		// the example).
		if (100 - maxTopWeight - splitBarPercent <= bottomWeight)
		{
			saveTopWeight = topWeight;
		}
		
		// The info panel sits right above the split bar: the bar height plus 3 px.
		int bottom_margin = (int)((splitBarPercent / 100.0f) * height) + 3;
		((ViewGroup.MarginLayoutParams)findViewById(2131297096).getLayoutParams()).bottomMargin = bottom_margin;
		
		setBottomPanelVisible(bottomWeight <= 0);
		
		setupSplitBarTouch();

		if (bottomWeight != 0)
		{
			imageView.setVisibility(View.VISIBLE);
			invalidateOptionsMenu();
		}
	}
	
	private void setupMapButton()
	{
		ImageView imageView = (ImageView)findViewById(2131297024);
		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Refits the whole path only after the camera has left the fitted view.
				if (true == cameraFollowing)
				{
					moveToDefaultLocation();
				}
			}
		});
	}
	
	private void setupMap()
	{
		googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
		{
			@Override
			public void onMapLoaded()
			{
				if (AppLogger.isLoggable())
					AppLogger.debug(TAG, "googleMap#OnMapLoadedCallback");
			}
		});
		
		markerHolder = new MarkerHolder(getApplicationContext(), googleMap);
				
		String mapTypeSetting = getOiShareApplication().getSettings().getSettingValue("settings.mapType");

		// The "satellite" setting uses the hybrid map, with labels; any unknown value keeps the
		// normal map.
		int mapType = GoogleMap.MAP_TYPE_NORMAL;
		if (mapTypeSetting.equals("terrain"))
		{
			mapType = GoogleMap.MAP_TYPE_TERRAIN;
		}
		else if (mapTypeSetting.equals("satellite"))
		{
			mapType = GoogleMap.MAP_TYPE_HYBRID;
		}

		googleMap.setMapType(mapType);
		
		// 0 means the fine location permission is granted; only then is the own position shown.
		if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0)
		{
			googleMap.setMyLocationEnabled(true);
		}

		UiSettings uiSettings = googleMap.getUiSettings();
		uiSettings.setCompassEnabled(false);
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setMyLocationButtonEnabled(false);
		uiSettings.setMapToolbarEnabled(false);
	}
	
	private void initGoogleMap()
	{
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.initGooglemap");

		if (!pathPoints.isEmpty() && googleMap != null)
		{
			String title = trackLog != null ? trackLog.getEndDateTime() : "";
			getActionBar().setTitle(title);
			
			List<Map.Entry<String, LatLng>> entries = new ArrayList<Map.Entry<String, LatLng>>(
					pathPoints.entrySet());
			if (entries.size() > 0)
			{
				LatLng first = entries.get(0).getValue();
				if (first != null)
				{
					// The camera starts at the first point at zoom 5 before initMapLocation fits
					// the whole path.
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(first, 5.0f));
				}
			}
			
			// Removes any earlier drawing; pins and markers come back through reloadMarkers.
			googleMap.clear();
			markerHolder.removeAll();
			
			googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
			{
				@Override
				public void onCameraChange(CameraPosition position)
				{
					if (AppLogger.isLoggable())
					{
						AppLogger.debug(TAG, "googleMap#onCameraChange");
						AppLogger.debug(TAG, "currBearing" + lastBearing);
						AppLogger.debug(TAG, "chngBearing" + googleMap.getCameraPosition().bearing);
					}
					
					float bearing = googleMap.getCameraPosition().bearing;
					float zoom = googleMap.getCameraPosition().zoom;
					// An unchanged zoom and bearing only seed the stored values while they are
					// still 0 or less. A changed zoom rebuilds the markers for up to 300 images.
					if (lastZoom == zoom && bearing == lastBearing)
					{
						if (lastZoom <= 0.0f || lastBearing <= 0.0f)
						{
							lastZoom = zoom;
							lastBearing = bearing;
						}
					}
					else
					{
						if (lastZoom != zoom && 300 >= fileItems.size())
						{
							reloadMarkers();
						}
						lastZoom = zoom;
						lastBearing = bearing;
					}
					
					// With many photos only the markers near the visible area are drawn
					if (300 < fileItems.size())
					{
						reloadMarkers();
					}
					
					// The map button icon shows whether the camera left the fitted view;
					// cameraFollowing tracks the same state.
					ImageView imageView = (ImageView)findViewById(2131297024);
					if (saveCenter != null && !saveCenter.equals(googleMap.getCameraPosition().target))
					{
						imageView.setImageResource(2131231785);
						cameraFollowing = true;
					}
					else
					{
						imageView.setImageResource(2131231786);
						cameraFollowing = false;
					}
				}
			});
			
			googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
			{
				@Override
				public boolean onMarkerClick(Marker marker)
				{
					if (AppLogger.isLoggable())
					{
						AppLogger.debug(TAG, "googleMap#onMarkerClick");
						AppLogger.debug(TAG, "marker : " + marker.getPosition().toString());
					}
					
					Marker photoMarker;
					// A tap on a start or goal pin is passed on to a photo marker at the same
					// position, when one exists.
					if (!marker.getTitle().equals("START PIN") && !marker.getTitle().equals("GOAL PIN"))
					{
						photoMarker = null;
					}
					else
					{
						photoMarker = markerHolder.findMarkerAt(marker.getPosition());
					}
					if (photoMarker != null)
					{
						marker = photoMarker;
					}
					
					// Selects the page whose path equals the marker's first path. Returning true
					// stops the map's default marker tap handling.
					ArrayList paths = markerHolder.getMarkerPaths(marker);
					if (paths != null)
					{
						AppLogger.debug(TAG, "true : marker : " + marker.getPosition().toString());
						ArrayList<String> pagePaths = ((LogCollectionPagerAdapter)pager_log.getAdapter()).getPathList();
						String selectedPath = (String)paths.get(0);
						for (int i = 0; i < pagePaths.size(); i++)
						{
							if (selectedPath.equals(pagePaths.get(i)))
							{
								pager_log.setCurrentItem(i, true);
								return true;
							}
						}
						return true;
					}
					
					AppLogger.debug(TAG, "false : marker : " + marker.getPosition().toString());
					return true;
				}
			});
			
			lastBearing = googleMap.getCameraPosition().bearing;
		}
	}
	
	private void initMapLocation(Boolean restoring)
	{
		// Message 2. Fits the path only when the map is visible and laid out, and marks cameraSet.
		// In every case it queues message 1 500 ms later with the same flag, so building the pager
		// follows the map fit.
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.initMapLocation");

		if (!pathPoints.isEmpty() && googleMap != null)
		{
			RelativeLayout frame_map = (RelativeLayout)findViewById(2131297491);
			int width = frame_map.getWidth();
			int height = frame_map.getHeight();
			if (height != 0 && !checkedInternet && viewMap.isShown())
			{
				checkInternetDelayed();
			}
			
			// Padding is set before fitting, so the fit uses the remaining area.
			updateMapPadding();
			
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			List<Map.Entry<String, LatLng>> entries = new ArrayList<Map.Entry<String, LatLng>>(
					pathPoints.entrySet());
			for (int i = 0; i < entries.size(); i++)
			{
				builder.include(entries.get(i).getValue());
			}
			LatLngBounds bounds = builder.build();
			
			int mapWidth = viewMap.getWidth();
			int mapHeight = viewMap.getHeight();
			int shorter = height < width ? height : width;
			int padding = 0;
			// 10% of the shorter side, unless twice that takes the whole side; for example 400 px
			// gives 40.
			int candidate = (int)(shorter * 0.1f);
			if (candidate * 2 < shorter)
			{
				padding = candidate;
			}
			
			if (viewMap.isShown() && height > 0)
			{
				cameraSet = true;
				if (viewMap.isShown())
				{
					googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight, padding), 300,
							new GoogleMap.CancelableCallback()
					{
						@Override
						public void onCancel()
						{
							saveZoom = googleMap.getCameraPosition().zoom;
							saveCenter = googleMap.getCameraPosition().target;
						}

						@Override
						public void onFinish()
						{
							saveZoom = googleMap.getCameraPosition().zoom;
							saveCenter = googleMap.getCameraPosition().target;
						}
					});
				}
				else
				{
					googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight, padding));
					saveZoom = googleMap.getCameraPosition().zoom;
					saveCenter = googleMap.getCameraPosition().target;
				}
			}
			
			Message msg = Message.obtain();
			msg.what = 1;
			msg.obj = restoring;
			handler.sendMessageDelayed(msg, 500);
			return;
		}
		
		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj = restoring;
		handler.sendMessageDelayed(msg, 500);
	}
	
	private void setupEmptyView()
	{
		// The empty text consumes every touch, so nothing under it reacts.
		TextView emptyView = (TextView)findViewById(2131297704);
		emptyView.setVisibility(View.INVISIBLE);

		emptyView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
	}

	// Touch handling for the split bar between the photo pager and the map
	private void setupSplitBarTouch()
	{
		LinearLayout frame = (LinearLayout)findViewById(2131297282);

		frame.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				final float touchX = event.getX();
				float touchY = event.getY();
				int act = event.getAction();

				if (act == MotionEvent.ACTION_DOWN)
				{
					// The chart is hidden while the finger is down and shown again on release.
					gchart.setChartVisible(false);

					View outerFrame = (LinearLayout)findViewById(2131297282);
					View viewPartizer = (RelativeLayout)findViewById(2131297492);
					// The touch band is the split bar view plus one bar height below it; for
					// example, a bar at 800 to 880 px in a 1600 px frame at 5% gives 800 to 960.
					// Outside the band the event is not consumed.
					float viewTop = viewPartizer.getTop();
					float viewBottom = viewPartizer.getBottom()
							+ splitBarPercent / 100.0f * outerFrame.getHeight();

					if (!(viewTop <= touchY) || !(viewBottom >= touchY))
					{
						return false;
					}

					if (fileItems.size() <= 0)
					{
						return true;
					}

					if (longPressTimer != null)
					{
						longPressTimer.cancel();
						longPressTimer = null;
					}

					// The last 37 dp at the right end are the expand button.
					if ((int)(outerFrame.getWidth() - density * 37) <= touchX)
					{
						touchMode = 4;
					}
					else
					{
						touchMode = 1;
					}

					// Only the first down of a gesture records the start, since touchStartY
					// returns to 0 after a release.
					if (0 == touchStartY)
					{
						touchStartY = touchY;
						updateSplitIcon(0, touchX);
					}

					if (AppLogger.isLoggable())
						AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.initSplitBar:onTouch : ACTION_DOWN");
				}
				else if (act == MotionEvent.ACTION_UP)
				{
					gchart.setChartVisible(true);

					trackLog.hasSnsLogFilePath();

					if (0 < touchStartY)
					{
						if (fileItems.size() <= 0)
						{
							return true;
						}

						// A short tap on the expand button toggles the layout
						if (density * 5 > Math.abs(touchY - touchStartY) && 4 == touchMode)
						{
							if (longPressTimer == null)
							{
								longPressTimer = new PeriodicTimer()
								{
									@Override
									protected void onFire()
									{
										reloadLayoutAfterSnap();

										updateSplitIcon(1, touchX);

										touchStartY = 0;
										if (longPressTimer != null)
										{
											longPressTimer.cancel();
											longPressTimer = null;
										}
										touchMode = 2;
										setPhotoInfoVisible(bottomWeight > 0);
									}
								};
								longPressTimer.start(100);
							}
							return true;
						}

						// A drag ends in onSplitBarTouch; then the icon and the two overlays
						// follow the new split.
						boolean returnValue = onSplitBarTouch(event);

						updateSplitIcon(1, touchX);

						setBottomPanelVisible(bottomWeight <= 0);

						setPhotoInfoVisible(bottomWeight > 0);

						return returnValue;
					}
					return false;
				}
				else if (act == MotionEvent.ACTION_MOVE)
				{
					if (0 < touchStartY)
					{
						if (fileItems.size() <= 0)
						{
							return true;
						}

						// Past 5 dp the gesture counts as a drag, and the drag icon is shown.
						if (density * 5 < Math.abs(touchY - touchStartY))
						{
							touchMode = 3;

							updateSplitIcon(2, touchX);
						}

						return onSplitBarTouch(event);
					}
					return false;
				}

				return true;
			}
		});
	}
	
	private void setupPhotoPager()
	{
		// Runs from both onCreate and onResume; the null check keeps the listeners from being
		// added twice.
		if (pager_log != null)
		{
			return;
		}
		
		pager_log = (LogCollectViewPager)findViewById(2131297992);
		pager_log.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				if (AppLogger.isLoggable())
					AppLogger.debug(TAG, "ViewPager.onPageScrolled");
			}
			
			@Override
			public void onPageScrollStateChanged(int state)
			{
				if (AppLogger.isLoggable())
					AppLogger.debug(TAG, "ViewPager.onPageScrolled");
			}
			
			@Override
			public void onPageSelected(int position)
			{
				if (AppLogger.isLoggable())
					AppLogger.debug(TAG, "ViewPager.onPageSelected");
				
				invalidateOptionsMenu();
				pageIndex = position;
				// During a split bar gesture only the page index is updated.
				if (0 != touchStartY)
				{
					return;
				}
				
				ActivityImage imageInfo = fileItems.get(position);
				if (trackLog.hasGpsLogFilePath() && googleMap != null)
				{
					// Follows the page on the map: highlights its marker and pans when zoomed in
					// past the fit. Otherwise it pans only when the point is outside frame_map and
					// the map is not near its smallest size.
					LatLng latLng = getLatLng(imageInfo);

					if (!rotating && latLng != null)
					{
						markerHolder.updateSelection(imageInfo.resolveFilePath(getApplicationContext()));

						if (saveZoom < googleMap.getCameraPosition().zoom)
						{
							googleMap.animateCamera(
									CameraUpdateFactory.newLatLng(latLng), 300,
									null);
						}
						else
						{
							RelativeLayout map_frame = (RelativeLayout)findViewById(2131297491);
							
							Point point = googleMap.getProjection().toScreenLocation(latLng);
							
							if ((map_frame.getLeft() >= point.x || map_frame.getRight() <= point.x
									|| map_frame.getTop() >= point.y || map_frame.getBottom() <= point.y)
									&& 100 - maxTopWeight - splitBarPercent <= bottomWeight)
							{
								googleMap.animateCamera(
										CameraUpdateFactory.newLatLng(latLng), 300,
										null);
							}
						}
					}
					else
					{
						// During a rotation the camera is left alone; the first selection after it
						// clears rotating.
						rotating = false;
						
						markerHolder.updateSelection(imageInfo.resolveFilePath(getApplicationContext()));
					}
					
					markerHolder.startAnimation();
				}
				
				// When the map is near its smallest size or hidden, zoomed pages are reset. Each
				// page is a RelativeLayout whose first child is a ScaleImageView.
				if (100 - maxTopWeight - splitBarPercent > bottomWeight)
				{
					for (int i = 0; i < pager_log.getChildCount(); i++)
					{
						RelativeLayout relativeLayout = (RelativeLayout)pager_log.getChildAt(i);
						ScaleImageView scaleImageView = null;
						if (relativeLayout != null)
						{
							scaleImageView = (ScaleImageView)relativeLayout.getChildAt(0);
						}
						if (scaleImageView != null && scaleImageView.isZoomed())
						{
							scaleImageView.resetZoom();
						}
					}
				}
				
				showDate(imageInfo.getShootingDate());
				showPhotoInfo(imageInfo);
				
				setPhotoInfoVisible(bottomWeight > 0);
				
				if (trackLog.hasSnsLogFilePath())
				{
					gchart.setCurrent(imageInfo.resolveFilePath(getApplicationContext()));
				}
			}
		});

		pager_log.setViewPagerListener(new LogCollectViewPager.PagerTouchListener()
		{
			@Override
			public void onMultiTouch(boolean multiTouchActive)
			{
				// With the map hidden, a multi-touch hides the bottom panel and a single tap
				// toggles it. With the map visible, a tap beside the page turns pages.
				if (((RelativeLayout)findViewById(2131297491)).getHeight() == 0 && multiTouchActive)
				{
					setBottomPanelVisible(false);
				}
			}

			@Override
			public void onTap(MotionEvent ev)
			{
				if (((RelativeLayout)findViewById(2131297491)).getHeight() == 0)
				{
					if (pager_log.getCurrentItem() >= fileItems.size())
					{
						return;
					}

					if (true == photoBarVisible)
					{
						setBottomPanelVisible(false);
					}
					else
					{
						setBottomPanelVisible(true);
					}
				}
				else
				{
					handleEdgeTouch(ev);
				}
			}
		});
	}

	private boolean isMovie(ActivityImage activityImage)
	{
		// Decided from the file path through TrackUtils; a null image or path is not a movie.
		if (activityImage != null && activityImage.resolveFilePath(getApplicationContext()) != null)
		{
			return TrackUtils.isVideoPath(activityImage.resolveFilePath(getApplicationContext()));
		}
		return false;
	}
	
	private void onReturnFromActivityInfo(ActivityResult activityResult)
	{
		// Also reached after the movie player (request 1). Result code 1 with ACTIVITY_UPDATE_DONE
		// true marks the log as changed, and clearing menuBusy re-enables the menu.
		int resultCode = activityResult.getResultCode();
		Intent data = activityResult.getData();
		 
		menuBusy = false;
		
		if (resultCode == 1 && data != null && data.hasExtra("ACTIVITY_ID")
				&& data.hasExtra("ACTIVITY_UPDATE_DONE")
				&& data.getBooleanExtra("ACTIVITY_UPDATE_DONE", false))
		{
			resultChanged = true;
		}
		
		invalidateOptionsMenu();
		if (getOrientation() == savedOrientation)
		{
			savedOrientation = 0;
		}
	}
	
	private void onWifiResult(ActivityResult activityResult)
	{
		// Back from the connection screen: retries the camera connection only if an SSID and
		// either a password or manual connect are now set.
		SettingsStore settings = getOiShareApplication().getSettings();
		String ssid = settings.getString("str.wifi.camera.ssid");
		String password = settings.getString("str.wifi.camera.password");

		if (!Utilities.isEmpty(ssid) && (!Utilities.isEmpty(password) || settings.getBoolean("is.wifiManualConnect")))
		{
			connectWifiCamera();
		}
	}
	
	private void onInnerPathPicked(ActivityResult activityResult)
	{
		// Like ignoreResult, but for the internal folder: the tree is kept only when it ends with
		// OLYMPUS and lies on primary storage.
		int resultCode = activityResult.getResultCode();
		Intent data = activityResult.getData();
		
		if ((null != data) && (resultCode == RESULT_OK))
		{
			final Uri treeUri = data.getData();

			String encodePath = treeUri.getEncodedPath();
			AppLogger.debugIfLoggable(TAG, TAG + ".onActivityResult encodePath=" + encodePath);

			if ((encodePath.endsWith("OLYMPUS")) && (encodePath.contains("primary")))
			{
				try
				{
					getOiShareApplication().getSettings().putString("TrackOLYMPUSInnerPath", treeUri.toString());
					getContentResolver().takePersistableUriPermission(treeUri, 3);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					getOiShareApplication().getSettings().putString("TrackOLYMPUSInnerPath", null);
				}
			}
			
			checkStoragePaths();
		}
		else
		{
			getOiShareApplication().getSettings().putString("TrackOLYMPUSInnerPath", null);
			checkStoragePaths();
		}
	}
	
	// Fills in date, position, pressure, direction, altitude and movie length
	private void loadExifInfo(ActivityImage activityImage)
	{
		// Fills only fields that are still null, so stored values are not read again. Photos get
		// their date from EXIF, their position through getGeolocation, and pressure, direction and
		// altitude from PropertyDispatcher. Movies get length, adjusted date and position. Any IO,
		// number or parse error ends the method and keeps what was set so far.
		if (activityImage == null || activityImage.resolveFilePath(getApplicationContext()) == null)
		{
			return;
		}
		
		File file = new File(activityImage.resolveFilePath(getApplicationContext()));
		
		if (!file.exists()) 
			return;
		
		try
		{
			if (!isMovie(activityImage))
			{
				ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());

				if (activityImage.getShootingDate() == null)
				{
					String strDate = exifInterface.getAttribute("DateTimeOriginal");
					if (strDate == null || strDate.isEmpty())
					{
						strDate = exifInterface.getAttribute("DateTime");
					}
					if (strDate != null)
					{
						// The EXIF date is re-formatted as yyyyMMddHHmmss for setShootingDateTime.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
						Date imgDate = sdf.parse(strDate);
						sdf.applyPattern("yyyyMMddHHmmss");
						activityImage.setShootingDateTime(sdf.format(imgDate));
					}
				}

				if (activityImage.getAltitude() == null || activityImage.getAzimuth() == null)
				{
					LatLng ext = getGeolocation(file.getAbsolutePath());
					if (ext != null)
					{
						activityImage.setAltitude((float)ext.latitude);
						activityImage.setAzimuth((float)ext.longitude);
					}
				}
				
				PropertyDispatcher disp = new PropertyDispatcher(file.getAbsolutePath(), getApplicationContext());
				Float depth = null;
				String pres;

				if (activityImage.getPressure() == null)
				{
					pres = disp.DispatchPressure_hPa();
					if ((pres != null) && (!pres.isEmpty()))
					{
						Integer val = Integer.valueOf(pres);
						activityImage.setPressure(val);
					}
				}
				else
				{
					// pres stays null when the pressure was already known, which matters for the
					// zero-altitude rule below.
					pres = null;
				}
				
				if (activityImage.getLongitude() == null)
				{
					String dir = disp.DispatchGPSImgDirection();
					if (dir != null)
					{
						Float val = Float.valueOf(dir);
						activityImage.setLongitude(val);
					}
				}

				if (activityImage.getLatitude() == null)
				{
					String alt = disp.DispatchAltitude_depth(true);
					// Values of -9999 or less are dropped; the rest are in tenths and clamped to
					// -30..5000. Example: "1234" gives 123.4, and "-500" gives -50, clamped to
					// -30.
					if ((alt != null) && !alt.isEmpty() && (-9999 < Integer.parseInt(alt)))
					{
						Integer intAlt = Integer.valueOf(alt);
						
						// A zero value is only used when the pressure is available too
						if ((intAlt != null) && !intAlt.equals(0))
						{
							if (Integer.MIN_VALUE != intAlt.intValue())
								depth = clamp(intAlt.floatValue() / 10.0f, -30.0f, 5000.0f);
						}
						else if ((intAlt != null) && intAlt.equals(0) && (pres != null) && !pres.isEmpty())
						{
							depth = clamp(intAlt.floatValue() / 10.0f, -30.0f, 5000.0f);
						}
						
						if (depth != null)
						{
							activityImage.setLatitude(depth);
						}
					}
				}
			}
			else
			{
				if (activityImage.getMovieLength() == null)
				{
					// Length and date come from TrackUtils using the activity type, which the
					// trimmed length and adjusted date depend on.
					activityImage.setMovieLength(TrackUtils.getTrimmedDurationSeconds(getApplicationContext(), file.getAbsolutePath(), trackLog.getActivityType()));
				}
				
				if (activityImage.getShootingDate() == null)
				{
					activityImage.setShootingDateTime(TrackUtils.formatTimestamp(TrackUtils.getAdjustedDate(getApplicationContext(), file.getAbsolutePath(), trackLog.getActivityType())));
				}
				
				if (activityImage.getAltitude() == null || activityImage.getAzimuth() == null)
				{
					LatLng ext = getGeolocation(file.getAbsolutePath());
					if (ext != null)
					{
						activityImage.setAltitude((float)ext.latitude);
						activityImage.setAzimuth((float)ext.longitude);
					}
				}
			}
		}
		catch (IOException e)
		{
			AppLogger.errorWithCause(TAG, "getGeolocationFromLog : エラーが起きました。", e);
		}
		catch (NumberFormatException e)
		{
			AppLogger.errorWithCause(TAG, "getGeolocationFromLog : エラーが起きました。", e);
		}
		catch (ParseException e)
		{
			AppLogger.errorWithCause(TAG, "getGeolocationFromLog : エラーが起きました。", e);
		}
	}
	
	private void updateMarkers(ArrayList<ActivityImage> paths,
			boolean removeAllFirst)
	{
		// Adds one marker per item at its stored position. When removeAllFirst is true, the
		// current page's item gets type 18 (type 2 items) or 17 instead of 2 or 1. With more than
		// 300 items, only points inside frame_map enlarged by a third of its size on each side are
		// drawn; for example, a 900 px wide frame at x 0 accepts -300 to 1200.
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.makeMarker");

		int count = paths.size();
		if (count == 0)
		{
			return;
		}
		
		int currentIndex = pager_log.getCurrentItem();
		if (currentIndex >= count)
		{
			return;
		}

		String markerPath = paths.get(currentIndex).resolveFilePath(getApplicationContext());

		RelativeLayout map_frame = (RelativeLayout)findViewById(2131297491);
		Projection proj = googleMap.getProjection();
		int left_x = map_frame.getLeft() - (map_frame.getWidth() / 3);
		int top_y = map_frame.getTop() - (map_frame.getHeight() / 3);
		int right_x = map_frame.getRight() + (map_frame.getWidth() / 3);
		int bottom_y = map_frame.getBottom() + (map_frame.getHeight() / 3);
		
		for (int i = 0; i < count; i++)
		{
			ActivityImage activityImage = paths.get(i);
			LatLng cp = getLatLng(activityImage);
			String file = activityImage.resolveFilePath(getApplicationContext());
			int type;
			if (activityImage.getType() == 2)
			{
				type = 2;
			}
			else
			{
				type = 1;
			}

			// The marker of the current photo is highlighted
			if (cp != null && !file.isEmpty() && removeAllFirst && markerPath.equals(file))
			{
				type = (activityImage.getType() == 2 ? 18 : 17);
			}

			if ((cp != null) && (300 < count))
			{
				Point point = proj.toScreenLocation(cp);

				if (left_x < point.x && right_x > point.x
						&& top_y < point.y && bottom_y > point.y)
				{
					markerHolder.makeMarker(cp, type, file);
				}
			}
			else
			{
				markerHolder.makeMarker(cp, type, file);
			}
		}

		markerHolder.startAnimation();
	}

	void setActivityResult()
	{
		// Returns result code 1 carrying the log id and whether the record was changed on this
		// screen.
		Intent intent = new Intent();
		
		intent.putExtra("ACTIVITY_ID", trackLog.getActivityType());
		intent.putExtra("ACTIVITY_UPDATE_DONE", resultChanged);
		
		setResult(1, intent);
	}

	public void showLoadProgressDialog(int count)
	{
		// Creates the dialog only if none is registered under LOAD_DIALOG_TAG. Its maximum is set
		// in the show callback, when loadingDialog has already been assigned.
		if (isFinishing())
		{
			return;
		}

		final String loadingMsg = getString(2131821007);
		final String title = getString(2131822325);

		AppLogger.debugIfLoggable(TAG, TAG + ".showLoadDialog");
		FragmentManager fm = getSupportFragmentManager();
		Fragment frag = fm.findFragmentByTag(LOAD_DIALOG_TAG);
		if (frag == null || !(frag instanceof ProgressDialogFragment))
		{
			ProgressDialogFragment progress = ProgressDialogFragment.createTyped(1, null, loadingMsg, title, false, progressListener);
			progress.setOnShowListener(new ProgressDialogFragment.OnShowListener()
			{
				@Override
				public int describeContents()
				{
					return 0;
				}

				@Override
				public void writeToParcel(Parcel dest, int flags)
				{
				}

				@Override
				public void onShow2()
				{
					if (loadingDialog != null)
					{
						loadingDialog.setProgressMax(count);
					}
				}
			});

			progress.show(getSupportFragmentManager(), LOAD_DIALOG_TAG);
			// Assigned after show(); the collectors start counting once it is non-null.
			loadingDialog = progress;
		}
	}

	public void hideLoadProgressDialog()
	{
		AppLogger.debugIfLoggable(TAG, TAG + ".hideLoadDialog");

		// Cleared first, so the collectors stop updating the dialog even when it cannot be
		// dismissed.
		loadingDialog = null;

		if (!isFinishing() && !getOiShareApplication().isReleased())
		{
			// Dismissing can fail, for example after the state was saved; the error is printed and
			// ignored.
			try
			{
				Fragment frag = getSupportFragmentManager().findFragmentByTag(LOAD_DIALOG_TAG);
				if (frag != null && frag instanceof ProgressDialogFragment)
				{
					((ProgressDialogFragment)frag).dismiss();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return;
		}

		AppLogger.debugIfLoggable(TAG, TAG + ".hideLoadDialog return");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// The pager and split icon are hidden while sizes change. After a layout pass (at most 200
		// passes) and a further 100 ms, sizes are recomputed from the current map weight, the
		// pager is refreshed, and the chart returns to the current page.
		closeOptionsMenu();
		
		final View viewPic = findViewById(2131296788);
		viewPic.setVisibility(View.INVISIBLE);
		
		pager_log.setVisibility(View.INVISIBLE);

		delayRunner.setMaxLayoutPasses(200);
		delayRunner.waitForLayout(viewPic, new Runnable()
		{
			@Override
			public void run()
			{
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (isFinishing())
						{
							return;
						}
						
						computeLayoutSizes(true);

						refreshPager();
						
						findViewById(2131296788).setVisibility(View.VISIBLE);
						pager_log.setVisibility(View.VISIBLE);
						
						if (trackLog.hasSnsLogFilePath())
						{
							gchart.resetZoom();
							if (fileItems.size() > pageIndex)
							{
								ActivityImage image = fileItems.get(pageIndex);
								gchart.setCurrent(image.resolveFilePath(getApplicationContext()));
							}
						}
					}
				}, 100);
			}
		}); 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.onCreate");

		// Without the fine location permission, or when the location state check returns 1, the
		// screen closes with result code 2.
		if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != 0)
		{
			setResult(2);
			finish();
			return;
		}

		boolean useSd = getOiShareApplication().getSettings().getBoolean("settings.imgTransUseSd");
		if (Utilities.getLocationState(0L, getApplicationContext(), useSd) == 1)
		{
			setResult(2);
			finish();
			return;
		}
		
		setContentView(2131492943);

		Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		disp.getMetrics(displayMetrics);

		density = displayMetrics.density;

		handler = new ActivityMessageHandler(this);

		// A rotation flag saved before recreation keeps onPageSelected from moving the camera.
		if (savedInstanceState != null)
		{
			rotating = savedInstanceState
					.getBoolean(":LogCollectionPhotoMapActivity.CheckRotate:");
		}

		viewMap = (ViewGroup)findViewById(2131297495);
		viewChart = (ViewGroup)findViewById(2131297493);
		RadioGroup viewType = (RadioGroup)findViewById(2131296699);
		btnMap = (RadioButton)findViewById(2131296482);
		btnChart = (RadioButton)findViewById(2131296481);

		viewType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Switching to the map runs one connectivity check and a pending fit if the camera
				// was never set. Switching to the chart updates the map padding and may show the
				// long-log tip.
				if (btnMap.isChecked())
				{
					btnMap.setBackgroundDrawable(null);
					btnMap.setBackgroundResource(2131231645);
					btnMap.setTextColor(getResources().getColor(2131100377));
					btnMap.setTypeface(Typeface.DEFAULT_BOLD);

					btnChart.setBackgroundDrawable(null);
					btnChart.setBackgroundResource(2131231649);
					btnChart.setTextColor(getResources().getColor(2131100376));
					btnChart.setTypeface(Typeface.DEFAULT);

					viewMap.setVisibility(View.VISIBLE);
					viewChart.setVisibility(View.GONE);
					
					if (!checkedInternet)
					{
						getOiShareApplication().checkConnection(new CompleteListener()
						{
							@Override
							public void onComplete(int statusCode, byte[] body)
							{
								if (200 != statusCode && !isFinishing())
								{
									ToastHelper.makeToastWithText(getApplicationContext(), getResources().getString(2131821829), Toast.LENGTH_SHORT).show();
								}
							}
						});
						checkedInternet = true;
					}
					
					if (!cameraSet)
					{
						Message msg = Message.obtain();
						msg.what = 2;
						msg.obj = true;
						handler.sendMessage(msg);
					}
				}
				else
				{
					btnMap.setBackgroundDrawable(null);
					btnMap.setBackgroundResource(2131231644);
					btnMap.setTextColor(getResources().getColor(2131100376));
					btnMap.setTypeface(Typeface.DEFAULT);

					btnChart.setBackgroundDrawable(null);
					btnChart.setBackgroundResource(2131231650);
					btnChart.setTextColor(getResources().getColor(2131100377));
					btnChart.setTypeface(Typeface.DEFAULT_BOLD);

					viewMap.setVisibility(View.INVISIBLE);
					viewChart.setVisibility(View.VISIBLE);
					
					handler.sendEmptyMessage(3);
					
					showDistanceWarning();
				}

				if (trackLog != null)
				{
					// The chosen view is kept as the log's rating (0 map, 1 chart). onPause saves
					// it, and onResume uses it to open the chart again.
					int type = 1;
					if (btnMap.isChecked())
					{
						type = 0;
					}

					trackLog.setRating(type);
				}

				invalidateOptionsMenu();
			}
		});
		
		gchart = (ChartPointView)findViewById(2131298009);

		setupPhotoPager();
		
		setupMapButton();
		
		setupEmptyView();

		((ImageView)findViewById(2131296788)).setVisibility(View.INVISIBLE);
		// The split icon and the chart tab row stay hidden until onDataReady.
		findViewById(2131297194).setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.onCreateOptionsMenu");

		// Items 4 (information) and 6 (camera) always show in the action bar, while 1 to 3 and 5
		// go to the overflow. Visibility is set again in onPrepareOptionsMenu.
		MenuItem infoItem = menu.add(0, 4, 0, 2131821268);
		infoItem.setShowAsAction(2);
		infoItem.setIcon(2131231459);
		infoItem.setVisible(true);

		menu.add(0, 6, 0, 2131822165).setIcon(2131231612).setShowAsAction(2);

		MenuItem registerItem = menu.add(0, 1, 0, 2131822030);
		registerItem.setShowAsAction(0);
		registerItem.setVisible(false);
		
		MenuItem shareItem = menu.add(0, 2, 0, 2131822035);
		shareItem.setShowAsAction(0);
		shareItem.setVisible(false);

		MenuItem logToImageItem = menu.add(0, 3, 0, 2131821254);
		logToImageItem.setShowAsAction(0);
		logToImageItem.setVisible(true);
		
		MenuItem reload = menu.add(0, 5, 0, 2131821242);
		reload.setShowAsAction(0);
		reload.setVisible(true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		releaseResources();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "GeolocatioTestActivity.onKeyUp keyCode: " + keyCode);

		// Back returns the result and clears the map cache before finishing; the key still goes to
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			setActivityResult();
			TrackUtils.clearLogMapCache(getApplicationContext());
			finish();
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		// Marker animation pauses while a menu is open; both close callbacks resume it.
		if (markerHolder != null)
		{
			markerHolder.setStopRequested(true);
		}
		
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		int menuId = menuItem.getItemId();
		// menuBusy blocks repeated taps. Items 3 and 5 run to the end here and clear it at once.
		// Items 1, 2 and 4 also disable the item and stay busy until their screen returns
		// (onResume or onReturnFromActivityInfo). Item 6 has no guard.
		switch (menuId)
		{
			case android.R.id.home:
				if (!menuBusy)
				{
					menuBusy = true;
					setActivityResult();
					TrackUtils.clearLogMapCache(getApplicationContext());
					finish();
				}
				break;

			case 1:
				if (!menuBusy)
				{
					menuBusy = true;
					menuItem.setEnabled(false);
					shareCurrentPhoto();
				}
				break;
				
			case 2:
				if (!menuBusy)
				{
					menuBusy = true;
					menuItem.setEnabled(false);
					shareLog();
				}
				break;

			case 3:
				if (!menuBusy)
				{
					menuBusy = true;
					setCurrentAsLogStart();
					menuBusy = false;
				}
				break;

			case 4:
				if (!menuBusy)
				{
					menuBusy = true;
					menuItem.setEnabled(false);
					openActivityInfo();
				}
				break;
				
			case 5:
				if (!menuBusy)
				{
					menuBusy = true;
					reloadAll();
					menuBusy = false;
				}
				break;
				
			case 6:
				connectWifiCamera();
				break;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu)
	{
		if (markerHolder != null)
		{
			markerHolder.setStopRequested(false);
		}
		super.onOptionsMenuClosed(menu);
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu)
	{
		if (markerHolder != null)
		{
			markerHolder.setStopRequested(false);
		}
		super.onPanelClosed(featureId, menu);
	}

	@Override
	protected void onPause()
	{
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.onPause -->");

		if ((errorDialog != null) && errorDialog.isShowing())
		{
			errorDialog.dismiss();
			errorDialog = null;
		}

		delayRunner.reset();

		ActivityDatabaseAdapter dbAdapter = new ActivityDatabaseAdapter(getApplicationContext()).open();
		if (dbAdapter != null)
		{
			// The map or chart choice is written to the database on every pause.
			dbAdapter.updateDefaultLogviewType(trackLog);
			dbAdapter.close();
		}

		if (handler != null)
		{
			// Queued UI steps are dropped so none runs while paused.
			handler.removeMessages(1);
			handler.removeMessages(2);
			handler.removeMessages(3);
			handler.removeMessages(4);
			handler.removeMessages(5);
			handler.removeMessages(6);
			handler.removeMessages(7);
		}
		
		closeOptionsMenu();

		if (loadingDialog != null)
		{
			// Loading was interrupted, so everything is reloaded on return
			firstCheck = true;

			needReload = true;

			fileItems = new ArrayList<ActivityImage>();
			if (pager_log != null)
			{
				pager_log.setAdapter(null);
			}
		}
		else if (fileItems.size() > 0)
		{
			getOiShareApplication().getSettings().putInt("num.myActivitySplitSize", bottomWeight);
		}

		// Stops any loader; a later focus gain restarts it when firstCheck was set.
		cancelLoading = true;
		showImageSearching(false);

		if (markerHolder != null)
		{
			markerHolder.stopAnimation();
		}

		PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
		// The page cache is cleared only when the screen is on.
		if (powerManager.isScreenOn() && pager_log != null)
		{
			LogCollectionPagerAdapter adapter = (LogCollectionPagerAdapter)pager_log
					.getAdapter();
			
			if (adapter != null)
			{
				adapter.clearCache();
			}
		}

		// 0x80 is the orientation bit of the configuration change mask, so rotating is true when
		// this pause is part of a rotation.
		rotating = (getChangingConfigurations() & 0x80) != 0;

		super.onPause();

		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "<-- LogCollectionPhotoMapActivity.onPause");
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu)
	{
		// Setting the index image (3) and sharing a photo (1) need at least one image; camera
		// connection (6) shows only in the map view.
		MenuItem itemLogToImage = menu.findItem(3);
		MenuItem itemRegister = menu.findItem(1);
		MenuItem itemShare = menu.findItem(2);
		MenuItem itemInfoEdit = menu.findItem(4);
		MenuItem itemCammeraCirculadConnection = menu.findItem(6);
		
		if (!fileItems.isEmpty())
		{
			itemLogToImage.setVisible(true);
			itemRegister.setVisible(true);
		}
		else
		{
			itemLogToImage.setVisible(false);
			itemRegister.setVisible(false);
		}
		
		itemInfoEdit.setVisible(true);
		
		itemShare.setVisible(true);
		itemRegister.setEnabled(true);
		itemInfoEdit.setEnabled(true);
		
		if (btnMap.isChecked())
		{
			itemCammeraCirculadConnection.setVisible(true);
		}
		else
		{
			itemCammeraCirculadConnection.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.onRestoreInstanceState");

		resultChanged = savedInstanceState.getBoolean(":KeyResultCode:");

		checkedInternet = savedInstanceState
				.getBoolean(":LogCollectionPhotoMapActivity.CheckInternet:");

		rotating = savedInstanceState
				.getBoolean(":LogCollectionPhotoMapActivity.CheckRotate:");

		saveTopWeight = savedInstanceState
				.getInt(":LogCollectionPhotoMapActivity.TopWait:");

		int orientation = savedInstanceState
				.getInt(":LogCollectionPhotoMapActivity.Orientation:");
		// An orientation different from the one at save time counts as a rotation, even when the
		// flag was not set.
		if (!rotating && getOrientation() != orientation)
		{
			rotating = true;
		}
	}

	@Override
	protected void onResume()
	{
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.onResume -->");
		super.onResume();

		if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != 0)
		{
			setResult(2);
			finish();
			return;
		}
		
		file_count = 0;

		// trackLog is replaced with a fresh copy from the database on every resume.
		int activityId = getIntent().getIntExtra("ACTIVITY_ID", -1);
		
		ActivityDatabaseAdapter dbAdapter = new ActivityDatabaseAdapter(getApplicationContext()).open();
		if (dbAdapter != null)
		{
			trackLog = dbAdapter.getActivityWithImages(activityId);
			dbAdapter.close();
		}
		
		String subTitle = trackLog.getEndDateTime();
		
		if (subTitle == null)
		{
			subTitle = "";
		}
		
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(subTitle);
		actionBar.setLogo(2131623936);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The searched folders are static fields; the SD card folders are set only when a card is
		// available.
		phoneDir = new File(Utilities.getDcimPath(getApplicationContext(), false));
		Boolean sdAvailable = MediaStoreFile.isSdCardAvailable(getApplicationContext());
		if ((sdAvailable != null) && sdAvailable)
		{
			sdCardDir = new File(Utilities.getDcimPath(getApplicationContext(), true));
		}
		olympusInnerDir = new File(MediaStoreFile.getInternalOmdsDirectory(getApplicationContext()));
		if ((sdAvailable != null) && sdAvailable)
		{
			olympusSdDir = new File(MediaStoreFile.getRemovableOmdsDirectory(getApplicationContext()));
		}
		
		// Both logs: the chart tab opens if it was chosen last (rating 1). GPS only: the map.
		// Sensor only: the chart.
		if (trackLog.hasGpsLogFilePath() && trackLog.hasSnsLogFilePath())
		{
			if (trackLog.getRating() == 1)
			{
				btnChart.performClick();
			}
		}
		else if (trackLog.hasGpsLogFilePath())
		{
			viewChart.setVisibility(View.GONE);
			viewMap.setVisibility(View.VISIBLE);
			btnMap.setChecked(true);
		}
		else
		{
			viewMap.setVisibility(View.INVISIBLE);
			viewChart.setVisibility(View.VISIBLE);
			btnChart.setChecked(true);
		}
		
		setupPhotoPager();
		
		if (trackLog.hasGpsLogFilePath())
		{
			// The map fragment is created once; later resumes restart the marker animation stopped
			// in onPause.
			if (googleMap == null)
			{
				setupMapFragment();
			}
			else if (markerHolder != null && markerHolder.getMarkerCount() != 0)
			{
				markerHolder.startAnimation();
			}
		}

		// Clears a menu lock left by a share screen.
		menuBusy = false;
		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "<-- LogCollectionPhotoMapActivity.onResume");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (AppLogger.isLoggable())
			AppLogger.debug(TAG, "LogCollectionPhotoMapActivity.onSaveInstanceState");

		outState.putBoolean(":KeyResultCode:", resultChanged);

		outState.putBoolean(":LogCollectionPhotoMapActivity.CheckInternet:",
				checkedInternet);

		outState.putBoolean(":LogCollectionPhotoMapActivity.CheckRotate:",
				rotating);

		outState.putInt(":LogCollectionPhotoMapActivity.TopWait:", saveTopWeight);

		// The orientation is saved so onRestoreInstanceState can detect a rotation.
		outState.putInt(":LogCollectionPhotoMapActivity.Orientation:", getOrientation());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Loading starts on the first focus gain, and again after a pause cut a load short. A log
		// with a GPS path also needs Play services.
		if (trackLog.hasGpsLogFilePath() && !googlePlayAvailable)
		{
			return;
		}
		
		if (hasFocus && firstCheck)
		{
			firstCheck = false;

			checkStoragePaths();
		}
	}

	@Override
	protected ActivityResultLauncher getLauncher(int code)
	{
		// Codes 12, 1000 and 1001 have their own launchers. Every other code, such as 1 for the
		// movie player and 61443 for the information screen, uses activityInfoLauncher.
		if (code == 12)
		{
			return wifiLauncher;
		}
		if (code == 1000)
		{
			return innerPathLauncher;
		}
		if (code == 1001)
		{
			return sdPathLauncher;
		}
		
		return activityInfoLauncher;
	}
	
	/**
	 * Runs the numbered UI steps on the thread that created it (the main thread, from onCreate)
	 * and holds the activity weakly, so queued messages do not keep it alive. Codes: 1 pager, 2
	 * map fit, 3 map padding, 4 minimum pager, 5 clear rotating, 6 recentre, 7 data ready, 8
	 * delayed connectivity check.
	 */
	static class ActivityMessageHandler extends Handler
	{
		WeakReference<LogCollectionPhotoMapActivity> activityRef;
		
		ActivityMessageHandler(LogCollectionPhotoMapActivity activity)
		{
			if (AppLogger.isLoggable())
				AppLogger.debug(TAG, "GpsLogMapActivity#GeolocationLogHandler");
			activityRef = new WeakReference<>(activity);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			LogCollectionPhotoMapActivity activity = activityRef.get();
			// A message for an activity that has been collected is dropped.
			if (activity == null)
			{
				AppLogger.error(TAG, "activity is null");
				return;
			}
			switch (msg.what)
			{
				case 1:
					activity.updatePhotoPager((Boolean)msg.obj);
					break;
					
				case 2:
					activity.initMapLocation((Boolean)msg.obj);
					break;
					
				case 3:
					activity.updateMapPadding();
					break;
					
				case 4:
					activity.applyLayoutWeights();
					break;
					
				case 5:
					activity.rotating = false;
					break;
					
				case 6:
					activity.centerMapOnCurrent();
					break;
					
				case 7:
					activity.onDataReady();
					break;
					
				case 8:
					activity.checkInternetDelayed();
					break;
					
				default:
					break;
			}
		}
	}

	/**
	 * Sleeps in one-second steps, at least once, until the loaders this log needs are done, using
	 * the same rule as onDataReady. It then collects files on the background thread and calls
	 * onDataReady on the main thread.
	 */
	private static class WaitAndLoadTask extends RunnableAsyncTask<Void, Void, Void>
	{
		WeakReference<LogCollectionPhotoMapActivity> activityRef;

		@Override
		protected Void doInBackground(Void... v)
		{
			LogCollectionPhotoMapActivity activity = activityRef.get();

			// Wait until the needed logs have been read
			do
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			while (activity.trackLog.hasGpsLogFilePath() && activity.trackLog.hasSnsLogFilePath()
					? !activity.logShown || !activity.chartShown
					: activity.trackLog.hasGpsLogFilePath() ? !activity.logShown : !activity.chartShown);

			activity.loadFileList();

			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			activityRef.get().onDataReady();
		}

		public WaitAndLoadTask(LogCollectionPhotoMapActivity activity)
		{
			activityRef = new WeakReference<>(activity);
		}
	}

	/**
	 * Rescan for the reload menu item. The one-second sleep gives a loader cancelled by reloadAll
	 * time to stop before cancelLoading is cleared.
	 */
	private static class ReloadTask extends RunnableAsyncTask<Void, Void, Void>
	{
		WeakReference<LogCollectionPhotoMapActivity> activityRef;

		@Override
		protected Void doInBackground(Void... v)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			LogCollectionPhotoMapActivity activity = activityRef.get();

			activity.cancelLoading = false;

			activity.loadFileList();

			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			LogCollectionPhotoMapActivity activity = activityRef.get();

			// After the rescan, markers are redrawn, the chart points are rebuilt from the new
			// list, and reloadingAll ends. The queued map fit is then followed by building a new
			// pager, since reloadAll removed the adapter.
			if (activity.trackLog.hasGpsLogFilePath())
			{
				activity.reloadMarkers();
			}

			activity.gchartLog.reset();
			activity.showChart();
			activity.gchart.invalidate();

			activity.reloadingAll = false;
			
			if (activity.fileItems.size() <= 0)
			{
				activity.handler.sendEmptyMessage(4);
			}

			Message msg = Message.obtain();
			msg.what = 2;
			msg.obj = true;
			activity.handler.sendMessageDelayed(msg, 500);
			
			if (activity.reloadLogMarker)
			{
				activity.reloadLogMarker = false;
	
				// The first image becomes the index image
				String comment;
				ActivityImage activityImage;
				if (activity.fileItems.size() > 0 && (activityImage = activity.fileItems.get(0)) != null)
				{
					comment = activityImage.resolveFilePath(activity.getApplicationContext());
				}
				else
				{
					// With no images, the index image is set to an empty string.
					comment = "";
				}
				
				activity.trackLog.setComment(comment);
				
				ActivityDatabaseAdapter dbAdapter = new ActivityDatabaseAdapter(activity.getApplicationContext()).open();
				if (dbAdapter != null)
				{
					if (dbAdapter.updateIndexImagePath(activity.trackLog))
					{
						activity.resultChanged = true;
					}
					dbAdapter.close();
				}
			}
			
			activity.invalidateOptionsMenu();
		}

		public ReloadTask(LogCollectionPhotoMapActivity activity)
		{
			activityRef = new WeakReference<>(activity);
		}
	}
}
