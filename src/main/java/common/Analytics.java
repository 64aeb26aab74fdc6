/*
 * Turns app actions and user survey answers into Firebase Analytics events and user properties.
 * Callers get one shared instance through getInstance. They then set user properties with
 * setSurveyInfo or setUserInfo, or send events by integer type through sendEventWithParams and its
 * alias methods. Each of those paths first checks one boolean setting and returns without sending
 * when it is off. Event types above 200 are named from the image-edit table, and the rest are
 * dispatched by a switch to private builders that copy values from the caller's untyped HashMap
 * into a Bundle. Static tables turn numeric codes into the labels that are sent, and counts are
 * reduced to ranges first.
 */
package common;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import activity.ActivityDatabaseAdapter;
import app.util.AnalyticsTracker;
import app.util.AppLogger;
import app.util.SettingsStore;
import app.util.Utilities;
import mysetdata.MysetDatabase;

/**
 * Firebase Analyticsへイベントとユーザプロパティを送信するシングルトン
 */
public class Analytics {

	//アナリティクスのインスタンス
	private static final String TAG = "s";
	/**
	 * Firebase client bound in the constructor; every event and user property in this class goes
	 * out through it.
	 */
	private FirebaseAnalytics analytics = null;
	/**
	 * Source of the opt-in flag read by isSendSituationEnabled; while it is null, nothing is sent.
	 */
	private SettingsStore settings = null;
	/**
	 * Cached singleton; it is created once, so later getInstance calls reuse it and ignore their
	 * context argument.
	 */
	private static Analytics instance = null;
	/**
	 * Kept so setUserInfo and getActivityCountRange can open the local databases they count rows
	 * in.
	 */
	private Context context = null;

	//言語設定からPlatFormもらったときの言語キーを記述するHashMap
	private final static Map<String, String> languageCodes;
	static {
		// Maps the language returned by Locale.getLanguage to the three-letter label sent as the
		// Lang property; only the fallback branch of getLanguageCode reads it.
		languageCodes = new HashMap<String, String>();
		languageCodes.put("ja", "JPN");
		languageCodes.put("zh", "CHS");
		languageCodes.put("ko", "KOR");
		languageCodes.put("fr", "FRA");
		languageCodes.put("de", "DEU");
		languageCodes.put("it", "ITA");
		languageCodes.put("es", "ESP");
		languageCodes.put("ru", "RUS");		
		languageCodes.put("uk", "UKR");
		languageCodes.put("el", "ELL");
		languageCodes.put("cs", "CSY");
		languageCodes.put("sk", "SKY");
		languageCodes.put("sl", "SLV");
		languageCodes.put("hu", "HUN");
		languageCodes.put("pl", "PLK");
		languageCodes.put("da", "DAN");
		languageCodes.put("nl", "NLD");
		languageCodes.put("fi", "FIN");
		languageCodes.put("no", "NOR");

		//no-nb(Norwegian Bokmål)
		languageCodes.put("nb", "NOR");
		languageCodes.put("sv", "SVE");
		languageCodes.put("tr", "TRK");
		languageCodes.put("et", "ETI");
		languageCodes.put("lv", "LVI");
		languageCodes.put("lt", "LTH");
		languageCodes.put("pt", "PTG");

		languageCodes.put("th", "THA");
		languageCodes.put("vi", "VIT");
		languageCodes.put("ms", "MSL");

		//id
		languageCodes.put("in", "IND");

		languageCodes.put("bg", "BGR");
		languageCodes.put("ro", "ROM");
		languageCodes.put("hr", "HRV");
	}
	
	//性別の対応表
	final private static SparseArray<String> genderLabels;
	static {
		// Survey gender codes; a code not listed here is sent as "Other" by getGenderLabel.
		genderLabels = new SparseArray<String>();
		genderLabels.put(1, "Male");
		genderLabels.put(2, "Female");
		genderLabels.put(3, "Other");	//その他
		genderLabels.put(4, "None");
	}

	//カメラの使用用途を決する
	final private static SparseArray<String> purposeLabels;
	static {
		// Survey purpose codes; the keys are not contiguous, and an unlisted code is sent as
		// "Other" by getPurposeLabel.
		purposeLabels = new SparseArray<String>();
		purposeLabels.put(1, "Pro");
		purposeLabels.put(2, "Hobby");
		purposeLabels.put(3, "SpacialOcation");	//特殊使用目的
		purposeLabels.put(255, "Other");			//その他
	}

	//カメラのよく撮影する項目
	final private static SparseArray<String> genreLabels;
	static {
		// Survey genre codes shared by the three PhotoObject properties; an unlisted code is sent
		// as "None" by getGenreLabel.
		genreLabels = new SparseArray<String>();
		genreLabels.put(0, "Mountains&Outdoors");
		genreLabels.put(1, "Animals");
		genreLabels.put(2, "Wild birds");			//野生の鳥
		genreLabels.put(3, "Insects");
		genreLabels.put(4, "Flowers&Plants");		//花や植物
		genreLabels.put(5, "Landscapes");			//景色
		genreLabels.put(6, "Stars");				//星
		genreLabels.put(7, "Portraits");
		genreLabels.put(8, "Weddings");				//結婚式
		genreLabels.put(9, "Snapshots");
		genreLabels.put(10, "Buildings");
		genreLabels.put(11, "OutdoorSports");		//スポーツ
		genreLabels.put(12, "IndoorSports");		//スポーツ
		genreLabels.put(13, "MotorSports");			//スポーツ
		genreLabels.put(14, "WaterSports");			//スポーツ
		genreLabels.put(15, "WinterSports"); 		//スポーツ
		genreLabels.put(16, "Sports");
		genreLabels.put(17, "Aircraft");			//航空
		genreLabels.put(18, "Trains");				//電車
		genreLabels.put(19, "NewsReports&Documentaries");	//メディア
		genreLabels.put(20, "Theater&Live");				//メディア /*演劇ライブ*/
		genreLabels.put(21, "Reporting&Interviews");		//メディア /*リポートインタビュー*/
		genreLabels.put(22, "PhotosProducts");		//商品
		genreLabels.put(23, "Interior");			//商品
		genreLabels.put(24, "TabletopPhotos");		//商品
		genreLabels.put(25, "Cuisine");				//商品
		genreLabels.put(26, "Fashion&Beauty");		//商品
		genreLabels.put(27, "Underwater");			//海
		genreLabels.put(28, "Travel");		  		//旅行
		genreLabels.put(29, "ChildrensEvents");		//身近な被写体
		genreLabels.put(30, "Family&Friends");		/*家族写真*/
		genreLabels.put(31, "Pets");		   		//身近な被写体		
		genreLabels.put(63, "Other");				//その他
	}
	
