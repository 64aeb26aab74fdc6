/*
 * Lists the track logs held on a connected camera, lets the user tick rows, and downloads the
 * ticked logs into the app's files directory, recording each one in the activity database. On
 * resume, reloadSavedLogs reads the names of logs already saved; if nothing has been fetched yet,
 * it connects to the camera. It then checks the SD media and reads the recording status, and a
 * chain of callbacks collects the log lists page by page and slot by slot into logItems.
 * refreshLogList sorts these into the adapter. The download menu item runs LogFileDownloadTask in
 * the background. The pendingAction, pendingSlot and pendingWifiConnect fields carry a pending
 * step across the pause and resume that happens when another screen is opened.
 */
package app.gpslog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import activity.ActivityDatabaseAdapter;
import activity.ActivityInfo;

import common.Analytics;
import app.util.AppLog;
import app.util.AppSettings;
import app.util.CgiResponseParser;
import app.util.CommunicationLog;
import app.util.CompleteListener;
import app.util.Utilities;

import app.wifi.WifiConnector;

import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;
import com.caldaro.oishare.QrCodeParser.QrInfo;
import com.caldaro.oishare.track.CameraConnectHelper;
import com.caldaro.oishare.track.TrackMainActivity;
import com.caldaro.oishare.track.loglist.TrackUtils;
import com.caldaro.oishare.view.ProgressDialogFragment;

import gps.track.TrackParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.garvefen.olypare.async.RunnableAsyncTask;

public class GpsLogListFragment extends Fragment {
	static final String TAG = "a";
	/**
	 * Tag of the progress dialog fragment, so that showLoadDialog and hideLoadDialog look up the
	 * same instance in the fragment manager.
	 */
	private static final String FRAGMENT_TAG = GpsLogListFragment.class.getSimpleName() + ":FlagmentTag";

	TrackMainActivity activity = null;
	OIShareApplication app = null;
	private CameraConnectHelper trackClient = null;
	private AlertDialog dialog;

	/**
	 * True from the start of a camera connection until the log list is complete or onResume clears
	 * it. While it is set, onPause does not stop loading and onResume takes its separate branch.
	 */
	private boolean connecting = false;
	/**
	 * Holds the text of the <status> element from the recording checks. "RECORDING" or
	 * "SUSPENDING" in either field makes refreshLogList put an active-logging row first.
	 */
	private String snsLogStatus = null;
	private String gpsLogStatus = null;
	private GpsLogListAdapter adapter = null;
	private ListView listView;
	private View rootView = null;

	/**
	 * Entries parsed from the camera's list responses. refreshLogList sorts them newest first.
	 * onResume clears them only on its plain reload path, so reloadSavedLogs can redraw without
	 * contacting the camera again.
	 */
	private final List logItems = new ArrayList();
	/**
	 * Upper-case log file names with their four-character extension removed, taken from database
	 * paths. A row whose primary or secondary key matches one of them is shown as already saved.
	 */
	private final ArrayList savedLogNames = new ArrayList();
	/**
	 * Adapter positions of the ticked rows, kept as Integer objects. Position 0 may be the
	 * active-logging row that refreshLogList adds first.
	 */
	private final List selectedPositions = new ArrayList();

	// 全画面処理待ち通知ダイアログフラグメント
	private ProgressDialogFragment loadDialog = null;

	/**
	 * Non-null while a download task exists. startLogLoad starts a new task only when this is
	 * null, and the task sets it back to null when it finishes or is cancelled.
	 */
	private LogFileDownloadTask downloadTask = null;
	private boolean logsChanged = false;
	/**
	 * -1 means no single downloaded log is waiting to be opened. The download task sets it when
	 * exactly one item was selected, and returnWithResult opens that log.
	 */
	private int pendingSlot = -1;

	/**
	 * Step for onResume to run after returning from another screen: 12 reconnects, 1000 reloads,
	 * 1001 shows the log list tab, 1002 shows the connect guide. onResume resets it to 0
	 * afterwards.
	 */
	int pendingAction = 0;
	/**
	 * Set in onStop only when the app went to the background. onResume then shows the log list tab
	 * instead of reloading.
	 */
	private boolean wasStopped = false;
	/**
	 * Counts the one-second waits in connectWifi. The -5 branch of CameraConnectCallback resets it
	 * to 0 before the user can start another attempt.
	 */
	int wifiRetryCount = 0;
	// Wi-Fi SSID手動選択モード復帰時の処理継続フラグ
	private boolean pendingWifiConnect = false;

	/**
	 * Created in connectWifi after the network is ready. onPause stops and releases it each time.
	 */
	private WifiConnector wifiConnector = null;

	/**
	 * Receives the results of reconnectCamera. It holds the fragment directly and branches on the
	 * result code.
	 */
	private final CameraConnectHelper.ConnectCallback connectCallback = new CameraConnectCallback(this);

	/**
	 * Runs after slot 1 has been selected in two-slot mode. If the camera supports the sensor log
	 * list, it reads that list first through thirdPageCallback; otherwise it goes straight to the
	 * slot 1 GPS list.
	 */
	private final CompleteListener gpsCheckCallback = new CompleteListener() {
		public void onComplete(int requestId, byte[] responseData) {
			if (!trackClient.isValidStatusCode(requestId)) {
				showErrorDialog();
			} else if (GpsLogListFragment.this.app.getCameraConfig().hasCgi("get_snsloglist")) {
				trackClient.getSensorLogList(thirdPageCallback);
			} else {
				trackClient.getGpsLogList(thirdPageNextCallback);
			}
		}
	};

	/**
	 * Same as gpsCheckCallback but for slot 2, entered after the slot 1 lists are done. It ends at
	 * fourthPageNextCallback.
	 */
	private final CompleteListener snsCheckCallback = new CompleteListener() {
		public void onComplete(int requestId, byte[] responseData) {
			if (!trackClient.isValidStatusCode(requestId)) {
				showErrorDialog();
			} else if (GpsLogListFragment.this.app.getCameraConfig().hasCgi("get_snsloglist")) {
				trackClient.getSensorLogList(fourthPageCallback);
			} else {
				trackClient.getGpsLogList(fourthPageNextCallback);
			}
		}
	};

	/**
	 * Single-slot chain, first step: adds the sensor list as type 2 entries with slot -1, then
	 * requests the GPS list for merging.
	 */
	private final CompleteListener firstPageCallback = new CompleteListener() {
		public void onComplete(int requestId, byte[] responseData) {
			if (!trackClient.isValidStatusCode(requestId) || responseData == null) {
				showErrorDialog();
			} else {
				String[] logLines = parseLogLines(responseData);
				addLogEntries(logLines, true, -1);
				trackClient.getGpsLogList(secondPageCallback);
			}
		}
	};

	/**
	 * Last step of the single-slot chains. It clears connecting, merges the GPS list into the
	 * collected entries and redraws the list.
	 */
	private final CompleteListener secondPageCallback = new CompleteListener() {
		public void onComplete(int requestId, byte[] responseData) {
			if (!trackClient.isValidStatusCode(requestId) || responseData == null) {
				showErrorDialog();
			} else {
				connecting = false;
				String[] logLines = parseLogLines(responseData);
				addLogEntries(logLines, false, -1);
				refreshLogList();
			}
		}
	};

	/**
	 * Slot 1 sensor list: adds the entries as type 2 with slot 1, then requests the slot 1 GPS
	 * list.
	 */
	private final CompleteListener thirdPageCallback = new CompleteListener() {
		public void onComplete(int requestId, byte[] responseData) {
			if (!trackClient.isValidStatusCode(requestId) || responseData == null) {
				showErrorDialog();
			} else {
				String[] logLines = parseLogLines(responseData);
				addLogEntries(logLines, true, 1);
				trackClient.getGpsLogList(thirdPageNextCallback);
			}
		}
	};

	/**
	 * Slot 1 GPS list: merges the entries with slot 1, then switches the camera to slot 2 so that
	 * snsCheckCallback continues with the second slot.
	 */
	private final CompleteListener thirdPageNextCallback = new CompleteListener() {
		public void onComplete(int requestId, byte[] responseData) {
			if (!trackClient.isValidStatusCode(requestId) || responseData == null) {
				showErrorDialog();
			} else {
				String[] logLines = parseLogLines(responseData);
				addLogEntries(logLines, false, 1);
				trackClient.setTargetSlot(2, snsCheckCallback);
			}
		}
	};

	/**
	 * Slot 2 sensor list: adds the entries as type 2 with slot 2, then requests the slot 2 GPS
	 * list.
	 */
	private final CompleteListener fourthPageCallback = new CompleteListener() {
		public void onComplete(int requestId, byte[] responseData) {
			if (!trackClient.isValidStatusCode(requestId) || responseData == null) {
				showErrorDialog();
			} else {
				String[] logLines = parseLogLines(responseData);
				addLogEntries(logLines, true, 2);
				trackClient.getGpsLogList(fourthPageNextCallback);
			}
		}
	};

	/**
	 * Final step of the two-slot chain. It merges the slot 2 GPS list and redraws the list.
	 */
	private final CompleteListener fourthPageNextCallback = new CompleteListener() {
		public void onComplete(int requestId, byte[] responseData) {
			if (!trackClient.isValidStatusCode(requestId) || responseData == null) {
				showErrorDialog();
			} else {
				String[] logLines = parseLogLines(responseData);
				addLogEntries(logLines, false, 2);
				refreshLogList();
			}
		}
	};

	/**
	 * Decodes the body with the platform default charset, removes CR, splits on LF and drops the
	 * first line. For example, "H\r\nA\r\nB" gives ["A","B"]. An empty body splits to a single
	 * empty string, so the result is an empty array.
	 */
	private String[] parseLogLines(byte[] responseData) {
		String body = new String(responseData);
		String[] lines = body.replaceAll("\r", "").split("\n");
		List logList = new ArrayList();
		if (lines.length > 0) {
			logList = new ArrayList(Arrays.asList(lines));
			logList.remove(0);
		}
		return (String[]) logList.toArray(new String[0]);
	}

	/**
	 * Shows the loading dialog and connects. Result 0 starts the download task. Any other result
	 * returns to the previous tab and hides the dialog.
	 */
	private void connectCamera() {
		connecting = true;
		activity.showLoadDialog(-1);
		trackClient.connectCamera(new CompleteListener() {
			public void onComplete(int result, byte[] extra) {
				if (result == 0) {
					AppLog.debugIfLoggable(TAG, TAG + ".connectCamera 接続成功");
					startLogLoad();
				} else {
					AppLog.debugIfLoggable(TAG, TAG + ".connectCamera 接続失敗");
					activity.restoreLastTab();
					activity.hideLoadDialog();
				}
			}
		});
	}

