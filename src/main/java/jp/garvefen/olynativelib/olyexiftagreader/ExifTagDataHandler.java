/*
 * Reads metadata tags from one image file through a native library and hands them out through
 * typed getters. A path is set by the constructor or setImageFilePath. LoadExifData checks that
 * the path names an existing regular file, passes it to the native getExifData, and keeps the
 * boolean result in mIsLoading. Most getters test that flag and return null, 0 or false until a
 * load has succeeded; the rest return their field directly. The many int constants give names to
 * codes that callers compare with the getter results.
 */
package jp.garvefen.olynativelib.olyexiftagreader;

import java.io.File;

public class ExifTagDataHandler{
	
	// constructor
	public ExifTagDataHandler(){
	}
    
    /**
     * The path is stored in this instance only; other instances keep their own paths.
     */
    public ExifTagDataHandler(String filePath){
    	// Any string is accepted here, including null or empty; such a path is only rejected
    	// later, when LoadExifData returns false. Nothing is read from disk at construction.
    	mImageFilePath = filePath;
    }

	// JNI
	static{
		// load library
		System.loadLibrary("ProvidedByOlympus");
		
		// Runs once, when the class is first loaded. If the library cannot be found, loadLibrary
		// throws and the class cannot be used.
	}
	
	// private methods
	private native boolean getExifData(String filePath);
	/**
	 * Each Alloc method replaces its field with a new zero-filled array of exactly size elements
	 * and returns true; a negative size throws NegativeArraySizeException instead. Any earlier
	 * array is dropped rather than reused, so a reference a caller took from the matching getter
	 * keeps the old contents.
	 */
	private boolean AllocExposureTime(int size){
        if (mExposureTime != null){
        	mExposureTime = null;
        }
        mExposureTime = new long[size];
    	return true;
    }
    private boolean AllocFNumber(int size){
        if (mFNumber != null){
        	mFNumber = null;
        }
        mFNumber = new short[size];
    	return true;
    }
    private boolean AllocFocalLength(int size){
        if (mFocalLength != null){
        	mFocalLength = null;
        }
        mFocalLength = new short[size];
    	return true;
    }
    private boolean AllocAngleOfView(int size){
        if (mAngleOfView != null){
        	mAngleOfView = null;
        }
        mAngleOfView = new short[size];
    	return true;
    }
    private boolean AllocExposureBias(int size){
        if (mExposureBias != null){
        	mExposureBias = null;
        }
        mExposureBias = new short[size];
    	return true;
    }
    /**
     * The latitude and longitude arrays are allocated separately, so nothing here forces their
     * lengths to match.
     */
    private boolean AllocGPSLatitude(int size){
        if (mGPSLatitude != null){
        	mGPSLatitude = null;
        }
        mGPSLatitude = new long[size];
        return true;
    }
    private boolean AllocGPSLongitude(int size){
        if (mGPSLongitude != null){
        	mGPSLongitude = null;
        }
        mGPSLongitude = new long[size];
        return true;
    }
    private boolean AllocArtFilterMode(int size){
        if (mArtFilterMode != null){
        	mArtFilterMode = null;
        }
        mArtFilterMode = new short[size];
        return true;
    }
    private boolean AllocArtEffectMode(int size){
        if (mArtEffectMode != null){
        	mArtEffectMode = null;
        }
        mArtEffectMode = new short[size];
        return true;
    }   
    private boolean AllocAltitudeDepth(int size){
        if (mAltitudeDepth != null){
        	mAltitudeDepth = null;
        }
        mAltitudeDepth = new long[size];
        return true;
    }
    private boolean AllocLensID(int size){
        if (mLensID != null){
        	mLensID = null;
        }
        mLensID = new byte[size];
        return true;
    }
    private boolean AllocLensSpecification(int size){
        if (mLensSpecification != null){
        	mLensSpecification = null;
        }
        mLensSpecification = new short[size];
        return true;
    }
    private boolean AllocLensMaxApertureValue(int size){
        if (mLensMaxApertureValue != null){
        	mLensMaxApertureValue = null;
        }
        mLensMaxApertureValue = new short[size];
        return true;
    }
    private boolean AllocLensAdapterID(int size){
        if (mLensAdapterID != null){
        	mLensAdapterID = null;
        }
        mLensAdapterID = new byte[size];
        return true;
    }
    /**
     * The array made here is what isPhotoStoryImage and the four getPhotoStory getters index.
     * Those getters read indices 1 to 3, so a size of at least 4 is needed for all of them to stay
     * in bounds.
     */
    private boolean AllocPhotoStoryMode(int size){
        if (mPhotoStoryMode != null){
        	mPhotoStoryMode = null;
        }
        mPhotoStoryMode = new short[size];
        return true;
    }
    private boolean AllocWhiteBalanceAdjust(int size){
        if (mWhiteBalanceAdjust != null){
        	mWhiteBalanceAdjust = null;
        }
        mWhiteBalanceAdjust = new short[size];
        return true;
    }
    private boolean AllocMakeUpRecord(int size){
        if (mMakeUpRecord != null){
        	mMakeUpRecord = null;
        }
        mMakeUpRecord = new short[size];
        return true;
    }
	