	final private static SparseArray<String> effectLabels;
	static {
		// Keys are event types above 200, and each value becomes the Firebase event name in
		// logImageEdit.
		effectLabels = new SparseArray();
		//Art
		effectLabels.put(201, "Edit_Crop");
		effectLabels.put(257,  "Edit_Art_Pop_Art_I");
		effectLabels.put(258,  "Edit_Art_Pop_Art_II");
		effectLabels.put(513,  "Edit_Art_Soft_Focus");
		effectLabels.put(769,  "Edit_Art_PaleLight_Color_I");
		effectLabels.put(770,  "Edit_Art_PaleLight_Color_II");
		effectLabels.put(1025, "Edit_Art_Light_Tone");
		effectLabels.put(1537, "Edit_Art_Grainy_Film_I");
		effectLabels.put(1538, "Edit_Art_Grainy_Film_II");
		effectLabels.put(1281, "Edit_Art_Pin_Hole_I");
		effectLabels.put(1282, "Edit_Art_Pin_Hole_II");
		effectLabels.put(1283, "Edit_Art_Pin_Hole_III");
		effectLabels.put(1793, "Edit_Art_Diorama_I");
		effectLabels.put(1794, "Edit_Art_Diorama_II");
		effectLabels.put(2049, "Edit_Art_Cross_Process_I");
		effectLabels.put(2050, "Edit_Art_Cross_Process_II");
		effectLabels.put(2305, "Edit_Art_Gentle_Sepia");
		effectLabels.put(2561, "Edit_Art_Dramatic_Tone_I");
		effectLabels.put(2562, "Edit_Art_Dramatic_Tone_II");
		effectLabels.put(2817, "Edit_Art_Key_Line_I");
		effectLabels.put(2818, "Edit_Art_Key_Line_II");
		effectLabels.put(3073, "Edit_Art_Watercolor_I");
		effectLabels.put(3074, "Edit_Art_Watercolor_II");
		effectLabels.put(3329, "Edit_Art_Vintage_I");
		effectLabels.put(3330, "Edit_Art_Vintage_II");
		effectLabels.put(3331, "Edit_Art_Vintage_III");
		effectLabels.put(3585, "Edit_Art_Partial_Color_I");
		effectLabels.put(3586, "Edit_Art_Partial_Color_II");
		effectLabels.put(3587, "Edit_Art_Partial_Color_III");
		effectLabels.put(3841, "Edit_Art_Bleach_Bypass_I");
		effectLabels.put(3842, "Edit_Art_Bleach_Bypass_II");
		effectLabels.put(4353, "Edit_Art_Instant_Film");
		
		//PhotoEdit
		effectLabels.put(202, "Edit_ColorCreater");
		effectLabels.put(203, "Edit_HilightShadow");
		effectLabels.put(204, "Edit_ExposureComp");
		effectLabels.put(205, "Edit_Contrast");
		effectLabels.put(206, "Edit_ColorTemp");
		effectLabels.put(207, "Edit_Saturation");
		effectLabels.put(208, "Edit_Dehaze"); 
		effectLabels.put(209, "Edit_Clarity");
		effectLabels.put(210, "Edit_AdjustVignet");
		effectLabels.put(211, "Edit_Sign");
	}
	
	final private static SparseArray<String> releaseLabels;
	static {
		// Keys match the event types 28 to 35 that sendEventWithParams routes to
		// logRemoconRelease, and each value becomes that event's name.
		releaseLabels = new SparseArray<String>();
		releaseLabels.put(28, "Remocon_Release_Photo");
		releaseLabels.put(29, "Remocon_Release_Video");
		releaseLabels.put(30, "Remocon_Release_Change_VtoP");
		releaseLabels.put(31, "Remocon_Release_Change_PtoV");
		releaseLabels.put(32, "Remocon_Release_Photo_HF");
		releaseLabels.put(33, "Remocon_Release_Video_HF");
		releaseLabels.put(34, "Remocon_Release_Change_VtoP_HF");
		releaseLabels.put(35, "Remocon_Release_Change_PtoV_HF");
	}

	/**
	 * コンストラクタ
	 * @param context contextクラス
	 */
	protected Analytics(Context context) {
		// All three fields are set from the same context, so the Firebase client, the settings
		// store and the database helpers see one application state.
		analytics = FirebaseAnalytics.getInstance(context);
		settings = new SettingsStore(context);
		this.context = context;
	}
	
	/**
	 * Analyticインスタンスを取得
	 * @param context contextクラス
	 * @return Analyticsのインスタンス
	 */
	public static Analytics getInstance(Context context) {
		// The instance created here is of type AnalyticsTracker and is stored in the base-class
		// field, so callers only see the Analytics methods.
		if (instance == null) {
			instance = new AnalyticsTracker(context);
		}
		return instance;
	}
	
