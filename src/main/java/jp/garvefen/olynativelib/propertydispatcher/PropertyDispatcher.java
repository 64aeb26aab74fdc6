/*
 * Turns the EXIF metadata of one image file into display strings and arrays for a
 * photo-information view. The constructor keeps an Android Context and builds an
 * ExifTagDataHandler, which reads the file's tags at once. Each public Dispatch method then reads
 * from that handler and returns null when there is no handler or no usable value. Private helpers
 * turn raw rationals and codes into text, using unit strings from app resources and the default
 * Locale. Codes become string resource IDs through switches and through two static lookup tables
 * that are rebuilt on each lookup; the context and handler, set only in the constructor, are the
 * shared state.
 */
package jp.garvefen.olynativelib.propertydispatcher;

import android.content.Context;
import android.content.res.Resources;

import java.util.Locale;

import com.caldaro.oishare.R;
import jp.garvefen.olynativelib.olyexiftagreader.ExifTagDataHandler;

public class PropertyDispatcher {

	/**
	 * Every resource lookup goes through this context. It is null only when the constructor got a
	 * null context, and in that case the handler also stays null, so the Dispatch methods return
	 * before any helper touches it.
	 */
	private Context mActivityContext = null;
	/**
	 * Stays null when either constructor argument is null. Every public Dispatch method checks it
	 * first, and the private helpers rely on that check rather than testing it again.
	 */
	private ExifTagDataHandler mExifHandler = null;

	/**
	 * The context is stored before the path is checked, so a null path keeps the context but
	 * leaves no handler. LoadExifData runs synchronously here, so the file is read when the object
	 * is constructed, not when the first Dispatch call is made.
	 */
	public PropertyDispatcher(String strFilePath, Context contextActivity) {

		if (null == contextActivity) {
			return;
		}
		
		// アクティビティのコンテキストを保存
		this.mActivityContext = contextActivity;
		

		if (null == strFilePath) {
			return;
		}

		// EXIF情報を格納するインスタンスを生成
		mExifHandler = new ExifTagDataHandler(strFilePath);

		// EXIF情報をロード
		mExifHandler.LoadExifData();
	}

	/**
	 * Returns a string resource ID for the handler's scene-program code, or 0 when nothing
	 * matches. A 0 result makes getShootMode fall back to the exposure mode and program. Code
	 * 0x0042 skips the table and is resolved by GetStringIDForBeauty instead. For example, code 57
	 * matches item[48] and yields IDSS_SCENE_BULB.
	 */
	private int GetSceneProgram() {

		int nStringID = 0;

		short uSceneProgram = mExifHandler.getSceneProgram();
		
		if ( 0x0042 == uSceneProgram) {

			nStringID = GetStringIDForBeauty();
			return nStringID;

		}

		// The static table must be built before getTableCount is called, because reading the
		// length of a still-null array would throw a NullPointerException. It is rebuilt on every
		// call.
		SceneProgramValueData.initilizeSceneProgramValueData();
		
		// Linear search in which the first entry with an equal code wins, so the order of the
		// table entries does not change the result.
		for (int index = 0; index < SceneProgramValueData.getTableCount(); index++) {
		
			if (uSceneProgram == SceneProgramValueData.getSceneProgramValueData(index).getSceneProgram()) {
				nStringID = SceneProgramValueData.getSceneProgramValueData(index).getStringID();
				break;
			}
		}

		return nStringID;

	}

	/**
	 * Reads the makeup record, which must have at least two elements even though only element 0 is
	 * examined. Values 1 and 3 give the beauty string and 2 gives the e-portrait string. Any other
	 * value leaves 0, so GetSceneProgram returns 0 and the shoot mode falls back to the exposure
	 * mode and program.
	 */
	private int GetStringIDForBeauty() {

		int nStringID = 0;

		short[] uAryRecord = mExifHandler.getMakeUpRecord();
		if ( null == uAryRecord) {
			return 0;
		}

		if (uAryRecord.length < 2) {
			return 0;
		}

		switch (uAryRecord[0]) {
		case 0x0001:
		case 0x0003:
			nStringID = R.string.IDSS_SCENE_BEAUTY;
			break;
		case 0x0002:
			nStringID = R.string.IDSS_SCENE_E_PORTRAIT;
			break;
		}

		return nStringID;

	}

	/**
	 * Returns the art-filter values followed by the art-effect values in one array. It returns
	 * null when there is no handler, no filter array, or when every filter entry is zero. For
	 * example, filter {0,5} with effect {1,2} gives {0,5,1,2}, while filter {0,0} gives null even
	 * when effects exist.
	 */
	public short[] DispatchArtFilter() {

		if ( null == mExifHandler) {
			return null;
		}

		// ART FILTER情報を取得
		short[] artFilterMode = mExifHandler.getArtFilterMode();
		// ART EFFECT情報を取得
		short[] artEffectMode = mExifHandler.getArtEffectMode(); 

		if (artFilterMode == null) {
			return null;
		}

		// artFilterModeに0以外の値が含まれているかチェック
		boolean bFilter = false;
		// The loop keeps going after the first nonzero entry, but the flag only ever turns true,
		// so the result is the same as stopping early.
		for(int index = 0, nNum = artFilterMode.length; index < nNum; index++) {
			// 0以外が含まれていたら判定OK
			if(artFilterMode[index] != 0) {
				bFilter = true;
			}
		}

		// すべて0なら、artFilterは無効なのでreturn 
		if(bFilter != true) {
			return null;
		}

		// Filterと(Effect)を連結した最終表示用のアートフィルター情報配列を生成
		int nNum = artFilterMode.length;	// artFilterModeの要素数
		if(artEffectMode != null) {
			nNum += artEffectMode.length;	// artEffectModeの要素数を加算 
		}
		// When there is no effect array, the result is just a copy of the filter array with the
		// same length.
		short[] retArFilter = new short[nNum];

		// フィルター情報をコピー
		for(int index = 0; index < artFilterMode.length; index++) {
			retArFilter[index] = artFilterMode[index];
		}

		// エフェクト情報をコピー(artEffectModeが有効な場合のみ)
		if(artEffectMode != null) {
			for(int index = 0; index < artEffectMode.length; index++) {
				retArFilter[artFilterMode.length + index] = artEffectMode[index];
			}
		}

		return retArFilter;
	}


	/**
	 * Passes the handler's UTC capture time through without reformatting.
	 */
	public String DispatchDateTimeOriginalUTC() {

		if ( null == mExifHandler) {
			return null;
		}

		// UTC撮影日時
		String aUTCDateTime = mExifHandler.getDateTimeOriginalUTC();

		return aUTCDateTime;

	}

	/**
	 * Returns null only for a missing handler or a missing bias array; a zero denominator still
	 * produces a 0.0 string.
	 */
	public String DispatchExposure() {

		if ( null == mExifHandler) {
			return null;
		}

		// Exposure情報（自動で文字列化され、単位も系内に格納される）
		String aExposureValue = getExposure();

		// 露出補正値
		return aExposureValue;

	}
	
	/**
	 * Prefers the stored 35mm-equivalent value and otherwise derives one from the measured focal
	 * length and angle of view; see getFocusLength35.
	 */
	public String DispatchFocusLength35() {

		if ( null == mExifHandler) {
			return null;
		}

		// Focus Lentgh35情報（自動で文字列化され、単位も系内に格納される）
		String aFocusLength = getFocusLength35();

		// 35mm判換算の焦点距離
		return aFocusLength;

	}

	/**
	 * Returns null when the F-number is missing, has a zero denominator or has a zero quotient.
	 */
	public String DispatchApertureValue() {

		if ( null == mExifHandler) {
			return null;
		}

		String aApertureValue;
		// Aperture情報（自動で文字列化され、単位も系内に格納される）
		aApertureValue = getApertureValue();

		// 絞り値
		return aApertureValue;

	}

	/**
	 * Returns null without a handler, when the handler's lens check flag is off, or when no lens
	 * name can be built.
	 */
	public String DispatchLensInfo() {

		String aLensInfo = null;

		if ( null == mExifHandler) {
			aLensInfo = null;
			return aLensInfo;
		}

		// Lens Info情報（自動で文字列化）
		aLensInfo = getLensInfo();

		// 交換式レンズ情報
		return aLensInfo;

	}



	/**
	 * Returns a localized mode name, possibly followed by an AE-lock suffix, or null when neither
	 * the scene program nor the exposure mode gives a name.
	 */
	public String DispatchShootMode() {

		if ( null == mExifHandler) {
			return null;
		}

		// ShootMode(撮影モード)情報（自動で文字列化）
		String aShootMode = getShootMode();
		
		// 撮影モード
		return aShootMode;

	}

