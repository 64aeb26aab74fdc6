/*
 * Carries one picture's log values as plain fields, each with a getter and a setter. Every value
 * is a String except the picture format, which is an int. No method parses, validates, converts or
 * combines values, so callers must read the text themselves. Fields start as null, or 0 for the
 * format, until their setter runs. Any String setter also accepts null.
 */
package jp.co.sellerex.olytools;

public class PictureLogInfo {
    /**
     * The date-time and the offset time are kept as two separate strings. Nothing joins them or
     * checks one against the other.
     */
    private String mDateTime = null;
    private String mOffsetTime = null;
    /**
     * This is the only int field, so getPicFormat returns 0 rather than null when the field was
     * never set.
     */
    private int mPicFormat = 0;
    /**
     * Numeric-looking values such as ISO speed, exposure time, f-number and exposure bias are
     * stored as text exactly as given. Their formatting is kept, but no arithmetic, unit
     * conversion or range check happens in this class.
     */
    private String mIsoSpeed = null;
    private String mExposureTime = null;
    private String mFNumber = null;
    private String mExposureBias = null;
    private String mDigitalZoom = null;
    private String mFocalLength = null;
    /**
     * Width and length are independent strings. Nothing requires both to be set, or checks that
     * they agree with the aspect ratio.
     */
    private String mOutputImageWidth = null;
    private String mOutputImageLength = null;
    private String mLensID = null;
    private String mTeleconInfo = null;
    private String mExternalFlashID2 = null;
    private String mMeteringMode = null;
    private String mFocusMode = null;
    private String mDeepLearningInfo = null;
    private String mFlashMode = null;
    private String mExternalFlashMode = null;
    private String mWhiteBalance = null;
    private String mColorTemperature = null;
    private String mExposureMode = null;
    private String mSceneProgram = null;
    private String mFinishingMode = null;
    private String mArtEffectMode = null;
    private String mImageStabMode = null;
    private String mDriveMode = null;
    private String mCompositeInfo = null;
    private String mFlickerInfo = null;
    private String mOrientation = null;
    private String mAspectRatio = null;
    private String mMultipleExposure = null;
    private String mFisheyeCancelInfo = null;
    private String mDigitalShiftFlag = null;
    private String mAfResult = null;
    private String mFocusStepCount = null;
    private String mDistance = null;
    private String mFocusModeDebugInfo = null;
    private String mModelId = null;
    private String mSerialNo = null;
    /**
     * The firmware version is kept untrimmed. Unlike MysetInfoData, this class applies no length
     * rule to it.
     */
    private String mFWVersion = null;
    private String mModelName = null;
    private String mStandardOutputSensitivity = null;
    private String mFocusFrameInfo = null;
    private String mDetectionTargetInfo = null;
    private String mFlashRCMode = null;
    private String mISOAutoSetting = null;
    private String mAutoWBGain = null;
    private String mProgramShift = null;

    /**
     * Getters return the stored reference. Strings are immutable, so callers cannot change this
     * object through the returned value.
     */
    public String getAfResult() {
        return this.mAfResult;
    }

    public String getArtEffectMode() {
        return this.mArtEffectMode;
    }

    public String getAspectRatio() {
        return this.mAspectRatio;
    }

    public String getAutoWBGain() {
        return this.mAutoWBGain;
    }

    public String getColorTemperature() {
        return this.mColorTemperature;
    }

    public String getCompositeInfo() {
        return this.mCompositeInfo;
    }

    public String getDateTime() {
        return this.mDateTime;
    }

    public String getDeepLearningInfo() {
        return this.mDeepLearningInfo;
    }

    public String getDetectionTargetInfo() {
        return this.mDetectionTargetInfo;
    }

    public String getDigitalShiftFlag() {
        return this.mDigitalShiftFlag;
    }

    public String getDigitalZoom() {
        return this.mDigitalZoom;
    }

    public String getDistance() {
        return this.mDistance;
    }

    public String getDriveMode() {
        return this.mDriveMode;
    }

    public String getExposureBias() {
        return this.mExposureBias;
    }

    public String getExposureMode() {
        return this.mExposureMode;
    }

    public String getExposureTime() {
        return this.mExposureTime;
    }