	/**
	 * ユーザ設定解析の有効・無効を設定する
	 * @param enabled 有効・無効設定
	 */
	public void setAnalyticsCollectionEnabled(boolean enabled) {
		AppLogger.debugIfLoggable(TAG, TAG + ".setAnalyticsCollectionEnabled=" + enabled);
		// Not gated by isSendSituationEnabled, so collection can be switched on or off whatever
		// the opt-in setting holds.
		analytics.setAnalyticsCollectionEnabled(enabled);
	}
	
	/**
	 * アンケート結果をFirebase Analyticsへ送信する
	 * 送信前にシチュエーション解析オプションのONOFFで処理分岐
	*/
	public void setSurveyInfo(int gender, int birthYear, int purpose, int genre1, int genre2, int genre3) {
		// When the opt-in setting is off, none of the six user properties is changed, and values
		// set earlier stay as they were.
		if (!isSendSituationEnabled()) {
			return;
		}
		
		//ユーザ情報
		String strGender = getGenderLabel(gender);
		analytics.setUserProperty("Gender", strGender);
		// Birth years outside the accepted range are sent as a fixed default year rather than
		// dropped, so the property is always written.
		String strBirthYear = getBirthYearRange(birthYear);
		analytics.setUserProperty("BirthYear", strBirthYear);
		
		//カメラの用途
		String strPurpose = getPurposeLabel(purpose);
		analytics.setUserProperty("HowUse", strPurpose);
		
		//カメラ被写体
		String strGenre1 = getGenreLabel(genre1);
		analytics.setUserProperty("PhotoObject1", strGenre1);
		String strGenre2 = getGenreLabel(genre2);
		analytics.setUserProperty("PhotoObject2", strGenre2);
		String strGenre3 = getGenreLabel(genre3);
		analytics.setUserProperty("PhotoObject3", strGenre3);
		
		AppLogger.debugIfLoggable(TAG, TAG + ".setSurveyInfo Gender=" + strGender + " BirthYear=" + strBirthYear + " Purpose=" + strPurpose
				+ " Genre1=" + strGenre1 + " Genre2=" + strGenre2 + " Genre3=" + strGenre3);
	}

	/**
	 * アプリケーション状態解析情報を設定する
	 * 送信前にシチュエーション解析オプションのONOFFで処理分岐
	 * @param camName カメラの名前設定
	 * @param camCount カメラの台数
	 */
	public void setUserInfo(String camName, int camCount) {
		if (!isSendSituationEnabled()) {
			return;
		}
		
		//カメラの名前設定
		if (Utilities.isEmpty(camName)) {
			// An empty or missing camera name is still reported, as the literal "None", so the
			// property is never left unset by this call.
			camName = "None";
		}
		analytics.setUserProperty("CameraName", camName);
		
		//カメラの台数を送信する
		analytics.setUserProperty("CameraCount", String.valueOf(camCount));

		//言語設定
		String strLang = getLanguageCode();
		analytics.setUserProperty("Lang", strLang);

		//現状に登録しているカメラセットの数を取得し、送信
		MysetDatabase dbSet = new MysetDatabase(context);
		// The set database is opened, counted and closed within this call, so no connection
		// outlives it.
		dbSet.open();
		int cntSet = dbSet.getMysetCount();
		dbSet.close();

		// Sends a range label instead of the raw count; for example, 37 sets become "31-40".
		String strSetCount = getCamSetCountRange(cntSet);
		analytics.setUserProperty("CamSetCount", strSetCount);
		
		//登録アクティビティ数を取得し、送信
		String strActivityCount = getActivityCountRange();
		analytics.setUserProperty("Activities", strActivityCount);
		
		AppLogger.debugIfLoggable(TAG, TAG + ".setUserInfo camName=" + camName + " camCount=" + camCount + " Lang=" + strLang + " SetCount=" + strSetCount
				+ " ActivityCount=" + strActivityCount);
	}

	/**
	 * パラメータなしでイベントを送信する
	 * @param eventType Firebaseへ送信するイベントタイプ
	 */
	public void sendEvent(int eventType) {
		// Passing null means that builders which read their map without a null check must not be
		// reached through this path; only the parameterless cases and the null-checking builders
		// tolerate it.
		sendEventWithParams(eventType, null);
	}
	