	/**
	 * A speed of 0 counts as absent. Otherwise the number is appended without a space or
	 * localization, so 200 becomes "ISO200".
	 */
	public String DispatchISO() {

		if ( null == mExifHandler) {
			return null;
		}

		// ISO感度（自動で文字列化）
		short isoSpeed = mExifHandler.getISOSpeedRating();

		if (0 != isoSpeed) {
			// ISO感度
			return "ISO" + String.valueOf(isoSpeed);
		} else {
			return null;
		}
	}

	/**
	 * Delegates to getShutterSpeed, which returns null for a missing or zero exposure-time
	 * rational.
	 */
	public String DispatchShutterSpeed() {

		if ( null == mExifHandler) {
			return null;
		}

		// ShutterSpeed(シャッタースピード)情報（自動で文字列化）
		String aShutterSpeed = getShutterSpeed();

		// シャッタースピード
		return aShutterSpeed;
	}

	/**
	 * Returned exactly as the handler supplies it, with no unit or formatting added.
	 */
	public String DispatchGPSImgDirection() {

		if ( null == mExifHandler) {
			return null;
		}

		String aGPSImgDirection = mExifHandler.getGPSImgDirection();
		
		return aGPSImgDirection;

	}

	/**
	 * The formatted longitude carries no hemisphere letter, so callers pair it with
	 * DispatchGPSLongitudeRef.
	 */
	public String DispatchGPSLongitude() {

		if ( null == mExifHandler) {
			return null;
		}

		// GPSLongitude(経度)情報（自動で文字列化）
		String aGPSLongitude = getGPSLongitude();
		
		// Both branches return the same value, so this simply passes through the result of
		// getGPSLongitude.
		if ( aGPSLongitude != null ) {
			return aGPSLongitude;
		} else {
			return null;
		}

	}

	public String DispatchGPSLongitudeRef() {

		if ( null == mExifHandler) {
			return null;
		}

		// Returned as read from the handler and not localized.
		String aGPSLongitudeRef = mExifHandler.getGPSLongitudeRef();
		
		// LongitudeRef情報
		return aGPSLongitudeRef;

	}

	/**
	 * Same degree, minute and second formatting as the longitude; see getGPSLatitude.
	 */
	public String DispatchGPSLatitude() {

		if ( null == mExifHandler) {
			return null;
		}

		// GPSLatitude(緯度)情報（自動で文字列化）
		String aGPSLatitude = getGPSLatitude();

		// Both branches return the same value, so the result of getGPSLatitude passes through
		// unchanged.
		if ( aGPSLatitude != null) {
			return aGPSLatitude;
		} else {
			return null;
		}

	}

	public String DispatchGPSLatitudeRef() {

		if ( null == mExifHandler) {
			return null;
		}

		// LatitudeRef情報
		String aGPSLatitudeRef = mExifHandler.getGPSLatitudeRef();
		
		// Passed through unchanged, just like the longitude reference.
		return aGPSLatitudeRef;

	}

	public String DispatchGPSStatus() {

		if ( null == mExifHandler) {
			return null;
		}

		// Status（計測状態の情報）
		String aGPSStatus = mExifHandler.getGPSStatus();
		
		// The status string comes straight from the handler and is not mapped to a resource
		// string.
		return aGPSStatus;

	}

	/**
	 * Returns null for white-balance modes other than 1, 2 and 3, and when mode 3 produces no name
	 * and no color temperature.
	 */
	public String DispatchWhiteBalance() {

		if ( null == mExifHandler) {
			return null;
		}

		// WhiteBalance(ホワイトバランス)情報（自動で文字列化）
		String aWhiteBalance = getWhiteBalance();

		// ホワイトバランス
		return aWhiteBalance;

	}

	public String DispatchShootingDate() {

		if ( null == mExifHandler) {
			return null;
		}

		// 撮影日時
		String aShootingDate = mExifHandler.getDateTimeOriginal();

		// Local capture time as the handler formats it; compare DispatchDateTimeOriginalUTC.
		return aShootingDate;

	}

	public String DispatchModelName() {

		if ( null == mExifHandler) {
			return null;
		}

		// 機種名称
		String amodelName = mExifHandler.getModelName();

		// The model name is shown as stored, with no lookup or trimming here.
		return amodelName;

	}

	 
	/**
	 * A true flag returns element 0 and false returns element 1. Both are plain integers with no
	 * unit, and a non-null array must hold at least two elements.
	 */
	public String DispatchAltitude_depth(boolean bDepth) {
		if (null == mExifHandler) {
			return null;
		}

		long[] aAltitudeDepth = mExifHandler.getAltitudeDepth();
		if ( null == aAltitudeDepth) {
			return null;
		}
		if ( true == bDepth) {
			// 高度・水深
			return String.valueOf(aAltitudeDepth[0]);
		} else {
			return String.valueOf(aAltitudeDepth[1]);
		}
	}
		
	/**
	 * Zero counts as missing. A nonzero value is returned as a bare integer without the hPa unit.
	 */
	public String DispatchPressure_hPa() {
		if (null == mExifHandler) {
			return null;
		}

		/* hPa */
		short aPressure_hPa = mExifHandler.getPressure_hPa();

		// A reading of exactly 0 cannot be told apart from an absent value, so it is reported as
		// null.
		if ( 0 != aPressure_hPa) {
			// 気圧
			return String.valueOf(aPressure_hPa);
		} else {
			return null;
		}
	} 


