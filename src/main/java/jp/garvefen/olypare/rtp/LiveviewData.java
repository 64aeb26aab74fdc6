/*
 * Holds one live view frame that arrives in pieces, together with the camera status values sent
 * with it. The caller first sizes the frame with setLiveviewDataSize. It then appends chunks with
 * addLiveviewData, which copies each one at a running offset that getCurDataSize reports. The
 * frame is complete when that offset equals getLiveviewDataSize. Status values are plain fields
 * with matching setters and getters, and none of them is checked. clearData drops the buffer and
 * resets most fields: 0 for the basic status group and -1 for the rest. Nothing is synchronized,
 * so filling and reading from different threads needs outside locking.
 */
package jp.garvefen.olypare.rtp;

public class LiveviewData {
	/**
	 * The full frame length passed to setLiveviewDataSize, which is also the length of the buffer
	 * it allocates; appending chunks never changes it.
	 */
	private int mPreviewLen;		// プレビューデータ本体サイズ
	/**
	 * Stays null until setLiveviewDataSize or setLiveviewData runs, and clearData makes it null
	 * again; while it is null every append fails.
	 */
	private byte mPreviewData[] = null;// プレビューデータ本体

	/**
	 * This group and the battery, media, temperature, angle and remaining count fields start at 0,
	 * and clearData returns them to 0; the later groups start at and reset to -1.
	 */
	private int mAFC = 0; // AFC
	private int mAFX = 0; // AFC枠左上X座標
	private int mAFY = 0; // AFC枠左上Y座標
	private int mAFW = 0; // AFC枠横
	private int mAFH = 0; // AFC枠縦

	private int mAngle = 0; // カメラ傾き
	private int mRemCount = 0; // 残り枚数
	private int mMediaInfo = 0; // メディア状態
	private int mTempInfo = 0; // カメラ温度状態
	private int mBattery = 0; // バッテリ状態

	// ファインダー用GIHLIB記録
	private int mShutterSpeedMax = -1; 		// シャッタースピード上限
	/**
	 * Each group is a minimum, maximum and current value; the setters store them independently and
	 * never check that current lies between the limits.
	 */
	private int mShutterSpeedMin = -1; 		// シャッタースピード下限
	private int mShutterSpeedCurrent = -1; 	// シャッタースピード現在値

	private int mFocalValueMax = -1; 		// Focal 上限
	private int mFocalValueMin = -1; 		// Focal 下限
	private int mFocalValueCurrent = -1; 	// Focal 現在値

	private int mExpCompMax = -1; 			// 露出補正値上限
	private int mExpCompMin = -1; 			// 露出補正値下限
	private int mExpCompCurrent = -1; 		// 露出補正現在値

	private int mIsoSpeed = -1;				// ISO Speed
	private int mIsoAuto = -1;				// ISO Auto
	private int mExIso = -1;				// Ex ISO

	private int mWbValue = -1;				// ホワイトバランス設定値
	private int mWbAuto = -1;				// ホワイトバランス AUTO / Manual

	private int mContNotStop = -1;			// Live Bulb 連続射影

	private int mAspectRatio = -1;			// アスペクト比
	private int mLiveBulbCount = -1;		// Bulb 撮影経過時間
	private int mLiveBulbInterval = -1;	// Bulb インターバル撮影経過時間

	private int mWarning = -1;				// 露出補正Warning値

	// ファインダー用GIHLIB記録(後半)
	private int mAFMode = -1;				// フォーカスモード AF/MF

	private int mLensType = -1;				// レンズの種類

	private int mZoomWideTerm = -1;			// ズームWIDE端
	private int mZoomCurrent = -1;			// 現在のズーム位置
	private int mZoomTeleTerm = -1;			// ズームTELE端

	private int mDigitalTeleTerm = -1;		// デジタルズームTELE端
	private int mFineTeleTerm = -1;			// ファインズームTELE端

	/**
	 * The recordable time is kept as a separate low part (a long) and high part (an int); the
	 * class only stores the two parts and never combines them.
	 */
	private long mMaxMovieTimeLo = -1;		// 記録可能時間下位
	private int mMaxMovieTimeHi = -1;		// 記録可能時間上位

	private int mMovieType = -1;			// 撮影動画モード

	private int mNrImage = -1;				// Nrモード制御