	public boolean LoadExifData(){
		// For a null or empty path this returns false but leaves mIsLoading unchanged. Data from
		// an earlier successful load therefore stays readable through the gated getters.
		if (mImageFilePath == null || mImageFilePath.length() == 0){
    		return false;
    	}
        File file = new File(mImageFilePath);
        // exists() and isFile() rule out missing paths and directories before the native call. A
        // directory path, for example, sets mIsLoading to false without calling getExifData.
        if (file.exists() && file.isFile()){
        	// The native result becomes the loaded state. Tag fields are not cleared first, so
        	// after a failed load the old values are still held and are hidden only from getters
        	// that test mIsLoading.
        	mIsLoading = getExifData(mImageFilePath);
        } else {
        	mIsLoading = false;
        }
        return mIsLoading;
    }
	
	/**
	 * Returns true when the photo story array holds at least one nonzero element. For example, {0,
	 * 0, 3, 0} gives true and {0, 0, 0, 0} gives false. An unloaded handler, a null array and an
	 * empty array all give false.
	 */
	public boolean isPhotoStoryImage(){
        if (mIsLoading == false){
        	return false;
        }
        
        if (mPhotoStoryMode == null){
        	return false;
        }
        
        if (mPhotoStoryMode.length == 0){
        	return false;
        }
        
        boolean isPhotoStory = false;
        for (int ii = 0;ii < mPhotoStoryMode.length;ii++){
        	if (mPhotoStoryMode[ii] != 0){
        		isPhotoStory = true;
        	}
        }
        return isPhotoStory;
    }
	/**
	 * This sets the path of this instance only; it takes effect at the next LoadExifData.
	 */
	public void  setImageFilePath(String path){
		mImageFilePath = path;
	}
	/**
	 * Returns element 2 widened from short to int, so a stored value with the top bit set comes
	 * back negative. The guards exclude only null and empty arrays, and this read needs at least
	 * three elements.
	 */
	public int getPhotoStoryEffect(){
		if (mIsLoading == false){
        	return 0;
        }
        
        if (mPhotoStoryMode == null){
        	return 0;
        }
        
        if (mPhotoStoryMode.length == 0){
        	return 0;
        }
        
        return mPhotoStoryMode[2];
	}
	
	/**
	 * Returns element 1 widened to int; the array needs at least two elements for this read.
	 */
	public int getPhotoStoryCategory(){
		if (mIsLoading == false){
        	return 0;
        }
        
        if (mPhotoStoryMode == null){
        	return 0;
        }
        
        if (mPhotoStoryMode.length == 0){
        	return 0;
        }
        
        return mPhotoStoryMode[1];
	}
	
	/**
	 * Keeps bits 12 to 15 of element 3. Widening sign-extends the short, and the mask drops the
	 * extra high bits: a stored 0x9000 becomes int 0xFFFF9000, and & 0xf000 yields 0x9000, equal
	 * to PHOTOSTORY_ASPECT_3_4. An element value of 0x2300 gives 0x2000.
	 */
	public int getPhotoStoryAspect(){
		if (mIsLoading == false){
        	return 0;
        }
        
        if (mPhotoStoryMode == null){
        	return 0;
        }
        
        if (mPhotoStoryMode.length == 0){
        	return 0;
        }
        
        return mPhotoStoryMode[3] & 0xf000;
	}
	