	//--------------------------------------------------------
	// getWhiteBalance() 
	//--------------------------------------------------------
	private String getWhiteBalance(){

		// Builds the text from the white-balance mode. Mode 1 gives a temperature such as "5300K"
		// followed by any adjustment. Mode 2 gives the raw gray point name with no adjustment.
		// Mode 3 gives a preset name and/or temperature followed by any adjustment. Any other mode
		// leaves the empty string, which is turned into null at the end.
		String aWhiteBalanceValue = "";
		// Placeholder used by mode 3 when the color temperature is zero.
		String colorTemp = "---";

		short balance = mExifHandler.getWhiteBalanceMode();
		short colorTempValue = mExifHandler.getColorTemperature();
		short presetWBValue  = mExifHandler.getPresetWhiteBalance();
		short[] adjustValue  = mExifHandler.getWhiteBalanceAdjust();
		int nStringID = 0;

		// mActivityContext is non-null here because a handler exists only when the constructor
		// received a context.
		Resources ru = mActivityContext.getResources();
		String unit_step = ru.getString(R.string.IDSS_UNIT_STEP);

		boolean isColorTemp = false;	// 色温度が取得できたか
		boolean bAdjust = false;		// 補正値を付加するか

		switch( balance ){

		case 1:
			// Mode 1 formats the temperature even when it is zero, so a stored 0 appears as "0K".
			aWhiteBalanceValue = String.format("%dK", colorTempValue);
			bAdjust = true;
			break;

		case 2://RawGrayPoint
			aWhiteBalanceValue = mActivityContext.getResources().getString(R.string.IDSS_RAW_GRAY_POINT);
			break;

		case 3:

			if (colorTempValue != 0) {
				colorTemp = String.format("%dK", colorTempValue);
				isColorTemp = true;
			}
			aWhiteBalanceValue = colorTemp;


			// First pass maps the preset code to a resource ID; codes not listed give 0.
			switch( presetWBValue ){

			case 0x0000:
				nStringID = R.string.IDSS_WB_AWB1;
				break;
			case 0x0001:
				nStringID = R.string.IDSS_WB_AWB2;
				break;
			case 0x0010:
				nStringID = R.string.IDSS_FINE_WITH_SHADE;
				break;
			case 0x0011:
				nStringID = R.string.IDSS_CLOUDY_WEATHER;
				break;
			case 0x0012:
				nStringID = R.string.IDSS_FINE_WEATHER;
				break;
			case 0x0014:
				nStringID = R.string.IDSS_TUNGSTEN_LIGHT;
				break;
			case 0x0015:
				nStringID = R.string.IDSS_TUNGSTEN_LIGHT_LIKE;
				break;
			case 0x0016:
				nStringID = R.string.IDSS_SUNSET;
				break;
			case 0x0021:
				nStringID = R.string.IDSS_DAYLIGHT_WHITE_FLUORESCENT;
				break;
			case 0x0022:
				nStringID = R.string.IDSS_DAY_WHITE_FLUORESCENT;
				break;
			case 0x0023:
				nStringID = R.string.IDSS_COOL_WHITE_FLUORESCENT;
				break;
			case 0x0024:
				nStringID = R.string.IDSS_EXIF_IFD2_CONT_LIGHTSOURCE15;
				break;
			case 0x0043:
				nStringID = R.string.IDSS_UNDERWATER_WB;
				break;
			case 0x0044:
				nStringID = R.string.IDSS_WB_UNDERWATER_SHALLOW;
				break;
			case 0x0045:
				nStringID = R.string.IDSS_WB_UNDERWATER_DEEP;
				break;
			case 0x0100:
				nStringID = (int)R.string.IDSS_CUSTOM_WB1;
				break;
			case 0x0101:
				nStringID = (int)R.string.IDSS_CUSTOM_WB2;
				break;
			case 0x0102:
				nStringID = (int)R.string.IDSS_CUSTOM_WB3;
				break;
			case 0x0103:
				nStringID = (int)R.string.IDSS_CUSTOM_WB4;
				break;
			case 0x0200:
				nStringID = (int)R.string.IDSS_CAM_CUSTOM_WB1;
				break;
			case 0x0201:
				nStringID = (int)R.string.IDSS_CAM_CUSTOM_WB2;
				break;
			case 0x0202:
				nStringID = (int)R.string.IDSS_CAM_CUSTOM_WB3;
				break;
			case 0x0203:
				nStringID = (int)R.string.IDSS_CAM_CUSTOM_WB4;
				break;
			default:
				nStringID = 0;
				break;
			}

			// Second pass decides how the name and temperature combine. Camera custom presets
			// 0x0200 to 0x0203 show the name, with the temperature in parentheses when it is
			// known, for example name plus "(5000K)". All other presets keep the temperature when
			// it is known and otherwise fall back to the name, or to empty.
			switch( presetWBValue ){

			case 0x0200:
			case 0x0201:
			case 0x0202:
			case 0x0203:
				// カメラカスタムWBは名称の後ろに色温度を付加
				if (nStringID != 0) {
					if (isColorTemp) {
						aWhiteBalanceValue = mActivityContext.getResources().getString(nStringID) + "(" + colorTemp + ")";
					}
					else {
						aWhiteBalanceValue = mActivityContext.getResources().getString(nStringID);
					}
				}
				break;

			default:
				// 色温度が取れていればそれを優先
				if (!isColorTemp) {
					if (nStringID != 0) {
						aWhiteBalanceValue = mActivityContext.getResources().getString(nStringID);
					}
					else {
						aWhiteBalanceValue = "";
					}
				}
				break;
			}

			// Mode 3 always allows the adjustment suffix, whichever name or temperature was
			// chosen.
			bAdjust = true;
			break;

		default:
			break;
		}

		// Only arrays of length 1 or 2 add a suffix. A missing array, or any other length, leaves
		// the text unchanged.
		int nNum = 0;
		if (adjustValue != null)
		{
			nNum = adjustValue.length;
		}

		if (bAdjust && (aWhiteBalanceValue != "---"))
		{
			// Zero components are left out and positive ones get an explicit plus sign; %d prints
			// negative values with their minus sign. With the step unit U, {3,-2} appends " +3U(R)
			// -2U(G)", {0,4} appends " +4U(G)", and {0,0} appends nothing.
			switch(nNum)
			{
			case 1:
				if (adjustValue[0] > 0)
				{
					aWhiteBalanceValue += String.format(" +%d%s", adjustValue[0], unit_step);
				}
				else if (adjustValue[0] < 0)
				{
					aWhiteBalanceValue += String.format(" %d%s", adjustValue[0], unit_step);
				}

				break;

			case 2:
				if (adjustValue[0] > 0)
				{
					if(adjustValue[1] > 0)
					{
						aWhiteBalanceValue += String.format(" +%d%s(R) +%d%s(G)", 
								adjustValue[0], unit_step, adjustValue[1], unit_step);
					}
					else if (adjustValue[1] < 0)
					{
						aWhiteBalanceValue += String.format(" +%d%s(R) %d%s(G)", 
								adjustValue[0], unit_step, adjustValue[1], unit_step);
					}
					else
					{
						aWhiteBalanceValue += String.format(" +%d%s(R)", 
								adjustValue[0], unit_step);
					}
				}
				else if (adjustValue[0] < 0)
				{
					if(adjustValue[1] > 0)
					{
						aWhiteBalanceValue += String.format(" %d%s(R) +%d%s(G)", 
								adjustValue[0], unit_step, adjustValue[1], unit_step);
					}
					else if (adjustValue[1] < 0)
					{
						aWhiteBalanceValue += String.format(" %d%s(R) %d%s(G)", 
								adjustValue[0], unit_step, adjustValue[1], unit_step);
					}
					else
					{
						aWhiteBalanceValue += String.format(" %d%s(R)", 
								adjustValue[0], unit_step);
					}
				}
				else
				{
					if(adjustValue[1] > 0)
					{
						aWhiteBalanceValue += String.format(" +%d%s(G)", 
								adjustValue[1], unit_step);
					}
					else if (adjustValue[1] < 0)
					{
						aWhiteBalanceValue += String.format(" %d%s(G)", 
								adjustValue[1], unit_step);
					}
				}
				break;
			}
		}

		// An empty result, such as from an unknown mode or from mode 3 with neither name nor
		// temperature, is reported as null rather than as an empty string.
		if(aWhiteBalanceValue == null)
		{
			return null;
		}
		else if (aWhiteBalanceValue.equals(""))
		{
			return null;
		}
		return aWhiteBalanceValue;
	}


	//--------------------------------------------------------
	// getShutterSpeed() 
	//--------------------------------------------------------
	private String getShutterSpeed() {

		// Formats the exposure-time rational (element 0 over element 1) as seconds. It returns
		// null when the array is missing or either part is zero. When synchro-scan mode is 1, one
		// decimal place is always shown; otherwise whole quotients print as integers. A bulb scene
		// program adds a prefix to the result.
		String aShutterSpeedValue = null;

		long[] aSSValue = mExifHandler.getExposureTime();
		if(aSSValue == null) {
			return aShutterSpeedValue;
		}

		int labelValue = -1;
		long molecule = aSSValue[0];
		long denominator = aSSValue[1];
		if ((molecule == 0) || (denominator == 0)) {
			return aShutterSpeedValue;
		}

		boolean synchroScanFlg = false;	// 低速パルススキャン指定されているかの判別フラグ true:指定あり(小数表示)/false:指定なし
		short nSync = mExifHandler.getSynchroScanMode();
		if(1 == nSync) {
			synchroScanFlg = true;	// 低速パルススキャン指定あり
		}

		// Shutter Speed算出＆文字列作成
		boolean bDecimal = false;
		Resources ru = mActivityContext.getResources();
		String unit_sec = ru.getString(R.string.IDSS_UNIT_SEC);
		Locale locale = Locale.getDefault();

		if(molecule > denominator) {
			// (1秒より長い)
			labelValue = (int)((double)molecule / denominator);
			// Compares the floating-point quotient with the truncated integer quotient to detect a
			// remainder. For example, 5/2 gives 2.5 > 2, so the text is "2.5" plus the unit, while
			// 4/2 gives 2.0, which is not greater than 2, so the text is "2" plus the unit.
			bDecimal = ((double)molecule / denominator) > (molecule / denominator);
			if((bDecimal != true) && (synchroScanFlg != true)) {
				// 割り切れる場合は整数表示
				aShutterSpeedValue = String.format(locale , "%d %s", labelValue, unit_sec);
			}
			else {
				// 小数表示
				double dValue = (double)molecule / denominator;
				aShutterSpeedValue = String.format(locale, "%.1f %s",dValue, unit_sec);
			}
		}
		else if(molecule < denominator) {
			// (1秒未満)
			labelValue = (int)((double)denominator / molecule);
			// Shows the reciprocal. For example, 1/250 gives "1/250" plus the unit, while 3/1000
			// gives 333.33 > 333, so the text is "1/333.3" plus the unit.
			bDecimal = ((double)denominator / molecule) > (denominator / molecule);
			if((bDecimal != true) && (synchroScanFlg != true)) {
				// 割り切れる場合は整数表示
				aShutterSpeedValue = String.format(locale ,"1/%d %s", labelValue, unit_sec);
			}
			else {
				// 小数表示
				double dValue = (double)denominator / molecule;
				aShutterSpeedValue = String.format(locale ,"1/%.1f %s", dValue, unit_sec);
			}
		}
		else if ((molecule == denominator) && (denominator != 0)) {
			// (1秒)
			labelValue = (int)(molecule / denominator); 
			// Equal nonzero parts always give a label of 1, so the text is "1" plus the seconds
			// unit.
			aShutterSpeedValue = String.format(locale ,"%d %s", labelValue, unit_sec);
		}
		else {
			return aShutterSpeedValue;	// denominatorが0の場合は、aShutterSpeedValueがnullのままreturnする
		}

		// バルブの場合はモード名とシャッタースピードを連結
		short nSceneProgram = mExifHandler.getSceneProgram();
		// 57 is the scene code that the scene table maps to IDSS_SCENE_BULB. In that case the
		// result becomes the bulb name, a slash and the time, such as the bulb string followed by
		// "/30" and the unit.
		if (57 == nSceneProgram){
			String BULB = ru.getString(R.string.IDSS_SCENE_BULB);
			String modeShutter = BULB + "/";
			modeShutter += aShutterSpeedValue;
			return modeShutter;
		}

		return aShutterSpeedValue;
	}