	/**
	 * Kept as two parts like the recordable time above; getters return each part unchanged.
	 */
	private long mMovieRecTimeLo = -1;	// ムービー録画経過時間 下位
	private int mMovieRecTimeHi = -1;	// ムービー録画経過時間 上位

	private int mOnetouchLightStatus = -1; // OneTouch

	// 動画用GIHLIB
	private int mMovieShutterSpeedMax = -1; 		// シャッタースピード上限
	private int mMovieShutterSpeedMin = -1; 		// シャッタースピード下限
	private int mMovieShutterSpeedCurrent = -1; 	// シャッタースピード現在値

	private int mMovieFocalValueMax = -1; 			// Focal 上限
	private int mMovieFocalValueMin = -1; 			// Focal 下限
	private int mMovieFocalValueCurrent = -1; 	// Focal 現在値

	private int mMovieIsoSpeed = -1;				// ISO Speed
	private int mMovieIsoAuto = -1;				// ISO Auto
	private int mMovieExIso = -1;					// Ex ISO

	//- PX 仮想有効画素サイズ
	private int mThroughImagePixelX = -1;
	/**
	 * Size, virtual offset and real offset pairs are stored as given; clearData resets all six to
	 * -1.
	 */
	private int mThroughImagePixelY = -1;

	//- PX 仮想有効画素オフセット
	private int mThroughImagePixelOffsetX = -1;
	private int mThroughImagePixelOffsetY = -1;

	//- PX 実有効画素オフセット
	private int mThroughImageBlackOffsetX = -1;
	private int mThroughImageBlackOffsetY = -1;

	// 星景機能情報
	private int mStarInfo = -1;

	// タイムスタンプ
	private long mTimeStamp = 0;

	// プレビューデータの格納済みオフセット
	private int mAddOffset = 0;
	
	/**
	 * Unlike most fields, this one keeps its value through clearData, as do mStarInfo and
	 * mTimeStamp.
	 */
	private int mDigitaltelecon = -1;		// デジタルテレコンモード

	// プレビューデータを追記する。バッファが無いか容量を超える場合は-1を返す
	public int addLiveviewData(byte[] vnInData,  int vnDataLen){
		// 0 means the chunk was stored and -1 means it was rejected.
		int      lnRet = 0;

			// The chunk must fit in the space left after the current offset. For example, with a
			// 1000 byte buffer, offset 900 and a 150 byte chunk, 1050 is more than 1000, so
			// nothing is copied and the offset stays 900. The check uses vnDataLen rather than
			// vnInData.length, so the caller must pass an array holding at least vnDataLen bytes;
			// otherwise System.arraycopy throws IndexOutOfBoundsException.
			if(mPreviewData != null && mPreviewData.length  >= mAddOffset + vnDataLen) {
				// The copy always starts at index 0 of vnInData, so each chunk must begin at the
				// start of the array passed in.
				System.arraycopy(vnInData, 0, mPreviewData, mAddOffset, vnDataLen );
				// Moving the offset forward places the next chunk right after this one; the offset
				// always equals the number of bytes stored since the last resize.
				mAddOffset += vnDataLen;
			}else{
				// On failure the buffer and offset are left as they were, so earlier chunks stay
				// intact.
				lnRet = -1;
			}

		return lnRet;
	}


