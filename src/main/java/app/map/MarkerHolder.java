/*
 * Keeps the map markers shown for located files, mapping each Marker to a MarkerInfo that holds
 * its file paths and a type code whose 0x10 bit means selected. makeMarker is the entry point: a
 * location falling within the on-screen hit radius of an existing marker is merged into it,
 * otherwise a new marker is placed. Selection is mirrored in the marker title "select", which
 * getSelectedMarker reads, and in the icon chosen from the type. startAnimation bounces the
 * selected marker by stepping its vertical anchor through anchorFrames on a PeriodicTimer until
 * stopAnimation or a stop request.
 */
package app.map;

import android.content.Context;
import android.graphics.Point;

import app.util.AppLogger;
import app.util.PeriodicTimer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import com.caldaro.oishare.track.loglist.TrackUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * マップ上のマーカーを管理するクラス
 */
public class MarkerHolder {
	// マーカーのリスト
	private LinkedHashMap markers;

	// Google Map
	private GoogleMap map;

	// アニメーションのタイマ
	private PeriodicTimer animationTask = null;

	// アンカーY座標
	private float anchorY = 0.85f;

	// 刻みが上昇しているかどうか
	private boolean ascending = false;

	// アニメーションのコマ番号
	private int frameIndex = 0;

	// アンカーY全フレーム
	private float anchorFrames[] = new float[21];

	// アニメーション終了のリクエストフラグ
	private boolean stopRequested = false;

	// コンテキスト
	private Context context = null;

	// タイプ18のマーカーアイコン
	private BitmapDescriptor iconType18 = BitmapDescriptorFactory
			.fromResource(2131231626);

	// タイプ2のマーカーアイコン
	private BitmapDescriptor iconType2 = BitmapDescriptorFactory
			.fromResource(2131231627);

	// タイプ17のマーカーアイコン
	private BitmapDescriptor iconType17 = BitmapDescriptorFactory
			.fromResource(2131231629);

	// タイプ1のマーカーアイコン
	private BitmapDescriptor iconType1 = BitmapDescriptorFactory
			.fromResource(2131231630);

	// インナークラス：マーカー情報
	class MarkerInfo {
		/**
		 * Paths merged into this marker, in the order they were added; the first comes from the
		 * constructor.
		 */
		private ArrayList filePaths;
		private int type;
		/**
		 * Incremented with every added path, starting at 1 for the constructor's path.
		 */
		private int fileCount = 1;

		// コンストラクタ
		public MarkerInfo(int type, String filePath) {
			if (AppLogger.isDebugLoggable()) {
				AppLogger.debug("MarkerInfo", "type:" + type + ", filePath:"
						+ filePath + "でMarkerInfoを作成。");
			}
			fileCount = 1;
			this.type = type;
			filePaths = new ArrayList();
			filePaths.add(filePath);
		}

		// ファイルパスの取得
		private ArrayList getFilePaths() {
			return this.filePaths;
		}

		// ファイルタイプの取得
		private int getType() {
			return this.type;
		}

		// ファイルタイプの設定
		private void setType(int type) {
			this.type = type;
		}