	//--------------------------------------------------------
	// getShootMode() 
	//--------------------------------------------------------
	private String getShootMode() {

		// Prefers the scene-program name from GetSceneProgram. Otherwise, exposure mode 0 uses
		// exposure program values 1 to 8, and modes 1 to 5 use their own strings. An AE lock value
		// of 1 appends "+" and the AEL unit string. An empty name becomes null, so the AEL suffix
		// never appears on its own.
		String aExposureProgramValue;
		String shootModeStr = null;
		int nStringID = 0;

		// All three values are read up front, even though a scene-program hit uses only the AE
		// lock value.
		short uExposureprogram = mExifHandler.getExposureProgram();
		short uExposuremode  = mExifHandler.getExposureMode();
		short uAELock = mExifHandler.getAELock(); 

		Resources ru = mActivityContext.getResources();

		nStringID = GetSceneProgram();
		if(nStringID != 0) {
			shootModeStr = ru.getString(nStringID);

			if ( 1 == uAELock) {
				shootModeStr = shootModeStr + "+" + ru.getString((R.string.IDSS_UNIT_AEL));
			}
			return shootModeStr;
		}
		else {
			// Exposure mode 0 defers to the exposure program. There, program 0 or any unknown
			// program gives an empty string, which is turned into null below.
			switch( uExposuremode ) {
			case 0:
				switch( uExposureprogram ){
				case 1:
					aExposureProgramValue = mActivityContext.getResources().getString(R.string.IDSS_EXIF_IFD2_CONT_EXPOSUREPROGRAM1);
					break;
				case 2:
					aExposureProgramValue = mActivityContext.getResources().getString(R.string.IDSS_EXIF_IFD2_CONT_EXPOSUREPROGRAM2);
					break;
				case 3:
					aExposureProgramValue = mActivityContext.getResources().getString(R.string.IDSS_EXIF_IFD2_CONT_EXPOSUREPROGRAM3);
					break;
				case 4:
					aExposureProgramValue = mActivityContext.getResources().getString(R.string.IDSS_EXIF_IFD2_CONT_EXPOSUREPROGRAM4);
					break;
				case 5:
					aExposureProgramValue = mActivityContext.getResources().getString(R.string.IDSS_EXIF_IFD2_CONT_EXPOSUREPROGRAM5);
					break;
				case 6:
					aExposureProgramValue = mActivityContext.getResources().getString(R.string.IDSS_EXIF_IFD2_CONT_EXPOSUREPROGRAM6);
					break;
				case 7:
					aExposureProgramValue = mActivityContext.getResources().getString(R.string.IDSS_EXIF_IFD2_CONT_EXPOSUREPROGRAM7);
					break;
				case 8:
					aExposureProgramValue = mActivityContext.getResources().getString(R.string.IDSS_EXIF_IFD2_CONT_EXPOSUREPROGRAM8);
					break;
				case 0:
				default:
					aExposureProgramValue = "";
					break;
				}
				break;

			case 1:
				aExposureProgramValue = mActivityContext.getResources().getString(R.string.IDSS_MANUAL_PHOTOGRAPHY);
				break;
			case 2:
				aExposureProgramValue = mActivityContext.getResources().getString(R.string.IDSS_PROGRAM_PHOTOGRAPHY);
				break;
			case 3:
				aExposureProgramValue = mActivityContext.getResources().getString(R.string.IDSS_APERTURE_PRIORITY_PHOTOGRAPHY);
				break;
			case 4:
				aExposureProgramValue = mActivityContext.getResources().getString(R.string.IDSS_SHUTTER_PRIORITY_PHOTOGRAPHY);
				break;
			case 5:
				aExposureProgramValue = mActivityContext.getResources().getString(R.string.IDSS_PROGRAM_SHIFT_PHOTOGRAPHY);
				break;
			default:
				aExposureProgramValue = "";
			}

			shootModeStr = aExposureProgramValue;

		}

		// Only the fallback path reaches this point, because the scene-program branch has already
		// returned with its own AEL handling.
		if (shootModeStr != null) {
			if (! shootModeStr.equals("")) {
				if ( 1 == uAELock) {
					shootModeStr = shootModeStr + "+" + ru.getString(R.string.IDSS_UNIT_AEL);
				}
			}else{shootModeStr=null;}
		}

		return shootModeStr;
	}


	//--------------------------------------------------------
	// getLensInfo() 
	//--------------------------------------------------------
	private String getLensInfo(){

		// Gives no lens text unless the handler's lens check flag is set. A lens name is required.
		// When an adapter name is non-empty it is appended after " + ", giving the lens name, " +
		// " and the adapter name.
		boolean isCheckLensInfo = mExifHandler.getCheckLensInfo();
		if ( !isCheckLensInfo) {
			return null;
		}

		String lensInfo = GetLensName();
		String adapterName = GetLensAdapterName();

		if (null == lensInfo) {
			return null;
		}

		if (null != adapterName && adapterName.length() > 0) 
		{
			lensInfo += " + ";
			lensInfo += adapterName;
		}

		if (!lensInfo.equals("")) {
			return lensInfo;
		}

		return null;

	}

	//--------------------------------------------------------
	// getExposure() 
	//--------------------------------------------------------
	private String getExposure()
	{
		// Divides bias element 0 by element 1 and prints one decimal with the EV unit, adding a
		// plus sign only for positive values. For example, {1,3} gives "+0.3" and {-2,3} gives
		// "-0.7", each followed by the unit. A zero denominator, or a zero numerator, yields "0.0"
		// with no sign.
		String aExposureValue = "";

		short[] uAExposureBias = mExifHandler.getExposureBias();

		//数値取ってくるのみ単位っているの忘れるなよ
		if ( null == uAExposureBias) {
			return null;
		}
	
		Resources ru = mActivityContext.getResources();
		String unit_Ev = ru.getString(R.string.IDSS_UNIT_EV);
		Locale locale = Locale.getDefault();

		if (uAExposureBias[1] == 0) {
			aExposureValue = String.format("0.0 %s", unit_Ev);
		}
		else {
			double value = (double)uAExposureBias[0] / uAExposureBias[1];

			if (value > 0) {
				aExposureValue = String.format(locale, "+%.1f %s", value , unit_Ev);
			} else {
				aExposureValue = String.format(locale, "%.1f %s", value, unit_Ev);
			}
		}

		return aExposureValue;
	}


	//--------------------------------------------------------
	// getFocusLength35() 
	//--------------------------------------------------------
	private String getFocusLength35() {
		//焦点距離(35mm判換算値(s))
		short sFoculLength35 = mExifHandler.getFocusLength35();

		// Uses the stored 35mm value when it is nonzero, printing it with one decimal, so 50
		// becomes "50.0" plus the mm unit. Otherwise it computes 43.2 times the measured focal
		// length divided by the measured angle of view. For example, focal {120,10} = 12.0 and
		// angle {216,10} = 21.6 give 43.2 × 12 / 21.6 = 24.0, shown as "24.0" plus the unit.
		Resources ru = mActivityContext.getResources();
		String unit_mm = ru.getString(R.string.IDSS_UNIT_MM);
		Locale locale = Locale.getDefault();

		if (0 != sFoculLength35) {
			return String.format(locale, "%.1f%s", (double)sFoculLength35, unit_mm);
		}
		else {
			//焦点距離(実測値)
			short[] szFocalLength = mExifHandler.getFocalLength();
			String aFocalLengthValue = null;

			if ( null == szFocalLength) {
				return aFocalLengthValue;
			}
			// A zero numerator or denominator in either rational ends with null before any
			// division is done.
			if ( (0 == szFocalLength[0]) || (0 == szFocalLength[1])) {
				return aFocalLengthValue;
			}

			double dFocul = (double)szFocalLength[0]; //0x9205
			dFocul = dFocul / (double)szFocalLength[1];

			//画角(実測値)
			short[] szAngle = mExifHandler.getAngleOfView();

			if ( null == szAngle) {
				return aFocalLengthValue;
			}
			if ( (0 == szAngle[0]) || (0 == szAngle[1])) {
				return aFocalLengthValue;
			}

			double dAngleFov = (double)szAngle[0];			//0xA40B
			dAngleFov = dAngleFov / (double)szAngle[1];

			if ((dAngleFov != 0) && (0 != dFocul)) {
				double d35 = 43.2 * dFocul / dAngleFov;
				aFocalLengthValue = String.format(locale, "%.1f%s", d35, unit_mm);
			}

			return aFocalLengthValue;
		}
	}