	/**
	 * After this call the buffer is null, so addLiveviewData returns -1 until setLiveviewDataSize
	 * allocates a new one.
	 */
	public void clearData(){
			mPreviewData	= null;	// プレビュー本体
			mPreviewLen		= 0;	// データサイズ

			// AFC関連
			mAFC			= 0;
			mAFX			= 0;	// AFC枠左上X座標
			mAFY			= 0;	// AFC枠左上Y座標
			mAFW			= 0;	// AFC枠横
			mAFH			= 0;	// AFC枠縦

			mAngle			= 0;	// カメラ傾き
			mRemCount		= 0;	// 残り枚数
			mMediaInfo		= 0;	// メディア状態
			mTempInfo		= 0;	// カメラ温度状態
			mBattery		= 0;	// バッテリ状態
			// The offset is reset together with the buffer so that a later append cannot start
			// partway into a new frame.
			mAddOffset		= 0;	// プレビューデータオフセット

			// ファインダー用GIHLIB記録
			mShutterSpeedMax 	= -1; 		// シャッタースピード上限
			mShutterSpeedMin 	= -1; 		// シャッタースピード下限
			mShutterSpeedCurrent= -1; 	// シャッタースピード現在値

			mFocalValueMax		= -1; 		// Focal 上限
			mFocalValueMin		= -1; 		// Focal 下限
			mFocalValueCurrent	= -1; 	// Focal 現在値

			mExpCompMax			= -1; 			// 露出補正値上限
			mExpCompMin			= -1; 			// 露出補正値下限
			mExpCompCurrent		= -1; 		// 露出補正現在値

			mIsoSpeed			= -1;				// ISO Speed
			mIsoAuto			= -1;				// ISO Auto
			mExIso				= -1;				// Ex ISO

			mWbValue			= -1;				// ホワイトバランス設定値
			mWbAuto				= -1;				// ホワイトバランス AUTO / Manual

			mContNotStop		= -1;				// Live Bulb 連続射影

			mAspectRatio		= -1;				// アスペクト比
			mLiveBulbCount		= -1;				// Bulb 撮影経過時間
			mLiveBulbInterval	= -1;				// Bulb インターバル撮影経過時間

			mWarning			= -1;				//露出補正Warning値

			// ファインダー用GIHLIB記録(後半)
			mAFMode = -1;

			mLensType = -1;				// レンズの種類

			mZoomWideTerm		= -1;			// ズームWIDE端
			mZoomCurrent		= -1;			// 現在のズーム位置
			mZoomTeleTerm		= -1;			// ズームTELE端

			mDigitalTeleTerm	= -1;			// デジタルズームTELE端
			mFineTeleTerm		= -1;			// ファインズームTELE端

			mMaxMovieTimeLo		= -1;				// 記録可能時間下位
			mMaxMovieTimeHi		= -1;				// 記録可能時間上位

			mMovieType			= -1;				// 撮影動画モード

			mNrImage			= -1;
			mMovieRecTimeLo		= -1;
			mMovieRecTimeHi		= -1;

			// One Touch
			mOnetouchLightStatus = -1;

			// 動画用GIHLIB
			mMovieShutterSpeedMax 		= -1; // シャッタースピード上限
			mMovieShutterSpeedMin 		= -1; // シャッタースピード下限
			mMovieShutterSpeedCurrent 	= -1; // シャッタースピード現在値
			mMovieFocalValueMax 		= -1; // Focal 上限
			mMovieFocalValueMin 		= -1; // Focal 下限
			mMovieFocalValueCurrent 	= -1; // Focal 現在値
			mMovieIsoSpeed 				= -1; // ISO Speed
			mMovieIsoAuto 				= -1; // ISO Auto
			mMovieExIso 				= -1; // Ex ISO

			//- PX
			mThroughImagePixelX = -1;
			mThroughImagePixelY = -1;
			mThroughImagePixelOffsetX = -1;
			mThroughImagePixelOffsetY = -1;
			mThroughImageBlackOffsetX = -1;
			mThroughImageBlackOffsetY = -1;
	}


	public int getAFMode() {
		return mAFMode;
	}
	public int getAspectRatio() {
		return mAspectRatio;
	}
	public int getBatteryInfo() {
		return mBattery;
	}
	public int getCameraAngle(){
		return mAngle;
	}

	/**
	 * @return Live Bulb 連続撮影の状態
	 */
	public int getContinuous() {
		return mContNotStop;
	}

	/**
	 * プレビューの全サイズにたいする実際の進行状況
	 * @return 現在データ格納済みのサイズ
	 */
	public int getCurDataSize() {
		return mAddOffset;
	}
	public int getDigitaltelecon() {
		return mDigitaltelecon;
	}
	public int getExIso() {
		return mExIso;
	}
	public int getExpComp() {
		return mExpCompCurrent;
	}

	public int getExpCompMax() {
		return mExpCompMax;
	}

	public int getExpCompMin() {
		return mExpCompMin;
	}
	public int getExpoWarning() {
		return mWarning;
	}
	public int getFocalValue() {
		return mFocalValueCurrent;
	}
	public int getFocalValueMax() {
		return mFocalValueMax;
	}
	public int getFocalValueMin() {
		return mFocalValueMin;
	}
	public int getIsoAuto() {
		return mIsoAuto;
	}
	public int getIsoSpeed() {
		return mIsoSpeed;
	}
	public int getLensType() {
		return mLensType;
	}
	public int getLiveBulbCount() {
		return mLiveBulbCount;
	}
	public int getLiveBulbInterval() {
		return mLiveBulbInterval;
	}
	/**
	 * Returns the internal array itself, so changes made by the caller show up here. The array may
	 * be only partly filled; only the first getCurDataSize bytes have been written.
	 */
	public byte[] getLiveviewData(){
		return mPreviewData;
	}
	public int getLiveviewDataSize() {
		// Returns the size requested for the frame, not the number of bytes received so far.
		return mPreviewLen;
	}
	public int getMaxMovieTimeHi() {
		return mMaxMovieTimeHi;
	}