	/**
	 * Called by the download menu item. It connects first only when the Wi-Fi switcher reports no
	 * camera connection.
	 */
	private void startDownloadFlow() {
		if (!app.getWifiSwitcher().isConnectedToCamera()) {
			connectCamera();
		} else {
			startLogLoad();
		}
	}

	/**
	 * Sorts logItems newest first and appends rows to the adapter without clearing it;
	 * reloadSavedLogs clears the adapter before it gets here. An active-logging row goes first, so
	 * it can only be at position 0. The method then restores the title, shows the list in place of
	 * the loading view, and shows the no-logs dialog when the adapter is empty.
	 */
	private void refreshLogList() {
		GpsLogListFragment.LogDateComparator comparator = new GpsLogListFragment.LogDateComparator();
		Collections.sort(logItems, comparator);

		// ロギング中のログエントリを先頭に追加
		String effectiveGpsStatus = gpsLogStatus;
		boolean isGpsActive = effectiveGpsStatus != null
				&& (effectiveGpsStatus.equals("RECORDING") || effectiveGpsStatus.equals("SUSPENDING"));
		String effectiveSnsStatus = snsLogStatus;
		boolean isSnsActive = effectiveSnsStatus != null
				&& (effectiveSnsStatus.equals("RECORDING") || effectiveSnsStatus.equals("SUSPENDING"));

		if (isGpsActive || isSnsActive) {
			// This row carries both status strings. updateItemState treats a row with either value
			// non-null as LOGGING, while rows parsed from the camera reach the saved or not-saved
			// path.
			ScheduleEntry activeEntry = new ScheduleEntry(getContext());
			activeEntry.setLabel(gpsLogStatus);
			activeEntry.setTagValue(snsLogStatus);
			adapter.add(activeEntry);
		}

		// 取得済みログを追加
		Iterator iter = logItems.iterator();
		while (iter.hasNext()) {
			ScheduleEntry item = (ScheduleEntry) iter.next();
			adapter.add(item);
		}

		activity.hideLoadDialog();
		activity.setActionBarTitle(getResources().getString(R.string.title_track_main));
		activity.invalidateOptionsMenu();

		// listView is null until onViewCreated has run, so the view updates and the empty check
		// are skipped before that.
		if (listView != null) {
			listView.setVisibility(View.VISIBLE);
			View loadingView = rootView.findViewById(R.id.loading_view);
			loadingView.setVisibility(View.GONE);

			if (adapter.getCount() == 0) {
				showNoLogsDialog();
			}
		}
	}

	/**
	 * Picks one of three states for a row. LOGGING applies when the row carries a status string.
	 * SAVED applies when either key of the row is in savedLogNames, and NOT_SAVE applies
	 * otherwise. It sets icon visibility and checkbox state to match, then starts a looping
	 * animation for the two states other than SAVED.
	 */
	private void updateItemState(GpsLogListFragment.LogItemViewHolder logItemHolder, ScheduleEntry viewObject) {
		if (AppLog.isDebugLoggable()) {
			AppLog.debug(TAG, "GpsLogListActivity.setLogStatus");
		}

		String tag = viewObject.getLabel();
		String snsTag = viewObject.getTagValue();
		String status;

		// Rows built by parseRecord carry no status strings, so every camera log row takes this
		// branch.
		if (tag == null && snsTag == null) {
			if (!savedLogNames.isEmpty()
					&& (savedLogNames.contains(viewObject.getSecondaryKey())
							|| savedLogNames.contains(viewObject.getPrimaryKey()))) {
				status = "SAVED";
			} else {
				status = "NOT_SAVE";
			}
			logItemHolder.statusText.setTextColor(Color.argb(255, 255, 255, 255));

			if (status.equals("SAVED")) {
				logItemHolder.cameraIcon.clearAnimation();
				logItemHolder.cameraIcon.setAnimation(null);
				logItemHolder.cameraIcon.setVisibility(View.GONE);
				logItemHolder.actionIcon.setVisibility(View.GONE);
				logItemHolder.savedIcon.setVisibility(View.VISIBLE);
				logItemHolder.checkBox.setEnabled(false);
				logItemHolder.checkBox.setVisibility(View.INVISIBLE);
			} else {
				logItemHolder.cameraIcon.setVisibility(View.VISIBLE);
				logItemHolder.actionIcon.setVisibility(View.VISIBLE);
				logItemHolder.savedIcon.setVisibility(View.INVISIBLE);
				logItemHolder.checkBox.setEnabled(true);
			}
		} else {
			status = "LOGGING";
			logItemHolder.statusText.setText(R.string.gpslog_id_logging);
			logItemHolder.statusText.setTextColor(Color.argb(255, 76, 217, 100));
			logItemHolder.loggingIcon.setVisibility(View.VISIBLE);
			logItemHolder.cameraIcon.setVisibility(View.GONE);
			logItemHolder.actionIcon.setVisibility(View.GONE);
			logItemHolder.savedIcon.setVisibility(View.GONE);
			logItemHolder.checkBox.setVisibility(View.INVISIBLE);
		}

		// The set is cancelled before it starts and is stored in the holder, so getView can stop
		// it when the row view is replaced.
		if (!status.equals("SAVED")) {
			AnimatorSet animSet = new AnimatorSet();

			if (status.equals("NOT_SAVE")) {
				ImageView cameraIcon = logItemHolder.cameraIcon;
				ObjectAnimator slideDown = ObjectAnimator.ofFloat(cameraIcon, "translationY",
						new float[]{-10.0F, 0.0F});
				// Repeat mode 1 is ValueAnimator.RESTART and a repeat count of -1 is INFINITE. The
				// camera icon slides down 10 pixels and fades in, again every 2 seconds.
				slideDown.setRepeatMode(1);
				slideDown.setRepeatCount(-1);
				slideDown.setDuration(2000L);

				ObjectAnimator fadeIn = ObjectAnimator.ofFloat(cameraIcon, "alpha",
						new float[]{0.0F, 1.0F});
				fadeIn.setRepeatMode(1);
				fadeIn.setRepeatCount(-1);
				fadeIn.setDuration(2000L);

				animSet.playTogether(slideDown, fadeIn);
				animSet.setDuration(2000L);
			} else if (status.equals("LOGGING")) {
				ImageView loggingIcon = logItemHolder.loggingIcon;
				ObjectAnimator slideUp = ObjectAnimator.ofFloat(loggingIcon, "translationY",
						new float[]{0.0F, -10.0F});
				slideUp.setDuration(600L);
				slideUp.setInterpolator(new DecelerateInterpolator());
				// Repeat mode 2 is REVERSE, so the logging icon moves up 10 pixels over 600 ms and
				// back again, endlessly.
				slideUp.setRepeatMode(2);
				slideUp.setRepeatCount(-1);

				animSet.playTogether(slideUp);
			}

			animSet.cancel();
			animSet.start();
			logItemHolder.animator = animSet;
		}
	}

	/**
	 * Tracks checkbox changes and updates the title with the selection count. Only position 0 can
	 * hold the active-logging row. If a log is recording, that row is refused with a message. If a
	 * log is suspended, the change is ignored silently. Neither case touches selectedPositions.
	 */
	private void onItemCheckedChanged(int position, boolean checked) {
		AppLog.debugIfLoggable(TAG, TAG + ".setSelectCount position=" + position + " flgCheck=" + checked);
		boolean suspended = false;
		boolean blockSelection = false;

		if (position == 0) {
			boolean gpsRecording = !Utilities.isEmpty(gpsLogStatus) && gpsLogStatus.equals("RECORDING");
			boolean snsRecording = !Utilities.isEmpty(snsLogStatus) && snsLogStatus.equals("RECORDING");
			blockSelection = gpsRecording || snsRecording;

			gpsRecording = !Utilities.isEmpty(gpsLogStatus) && gpsLogStatus.equals("SUSPENDING");
			snsRecording = !Utilities.isEmpty(snsLogStatus) && snsLogStatus.equals("SUSPENDING");
			suspended = gpsRecording || snsRecording;
		}

		if (suspended) {
			return;
		} else if (blockSelection) {
			showMessageDialog(R.string.gpslog_msg_choose_recording_error);
			return;
		} else {
			if (checked) {
				if (!selectedPositions.contains(position)) {
					selectedPositions.add(position);
				}
			} else {
				// The cast makes this List.remove(Object), which removes the value; without it,
				// the int would be taken as an index.
				selectedPositions.remove((Integer) position);
			}

			int itemCount = selectedPositions.size();
			String title;
			// For example, one ticked row uses the singular string with 1, three use the plural
			// string with 3, and none restores the main title.
			if (1 == itemCount) {
				title = getResources().getString(R.string.menu_log_selected_item, new Object[]{itemCount});
			} else if (1 < itemCount) {
				title = getResources().getString(R.string.menu_log_selected_item_plural, new Object[]{itemCount});
			} else {
				title = getResources().getString(R.string.title_track_main);
			}

			activity.setActionBarTitle(title);
			activity.invalidateOptionsMenu();
		}
	}

	/**
	 * Opens the information screen for the single downloaded log. It does nothing while
	 * pendingSlot is -1, and it keeps the action code in pendingAction for onResume.
	 */
	private void returnWithResult(int action) {
		if (-1 != pendingSlot) {
			pendingAction = action;
			activity.showActivityInformation(pendingSlot, false, action);
		}
	}

	/**
	 * Skipped when the fragment is detached. Font size is applied after show, once the dialog's
	 * views exist.
	 */
	private void showDialog(AlertDialog.Builder builder) {
		if (getActivity() == null) {
			return;
		}

		dialog = builder.create();
		dialog.show();
		Utilities.setDefaultDialogFontSize(dialog);
	}