	//--------------------------------------------------------
	// getApertureValue() 
	//--------------------------------------------------------
	private String getApertureValue()
	{
		// F-number rational. It returns null for a missing array, a zero denominator or a zero
		// quotient. The whole-number test compares the quotient with the numerator, which holds
		// only when the denominator is 1. For example, {8,1} gives the F prefix and "8", {28,10}
		// gives "2.8", and {80,10} gives "8.0".
		short[] uAryApertureValue = mExifHandler.getFNumber(); 
		String aApertureValue = null;

		if ( null == uAryApertureValue) {
			return aApertureValue;
		}
		if ( 0 != uAryApertureValue[1]){

			double dValue = uAryApertureValue[0] / (double)uAryApertureValue[1];

			if ( dValue != 0.0) {
				Resources ru = mActivityContext.getResources();
				String unit_F = ru.getString(R.string.IDSS_UNIT_F);
				Locale locale = Locale.getDefault();

				if ( dValue == (double)uAryApertureValue[0]) {
					aApertureValue = String.format(locale, "%s%.0f", unit_F, dValue);
				}
				else {
					aApertureValue = String.format(locale, "%s%.1f", unit_F, dValue);
				}
			}
		}

		return aApertureValue;
	}

	//--------------------------------------------------------
	// getGPSLatitude() 
	//--------------------------------------------------------
	private String getGPSLatitude() {

		// Expects six longs: numerator and denominator for degrees, minutes and seconds. Any zero
		// denominator, or any other length, returns null. Each part is printed with
		// floor(log10(denominator)) decimal places. For example, {35,1,4012,100,0,1} gives "35",
		// the degree mark, "40.12", the minute mark, "0" and the second mark.
		long[] aLatitude = mExifHandler.getGPSLatitude();
		if ( null == aLatitude) {
			return null;
		}
		// 度・分・秒それぞれの分子と分母
		if ( 6 != aLatitude.length) {
			return null;
		}
		if ( (0 == aLatitude[1]) || (0 == aLatitude[3]) || (0 == aLatitude[5])) {
			return null;
		}

		double dDegree = (double)aLatitude[0] / aLatitude[1];
		double dMinute = (double)aLatitude[2] / aLatitude[3];
		double dSecond = (double)aLatitude[4] / aLatitude[5];
		// 分が0で秒の分母が1以外の場合は秒を表示しない
		boolean bSecond = !(aLatitude[2] == 0 && aLatitude[5] != 1);

		Resources ru = mActivityContext.getResources();
		String unit_deg = ru.getString(R.string.IDSS_UNIT_DEG_MARK);
		String unit_min = ru.getString(R.string.IDSS_UNIT_MIN_MARK);
		String unit_sec = ru.getString(R.string.IDSS_UNIT_SEC_MARK);
		Locale locale = Locale.getDefault();

		// 分母に応じた小数点以下の桁数で書式を作成
		StringBuilder format = new StringBuilder();
		// The doubled percent sign produces a literal % in the built pattern, so each appended
		// piece becomes a conversion such as %.2f followed by its unit mark. The final format call
		// then fills in the values.
		format.append(String.format(locale, "%%.%df%s", (int)Math.log10(aLatitude[1]), unit_deg));
		format.append(String.format(locale, "%%.%df%s", (int)Math.log10(aLatitude[3]), unit_min));

		// Seconds are dropped only when the minutes numerator is 0 and the seconds denominator is
		// not 1. In that case just two values are passed to the two-conversion pattern.
		if (bSecond) {
			format.append(String.format(locale, "%%.%df%s", (int)Math.log10(aLatitude[5]), unit_sec));
			return String.format(locale, format.toString(), dDegree, dMinute, dSecond);
		}

		return String.format(locale, format.toString(), dDegree, dMinute);
	}

	//--------------------------------------------------------
	// getGPSLongitude() 
	//--------------------------------------------------------
	private String getGPSLongitude() {

		// Same parsing and formatting as getGPSLatitude, applied to the longitude array. Any
		// change to one method needs to be mirrored in the other.
		long[] aLongitude = mExifHandler.getGPSLongitude();
		if ( null == aLongitude) {
			return null;
		}
		// 度・分・秒それぞれの分子と分母
		if ( 6 != aLongitude.length) {
			return null;
		}
		if ( (0 == aLongitude[1]) || (0 == aLongitude[3]) || (0 == aLongitude[5])) {
			return null;
		}

		double dDegree = (double)aLongitude[0] / aLongitude[1];
		double dMinute = (double)aLongitude[2] / aLongitude[3];
		double dSecond = (double)aLongitude[4] / aLongitude[5];
		// 分が0で秒の分母が1以外の場合は秒を表示しない
		boolean bSecond = !(aLongitude[2] == 0 && aLongitude[5] != 1);

		Resources ru = mActivityContext.getResources();
		String unit_deg = ru.getString(R.string.IDSS_UNIT_DEG_MARK);
		String unit_min = ru.getString(R.string.IDSS_UNIT_MIN_MARK);
		String unit_sec = ru.getString(R.string.IDSS_UNIT_SEC_MARK);
		Locale locale = Locale.getDefault();

		// 分母に応じた小数点以下の桁数で書式を作成
		StringBuilder format = new StringBuilder();
		format.append(String.format(locale, "%%.%df%s", (int)Math.log10(aLongitude[1]), unit_deg));
		format.append(String.format(locale, "%%.%df%s", (int)Math.log10(aLongitude[3]), unit_min));

		if (bSecond) {
			format.append(String.format(locale, "%%.%df%s", (int)Math.log10(aLongitude[5]), unit_sec));
			return String.format(locale, format.toString(), dDegree, dMinute, dSecond);
		}

		return String.format(locale, format.toString(), dDegree, dMinute);
	}