    public String getExternalFlashID2() {
        return this.mExternalFlashID2;
    }

    public String getExternalFlashMode() {
        return this.mExternalFlashMode;
    }

    public String getFNumber() {
        return this.mFNumber;
    }

    public String getFWVersion() {
        return this.mFWVersion;
    }

    public String getFinishingMode() {
        return this.mFinishingMode;
    }

    public String getFisheyeCancelInfo() {
        return this.mFisheyeCancelInfo;
    }

    public String getFlashMode() {
        return this.mFlashMode;
    }

    public String getFlashRCMode() {
        return this.mFlashRCMode;
    }

    public String getFlickerInfo() {
        return this.mFlickerInfo;
    }

    public String getFocalLength() {
        return this.mFocalLength;
    }

    public String getFocusFrameInfo() {
        return this.mFocusFrameInfo;
    }

    public String getFocusMode() {
        return this.mFocusMode;
    }

    public String getFocusModeDebugInfo() {
        return this.mFocusModeDebugInfo;
    }

    public String getFocusStepCount() {
        return this.mFocusStepCount;
    }

    public String getISOAutoSetting() {
        return this.mISOAutoSetting;
    }

    public String getImageStabMode() {
        return this.mImageStabMode;
    }

    public String getIsoSpeed() {
        return this.mIsoSpeed;
    }

    public String getLensID() {
        return this.mLensID;
    }

    public String getMeteringMode() {
        return this.mMeteringMode;
    }

    public String getModelId() {
        return this.mModelId;
    }

    public String getModelName() {
        return this.mModelName;
    }

    public String getMultipleExposure() {
        return this.mMultipleExposure;
    }

    public String getOffsetTime() {
        return this.mOffsetTime;
    }

    public String getOrientation() {
        return this.mOrientation;
    }

    public String getOutputImageLength() {
        return this.mOutputImageLength;
    }

    public String getOutputImageWidth() {
        return this.mOutputImageWidth;
    }

    /**
     * Returns 0 when setPicFormat was never called, which cannot be told apart from an explicit 0.
     */
    public int getPicFormat() {
        return this.mPicFormat;
    }

    public String getProgramShift() {
        return this.mProgramShift;
    }

    public String getSceneProgram() {
        return this.mSceneProgram;
    }

    public String getSerialNo() {
        return this.mSerialNo;
    }

    public String getStandardOutputSensitivity() {
        return this.mStandardOutputSensitivity;
    }

    public String getTeleconInfo() {
        return this.mTeleconInfo;
    }

    public String getWhiteBalance() {
        return this.mWhiteBalance;
    }

    /**
     * Setters overwrite without checks. Passing null clears a value, and a later call replaces an
     * earlier one.
     */
    public void setAfResult(String afResult) {
        this.mAfResult = afResult;
    }

    public void setArtEffectMode(String artEffectMode) {
        this.mArtEffectMode = artEffectMode;
    }

    public void setAspectRatio(String aspectRatio) {
        this.mAspectRatio = aspectRatio;
    }

    public void setAutoWBGain(String autoWBGain) {
        this.mAutoWBGain = autoWBGain;
    }

    public void setColorTemperature(String colorTemperature) {
        this.mColorTemperature = colorTemperature;
    }

    public void setCompositeInfo(String compositeInfo) {
        this.mCompositeInfo = compositeInfo;
    }

    /**
     * The parameter is stored as is. No date or time format is enforced.
     */
    public void setDateTime(String datetime) {
        this.mDateTime = datetime;
    }

    public void setDeepLearningInfo(String deepLearningInfo) {
        this.mDeepLearningInfo = deepLearningInfo;
    }

    public void setDetectionTargetInfo(String detectionTargetInfo) {
        this.mDetectionTargetInfo = detectionTargetInfo;
    }

    public void setDigitalShiftFlag(String digitalShiftFlag) {
        this.mDigitalShiftFlag = digitalShiftFlag;
    }

    public void setDigitalZoom(String digitalZoom) {
        this.mDigitalZoom = digitalZoom;
    }

    public void setDistance(String distance) {
        this.mDistance = distance;
    }

    public void setDriveMode(String driveMode) {
        this.mDriveMode = driveMode;
    }