	/**
	 * Returned as a long, while the matching high part is an int.
	 */
	public long getMaxMovieTimeLo() {
		return mMaxMovieTimeLo;
	}
	public int getMediaInfo(){
		return mMediaInfo;
	}

	public int getMovieExIso() {
		return mMovieExIso;
	}
	public int getMovieFocalValue() {
		return mMovieFocalValueCurrent;
	}
	public int getMovieFocalValueMax() {
		return mMovieFocalValueMax;
	}
	public int getMovieFocalValueMin() {
		return mMovieFocalValueMin;
	}
	public int getMovieIsoAuto() {
		return mMovieIsoAuto;
	}
	public int getMovieIsoSpeed() {
		return mMovieIsoSpeed;
	}
	public int getMovieRecTimeHi() {
		return mMovieRecTimeHi;
	}
	public long getMovieRecTimeLo() {
		return mMovieRecTimeLo;
	}
	public int getMovieShutterSpeed() {
		return mMovieShutterSpeedCurrent;
	}
	public int getMovieShutterSpeedMax() {
		return mMovieShutterSpeedMax;
	}
	public int getMovieShutterSpeedMin() {
		return mMovieShutterSpeedMin;
	}
	public int getMovieType() {
		return mMovieType;
	}

	public int getNrImage() {
		return mNrImage;
	}
	public int getOnetouchLightStatus() {
		return mOnetouchLightStatus;
	}

	public int getRemainCount(){
		return mRemCount;
	}
	public int getShutterSpeed() {
		return mShutterSpeedCurrent;
	}

	public int getShutterSpeedMax() {
		return mShutterSpeedMax;
	}
	public int getShutterSpeedMin() {
		return mShutterSpeedMin;
	}
	public int getStarInfo() {
		return mStarInfo;
	}
	public int getTemperature() {
		return mTempInfo;
	}
	public int getThroughImageBlackOffsetX() {
		return mThroughImageBlackOffsetX;
	}

	public int getThroughImageBlackOffsetY() {
		return mThroughImageBlackOffsetY;
	}
	public int getThroughImagePixelOffsetX() {
		return mThroughImagePixelOffsetX;
	}
	public int getThroughImagePixelOffsetY() {
		return mThroughImagePixelOffsetY;
	}

	public int getThroughImagePixelX() {
		return mThroughImagePixelX;
	}
	public int getThroughImagePixelY() {
		return mThroughImagePixelY;
	}
	public long getTimeStamp() {
		return mTimeStamp;
	}
	public int getWbAuto() {
		return mWbAuto;
	}

	public int getWbValue() {
		return mWbValue;
	}
	public int getZoomDigitalTeleTerm() {
		return mDigitalTeleTerm;
	}

	public int getZoomFineTeleTerm() {
		return mFineTeleTerm;
	}
	public int getZoomTeleTerm() {
		return mZoomTeleTerm;
	}
	public int getZoomValue() {
		return mZoomCurrent;
	}

	public int getZoomWideTerm() {
		return mZoomWideTerm;
	}
	/**
	 * AF mode sits in the later group, so clearData resets it to -1 rather than 0.
	 */
	public void setAFMode(int vnAFMode) {
		this.mAFMode = vnAFMode;
	}

	public void setAspectRatio(int vnAspectRatio) {
		this.mAspectRatio = vnAspectRatio;
	}

	/**
	 * Battery is in the 0 group, so after clearData it reads 0 rather than -1.
	 */
	public void setBatteryInfo (int vnBattery) {
		mBattery = vnBattery;
	}

	public void setCameraAngle(int vnAngle){
		this.mAngle = vnAngle;
	}

	public void setContinuous(int vnContNotStop) {
		this.mContNotStop = vnContNotStop;
	}

	public void setDigitaltelecon(int vnDigitaltelecon) {
		this.mDigitaltelecon = vnDigitaltelecon;
	}