	/**
	 * Tries sources in order: the Exif 2.3 lens model name; then, for lens IDs whose first two
	 * bytes are zero, the old table searched by bytes 2 and 3 followed by the handler's lens name;
	 * then GetExifLensSpecification; and finally a focal range and aperture built from the
	 * individual lens fields. It returns null if every source comes up empty.
	 */
	private String GetLensName() {

		// Exif2.3情報からレンズ情報取得
		String uNick = mExifHandler.getExif23LensModelName();
		if (null != uNick) {
			return uNick;
		}

		byte[] uAryLensID = mExifHandler.getLensID();
		if (uAryLensID != null) {	// getLensIDの戻り値にnullが許容されているため、nullチェックを追加
			// LensIDからレンズ情報取得
			// レンズIDの先頭2バイトが0x0000の時は旧レンズテーブルから検索する
			if (uAryLensID[0] == 0x00 && uAryLensID[1] == 0x00) {
				OldLensNameTableData.initilizeOldLensNameTable();

				for (int index = 0; index < OldLensNameTableData.getTableCount(); index++) {

					// Byte 2 is compared with kindLow and byte 3 with kindHigh. For example, ID
					// bytes {0,0,1,6} match item[21].
					if (uAryLensID[2] == OldLensNameTableData.getOldLensNameTable(index).getKindLow() &&  uAryLensID[3] == OldLensNameTableData.getOldLensNameTable(index).getKindHigh()){

						return OldLensNameTableData.getOldLensNameTable(index).getName();
					}

				}

				// Reached only for zero-prefixed IDs that are not in the table. IDs with a nonzero
				// prefix never consult the handler's lens name.
				String name = mExifHandler.getLensName();
				if (name != null) {
					return name;
				}
			}
		}

		// LensSpecificationからレンズ情報取得
		String strLensSpecification = GetExifLensSpecification();
		if (strLensSpecification != null) {
			return strLensSpecification;
		}

		Locale locale = Locale.getDefault();

		// 焦点距離
		boolean bMinFocul = mExifHandler.getbLensMinFocalLength();
		boolean bMaxFocul = mExifHandler.getbLensMaxFocalLength();
		short nMinFocul = mExifHandler.getLensMinFocalLength();
		short nMaxFocul = mExifHandler.getLensMaxFocalLength();
		String strFoculResult = null;

		Resources r = mActivityContext.getResources();
		String strMillimetre = r.getString(R.string.IDSS_UNIT_MM);

		// When both limits are valid and differ, the text is "min-max"; otherwise it uses the
		// maximum, then the minimum. For example, 14 and 42 give "14-42" followed by the
		// IDSS_UNIT_MM string.
		if ( bMinFocul && bMaxFocul 
				&& (nMaxFocul != 0) && (nMaxFocul != nMinFocul)) {
			// 通常ズームレンズ
			strFoculResult = String.format(locale, "%d-%d", nMinFocul, nMaxFocul);
		}
		else if (bMaxFocul && (nMaxFocul != 0)) {
			// 最大焦点距離取得できれば
			strFoculResult = String.format(locale, "%d", nMaxFocul);
		}
		else if (bMinFocul && (nMinFocul != 0)) {
			// 最小焦点距離取得できれば
			strFoculResult = String.format(locale, "%d", nMinFocul);
		}

		if (strFoculResult != null) {
			strFoculResult += strMillimetre;
		}

		// 開放絞り値(APEX値からF値へ換算)
		short nApertureWide = mExifHandler.getLensMaxApertureWide();
		boolean bApertureWide = mExifHandler.getbLensMaxApertureWide();
		double dApertureWide = 0;

		if (bApertureWide) {
			if (nApertureWide != 0) {
				// The stored value is the APEX figure times 256, and the F-number is 2 raised to
				// half of it. For example, 512 gives 512/256 = 2, times 0.5 = 1, and 2^1 = 2.0.
				dApertureWide = Math.pow(2.0, nApertureWide / 256.0 * 0.5);
			}
		}
		else {
			// Fallback to the rational form, computing 2^(numerator / (2 × denominator)). For
			// example, {3,1} gives 2^1.5 ≈ 2.83, printed as "2.8". A result of exactly 1.0, which
			// comes from a zero numerator, counts as no value.
			short[] aMaxApertureValue = mExifHandler.getLensMaxApertureValue();
			if (aMaxApertureValue != null && aMaxApertureValue[1] != 0) {
				dApertureWide = Math.pow(2.0, (double)aMaxApertureValue[0] / (aMaxApertureValue[1] * 2));
				if (dApertureWide != 1.0) {
					bApertureWide = true;
				}
				else {
					dApertureWide = 0;
				}
			}
		}

		short nApertureTele = mExifHandler.getLensMaxApertureTele();
		String strApertureResult = null;

		// Aperture text is built only when the tele flag is set. Without that flag, no aperture
		// appears even if the wide value is known.
		if (mExifHandler.getbLensMaxApertureTele()) {
			String strF = r.getString(R.string.IDSS_UNIT_F);
			double dApertureTele = 0;
			if (nApertureTele != 0) {
				dApertureTele = Math.pow(2.0, nApertureTele / 256.0 * 0.5);
			}

			if (bApertureWide) {
				if (dApertureWide != 0 && dApertureTele != 0 && dApertureWide != dApertureTele) {
					// 通常ズームレンズ
					strApertureResult = String.format(locale, "%s%.1f-%.1f", strF, dApertureWide, dApertureTele);
				}
				else if (dApertureWide != 0 && dApertureTele != 0 && dApertureWide == dApertureTele) {
					// 単焦点レンズ
					strApertureResult = String.format(locale, "%s%.1f", strF, dApertureTele);
				}
				else if (dApertureWide != 0 && dApertureTele == 0) {
					// ワイド端だけ取れてる場合
					strApertureResult = String.format(locale, "%s%.1f", strF, dApertureWide);
				}
				else if (dApertureWide == 0 && dApertureTele != 0) {
					// テレ端だけ取れてる場合
					strApertureResult = String.format(locale, "%s%.1f", strF, dApertureTele);
				}
			}
			else if (dApertureTele != 0) {
				strApertureResult = String.format(locale, "%s%.1f", strF, dApertureTele);
			}
		}

		// 焦点距離と絞り値を結合
		String strLensName = null;

		// Focal text and aperture text are joined with one space, and either one alone is used
		// when the other is missing.
		if (strFoculResult != null && strApertureResult != null) {
			strLensName = strFoculResult + " " + strApertureResult;
		}
		else if (strApertureResult != null) {
			strLensName = strApertureResult;
		}
		else if (strFoculResult != null) {
			strLensName = strFoculResult;
		}

		return strLensName;
	}

	/*
	 * @brief アダプタ名の取得
	 * @return アダプタ名、取得できなければnull
	 */
	private String GetLensAdapterName() {
		// Runs the same zero-prefix search of the old table as the lens ID does. When the prefix
		// is not zero, or the table has no match, it returns whatever the handler's adapter name
		// is, which may be null.
		byte aLA[] = mExifHandler.getLensAdapterID();
		String aLensAdapterName = null;

		if (aLA != null) { // getLensAdapterIDの戻り値にnullが許容されているため、nullチェックを追加
			if (aLA[0] == 0x00 && aLA[1] == 0x00) {
				OldLensNameTableData.initilizeOldLensNameTable();

				for (int index=0; index < OldLensNameTableData.getTableCount(); index++) {

					if (aLA[2] == OldLensNameTableData.getOldLensNameTable(index).getKindLow() &&  aLA[3] == OldLensNameTableData.getOldLensNameTable(index).getKindHigh()){

						aLensAdapterName = OldLensNameTableData.getOldLensNameTable(index).getName();

						return aLensAdapterName;

					}
				}
			}
		}

		aLensAdapterName = mExifHandler.getLensAdapterName();
		return aLensAdapterName;
	}

	/*
	 * @brief LensSpecificationを利用してレンズ情報文字列取得
	 * @return 表示文字列、取得できなければnull
	 */

	private String GetExifLensSpecification()
	{
		// 焦点距離取得
		// レンズスペック
		short[] szLensInfo = mExifHandler.getLensSpecification();
		// Reads at least eight shorts as four rationals: [0]/[1] and [2]/[3] are the focal limits,
		// [4]/[5] and [6]/[7] are the apertures. Pieces with a zero numerator or denominator are
		// skipped. For example, {12,1,40,1,28,10,28,10} gives "12-40", the mm unit and " F2.8".
		if (szLensInfo == null) { // getLensSpecificationの戻り値にnullが許容されているため、nullチェックを追加
			return null;
		}
		Locale locale = Locale.getDefault();


		// Exifに書き込まれている焦点距離
		short nMinFocul = 0;
		short nMaxFocul = 0;
		int bMinFocul = 0;
		int bMaxFocul = 0;
		String strFoculResult = null;

		if ( szLensInfo[0] != 0 && szLensInfo[1] != 0) {

			bMinFocul = 1;
			// Integer division truncates fractional focal lengths, so {175,10} gives 17, not 17.5.
			nMinFocul = (short)(szLensInfo[0] / szLensInfo[1]);
		}

		if (szLensInfo[2] != 0 && szLensInfo[3] != 0) {
			bMaxFocul = 1;
			nMaxFocul = (short)(szLensInfo[2] / szLensInfo[3]); 	
		}

		// 焦点距離表示文字列生成
		Resources r = mActivityContext.getResources();
		String strMillimetre = r.getString(R.string.IDSS_UNIT_MM);

		if ( (bMinFocul != 0) && (bMaxFocul != 0) 
				&& (nMaxFocul != 0) && (nMaxFocul != nMinFocul)) {
			// 通常ズームレンズ
			strFoculResult = String.format(locale, "%d-%d", nMinFocul, nMaxFocul);
		}
		else if ((bMinFocul != 0) && (bMaxFocul != 0) 
				&& (nMaxFocul != 0) && (nMaxFocul == nMinFocul)) {
			// 単焦点レンズ
			strFoculResult = String.format(locale, "%d", nMaxFocul);
		}
		else if ((bMaxFocul != 0) && (nMaxFocul != 0)) {
			// 最大焦点距離取得できれば
			strFoculResult = String.format(locale, "%d", nMaxFocul);
		}
		else if ((bMinFocul != 0) && (nMinFocul != 0)) {
			// 最小焦点距離取得できれば
			strFoculResult = String.format(locale, "%d", nMinFocul);
		}

		if (strFoculResult != null) {
			strFoculResult += strMillimetre;
		}

		// Exifに書き込まれている絞り値
		double nMinAperture = 0;
		double nMaxAperture = 0;
		boolean bMinAperture = false;
		String strApertureResult = null;

		if (szLensInfo[4] != 0 && szLensInfo[5] != 0) {
			bMinAperture =true;
			nMinAperture = (double)szLensInfo[4] / (double)szLensInfo[5];
		}

		if (szLensInfo[6] != 0 && szLensInfo[7] != 0){
			nMaxAperture = (double)szLensInfo[6] / (double)szLensInfo[7];
		}

		// 絞り値表示文字列生成
		String strF = r.getString(R.string.IDSS_UNIT_F);

		// The value from [4]/[5] is printed first in a range. When that value is missing, only the
		// [6]/[7] value is shown, if it is available.
		if (bMinAperture != false){
			// MinApertureは取得できれば
			if (nMinAperture != 0 && nMaxAperture != 0 && nMinAperture != nMaxAperture) {
				// 通常ズームレンズ
				strApertureResult = String.format(locale, "%s%.1f-%.1f", strF, nMinAperture, nMaxAperture);
			}
			else if (nMinAperture != 0 && nMaxAperture != 0 && nMinAperture == nMaxAperture) {
				// 単焦点レンズ
				strApertureResult = String.format(locale, "%s%.1f", strF, nMaxAperture);
			}
			else if (nMinAperture != 0 && nMaxAperture == 0) {
				// 最小絞り値だけは取れてる場合

				strApertureResult = String.format(locale, "%s%.1f", strF, nMinAperture);
			}
			else if (nMinAperture == 0 && nMaxAperture != 0) {
				// 最大絞り値だけは取れてる場合
				strApertureResult = String.format(locale, "%s%.1f", strF, nMaxAperture);
			}
		}
		else if (nMaxAperture != 0) {
			// 最大絞り値だけは取れてる場合
			strApertureResult = String.format(locale, "%s%.1f", strF, nMaxAperture);
		}

		// 焦点距離と絞り値を結合してくる
		String strLensSpecification = null;

		// Returns null when neither focal nor aperture text was built, which lets GetLensName move
		// on to its own field-based fallback.
		if (strFoculResult != null || strApertureResult != null) {
			if(strFoculResult != null && strApertureResult != null ) {
				// 焦点距離と絞り値どちらとも取得できてる
				strLensSpecification = strFoculResult + " " + strApertureResult;
			}
			else if (strApertureResult != null ) {
				// 絞り値だけ取得できてる
				strLensSpecification = strApertureResult;
			}
			else if (strFoculResult != null ) {
				// 焦点距離だけ取得できてる
				strLensSpecification = strFoculResult;
			}
		}

		return strLensSpecification;
	}