	/**
	 * パラメータ付きでイベントを送信する
	 * 200より大きいイベントタイプは画像編集イベントとして扱う
	 * @param eventType Firebaseへ送信するイベントタイプ
	 * @param data イベントのパラメータ
	 */
	public void sendEventWithParams(int eventType, HashMap data) {
		// This one check guards every event type, including all the alias methods at the end,
		// since they all route here.
		if (!isSendSituationEnabled()) {
			return;
		}

		//画像フィルタ・編集の送信
		if (200 < eventType) {
			logImageEdit(eventType, data);
			return;
		}
		
		// Each case calls one builder; the same integer also selects the event name inside
		// logRemoconRelease and logImageEdit.
		switch(eventType) {
		case 25:
			//必要パラメータは、Maker
			logImageEdited(data);
			break;
		case 19:
			// イベントのみ送信、パラメータ不要
			logBleDetected();
			break;
		case 18:
			// イベントのみ送信、パラメータ不要
			logBleDetectedRemocon();
			break;
		case 16:
			// イベントのみ送信、パラメータ不要
			logAgpsUpdate();
			break;
		case 13:
			// イベントのみ送信、パラメータ不要
			logImportSnsLog();
			break;
		case 12:
			// イベントのみ送信、パラメータ不要
			logImportGpsLog();
			break;
		case 14:
			// イベントのみ送信、パラメータ不要
			logViewMapLog();
			break;
		case 15:
			// イベントのみ送信、パラメータ不要
			logLocationSend();
			break;
		case 17:
			// イベントのみ送信、パラメータ不要
			logLocationRecStart();
			break;
		case 4:
			// イベントのみ送信、パラメータ不要
			logShareOrderNotification();
			break;
		case 26:
			// イベントのみ送信、パラメータ不要
			logStartBleAddGeotag();
			break;
		case 20:
			// イベントのみ送信、パラメータ不要
			logRemoconLaunchLiveview();
			break;
		case 21:
			// イベントのみ送信、パラメータ不要
			logRemoconLaunchReleaseNormal();
			break;
		case 22:
			// イベントのみ送信、パラメータ不要
			logRemoconLaunchReleaseNight();
			break;
		case 23:
			// イベントのみ送信、パラメータ不要
			logLaunchImportImageSuccess();
			break;
		case 24:
			// イベントのみ送信、パラメータ不要
			logLaunchImportImageError();
			break;
		case 27:
			//必要パラメータは、Count
			logImportActivitiesOit(data);
			break;
		case 36:
			//パラメータは、Action(省略可)
			logLaunchOmdsApp(data);
			break;

		//外部リンクを飛んだ場合
		//必要パラメータは、key
		case 5:
			logWebLink(data);
			break;

		//HELPの表示画面を開いた場合
		//必要パラメータは、key
		case 7:
			logHelpLaunch(data);
			break;

		//セットアップ関連の変更操作
		//必要パラメータは、key
		case 8:
			logSetup(data);
			break;

		//ImportJOB処理時の必要を読み込み状態を送信
		//必要パラメータは、Photo, Viedeo, VideoTime, RAW,ShareOrder
		case 3:
			logImportImage(data);
			break;

		//Importの画像割合を送信
		//必要パラメータは、Count,Percent
		case 9:
			logImport(data);
			break;

		//ファームアップデートの送信
		//必要パラメータは、key
		case 10:
			logFirmUpdate(data);
			break;

		//RemoconのLiveView操作を送信
		case 1:
			logRemoconLiveView(data);
			break;
			
		//Remoconのリリース操作を送信
		case 28:			
		case 29:			
		case 30:							
		case 31:						
		case 32:			
		case 33:			
		case 34:							
		case 35:							
			// The event type is passed along because logRemoconRelease looks up the event name in
			// releaseLabels with it.
			logRemoconRelease(eventType, data);
			break;
		//RemoconのLiveView撮影操作を送信
		case 2:
			logRemoconLiveViewShooting(data);
			break;

		//カメラセット変更の送信
		case 11:
			logCamSet(data);
			break;

		// Unlisted types, including 0 and 200, send nothing and log nothing.
		default:
			break;
		}
	}
	
	//==========================================================================================
	//Firebase Analyticsパラメータの設定メソッド
	//==========================================================================================
	
	//登録アクティビティ数をその範囲に応じた文字列で取得
	private String getActivityCountRange() {
		
		//登録アクティビティ数を取得
		ActivityDatabaseAdapter actAdpt = new ActivityDatabaseAdapter(context);
		// Starts at 0 so that a failed open reports "0" instead of a stale or undefined count.
		int cnt = 0;
		// The adapter is closed only when open succeeded, which is the only case in which a count
		// is read.
		if(null != actAdpt.open()){
			cnt = actAdpt.getActivityCount();
			actAdpt.close();
		}
		//アクティビティ数をその範囲に応じて文字列化
		String ret;
		// Buckets are 1-10, 11-50, 51-100 and over100; zero or a negative count falls through to
		// "0". For example, 57 activities gives "51-100".
		if (1 <= cnt && 10 >= cnt) {
			ret = "1-10";
		} else if (11 <= cnt && 50 >= cnt) {
			ret = "11-50";
		} else if (51 <= cnt && 100 >= cnt) {
			ret = "51-100";
		} else if (101 <= cnt){
			ret = "over100";
		} else {
			ret = "0";	//アクティビティがない
		}
		return ret;
	}
	
	//生年を文字列に変換するメソッド（範囲外なら1990とする）
	private String getBirthYearRange(int year) {
		String ret;
		// The upper bound is the device's current calendar year, so future years are rejected; for
		// example, 1915 or 0 both become "1990".
		int nowYear = Calendar.getInstance().get(Calendar.YEAR);
		if (1920 <= year && nowYear >= year) {
			ret = String.valueOf(year);
		} else {
			ret = "1990";
		}
		return ret;
	}
	
	//シチュエーション解析の送信設定がONかどうか
	private boolean isSendSituationEnabled() {
		// A missing settings store counts as opted out, so nothing is sent before the store
		// exists.
		if (settings == null)
			return false;
		// Every sending path depends on this one stored flag, so renaming the key turns all
		// reporting off.
		return settings.getSettingBoolean("settings.is.sendSituation2");
	}

	//ログインしている言語設定よりLanguageCodeを取得するメソッド
	public static String getLanguageCode() {

		String language = null;
		String code = "";
		// Reads the JVM default locale, not a per-context configuration, so the label follows
		// whatever default was last set in the process.
		Locale locale = Locale.getDefault();

		language = locale.getLanguage();
		// Chinese and Portuguese are split by script or country first, because the map alone has
		// one label per language; for example, zh with script Hant gives "CHT".
		if(language.equals("zh") && locale.getScript().equals("Hans"))
		{
			code = "CHS";
		}
		else if(language.equals("zh") && locale.getScript().equals("Hant"))
		{
			code = "CHT";
		}
		else if(language.equals("pt") && locale.getCountry().equals("BR"))
		{
			code = "PTB";
		}
		else if(language.equals("pt") && locale.getCountry().equals("PT"))
		{
			code = "PTG";
		}
		else
		{
			// Reached also for zh without a script (getScript returns an empty string) and for pt
			// with another country, which then use the table's "CHS" and "PTG".
			code = (String)languageCodes.get(language);
			// Any language absent from the table falls back to "ENU".
			if(Utilities.isEmpty(code)){
				code = "ENU";
			}
		}

		return code;
	}