	public void setExIso(int vnExIso) {
		this.mExIso = vnExIso;
	}

	/**
	 * Stored without comparing it to the min and max set through setExpCompMin and setExpCompMax.
	 */
	public void setExpComp(int vnExpCompCurrent) {
		this.mExpCompCurrent = vnExpCompCurrent;
	}

	public void setExpCompMax(int vnExpCompMax) {
		this.mExpCompMax = vnExpCompMax;
	}

	public void setExpCompMin(int vnExpCompMin) {
		this.mExpCompMin = vnExpCompMin;
	}

	public void setExpoWarning(int vnWarning) {
		this.mWarning = vnWarning;
	}

	public void setFocalValue(int vnFocalValueCurrent) {
		this.mFocalValueCurrent = vnFocalValueCurrent;
	}

	public void setFocalValueMax(int vnFocalValueMax) {
		this.mFocalValueMax = vnFocalValueMax;
	}

	public void setFocalValueMin(int vnFocalValueMin) {
		this.mFocalValueMin = vnFocalValueMin;
	}

	public void setIsoAuto(int vnIsoAuto) {
		this.mIsoAuto = vnIsoAuto;
	}


	public void setIsoSpeed(int vnIsoSpeed) {
		this.mIsoSpeed = vnIsoSpeed;
	}

	public void setLensType(int vnLensType) {
		this.mLensType = vnLensType;
	}

	public void setLiveBulbCount(int vnLiveBulbCount) {
		this.mLiveBulbCount = vnLiveBulbCount;
	}

	public void setLiveBulbInterval(int vnLiveBulbInterval) {
		this.mLiveBulbInterval = vnLiveBulbInterval;
	}

	/**
	 * Stores the given array reference directly. It changes neither mPreviewLen nor mAddOffset, so
	 * later appends continue at the old offset inside this array and are limited by its length.
	 */
	public void setLiveviewData(byte[] vnPreviewData){
		this.mPreviewData = vnPreviewData;
	}

	/**
	 * Starts a new frame. It allocates a zero-filled buffer of exactly vnPreviewLen bytes and
	 * resets the offset, which discards any partly received frame. A negative length makes new
	 * byte[] throw NegativeArraySizeException. With a length of 0, any non-empty chunk is
	 * rejected, while a zero-length chunk is accepted.
	 */
	public void setLiveviewDataSize(int vnPreviewLen) {
		this.mPreviewLen = vnPreviewLen;

		mAddOffset = 0;
		mPreviewData = null;

		mPreviewData = new byte[mPreviewLen];
	}

	public void setMaxMovieTimeHi(int vnMaxMovieTimeHi) {
		this.mMaxMovieTimeHi = vnMaxMovieTimeHi;
	}

	/**
	 * The parameter has the same name as the field, so this. is required; without it the
	 * assignment would only change the parameter.
	 */
	public void setMaxMovieTimeLo(long mMaxMovieTimeLo) {
		this.mMaxMovieTimeLo = mMaxMovieTimeLo;
	}

	public void setMediaInfo(int nMedia){
		this.mMediaInfo = nMedia;
	}

	public void setMovieExIso(int vnMovieExIso) {
		this.mMovieExIso = vnMovieExIso;
	}

	public void setMovieFocalValue(int vnMovieFocalValueCurrent) {
		this.mMovieFocalValueCurrent = vnMovieFocalValueCurrent;
	}

	public void setMovieFocalValueMax(int vnMovieFocalValueMax) {
		this.mMovieFocalValueMax = vnMovieFocalValueMax;
	}

	public void setMovieFocalValueMin(int vnMovieFocalValueMin) {
		this.mMovieFocalValueMin = vnMovieFocalValueMin;
	}

	public void setMovieIsoAuto(int vnMovieIsoAuto) {
		this.mMovieIsoAuto = vnMovieIsoAuto;
	}

	public void setMovieIsoSpeed(int vnMovieIsoSpeed) {
		this.mMovieIsoSpeed = vnMovieIsoSpeed;
	}

	public void setMovieRecTimeHi(int vnMovieRecTimeHi) {
		this.mMovieRecTimeHi = vnMovieRecTimeHi;
	}

	public void setMovieRecTimeLo(long vnMovieRecTimeLo) {
		this.mMovieRecTimeLo = vnMovieRecTimeLo;
	}