	/////////////////////////////////////////////////////////////////////
	//
	// table container
	//
	/////////////////////////////////////////////////////////////////////

	// シーンプログラム値と表示文字列IDの対応
	protected static class SceneProgramValue {

		/**
		 * Scene code paired with its string resource ID; neither can be changed after
		 * construction.
		 */
		private int uSceneProgram;
		private int uStringID;

		public SceneProgramValue(int nSceneProgram, int nStringID) {

			this.uSceneProgram	= nSceneProgram;
			this.uStringID		= nStringID;
		}

		public int getSceneProgram() {
			return this.uSceneProgram;
		}

		public int getStringID() {
			return this.uStringID;
		}
	}

	/**
	 * Holds the static scene table. mTable stays null until initilizeSceneProgramValueData runs,
	 * and both accessors throw NullPointerException before then.
	 */
	protected static class SceneProgramValueData {

		private static SceneProgramValue[] mTable;

		public static SceneProgramValue getSceneProgramValueData( int idx) {
			return mTable[ idx];
		}

		public static int getTableCount(){	
			return mTable.length;
		}

		/**
		 * Builds a fresh 87-entry array and replaces any earlier one, so calling it again is
		 * harmless. Entries are not strictly in code order, but lookups are linear, so order does
		 * not affect matches.
		 */
		public static void initilizeSceneProgramValueData() {

			SceneProgramValue[] item = new SceneProgramValue[87];

			item[0]		= new SceneProgramValue(6,		R.string.IDSS_FLASH_AUTO);
			item[1]		= new SceneProgramValue(7,		R.string.IDSS_SCENE_SPORTS);
			item[2]		= new SceneProgramValue(8,		R.string.IDSS_SCENE_PORTRAIT);
			item[3]		= new SceneProgramValue(9,		R.string.IDSS_SCENE_COM_PHOTO);
			item[4]		= new SceneProgramValue(10,		R.string.IDSS_SCENE_LANDSCAPE);
			item[5]		= new SceneProgramValue(11,		R.string.IDSS_SCENE_NIGHT_SCENE);
			item[6]		= new SceneProgramValue(12,		R.string.IDSS_SCENE_SELF_PORTRAIT);
			item[7]		= new SceneProgramValue(13,		R.string.IDSS_SCENE_PANORAMA);
			item[8]		= new SceneProgramValue(14,		R.string.IDSS_SCENE_TWOSHOOT_SUPERIMPOSE);
			item[9]		= new SceneProgramValue(15,		R.string.IDSS_SCENE_MOVIE);
			item[10]	= new SceneProgramValue(16,		R.string.IDSS_SCENE_LANDSCAPE_PORTRAIT);
			item[11]	= new SceneProgramValue(17,		R.string.IDSS_SCENE_NIGHT_PORTRAIT);
			item[12]	= new SceneProgramValue(18,		R.string.IDSS_SCENE_PARTY);
			item[13]	= new SceneProgramValue(19,		R.string.IDSS_SCENE_FIREWORKS);
			item[14]	= new SceneProgramValue(20,		R.string.IDSS_SCENE_SUNSET);
			item[15]	= new SceneProgramValue(21,		R.string.IDSS_SCENE_BEAUTY_SKIN);
			item[16]	= new SceneProgramValue(22,		R.string.IDSS_GEN_MACRO);
			item[17]	= new SceneProgramValue(23,		R.string.IDSS_SCENE_SUPER_MACRO);
			item[18]	= new SceneProgramValue(24,		R.string.IDSS_SCENE_COOKING);
			item[19]	= new SceneProgramValue(25,		R.string.IDSS_SCENE_DOCUMENTS);
			item[20]	= new SceneProgramValue(26,		R.string.IDSS_SCENE_MUSEUM);
			item[21]	= new SceneProgramValue(27,		R.string.IDSS_SCENE_SHOOT_SELECT);
			item[22]	= new SceneProgramValue(28,		R.string.IDSS_SCENE_BEACH_SNOW);
			item[23]	= new SceneProgramValue(29,		R.string.IDSS_SCENE_TRAVEL_ALONE);
			item[24]	= new SceneProgramValue(30,		R.string.IDSS_SCENE_CANDLE);
			item[25]	= new SceneProgramValue(31,		R.string.IDSS_SCENE_SLEEPING_FACE);
			item[26]	= new SceneProgramValue(32,		R.string.IDSS_SCENE_SHOW_WINDOW);
			item[27]	= new SceneProgramValue(33,		R.string.IDSS_SCENE_MY_MODE);
			item[28]	= new SceneProgramValue(34,		R.string.IDSS_SCENE_PET);
			item[29]	= new SceneProgramValue(35,		R.string.IDSS_SCENE_WATER_WIDE1);
			item[30]	= new SceneProgramValue(36,		R.string.IDSS_SCENE_WATER_MACRO);
			item[31]	= new SceneProgramValue(37,		R.string.IDSS_SCENE_SHOOT_SELECT1);
			item[32]	= new SceneProgramValue(38,		R.string.IDSS_SCENE_SHOOT_SELECT2);
			item[33]	= new SceneProgramValue(39,		R.string.IDSS_SCENE_HIGH_KEY);
			item[34]	= new SceneProgramValue(40,		R.string.IDSS_SCENE_IMAGE_STAB);
			item[35]	= new SceneProgramValue(41,		R.string.IDSS_SCENE_AUCTION);
			item[36]	= new SceneProgramValue(42,		R.string.IDSS_SCENE_BEACH);
			item[37]	= new SceneProgramValue(43,		R.string.IDSS_SCENE_SNOW);
			item[38]	= new SceneProgramValue(44,		R.string.IDSS_SCENE_WATER_WIDE2);
			item[39]	= new SceneProgramValue(45,		R.string.IDSS_SCENE_LOW_KEY);
			item[40]	= new SceneProgramValue(46,		R.string.IDSS_SCENE_CHILDREN);
			item[41]	= new SceneProgramValue(47,		R.string.IDSS_SCENE_VIVID_AUTO);
			item[42]	= new SceneProgramValue(48,		R.string.IDSS_SCENE_NATURE_MACRO);
			item[43]	= new SceneProgramValue(49,		R.string.IDSS_SCENE_WATER_SNAPSHOT);
			item[44]	= new SceneProgramValue(50,		R.string.IDSS_SCENE_GUIDE_SHOOTING);
			item[45]	= new SceneProgramValue(54,		R.string.IDSS_SCENE_FACE_PORTRAIT);
			item[46]	= new SceneProgramValue(55,		R.string.IDSS_SCENE_CONSTRUCTION_PHOTO_1);
			item[47]	= new SceneProgramValue(56,		R.string.IDSS_SCENE_CONSTRUCTION_PHOTO_2);
			item[48]	= new SceneProgramValue(57,		R.string.IDSS_SCENE_BULB);
			item[49]	= new SceneProgramValue(59,		R.string.IDSS_SCENE_SMILE_SHOOT);
			item[50]	= new SceneProgramValue(60,		R.string.IDSS_SCENE_SHUTTER_CHANCE);
			item[51]	= new SceneProgramValue(63,		R.string.IDSS_SCENE_SLOW_SHUTTER);
			item[52]	= new SceneProgramValue(64,		R.string.IDSS_SCENE_WILD_BIRD);
			item[53]	= new SceneProgramValue(65,		R.string.IDSS_SCENE_MULTIPLE_EXPOSURE);
			item[54]	= new SceneProgramValue(67,		R.string.IDSS_SCENE_BKG_SHADING);
			item[55]	= new SceneProgramValue(94,		R.string.IDSS_SCENE_MULTI_FIREWORKS);
			item[56]	= new SceneProgramValue(97,		R.string.IDSS_SCENE_HAND_HELD_STARLIGHT);
			item[57]	= new SceneProgramValue(100,	R.string.IDSS_SCENE_LOW_LIGHT);
			item[58]	= new SceneProgramValue(112,	R.string.IDSS_SCENE_PET_MODE_DOG);
			item[59]	= new SceneProgramValue(113,	R.string.IDSS_SCENE_PET_MODE_CAT);
			item[60]	= new SceneProgramValue(114,	R.string.IDSS_SCENE_3D_PHOTO);
			item[61]	= new SceneProgramValue(142,	R.string.IDSS_SCENE_HANDHELD_STARLIGHT);
			item[62]	= new SceneProgramValue(143,	R.string.IDSS_SCENE_PHOTO_AND_MOVIE_CLIP);
			item[63]	= new SceneProgramValue(146,	R.string.IDSS_SCENE_CONSTRUCTION_PHOTO_3);
			item[64]	= new SceneProgramValue(154,	R.string.IDSS_SCENE_BACKLIGHT_HDR);
			item[65]	= new SceneProgramValue(156,	R.string.IDSS_SCENE_SPOTLIGHT);
			item[66]	= new SceneProgramValue(192,	R.string.IDSS_SCENE_INTERVAL);
			item[67]	= new SceneProgramValue(197,	R.string.IDSS_SCENE_PANNING);
			item[68]	= new SceneProgramValue(199,	R.string.IDSS_SCENE_LIVE_COMPOSITE);
			item[69]	= new SceneProgramValue(200,	R.string.IDSS_SCENE_UNDERWATER_HDR);
			item[70]	= new SceneProgramValue(201,	R.string.IDSS_SCENE_SPORTS_2);
			item[71]	= new SceneProgramValue(189,	R.string.IDSS_SCENE_FOCUS_STACKING);
			item[72]	= new SceneProgramValue(190,	R.string.IDSS_SCENE_FOCUS_BKT);
			item[73]	= new SceneProgramValue(191,	R.string.IDSS_SCENE_MICROSCOPE);
			item[74]	= new SceneProgramValue(203,	R.string.IDSS_SCENE_LIVE_COMPOSITE_SCN);
			item[75]	= new SceneProgramValue(204,	R.string.IDSS_SCENE_HDR_SCN);
			item[76]	= new SceneProgramValue(205,	R.string.IDSS_SCENE_SILENT_SHOOT_SCN);
			item[77]	= new SceneProgramValue(206,	R.string.IDSS_SCENE_FOCUS_BKT_SCN);
			item[78]	= new SceneProgramValue(208,	R.string.IDSS_SCENE_LIVE_COMPOSITE_AP);
			item[79]	= new SceneProgramValue(209,	R.string.IDSS_SCENE_LIVE_TIME_AP);
			item[80]	= new SceneProgramValue(210,	R.string.IDSS_SCENE_MULTI_EXPOSURE_AP);
			item[81]	= new SceneProgramValue(211,	R.string.IDSS_SCENE_HDR_AP);
			item[82]	= new SceneProgramValue(212,	R.string.IDSS_SCENE_SILENT_AP);
			item[83]	= new SceneProgramValue(213,	R.string.IDSS_SCENE_STYLISH_SHOOT_AP);
			item[84]	= new SceneProgramValue(214,	R.string.IDSS_SCENE_AE_BKT_AP);
			item[85]	= new SceneProgramValue(215,	R.string.IDSS_SCENE_FOCUS_BKT_AP);
			item[86]	= new SceneProgramValue(220,	R.string.IDSS_SCENE_UNDERWATER_MICROSCOPE);

			mTable = item;
		}

