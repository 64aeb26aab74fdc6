/*
 * Lists the JPEG, ORF and movie files in each folder under /DCIM on the camera card as a thumbnail
 * grid, lets the user tick them, shows one full size in a pager, and downloads the ticked ones
 * into the gallery or into the app's files for sharing. Loading is a chain of camera requests:
 * play mode, then optionally card 1 and its reserved names, then the /DCIM folders, then each
 * folder in turn. Each step continues from the previous reply on the UI thread. Thumbnails are
 * requested one cell at a time from queueList through handler messages and ThumbnailListener, with
 * isLoaded marking a request in flight. items, transItems and reservedNames are shared by these
 * callbacks and by the selection and import paths.
 */
package com.caldaro.oishare.trans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.caldaro.oishare.BaseActivity;
import com.caldaro.oishare.CompletionCallback;
import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.ImageFile;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.view.ScaleImageView;

import app.polling.KeepAlivePoller;
import app.util.AppLog;
import app.util.BubbleImageCache;
import app.util.MediaStoreFile;
import app.util.Utilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Image transfer screen: lists the images on the camera card as thumbnails, shows one full size
 * with swipe and pinch zoom, imports the selected images to the gallery and shares them.
 *
 * Camera requests (host rewritten by HttpClient): switch_cammode?mode=play, get_imglist?DIR=
 * (text, first line a header, then "dir,name,size,attribute,date,time" rows; attribute bit 0x10
 * marks a folder), get_thumbnail?DIR= (JPEG with the X-* headers ThumbnailListener reads),
 * get_resizeimg?DIR=&size= / get_screennail?DIR= (display image), the file path itself (full
 * file), get_rsvimglist (reserved images), set_playtargetslot?targetslot=.
 */
public class ImageTransListActivity extends BaseActivity {

	static final String TAG = ImageTransListActivity.class.getSimpleName();

	/**
	 * Message code that the main-thread handler maps to loadNextThumbnail; getView posts it when a
	 * cell has no cached thumbnail and no request is out.
	 */
	static final int MSG_NEXT_THUMBNAIL = 10;
	/**
	 * Long side in pixels asked of get_resizeimg for the full view, and the bound
	 * decodeResizedBitmap compares against when picking a sample size.
	 */
	private static final int RESIZE_SIZE = 2048;
	/**
	 * Computed in long arithmetic: 4 * 1024 * 1024 * 1024 in int would overflow to 0, whereas here
	 * it is 4294967296 bytes.
	 */
	private static final long SIZE_4GB = 4L * 1024 * 1024 * 1024;

	/** One file on the camera card. */
	static class ImageItem {
		/**
		 * Position in items after showList has ordered the list, and the key for thumbnailCache,
		 * so it must match the item's grid and pager position.
		 */
		int index;
		/** Full path on the camera, e.g. "/DCIM/100CAMER/P1010001.JPG". */
		String path;
		/**
		 * Columns 4 and 5 joined by a space when the row has at least six fields, otherwise the
		 * bare file name.
		 */
		String date;
		/**
		 * Bytes from column 2; stays 0 when the column is missing or not a number, so such a movie
		 * is never over 4 GB.
		 */
		long size;
		boolean isMovie;
		boolean isRaw;
		/**
		 * Kept in step with membership in transItems by toggleItem, selectAll, showList and
		 * finishImport.
		 */
		boolean checked;
		boolean selectable;
		/** Already imported (shows the saved mark). */
		boolean isImported;
		boolean hasGps;
		/** The camera can stream the movie. */
		boolean canStream;
		/** Movie of 4 GB or more; it cannot be selected. */
		boolean isOver4Gb;
		/** A thumbnail reply with headers has arrived. */
		boolean hasThumbInfo;
		int orientation;
		/** Movie length in seconds. */
		int movieSec;
		/** Movie size parsed from X-Movie-Size. */
		int movieSize;
		/** X-Movie-Size text. */
		String movieSizeText;
	}

	/** Views of one grid cell. */
	static class ImageItemHolder {
		/**
		 * Item the cell currently shows; updateSelection compares it so a recycled cell now
		 * showing another item is not redrawn.
		 */
		ImageItem item;
		ImageView thumbImage;
		ImageView checkView;
		View savedView;
		View gpsView;
		View over4GbView;
		TextView dateView;
		TextView infoView;
	}

	/**
	 * Cells still waiting for a thumbnail; getView appends without duplicates and
	 * loadNextThumbnail reads the head without removing it.
	 */
	final List<ImageItemHolder> queueList = new ArrayList<>();
	/**
	 * Ticked items in the order they were ticked; import and share read it, and its size drives
	 * the buttons and the title count.
	 */
	final List<ImageItem> transItems = new ArrayList<>();
	/**
	 * Thumbnails in memory keyed by ImageItem.index; the grid, the pager pages and the full view
	 * all read from it.
	 */
	final BubbleImageCache thumbnailCache = new BubbleImageCache();
	Handler handler;
	/**
	 * True once loadNextThumbnail has started a thumbnail request; while set, loadNextThumbnail
	 * returns at once and getView posts no message.
	 */
	boolean isLoaded = false;
	/** Consecutive thumbnail failures. */
	int thumbRetryCount = 0;
	/** Measured thumbnail width. */
	int thumbWidth = 0;
	/** Measured thumbnail height. */
	int thumbHeight = 0;
	boolean warnedNotSelected = false;
	boolean hasPendingMovie = false;
	boolean hasOtherFormat = false;
	/** Folder being opened while the list loads; null once the list is shown. */
	String loadingDir = null;
	boolean dialogShowing = false;
	/**
	 * False while the share dialog is open, which keeps the import and share buttons disabled
	 * through updateSelectionCount.
	 */
	boolean canContinue = true;
	/**
	 * Set by setFullImage: true only when the request is a resized JPEG, false for screennails and
	 * original files.
	 */
	boolean canFallbackResize = false;
	/**
	 * When true setFullImage asks for the original file instead of a resized one; loadFullImage
	 * and resetDownloadState clear it.
	 */
	boolean skipResize = false;