	public void setMovieShutterSpeed(int vnMovieShutterSpeedCurrent) {
		this.mMovieShutterSpeedCurrent = vnMovieShutterSpeedCurrent;
	}

	public void setMovieShutterSpeedMax(int vnMovieShutterSpeedMax) {
		this.mMovieShutterSpeedMax = vnMovieShutterSpeedMax;
	}

	public void setMovieShutterSpeedMin(int vnMovieShutterSpeedMin) {
		this.mMovieShutterSpeedMin = vnMovieShutterSpeedMin;
	}

	public void setMovieType(int vnMovieType) {
		this.mMovieType = vnMovieType;
	}

	public void setNrImage(int vnNrImage) {
		this.mNrImage = vnNrImage;
	}

	public void setOnetouchLightStatus(int vnOnetouchLightStatus) {
		this.mOnetouchLightStatus = vnOnetouchLightStatus;
	}

	public void setRemainCount(int nRemainCount){
		this.mRemCount = nRemainCount;
	}

	/**
	 * Stored as given, even if it lies outside the shutter speed min and max.
	 */
	public void setShutterSpeed(int vnShutterSpeedCurrent) {
		this.mShutterSpeedCurrent = vnShutterSpeedCurrent;
	}

	public void setShutterSpeedMax(int vnShutterSpeedMax) {
		this.mShutterSpeedMax = vnShutterSpeedMax;
	}

	public void setShutterSpeedMin(int vnShutterSpeedMin) {
		this.mShutterSpeedMin = vnShutterSpeedMin;
	}

	/**
	 * clearData does not reset this value, so it keeps whatever was last set.
	 */
	public void setStarInfo(int vnStarInfo) {
		this.mStarInfo = vnStarInfo;
	}
	public void setTemperature(int nTempInfo) {
		mTempInfo = nTempInfo;
	}

	public void setThroughImageBlackOffsetX(int vnThroughImageBlackOffsetX) {
		this.mThroughImageBlackOffsetX = vnThroughImageBlackOffsetX;
	}

	public void setThroughImageBlackOffsetY(int vnThroughImageBlackOffsetY) {
		this.mThroughImageBlackOffsetY = vnThroughImageBlackOffsetY;
	}

	public void setThroughImagePixelOffsetX(int vnThroughImagePixelOffsetX) {
		this.mThroughImagePixelOffsetX = vnThroughImagePixelOffsetX;
	}

	public void setThroughImagePixelOffsetY(int vnThroughImagePixelOffsetY) {
		this.mThroughImagePixelOffsetY = vnThroughImagePixelOffsetY;
	}

	/**
	 * The pixel size values are -1 until set and return to -1 after clearData.
	 */
	public void setThroughImagePixelX(int vnThroughImagePixelX) {
		this.mThroughImagePixelX = vnThroughImagePixelX;
	}

	public void setThroughImagePixelY(int vnThroughImagePixelY) {
		this.mThroughImagePixelY = vnThroughImagePixelY;
	}

	/**
	 * The timestamp is not reset by clearData, so it stays from frame to frame until it is
	 * overwritten.
	 */
	public void setTimeStamp(long vnTimeStamp) {
		this.mTimeStamp = vnTimeStamp;
	}

	public void setWbAuto(int vnWbAuto) {
		this.mWbAuto = vnWbAuto;
	}

	public void setWbValue(int vnWbValue) {
		this.mWbValue = vnWbValue;
	}

	public void setZoomDigitalTeleTerm(int vnZoomDigitalTeleTerm) {
		this.mDigitalTeleTerm = vnZoomDigitalTeleTerm;
	}

	public void setZoomFineTeleTerm(int vnZoomFineTeleTerm) {
		this.mFineTeleTerm = vnZoomFineTeleTerm;
	}

	public void setZoomTeleTerm(int vnZoomTeleTerm) {
		this.mZoomTeleTerm = vnZoomTeleTerm;
	}

	/**
	 * The zoom position is not checked against the wide and tele ends.
	 */
	public void setZoomValue(int vnZoomValue) {
		this.mZoomCurrent = vnZoomValue;
	}
	/**
	 * The wide end is stored as given; nothing in the class checks it against the tele end.
	 */
	public void setZoomWideTerm(int vnZoomWideTerm) {
		this.mZoomWideTerm = vnZoomWideTerm;
	}
}