	/**
	 * Keeps bits 8 to 11 of the same element 3 that getPhotoStoryAspect reads, so both values come
	 * from one short. For 0x2300 this returns 0x300, PHOTOSTORY_DIVIDE_3. The low eight bits are
	 * returned by neither getter.
	 */
	public int getPhotoStoryDivide(){
		if (mIsLoading == false){
        	return 0;
        }
        
        if (mPhotoStoryMode == null){
        	return 0;
        }
        
        if (mPhotoStoryMode.length == 0){
        	return 0;
        }
        
        return mPhotoStoryMode[3] & 0xf00;
	}
	
	/**
	 * Each b-prefixed getter returns the boolean field that shares a name with the short value
	 * returned by the next getter. Before a successful load both give false or 0, so a 0 value
	 * alone cannot tell an unloaded handler from a stored zero.
	 */
	public boolean getbLensMinFocalLength(){
		if (mIsLoading == false){
        	return false;
        }
		
		return mbLensMinFocalLength;
	}
    public short getLensMinFocalLength(){
    	if (mIsLoading == false){
        	return 0;
        }
    	
    	return mLensMinFocalLength;
    }
    
    public boolean getbLensMaxFocalLength(){
		if (mIsLoading == false){
        	return false;
        }
		
		return mbLensMaxFocalLength;
	}
    public short getLensMaxFocalLength(){
    	if (mIsLoading == false){
        	return 0;
        }
    	
    	return mLensMaxFocalLength;
    }
    public boolean getbLensMaxApertureWide(){
		if (mIsLoading == false){
        	return false;
        }
		
		return mbLensMaxApertureWide;
	}
    public short getLensMaxApertureWide(){
    	if (mIsLoading == false){
        	return 0;
        }
    	
    	return mLensMaxApertureWide;
    }
    public boolean getbLensMaxApertureTele(){
		if (mIsLoading == false){
        	return false;
        }
		
		return mbLensMaxApertureTele;
	}
    public short getLensMaxApertureTele(){
    	if (mIsLoading == false){
        	return 0;
        }
    	
    	return mLensMaxApertureTele;
    }
    /**
     * Array getters hand out the field itself, not a copy, so writing into the returned array
     * changes what later calls return. Null comes back both before a successful load and when no
     * array has been set.
     */
    public long[] getExposureTime(){
        if (mIsLoading == false){
        	return null;
        }
        return mExposureTime;
    }
    public short[] getFNumber(){
        if (mIsLoading == false){
        	return null;
        }
        return mFNumber;
    }
    /**
     * Scalar getters return 0 before a successful load, which is also each field's initial value.
     */
    public short getSynchroScanMode(){
        if (mIsLoading == false){
        	return 0;
        }
        return mSynchroScanMode;
    }
    public short getFocusLength35(){
        if (mIsLoading == false){
        	return 0;
        }
        return mFocusLength35;
    }
    public short[] getFocalLength(){
        if (mIsLoading == false){
        	return null;
        }
        return mFocalLength;
    }
    public short[] getAngleOfView(){
        if (mIsLoading == false){
        	return null;
        }
        return mAngleOfView;
    }
    public short getISOSpeedRating(){
        if (mIsLoading == false){
        	return 0;
        }
        return mISOSpeedRating;
    }
    public short[] getExposureBias(){
        if (mIsLoading == false){
        	return null;
        }
        return mExposureBias;
    }
    /**
     * String getters return null before a successful load and also when the field was never set,
     * so null alone does not show whether loading failed.
     */
    public String getGPSStatus(){
        if (mIsLoading == false){
        	return null;
        }
        return mGPSStatus;
    }
    public String getGPSImgDirection(){
        if (mIsLoading == false){
        	return null;
        }
        return mGPSImgDirection;
    }
    public String getGPSLatitudeRef(){
        if (mIsLoading == false){
        	return null;
        }
        return mGPSLatitudeRef;
    }
    public long[] getGPSLatitude(){
        if (mIsLoading == false){
        	return null;
        }
        return mGPSLatitude;
    }
    public String getGPSLongitudeRef(){
        if (mIsLoading == false){
        	return null;
        }
        return mGPSLongitudeRef;
    }
    public long[] getGPSLongitude(){
        if (mIsLoading == false){
        	return null;
        }
        return mGPSLongitude;
    }
    public short[] getArtFilterMode(){
        if (mIsLoading == false){
        	return null;
        }
        return mArtFilterMode;
    }
    public short[] getArtEffectMode(){
        if (mIsLoading == false){
        	return null;
        }
        return mArtEffectMode;
    }  
    public boolean getCheckLensInfo(){
        if (mIsLoading == false){
        	return false;
        }
        return mCheckLensInfo;
    }  
    public String getExif23LensModelName(){
        if (mIsLoading == false){
        	return null;
        }
        return mExif23LensModelName;
    } 
    public byte[] getLensID(){
        if (mIsLoading == false){
        	return null;
        }
        return mLensID;
    }
    public String getLensName(){
        if (mIsLoading == false){
        	return null;
        }
        return mLensName;
    }
    public short[] getLensSpecification(){
        if (mIsLoading == false){
        	return null;
        }
        return mLensSpecification;
    }
    public short[] getLensMaxApertureValue(){
        if (mIsLoading == false){
        	return null;
        }
        return mLensMaxApertureValue;
    }
    public byte[] getLensAdapterID(){
        if (mIsLoading == false){
        	return null;
        }
        return mLensAdapterID;
    }
    public String getLensAdapterName(){
        if (mIsLoading == false){
        	return null;
        }
        return mLensAdapterName;
    }
    public String getDateTimeOriginal(){
        if (mIsLoading == false){
        	return null;
        }
        return mDateTimeOriginal;
    }
    public String getDateTimeOriginalUTC(){
        if (mIsLoading == false){
        	return null;
        }
        return mDateTimeOriginalUTC;
    }
    public short getPressure_hPa(){
    	if (mIsLoading == false){
        	return 0;
        }
    	return mPressure_hPa;
    }
    public long[] getAltitudeDepth(){
        if (mIsLoading == false){
        	return null;
        }
        return mAltitudeDepth;
    }   
    /**
     * From here through getMakeUpRecord the getters do not test mIsLoading. They return the
     * current field even before any load or after a failed one, which is 0 or null unless
     * something has set it.
     */
    public short getExposureMode(){
        return mExposureMode;
    }
    public short getExposureProgram(){
        return mExposureProgram;
    }
    public short getAELock(){
        return mAELock;
    }
    public short getWhiteBalanceMode(){
        return mWhiteBalanceMode;
    }
    public short getColorTemperature(){
        return mColorTemperature;
    }
    public short getPresetWhiteBalance(){
        return mPresetWhiteBalance;
    }
    public short[] getWhiteBalanceAdjust(){
        return mWhiteBalanceAdjust;
    }
    public short[] getMakeUpRecord(){
        return mMakeUpRecord;
    }
    /**
     * Returns null both when nothing is loaded and when no maker name has been set.
     */
    public String getMakerName(){
    	if (mIsLoading == false){
        	return null;
        }
    	if (mMakerName == null){
    		return null;
    	}
    	return mMakerName;
    }
    public String getModelName(){
    	if (mIsLoading == false){
        	return null;
        }
    	if (mModelName == null){
    		return null;
    	}
    	return mModelName;
    }
    /**
     * Every SCENE_ constant lies below 0x100, so this short compares with them directly, with no
     * masking.
     */
    public short getSceneProgram() {
    	if (mIsLoading == false){
        	return 0;
        }
    	return mSceneProgram;
    }
	