		/**
		 * An instance method that clears the static table shared by all callers. After it runs,
		 * the static getters throw until the table is initialized again.
		 */
		public void destroySceneProgramValueData() {

			// 領域が残っている場合はnullにしてあげる
			if (mTable != null) {
				mTable = null; 
			} 

		}
	}

	// type-noに対応するレンズ名
	protected static class OldLensNameTable {

		/**
		 * Together with uKindHigh this forms the two-byte key that GetLensName and
		 * GetLensAdapterName match against bytes 2 and 3 of an ID.
		 */
		private byte uKindLow;
		private byte uKindHigh;
		private String strName;	// レンズ名

		public OldLensNameTable(byte kindLow, byte kindHigh, String name){
			this.uKindLow	= kindLow;
			this.uKindHigh	= kindHigh;
			this.strName	= name;
		}

		// int引数はbyteに変換して保持
		public OldLensNameTable(int kindLow, int kindHigh, String name) {
			// Casting keeps the low eight bits, so values above 127 become negative bytes. They
			// still compare equal to the same signed bytes read from the ID arrays.
			this.uKindLow	= (byte)kindLow;
			this.uKindHigh	= (byte)kindHigh;
			this.strName	= name;
		}

		public byte getKindHigh() {
			return uKindHigh;
		}
		public byte getKindLow(){
			return uKindLow;
		}
		public String getName(){
			return strName;
		}
	}

	// 旧型レンズ名のテーブル
	protected static class OldLensNameTableData {
		/**
		 * Static table shared by lens and adapter lookups. It is null until
		 * initilizeOldLensNameTable runs.
		 */
		private static OldLensNameTable[] mTable;

		public static OldLensNameTable getOldLensNameTable( int idx) {
			return mTable[ idx];
		}

		public static int getTableCount(){	
			return mTable.length;
		}

		/**
		 * Builds 24 entries keyed by (kindLow, kindHigh), replacing any earlier array. Each lookup
		 * rebuilds the table before searching it.
		 */
		public static void initilizeOldLensNameTable() {

			OldLensNameTable[] item = new OldLensNameTable[24];
			// kindLow, kindHigh, nameの順
			item[0]		= new OldLensNameTable(0, 1, 	"OLYMPUS 50mm F2.0 Macro");
			item[1]		= new OldLensNameTable(0, 2, 	"OLYMPUS 150mm F2.0");
			item[2]		= new OldLensNameTable(0, 3, 	"OLYMPUS 300mm F2.8");
			item[3]		= new OldLensNameTable(0, 4, 	"EC-14");
			item[4]		= new OldLensNameTable(0, 5, 	"OLYMPUS 14-54mm F2.8-3.5");
			item[5]		= new OldLensNameTable(0, 6, 	"OLYMPUS 50-200mm F2.8-3.5");
			item[6]		= new OldLensNameTable(0, 7, 	"OLYMPUS 11-22mm F2.8-3.5");
			item[7]		= new OldLensNameTable(0, 8, 	"EX-25");
			item[8]		= new OldLensNameTable(0, 16, 	"EC-20");
			item[9]		= new OldLensNameTable(0, 21, 	"OLYMPUS 7-14mm F4.0");
			item[10]	= new OldLensNameTable(0, 23, 	"OLYMPUS 35-100mm F2.0");
			item[11]	= new OldLensNameTable(0, 24, 	"OLYMPUS 14-45mm F3.5-5.6");
			item[12]	= new OldLensNameTable(0, 32, 	"OLYMPUS 35mm F3.5 Macro");
			item[13]	= new OldLensNameTable(0, 34, 	"OLYMPUS 17.5-45mm F3.5-5.6");
			item[14]	= new OldLensNameTable(0, 35, 	"OLYMPUS 14-42mm F3.5-5.6");
			item[15]	= new OldLensNameTable(0, 36, 	"OLYMPUS 40-150mm F4.0-5.6");
			item[16]	= new OldLensNameTable(0, 48, 	"OLYMPUS 50-200mm F2.8-3.5 SWD");
			item[17]	= new OldLensNameTable(0, 49, 	"OLYMPUS 12-60mm F2.8-4.0 SWD");
			item[18]	= new OldLensNameTable(0, 50, 	"OLYMPUS 14-35mm F2.0 SWD");
			item[19]	= new OldLensNameTable(1, 1, 	"OLYMPUS 40-150mm F3.5-4.5");
			item[20]	= new OldLensNameTable(1, 5, 	"OLYMPUS 90-250mm F2.8");
			item[21]	= new OldLensNameTable(1, 6, 	"OLYMPUS 8mm F3.5 Fisheye");
			item[22]	= new OldLensNameTable(1, 7, 	"OLYMPUS 18-180mm F3.5-6.3");
			item[23]	= new OldLensNameTable(1, 8, 	"OLYMPUS 70-300mm F4.0-5.6");

			mTable = item;
		}

		/**
		 * Clears the static table for every user. Lookups call the initializer first, so later
		 * lookups rebuild it.
		 */
		public void destroyOldLensNameTable() {

			// 領域が残っている場合はnullにしてあげる
			if (mTable != null) {
				mTable = null; 
			} 

		}
	}
}