	//性別の値をラベル文字列に変換するメソッド
	private String getGenderLabel(int gender) {
		//値からラベル文字列を取得
		String ret = genderLabels.get(gender);
		
		//取得した文字列が空なら「その他」とする
		if (Utilities.isEmpty(ret)) {
			// Unknown gender codes, including 0, map to "Other" rather than "None".
			ret = "Other";
		}
		
		return ret;
	}
	
	//カメラの使用用途を表すメソッド
	private String getPurposeLabel(int purpose) {
		//値からラベル文字列を取得
		String ret = purposeLabels.get(purpose);
		
		//取得した文字列が空なら「その他」とする
		if (Utilities.isEmpty(ret)) {
			// Unknown purpose codes fall back to the same "Other" label that code 255 produces.
			ret = "Other";
		}
		
		return ret;
	}

	//カメラの使用ジャンルを表す名前を文字列に起こすメソッド
	private String getGenreLabel(int genre) {
		//値からラベル文字列を取得
		String ret = genreLabels.get(genre);
		
		//取得した文字列が空なら「なし」とする
		if (Utilities.isEmpty(ret)) {
			// A genre code with no table entry, for example 40, is sent as "None", which keeps it
			// apart from the table's own "Other" at 63.
			ret = "None";
		}
		
		return ret;
	}

	//使用しているカメラセットの数を送信用に用意するメソット
	private String getCamSetCountRange(int cnt) {
		String ret;

		//その数、その範囲に応じて文字列化
		if (1 <= cnt && 10 >= cnt) {
			// One to ten sets are sent as the exact number, for example "7".
			ret = String.valueOf(cnt);	//そのまま文字列にして送信
		} else if (11 <= cnt && 100 >= cnt) {
			// Integer division drops the ones digit; for example, 37 gives 3 and then 30, which
			// yields "31-40".
			int pos = cnt / 10;			//10の位を取得
			pos *= 10;					//切り捨て
			// Exact multiples of ten are moved down one bucket so each one ends its range; for
			// example, 40 gives 40, then 30, so "31-40", and 100 gives "91-100".
			if (cnt % 10 == 0) pos -= 10;
			ret = String.valueOf(pos + 1) + "-" + String.valueOf(pos + 10);
		} else if (100 < cnt) {
			// Counts above 100 are reported in the top bucket, the same label as 91 to 100.
			ret = "91-100";
		} else {
			// Zero or a negative count is sent as "0".
			ret = "0";	//カメラセットがない
		}
		return ret;
	}
	//==========================================================================================
	//イベントログ送信メソッド
	//==========================================================================================
	
	//MAPログの閲覧
	private void logViewMapLog(){
		// Each parameterless builder sends an empty Bundle, so only the event name carries
		// information.
		Bundle bundle = new Bundle();
		analytics.logEvent("View_MapLog", bundle);
		AppLogger.debugIfLoggable(TAG, TAG + ".putViewMapLogEvent=" + bundle);
	}
	//BLE接続の検知
	private void logBleDetected(){
		Bundle bundle = new Bundle();
		analytics.logEvent("BLE_Detedted", bundle);
		AppLogger.debugIfLoggable(TAG, TAG + ".putBleDetected=" + bundle);
	}
	//BLE接続の検知の通知(remocon端末による接続)
	private void logBleDetectedRemocon(){
		Bundle bundle = new Bundle();
		analytics.logEvent("BLE_Detedted_Remocon", bundle);
		AppLogger.debugIfLoggable(TAG, TAG + ".putBleDetectedRemocon=" + bundle);
	}
	//最新のAGPSを取得した事の通知
	private void logAgpsUpdate(){
		Bundle bundle = new Bundle();
		analytics.logEvent("AGPS_Updated", bundle);
		AppLogger.debugIfLoggable(TAG, TAG + ".putAgpsUpdateEvent=" + bundle);
	}
	//位置情報ログ記録の開始
	private void logLocationRecStart(){
		Bundle bundle = new Bundle();
		analytics.logEvent("Start_Log", bundle);

		AppLogger.debugIfLoggable(TAG, TAG + ".putLocationRecStartEvent=" + bundle);
	}

	//位置情報ログの送信
	private void logLocationSend(){
		Bundle bundle = new Bundle();
		analytics.logEvent("Send_Log", bundle);
		AppLogger.debugIfLoggable(TAG, TAG + ".putLocationSendEvent=" + bundle);
	}

	//SNSログのインポート
	private void logImportSnsLog(){
		Bundle bundle = new Bundle();
		analytics.logEvent("Import_SNSLog", bundle);

		AppLogger.debugIfLoggable(TAG, TAG + ".putImportSnsLogEvent=" + bundle);
	}

	//GPSログのインポート
	private void logImportGpsLog(){
		Bundle bundle = new Bundle();
		analytics.logEvent("Import_GPSLog", bundle);
		AppLogger.debugIfLoggable(TAG, TAG + ".putImportGpsLogEvent=" + bundle);
	}