    private static final String TAG = "ExifTagDataHandler";
    /**
     * Per instance, so each handler keeps its own path. Starts as null.
     */
    private String mImageFilePath = null;
    /**
     * True only when the latest LoadExifData with a non-empty path got true from getExifData. A
     * call with a null or empty path leaves it as it was.
     */
    private boolean mIsLoading = false;
    /**
     * As read by the getters, index 1 holds the category, index 2 the effect, and index 3 packs
     * the aspect into bits 12 to 15 and the divide into bits 8 to 11. isPhotoStoryImage scans
     * every element.
     */
    private short[] mPhotoStoryMode = null;
    private String mMakerName = null;
    private String mModelName = null;
    // ExifData
    private boolean mCheckLensInfo = false;
    private String mExif23LensModelName = null;
    private byte[] mLensID = null;
    private String mLensName = null;
    private short[] mLensSpecification = null;
    /**
     * Each short value has a boolean twin with the same name prefixed by b. The two are returned
     * by separate getters and are never combined here.
     */
    private short mLensMinFocalLength = 0;
    private boolean mbLensMinFocalLength = false;
    private short mLensMaxFocalLength = 0;
    private boolean mbLensMaxFocalLength = false;
    private short mLensMaxApertureWide = 0;
    private boolean mbLensMaxApertureWide = false;
    private short mLensMaxApertureTele = 0;
    private boolean mbLensMaxApertureTele = false;
    private short[] mLensMaxApertureValue = null;
    private String mLensAdapterName = null;
    private byte[] mLensAdapterID = null;
    private String mDateTimeOriginal = null;
    private short[] mFNumber = null;
    private short mSceneProgram = 0;
    private long[] mExposureTime = null;
    private short mSynchroScanMode = 0;
    private short mFocusLength35 = 0;
    private short[] mFocalLength = null;
    private short[] mAngleOfView = null;
    private short mISOSpeedRating = 0;
    private short[] mExposureBias = null;
    private String mGPSStatus = null;
    private String mGPSImgDirection = null;
    private String mGPSLatitudeRef = null;
    private long[] mGPSLatitude = null;
    private String mGPSLongitudeRef = null;
    private long[] mGPSLongitude = null;
    private short[] mArtFilterMode = null;
    private short[] mArtEffectMode = null;
    private String mDateTimeOriginalUTC = null;
    private short mPressure_hPa = 0;
    private long[] mAltitudeDepth = null;
    private short mExposureMode = 0;
    private short mExposureProgram = 0;
    private short mAELock = 0;
    private short mWhiteBalanceMode = 0;
    private short mColorTemperature = 0;
    private short mPresetWhiteBalance = 0;
    private short[] mWhiteBalanceAdjust = null;
    private short[] mMakeUpRecord = null;
   
    
	/**
	 * These use 1 to 5, which overlaps EXPOSUREPROGRAM1 to EXPOSUREPROGRAM5 declared below, so one
	 * switch cannot list both sets as case labels.
	 */
	public static final int APERTURE_PRIORITY_PHOTOGRAPHY = 0x03;
	public static final int MANUAL_PHOTOGRAPHY = 0x01;
	public static final int PROGRAM_PHOTOGRAPHY = 0x02;
	public static final int SHUTTER_PRIORITY_PHOTOGRAPHY = 0x04;
	public static final int PROGRAM_SHIFT_PHOTOGRAPHY = 0x05;
	/**
	 * WB_KELVIN has the same value as WB_AWB2, both 1. A value of 1 matches either name, and the
	 * two cannot both be case labels in one switch.
	 */
	public static final int WB_AWB1 = 0;
	public static final int WB_AWB2 = 1;
	public static final int WB_GRAYPOINT = 2;
	public static final int WB_PRESET = 3;
	public static final int WB_KELVIN = 1;
	public static final int UNDERWATER_AWB = 67;
	public static final int UNDERWATER_AWB_SHALLOW = 68;
	public static final int UNDERWATER_AWB_DEEP = 69;
	public static final int FINE_WITH_SHADE = 16;
	public static final int CLOUDY_WEATHER = 17;
	public static final int FINE_WEATHER = 18;
	public static final int DAYLIGHT_WHITE_FLUORESCENT = 33;
	public static final int DAY_WHITE_FLUORESCENT = 34;
	public static final int COOL_WHITE_FLUORESCENT = 35;
	public static final int TUNGSTEN_LIGHT = 20;
	public static final int TUNGSTEN_LIGHT_LIKE = 21;
	public static final int FLASH_AUTO = 6;
	/**
	 * Custom entries sit at 0x100 to 0x103 and camera custom ones at 0x200 to 0x203. Both ranges
	 * fit in a positive short, so stored values compare equal without masking.
	 */
	public static final int CUSTOM_WB1 = 0x100;
	public static final int CUSTOM_WB2 = 0x101;
	public static final int CUSTOM_WB3 = 0x102;
	public static final int CUSTOM_WB4 = 0x103;
	public static final int CAM_CUSTOM_WB1	= 0x200;
	public static final int CAM_CUSTOM_WB2	= 0x201;
	public static final int CAM_CUSTOM_WB3	= 0x202;
	public static final int CAM_CUSTOM_WB4 = 0x203;
	/**
	 * GEN_MACRO and SUNSET are both 22, while SCENE_SUNSET further down is 0x14, which is 20. A
	 * match depends on which constant set is used for the comparison.
	 */
	public static final int GEN_MACRO = 22;
	public static final int SUNSET = 22;
	public static final int EXPOSUREPROGRAM0 = 0;
	public static final int EXPOSUREPROGRAM1 = 1;
	public static final int EXPOSUREPROGRAM2 = 2;
	public static final int EXPOSUREPROGRAM3 = 3;
	public static final int EXPOSUREPROGRAM4 = 4;
	public static final int EXPOSUREPROGRAM5 = 5;
	public static final int EXPOSUREPROGRAM6 = 6;
	public static final int EXPOSUREPROGRAM7 = 7;
	public static final int EXPOSUREPROGRAM8 = 8;
	