	/**
	 * Shown only while the fragment is visible. A dialog that is already open is dismissed first,
	 * because the dialog field is reused. OK returns to the previous tab.
	 */
	private void showNoLogsDialog() {
		if (AppLog.isDebugLoggable()) {
			AppLog.debug(TAG, "GpsLogListActivity.showGeolocationLogNone");
		}

		if (!isVisible()) {
			return;
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		Resources resources = getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle((CharSequence) null);
		builder.setMessage(resources.getString(R.string.gpslog_msg_no_logs));
		builder.setCancelable(false);
		builder.setPositiveButton(resources.getString(R.string.btn_common_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				activity.restoreLastTab();
			}
		});

		dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialogInterface) {
				Utilities.setDefaultDialogFontSize(dialog);
			}
		});
		dialog.show();
	}

	/**
	 * The message resource id decides the buttons and what they do afterwards. For the
	 * all-accepted message, the positive button shuts the camera down and the negative button
	 * either opens the single downloaded log or reloads the list. The error messages about SD
	 * card, Wi-Fi and the camera also hide the loading dialog.
	 */
	private void showMessageDialog(int messageResId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(messageResId);
		builder.setCancelable(false);

		// Shown by onPostExecute after a download run that did not fail.
		if (messageResId == R.string.gpslog_msg_allaccept_error_api29) {
			builder.setPositiveButton(R.string.str_long_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					shutdownDevice();
				}
			});
			builder.setNegativeButton(R.string.btn_common_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					if (-1 != pendingSlot) {
						returnWithResult(1000);
					} else {
						reloadSavedLogs();
					}
				}
			});
		} else if (messageResId == R.string.gpslog_msg_exceed_api29) {
			// The message set by setMessage is replaced here by two strings joined together.
			Resources resources = getResources();
			getSelectedItems().size();
			builder.setMessage(
					resources.getString(R.string.passtrack_err_msg)
					+ resources.getString(R.string.gpslog_msg_exceed_api29));
			builder.setPositiveButton(R.string.str_long_cancel_save, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					reloadSavedLogs();
				}
			});
		} else if (messageResId == R.string.passtrack_exist_msg || messageResId == R.string.passtrack_err_msg) {
			builder.setPositiveButton(R.string.btn_common_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					reloadSavedLogs();
				}
			});
		} else if (messageResId == R.string.gpslog_msg_choose_recording_error) {
			builder.setPositiveButton(R.string.btn_common_ok, null);
		} else if (messageResId == R.string.gpslog_msg_check_sdcard
				|| messageResId == R.string.gpslog_msg_sd_error
				|| messageResId == R.string.wlan_enable_alert_msg) {
			activity.hideLoadDialog();
			builder.setPositiveButton(R.string.btn_common_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					activity.restoreLastTab();
				}
			});
		} else if (messageResId == R.string.gpslog_msg_camera_error) {
			activity.hideLoadDialog();
			builder.setPositiveButton(R.string.str_long_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					shutdownDevice();
				}
			});
			builder.setNegativeButton(R.string.btn_common_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					activity.restoreLastTab();
				}
			});
		}

		showDialog(builder);
	}

	/**
	 * Waits 500 ms on the main thread before offering recovery. Choosing it sets pendingAction to
	 * 12, so onResume reconnects when the user returns from the device connect screen.
	 */
	final void showCameraNotFound() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			public void run() {
				activity.hideLoadDialog();
				activity.showConfirmDialog(R.string.gpslog_msg_recover_camera_error,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						pendingAction = 12;
						activity.showDeviceConnectDefault();
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						activity.restoreLastTab();
					}
				});
			}
		}, 500L);
	}

	private void showErrorDialog() {
		activity.hideLoadDialog();
		activity.showErrorDialog(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				activity.restoreLastTab();
			}
		});
	}

	/**
	 * With useDelay, the error dialog is posted 500 ms later on the main looper instead of being
	 * shown at once.
	 */
	final void showDelayedErrorDialog(boolean useDelay) {
		if (useDelay) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				public void run() {
					showErrorDialog();
				}
			}, 500L);
		} else {
			showErrorDialog();
		}
	}

	/**
	 * Does nothing while the fragment is not visible, or when a progress dialog with FRAGMENT_TAG
	 * already exists. The maximum is set in onShown, after the fragment is shown, because
	 * loadDialog is only assigned after show is called.
	 */
	private void showLoadDialog(int maxProgress, ProgressDialogFragment.ProgressListener listener) {
		if (!isVisible()) {
			return;
		}

		AppLog.debugIfLoggable(TAG, TAG + ".showLoadDialog");
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		Fragment existingFragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);

		if (existingFragment == null || !(existingFragment instanceof ProgressDialogFragment)) {
			ProgressDialogFragment dialogFragment = ProgressDialogFragment.createTyped(
					1,
					null,
					getResources().getString(R.string.str_misc_dialog_loading),
					getResources().getString(R.string.btn_common_cancel),
					false,
					listener);
			dialogFragment.setOnShowListener(new ProgressDialogFragment.OnShowListener() {
				@Override
				public int describeContents() {
					return 0;
				}

				@Override
				public void writeToParcel(Parcel dest, int flags) {}

				@Override
				public void onShown() {
					if (loadDialog != null) {
						loadDialog.setProgressMax(maxProgress);
					}
				}
			});
			dialogFragment.show(activity.getSupportFragmentManager(), FRAGMENT_TAG);
			loadDialog = dialogFragment;
		}
	}

	/**
	 * Entry point after a successful connection. It shows a blocking message when the camera is
	 * unavailable or Wi-Fi is off; otherwise it starts the media checks.
	 */
	final void checkCameraAndStart() {
		if (getActivity() == null) {
			return;
		}
		if (!activity.isCameraAvailable()) {
			showMessageDialog(R.string.gpslog_msg_camera_error);
			return;
		} else if (!app.getWifiSwitcher().isWifiEnabled()) {
			showMessageDialog(R.string.wlan_enable_alert_msg);
			return;
		} else {
			startLogDownload();
		}
	}

	/**
	 * In two-slot mode, the order is: select slot 1, check its media, select slot 2, check its
	 * media, then read the status. A -1 from checkSdMedia stops the chain. With a single slot
	 * there is only one media check.
	 */
	private void startLogDownload() {
		if (app.isDoubleSlotProc()) {
			trackClient.setTargetSlot(1, new CompleteListener() {
				public void onComplete(int slotResult, byte[] data) {
					checkSdMedia(new CompleteListener() {
						public void onComplete(int mediaResult, byte[] response) {
							if (-1 == mediaResult) {
								return;
							}
							trackClient.setTargetSlot(2, new CompleteListener() {
								public void onComplete(int slot2Result, byte[] data2) {
									checkSdMedia(new CompleteListener() {
										public void onComplete(int media2Result, byte[] response2) {
											if (-1 == media2Result) {
												return;
											}
											fetchStatus();
										}
									});
								}
							});
						}
					});
				}
			});
		} else {
			checkSdMedia(new CompleteListener() {
				public void onComplete(int mediaResult, byte[] response) {
					if (-1 == mediaResult) {
						return;
					}
					fetchStatus();
				}
			});
		}
	}

	/**
	 * The callback receives -1 when the flow must stop, usually after a dialog has been shown, and
	 * another value to continue. It continues with 0 when the view is gone? No: a missing view
	 * gives -1 without a dialog. It continues with 0 when the camera lacks check_mountmedia or the
	 * status code is invalid, and with the status code when external media reports OK.
	 */
	private void checkSdMedia(CompleteListener callback) {
		if (AppLog.isDebugLoggable()) {
			AppLog.debug(TAG, "GpsLogCheckAndGetActivity.checkCameraSdMount");
		}

		if (getView() == null) {
			if (callback != null) {
				callback.onComplete(-1, null);
			}
			return;
		}

		CgiResponseParser cameraConfig = app.getCameraConfig();
		if ((cameraConfig == null || !cameraConfig.hasCgi("check_mountmedia")) && callback != null) {
			callback.onComplete(0, null);
			return;
		}

		trackClient.checkMountMedia(new CompleteListener() {
			public void onComplete(int statusCode, byte[] responseBody) {
				if (!trackClient.isValidStatusCode(statusCode)) {
					if (callback != null) {
						callback.onComplete(0, null);
					}
					return;
				}

				if (responseBody == null) {
					showErrorDialog();
					if (callback != null) {
						callback.onComplete(-1, null);
					}
					return;
				}

				String xml = new String(responseBody);
				// The offsets 7 and 8 are the lengths of "<media>" and "<status>". A media value
				// of INTERNAL means there is no SD card in use, so the SD card message stops the
				// flow.
				int mediaStart = xml.indexOf("<media>");
				int mediaEnd = xml.indexOf("</media>");

				if (mediaStart > 0 || mediaEnd > 0) {
					String mediaValue = xml.substring(mediaStart + 7, mediaEnd).replace("\r\n", "");
					if (mediaValue.equals("INTERNAL")) {
						showMessageDialog(R.string.gpslog_msg_check_sdcard);
						if (callback != null) {
							callback.onComplete(-1, null);
						}
						return;
					}
				}

				mediaStart = xml.indexOf("<media>");
				int statusStart = xml.indexOf("<status>");

				if (mediaStart < 0 || statusStart < 0) {
					showErrorDialog();
					if (callback != null) {
						callback.onComplete(-1, null);
					}
					return;
				}

				// For "<media>EXTERNAL</media><status>OK</status>", the text from after "<media>"
				// up to "<status>" is "EXTERNAL</media>". After removing "</media>" it becomes
				// "EXTERNAL", and then the status "OK" continues with statusCode.
				mediaStart += 7;
				String mediaValue = xml.substring(mediaStart, statusStart).replace("</media>", "").trim();

				if (mediaValue.equals("EXTERNAL")) {
					statusStart = xml.indexOf("<status>");
					int statusEnd = xml.indexOf("</status>");

					if (statusStart >= 0 && statusEnd >= 0) {
						String statusValue = xml.substring(statusStart + 8, statusEnd);

						if (statusValue.equals("OK")) {
							if (callback != null) {
								callback.onComplete(statusCode, null);
							}
							return;
						}

						if (statusValue.equals("PROTECTED")) {
							showMessageDialog(R.string.gpslog_msg_sd_error);
							if (callback != null) {
								callback.onComplete(-1, null);
							}
							return;
						}
					} else {
						showErrorDialog();
						if (callback != null) {
							callback.onComplete(-1, null);
						}
						return;
					}
				}
			}
		});
	}

	/**
	 * Retries once a second until the network is ready, and shows the error after eleven retries.
	 * The loading dialog is hidden before each retry because this method shows it again.
	 */
	private void connectWifi() {
		AppLog.debugIfLoggable(TAG, TAG + ".checkConnectWifi");
		activity.showLoadDialog(R.string.pairingcamera_connecting_msg);
		app.setCameraSendFlag(false);

		if (10 < wifiRetryCount) {
			showDelayedErrorDialog(true);
			return;
		}

		boolean networkReady = app.getWifiSwitcher().isNetworkReady();
		if (!networkReady) {
			wifiRetryCount++;
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				public void run() {
					activity.hideLoadDialog();
					connectWifi();
				}
			}, 1000L);
			return;
		}

		// Reached only when the network is ready. onReady waits 500 ms and then runs the same
		// camera and media checks as a direct connection.
		wifiConnector = new WifiConnector(app.getApplicationContext(), app);
		wifiConnector.setEnabled(true);
		wifiConnector.setListener(new WifiConnector.WifiConnectListener() {
			public void onError(int errorCode) {
				showDelayedErrorDialog(true);
			}

			public void onConnected() {}

			public void onReady() {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					public void run() {
						checkCameraAndStart();
					}
				}, 500L);
			}

			public void onAccessDenied(String ssid, int reason) {}

			public void onWifiChanged(boolean changed) {}
		});
		wifiConnector.startScan();

		AppSettings appSettings = app.getPreferences();
		String ssid = appSettings.getString("str.wifi.camera.ssid");
		String password = appSettings.getString("str.wifi.camera.password");
		int securityType = appSettings.getInt("str.wifi.Security.Type");
		QrInfo wifiInfo = new QrInfo();

		// With no stored SSID, or no password while manual connect is off, only the loading dialog
		// is hidden and no connection is attempted.
		if (Utilities.isEmpty(ssid)
				|| (Utilities.isEmpty(password) && !appSettings.getBoolean("is.wifiManualConnect"))) {
			AppLog.debugIfLoggable(TAG, TAG + ".checkConnectWifi カメラを覚えていない");
			activity.hideLoadDialog();
		} else {
			if (ssid != null && !ssid.isEmpty()) {
				wifiInfo.ssid = ssid;
			} else {
				wifiInfo.ssid = app.getWifiSwitcher().getSsidByIndex(wifiInfo.networkId);
			}
			wifiInfo.password = password;
			wifiInfo.securityType = securityType;
			// networkId is set to -1 after the SSID was chosen, so the connector gets the stored
			// SSID, password and security type with no saved network id.
			wifiInfo.networkId = -1;

			wifiConnector.connect(wifiInfo);
		}
	}

	/**
	 * Reads the GPS recording status into gpsLogStatus and, on success, starts collecting the log
	 * lists. Any invalid code, empty body or missing <status> shows the error dialog and ends the
	 * flow.
	 */
	private void fetchGpsLogStatus() {
		if (!isVisible()) {
			return;
		}

		trackClient.checkGpsRecording(new CompleteListener() {
			public void onComplete(int statusCode, byte[] responseBody) {
				if (trackClient.isValidStatusCode(statusCode)) {
					if (responseBody == null) {
						showErrorDialog();
						return;
					}

					String xml = new String(responseBody);
					int startIdx = xml.indexOf("<status>");
					int endIdx = xml.indexOf("</status>");

					if (startIdx >= 0 && endIdx >= 0) {
						gpsLogStatus = xml.substring(startIdx + 8, endIdx);
						fetchLogList();
					} else {
						showErrorDialog();
					}
				} else {
					showErrorDialog();
				}
			}
		});
	}

	/**
	 * When the camera has the sensor log list, the sensor status is read first and then the GPS
	 * status, so both fields are set before the lists are fetched.
	 */
	private void fetchStatus() {
		if (app.getCameraConfig().hasCgi("get_snsloglist")) {
			fetchSnsLogStatus();
		} else {
			fetchGpsLogStatus();
		}
	}

	/**
	 * Stores the sensor status and then reads the GPS status. Errors end the flow with the error
	 * dialog.
	 */
	private void fetchSnsLogStatus() {
		if (!isVisible()) {
			return;
		}

		trackClient.checkSensorRecording(new CompleteListener() {
			public void onComplete(int statusCode, byte[] responseBody) {
				if (trackClient.isValidStatusCode(statusCode)) {
					if (responseBody == null) {
						showErrorDialog();
						return;
					}

					String xml = new String(responseBody);
					int startIdx = xml.indexOf("<status>");
					int endIdx = xml.indexOf("</status>");

					if (startIdx >= 0 && endIdx >= 0) {
						snsLogStatus = xml.substring(startIdx + 8, endIdx);
						fetchGpsLogStatus();
					} else {
						showErrorDialog();
					}
				} else {
					showErrorDialog();
				}
			}
		});
	}

	/**
	 * Sets connecting so that onPause leaves the flow running. Results arrive at
	 * CameraConnectCallback.
	 */
	private void reconnectCamera() {
		AppLog.debugIfLoggable(TAG, TAG + ".connectCamera");
		connecting = true;
		activity.showLoadDialog(R.string.pairingcamera_connecting_msg);
		trackClient.connectCameraWithCallback(connectCallback);
	}

	/**
	 * Opens the system Wi-Fi settings. pendingWifiConnect makes the next onResume call connectWifi
	 * once the user returns.
	 */
	final void connectWifiApi29() {
		AppLog.debugIfLoggable(TAG, TAG + ".connectWifi29");
		pendingWifiConnect = true;
		app.setCameraSendFlag(true);
		activity.openWifiSettings();
	}

	/**
	 * After the camera shuts down, Wi-Fi is disconnected. The single downloaded log is then opened
	 * if there is one, otherwise the log list tab is shown.
	 */
	private void shutdownDevice() {
		if (AppLog.isDebugLoggable()) {
			AppLog.debug(TAG, "GpsLogListActivity.deviceShutdown");
		}

		app.shutdownCamera(new OIShareApplication.ShutdownListener() {
			public void onComplete(int result) {
				app.getWifiSwitcher().disconnect();
				if (-1 != pendingSlot) {
					returnWithResult(1001);
				} else {
					activity.showLogListTab();
				}
			}
		});
	}

	/**
	 * Ignored while a task exists. The task constructor shows the progress dialog and onPreExecute
	 * keeps the screen on.
	 */
	private void startLogLoad() {
		if (downloadTask == null) {
			pendingSlot = -1;
			downloadTask = new LogFileDownloadTask(this);
			downloadTask.execute(new Void[0]);
		}
	}

	/**
	 * Picks the callback chain: the slot 1 and slot 2 chain in two-slot mode, sensor then GPS list
	 * for one slot with sensor support, or the GPS list alone.
	 */
	private void fetchLogList() {
		CgiResponseParser cameraConfig = app.getCameraConfig();

		if (app.isDoubleSlotProc()) {
			trackClient.setTargetSlot(1, gpsCheckCallback);
		} else if (cameraConfig.hasCgi("get_snsloglist")) {
			trackClient.getSensorLogList(firstPageCallback);
		} else {
			trackClient.getGpsLogList(secondPageCallback);
		}
	}

	/**
	 * Builds entries from the lines, skipping lines that parseRecord rejects. Sensor-list lines
	 * (type 2) are always appended. GPS-list lines (type 1) are merged into an earlier entry with
	 * the same record prefix and slot, so a sensor log and a GPS log with one prefix in one slot
	 * become a single row. Otherwise they are appended.
	 */
	private void addLogEntries(String[] lines, boolean isFirstPage, int slot) {
		if (AppLog.isDebugLoggable()) {
			AppLog.debug(TAG, "GpsLogListActivity.GetLogListData");
		}
		int type = isFirstPage ? 2 : 1;

		for (int i = 0; i < lines.length; i++) {
			ScheduleEntry entry = new ScheduleEntry(getContext());

			if (entry.parseRecord(lines[i], type, slot)) {
				if (type != 2) {
					boolean found = false;

					for (int j = 0; j < logItems.size(); j++) {
						ScheduleEntry existingEntry = (ScheduleEntry) logItems.get(j);
						String existingKey = existingEntry.getRecordPrefix();
						String newKey = entry.getRecordPrefix();
						int existingSlot = existingEntry.getSourceId();

						// The slot must match too, so the same prefix in slot 1 and slot 2 stays
						// as two rows.
						if (existingKey.equals(newKey) && existingSlot == slot) {
							existingEntry.mergeFrom(entry);
							found = true;
							break;
						}
					}

					if (!found) {
						logItems.add(entry);
					}
				} else {
					logItems.add(entry);
				}
			}
		}
	}

	/**
	 * Maps the ticked positions to adapter items in the order they were ticked. The download task
	 * calls it from its background thread.
	 */
	private List getSelectedItems() {
		if (AppLog.isDebugLoggable()) {
			AppLog.debug(TAG, "GpsLogListActivity.getSelectedItem");
		}

		List itemList = new ArrayList();
		AppLog.info(TAG, "itemList.size():" + itemList.size());

		Integer position;
		Iterator iter = selectedPositions.iterator();
		while (iter.hasNext()) {
			position = (Integer)iter.next();
			itemList.add((ScheduleEntry)adapter.getItem(position));
		}
		return itemList;
	}

	/**
	 * Parses the primary start as yyyyMMddHHmmss in the default locale. It returns null when
	 * parsing fails, and the comparator then puts that entry first.
	 */
	private Date parseLogDate(ScheduleEntry entry) {
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		String dateString = entry.getPrimaryStart();
		String[] tokens = entry.getOffsets().split("/");
		if (2 == tokens.length) {
			String offset = tokens[0];
		}

		Date parsedDate = null;
		try {
			parsedDate = format.parse(dateString);
		} catch (ParseException ex) {
			ex.printStackTrace();
		}

		if (parsedDate != null) {
			parsedDate.setTime(parsedDate.getTime());
		}
		return parsedDate;
	}

	/**
	 * Clears loadDialog first, so a later showLoadDialog call makes a new one. The fragment is
	 * dismissed only while the fragment is visible and the app is in the foreground; exceptions
	 * from the fragment manager are logged.
	 */
	private void hideLoadDialog() {
		AppLog.debugIfLoggable(TAG, TAG + ".hideLoadDialog");
		loadDialog = null;

		if (isVisible() && !app.isBackground()) {
			try {
				FragmentManager fragmentManager = activity.getSupportFragmentManager();
				Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
				if (fragment != null && fragment instanceof ProgressDialogFragment) {
					((ProgressDialogFragment) fragment).dismiss();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			AppLog.debugIfLoggable(TAG, TAG + ".hideLoadDialog return");
		}
	}

	public static GpsLogListFragment newInstance() {
		return new GpsLogListFragment();
	}

	/**
	 * Rebuilds the list state. It clears the selection, adapter rows and saved names, then reloads
	 * the names from every database activity. With no fetched entries it reconnects to the camera;
	 * otherwise it redraws from logItems, so the saved marks reflect the database.
	 */
	protected void reloadSavedLogs() {
		AppLog.debugIfLoggable(TAG, TAG + ".onResumeAfter");
		selectedPositions.clear();
		adapter.clear();
		savedLogNames.clear();
		ActivityDatabaseAdapter dbAdapter = new ActivityDatabaseAdapter(getContext());

		if (dbAdapter.open() != null) {
			ArrayList activityList = dbAdapter.getAllActivities();
			dbAdapter.close();

			if (activityList != null) {
				Iterator iterator = activityList.iterator();

				while (iterator.hasNext()) {
					ActivityInfo activityInfo = (ActivityInfo) iterator.next();
					String logPath = activityInfo.getGpsLogFilePath();

					// Uses the GPS log path, or the sensor log path when no GPS path is stored.
					if (logPath == null || logPath.isEmpty()) {
						logPath = activityInfo.getSnsLogFilePath();
					}

					if (logPath != null && !logPath.isEmpty()) {
						String[] pathParts = logPath.split("/");

						for (String part : pathParts) {
							String upperPart = part.toUpperCase(Locale.US);

							// Each path segment is upper-cased and tested for ".LOG" or ".SNS",
							// then its last four characters are dropped. For example,
							// ".../GPSLog/abc.log" adds "ABC".
							if (upperPart.contains(".LOG") || upperPart.contains(".SNS")) {
								String baseName = upperPart.substring(0, upperPart.length() - 4);
								savedLogNames.add(baseName);
							}
						}
					}
				}
			}
		}

		if (logItems.isEmpty()) {
			reconnectCamera();
		} else {
			refreshLogList();
			activity.invalidateOptionsMenu();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	/**
	 * Assumes the host activity is a TrackMainActivity. When there is no activity yet, activity,
	 * app and trackClient stay null.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.debugIfLoggable(TAG, TAG + ".onCreate");

		if (getActivity() != null) {
			activity = (TrackMainActivity) getActivity();
			app = activity.getOiShareApplication();
			trackClient = new CameraConnectHelper(app);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Item id 1 is the download action. 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
		menu.add(0, 1, 0, R.string.btn_common_download).setIcon(R.drawable.ic_action_get_app)
				.setShowAsAction(2);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.debugIfLoggable(TAG, TAG + ".onCreateView");
		return inflater.inflate(R.layout.gpstrack_log_list, container, false);
	}

	/**
	 * Item 1 connects if needed and then starts the download task.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			startDownloadFlow();
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The Wi-Fi connector is released on every pause. While connecting, the method returns before
	 * stopLogLoad, so leaving for Wi-Fi settings or another screen does not cancel the connection
	 * flow.
	 */
	public void onPause() {
		super.onPause();
		AppLog.debugIfLoggable(TAG, TAG + ".onPause");

		if (wifiConnector != null) {
			wifiConnector.setEnabled(false);
			wifiConnector.stop();
			wifiConnector.release();
			wifiConnector = null;
		}

		if (connecting) {
			return;
		}

		stopLogLoad();
		activity.setActionBarTitle(getResources().getString(R.string.title_track_main));

		if (app.isBackground()) {
			activity.showLogListTab();
		}
	}

	/**
	 * The download item is visible only while at least one row is ticked. onItemCheckedChanged
	 * calls invalidateOptionsMenu so this runs again.
	 */
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem downloadItem = menu.findItem(1);

		if (selectedPositions.isEmpty()) {
			downloadItem.setVisible(false);
		} else {
			downloadItem.setVisible(true);
		}
	}

	/**
	 * Handles in order: a pending Wi-Fi connect, then the normal reload, or what to do when a
	 * connection was in progress or the app had been stopped, then the pendingAction codes.
	 */
	public void onResume() {
		super.onResume();
		AppLog.debugIfLoggable(TAG, TAG + ".onResume");

		if (pendingWifiConnect) {
			pendingWifiConnect = false;
			connectWifi();
			return;
		}

		if (pendingAction == 0) {
			if (!connecting) {
				if (wasStopped) {
					activity.showLogListTab();
					return;
				} else {
					// logItems is cleared only here, so this path always fetches from the camera
					// again through reloadSavedLogs.
					logItems.clear();
					reloadSavedLogs();
				}
			} else {
				connecting = false;
				if (wasStopped) {
					activity.hideLoadDialog();
					activity.showLogListTab();
					return;
				}
			}
		} else if (1000 == pendingAction) {
			reloadSavedLogs();
		} else if (1001 == pendingAction) {
			activity.showLogListTab();
		} else if (12 == pendingAction) {
			reconnectCamera();
		} else if (1002 == pendingAction && Build.VERSION_CODES.S >= Build.VERSION.SDK_INT) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				public void run() {
					activity.showConnectGuide();
					activity.restoreLastTab();
				}
			}, 100L);
		}

		// Every non-returning path consumes the action, so it runs once.
		pendingAction = 0;
	}

	/**
	 * Only a move to the background marks the fragment as stopped and cancels a pending camera
	 * connection.
	 */
	public void onStop() {
		super.onStop();
		AppLog.debugIfLoggable(TAG, TAG + ".onStop");

		if (app.isBackground()) {
			wasStopped = true;
			if (trackClient != null) {
				trackClient.cancelConnect();
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter is created here, so refreshLogList and reloadSavedLogs must not run before
		// the view exists.
		setHasOptionsMenu(true);
		adapter = new GpsLogListFragment.GpsLogListAdapter(getContext(), 0);
		listView = (ListView) view.findViewById(R.id.gpslog_id_list_view);
		listView.setFadingEdgeLength(0);
		listView.setAdapter(adapter);
		listView.setScrollingCacheEnabled(false);
		rootView = view;
	}

	/**
	 * Cancels the running task, which also shows its result dialog, hides the progress dialog and
	 * dismisses any alert that is still showing.
	 */
	public void stopLogLoad() {
		AppLog.debugIfLoggable(TAG, TAG + ".finalizeGetLog");

		if (downloadTask != null) {
			downloadTask.cancelDownload();
		}

		hideLoadDialog();

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	private class GpsLogListAdapter extends ArrayAdapter {
		/**
		 * Holders keyed by adapter position, replaced each time getView builds a row.
		 */
		SparseArray holderMap = new SparseArray();
		private LayoutInflater inflater;

		public GpsLogListAdapter(Context context, int resourceId) {
			super(context, resourceId);
			inflater = (LayoutInflater) context.getSystemService("layout_inflater");

			if (AppLog.isDebugLoggable()) {
				AppLog.debug(TAG, "GpsLogListActivity#GeolocationAdapter");
			}
		}

		/**
		 * Inflates a new row on every call instead of reusing convertView. The old view is used
		 * only to stop its animation. Ticking goes through onItemCheckedChanged, and clicking the
		 * row toggles the same checkbox. On any exception, the view as it stands is returned.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			AppLog.debugIfLoggable(TAG, TAG + ".GpsLogListAdapter.getView position=" + position);

			try {
				ScheduleEntry entry = (ScheduleEntry) getItem(position);
				if (convertView != null && convertView.getTag() instanceof GpsLogListFragment.LogItemViewHolder) {
					GpsLogListFragment.LogItemViewHolder oldHolder = (GpsLogListFragment.LogItemViewHolder) convertView.getTag();
					if (oldHolder.animator != null) {
						oldHolder.animator.cancel();
					}
				}
				convertView = inflater.inflate(R.layout.gpstrack_log_list_item_check_icon, parent, false);
				GpsLogListFragment.LogItemViewHolder holder = new GpsLogListFragment.LogItemViewHolder();
				holder.position = position;
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.gpslog_id_list_item_check_box);
				holder.cameraIcon = (ImageView) convertView.findViewById(R.id.gpslog_id_list_item_camera_mark);
				holder.actionIcon = (ImageView) convertView.findViewById(R.id.gpslog_id_list_item_action_mark);
				holder.savedIcon = (ImageView) convertView.findViewById(R.id.gpslog_id_list_item_saved_mark);
				holder.statusText = (TextView) convertView.findViewById(R.id.gpslog_id_list_item_status_text);
				holder.dateText = (TextView) convertView.findViewById(R.id.gpslog_id_list_item_date_text);
				holder.detailText = (TextView) convertView.findViewById(R.id.gpslog_id_list_item_detail_text);
				holder.loggingIcon = (ImageView) convertView.findViewById(R.id.gpslog_id_logging_mark);
				convertView.setTag(holder);

				boolean checked = selectedPositions.contains(position);
				holder.position = position;
				holder.checkBox.setChecked(checked);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.cameraIcon.setVisibility(View.INVISIBLE);
				holder.actionIcon.setVisibility(View.INVISIBLE);
				holder.savedIcon.setVisibility(View.INVISIBLE);
				holder.loggingIcon.setVisibility(View.INVISIBLE);
				holder.statusText.setText(entry.getDisplayText());

				String startDisplay = entry.getStartDisplay();
				String endDisplay = entry.getEndDisplay();

				// Appends " -" so the start and end texts read as a range. It is skipped when the
				// start is empty.
				if (startDisplay != null && !startDisplay.isEmpty()) {
					startDisplay = startDisplay + " -";
				}

				holder.dateText.setText(startDisplay);
				holder.detailText.setText(endDisplay);
				holder.needsRefresh = false;
				convertView.setClickable(true);
				holderMap.put(position, holder);

				final GpsLogListFragment.LogItemViewHolder finalHolder = holder;
				final int finalPosition = position;

				holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
						if (AppLog.isDebugLoggable()) {
							AppLog.debug(TAG, "GpsLogListActivity#GeolocationAdapter.getView#OnCheckedChangeListener.onCheckedChanged");
						}
						onItemCheckedChanged(finalPosition, isChecked);
					}
				});

				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						finalHolder.checkBox.setChecked(!finalHolder.checkBox.isChecked());
					}
				});

				// Rows whose keys are in savedLogNames are disabled, in step with updateItemState
				// hiding their checkbox.
				if (savedLogNames.isEmpty()
						|| (!savedLogNames.contains(entry.getSecondaryKey())
								&& !savedLogNames.contains(entry.getPrimaryKey()))) {
					convertView.setEnabled(true);
				} else {
					convertView.setEnabled(false);
				}

				updateItemState(holder, entry);
				return convertView;
			} catch (OutOfMemoryError ex) {
				AppLog.errorWithCause(TAG, "OutOfMemoryError", ex);
				return convertView;
			} catch (Exception ex) {
				AppLog.errorWithCause(TAG, "Exception", ex);
				return convertView;
			}
		}
	}

	/**
	 * Orders newest first. A null entry or an unparsable date sorts before the other entry. Equal
	 * dates put the higher record number first; for example, numbers 5 and 3 give -1, so 5 comes
	 * first.
	 */
	class LogDateComparator implements Comparator {

		public int compareItems(ScheduleEntry entry1, ScheduleEntry entry2) {
			if (entry1 == null) {
				return -1;
			} else if (entry2 == null) {
				return 1;
			} else {
				Date date1 = parseLogDate(entry1);
				Date date2 = parseLogDate(entry2);

				if (date1 == null) {
					return -1;
				} else if (date2 == null) {
					return 1;
				} else if (date1.equals(date2)) {
					int order1 = entry1.getRecordNumber();
					int order2 = entry2.getRecordNumber();
					return order1 == order2 ? 0 : (order1 > order2 ? -1 : 1);
				} else {
					return date1.after(date2) ? -1 : 1;
				}
			}
		}

		@Override
		public int compare(Object obj1, Object obj2) {
			return compareItems((ScheduleEntry) obj1, (ScheduleEntry) obj2);
		}
	}

	/**
	 * Row views for one position, plus the animation started for that row so it can be cancelled
	 * when the row is rebuilt.
	 */
	static class LogItemViewHolder {
		int position = 0;
		CheckBox checkBox = null;
		ImageView cameraIcon = null;
		ImageView actionIcon = null;
		ImageView savedIcon = null;
		ImageView loggingIcon = null;
		TextView statusText = null;
		TextView dateText = null;
		TextView detailText = null;
		boolean needsRefresh = false;
		AnimatorSet animator = null;
	}

	/**
	 * Downloads the selected logs one by one on a background thread and records each in the
	 * activity database. It holds the fragment through a WeakReference. resultCode carries the
	 * outcome to onPostExecute and cancelDownload: -1 is the start value and is also used for HTTP
	 * errors, -2 is a storage error with its code in errorSlot, -3 is a failed item, and 0 is a
	 * cancel from the dialog.
	 */
	private static class LogFileDownloadTask extends RunnableAsyncTask {
		WeakReference activityRef;
		private File logDir;
		private int resultCode;
		private int errorSlot;

		private final int RESULT_NONE = -1;
		private final int RESULT_SLOT_ERROR = -2;
		private final int RESULT_FAILED = -3;
		private final int RESULT_SUCCESS = 0;

		private ActivityDatabaseAdapter logDatabase = null;
		private TrackLog gpsLogData = null;
		private TrackParser.GpsLogParseResult parsedLog = null;
		private boolean cancelled = false;
		/**
		 * Action 1 from the progress dialog sets resultCode to 0, so cancelDownload reloads the
		 * saved logs instead of showing an error.
		 */
		private ProgressDialogFragment.ProgressListener progressListener = new ProgressDialogFragment.ProgressListener() {
			public void onResult(int progress, int action) {
				AppLog.debugIfLoggable(TAG, TAG + ".ProgressDialogFragmentListener onAction tag=" + progress + " actionType=" + action);
				if (action == 1) {
					GpsLogListFragment activity = (GpsLogListFragment) activityRef.get();
					resultCode = 0;
					activity.loadDialog = null;
					cancelDownload();
				}
			}

			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {

			}
		};
		/**
		 * Number of logs stored in this run. It is added to the "num.UnidentifiedLog" preference
		 * when the run ends or is cancelled.
		 */
		private int unidentifiedCount = 0;

		/**
		 * Bridges the raw AsyncTask signatures to the typed methods below.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return doInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((Void) result);
		}

		/**
		 * For each selected entry, the run stops when the screen is off, the app is in the
		 * background, the task is cancelled, or the database already holds 1000 or more
		 * activities. It builds an ActivityInfo from the entry's times and offsets. It selects the
		 * slot when needed, downloads the GPS file when isActive() and the sensor file when
		 * isValid(), and stores the record. A failed item deletes its files and ends the run with
		 * -3.
		 */
		protected Void doInBackground(Void... args) {
			AppLog.debugIfLoggable(TAG, TAG + ".LogsFileDownloadTask.doInBackground");
			GpsLogListFragment activity = (GpsLogListFragment) activityRef.get();
			boolean downloadSuccess = false;

			try {
				List selectedItems = activity.getSelectedItems();

				Iterator iterator = selectedItems.iterator();

				int itemIndex = 0;
				while (iterator.hasNext()) {
					ScheduleEntry scheduleEntry = (ScheduleEntry) iterator.next();
					PowerManager powerManager = (PowerManager) activity.app.getSystemService(
							"power");

					if (!powerManager.isScreenOn() || activity.app.isBackground()) {
						cancel(true);
						return null;
					}

					if (isCancelled()) {
						if (AppLog.isDebugLoggable()) {
							AppLog.debug(TAG, TAG + ".LogsFileDownloadTask.doInBackground Cancelled!");
						}
						cancel(true);
						return null;
					}

					if (logDatabase != null && logDatabase.getActivityCount() >= 1000) {
						resultCode = 2131821133;
						cancel(true);
						return null;
					}

					itemIndex++;
					ActivityInfo activityInfo = new ActivityInfo();

					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
					String offsetString = scheduleEntry.getOffsets();
					String[] offsetParts = offsetString.split("/");
					String primaryOffset;
					String secondaryOffset;

					// Offsets come as "primary/secondary". With fewer than two parts, both default
					// to "00000".
					if (offsetParts.length < 2) {
						primaryOffset = "00000";
						secondaryOffset = "00000";
					} else {
						primaryOffset = offsetParts[0];
						secondaryOffset = offsetParts[1];
					}

					String primaryStart = scheduleEntry.getPrimaryStart();
					String primaryEnd = scheduleEntry.getPrimaryEnd();
					Date parsedStartDate;
					// The value from parseTimezoneOffset is added directly to the millisecond
					// time. The shifted time is then formatted again with the same pattern to give
					// the local start; the end uses the secondary offset in the same way.
					int primarySeconds = TrackUtils.parseTimezoneOffset(primaryOffset);
					parsedStartDate = dateFormat.parse(primaryStart);
					parsedStartDate.setTime(parsedStartDate.getTime() + primarySeconds);
					String primaryStartLocal = dateFormat.format(parsedStartDate);
					long secondarySeconds = TrackUtils.parseTimezoneOffset(secondaryOffset);
					Date parsedEndDate = dateFormat.parse(primaryEnd);
					parsedEndDate.setTime(parsedEndDate.getTime() + secondarySeconds);
					String primaryEndLocal = dateFormat.format(parsedEndDate);

					// Takes the two characters that end four characters before the end of the raw
					// record. For a 12-character record "ABCDEF07WXYZ" that is substring(6, 8) =
					// "07", which goes into the title as "07".
					String slotString = scheduleEntry.getRawRecord().substring(
							scheduleEntry.getRawRecord().length() - 6,
							scheduleEntry.getRawRecord().length() - 4);
					int slotNumber = Integer.parseInt(slotString);
					activityInfo.setTitle(activity.getResources().getString(
							R.string.gpslog_acc_start,
							String.format(Locale.US, "%02d", slotNumber)));
					// The local and raw start times go to the start fields. The local end goes to
					// setGpsLogPath and the raw end to setSnsLogPath; applyGpsTimeRange reads the
					// raw ones back.
					activityInfo.setStartDateLocal(primaryStartLocal);
					activityInfo.setStartDateTime(primaryStart);
					activityInfo.setGpsLogPath(primaryEndLocal);
					activityInfo.setSnsLogPath(primaryEnd);
					activityInfo.setActivityTitle(scheduleEntry.getOffsets());

					// In two-slot mode the camera is switched to the entry's slot before its files
					// are fetched. A non-200 answer counts as a failed item.
					if (activity.app.isDoubleSlotProc()) {
						downloadSuccess = selectPlayTargetSlot(scheduleEntry.getSourceId());
					} else {
						downloadSuccess = true;
					}

					if (downloadSuccess && scheduleEntry.isActive()) {
						downloadSuccess = downloadGpsLog(scheduleEntry, activityInfo);
					}

					if (downloadSuccess && scheduleEntry.isValid()) {
						downloadSuccess = downloadSnsLog(scheduleEntry, activityInfo);
					}

					// This branch takes entries that had only one of the two files, and failures.
					// The else branch takes entries that downloaded both files, which are the only
					// ones to get applyGpsTimeRange.
					if (!downloadSuccess || !scheduleEntry.isActive() || !scheduleEntry.isValid()) {
						if (downloadSuccess) {
							++unidentifiedCount;

							if (logDatabase != null && !logDatabase.activityExists(activityInfo)) {
								logDatabase.insertActivity(activityInfo);
							}

							activity.logsChanged = true;

							// pendingSlot is set only for a single selected item, so only then do
							// the dialog buttons open that activity.
							if (1 == selectedItems.size()) {
								activity.pendingSlot = activityInfo.getActivityType();
							}

							ProgressDialogFragment progressDialog = activity.loadDialog;
							if (progressDialog != null) {
								// Progress in percent of items done. For example, the second of
								// three items gives 100*2/3 = 66.
								progressDialog.setProgress(100 * itemIndex / selectedItems.size());
							}
						} else {
							// A failure removes both files that may have been written for this
							// entry, so no half-downloaded pair stays in the log folder.
							String gpsFilePath = logDir + "/" + scheduleEntry.getPrimaryKey()
							+ scheduleEntry.getPrimaryExtension();
							File gpsFile = new File(gpsFilePath);

							if (gpsFile.exists()) {
								gpsFile.delete();
							}

							String snsFilePath = logDir + "/" + scheduleEntry.getSecondaryKey()
							+ scheduleEntry.getSecondaryExtension();
							File snsFile = new File(snsFilePath);

							if (snsFile.exists()) {
								snsFile.delete();
							}

							resultCode = -3;
							return null;
						}
					} else {
						applyGpsTimeRange(activityInfo);
						downloadSuccess = true;
						// The parsed data is reset so the next entry cannot reuse it in
						// applyGpsTimeRange.
						parsedLog = null;
						gpsLogData = null;
						unidentifiedCount++;

						if (logDatabase != null && !logDatabase.activityExists(activityInfo)) {
							logDatabase.insertActivity(activityInfo);
						}

						activity.logsChanged = true;

						if (1 == selectedItems.size()) {
							activity.pendingSlot = activityInfo.getActivityType();
						}

						ProgressDialogFragment progressDialog = activity.loadDialog;
						if (progressDialog != null) {
							progressDialog.setProgress(100 * itemIndex / selectedItems.size());
						}
					}
				}
				return null;
			} catch (RuntimeException ex) {
				throw ex;
			} catch (Exception ex) {
				AppLog.error(TAG, "ログデータ取得　例外発生");
				cancel(true);
			}
			return null;
		}

		/**
		 * A cancelled task goes to cancelDownload. Otherwise it hides the dialog, lets the screen
		 * turn off, closes the database and shows either the failure message for -3 or the
		 * all-accepted dialog, whose buttons decide what follows.
		 */
		protected void onPostExecute(Void args) {
			AppLog.debugIfLoggable(TAG, TAG + ".LogsFileDownloadTask.onPostExecute");
			super.onPostExecute(args);
			GpsLogListFragment fragment = (GpsLogListFragment) activityRef.get();
			if (isCancelled()) {
				onCancelled();
				return;
			}

			fragment.hideLoadDialog();
			fragment.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			if (logDatabase != null) {
				logDatabase.close();
			}

			// Both branches choose the same message.
			if (resultCode == -3) {
				if (fragment.getSelectedItems().size() > 1) {
					resultCode = R.string.passtrack_err_msg;
				} else {
					resultCode = R.string.passtrack_err_msg;
				}
				fragment.showMessageDialog(resultCode);
			} else {
				AppSettings appSettings = fragment.app.getPreferences();
				int unidentifiedlog = appSettings.getInt("num.UnidentifiedLog");

				// -1 from getInt is treated as "never stored" and counted as 0.
				if (unidentifiedlog == -1) {
					unidentifiedlog = 0;
				}

				appSettings.putInt("num.UnidentifiedLog", unidentifiedlog + unidentifiedCount);
				fragment.showMessageDialog(R.string.gpslog_msg_allaccept_error_api29);
			}

			fragment.downloadTask = null;
		}

		/**
		 * Creates the GPSLog folder under the app files directory when it is missing, and opens
		 * the database for the whole run. It also shows the progress dialog with a maximum of 100
		 * unless one is already referenced.
		 */
		public LogFileDownloadTask(GpsLogListFragment fragment) {
			activityRef = new WeakReference(fragment);
			GpsLogListFragment fragmentInstance = (GpsLogListFragment) activityRef.get();
			File filesDir = fragmentInstance.getContext().getFilesDir();
			logDir = new File(filesDir, "/GPSLog");

			if (!logDir.exists()) {
				AppLog.debugIfLoggable(TAG, TAG + ".LogsFileDownloadTask /GPSLogフォルダなし");
				logDir.mkdirs();
			}

			logDatabase = new ActivityDatabaseAdapter(fragmentInstance.getContext()).open();
			resultCode = -1;
			if (fragmentInstance.loadDialog == null) {
				fragmentInstance.showLoadDialog(100, progressListener);
			}
		}


		/**
		 * Needs both the parsed GPS result and the sensor data from the same entry. The GPS start
		 * and end are shifted by the sensor duration, and the activity range is only widened: the
		 * start moves earlier or the end moves later, never inward. A zero or null duration, a
		 * missing time or missing offsets leave the activity unchanged.
		 */
		private void applyGpsTimeRange(ActivityInfo activityInfo) {
			if (parsedLog != null && gpsLogData != null) {
				Long durationMs = gpsLogData.getDuration();
				if (durationMs == null || 0L == durationMs) {
					return;
				}

				if (parsedLog.startTime != null && parsedLog.endTime != null) {
					try {
						Date newStartTime = new Date(parsedLog.startTime.getTime() + durationMs.longValue());
						Date newEndTime = new Date(parsedLog.endTime.getTime() + durationMs.longValue());
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
						// In doInBackground, startDateTime was given the raw primary start and
						// snsLogPath the raw primary end, so these two hold the range being
						// compared.
						String activityStartStr = activityInfo.getStartDateTime();
						String activityEndStr = activityInfo.getSnsLogPath();
						Date activityStart = dateFormat.parse(activityStartStr);
						Date activityEnd = dateFormat.parse(activityEndStr);
						String offsetString = parsedLog.offsets;

						if (offsetString == null) {
							return;
						}

						String primaryOffset;
						String secondaryOffset;
						String[] offsetParts = offsetString.split("/");

						if (2 <= offsetParts.length) {
							primaryOffset = offsetParts[0];
							secondaryOffset = offsetParts[1];
						} else {
							primaryOffset = "00000";
							secondaryOffset = "00000";
						}

						// The stored start is replaced only when the shifted GPS start is earlier.
						// Its local form adds the primary offset, as doInBackground does.
						if (newStartTime.getTime() < activityStart.getTime()) {
							long offsetSeconds = TrackUtils.parseTimezoneOffset(primaryOffset);
							String startDateTime = dateFormat.format(new Date(newStartTime.getTime() + offsetSeconds));
							activityInfo.setStartDateLocal(startDateTime);
							activityInfo.setStartDateTime(dateFormat.format(newStartTime));
						}

						if (newEndTime.getTime() > activityEnd.getTime()) {
							long offsetSeconds = TrackUtils.parseTimezoneOffset(secondaryOffset);
							String endDateTime = dateFormat.format(new Date(newEndTime.getTime() + offsetSeconds));
							activityInfo.setGpsLogPath(endDateTime);
							activityInfo.setSnsLogPath(dateFormat.format(newEndTime));
						}
					} catch (ParseException exception) {
						exception.printStackTrace();
					}
				}
			}
		}

		/**
		 * Fetches the primary file from the camera URL, built from the primary code, the record
		 * prefix and the extension. It saves the file as primary key plus extension in the log
		 * folder, then parses it into the speed, distance and altitude fields. It returns false
		 * with resultCode -1 for HTTP or I/O errors, -3 for empty data, and -2 with cancel for a
		 * storage error. Each call writes a line to the communication log.
		 */
		private boolean downloadGpsLog(ScheduleEntry scheduleEntry, ActivityInfo activityInfo) {
			AppLog.debugIfLoggable(TAG, TAG + ".LogsFileDownloadTask.downloadGpsLogData");
			GpsLogListFragment activity = (GpsLogListFragment) activityRef.get();
			String transactionLog = "";
			InputStream inputStream = null;
			HttpURLConnection connection = null;

			try {
				String downloadUrl = HttpClient.cameraUrl() + scheduleEntry.getPrimaryCode()
				+ "/" + scheduleEntry.getRecordPrefix() + scheduleEntry.getPrimaryExtension();
				URL url = new URL(downloadUrl);
				connection = (HttpURLConnection) url.openConnection();

				connection.setRequestMethod("GET");
				connection.connect();

				int responseCode = connection.getResponseCode();
				if (200 != responseCode) {
					AppLog.error(TAG, "ログデータ取得　HTTP通信レスポンスエラー");
					resultCode = -1;
					transactionLog = transactionLog + describeConnection(connection);
					return false;
				} else {
					transactionLog = transactionLog + describeConnection(connection);

					inputStream = connection.getInputStream();
					byte[] logData = Utilities.readAllBytes(inputStream);
					if (logData == null) {
						resultCode = -3;
						return false;
					} else {
						StatFs statfs = new StatFs(logDir.getAbsolutePath());
						// Space is checked in whole file-system blocks. For example, 5000 bytes
						// with 4096-byte blocks rounds up to 2 blocks, so 8192 bytes are checked.
						long blockCount = (long) Math.ceil((double) logData.length / statfs.getBlockSizeLong());
						long blocksBytes = blockCount * statfs.getBlockSizeLong();
						boolean useDefaultVolume = activity.app.getPreferences().getBoolean("settings.imgTransUseSd");
						int storageError = Utilities.checkStorageSpace(blocksBytes, activity.getContext(), useDefaultVolume);

						if (0 == storageError) {
							ByteArrayOutputStream buffer = new ByteArrayOutputStream();
							FileOutputStream fileOutput = new FileOutputStream(logDir + "/" + scheduleEntry.getPrimaryKey()
									+ scheduleEntry.getPrimaryExtension());
							buffer.write(logData);
							buffer.writeTo(fileOutput);
							fileOutput.close();

							parsedLog = TrackParser.parseText(new String(logData), null);

							activityInfo.setGpsLogFilePath(
									logDir.getAbsolutePath() + "/" + scheduleEntry.getPrimaryKey()
									+ scheduleEntry.getPrimaryExtension());
							activityInfo.setAvgSpeed(parsedLog.avgSpeed);
							activityInfo.setMovingDistance(parsedLog.distance);
							activityInfo.setMaxAltitude(parsedLog.maxAltitude);
							activityInfo.setMaxSpeed(parsedLog.maxSpeed);
							activityInfo.setAvgVerticalSpeed(parsedLog.avgVerticalSpeed);
							Analytics analytics = Analytics.getInstance(activity.getContext());
							analytics.logEvent(12);
							return true;
						} else {
							errorSlot = storageError;
							resultCode = -2;
							cancel(true);
							return false;
						}
					}
				}
			} catch (IOException ex) {
				AppLog.error(TAG, "ログデータ取得　HTTP通信レスポンス 例外エラー");
				ex.printStackTrace();
				resultCode = -1;
				transactionLog = transactionLog + describeConnection(connection);
				transactionLog = transactionLog + "Exception:IOException";
				transactionLog = transactionLog + "\n";
				return false;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}

				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception ex1) {
					}
				}

				CommunicationLog commLog = CommunicationLog.getInstance(activity.app);
				commLog.log(100, transactionLog);
			}
		}


		/**
		 * Same steps as downloadGpsLog for the secondary file, saved as secondary key plus
		 * extension. TrackLog reads the content, and its values are copied into the ActivityInfo;
		 * gpsLogData is kept for applyGpsTimeRange.
		 */
		private boolean downloadSnsLog(ScheduleEntry scheduleEntry, ActivityInfo activityInfo) {
			AppLog.debugIfLoggable(TAG, TAG + ".LogsFileDownloadTask.downloadSnsLogData");
			GpsLogListFragment activity = (GpsLogListFragment) activityRef.get();
			String communicationLog = "";
			InputStream inputStream = null;
			HttpURLConnection connection = null;

			try {
				String downloadUrl = HttpClient.cameraUrl() + scheduleEntry.getSecondaryCode()
				+ "/" + scheduleEntry.getRecordPrefix() + scheduleEntry.getSecondaryExtension();
				URL url = new URL(downloadUrl);
				connection = (HttpURLConnection) url.openConnection();

				connection.setRequestMethod("GET");
				connection.connect();

				int responseCode = connection.getResponseCode();
				if (200 == responseCode) {
					communicationLog = communicationLog + describeConnection(connection);

					inputStream = connection.getInputStream();
					byte[] logData = Utilities.readAllBytes(inputStream);
					if (logData == null) {
						resultCode = -3;
						return false;
					} else {
						StatFs statfs = new StatFs(logDir.getAbsolutePath());
						long blockCount = (long) Math.ceil((double) logData.length / statfs.getBlockSizeLong());
						long blocksBytes = blockCount * statfs.getBlockSizeLong();
						boolean useDefaultVolume = activity.app.getPreferences().getBoolean("settings.imgTransUseSd");
						int storageError = Utilities.checkStorageSpace(blocksBytes, activity.getContext(), useDefaultVolume);

						if (0 != storageError) {
							errorSlot = storageError;
							resultCode = -2;
							cancel(true);
							return false;
						}

						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						FileOutputStream fileOutput = new FileOutputStream(
								logDir + "/" + scheduleEntry.getSecondaryKey() + scheduleEntry.getSecondaryExtension());
						buffer.write(logData);
						buffer.writeTo(fileOutput);
						fileOutput.close();

						gpsLogData = new TrackLog(new String(logData));
						activityInfo.setSnsLogFilePath(
								logDir.getAbsolutePath() + "/" + scheduleEntry.getSecondaryKey()
								+ scheduleEntry.getSecondaryExtension());
						activityInfo.setMinAltitude(gpsLogData.getSpeedMax());
						activityInfo.setAvgPressure(gpsLogData.getCountAvg());
						activityInfo.setMaxTemperature(gpsLogData.getClimbMin());
						activityInfo.setMaxAltitude(gpsLogData.getSpeedMin());
						activityInfo.setMinPressure(gpsLogData.getCountMax());
						activityInfo.setMaxPressure(gpsLogData.getCountMin());
						activityInfo.setMinTemperature(gpsLogData.getClimbMax());
						activityInfo.setAvgAltitude(gpsLogData.getSpeedAvg());
						activityInfo.setAvgTemperature(gpsLogData.getClimbAvg());
						activityInfo.setTotalPlusElevation(gpsLogData.getAscent());
						activityInfo.setMaxVerticalSpeed(gpsLogData.getMaxSpeed());
						activityInfo.setTotalMinusElevation(gpsLogData.getDescent());
						activityInfo.setTotalDistance(gpsLogData.getDescent());

						Analytics analytics = Analytics.getInstance(activity.getContext());
						analytics.logEvent(13);
						return true;
					}
				} else {
					AppLog.error(TAG, "ログデータ取得　HTTP通信レスポンスエラー");
					resultCode = -1;
					communicationLog = communicationLog + describeConnection(connection);
					return false;
				}
			} catch (IOException ex) {
				AppLog.error(TAG, "ログデータ取得　HTTP通信レスポンス 例外エラー");
				ex.printStackTrace();
				resultCode = -1;
				communicationLog = communicationLog + describeConnection(connection);
				return false;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}

				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception ex) {
					}
				}

				CommunicationLog commLog = CommunicationLog.getInstance(activity.app);
				commLog.log(100, communicationLog);
			}
		}


		/**
		 * Builds a text only when CommunicationLog.hasLogonFile() is true. The text holds the URL
		 * path, the status code, the first value of each header and the content length. An
		 * IOException returns whatever was built so far.
		 */
		private String describeConnection(HttpURLConnection connection) {
			String logMessage = "";

			if (connection != null) {
				try {
					if (CommunicationLog.hasLogonFile()) {
						String urlPath = connection.getURL().getPath();
						logMessage = logMessage + urlPath;
						logMessage = logMessage + "\n";

						int responseCode = connection.getResponseCode();
						logMessage = logMessage + "HTTP Status=" + responseCode;
						logMessage = logMessage + "\n";

						Map headerFields = connection.getHeaderFields();
						List headerList = new ArrayList(headerFields.entrySet());

						for (int i = 0; i < headerList.size(); i++) {
							String headerName = (String) ((Map.Entry) headerList.get(i)).getKey();
							List headerValues = (List) ((Map.Entry) headerList.get(i)).getValue();

							if (headerValues != null && headerValues.size() > 0) {
								logMessage = logMessage + "Header: " + headerName + "=" + (String) headerValues.get(0);
								logMessage = logMessage + "\n";
							}
						}

						long contentLength = connection.getContentLength();
						logMessage = logMessage + "Content-Length=" + contentLength;
						logMessage = logMessage + "\n";
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			return logMessage;
		}

		/**
		 * Asks the camera to use the given slot through set_playtargetslot.cgi. It returns true
		 * only for HTTP 200, and logs the exchange in every case.
		 */
		private boolean selectPlayTargetSlot(int targetSlot) {
			String communicationLog = "";
			HttpURLConnection connection = null;
			boolean success = false;

			try {
				String cgiPath = String.format(Locale.US, "/set_playtargetslot.cgi?targetslot=%d", targetSlot);
				String requestUrl = HttpClient.cameraUrl() + cgiPath;
				URL url = new URL(requestUrl);
				connection = (HttpURLConnection) url.openConnection();

				connection.setRequestMethod("GET");
				connection.connect();

				int responseCode = connection.getResponseCode();
				if (200 == responseCode) {
					success = true;
				}

				communicationLog = communicationLog + describeConnection(connection);
			} catch (IOException ex) {
				communicationLog = communicationLog + describeConnection(connection);
				communicationLog = communicationLog + "Exception:IOException";
				communicationLog = communicationLog + "\n";
			} finally {
				if (connection != null) {
					connection.disconnect();
				}

				GpsLogListFragment fragment = (GpsLogListFragment) activityRef.get();
				CommunicationLog commLog = CommunicationLog.getInstance(fragment.app);
				commLog.log(100, communicationLog);
			}

			return success;
		}

		/**
		 * May be reached from the dialog's cancel button, from onCancelled and from stopLogLoad.
		 * cancel(true) runs every time, while the cancelled flag lets the rest run only once. That
		 * part closes the database, hides the dialog, clears the keep-screen-on flag, adds the
		 * stored count to the preference and shows a result.
		 */
		public void cancelDownload() {
			AppLog.debugIfLoggable(TAG, TAG + ".LogsFileDownloadTask.cancel");
			GpsLogListFragment activity = (GpsLogListFragment) activityRef.get();
			cancel(true);

			if (cancelled) {
				return;
			}

			cancelled = true;
			if (logDatabase != null) {
				logDatabase.close();
			}
			if (activity.getActivity() == null) {
				activity.hideLoadDialog();
			}
			activity.hideLoadDialog();
			activity.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			AppSettings appSettings = activity.app.getPreferences();
			int unidentifiedCount = appSettings.getInt("num.UnidentifiedLog");

			if (unidentifiedCount == -1) {
				unidentifiedCount = 0;
			}
			appSettings.putInt("num.UnidentifiedLog", unidentifiedCount + this.unidentifiedCount);

			// resultCode -1, its start value, or a missing log folder leads to the failure
			// message. Otherwise the known codes select the message, the storage error dialog, or
			// a reload after a user cancel.
			if (logDir.exists() && resultCode != -1) {
				if (resultCode == 2131821133) {
					activity.showMessageDialog(resultCode);
				} else if (resultCode == -2) {
					Utilities.showMessageDialog(activity.getContext(), errorSlot);
				} else if (resultCode == 0) {
					activity.reloadSavedLogs();
				}
			} else {
				if (activity.getSelectedItems().size() > 1) {
					resultCode = R.string.passtrack_err_msg;
				} else {
					resultCode = R.string.passtrack_err_msg;
				}
				activity.showMessageDialog(resultCode);
			}

			activity.downloadTask = null;
		}

		@Override
		protected void onCancelled() {
			AppLog.debugIfLoggable(TAG, TAG + ".LogsFileDownloadTask.onCancelled");
			cancelDownload();
		}

		/**
		 * Keeps the screen on for the whole run. onPostExecute or cancelDownload clears the flag.
		 */
		@Override
		protected void onPreExecute() {
			AppLog.debugIfLoggable(TAG, TAG + ".LogsFileDownloadTask.onPreExecute");
			super.onPreExecute();
			GpsLogListFragment fragment = (GpsLogListFragment) activityRef.get();
			cancelled = false;
			Utilities.checkDirectory(logDir.getAbsolutePath());
			fragment.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Handles each result code of a camera connection started by reconnectCamera, using the
	 * fragment held in owner.
	 */
	private static class CameraConnectCallback implements CameraConnectHelper.ConnectCallback {

		final GpsLogListFragment owner;

		CameraConnectCallback(GpsLogListFragment fragment) {
			owner = fragment;
		}

		/**
		 * The message includes the paired camera SSID from preferences. Confirming opens the
		 * system Wi-Fi settings.
		 */
		private void showPairingDialog() {
			owner.activity.showMessageDialog(
					owner.getResources().getString(
							R.string.wlan_manual_connect_dialog_original_comment,
							owner.app.getPreferences().getString("str.PairingCameraSsid")),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							owner.connectWifiApi29();
						}
					});
		}

		/**
		 * The pairing dialog is shown only after the loading dialog has been hidden.
		 */
		@Override
		public void onManualConnect() {
			owner.activity.hideLoadDialogThen(new Runnable() {
				@Override
				public void run() {
					showPairingDialog();
				}
			});
		}

		@Override
		public void onComplete(int result, byte[] extra) {
			// Success continues with the camera and media checks after 500 ms.
			if (result == 0) {
				AppLog.debugIfLoggable(TAG, TAG + ".connectCamera 接続成功");
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						owner.checkCameraAndStart();
					}
				}, 500L);
			} else if (-5 == result) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						owner.activity.hideLoadDialog();
						owner.wifiRetryCount = 0;
						owner.activity.showChoiceDialog(
								R.string.wlan_connect_camera_canceled_msg,
								R.string.menu_take_photo,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										owner.connectWifiApi29();
									}
								});
					}
				}, 500L);
			} else if (-2 == result) {
				AppLog.debugIfLoggable(TAG, TAG + ".connectCamera カメラを覚えていない");
				owner.showCameraNotFound();
			} else if (-3 == result) {
				owner.activity.hideLoadDialog();
				Utilities.showConfirmDialog(owner.activity, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						owner.activity.restoreLastTab();
					}
				});
			} else if (-4 == result) {
				owner.activity.hideLoadDialog();
				owner.pendingAction = 1002;
				if (Build.VERSION_CODES.S < Build.VERSION.SDK_INT) {
					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							owner.activity.showConnectGuide();
							owner.activity.restoreLastTab();
						}
					}, 100L);
				}
			} else {
				// Every other result shows the error dialog after 500 ms.
				AppLog.debugIfLoggable(TAG, TAG + ".connectCamera 接続失敗");
				owner.showDelayedErrorDialog(true);
			}
		}
	}
}