	//画像インポートの条件
	private void logImportImage(HashMap paramaters)
	{
		Bundle bundle = new Bundle();
		// ShareOrder and RAW are always present as 1 or 0; a missing key or a non-Boolean value
		// counts as 0.
		boolean isShareOrder = toBoolean(paramaters.get("ShareOrder"), false);//ShareOder
		bundle.putInt("ShareOrder", isShareOrder ? 1:0);
		// Photo is included only when the key exists; a present key with an empty or non-String
		// value is sent as "Unknown".
		if (paramaters.containsKey("Photo"))//写真条件
			bundle.putString("Photo", toStringOr(paramaters.get("Photo"), "Unknown"));
		// VideoTime is added only together with Video, so it is dropped when Video is absent even
		// if the caller set it.
		if (paramaters.containsKey("Video")) {//動画条件
			bundle.putString("Video", toStringOr(paramaters.get("Video"), "Unknown"));
			bundle.putString("VideoTime", toStringOr(paramaters.get("VideoTime"), "Unknown"));
		}
		// For example, RAW holding the String "true" is not a Boolean, so it is sent as 0.
		boolean isRaw = toBoolean(paramaters.get("RAW"), false);
		bundle.putInt("RAW", isRaw ? 1:0);
		analytics.logEvent("ImportImage", bundle);
		
		AppLogger.debugIfLoggable(TAG, TAG + ".putImportImageEvent=" + bundle);
	}

	/**
	 * Sends the camera maker reduced to a fixed brand label; the map must not be null, because get
	 * is called on it directly.
	 */
	private void logImageEdited(HashMap param) {
		Bundle bundle = new Bundle();
		// A missing or empty Maker becomes "Unknown", which matches no brand in getMakerName and
		// so is sent as "OTHER".
		String strType = toStringOr(param.get("Maker"), "Unknown");
		strType = getMakerName(strType);
		bundle.putString("Maker", strType);
		analytics.logEvent("Image_Edited", bundle);
		
		AppLogger.debugIfLoggable(TAG, TAG + ".putImageEditedEvent=" + bundle);

	}
	
	//メーカー名の文字列から送信用のメーカー名に変換するメソッド
	private String getMakerName(String maker) {
		String ret;
		
		// Upper-casing first makes the substring tests case-insensitive; for example, a mixed-case
		// maker string still matches its upper-case brand entry.
		maker = maker.toUpperCase();
		
		// Brands are tested in a fixed order and the first substring match wins, so a string
		// containing two brand names gets the earlier one. A string with none gets "OTHER".
		ret = "OLYMPUS";
		if (!maker.contains(ret)) {
			ret = "OMDS";
			if (!maker.contains("OM DIGITAL")) {
				ret = "CANON";
				if (!maker.contains(ret)) {
					ret = "NIKON";
					if (!maker.contains(ret)) {
						ret = "PANASONIC";
						if (!maker.contains(ret)) {
							ret = "RICOH";
							if (!maker.contains(ret)) {
								ret = "SIGMA";
								if (!maker.contains(ret)) {
									ret = "LIECA";
									if (!maker.contains(ret)) {
										ret = "APPLE";
										if (!maker.contains(ret)) {
											ret = "SONY";
											if (!maker.contains(ret)) {
												ret = "OTHER";
											}
										}
									}
								}
							}
						}
					}
				}

			}
		}
		
		return ret;
	}
	
	//HELP画面起動のログの取得
	private void logHelpLaunch(HashMap event){
		Bundle bundle = new Bundle();
		String ret = null;
		
		// A missing or non-Integer key becomes -1, which matches no case, so no event is sent.
		switch(toInt(event.get("key"), -1)) {
		case 2:
			ret = "Help_Connect_Camera";
			break;
		case 3:
			ret = "Help_Remocon";
			break;
		case 4:
			ret = "Help_Import";
			break;
		case 6:
			ret = "Help_Add_Geotag";
			break;
		case 12:
			ret = "Help_Enjoy_Activities";
			break;
		case 9:
			ret = "Help_Edit_Photo";
			break;
		case 1:
			ret = "Help_About";
			break;
		default:
			break;
		}
		
		// Unmapped keys such as 5 leave ret null, so nothing is sent, but the debug line below is
		// still written.
		if (!Utilities.isEmpty(ret)) {
			analytics.logEvent(ret, bundle);
		}

		// Logs the chosen event name, or null when nothing was sent.
		AppLogger.debugIfLoggable(TAG, TAG + ".putHelpLaunchEvent=" + ret);
	}

	//WebLinkのログの取得
	private void logWebLink(HashMap event){
		Bundle bundle = new Bundle();
		// The caller's key string itself becomes the Firebase event name, with no mapping; an
		// empty or missing key sends nothing.
		String ret = toStringOr(event.get("key"), "");
		if (!Utilities.isEmpty(ret)) {
			analytics.logEvent(ret, bundle);
		}
		AppLogger.debugIfLoggable(TAG, TAG + ".putWebLinkEvent=" + bundle);
	}

	//ファームの更新のログの取得
	private void logFirmUpdate(HashMap event){
		
		Bundle bundle = new Bundle();
		String ret = null;
		// Same scheme as logWebLink: the key string is the event name, and an empty or non-String
		// key sends nothing.
		ret = toStringOr(event.get("key"), "");
		if (!Utilities.isEmpty(ret)) {
			analytics.logEvent(ret, bundle);
		}
		AppLogger.debugIfLoggable(TAG, TAG + ".putFirmUpdateEvent=" + bundle);
	}

	private void logRemoconRelease(int event, HashMap paramaters) {
		Bundle bundle = new Bundle();
		// The spelling "Cusom_words" is used both to read the map and as the Bundle key, so
		// callers must use it exactly; a non-Integer value is sent as 0.
		if ((paramaters != null) && paramaters.containsKey("Cusom_words")) {
			bundle.putInt(
				"Cusom_words",
				toInt(paramaters.get("Cusom_words"), 0));
		}
		// The event name comes from releaseLabels under the same type that sendEventWithParams
		// matched.
		String type = releaseLabels.get(event);
		analytics.logEvent(type, bundle);
		
		AppLogger.debugIfLoggable(TAG, TAG + ".putRemoconReleaseEvent type=" + type + " Bundle=" + bundle);
	}