		// ////////////////////////////////////////////////////////////////////////////
		// ファイルパスの追加
		// ////////////////////////////////////////////////////////////////////////////
		public void addFilePath(int type, String filePath) {
			if (AppLogger.isDebugLoggable()) {
				AppLogger.debug("MarkerInfo", "MarkerInfo#addFilePath");
			}
			fileCount++;
			this.filePaths.add(filePath);

			// 選択フラグの状態を記憶しておく。
			int bufType = this.type;

			// 画像タイプの付け替え
			if ((this.type & ~0x10) <= (type & ~0x10)) {
				// Base types are compared with the selection bit masked off. The higher base type
				// wins, and the selected bit survives from either side. For example, current 17
				// (selected, base 1) plus new 2: 1 <= 2, so the type becomes 2 and the old bit
				// turns it into 18.
				this.type = type;
				if (0x10 == (bufType & 0x10)) {
					this.type |= 0x10;
				}
			} else {
				// The current type is kept but still picks up the incoming selection bit; for
				// example, current 2 plus new 17 gives 18.
				if (0x10 == (type & 0x10)) {
					this.type |= 0x10;
				}
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// コンストラクタ
	// ////////////////////////////////////////////////////////////////////////////
	public MarkerHolder(Context context, GoogleMap map) {
		this.map = map;
		this.context = context;
		this.markers = new LinkedHashMap();

		// コマ割り設定
		anchorFrames[0] = 0.85f;
		// The anchor climbs from 0.85, the resting anchor every marker is created with, to 1.0 in
		// shrinking steps, so the bounce slows near its top; startAnimation plays these values up
		// and back down.
		anchorFrames[1] = 0.875f;
		anchorFrames[2] = 0.898f;
		anchorFrames[3] = 0.914f;
		anchorFrames[4] = 0.930f;
		anchorFrames[5] = 0.942f;
		anchorFrames[6] = 0.951f;
		anchorFrames[7] = 0.960f;
		anchorFrames[8] = 0.965f;
		anchorFrames[9] = 0.972f;
		anchorFrames[10] = 0.975f;
		anchorFrames[11] = 0.980f;
		anchorFrames[12] = 0.983f;
		anchorFrames[13] = 0.987f;
		anchorFrames[14] = 0.990f;
		anchorFrames[15] = 0.992f;
		anchorFrames[16] = 0.994f;
		anchorFrames[17] = 0.995f;
		anchorFrames[18] = 0.997f;
		anchorFrames[19] = 0.999f;
		anchorFrames[20] = 1.00f;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// マーカーの新規追加
	// ////////////////////////////////////////////////////////////////////////////
	private void addNewMarker(LatLng location, int fileType, String path) {
		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug("MarkerHolder", "MarkerHolder#addNewMarker, type:"
					+ fileType + ", filePath:" + path);
		}

		BitmapDescriptor picture;
		String select = "";
		// Only types 1, 2, 17 and 18 get a marker; any other type returns before anything is
		// added. 17 and 18 are 1 and 2 with the 0x10 bit set, so they also get the "select" title.
		switch (fileType) {
		case 18:
			select = "select";
			picture = this.iconType18;
			break;
		case 2:
			picture = this.iconType2;
			break;
		case 17:
			select = "select";
			picture = this.iconType17;
			break;
		case 1:
			picture = this.iconType1;
			break;
		default:
			return;
		}

		// A null location adds nothing; makeMarker ends here for a null location too, because
		// findMarkerAt returns null for it.
		if (location == null) {
			return;
		}
		MarkerOptions options = new MarkerOptions().position(location).icon(
				picture).anchor(0.5f, 0.85f);
		Marker marker = this.map.addMarker(options);
		marker.setTitle(select);
		MarkerInfo markerInfo = new MarkerInfo(fileType, path);
		// The Marker instance returned by the map is the key, so later lookups must use that same
		// instance.
		this.markers.put(marker, markerInfo);
	}

	// ////////////////////////////////////////////////////////////////////////////
	// マーカーに情報を追加する
	// ////////////////////////////////////////////////////////////////////////////
	private void appendMarker(Marker marker, int fileType, String path) {

		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug("MarkerHolder",
					"MarkerHolder#appendMarker, type:" + fileType
							+ ", filePath:" + path);
		}

		// すでに同じ座標にマーカーが存在しているのでそのマーカーにファイルパスを追加する
		MarkerInfo m = (MarkerInfo) this.markers.get(marker);
		// When the incoming raw type is no greater than the current base type, only the path is
		// merged and the icon stays; for example, existing 2 plus incoming 1 keeps icon 2.
		// Otherwise addFilePath may raise the type, and the marker is rebuilt with a new icon.
		if (fileType <= (m.getType() & ~0x10)) {
			m.addFilePath(fileType, path);
			this.markers.put(marker, m);
		} else {
			// ファイルパスを追加する。
			m.addFilePath(fileType, path);
			BitmapDescriptor picture;
			String select = "";

			// タイプに応じたアイコンを選ぶ。
			switch (m.getType()) {
			case 18:
				select = "select";
				picture = this.iconType18;
				break;
			case 2:
				picture = this.iconType2;
				break;
			case 17:
				select = "select";
				picture = this.iconType17;
				break;
			case 1:
				picture = this.iconType1;
				break;
			default:
				return;
			}

			// マーカーを再作成して差し替えする。
			LatLng location = marker.getPosition();
			// The old marker leaves both the map and the markers table before its replacement is
			// added. The same MarkerInfo then sits under one key only, now last in insertion
			// order.
			marker.remove();
			this.markers.remove(marker);
			MarkerOptions options = new MarkerOptions().position(location)
					.icon(picture).anchor(0.5f, 0.85f);
			Marker newMarker = this.map.addMarker(options);
			newMarker.setTitle(select);
			this.markers.put(newMarker, m);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// マーカーの選択状態を更新する。
	// ////////////////////////////////////////////////////////////////////////////
	public void updateSelection(String path) {
		// マップエントリを配列に追加
		ArrayList list = new ArrayList(markers.entrySet());
		// Loops over a copy of the entries. Each marker whose paths match is selected, markers
		// already titled "select" are deselected, and the rest are skipped, so more than one
		// marker can end up selected.
		for (int i = 0; i < list.size(); i++) {
			Marker marker = (Marker) ((Map.Entry) list.get(i)).getKey();
			MarkerInfo m = (MarkerInfo) ((Map.Entry) list.get(i)).getValue();

			boolean isFound = false;
			ArrayList filePaths = m.getFilePaths();
			// A stored path matches when the given path ends with it, so "/a/b/c.jpg" matches a
			// stored "b/c.jpg".
			for (int j = 0; j < filePaths.size(); j++) {
				// パスの末尾が一致すれば見つかったものとする。
				if (path.endsWith((String) filePaths.get(j))) {
					isFound = true;
					break;
				}
			}

			// 選択しているファイルのマーカーの選択状態を更新する。
			int type = m.getType();
			if (isFound) {
				// 選択する。
				type = type | 0x10;
				marker.setTitle("select");
			} else {
				// すでに選択されていたら選択解除する
				if (marker.getTitle().equals("select")) {
					// 選択解除する。
					type = type & 0xFFFFFFEF;
					// Clearing bit 0x10 with 0xFFFFFFEF turns 17 into 1 and 18 into 2. The anchor
					// is reset because the bounce may have left it raised.
					marker.setTitle("");
					marker.setAnchor(0.5f, 0.85f);
				} else {
					continue;
				}
			}
			m.setType(type);

			// 選択状態を更新する。
			BitmapDescriptor picture;
			// An unknown type keeps the title change but leaves the old icon in place.
			switch (type) {
			// タイプに応じたアイコンを選ぶ。
			case 18:
				picture = this.iconType18;
				break;
			case 2:
				picture = this.iconType2;
				break;
			case 17:
				picture = this.iconType17;
				break;
			case 1:
				picture = this.iconType1;
				break;
			default:
				continue;
			}
			marker.setIcon(picture);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// マーカーをゼロクリアする。
	// ////////////////////////////////////////////////////////////////////////////
	public void removeAll() {
		// The animation is stopped first so its timer no longer moves a marker that is about to be
		// removed.
		stopAnimation();
		ArrayList list = new ArrayList(markers.entrySet());
		for (int i = 0; i < list.size(); i++) {
			Marker an = (Marker) ((Map.Entry) list.get(i)).getKey();
			an.remove();
		}
		this.markers.clear();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// 選択しているマーカーの取得。
	// ////////////////////////////////////////////////////////////////////////////
	public Marker getSelectedMarker() {
		Marker selectedMarker = null;

		// マップエントリを配列に追加
		ArrayList list = new ArrayList(markers.entrySet());
		// Returns the first marker titled "select" in insertion order, or null when none is.
		for (int i = 0; i < list.size(); i++) {
			Marker marker = (Marker) ((Map.Entry) list.get(i)).getKey();

			String title = marker.getTitle();
			if (title.equals("select")) {
				// 選択したマーカーを返す。
				selectedMarker = marker;
				break;
			}
		}
		return selectedMarker;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// ポジションを元にヒットしているマーカーを取得
	// ////////////////////////////////////////////////////////////////////////////
	public Marker findMarkerAt(LatLng position) {
		if (position == null) {
			return null;
		}
		Point clickPos;
		// Distances are compared in screen pixels, so whether two locations merge depends on the
		// current zoom.
		Projection projection = this.map.getProjection();
		clickPos = projection.toScreenLocation(position);

		for (Marker marker : (Set<Marker>) this.markers.keySet()) {
			Point markerPos;
			markerPos = projection.toScreenLocation(marker.getPosition());

			double distance = TrackUtils.approximateDistance(clickPos.x,
					clickPos.y, markerPos.x, markerPos.y);
			int hitError = this.context.getResources().getDimensionPixelSize(
					2131165536);
			// The hit radius is half the dimension in pixels, using integer division. For example,
			// 45 px gives 22, any marker 22 px away or closer matches, and the first such marker
			// in insertion order wins.
			if (distance <= (hitError / 2)) {
				// 一致したマーカーを返す。
				return marker;
			}
		}
		return null;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// マーカーホルダーからカメラのファイルパスリストを取得
	// ////////////////////////////////////////////////////////////////////////////
	/** Same as {@link #getFilePaths(Marker)}. */
	public ArrayList getMarkerPaths(Marker marker) {
		return getFilePaths(marker);
	}

	public ArrayList getFilePaths(Marker marker) {
		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug("MarkerHolder",
					"MarkerHolder#getCameraFilePathList");
		}
		ArrayList list = null;
		MarkerInfo m = (MarkerInfo) this.markers.get(marker);
		// Returns MarkerInfo's own list rather than a copy, so changes made by the caller affect
		// the marker. Returns null for a marker not held here.
		if (m != null)
			list = m.getFilePaths();
		return list;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// マーカーホルダー内のマーカー数を取得
	// ////////////////////////////////////////////////////////////////////////////
	public int getMarkerCount() {
		return this.markers.size();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// マーカーを作成する。同じ場所にマーカーがあればそこに情報を追加する
	// ////////////////////////////////////////////////////////////////////////////
	public void makeMarker(LatLng location, int fileType, String path) {
		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug("MarkerHolder", "MarkerHolder#makeMarker");
		}
		// すでに同じ場所にマーカーがあるかどうか
		Marker markerAt = findMarkerAt(location);
		if (markerAt != null) {
			// すでにマーカーがあるのでファイルパスを追加する。
			appendMarker(markerAt, fileType, path);
		} else {
			// 無いのでマーカーを追加する。
			addNewMarker(location, fileType, path);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// 選択アイコンのクリックアニメーション停止リクエスト
	// ////////////////////////////////////////////////////////////////////////////
	public void setStopRequested(boolean bStop) {
		// The flag is read on each timer tick. While it is true, the marker rests at anchor 0.85
		// and the frame sequence restarts, but the timer keeps running.
		if (bStop == true)
			this.stopRequested = true;
		else
			this.stopRequested = false;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// 選択アイコンのクリックアニメーション
	// ////////////////////////////////////////////////////////////////////////////
	public void startAnimation() {
		// Animates only the marker selected at this moment. With none selected, nothing starts and
		// any running timer is left alone.
		Marker marker = getSelectedMarker();
		if (marker == null) {
			return;
		}

		this.stopRequested = false;

		// A previous timer is cancelled so that two timers never step the shared frame fields.
		if (this.animationTask != null) {
			this.animationTask.cancel();
		}

		// アニメーション方向
		this.frameIndex = 0;
		this.ascending = true;

		this.animationTask = new PeriodicTimer() {
			@Override
			protected void onFire() {
				// コマを往復させてアンカーを上下させる。
				if (ascending) {
					// 最後のコマ
					int lastFrame = anchorFrames.length - 1;
					// Each frame is read before the index steps. After frame 20 the direction
					// flips with the index still at 20, so each end frame shows twice and a full
					// up-and-down cycle takes 42 ticks.
					anchorY = anchorFrames[frameIndex++];
					if (lastFrame < frameIndex) {
						ascending = false;
						frameIndex = lastFrame;
					}
				} else {
					anchorY = anchorFrames[frameIndex--];
					if (frameIndex < 0) {
						ascending = true;
						frameIndex = 0;
					}
				}
				if (stopRequested) {
					// リクエストが来ていたらアニメーション終了
					marker.setAnchor(0.5f, 0.85f);
					// 最初から再生する
					frameIndex = 0;
					ascending = true;
				} else {
					marker.setAnchor(0.5f, anchorY);
				}
			}
		};

		// The period is 1000 / 21 = 47 with integer division, so one pass through the 21 frames
		// takes about one second.
		this.animationTask.schedulePeriodic(0,
				1000 / this.anchorFrames.length);
	}

	// ////////////////////////////////////////////////////////////////////////////
	// 選択アイコンのクリックアニメーション停止
	// ////////////////////////////////////////////////////////////////////////////
	public void stopAnimation() {
		// anchorY is reset only when a timer existed; the marker's own anchor stays where the last
		// tick put it.
		if (this.animationTask != null) {
			this.animationTask.cancel();
			this.animationTask = null;
			anchorY = 0.850f;
		}
		this.stopRequested = false;
	}
}
