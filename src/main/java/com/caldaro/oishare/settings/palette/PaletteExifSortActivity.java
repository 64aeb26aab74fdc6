/*
 * Screen for reordering Exif info items by dragging, then saving the order. onCreate reads an
 * ExifSortConfig with Java serialization from the private file exif_sort_config_name, falling back
 * to a new config if the file is missing or unreadable. The list adapter wraps that config's
 * keyList directly, so each drop reorders the config itself. The OK menu item serializes the
 * config back to the same file and closes the screen, while the up arrow closes it without saving.
 * Each key is shown through a string resource chosen in getExifTitleRes.
 */
package com.caldaro.oishare.settings.palette;

import android.app.ListActivity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.util.AppLog;
import com.caldaro.oishare.AppUtils;
import com.caldaro.oishare.R;
import com.caldaro.oishare.photo.edit.exif.ExifSortConfig;
import com.caldaro.oishare.palette.dragSortListView.DragSortListView;
import com.caldaro.oishare.palette.jorudan.baseAct.DeviceUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class PaletteExifSortActivity extends ListActivity
{
	private static final String logTag = PaletteExifSortActivity.class.getSimpleName();
	/**
	 * Wraps sortConfig.keyList; created in onCreate after the config is loaded.
	 */
	private ExifSortAdapter adapter;

	/** Exif表示でソートするコンフィグ */
	private ExifSortConfig sortConfig;

	/**
	 * Adapter over the Exif setting keys; ArrayAdapter keeps the list it was given, so remove and
	 * insert change sortConfig.keyList directly.
	 */
	private class ExifSortAdapter extends ArrayAdapter<String> {
		public ExifSortAdapter(List<String> items) {
			super(PaletteExifSortActivity.this, R.layout.exif_sort_item, R.id.text_name, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The base class inflates exif_sort_item or reuses convertView; a view other than
			// convertView is new and does not yet have a holder.
			View view = super.getView(position, convertView, parent);
			if (view != convertView && view != null) {
				// 新しく生成された場合
				ViewHolder holder = new ViewHolder();
				holder.nameView = (TextView) view.findViewById(R.id.text_name);
				view.setTag(holder);
			}

			// Reused views already carry the holder set when they were first inflated.
			ViewHolder holder = (ViewHolder) view.getTag();
			// The row shows a localized title rather than the raw key; the key is read from the
			// same list the adapter wraps.
			holder.nameView.setText(getExifTitleRes(sortConfig.keyList.get(position)));

			return view;
		}
	}

	private class ViewHolder {
		public TextView nameView;
	}

	/**
	 * 設定からタイトルのリソースを返す
	 *
	 * @param key Exif情報の設定名
	 * @return タイトルのリソース
	 */
	public static int getExifTitleRes(String key) {
		// Maps each of the nine known setting keys to its title string; any other key returns 0,
		// which is not a string resource.
		int mRes = 0;
		switch(key)
		{
		case "setting.exif.white.balance":
			mRes = R.string.ID_SETTINGS_SHOOTING_INFO_WHITE_BALANCE;
			break;

		case "setting.exif.photo.mode":
			mRes = R.string.ID_SETTINGS_SHOOTING_INFO_MODE;
			break;

		case "setting.exif.iso":
			mRes = R.string.ID_SETTINGS_SHOOTING_INFO_ISO;
			break;

		case "setting.exif.focal":
			mRes = R.string.ID_SETTINGS_SHOOTING_INFO_FOCAL_LENGTH;
			break;

		case "setting.exif.shutter":
			mRes = R.string.ID_SETTINGS_SHOOTING_INFO_SHUTTER;
			break;

		case "setting.exif.aperture":
			mRes = R.string.ID_SETTINGS_SHOOTING_INFO_FNO;
			break;

		case "setting.exif.lens.info":
			mRes = R.string.ID_SETTINGS_SHOOTING_INFO_LENS;
			break;

		case "setting.exif.model.name":
			mRes = R.string.ID_SETTINGS_SHOOTING_INFO_MODEL;
			break;

		case "setting.exif.exposure":
			mRes = R.string.ID_SETTINGS_SHOOTING_INFO_EXPOSURE;
			break;
		}

		return mRes;
	}

	private DragSortListView.DropListener dropListener =
		new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				// A drop onto the same position changes nothing. Otherwise the item is removed and
				// inserted at the target: for [A, B, C, D] with from 0 and to 2, removing A gives
				// [B, C, D] and inserting at 2 gives [B, C, A, D].
				if (from != to) {
					DragSortListView list = getListView();
					String item = adapter.getItem(from);
					adapter.remove(item);
					adapter.insert(item, to);
					// moveItem is called with the same indices only after the adapter data is
					// updated.
					list.moveItem(from, to);
				}
			}
		};

	@Override
	public DragSortListView getListView() {
		// The exif_sort layout's list must be a DragSortListView, or this cast throws.
		return (DragSortListView) super.getListView();
	}

	/**
	 * Exif情報の並び順設定を読み込む
	 *
	 * @return 設定クラス
	 */
	public ExifSortConfig loadConfig()
	{
		// loadConfig and saveConfig both lock this activity, so a load and a save never overlap.
		synchronized(this)
		{
			ObjectInputStream mInput = null;
			FileInputStream mFileInput = null;
			ExifSortConfig ret;
			try
			{
				mFileInput = PaletteExifSortActivity.this.openFileInput("exif_sort_config_name");
				mInput = new ObjectInputStream(mFileInput);
				// The file holds one serialized ExifSortConfig; a corrupt stream throws an
				// IOException subclass and is handled below.
				ret = (ExifSortConfig) mInput.readObject();
			}
			catch (FileNotFoundException e)
			{
				// 設定ファイルがないので初期値
				AppLog.warn(logTag, "file not found");
				ret = new ExifSortConfig();
			}
			catch (ClassNotFoundException | ClassCastException e)
			{
				// クラスが見つからない、または一致しないので初期値
				AppLog.error(logTag, "classnot found", e);
				// A stored object of another or unknown class also falls back to a new default
				// config.
				ret = new ExifSortConfig();
			}
			catch (IOException e)
			{
				AppLog.error(logTag, "io exception", e);
				ret = new ExifSortConfig();
			}
			finally
			{
				try
				{
					// The file stream is closed first, then the object stream; errors while
					// closing are ignored because ret is already set.
					if (mFileInput != null)
					{
						mFileInput.close();
					}
					if (mInput != null)
					{
						mInput.close();
						mInput = null;
					}
				}
				catch (Exception e)
				{
					// ignore
				}
			}
			return ret;
		}
	}

	/**
	 * Exif情報の並び順設定を保存する
	 */
	public void saveConfig()
	{
		synchronized(this)
		{
			FileOutputStream mFileOutput = null;
			ObjectOutputStream mOutStream = null;
		    try
		    {
		    	// MODE_PRIVATE replaces the previous file, so each save writes the whole config
		    	// again.
		    	mFileOutput = PaletteExifSortActivity.this.openFileOutput("exif_sort_config_name", MODE_PRIVATE);
		    	mOutStream = new ObjectOutputStream(mFileOutput);
		    	mOutStream.writeObject(sortConfig);
		    }
		    catch(Exception ex)
		    {
		    	// Save errors are only logged, so the OK action still finishes the screen after a
		    	// failed write.
		    	AppLog.error(logTag, "save error", ex);
		    }
		    finally
		    {
		    	try
		    	{
		    		// クローズ処理
		    		if (mOutStream != null)
		    		{
		    			// The object stream is closed before the file stream, so its buffered
		    			// bytes are flushed into the file before it closes.
		    			mOutStream.close();
		    			mOutStream = null;
		    		}
		    		if (mFileOutput != null)
		    		{
		    			mFileOutput.close();
		    			mFileOutput = null;
		    		}
		    	}
		    	catch(Exception ignore)
		    	{}
		    }
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exif_sort);

		// The config must be loaded before the adapter is built, because the adapter wraps its
		// keyList.
		sortConfig = loadConfig();
		getListView().setDropListener(dropListener);
		adapter = new ExifSortAdapter(sortConfig.keyList);
		setListAdapter(adapter);

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the menu that holds the OK item (menu_sort_ok) used to save.
		getMenuInflater().inflate(R.menu.exif_info_sort_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up closes without saving, so reordering done on this screen is dropped; the file
			// keeps the last saved order.
			finish();
			break;
		case R.id.menu_sort_ok:
			// Saves first, then finishes; super.onOptionsItemSelected still runs after both cases.
			saveConfig();
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Orientation is applied each time the window gains focus.
		if(hasFocus) {
			// スマートフォンでの画面向き設定
			boolean isUseAccelerationSensor = AppUtils.isUseAccelerationSensor(getApplication());
			if (DeviceUtil.isTablet(this)) {
				// On tablets the sensor decides the orientation only when the acceleration-sensor
				// setting is on; otherwise the requested orientation is left unchanged.
				if (isUseAccelerationSensor) {
					setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			} else {
				// Phones are always held in portrait.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}
}