	private void logImageEdit(int event, HashMap paramaters) {
		Bundle bundle = new Bundle();
		// Looks up the event name for types above 200; the null checks below let a null map
		// through with an empty Bundle.
		String type = effectLabels.get(event);
		if ((paramaters != null) && paramaters.containsKey("Effect")) {
			String strParam = toStringOr(paramaters.get("Effect"), "");
			if (!Utilities.isEmpty(strParam)) {
				bundle.putString("Effect", strParam);
			}
		}
		// Param is sent as an int; a value stored as another number type, such as Long, becomes 0
		// through toInt.
		if ((paramaters != null) && paramaters.containsKey("Param")) {
			bundle.putInt(
				"Param",
				toInt(paramaters.get("Param"), 0));
		}
		// The debug line repeats the table lookup rather than using type, and so shows the same
		// name.
		analytics.logEvent(type, bundle);
		
		AppLogger.debugIfLoggable(TAG, TAG + ".putImageEdit type=" + effectLabels.get(event) + " Bundle=" + bundle);
	}
	//RemoconのLiveViewを開くログ
	private void logRemoconLaunchLiveview(){
		Bundle bundle = new Bundle();
		analytics.logEvent("Launch_Remocon_LiveView", bundle);
		AppLogger.debugIfLoggable(TAG, TAG + ".putRemoconLaunchLiveviewEvent=" + bundle);
	}
	//RemoconのReleaseを開くログ
	private void logRemoconLaunchReleaseNormal(){
		Bundle bundle = new Bundle();
		analytics.logEvent("Launch_Remocon_Release_nomal", bundle);
		AppLogger.debugIfLoggable(TAG, TAG + ".putRemoconLaunchReleaseNormal=" + bundle);
	}
	//RemoconのReleaseを開くログ
	private void logRemoconLaunchReleaseNight(){
		Bundle bundle = new Bundle();
		analytics.logEvent("Launch_Remocon_Release_night", bundle);
		AppLogger.debugIfLoggable(TAG, TAG + ".putRemoconLaunchReleaseNight=" + bundle);
	}

	//インポートのインポートの配分のログの取得
	private void logImport(HashMap event){
		// Both Count and Percent must be present as keys, or no event is sent and only an empty
		// Bundle is logged.
		Bundle bundle = new Bundle();
		if(event.containsKey("Count") &&
				event.containsKey("Percent")){
			// Values go through toStringOr, so a Count stored as an Integer is sent as "Unknown";
			// callers must pass Strings to get real numbers.
			String count = toStringOr(event.get("Count"), "Unknown");
			String percent = toStringOr(event.get("Percent"), "Unknown");
			bundle.putString("Count", count);
			bundle.putString("Percent", percent);
			analytics.logEvent("Import", bundle);
		}
		AppLogger.debugIfLoggable(TAG, TAG + ".putImportEvent=" + bundle);
	}

	//RemoconのLiveviewと言う状態のログ
	private  void logRemoconLiveView(HashMap param)
	{
		Bundle bundle = new Bundle();
		// Seven flags are always sent as 1 or 0, and any flag the caller leaves out counts as 0;
		// the map itself must not be null.
		bundle.putInt("PictureMode", toBoolean(param.get("PictureMode"), false) ? 1:0);
		bundle.putInt("Exposure", toBoolean(param.get("Exposure"), false) ? 1:0);
		bundle.putInt("DriveMode", toBoolean(param.get("DriveMode"), false) ? 1:0);
		bundle.putInt("EZLens", toBoolean(param.get("EZLens"), false) ? 1:0);
		bundle.putInt("Zoom", toBoolean(param.get("Zoom"), false) ? 1:0);
		bundle.putInt("MF", toBoolean(param.get("MF"), false) ? 1:0);
		bundle.putInt("MFAdjust", toBoolean(param.get("MFAdjust"), false) ? 1:0);
		analytics.logEvent("Remocon_LiveView", bundle);
		AppLogger.debugIfLoggable(TAG, TAG + ".putRemoconLiveViewEvent=" + bundle);
	}

	private void logShareOrderNotification() {
		Bundle bundle = new Bundle();
		analytics.logEvent("ShareOrder_Notification", bundle);
		AppLogger.debugIfLoggable(TAG, TAG + ".putShareOrderNotificationEvent=" + bundle);
	}

	private void logStartBleAddGeotag() {
		Bundle bundle = new Bundle();
		analytics.logEvent("Start_Ble_Add_Geotag", bundle);
		AppLogger.debugIfLoggable(TAG, TAG + ".putStartBleAddGeotagEvent=" + bundle);
	}

	private  void logRemoconLiveViewShooting(HashMap param)
	{
		Bundle bundle = new Bundle();
		// Same scheme as logRemoconLiveView: six shooting flags, each 1 only for a Boolean true.
		bundle.putInt("Single", toBoolean(param.get("Single"), false) ? 1:0);
		bundle.putInt("Continuous", toBoolean(param.get("Continuous"), false) ? 1:0);
		bundle.putInt("Movie", toBoolean(param.get("Movie"), false) ? 1:0);
		bundle.putInt("ShortMovie", toBoolean(param.get("ShortMovie"), false) ? 1:0);
		bundle.putInt("Timer", toBoolean(param.get("Timer"), false) ? 1:0);
		bundle.putInt("TimerSound", toBoolean(param.get("TimerSound"), false) ? 1:0);
		analytics.logEvent("Remocon_LiveView_Shooting", bundle);
		AppLogger.debugIfLoggable(TAG, TAG + ".putRemoconLiveViewShootingEvent=" + bundle);
	}
	