	public static final int CONT_LIGHTSOURCE = 0x24;

	/**
	 * The filter codes here and the DER2/DER3 codes below share one number space without
	 * overlapping, so a single value can be checked against both lists.
	 */
	public static final int ARTFILTER_NONSETTING = 0;
	public static final int ARTFILTER_SOFTFOCUS = 1;
	public static final int ARTFILTER_POPART = 2;
	public static final int ARTFILTER_PALELIGHT = 3;
	public static final int ARTFILTER_LIGHTTONE = 4;
	public static final int ARTFILTER_TOYCAMERA = 5;
	public static final int ARTFILTER_GRAINYFILM = 6;
	public static final int ARTFILTER_DIORAMA = 9;
	public static final int ARTFILTER_CROSSPROCESS = 10;
	public static final int ARTFILTER_GENTLESEPIA = 14;
	public static final int ARTFILTER_DRAMATICTONE = 20;
	public static final int ARTFILTER_WATERCOLOR = 33;
	public static final int ARTFILTER_VINTAGE = 36;
	public static final int ARTFILTER_PARTCOLOR = 39;
	public static final int ARTFILTER_LIGNECLAIRE = 25;
	
	public static final int ARTFILTEREFFECT_VINTAGE_DER2 = 37;
	public static final int ARTFILTEREFFECT_VINTAGE_DER3 = 38;
	public static final int ARTFILTEREFFECT_PALELIGHT_DER2 = 15;
	public static final int ARTFILTEREFFECT_POPART_DER2 = 16;
	public static final int ARTFILTEREFFECT_WATERCOLOR_DER2 = 34;
	public static final int ARTFILTEREFFECT_TOYCAMERA_DER2 = 17;
	public static final int ARTFILTEREFFECT_TOYCAMERA_DER3 = 18;
	public static final int ARTFILTEREFFECT_GRAINYFILM_DER2 = 19;
	public static final int ARTFILTEREFFECT_DRAMATICTONE_DER2 = 32;
	public static final int ARTFILTEREFFECT_PARTCOLOR_DER2 = 40;
	public static final int ARTFILTEREFFECT_PARTCOLOR_DER3 = 41;
	public static final int ARTFILTEREFFECT_LIGNECLAIRE_DER2 = 26;
	public static final int ARTFILTEREFFECT_CROSSPROCESS_DER2 = 31;
	