	/**
	 * All listed files in display order; both adapters count and index it, so they must be
	 * notified after it changes.
	 */
	private final List<ImageItem> items = new ArrayList<>();
	/**
	 * Bare file names (no folder) from get_rsvimglist; createItem pre-ticks items whose name is in
	 * it.
	 */
	private final Set<String> reservedNames = new HashSet<>();
	/**
	 * One worker thread, so CacheLoadTask jobs run one after another in the order queued;
	 * onDestroy shuts it down.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private GridView gridView;
	private ImageTransViewPager pager;
	private ProgressBar progressBar;
	private TextView statusText;
	/** Shooting data (Exif) of the picture shown full screen. */
	private TextView exifText;
	private Button importButton;
	private Button shareButton;
	private ItemAdapter gridAdapter;
	private FullPagerAdapter pagerAdapter;
	/**
	 * Set through setPendingRefresh; closeFullImage then runs updatePageView once.
	 */
	private boolean pendingRefresh = false;
	/**
	 * True from the start of a full-image download or an import until resetDownloadState; blocks
	 * openFullImage and disables the buttons.
	 */
	private boolean downloading = false;
	/**
	 * Set when the intent extra keyResv is "resvSave"; the list then pre-ticks the camera's
	 * reserved pictures and clears them after import.
	 */
	private boolean reservedMode = false;
	/** Reserved pictures on a dual-slot camera: the card the list shows (1, then 2), 0 otherwise. */
	private int playSlot = 0;
	/** The card the camera played from when the list opened; it goes back to it when the list closes. */
	private int startSlot = 0;
	/** Card 2's list follows card 1's (imported, or with none reserved): its reserved pictures are imported as it shows. */
	private boolean importOnShow = false;
	/**
	 * Pager position currently shown full size; replies for any other position are dropped by
	 * showFullThumbnail and showExifInfo.
	 */
	private int fullIndex = -1;
	/** Renews the camera's session timeout while the list is open (private play-only mode). */
	private KeepAlivePoller keepAlive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_trans_list);

		reservedMode = "resvSave".equals(getIntent().getStringExtra("keyResv"));

		// Bound to the main looper so loadNextThumbnail and the views it touches run on the UI
		// thread whatever thread sends the message.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_NEXT_THUMBNAIL) {
					loadNextThumbnail();
				}
			}
		};

		gridView = findViewById(R.id.trans_grid);
		pager = findViewById(R.id.trans_pager);
		progressBar = findViewById(R.id.trans_progress);
		statusText = findViewById(R.id.trans_status);
		exifText = findViewById(R.id.trans_exif);
		importButton = findViewById(R.id.trans_import);
		shareButton = findViewById(R.id.trans_share);
		Button selectAllButton = findViewById(R.id.trans_select_all);

		gridAdapter = new ItemAdapter();
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cell's holder comes from the view tag set in getView, so the check mark of
				// that exact cell is redrawn.
				toggleItem(items.get(position), (ImageItemHolder) view.getTag());
			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so no click toggles the item as well.
				openFullImage(position);
				return true;
			}
		});

		pagerAdapter = new FullPagerAdapter();
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Page changes while the pager is hidden load nothing; openFullImage makes it
				// visible before setCurrentItem so that jump loads here.
				if (pager.getVisibility() == View.VISIBLE) {
					loadFullImage(position);
				}
			}
		});

		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startImport(false);
			}
		});
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmShare();
			}
		});
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAll();
			}
		});

		// transItems is empty at this point, so both buttons start disabled and the title has no
		// count.
		updateSelectionCount();
		// Starts the request chain that fills the list; the keep-alive renews the session for as
		// long as the activity lives.
		startPlayMode();
		keepAlive = new KeepAlivePoller(getApp());
		keepAlive.startPolling();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// As Home does after reading both cards: the camera goes back to the card it played from.
		if (isFinishing() && startSlot > 0) {
			setTargetSlot(startSlot, null);
		}
	}

	@Override
	protected void onDestroy() {
		keepAlive.stopPolling();
		// Drops a pending MSG_NEXT_THUMBNAIL so no thumbnail request starts after destruction.
		handler.removeCallbacksAndMessages(null);
		// Interrupts a running CacheLoadTask and discards queued ones.
		executor.shutdownNow();
		super.onDestroy();
	}

	protected void releaseResources() {
		queueList.clear();
	}

	@Override
	public void onBackPressed() {
		// Back first leaves the full view; only from the grid does it finish with RESULT_OK.
		if (pager.getVisibility() == View.VISIBLE) {
			closeFullImage();
			return;
		}
		setResult(Activity.RESULT_OK);
		super.onBackPressed();
	}

	/** The application object, which holds the preferences the helpers read. */
	OIShareApplication getSettingsStore() {
		return getApp();
	}

	private void showToast(int resId) {
		Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
	}

	private void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	private HttpClient getClient() {
		return getApp().getHttpClient();
	}

	// ---------------------------------------------------------------- list

	private void startPlayMode() {
		setLoading(true, getString(R.string.trans_message_loading));
		// Any reply, whatever its status, moves on to the next step; the step is posted to the UI
		// thread because it touches views and shared lists.
		getClient().get(HttpClient.cameraUrl() + "/switch_cammode.cgi?mode=play", new HttpClient.HttpClientListener() {
			@Override
			public void onReceive(int statusCode, Map<String, String> headers, byte[] body) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Reserved mode on a dual-slot camera first switches to card 1; otherwise
						// reserved mode reads the reservation list, and normal mode goes straight
						// to the folders.
						if (reservedMode && getApp().isDualSlot()) {
							playFirstCard();
						} else if (reservedMode) {
							loadReservedList();
						} else {
							loadFolders();
						}
					}
				});
			}

			@Override
			public void onError(int statusCode, Throwable throwable, int errorCode) {
				showListError();
			}
		});
	}

	/**
	 * Reserved pictures on a dual-slot camera, read as Home counts them: the card the camera plays
	 * from is kept, and card 1 is listed first (card 2 follows, see clearReserved).
	 */
	private void playFirstCard() {
		getClient().get(HttpClient.cameraUrl() + "/get_playtargetslot.cgi", new HttpClient.HttpClientListener() {
			@Override
			public void onReceive(int statusCode, Map<String, String> headers, byte[] body) {
				String text = body == null ? "" : new String(body, StandardCharsets.UTF_8);
				int start = text.indexOf("<targetslot>");
				int end = text.indexOf("</targetslot>");
				// Takes the text between the tags, 12 characters being the length of
				// "<targetslot>": "<targetslot>2</targetslot>" gives 2. Missing tags give 0, and
				// onPause then switches nothing back.
				startSlot = start >= 0 && end > start ? Integer.parseInt(text.substring(start + 12, end)) : 0;
				// Set before the slot request so that loadReservedList, reached from its callback,
				// treats this as card 1.
				playSlot = 1;
				// setTargetSlot calls back on error too, so the reserved list is read even if the
				// switch failed.
				setTargetSlot(1, new CompletionCallback() {
					@Override
					public void onComplete(int statusCode, byte[] body) {
						loadReservedList();
					}
				});
			}

			@Override
			public void onError(int statusCode, Throwable throwable, int errorCode) {
				showListError();
			}
		});
	}

	private void loadReservedList() {
		getClient().get(HttpClient.cameraUrl() + "/get_rsvimglist.cgi", new HttpClient.HttpClientListener() {
			@Override
			public void onReceive(int statusCode, Map<String, String> headers, byte[] body) {
				if (body != null) {
					// Reservation rows have no header line; column 1 is the bare file name.
					for (String[] row : parseRows(new String(body, StandardCharsets.UTF_8), false)) {
						reservedNames.add(row[1]);
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// With nothing reserved on card 1 the list of card 1 is never shown; on
						// card 2 an empty set still lists the folders.
						if (1 == playSlot && reservedNames.isEmpty()) {
							// Nothing reserved on card 1: on to card 2.
							clearReserved(-1);
							return;
						}
						loadFolders();
					}
				});
			}

			@Override
			public void onError(int statusCode, Throwable throwable, int errorCode) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On error the folders are listed with no reserved names, so nothing is
						// pre-ticked.
						loadFolders();
					}
				});
			}
		});
	}

	private void loadFolders() {
		loadingDir = "/DCIM";
		getClient().get(HttpClient.cameraUrl() + "/get_imglist.cgi?DIR=/DCIM", new HttpClient.HttpClientListener() {
			@Override
			public void onReceive(int statusCode, Map<String, String> headers, byte[] body) {
				final List<String> folders = new ArrayList<>();
				if (body != null) {
					for (String[] row : parseRows(new String(body, StandardCharsets.UTF_8), true)) {
						if (isFolder(row)) {
							// Joins the parent directory and the folder name, e.g. "/DCIM" and
							// "100CAMER" give "/DCIM/100CAMER".
							folders.add(row[0] + "/" + row[1]);
						}
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Starts the folder walk at index 0 with an empty accumulator.
						loadFiles(folders, 0, new ArrayList<ImageItem>());
					}
				});
			}

			@Override
			public void onError(int statusCode, Throwable throwable, int errorCode) {
				showListError();
			}
		});
	}

	/**
	 * Walks the folders one request at a time: each reply or error posts the call for the next
	 * index, so a failed folder is skipped and the rest still load. Past the last folder the
	 * collected items are shown; no folders at all shows an empty list.
	 */
	private void loadFiles(final List<String> folders, final int folderIndex, final List<ImageItem> found) {
		if (folderIndex >= folders.size()) {
			showList(found);
			return;
		}
		loadingDir = folders.get(folderIndex);
		getClient().get(HttpClient.cameraUrl() + "/get_imglist.cgi?DIR=" + loadingDir, new HttpClient.HttpClientListener() {
			@Override
			public void onReceive(int statusCode, Map<String, String> headers, byte[] body) {
				if (body != null) {
					for (String[] row : parseRows(new String(body, StandardCharsets.UTF_8), true)) {
						if (!isFolder(row)) {
							ImageItem item = createItem(row);
							if (item != null) found.add(item);
						}
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadFiles(folders, folderIndex + 1, found);
					}
				});
			}

			@Override
			public void onError(int statusCode, Throwable throwable, int errorCode) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadFiles(folders, folderIndex + 1, found);
					}
				});
			}
		});
	}

	/** Non-empty rows with at least two fields; the first line is a header when hasHeader. */
	private static List<String[]> parseRows(String text, boolean hasHeader) {
		List<String[]> rows = new ArrayList<>();
		// Removing carriage returns lets CRLF and LF replies split the same way.
		String[] lines = text.replaceAll("\r", "").split("\n");
		for (int i = hasHeader ? 1 : 0; i < lines.length; i++) {
			if (lines[i].isEmpty()) continue;
			String[] fields = lines[i].split(",");
			// Dropping rows with fewer than two fields makes row[1] safe for every caller.
			if (fields.length < 2) continue;
			rows.add(fields);
		}
		return rows;
	}

	private static boolean isFolder(String[] row) {
		// The attribute is column 3: "16" has bit 0x10 and is a folder, "32" does not; a short row
		// or a non-number counts as a file.
		if (row.length < 4) return false;
		try {
			return (Integer.parseInt(row[3].trim()) & 0x10) != 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Returns null for files that are not shown: unknown extensions, and RAW or movies when their
	 * setting is off.
	 */
	private ImageItem createItem(String[] row) {
		String name = row[1];
		String upper = name.toUpperCase(Locale.US);
		boolean isMovie = upper.endsWith(".MOV") || upper.endsWith(".MP4");
		boolean isRaw = upper.endsWith(".ORF");
		// The extension test is case-insensitive through the upper-case copy, so "p1.jpg" matches
		// ".JPG".
		if (!isMovie && !isRaw && !upper.endsWith(".JPG")) return null;
		if (isRaw && !getApp().getPreferences().getSettingFlag("settings.is.showRaw")) return null;
		if (isMovie && !getApp().getPreferences().getSettingFlag("settings.is.showMovie")) return null;

		ImageItem item = new ImageItem();
		item.path = row[0] + "/" + name;
		item.isMovie = isMovie;
		item.isRaw = isRaw;
		item.selectable = true;
		if (row.length > 2) {
			try {
				item.size = Long.parseLong(row[2].trim());
			} catch (NumberFormatException ignored) {
			}
		}
		// Only movies are locked by size; a 5 GB JPEG stays selectable.
		item.isOver4Gb = isMovie && item.size >= SIZE_4GB;
		item.date = row.length > 5 ? row[4] + " " + row[5] : name;
		// Looked up through MediaStoreFile with the bare file name only.
		item.isImported = new MediaStoreFile(getApplicationContext(), name).exists2();
		// Reserved files are pre-ticked unless locked as over 4 GB.
		item.checked = reservedNames.contains(name) && !item.isOver4Gb;
		return item;
	}

	private void showList(List<ImageItem> found) {
		// Clearing loadingDir marks the list as shown.
		loadingDir = null;
		items.clear();
		transItems.clear();
		// Order is descending unless the setting is "ascending": found [A, B, C] becomes items [C,
		// B, A] with indexes 0, 1 and 2.
		boolean descending = !"ascending".equals(getApp().getPreferences().getSettingString("settings.imgTransThumbOrder"));
		for (int n = 0; n < found.size(); n++) {
			ImageItem item = found.get(descending ? found.size() - 1 - n : n);
			item.index = items.size();
			items.add(item);
			// Pre-ticked (reserved) items go into transItems here, since createItem only sets the
			// flag.
			if (item.checked) transItems.add(item);
			if (item.isMovie) hasPendingMovie = true;
		}
		setLoading(false, items.isEmpty() ? getString(R.string.trans_message_no_images) : null);
		gridAdapter.notifyDataSetChanged();
		pagerAdapter.notifyDataSetChanged();
		updateSelectionCount();
		// importOnShow is consumed once: card 2's list imports its pre-ticked items as soon as it
		// appears.
		if (importOnShow) {
			importOnShow = false;
			if (!transItems.isEmpty()) startImport(false);
		}
	}

	private void showListError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingDir = null;
				setLoading(false, getString(R.string.trans_message_list_error));
			}
		});
	}

	private void setLoading(boolean loading, String message) {
		progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		// A null message hides the status line.
		statusText.setVisibility(message == null ? View.GONE : View.VISIBLE);
		statusText.setText(message);
	}

	// ---------------------------------------------------------------- thumbnails

	private void loadNextThumbnail() {
		// Nothing starts while a request is out, the queue is empty or the activity is closing.
		if (isLoaded || queueList.isEmpty() || isFinishing()) return;
		isLoaded = true;
		ImageItemHolder holder = queueList.get(0);
		setThumbnail(holder, holder.item);
	}

	/** Requests the thumbnail of item for holder; the reply goes to ThumbnailListener. */
	void setThumbnail(ImageItemHolder holder, ImageItem item) {
		HttpClient client = getClient();
		// The listener gets the item, its cell and the client so it can fill the cell when the
		// reply arrives.
		client.get(HttpClient.cameraUrl() + "/get_thumbnail.cgi?DIR=" + item.path, new ThumbnailListener(this, item, holder, client));
	}

	/**
	 * Placeholder for a cell without a thumbnail: dark gray with the file name in the date line.
	 */
	void setNoThumbnail(ImageItemHolder holder, ImageItem item) {
		holder.thumbImage.setImageDrawable(null);
		holder.thumbImage.setBackgroundColor(Color.DKGRAY);
		holder.dateView.setVisibility(View.VISIBLE);
		holder.dateView.setText(new File(item.path).getName());
	}

	void bindItemInfo(ImageItemHolder holder, ImageItem item) {
		holder.dateView.setText(item.date);
		holder.gpsView.setVisibility(item.hasGps ? View.VISIBLE : View.GONE);
		holder.over4GbView.setVisibility(item.isOver4Gb ? View.VISIBLE : View.GONE);
		bindResolutionIcon(holder, item);
	}

	/** Movie length (and size) or the RAW mark in the corner of the cell. */
	void bindResolutionIcon(ImageItemHolder holder, ImageItem item) {
		if (holder == null) return;
		String info = null;
		if (item.isMovie) {
			// Minutes and zero-padded seconds: movieSec 125 shows "2:05", followed by the size
			// text when there is one.
			info = String.format(Locale.US, "%d:%02d", item.movieSec / 60, item.movieSec % 60);
			if (item.movieSizeText != null && !item.movieSizeText.isEmpty()) info += " " + item.movieSizeText;
		} else if (item.isRaw) {
			info = getString(R.string.trans_text_raw);
		}
		holder.infoView.setVisibility(info == null ? View.GONE : View.VISIBLE);
		holder.infoView.setText(info);
	}

	/** Movie file info comes from the list size; a movie of 4 GB or more is locked. */
	void requestMovieFileInfo(ImageItem item, CompletionCallback callback) {
		// No request is made: the size from the folder list decides, and the callback runs at once
		// with status 200 and no body.
		if (item.size >= SIZE_4GB) {
			item.isOver4Gb = true;
		}
		callback.onComplete(200, null);
	}

	/** Keeps the thumbnail JPEG (with its EXIF) in the disk cache for the full view. */
	void saveResizedJpeg(ImageItem item, byte[] jpeg) {
		// Only stored when the decoded thumbnail is already in the memory cache; otherwise nothing
		// is written.
		Bitmap bitmap = thumbnailCache.getMemoryCache(item.index);
		if (bitmap != null) {
			TransCacheManager.save(getApplicationContext(), "/TransThumb", item.path, bitmap, jpeg, null);
		}
	}

	// ---------------------------------------------------------------- selection

	private void toggleItem(ImageItem item, ImageItemHolder holder) {
		// Unselectable and over-4 GB items are ignored; only the over-4 GB case shows a toast.
		if (!item.selectable || item.isOver4Gb) {
			if (item.isOver4Gb) {
				showToast(R.string.IDS_VIDEOS_CANNOT_BE_IMPORTED_NOT_SELECTED);
			}
			return;
		}
		item.checked = !item.checked;
		if (item.checked) {
			// The contains check keeps an item from being listed twice.
			if (!transItems.contains(item)) transItems.add(item);
		} else {
			transItems.remove(item);
		}
		updateSelection(item, holder);
	}

	private void selectAll() {
		// Toggles: with 3 of 5 selectable items ticked, all 5 get ticked; with all 5 ticked, every
		// tick is cleared.
		boolean all = transItems.size() < countSelectable();
		transItems.clear();
		for (ImageItem item : items) {
			item.checked = all && item.selectable && !item.isOver4Gb;
			if (item.checked) transItems.add(item);
		}
		// A full notify redraws the check marks of every visible cell.
		gridAdapter.notifyDataSetChanged();
		updateSelectionCount();
	}

	private int countSelectable() {
		int n = 0;
		for (ImageItem item : items) {
			if (item.selectable && !item.isOver4Gb) n++;
		}
		return n;
	}

	void updateSelection(ImageItem item, ImageItemHolder holder) {
		if (holder != null && holder.item == item) {
			holder.checkView.setImageResource(item.checked ? R.drawable.it_icn_check_on : R.drawable.it_icn_check_off);
		}
		updateSelectionCount();
	}

	private void updateSelectionCount() {
		// Buttons are enabled only with something ticked, no share dialog holding them and no
		// download running.
		boolean any = !transItems.isEmpty() && canContinue && !downloading;
		importButton.setEnabled(any);
		shareButton.setEnabled(any);
		// The title shows the count once something is ticked, e.g. the title followed by " (3)".
		setTitle(getString(R.string.trans_title) + (transItems.isEmpty() ? "" : " (" + transItems.size() + ")"));
	}

	void updatePageView() {
		gridAdapter.notifyDataSetChanged();
		pagerAdapter.notifyDataSetChanged();
		updateSelectionCount();
	}

	// ---------------------------------------------------------------- full image

	private void openFullImage(int index) {
		// Ignored while a download runs so the full view and the import do not overlap.
		if (downloading) return;
		pager.setVisibility(View.VISIBLE);
		gridView.setVisibility(View.GONE);
		setActionBarVisible(false);
		// When the pager already sits at index, setCurrentItem fires no page change, so the image
		// is loaded directly.
		if (pager.getCurrentItem() == index) {
			loadFullImage(index);
		} else {
			pager.setCurrentItem(index, false);
		}
	}

	private void closeFullImage() {
		pager.setVisibility(View.GONE);
		exifText.setVisibility(View.GONE);
		gridView.setVisibility(View.VISIBLE);
		setActionBarVisible(true);
		// Passing null hides the movie play button.
		showMoviePlay(null);
		if (pendingRefresh) {
			pendingRefresh = false;
			updatePageView();
		}
	}

	private void loadFullImage(int index) {
		if (index < 0 || index >= items.size()) return;
		fullIndex = index;
		ImageItem item = items.get(index);
		exifText.setVisibility(View.GONE);
		showMoviePlay(item);
		// The cached thumbnail is shown first as a placeholder until the full image arrives.
		Bitmap thumb = thumbnailCache.getMemoryCache(item.index);
		if (thumb != null) showFullThumbnail(item, index, thumb);
		// An image already in the pager disk cache is decoded on the executor and its Exif shown
		// at once, with no download.
		if (ImageCacheUtils.isCached(getApplicationContext(), "/TransPager", item.path)) {
			executor.execute(new CacheLoadTask(this, item, index));
			showExifInfo(item, index);
			return;
		}
		// Each fresh download starts with a resize request rather than the original file.
		skipResize = false;
		setFullImage(item);
	}

	/** Downloads the display image of item; FullImageListener shows and caches it. */
	void setFullImage(ImageItem item) {
		downloading = true;
		setKeepScreenOn(true);
		progressBar.setVisibility(View.VISIBLE);
		String url;
		// Movies and RAW files get the camera's screennail; JPEGs get the resized image unless
		// skipResize asks for the original file.
		if (item.isMovie || item.isRaw) {
			canFallbackResize = false;
			url = HttpClient.cameraUrl() + "/get_screennail.cgi?DIR=" + item.path;
		} else if (skipResize) {
			canFallbackResize = false;
			url = HttpClient.cameraUrl() + item.path;
		} else {
			canFallbackResize = true;
			url = HttpClient.cameraUrl() + "/get_resizeimg.cgi?DIR=" + item.path + "&size=" + RESIZE_SIZE;
		}
		Bitmap thumb = thumbnailCache.getMemoryCache(item.index);
		getClient().get(url, new FullImageListener(this, item, item.index, thumb));
	}

	/** Decodes at most RESIZE_SIZE on the long side and turns it by orientation degrees. */
	Bitmap decodeResizedBitmap(byte[] data, int orientation) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the dimensions, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= RESIZE_SIZE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// A failed decode returns null, and orientation 0 returns the decoded bitmap unrotated.
		if (bitmap == null || orientation == 0) return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(orientation);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	void showFullThumbnail(ImageItem item, int index, Bitmap bitmap) {
		// Replies for a page no longer shown are dropped; the page is found by the Integer tag
		// instantiateItem gave it.
		if (bitmap == null || index != fullIndex) return;
		View page = pager.findViewWithTag(index);
		if (page instanceof ScaleImageView) {
			((ScaleImageView) page).setImageBitmap(bitmap);
			// Tells the pager which view receives the pinch and swipe gestures.
			pager.setScaleImageView((ScaleImageView) page);
		}
	}

	void hideFullThumbnail() {
		View page = pager.findViewWithTag(fullIndex);
		if (page instanceof ImageView) {
			((ImageView) page).setImageDrawable(null);
		}
	}

	/**
	 * Shows the Exif, hides the progress, lets the screen sleep and clears the download flags.
	 */
	void finishFullImage(ImageItem item, int index) {
		showExifInfo(item, index);
		resetTransferUi();
		setKeepScreenOn(false);
		resetDownloadState();
	}

	/**
	 * Shows the shooting data of the full-screen picture, read from the Exif of its cached copy
	 * (the camera's Exif is copied into it): date; model and lens; mode, shutter speed, aperture,
	 * exposure compensation, ISO, white balance, 35 mm focal length.
	 */
	void showExifInfo(ImageItem item, int index) {
		// Only the page shown and only pictures; the cached copy lives at the cache directory plus
		// "/TransPager" plus the camera path.
		if (index != fullIndex || item.isMovie) return;
		File cached = new File(ImageCacheUtils.getCacheDirectory(getApplicationContext()) + "/TransPager" + item.path);
		if (!cached.exists()) return;
		ImageCacheUtils.ExifInfo exif = ImageCacheUtils.readExifInfo(cached, this);
		StringBuilder text = new StringBuilder();
		// Date and model each start a line; the lens follows the model after two spaces.
		appendExif(text, "\n", exif.date);
		appendExif(text, "\n", exif.model);
		appendExif(text, "  ", exif.lens);
		String[] shooting = {exif.shootMode, exif.shutterSpeed, exif.aperture, exif.exposure, exif.iso, exif.whiteBalance, exif.focalLength35};
		// The first shooting value starts a new line and the rest follow after two spaces: shutter
		// "1/250" and aperture "F4" after model "M" give "M\n1/250  F4".
		String separator = "\n";
		for (String value : shooting) {
			if (appendExif(text, separator, value)) separator = "  ";
		}
		exifText.setText(text.toString());
		exifText.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Returns whether something was appended, so the loop switches separators only after the first
	 * real value.
	 */
	private static boolean appendExif(StringBuilder text, String separator, String value) {
		if (value == null || value.isEmpty()) return false;
		if (text.length() > 0) text.append(separator);
		text.append(value);
		return true;
	}

	/** Movie length shown over the full view. */
	void requestMovieInfo(final ImageItem item) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				statusText.setVisibility(View.VISIBLE);
				statusText.setText(getString(R.string.trans_text_movie) + String.format(Locale.US, " %d:%02d", item.movieSec / 60, item.movieSec % 60));
			}
		});
	}

	/** Over the full view of a movie the camera can stream, the play button opens MoviePlayActivity. */
	private void showMoviePlay(final ImageItem item) {
		View play = findViewById(R.id.trans_movie_play);
		// The button shows only for a movie the camera can stream; with null or another item it is
		// hidden.
		play.setVisibility(item != null && item.isMovie && item.canStream ? View.VISIBLE : View.GONE);
		play.setOnClickListener(v -> startActivity(MoviePlayActivity.intent(this, item.path, item.movieSec)));
	}

	void setPendingRefresh() {
		pendingRefresh = true;
	}

	void resetTransferUi() {
		// Posted to the UI thread so download listeners may call it from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
				updateSelectionCount();
			}
		});
	}

	void resetDownloadState() {
		// The flags change on the calling thread; only the button update is posted to the UI
		// thread.
		downloading = false;
		skipResize = false;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateSelectionCount();
			}
		});
	}

	void setKeepScreenOn(final boolean on) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (on) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}

	void showFailedToLoadDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				resetDownloadState();
				new AlertDialog.Builder(ImageTransListActivity.this)
						.setMessage(R.string.trans_message_failed_to_load)
						.setPositiveButton(R.string.lang_button_ok, null)
						.show();
			}
		});
	}

	void setActionBarVisible(boolean visible) {
		// Activities without an action bar skip this.
		if (getActionBar() == null) return;
		if (visible) {
			getActionBar().show();
		} else {
			getActionBar().hide();
		}
	}

	// ---------------------------------------------------------------- import / share

	private void confirmShare() {
		boolean onlyJpeg = true;
		// Sharing sends only JPEGs, so any ticked movie or RAW file brings up the notice first.
		for (ImageItem item : transItems) {
			if (item.isMovie || item.isRaw) onlyJpeg = false;
		}
		if (onlyJpeg) {
			doShare();
			return;
		}
		dialogShowing = true;
		// Keeps the buttons disabled while the dialog is open; both buttons go through
		// DelayedClickListener, with false for OK and true for Close.
		canContinue = false;
		setActionBarVisible(false);
		new AlertDialog.Builder(this)
				.setMessage(R.string.trans_message_share_jpeg_only)
				.setPositiveButton(R.string.lang_button_ok, new DelayedClickListener(this, false))
				.setNegativeButton(R.string.lang_text_close, new DelayedClickListener(this, true))
				.setOnCancelListener(dialog -> {
					// Cancelling the dialog restores the state set above.
					dialogShowing = false;
					canContinue = true;
					setActionBarVisible(true);
				})
				.show();
	}

	/** Saves the selected JPEG images to the app's files and opens the share sheet. */
	void doShare() {
		startImport(true);
	}

	private void startImport(final boolean share) {
		final List<ImageItem> targets = new ArrayList<>();
		for (ImageItem item : transItems) {
			// Sharing keeps only JPEGs; importing keeps every ticked item.
			if (!share || (!item.isMovie && !item.isRaw)) targets.add(item);
		}
		// With nothing to do, the dialog state that confirmShare may have set is restored before
		// returning.
		if (targets.isEmpty()) {
			if (!share) showToast(R.string.trans_message_select_images);
			dialogShowing = false;
			canContinue = true;
			setActionBarVisible(true);
			return;
		}
		downloading = true;
		setKeepScreenOn(true);
		// TransService runs for the whole batch and is stopped in finishImport.
		startService(new Intent(this, TransService.class));
		updateSelectionCount();
		importNext(targets, 0, share, new ArrayList<Uri>());
	}

	/**
	 * Downloads the targets one at a time; a reply or an error posts the next position, so one
	 * failed file does not stop the rest.
	 */
	private void importNext(final List<ImageItem> targets, final int position, final boolean share, final ArrayList<Uri> shared) {
		if (position >= targets.size()) {
			finishImport(targets, share, shared);
			return;
		}
		final ImageItem item = targets.get(position);
		// Progress shows the file number out of the total, e.g. 2 of 5.
		setLoading(true, getString(R.string.trans_message_saving, position + 1, targets.size()));
		final String name = new File(item.path).getName();
		String url = HttpClient.cameraUrl() + item.path;
		int size = importSize();
		// JPEGs are fetched resized when the size setting gives a long side; movies and RAW files
		// always come as originals.
		if (!item.isMovie && !item.isRaw && size > 0) {
			url = HttpClient.cameraUrl() + "/get_resizeimg.cgi?DIR=" + item.path + "&size=" + size;
		}
		getClient().get(url, new HttpClient.HttpClientListener() {
			@Override
			public void onReceive(int statusCode, Map<String, String> headers, byte[] body) {
				if (body != null) {
					if (share) {
						// Shared copies are written under the bare file name in the app's files
						// directory, and only written files go into the share list.
						File file = new File(getFilesDir(), name);
						ImageFile shareFile = new ImageFile(getApplicationContext(), file.getAbsolutePath());
						if (writeFile(shareFile, body)) {
							HomeActivity.transferredFiles.add(shareFile);
							shared.add(Utilities.getFileUri(getApplicationContext(), file));
						}
					} else if (writeFile(new MediaStoreFile(getApplicationContext(), name), body)) {
						item.isImported = true;
					}
				}
				next();
			}

			@Override
			public void onError(int statusCode, Throwable throwable, int errorCode) {
				AppLog.info(TAG, "import failed statusCode: " + statusCode + " " + item.path);
				next();
			}

			private void next() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						importNext(targets, position + 1, share, shared);
					}
				});
			}
		});
	}

	/** Long side of the import size setting ("2048x1536"), or 0 to import the original file. */
	private int importSize() {
		String value = getApp().getPreferences().getSettingString("settings.imgTransSize");
		if (value == null || !value.contains("x")) return 0;
		try {
			return Integer.parseInt(value.substring(0, value.indexOf('x')));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static boolean writeFile(c2.MediaFile file, byte[] body) {
		// closeStream runs in the finally block even when write or flush throws; any exception is
		// logged and reported as false.
		try {
			try {
				boolean ok = file.write(body, 0, body.length);
				file.flush();
				return ok;
			} finally {
				file.closeStream();
			}
		} catch (Exception e) {
			AppLog.error(TAG, "write failed", e);
			return false;
		}
	}

	private void finishImport(List<ImageItem> targets, boolean share, ArrayList<Uri> shared) {
		stopService(new Intent(this, TransService.class));
		setKeepScreenOn(false);
		resetDownloadState();
		dialogShowing = false;
		canContinue = true;
		setActionBarVisible(true);
		setLoading(false, null);
		if (share) {
			// The chooser opens only when at least one file was written; the read-permission flag
			// lets the receiving app open the file URIs.
			if (!shared.isEmpty()) {
				Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				intent.setType("image/jpeg");
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(intent, getString(R.string.trans_button_share)));
			}
			return;
		}
		int saved = 0;
		// Saved items are unticked and dropped from transItems; failures stay ticked so the user
		// can try again.
		for (ImageItem item : targets) {
			if (item.isImported) {
				saved++;
				item.checked = false;
				transItems.remove(item);
			}
		}
		showToast(getString(R.string.trans_message_saved, saved));
		updatePageView();
		if (reservedMode && !reservedNames.isEmpty()) {
			// Passes the index of the last target in tick order; clearResvAfter drops imported
			// items up to that index.
			clearReserved(targets.get(targets.size() - 1).index);
		}
	}

	/**
	 * Reserved images were taken: refresh the reservation list. After card 1 of a dual-slot camera
	 * the camera plays card 2, whose list shows next with its reserved images, imported in turn.
	 */
	private void clearReserved(int lastIndex) {
		CompletionCallback done = new CompletionCallback() {
			@Override
			public void onComplete(int statusCode, byte[] body) {
				AppLog.info(TAG, "reservation list refreshed statusCode: " + statusCode);
			}
		};
		if (1 == playSlot) {
			// For card 1 the listener is started directly with status 200; the callback passed to
			// it moves on to card 2.
			new ChainedCompleteListener(this, lastIndex, new CompletionCallback() {
				@Override
				public void onComplete(int statusCode, byte[] body) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// playSlot 2 and importOnShow make loadReservedList go on to
							// loadFolders, and showList then imports card 2's reserved items.
							playSlot = 2;
							importOnShow = true;
							reservedNames.clear();
							loadReservedList();
						}
					});
				}
			}).onComplete(200, null);
		} else {
			clearResvAfter(lastIndex, done);
		}
	}

	/**
	 * Reads the camera's reservation list again and drops the imported items up to index (all
	 * items for -1) from it; the callback gets the reply status and body.
	 */
	void clearResvAfter(final int index, final CompletionCallback callback) {
		getClient().get(HttpClient.cameraUrl() + "/get_rsvimglist.cgi", new HttpClient.HttpClientListener() {
			@Override
			public void onReceive(int statusCode, Map<String, String> headers, byte[] body) {
				for (ImageItem item : items) {
					if ((index < 0 || item.index <= index) && item.isImported) {
						reservedNames.remove(new File(item.path).getName());
					}
				}
				if (callback != null) callback.onComplete(statusCode, body);
			}

			@Override
			public void onError(int statusCode, Throwable throwable, int errorCode) {
				if (callback != null) callback.onComplete(statusCode, null);
			}
		});
	}

	/** Selects the card slot the camera plays from (1 or 2). */
	void setTargetSlot(int slot, final CompletionCallback callback) {
		String path = String.format(Locale.US, "/set_playtargetslot.cgi?targetslot=%d", slot);
		getClient().get(HttpClient.cameraUrl() + path, new HttpClient.HttpClientListener() {
			@Override
			public void onReceive(int statusCode, Map<String, String> headers, byte[] body) {
				if (callback != null) callback.onComplete(statusCode, body);
			}

			@Override
			public void onError(int statusCode, Throwable throwable, int errorCode) {
				if (callback != null) callback.onComplete(statusCode, null);
			}
		});
	}

	// ---------------------------------------------------------------- adapters

	private class ItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageItemHolder holder;
			// A new cell is inflated only when none is recycled; otherwise its holder comes from
			// the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_trans, parent, false);
				holder = new ImageItemHolder();
				holder.thumbImage = convertView.findViewById(R.id.trans_item_thumb);
				holder.checkView = convertView.findViewById(R.id.trans_item_check);
				holder.savedView = convertView.findViewById(R.id.trans_item_saved);
				holder.gpsView = convertView.findViewById(R.id.trans_item_gps);
				holder.over4GbView = convertView.findViewById(R.id.trans_item_over4gb);
				holder.dateView = convertView.findViewById(R.id.trans_item_date);
				holder.infoView = convertView.findViewById(R.id.trans_item_info);
				convertView.setTag(holder);
			} else {
				holder = (ImageItemHolder) convertView.getTag();
			}
			ImageItem item = items.get(position);
			// Rebinding holder.item lets late thumbnail replies and updateSelection tell that a
			// recycled cell now shows another item.
			holder.item = item;
			bindItemInfo(holder, item);
			holder.checkView.setImageResource(item.checked ? R.drawable.it_icn_check_on : R.drawable.it_icn_check_off);
			holder.savedView.setVisibility(item.isImported ? View.VISIBLE : View.INVISIBLE);
			Bitmap thumb = thumbnailCache.getMemoryCache(item.index);
			if (thumb != null) {
				holder.thumbImage.setImageBitmap(thumb);
				holder.thumbImage.setBackgroundDrawable(null);
				holder.dateView.setVisibility(View.GONE);
			} else {
				holder.thumbImage.setImageDrawable(null);
				holder.dateView.setVisibility(View.VISIBLE);
				// A cell is queued once, however often it is rebound.
				if (!queueList.contains(holder)) {
					queueList.add(holder);
				}
				// Only wakes the loader when it is idle; a running request moves the queue on
				// itself.
				if (!isLoaded) handler.sendEmptyMessage(MSG_NEXT_THUMBNAIL);
			}
			return convertView;
		}
	}

	private class FullPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ScaleImageView view = new ScaleImageView(ImageTransListActivity.this, null);
			// The position tag is how showFullThumbnail and hideFullThumbnail find this page.
			view.setTag(position);
			view.setBackgroundColor(Color.BLACK);
			Bitmap thumb = thumbnailCache.getMemoryCache(items.get(position).index);
			if (thumb != null) view.setImageBitmap(thumb);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged rebuild every page, so the pages pick up
			// new thumbnails.
			return POSITION_NONE;
		}
	}
}