	//カメラのセット状態のログ取得
	private void logCamSet(HashMap event){
		
		Bundle bundle = new Bundle();
		String ret = null;
		// The key string is the event name, as in logWebLink and logSetup; empty or non-String
		// keys send nothing.
		ret = toStringOr(event.get("key"), "");
		if (!Utilities.isEmpty(ret)) {
			analytics.logEvent(ret, bundle);
		}
		AppLogger.debugIfLoggable(TAG, TAG + ".putCamSetEvent=" + bundle);
	}

	//セットアップ関連の変更のログの取得
	private void logSetup(HashMap event){
		
		Bundle bundle = new Bundle();
		String ret = null;
		// Unlike the similar builders, this one logs the event name instead of the always-empty
		// Bundle.
		ret = toStringOr(event.get("key"), "");
		if (!Utilities.isEmpty(ret)) {
			analytics.logEvent(ret, bundle);
		}
		AppLogger.debugIfLoggable(TAG, TAG + ".putSetupEvent eventName=" + ret);
	}

	private void logLaunchImportImageSuccess() {
		Bundle bundle = new Bundle();
		analytics.logEvent("Launch_ImportImage_success", bundle);
		AppLogger.debugIfLoggable(TAG, TAG + ".putLaunchImportImageSuccess=" + bundle);
	}

	private void logLaunchImportImageError() {
		Bundle bundle = new Bundle();
		analytics.logEvent("Launch_ImportImage_err", bundle);
		AppLogger.debugIfLoggable(TAG, TAG + ".putLaunchImportImageError=" + bundle);
	}

	private void logImportActivitiesOit(HashMap param) {
		Bundle bundle = new Bundle();
		// A missing or non-Integer Count becomes -1, which lands in the "more" branch below.
		int cnt = toInt(param.get("Count"), -1);
		String count;
		// Only 1 and 2 are sent as exact values; 0, negatives, the -1 default and 3 or more all
		// become "more". For example, Count 5 gives "more".
		if (0 < cnt && 3 > cnt) {
			count = String.valueOf(cnt);
		} else {
			count = "more";
		}
		bundle.putString("Count", count);
		analytics.logEvent("Import_Actovities_OIT", bundle);
		AppLogger.debugIfLoggable(TAG, TAG + ".putImportActivitiesOitEvent=" + bundle);
	}

	private void logLaunchOmdsApp(HashMap params) {
		Bundle bundle = new Bundle();
		// With a null map no Action parameter is added; with a map lacking Action, an empty Action
		// string is sent.
		if (params != null) {
			String action = toStringOr(params.get("Action"), "");
			bundle.putString("Action", action);
		}
		analytics.logEvent("Launch_OMDS_App", bundle);
		AppLogger.debugIfLoggable(TAG, TAG + ".putLaunchOmdsAppEvent=" + bundle);
	}
	
	//==========================================================================================
	//共通ロジック
	//==========================================================================================

	//Boolean型ならその値を、それ以外なら既定値を返す
	private static boolean toBoolean(Object value, boolean defaultValue) {
		boolean ret = defaultValue;
		// Only real Boolean objects count, so the String "true" or the Integer 1 both yield the
		// default.
		if ((value != null) && (value instanceof Boolean)) {
			ret = (boolean) value;
		}
		return ret;
	}

	//空でない文字列ならその値を、それ以外なら既定値を返す
	private static String toStringOr(Object value, String defaultValue) {
		String ret = defaultValue;
		// Non-String values such as Integer or Boolean yield the default rather than being
		// converted with toString.
		if ((value != null) && (value instanceof String)) {
			String data = (String) value;
			// An empty string is treated like a missing value, so callers cannot send an empty
			// string through this helper.
			if (!data.isEmpty()) {
				ret = data;
			}
		}
		return ret;
	}
	
	//Integer型ならその値を、それ以外なら既定値を返す
	private static int toInt(Object value, int defaultValue) {
		int ret = defaultValue;
		// Only Integer objects count; a Long, Short or numeric String yields the default.
		if ((value != null) && (value instanceof Integer)) {
			ret = (int) value;
		}
		return ret;
	}

	/** Same as {@link #sendEvent(int)}. */
	public void logEvent(int eventType) {
		sendEvent(eventType);
	}

	/** Same as {@link #sendEventWithParams(int, HashMap)}. */
	public void logEvent(int eventType, HashMap data) {
		sendEventWithParams(eventType, data);
	}

	/** Same as {@link #sendEvent(int)}. */
	public void record(int eventType) {
		sendEvent(eventType);
	}

	/** Same as {@link #sendEventWithParams(int, HashMap)}. */
	public void logEventWithParams(int eventType, HashMap data) {
		sendEventWithParams(eventType, data);
	}

	/** Same as {@link #sendEventWithParams(int, HashMap)}, for callers holding a Map. */
	public void logEventWithParams(int eventType, Map data) {
		// The copy lets callers pass any Map; data must not be null, because the HashMap copy
		// constructor throws on null.
		sendEventWithParams(eventType, new HashMap(data));
	}

	/**
	 * A HashMap argument binds to the more specific logEvent(int, HashMap) overload, so only other
	 * Map types take this route through a copy.
	 */
	public void logEvent(int eventType, Map data) {
		logEventWithParams(eventType, data);
	}

	/** Same as {@link #setUserInfo(String, int)}: the connected camera's name and the number of known cameras. */
	public void logConnectedCamera(String camName, int camCount) {
		// Sets user properties rather than sending an event, and is subject to the same opt-in
		// check as setUserInfo.
		setUserInfo(camName, camCount);
	}
}