	/**
	 * These exceed the short range. A short array element holding 0x8020 reads as -32736, so mask
	 * it with 0xffff (giving 32800, which is 0x8020) before comparing it with these ints.
	 */
	public static final int ARTFILTEREFFECT_PINHOLE = 0x8020;
	public static final int ARTFILTEREFFECT_STARLIGHT = 0x8010;
	public static final int ARTFILTEREFFECT_JAGGFRAME = 0x8030;
	public static final int ARTFILTEREFFECT_SOFTFOCUS = 0x8040;
	public static final int ARTFILTEREFFECT_WHITEEDGE = 0x8050;
	public static final int ARTFILTEREFFECT_FILTER = 0x8060;
	public static final int ARTFILTEREFFECT_MONOTONE = 0x8070;
	
	/**
	 * SCENE_HANDHELD_STARLIGHT (0x8e) and SCENE_HAND_HELD_STARLIGHT (0x61) are different values
	 * despite their near-identical names.
	 */
	public static final int SCENE_MY_MODE = 0x21;
	public static final int SCENE_FACE_PORTRAIT = 0x36;
	public static final int SCENE_BEACH_SNOW = 0x1c;
	public static final int SCENE_PANORAMA = 0x0d;
	public static final int SCENE_PORTRAIT = 0x08;
	public static final int SCENE_LANDSCAPE_PORTRAIT = 0x10;
	public static final int SCENE_NIGHT_SCENE = 0x0b;
	public static final int SCENE_NIGHT_PORTRAIT = 0x11;
	public static final int SCENE_CHILDREN = 0x2e;
	public static final int SCENE_SPORTS = 0x07;
	public static final int SCENE_HANDHELD_STARLIGHT = 0x8e;
	public static final int SCENE_HAND_HELD_STARLIGHT = 0x61;
	public static final int SCENE_NATURE_MACRO = 0x30;
	public static final int SCENE_PET = 0x22;
	public static final int SCENE_PET_MODE_CAT = 0x71;
	public static final int SCENE_PET_MODE_DOG = 0x70;
	public static final int SCENE_CANDLE = 0x1e;
	public static final int SCENE_SUNSET = 0x14;
	public static final int SCENE_FIREWORKS = 0x13;
	public static final int SCENE_BEAUTY_SKIN = 0x15;
	public static final int SCENE_MULTI_FIREWORKS = 0x5e;
	public static final int SCENE_PHOTO_AND_MOVIE_CLIP = 0x8f;
	