    public void setExposureBias(String exposureBias) {
        this.mExposureBias = exposureBias;
    }

    public void setExposureMode(String exposureMode) {
        this.mExposureMode = exposureMode;
    }

    public void setExposureTime(String exposureTime) {
        this.mExposureTime = exposureTime;
    }

    public void setExternalFlashID2(String externalFlashID2) {
        this.mExternalFlashID2 = externalFlashID2;
    }

    public void setExternalFlashMode(String externalFlashMode) {
        this.mExternalFlashMode = externalFlashMode;
    }

    public void setFNumber(String fNumber) {
        this.mFNumber = fNumber;
    }

    /**
     * Stored exactly as given. An 8-character version stays 8 characters here, whereas
     * MysetInfoData.setFirmVersion would keep only its last 4.
     */
    public void setFWVersion(String fwVersion) {
        this.mFWVersion = fwVersion;
    }

    public void setFinishingMode(String finishingMode) {
        this.mFinishingMode = finishingMode;
    }

    public void setFisheyeCancelInfo(String fisheyeCancelInfo) {
        this.mFisheyeCancelInfo = fisheyeCancelInfo;
    }

    public void setFlashMode(String flashMode) {
        this.mFlashMode = flashMode;
    }

    public void setFlashRCMode(String flashRCMode) {
        this.mFlashRCMode = flashRCMode;
    }

    public void setFlickerInfo(String flickerInfo) {
        this.mFlickerInfo = flickerInfo;
    }

    public void setFocalLength(String focalLength) {
        this.mFocalLength = focalLength;
    }

    public void setFocusFrameInfo(String focusFrameInfo) {
        this.mFocusFrameInfo = focusFrameInfo;
    }

    public void setFocusMode(String focusMode) {
        this.mFocusMode = focusMode;
    }

    public void setFocusModeDebugInfo(String focusModeDebugInfo) {
        this.mFocusModeDebugInfo = focusModeDebugInfo;
    }

    public void setFocusStepCount(String focusStepCount) {
        this.mFocusStepCount = focusStepCount;
    }

    public void setISOAutoSetting(String iSOAutoSetting) {
        this.mISOAutoSetting = iSOAutoSetting;
    }

    public void setImageStabMode(String imageStabMode) {
        this.mImageStabMode = imageStabMode;
    }

    public void setIsoSpeed(String isoSpeed) {
        this.mIsoSpeed = isoSpeed;
    }

    public void setLensID(String lensID) {
        this.mLensID = lensID;
    }

    public void setMeteringMode(String meteringMode) {
        this.mMeteringMode = meteringMode;
    }

    public void setModelId(String modelId) {
        this.mModelId = modelId;
    }

    public void setModelName(String modelName) {
        this.mModelName = modelName;
    }

    public void setMultipleExposure(String multipleExposure) {
        this.mMultipleExposure = multipleExposure;
    }

    public void setOffsetTime(String offsetTime) {
        this.mOffsetTime = offsetTime;
    }

    public void setOrientation(String orientation) {
        this.mOrientation = orientation;
    }

    public void setOutputImageLength(String outputImageLength) {
        this.mOutputImageLength = outputImageLength;
    }

    public void setOutputImageWidth(String outputImageWidth) {
        this.mOutputImageWidth = outputImageWidth;
    }

    /**
     * Accepts any int, including negative values. This class defines no constants to check it
     * against.
     */
    public void setPicFormat(int picFormat) {
        this.mPicFormat = picFormat;
    }

    public void setProgramShift(String programShift) {
        this.mProgramShift = programShift;
    }

    public void setSceneProgram(String sceneProgram) {
        this.mSceneProgram = sceneProgram;
    }

    public void setSerialNo(String serialNo) {
        this.mSerialNo = serialNo;
    }

    public void setStandardOutputSensitivity(String standardOutputSensitivity) {
        this.mStandardOutputSensitivity = standardOutputSensitivity;
    }

    public void setTeleconInfo(String teleconInfo) {
        this.mTeleconInfo = teleconInfo;
    }

    /**
     * Like every setter in this class, it changes only its own field. No other field is updated or
     * cleared to match.
     */
    public void setWhiteBalance(String whiteBalance) {
        this.mWhiteBalance = whiteBalance;
    }
}