	/**
	 * These are values for comparison with getPhotoStoryEffect, which returns element 2 of the
	 * photo story array.
	 */
	public static final int PHOTOSTORY_EFFECT_UNEXPLAINED = 0x0;
	public static final int PHOTOSTORY_EFFECT_BLACKBACGROUND = 0x01;
	public static final int PHOTOSTORY_EFFECT_WHITEBACGROUND = 0x02;
	public static final int PHOTOSTORY_EFFECT_BLACKFRAME = 0x0101;
	public static final int PHOTOSTORY_EFFECT_WHITEFRAME = 0x0102;
	public static final int PHOTOSTORY_EFFECT_PINHOLEFRAME = 0x0201;
	public static final int PHOTOSTORY_EFFECT_WHITEEDGEFRAME = 0x0202;
	
	/**
	 * These are values for comparison with getPhotoStoryCategory, which returns element 1.
	 */
	public static final int PHOTOSTORY_CATEGORY_STANDARD = 1;
	public static final int PHOTOSTORY_CATEGORY_SPEED = 2;
	public static final int PHOTOSTORY_CATEGORY_ZOOM_INOUT = 3;
	public static final int PHOTOSTORY_CATEGORY_FUN_FRAMES = 4;
	public static final int PHOTOSTORY_CATEGORY_LAYOUT = 5;
	
	/**
	 * Aspect values use only bits 12 to 15, matching the 0xf000 mask in getPhotoStoryAspect.
	 * 0x8000 and 0x9000 exceed the short range, but the masked int result is positive, so == works
	 * directly.
	 */
	public static final int PHOTOSTORY_ASPECT_3_2 = 0x2000;
	public static final int PHOTOSTORY_ASPECT_4_3 = 0x1000;
	public static final int PHOTOSTORY_ASPECT_16_9 = 0x3000;
	public static final int PHOTOSTORY_ASPECT_7_6 = 0x6000;
	public static final int PHOTOSTORY_ASPECT_3_4 = 0x9000;
	public static final int PHOTOSTORY_ASPECT_6_5 = 0x7000;
	public static final int PHOTOSTORY_ASPECT_1_1 = 0x4000;
	public static final int PHOTOSTORY_ASPECT_5_4 = 0x5000;
	public static final int PHOTOSTORY_ASPECT_7_5 = 0x8000;
	/**
	 * Divide values fill bits 8 to 11, from 0x100 to 0xf00, which is the range the 0xf00 mask in
	 * getPhotoStoryDivide can return. That getter can also return 0, which has no name here.
	 */
	public static final int PHOTOSTORY_DIVIDE_1 = 0x100;
	public static final int PHOTOSTORY_DIVIDE_2 = 0x200;
	public static final int PHOTOSTORY_DIVIDE_3 = 0x300;
	public static final int PHOTOSTORY_DIVIDE_4 = 0x400;
	public static final int PHOTOSTORY_DIVIDE_5 = 0x500;
	public static final int PHOTOSTORY_DIVIDE_6 = 0x600;
	public static final int PHOTOSTORY_DIVIDE_7 = 0x700;
	public static final int PHOTOSTORY_DIVIDE_8 = 0x800;
	public static final int PHOTOSTORY_DIVIDE_9 = 0x900;
	public static final int PHOTOSTORY_DIVIDE_A = 0xa00;
	public static final int PHOTOSTORY_DIVIDE_B = 0xb00;
	public static final int PHOTOSTORY_DIVIDE_C = 0xc00;
	public static final int PHOTOSTORY_DIVIDE_D = 0xd00;
	public static final int PHOTOSTORY_DIVIDE_E = 0xe00;
	public static final int PHOTOSTORY_DIVIDE_F = 0xf00;
	
	/**
	 * These two are written in decimal; in hex they are 0x0301 and 0x0302.
	 */
	public static final int PHOTOSTORY_EFFECT_FILMSTYLE = 769;
	public static final int PHOTOSTORY_EFFECT_INSTANTPHOTOSTYLE = 770;
	
	/**
	 * This second SCENE_ block shares values with none of the first, so every SCENE_ constant can
	 * be a case label in one switch over getSceneProgram.
	 */
	public static final int SCENE_LOW_KEY = 0x2d;
	public static final int SCENE_DOCUMENTS = 0x19;
	public static final int SCENE_PARTY = 0x12;
	public static final int SCENE_COOKING = 0x18;
	public static final int SCENE_MUSEUM = 0x1a;
	public static final int SCENE_VIVID_AUTO = 0x2f;
	public static final int SCENE_MOVIE = 0x0f;
	public static final int SCENE_BEAUTY = 0x42;
	public static final int SCENE_LANDSCAPE = 0x0a;
	public static final int SCENE_BKG_SHADING = 0x43;
	public static final int SCENE_CONSTRUCTION_PHOTO_1 = 0x37;
	public static final int SCENE_CONSTRUCTION_PHOTO_2 = 0x38;
	public static final int SCENE_CONSTRUCTION_PHOTO_3 = 0x92;
	public static final int SCENE_LIVE_COMPOSITE = 0xc7;
	public static final int SCENE_INTERVAL = 0xc0;
	public static final int SCENE_AUCTION = 0x29;
	public static final int SCENE_BACKLIGHT_HDR = 0x9a;
	public static final int SCENE_TWOSHOOT_SUPERIMPOSE = 0x0e;
	public static final int SCENE_SLEEPING_FACE = 0x1f;
	public static final int SCENE_HIGH_KEY = 0x27;
	public static final int SCENE_IMAGE_STAB = 0x28;
	public static final int SCENE_SHOW_WINDOW = 0x20;
	public static final int SCENE_BULB = 0x39;
	public static final int SCENE_SMILE_SHOOT = 0x3b;
	public static final int SCENE_MULTIPLE_EXPOSURE = 0x41;
	public static final int SCENE_WILD_BIRD = 0x40;
	public static final int SCENE_SLOW_SHUTTER = 0x3f;
	public static final int SCENE_SHUTTER_CHANCE = 0x3c;
	public static final int SCENE_3D_PHOTO = 0x72;
	public static final int SCENE_PANNING = 0xc5;
	public static final int SCENE_SPORTS_2 = 0xc9;
	public static final int SCENE_UNDERWATER_HDR = 0xc8;
	public static final int SCENE_COM_PHOTO = 0x09;
	public static final int SCENE_BEACH = 0x2a;
	public static final int SCENE_SNOW = 0x2b;
	public static final int SCENE_SUPER_MACRO = 0x17;
	public static final int SCENE_LOW_LIGHT = 0x64;
	public static final int SCENE_SELF_PORTRAIT = 0x0c;
	public static final int SCENE_SHOOT_SELECT = 0x1b;
	public static final int SCENE_SHOOT_SELECT1 = 0x25;
	public static final int SCENE_SHOOT_SELECT2 = 0x26;
	public static final int SCENE_TRAVEL_ALONE = 0x1d;
	public static final int SCENE_WATER_MACRO = 0x24;
	public static final int SCENE_WATER_SNAPSHOT = 0x31;
	public static final int SCENE_WATER_WIDE1 = 0x23;
	public static final int SCENE_WATER_WIDE2 = 0x2c;
}
