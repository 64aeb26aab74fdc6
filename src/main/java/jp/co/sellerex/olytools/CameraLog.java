/*
 * Collects per-picture shooting records grouped by camera model id and serial number, and exposes
 * them, together with app, device and clock data, through fixed-width getters for a native log
 * builder in the olytools library. Callers add records with addPicLogInfo, then start one of four
 * native operations through makeCameraLogData, makeCamHeader, makeAppLogData or getData; each
 * wrapper first stores its inputs and listener in fields, then passes this instance to the native
 * method. The private getters parse the string tags of the selected model's pictures, mostly with
 * Integer.decode, into char, short, int or byte-array values, and substitute fixed defaults when a
 * record or tag is absent. Results return through the two public onComplete overloads, which relay
 * to whichever listener was stored last. Timestamps and a generated device id persist in private
 * SharedPreferences named after the class.
 */
package jp.co.sellerex.olytools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * State for an operation lives in plain instance fields, so starting a second operation before the
 * first completes replaces the listener and the selected model that the first one reads.
 */
public class CameraLog {

    /**
     * Simple class name, used both as the SharedPreferences file name and as the prefix of its
     * keys, so renaming the class moves stored values to a new file and key set.
     */
    private static final String TAG = CameraLog.class.getSimpleName();

    /**
     * Needed for SharedPreferences, package info and the window service; makeCameraLogData returns
     * -1, and getDeviceId and getAppVersion return null, while it is null.
     */
    private Context mContext = null;
    /**
     * Receives results of makeCameraLogData, makeCamHeader and makeAppLogData; the three share
     * this one field, so only the latest call's listener is reached.
     */
    private CameraLogListener mListener = null;
    /**
     * Receives the name and key pair from the byte-array onComplete; set only by getData.
     */
    private CameraLogListener2 mListener2 = null;

    /**
     * UTC milliseconds from the system clock, written by getDateTime or getDateTimeAppLog and
     * returned by getHeaderTime; makeCamHeader resets it to 0 first.
     */
    private long mDateTime = 0;

    /**
     * Any value other than "product" makes getAppVersion set the top four bits of the major
     * version byte.
     */
    private String mFlavor = "";

    /**
     * Every picture record, grouped under a model id and serial number pair; filled only by
     * addPicLogInfo.
     */
    private TwoKeysMap<String, String, ModelLogInfo> mCamLogMap = new TwoKeysMap<String, String, ModelLogInfo>();

    /**
     * Record chosen by makeCameraLogData; every per-picture getter reads through it via
     * getPictureInfo and yields defaults while it is null.
     */
    private ModelLogInfo mModelLogInfo = null;
    /**
     * Seconds value saved by the last getDateTime call, loaded from preferences when
     * makeCameraLogData starts.
     */
    private int mPrevDateTime = 0;
    private String mModelName = null;

    /**
     * Optional app inputs set by makeAppLogData; while null, the gender, birth year, purpose and
     * genre getters return defaults.
     */
    private AppLogInfo mAppLogInfo = null;
    /**
     * Camera list source for getCameraList, set by makeAppLogData.
     */
    private EnvironmentInfo mEnvInfo = null;

    /**
     * Suffixes appended to TAG, giving keys such as "CameraLog.PrevDateTime" while the class keeps
     * its name.
     */
    private static final String PREFERENCES_PREV_DATETIME = ".PrevDateTime";
    private static final String PREFERENCES_DEVICE_ID = ".DeviceId";

    /**
     * Stores the context and flavor only; no preference or system service is touched until an
     * operation starts.
     */
    public CameraLog(Context context, String flavor) {
        mContext = context;
        mFlavor = flavor;
    }

    /**
     * Gets a status code and the log bytes of a make operation; the bytes are null unless the
     * status is 0 and data is present.
     */
    public interface CameraLogListener extends EventListener {
        void onComplete(int camStat, byte[] logData);
    }

    /**
     * Gets the name and key strings decoded by the byte-array onComplete; either may be null.
     */
    public interface CameraLogListener2 extends EventListener {
        void onComplete(String name, String skey);
    }

    /**
     * Adds one picture record to the group for its model id and serial number, creating the group
     * on first sight of the pair.
     */
    public void addPicLogInfo(PictureLogInfo picInfo) {

        if (picInfo == null) return;

        String modelId = picInfo.getModelId();
        String serialNo = picInfo.getSerialNo();

        // Records lacking a non-empty model id or serial number cannot be keyed, so they are
        // dropped without notice.
        if ((modelId == null || modelId.isEmpty()) ||
                (serialNo == null || serialNo.isEmpty())) {
            return;
        }

        ModelLogInfo modelLogInfo = mCamLogMap.get(modelId, serialNo);
        // Only the first picture of a pair supplies the firmware version and model name; later
        // pictures with the same pair leave them unchanged.
        if (modelLogInfo == null) {
            modelLogInfo = new ModelLogInfo(modelId, serialNo);
            modelLogInfo.setFWVersion(picInfo.getFWVersion());
            String modelName = picInfo.getModelName();
            // Trims surrounding whitespace when present; a null or empty name is stored as given.
            if (modelName != null && !modelName.isEmpty()) {
                modelName = modelName.trim();
            }
            modelLogInfo.setModelName(modelName);
            mCamLogMap.put(modelId, serialNo, modelLogInfo);
        }

        modelLogInfo.addPictureInfo(picInfo);
    }

    /**
     * Returns null, not an empty list, before any record has been added, so callers must check for
     * it.
     */
    public List<String> getModelIdList() {
        return mCamLogMap.size() == 0 ? null : mCamLogMap.getKey1List();
    }

    /**
     * Null while no record exists or when modelId is null; otherwise the serial numbers grouped
     * under that model id.
     */
    public List<String> getSerialNoList(String modelId) {
        return ((mCamLogMap.size() == 0 || modelId == null) ? null :
                mCamLogMap.getKey2List(modelId));
    }

    /**
     * Null until makeCameraLogData has selected a model, then keeps the last selection.
     */
    public String getProcessingModelName() {
        return mModelName;
    }

    /**
     * Raw UTC milliseconds, unlike the zone-shifted seconds that getDateTime returns.
     */
    public long getHeaderTime() {
        return mDateTime;
    }

    /**
     * The listener is stored before the native call so the byte-array onComplete can reach it;
     * logToggle is passed on unchanged.
     */
    public void getData(int logToggle, CameraLogListener2 listener) {
        mListener2 = listener;
        GetData(this, logToggle);
    }

    /**
     * Selects the record for modelId and serialNo and runs the native camera log build over it;
     * returns -1 when no record exists at all, an argument or the context is null, or the pair is
     * unknown, and 0 once the native call returns.
     */
    public int makeCameraLogData(String modelId, String serialNo, CameraLogListener listener) {

        if (mCamLogMap.size() == 0 || modelId == null || serialNo == null || mContext == null) {
            return -1;
        }

        // Loads the seconds saved by the last getDateTime, possibly from an earlier session, or 0
        // if none was ever saved; getPrevDateTime returns this value.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        mPrevDateTime = sharedPreferences.getInt(TAG + PREFERENCES_PREV_DATETIME, 0);

        // Stored before the lookup, so even a -1 return below leaves this listener in place.
        mListener = listener;

        // Selection must precede the native call, because the per-picture getters and
        // getFirmVersion, getModelId and getSelialNo all read this field.
        mModelLogInfo = mCamLogMap.get(modelId, serialNo);
        if (mModelLogInfo == null) {
            return -1;
        }
        mModelName = mModelLogInfo.getModelName();

        MakeCamLogData(this);

        return 0;
    }

    public void makeCamHeader(CameraLogListener listener) {
        mListener = listener;
        // Reset so getHeaderTime reports 0 unless getDateTime or getDateTimeAppLog runs during
        // this operation.
        mDateTime = 0;
        MakeCamHeader(this);
    }

    /**
     * Stores both inputs and the listener before the native call; either input may be null, and
     * the related getters then fall back to defaults.
     */
    public void makeAppLogData(EnvironmentInfo envInfo, AppLogInfo appInfo, CameraLogListener listener) {
        mEnvInfo = envInfo;
        mAppLogInfo = appInfo;
        mListener = listener;
        MakeAppLogData(this);
    }

    /**********************************************************
     * Derived Methods ImageLibFunction
     **********************************************************/
    /**
     * <h2>ProgramShift<h2/>
     *
     * @param n
     * @return Integer
     */
    private short getProgramShift(int n) {
        // Boxed so the decoded value and the fallback 0 share one return path; shortValue keeps
        // the low 16 bits, so "0x10000" yields 0 and "-3" yields -3.
        Integer retVal = 0;
        try {
            PictureLogInfo pictureInfo = getPictureInfo(n);
            if (pictureInfo == null) {
                return retVal.shortValue();
            }
            String programShift = pictureInfo.getProgramShift();
            if (programShift == null) {
                return retVal.shortValue();
            }
            // Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so "010" yields
            // 8; rejected text is caught and leaves 0.
            retVal = Integer.decode(programShift);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retVal.shortValue();
    }

    /**
     * <h2>ExternalFlashMode<h2/>
     *
     * @param n
     * @return Integer
     */
    private char getExternalFlashMode(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String exFlashMode = pictureInfo.getExternalFlashMode();
        if (exFlashMode != null) {
            try {
                // The char cast keeps the low 16 bits, so "-1" yields 0xFFFF; text that decode
                // rejects leaves 0.
                ret = (char) Integer.decode(exFlashMode).intValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * <h2>ColorTemperature<h2/>
     *
     * @param n
     * @return Integer
     */
    private short getColorTemperature(int n) {
        short ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String colorTemp = pictureInfo.getColorTemperature();
        if (colorTemp != null) {
            // No try here: text that Integer.decode rejects propagates NumberFormatException to
            // the caller instead of yielding 0.
            ret = (short) Integer.decode(colorTemp).intValue();
        }

        return ret;
    }

    /**
     * <h2>BracketInfo<h2/>
     *
     * @param n
     * @return Integer
     */
    private char getBracketInfo(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String driveMode = pictureInfo.getDriveMode();
        if (driveMode != null) {
            // Drive mode is a space-separated list and this getter takes its third token; fewer
            // than three tokens leave 0, and an empty token from doubled spaces is rejected by
            // decode, also leaving 0.
            String[] arrayDriveMode = driveMode.split(" ");
            if (arrayDriveMode.length > 2) {
                try {
                    ret = (char) Integer.decode(arrayDriveMode[2]).intValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * <h2>ExternalFlashID2<h2/>
     *
     * @param n
     * @return Integer
     */
    private char getExternalFlashId(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String exFlashI2 = pictureInfo.getExternalFlashID2();
        if (exFlashI2 != null) {
            try {
                ret = (char) Integer.decode(exFlashI2).intValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * <h2>DriveMode<h2/>
     *
     * @param n
     * @return Integer
     */
    private char getDriveMode(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String driveMode = pictureInfo.getDriveMode();
        if (driveMode != null) {
            // Takes the first token of the same drive mode list; text made only of spaces splits
            // into no tokens and leaves 0.
            String[] arrayDriveMode = driveMode.split(" ");
            if (arrayDriveMode.length > 0) {
                try {
                    ret = (char) Integer.decode(arrayDriveMode[0]).intValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * <h2>DriveSpecial<h2/>
     *
     * @param n
     * @return Integer
     */
    private char getDriveSpecial(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String driveMode = pictureInfo.getDriveMode();
        if (driveMode != null) {
            // Fifth token (index 4) of the drive mode list, so the list needs at least five
            // tokens.
            String[] arrayDriveMode = driveMode.split(" ");
            if (arrayDriveMode.length > 4) {
                try {
                    ret = (char) (Integer.decode(arrayDriveMode[4]).intValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * <h2>SceneProgram<h2/>
     *
     * @param n
     * @return Integer
     */
    private char getSceneProgram(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String sceneProgram = pictureInfo.getSceneProgram();
        if (sceneProgram != null) {
            try {
                ret = (char) Integer.decode(sceneProgram).intValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * <h2>DigitalShiftFlag<h2/>
     *
     * @param n
     * @return Integer
     */
    private char getDigitalShiftFlag(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String digitalShiftFlag = pictureInfo.getDigitalShiftFlag();
        if (digitalShiftFlag != null) {
            // Accepts exactly two tokens and keeps the first; one or three tokens give 0. Example:
            // "1 0" yields 1.
            String[] arraydigitalShift = digitalShiftFlag.split(" ");
            if (2 == arraydigitalShift.length) {
                try {
                    ret = (char) Integer.decode(arraydigitalShift[0]).intValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * <h2>MeteringMode<h2/>
     *
     * @param n
     * @return Integer
     */
    private short getMeteringMode(int n) {
        short ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String meteringMode = pictureInfo.getMeteringMode();
        if (meteringMode != null) {
            // Decoded without a catch, so malformed text throws; the short cast keeps the low 16
            // bits, e.g. "65535" yields -1, the same bits as unsigned 65535.
            ret = (short) Integer.decode(meteringMode).intValue();
        }
        return ret;
    }

    /**
     * <h2>PixelSize<h2/>
     *
     * @param n
     * @return Integer
     */
    private int getPixelSize(int n) {
        int ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }

        String imageWidth = pictureInfo.getOutputImageWidth();
        String imageLength = pictureInfo.getOutputImageLength();
        // Example: width "4000" and length "3000" give 4000 << 16 plus 3000 = 262147000
        // (0x0FA00BB8); a height above 65535 would spill into the width bits, and either tag
        // missing leaves 0.
        try {
            if (imageWidth != null && imageLength != null) {
                // width in the upper 16 bits, height in the lower 16 bits
                ret = (Integer.decode(imageWidth).intValue() << 16)
                        + Integer.decode(imageLength).intValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * <h2>AutoWBGain<h2/>
     *
     * @param n
     * @return short[4]
     */
    private short[] getAutoWBGain(int n) {
        // Each of the four gains defaults to 256, kept when the record or tag is missing or the
        // tag does not split into exactly four tokens.
        short[] ret = {256, 256, 256, 256};

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String autoWBGain = pictureInfo.getAutoWBGain();
        if (autoWBGain == null) {
            return ret;
        }
        String[] arrayAutoWB = autoWBGain.split(" ");
        if (4 == arrayAutoWB.length) {
            for (int i = 0; i < arrayAutoWB.length; i++) {
                // Short.decode is unguarded: a token outside -32768..32767, such as "0x8000", or
                // non-numeric text throws NumberFormatException out of the method.
                ret[i] = Short.decode(arrayAutoWB[i]).shortValue();
            }
        }

        return ret;
    }

    /**
     * <h2>ISOAutoSetting<h2/>
     *
     * @param n
     * @return Integer[2]
     */
    private short[] getISOAutoSetting(int n) {
        short[] ret = {0, 0};

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String isoAutoSetting = pictureInfo.getISOAutoSetting();
        if (isoAutoSetting == null) {
            return ret;
        }
        String[] arrayIsoAutoSetting = isoAutoSetting.split(" ");
        // Zeros stay unless the tag splits into exactly two tokens; both are then decoded in
        // order, throwing on bad text like getAutoWBGain.
        if (2 == arrayIsoAutoSetting.length) {
            for (int i = 0; i < arrayIsoAutoSetting.length; i++) {
                ret[i] = Short.decode(arrayIsoAutoSetting[i]).shortValue();
            }
        }

        return ret;
    }

    /**
     * <h2>FType<h2/>
     *
     * @param n
     * @return unsigned char
     */
    private char getFormatType(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        // The char cast keeps the low 16 bits of the numeric picture format.
        ret = (char) pictureInfo.getPicFormat();
        return ret;
    }

    /**
     * <h2>GetFirmwareVersion<h2/>
     *
     * @return Integer
     */
    private int getFirmVersion() {
        // Reads the record chosen by makeCameraLogData, so that call must come first; the version
        // text is decoded with Integer.decode and becomes 0 when missing or rejected.
        String sVersion = mModelLogInfo.getFWVersion();
        if (sVersion == null) {
            return 0;
        }
        int nVersion = 0;

        try {
            nVersion = Integer.decode(sVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nVersion;
    }

    /**
     * <h2>ModelId<h2/>
     *
     * @return unsigned char*
     */
    private byte[] getModelId() {
        // Bytes in the platform default charset; null when the selected record has no model id.
        String modelId = mModelLogInfo.getModelId();
        if (modelId == null) {
            return null;
        }
        return modelId.getBytes();
    }

    /**
     * <h2>SerialNo<h2/>
     *
     * @return unsigned char*
     */
    private byte[] getSelialNo() {
        // Same encoding and null rule as getModelId, applied to the serial number.
        String serialNo = mModelLogInfo.getSerialNo();
        if (serialNo == null) {
            return null;
        }
        return serialNo.getBytes();
    }

    /**
     * <h2>FocusFrameInfo<h2/>
     *
     * @param n
     * @return short* [stX stY edX edY]
     */
    private short[] getFocusFrameInfo(int n) {
        // Needs at least six space-separated tokens; tokens 2 to 5 fill the four results in order,
        // and the rest are ignored. Example: "0 0 10 20 30 40" yields {10, 20, 30, 40}.
        short[] ret = {0, 0, 0, 0};

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String focusFrameInfo = pictureInfo.getFocusFrameInfo();
        if (focusFrameInfo == null) {
            return ret;
        }
        String[] arrayFocusFrame = focusFrameInfo.split(" ");
        if (6 <= arrayFocusFrame.length) {
            for (int i = 2; i < 6; i++) {
                // Short.decode is unguarded, so a non-numeric or out-of-range token among these
                // four throws.
                ret[i - 2] = Short.decode(arrayFocusFrame[i]).shortValue();
            }
        }

        return ret;
    }

    /**
     * <h2>CompositeInfo<h2/>
     *
     * @param n
     * @return Integer
     */
    private char getCompositeInfo(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String compInfo = pictureInfo.getCompositeInfo();
        if (compInfo != null) {
            String[] arrayComp = compInfo.split(" ");
            // First token of the composite tag; getCompositeInfoNumber reads its second token.
            if (arrayComp.length > 0) {
                try {
                    ret = (char) Integer.decode(arrayComp[0]).intValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * <h2>CompositeInfoNumber<h2/>
     *
     * @param n
     * @return Integer
     */
    private char getCompositeInfoNumber(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }

        String compInfo = pictureInfo.getCompositeInfo();
        if (compInfo != null) {
            String[] arrayComp = compInfo.split(" ");
            if (1 < arrayComp.length) {
                try {
                    int i = Integer.decode(arrayComp[1]).intValue();
                    // Values up to 255 keep their low byte and anything larger becomes 0xFF;
                    // negative values pass the test too, so "-1" yields 0xFF and "-2" yields 0xFE.
                    ret = (char) ((255 >= i)? (i&0xFF):0xFF);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * <h2>TeleconInfo<h2/>
     *
     * @param n
     * @return Integer
     */
    private char getTeleconInfo(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String teleConInfo = pictureInfo.getTeleconInfo();
        if (teleConInfo != null) {
            try {
                ret = (char) Integer.decode(teleConInfo).intValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * <h2>ArtFilterMode<h2/>
     *
     * @param n
     * @return Integer
     */
    private char getArtFilterMode(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String artEffect = pictureInfo.getArtEffectMode();
        if (artEffect != null) {
            String[] arrayEffect = artEffect.split(" ");
            // First token of the art effect tag; getArtEffectMode reads token 4 of the same tag.
            if (arrayEffect.length > 0) {
                try {
                    ret = (char) Integer.decode(arrayEffect[0]).intValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * <h2>ArtEffectMode<h2/>
     *
     * @param n
     * @return Integer
     */
    private short getArtEffectMode(int n) {
        short ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String artEffect = pictureInfo.getArtEffectMode();
        if (artEffect != null) {
            String[] arrayEffect = artEffect.split(" ");
            // Needs at least five tokens; the fifth is decoded without a catch, so non-numeric
            // text throws.
            if (5 <= arrayEffect.length) {
                ret = (short) Integer.decode(arrayEffect[4]).intValue();
            }
        }

        return ret;
    }

    /**
     * <h2>ContInfo<h2/>
     *
     * @param n
     * @return Integer
     */
    private char getContInfo(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }

        String driveMode = pictureInfo.getDriveMode();
        if (driveMode != null) {
            String[] arrayDriveMode = driveMode.split(" ");
            if (1 < arrayDriveMode.length) {
                try {
                    int i = Integer.decode(arrayDriveMode[1]).intValue();
                    // Second drive mode token, clamped as in getCompositeInfoNumber: above 255
                    // becomes 0xFF, otherwise the low byte is kept.
                    ret = (char) ((255 >= i)? (i&0xFF):0xFF);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * <h2>ContSet<h2/>
     *
     * @param n
     * @return Integer
     */
    private char getContSet(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String driveMode = pictureInfo.getDriveMode();
        if (driveMode != null) {
            String[] arrayDriveMode = driveMode.split(" ");
            // Sixth token (index 5) of the drive mode list, so the list needs at least six tokens.
            if (5 < arrayDriveMode.length) {
                try {
                    ret = (char) Integer.decode(arrayDriveMode[5]).intValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * <h2>Orientation<h2/>
     *
     * @param n
     * @return Integer
     */
    private char getOrientation(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String orientation = pictureInfo.getOrientation();
        if (orientation != null) {
            String[] arrayOrientation = orientation.split(" ");
            if (1 <= arrayOrientation.length) {
                try {
                    int i = Integer.decode(arrayOrientation[0]).intValue();
                    // Only the first token matters; values above 255 become 0xFF and the low byte
                    // is kept otherwise.
                    ret = (char) ((255 >= i)? (i&0xFF):0xFF);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * <h2>AspectRatio<h2/>
     *
     * @param n
     * @return Integer
     */
    private char getAspectRatio(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String aspectRatio = pictureInfo.getAspectRatio();
        if (aspectRatio != null) {
            String[] arrayAspectRatio = aspectRatio.split(" ");
            // Requires exactly two tokens and keeps the first, the same rule as getFinishingMode.
            if (2 == arrayAspectRatio.length) {
                try {
                    ret = (char) Integer.decode(arrayAspectRatio[0]).intValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * <h2>FinishingMode<h2/>
     *
     * @param n
     * @return Integer
     */
    private char getFinishingMode(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String finishingMode = pictureInfo.getFinishingMode();
        if (finishingMode != null) {
            String[] arrayFinishingMode = finishingMode.split(" ");
            if (2 == arrayFinishingMode.length) {
                try {
                    ret = (char) Integer.decode(arrayFinishingMode[0]).intValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * <h2>ExposureBias<h2/>
     *
     * @param n
     * @return Integer
     */
    private char getExposureBias(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String exposureBias = pictureInfo.getExposureBias();
        String[] arrayExposureBias = null;

        if (exposureBias != null) {
            arrayExposureBias = exposureBias.split("/");
        }
        if (arrayExposureBias != null && 2 == arrayExposureBias.length) {
            try {
                // Rational text "num/den" becomes ten times its value, truncated toward zero:
                // "2/3" gives 6.66 and then 6. A negative result such as "-7/10" becomes -7 and
                // then 0xFFF9 after the char cast; "1/0" gives float infinity, which converts to
                // 0xFFFF.
                ret = (char) (((float) (Integer.decode(arrayExposureBias[0]).intValue()) / Integer
                        .decode(arrayExposureBias[1]).intValue()) * 10);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * <h2>DigitalZoom<h2/>
     *
     * @param n
     * @return Integer
     */
    private char getDigitalZoom(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String digitalZoom = pictureInfo.getDigitalZoom();
        String[] arrayDigitalZoom = null;

        if (digitalZoom != null) {
            arrayDigitalZoom = digitalZoom.split("/");
        }
        if (arrayDigitalZoom != null && 2 == arrayDigitalZoom.length) {
            try {
                // Ratio scaled by 16, i.e. four fractional bits, and truncated: "3/2" gives 24 and
                // "1/1" gives 16.
                ret = (char) (((float) (Integer.decode(arrayDigitalZoom[0]).intValue()) / Integer
                        .decode(arrayDigitalZoom[1]).intValue()) * 16);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * <h2>Distance<h2/>
     *
     * @param n
     * @return Integer
     */
    private short getDistance(int n) {
        short ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String distance = pictureInfo.getDistance();
        String[] arrayDistance = null;

        if (distance != null) {
            arrayDistance = distance.split("/");
        }
        if (arrayDistance != null && 2 == arrayDistance.length) {
            try {
                // Only the numerator is returned, so "350/100" yields 350; the text must still
                // split into exactly two parts.
                ret = (short) Integer.decode(arrayDistance[0]).intValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * <h2>FNumber<h2/>
     *
     * @param n
     * @return Integer
     */
    private int getFNumberNum(int n) {
        int ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String fNumber = pictureInfo.getFNumber();
        String[] arrayFNumber = null;

        if (fNumber != null) {
            arrayFNumber = fNumber.split("/");
        }
        if (arrayFNumber != null && 2 == arrayFNumber.length) {
            // Numerator of the rational text, paired with getFNumberDen for the denominator;
            // "28/10" gives 28 here and 10 there. No catch, so a non-numeric part throws.
            ret = Integer.decode(arrayFNumber[0]).intValue();
        }
        return ret;
    }

    /**
     * <h2>FNumber<h2/>
     *
     * @param n
     * @return Integer
     */
    private int getFNumberDen(int n) {
        int ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }

        String fNumber = pictureInfo.getFNumber();
        String[] arrayFNumber = null;

        if (fNumber != null) {
            arrayFNumber = fNumber.split("/");
        }

        if (arrayFNumber != null && 2 == arrayFNumber.length) {
            // Text that does not split on "/" into exactly two parts yields 0 from both halves of
            // the pair.
            ret = Integer.decode(arrayFNumber[1]).intValue();
        }
        return ret;
    }

    /**
     * <h2>ExposureMode<h2/>
     *
     * @param n
     * @return Integer
     */
    private char getExposureMode(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String eMode = pictureInfo.getExposureMode();

        if (eMode != null) {
            try {
                ret = (char) Integer.decode(eMode).intValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * <h2>ExposureTime<h2/>
     *
     * @param n
     * @return Integer
     */
    private int getExposureTimeNum(int n) {
        int ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String eTime = pictureInfo.getExposureTime();
        String[] arrayTime = null;

        if (eTime != null) {
            arrayTime = eTime.split("/");
        }
        if (arrayTime != null && 2 == arrayTime.length) {
            // Same numerator and denominator split as the F-number pair, e.g. "1/250" gives 1 here
            // and 250 from getExposureTimeDen.
            ret = Integer.decode(arrayTime[0]).intValue();
        }
        return ret;
    }

    /**
     * <h2>ExposureTime<h2/>
     *
     * @param n
     * @return Integer
     */
    private int getExposureTimeDen(int n) {
        int ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String eTime = pictureInfo.getExposureTime();
        String[] arrayTime = null;

        if (eTime != null) {
            arrayTime = eTime.split("/");
        }
        if (arrayTime != null && 2 == arrayTime.length) {
            ret = Integer.decode(arrayTime[1]).intValue();
        }
        return ret;
    }

    /**
     * <h2>ISOSpeed<h2/>
     *
     * @param n
     * @return Integer
     */
    private int getIsoSpeed(int n) {
        int ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String isoSpeed = pictureInfo.getIsoSpeed();
        String stdIso = pictureInfo.getStandardOutputSensitivity();

        // The standard output sensitivity wins whenever present, the ISO speed tag is used only
        // without it, and neither leaves 0; decoding is unguarded, so malformed text throws.
        if (isoSpeed != null && stdIso == null) {
            ret = Integer.decode(isoSpeed);

        } else if (stdIso != null) {
            ret = Integer.decode(stdIso);
        }
        return ret;
    }

    /**
     * <h2>FocalLength<h2/>
     *
     * @param n
     * @return Integer
     */
    private short getFocalLength(int n) {
        int ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return (short) ret;
        }
        String fLength = pictureInfo.getFocalLength();
        String[] arrayFocal = null;

        if (fLength != null) {
            arrayFocal = fLength.split("/");
        }
        if (arrayFocal != null && 2 == arrayFocal.length) {
            try {
                // Float division truncated to a whole number: "120/10" gives 12 and "125/10" also
                // gives 12. Results above 65535 are capped, then the short cast keeps 16 bits, so
                // 40000 comes out negative with the same bits as unsigned 40000.
                ret = (int) ((float)
                        Integer.decode(arrayFocal[0]).intValue() / Integer
                        .decode(arrayFocal[1]).intValue());

                if (ret > 65535) {
                    ret = 65535;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (short) ret;
    }

    /**
     * <h2>LensID<h2/>
     *
     * @param n
     * @return unsigned char*
     */
    private byte[] getLensId(int n) {
        byte[] ret = null;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String lensId = pictureInfo.getLensID();
        if (lensId == null || lensId.isEmpty()) {
            return ret;
        }
        // Exactly six space-separated tokens become six bytes, and any other count gives null;
        // Byte.decode rejects values outside -128..127, so "0x80" throws NumberFormatException
        // instead of wrapping.
        String[] arrayLensId = lensId.split(" ");
        if (6 == arrayLensId.length) {
            ret = new byte[6];
            for (int i = 0; i < arrayLensId.length; i++) {
                ret[i] = Byte.decode(arrayLensId[i]).byteValue();
            }
        }

        return ret;
    }

    /**
     * <h2>ImageStabilization<h2/>
     *
     * @param n
     * @return unsigned char
     */
    private char getImageStabMode(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String iImg = pictureInfo.getImageStabMode();

        if (iImg != null) {
            try {
                ret = (char) Integer.decode(iImg).intValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * <h2>MultipleExposure<h2/>
     *
     * @param n
     * @return unsigned char
     */
    private char getMultipleExposure(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String multipleExposure = pictureInfo.getMultipleExposure();

        if (multipleExposure != null) {
            try {
                ret = (char) Integer.decode(multipleExposure).intValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * <h2>Gender<h2/>
     *
     * @return Integer
     */
    private int getGender() {
        return (mAppLogInfo != null) ? mAppLogInfo.getGender() : 0;
    }

    /**
     * <h2>Birthyear<h2/>
     *
     * @return int
     */
    private int getBirthYear() {
        return (mAppLogInfo != null) ? mAppLogInfo.getBirthYear() : 1990;
    }

    /**
     * <h2>DateTime<h2/>
     *
     * @param n
     * @return unsigned long
     */
    private int getShootingDateTime(int n) {
        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return 0;
        }
        String dateTime = pictureInfo.getDateTime();
        Date dr = null;
        // A fresh formatter per call, with the US English locale so parsing does not depend on the
        // device language.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", new Locale("en", "US"));

        try {
            if (dateTime != null) {
                dr = formatter.parse(dateTime);
            }
        } catch (ParseException e) {
            // A parse failure leaves dr null, as does a missing tag, and both map to 0 below.
            e.printStackTrace();
        }

        // The text is parsed in the device's default zone. Adding the zone offset valid at that
        // instant turns it back into local wall-clock seconds counted as if they were UTC. Example: a shot
        // at 12:00 local in a +0900 zone gives the epoch seconds of 12:00 UTC on that day.
        return (null == dr) ? 0 : (int) ((dr.getTime() + TimeZone.getDefault().getOffset(dr.getTime())) / 1000);
    }

    /**
     * <h2>FisheyeCancelInfo<h2/>
     *
     * @param n
     * @return unsigned char
     */
    private char getFisheyeCancelInfo(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String feCancel = pictureInfo.getFisheyeCancelInfo();
        if (feCancel != null) {
            try {
                ret = (char) Integer.decode(feCancel).intValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * <h2>getCameraList<h2/>
     *
     * @return unsigned char* immediately set to m_sl.
     */
    private byte[] getCameraList() {

        // Null when makeAppLogData supplied no environment info.
        if (mEnvInfo == null) {
            return null;
        }

        int dcount = mEnvInfo.getCameraCount();
        byte[] tlData = null;

        List<Byte> list = new ArrayList<Byte>();

        // Layout: one count byte, then for each non-empty camera name a length byte (name bytes
        // plus one), the name bytes and a 0 terminator. Example: one camera named "AB" gives {1,
        // 3, 'A', 'B', 0}. The count byte keeps the low 8 bits of the full camera count, including
        // entries skipped below.
        list.add((byte) dcount);

        if (dcount > 0) {
            for (int i = 0; i < dcount; i++) {
                String cam = mEnvInfo.getCamera(i);
                if (cam != null && !cam.isEmpty()) {
                    byte[] tmp = cam.getBytes();
                    list.add((byte) (tmp.length + 1)); //size
                    for (byte t : tmp) { //cam name
                        list.add(t);
                    }
                    list.add((byte) 0);
                }
            }
        }

        // Unboxes the list into the returned array; with a count of zero the result is the single
        // byte {0}.
        tlData = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            tlData[i] = list.get(i);
        }

        return tlData;
    }

    /**
     * <h2>getDeviceId<h2/>
     *
     * @return unsigned char* Return value immediately set to sl.so don't release memory.
     */
    private byte[] getDeviceId() {

        // Returns a 63-character identifier created on first use and reused from preferences
        // afterwards, so it stays the same across runs while the stored value remains.
        if (mContext == null) {
            return null;
        }

        String deviceId = null;
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        deviceId = sharedPreferences.getString(TAG + PREFERENCES_DEVICE_ID, null);

        if (deviceId == null || deviceId.isEmpty()) {

            // Two random UUIDs give 64 hex digits once their hyphens are removed (36 characters
            // each minus four hyphens); the substring keeps the first 63.
            UUID uuid = UUID.randomUUID();
            deviceId = uuid.toString();

            deviceId += UUID.randomUUID().toString();
            deviceId = deviceId.replace("-", "");
            int deviceIdSize = (63 < deviceId.length()) ? 63 : deviceId.length();
            deviceId = deviceId.substring(0, deviceIdSize);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(TAG + PREFERENCES_DEVICE_ID, deviceId);
            // commit writes synchronously, so the id is stored before it is returned.
            editor.commit();

        }

        return deviceId.getBytes();
    }

    /**
     * <h2>getDisplaySize<h2/>
     *
     * @return short[] Return value immediately set to snSize.
     */
    private short[] getDisplaySize() {
        short[] displaySize = {0, 0};
        // The real size covers the whole display in physical pixels for the current rotation, so
        // width and height swap between portrait and landscape.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);

            displaySize[0] = (short) point.x;
            displaySize[1] = (short) point.y;
        }
        return displaySize;
    }

    /**
     * <h2>Language<h2/>
     *
     * @return byte[] Return value immediately set to lang.
     */
    private byte[] getLanguage() {
        // Language of the default locale at call time, e.g. "en"; getCountryCode gives its
        // country, e.g. "US", which can be empty.
        return Locale.getDefault().getLanguage().getBytes();
    }

    /**
     * <h2>CountryCode<h2/>
     *
     * @return byte[] Return value immediately set to cc.
     */
    private byte[] getCountryCode() {
        return Locale.getDefault().getCountry().getBytes();
    }

    /**
     * <h2>ShootingPurpose<h2/>
     *
     * @return unsigned short
     */
    private int getShootingPurpose() {
        return (mAppLogInfo != null) ? mAppLogInfo.getShootingPurpose() : 0;
    }

    /**
     * <h2>appVersion<h2/>
     *
     * @return unsigend char*
     */
    private byte[] getAppVersion() {
        if (mContext == null) {
            return null;
        }

        PackageManager pm = mContext.getPackageManager();
        byte[] version3 = null;

        try {
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);

            // Up to four dot-separated parts of versionName each become one byte; missing parts
            // stay 0 and extra parts are dropped. Example: "1.2.3" gives {1, 2, 3, 0}. Only
            // NameNotFoundException is caught, so a part such as "3-beta" or one above 127 throws
            // NumberFormatException.
            String[] tempVer = pi.versionName.split("\\.");
            version3 = new byte[4];
            int verLen = 4 >= tempVer.length ? tempVer.length : 4;

            for (int i = 0; i < verLen; i++) {
                version3[i] = Byte.parseByte(tempVer[i]);
            }

            // Example: a major version of 1 becomes 0xF1 for every flavor except "product".
            if (!mFlavor.equals("product")) {
                // Add to the top byte of the major version
                // to separate the number if the stage version.
                version3[0] |= 0xf0;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version3;
    }

    /**
     * <h2>OSVersion<h2/>
     *
     * @return unsigned char* Return value immediately set to ver.
     */
    private byte[] getOSVersion() {
        // Release text "8.1.0" gives {8, 1, 0, 0} and "13" gives {13, 0, 0, 0}; parts beyond four
        // are dropped and non-numeric parts throw NumberFormatException.
        String val = Build.VERSION.RELEASE;

        byte[] version3 = new byte[4];

        String[] tempVer = val.split("\\.");
        int verLen = 4 >= tempVer.length ? tempVer.length : 4;
        for (int i = 0; i < verLen; i++) {
            version3[i] = Byte.parseByte(tempVer[i]);
        }

        return version3;
    }

    /**
     * <h2>FlashMode<h2/>
     *
     * @param n
     * @return Integer
     */
    private char getFlashMode(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String fMode = pictureInfo.getFlashMode();
        if (fMode != null) {
            try {
                ret = (char) Integer.decode(fMode).intValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * <h2>FocusMode<h2/>
     *
     * @param n
     * @return short
     */
    private short getFocusMode(int n) {
        short ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String fMode = pictureInfo.getFocusMode();
        if (fMode != null) {
            String[] arrayFocusMode = fMode.split(" ");
            // Takes the second of exactly two tokens, unlike the other two-token tags here, which
            // keep the first; decoding is unguarded.
            if (2 == arrayFocusMode.length) {
                ret = (short) Integer.decode(arrayFocusMode[1]).intValue();
            }
        }

        return ret;
    }

    /**
     * <h2>FocusModeDebugInfo<h2/>
     *
     * @param n
     * @return unsigned short
     */
    private short getFocusModeDebugInfo(int n) {
        short ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String debugInfo = pictureInfo.getFocusModeDebugInfo();

        if (debugInfo != null) {
            // Unguarded like getMeteringMode: the short cast keeps 16 bits and malformed text
            // throws.
            ret = (short) Integer.decode(debugInfo).intValue();
        }

        return ret;
    }

    /**
     * <h2>FlashRCMode<h2/>
     *
     * @param n
     * @return Integer
     */
    private char getFlashRCMode(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String rcMode = pictureInfo.getFlashRCMode();
        if (rcMode == null) {
            return ret;
        }
        // Decoded without a catch, so malformed text throws instead of returning 0.
        ret = (char) Integer.decode(rcMode).intValue();

        return ret;
    }

    /**
     * <h2>WBMode<h2/>
     *
     * @param n
     * @return unsigned short
     */
    private short getWBMode(int n) {
        short ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String wbMode = pictureInfo.getWhiteBalance();

        if (wbMode != null) {
            ret = (short) Integer.decode(wbMode).intValue();
        }

        return ret;
    }

    /**
     * <h2>FocusStepCount<h2/>
     *
     * @param n
     * @return unsigned short
     */
    private short getFocusStepCount(int n) {
        short ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String fCount = pictureInfo.getFocusStepCount();

        if (fCount != null) {
            // Like the other unguarded short getters, values keep their low 16 bits and malformed
            // text throws.
            ret = (short) Integer.decode(fCount).intValue();
        }

        return ret;
    }

    /**
     * <h2>AFResult<h2/>
     *
     * @param n
     * @return unsigned char
     */
    private char getAfResult(int n) {
        char ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }
        String afResult = pictureInfo.getAfResult();
        if (afResult != null) {
            try {
                ret = (char) Integer.decode(afResult).intValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * <h2>FlickerInfo<h2/>
     *
     * @param n
     * @return unsigned short
     */
    private short getFlickerInfo(int n) {
        short ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }

        String flicker = pictureInfo.getFlickerInfo();

        if (flicker != null) {
            ret = (short) Integer.decode(flicker).intValue();
        }

        return ret;
    }

    /**
     * <h2>DeepLearningInfo<h2/>
     *
     * @param n
     * @return unsigned short
     */
    private short getDeepLearningInfo(int n) {
        short ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }

        String learningInfo = pictureInfo.getDeepLearningInfo();

        if (learningInfo != null) {
            ret = (short) Integer.decode(learningInfo).intValue();
        }
        return ret;
    }

    /**
     * <h2>DetectionTargetInfo<h2/>
     *
     * @param n
     * @return unsigned short
     */
    private short getDetectionTargetInfo(int n) {
        short ret = 0;

        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return ret;
        }

        String targetInfo = pictureInfo.getDetectionTargetInfo();
        if (targetInfo == null) {
            return ret;
        }
        String[] arrayTargetInfo = targetInfo.split(" ");
        // Only a tag with exactly eleven tokens is used; its last token (index 10) goes through
        // Short.decode, which throws on non-numeric or out-of-range text.
        if (11 == arrayTargetInfo.length) {
            ret = Short.decode(arrayTargetInfo[10]).shortValue();
        }
        return ret;
    }

    /**
     * <h2>TimeDifference<h2/>
     *
     * @return long
     **/
    private long getTimeDifference() {

        // Pattern "Z" formats the current default-zone offset as RFC 822 text such as "+0900" or
        // "-0530"; the four-character branch adds a missing sign so the parser below gets a sign
        // plus four digits.
        String timeZoneStr = new SimpleDateFormat("Z", Locale.getDefault()).format(new Date());

        if(timeZoneStr != null && 4 == timeZoneStr.length()){
            timeZoneStr = "+" + timeZoneStr;
        }else if(timeZoneStr == null || timeZoneStr.isEmpty()){
            timeZoneStr = "+0000";
        }

        // The offset is taken for the current instant, so it includes any daylight saving time in
        // effect now.
        long timeDifference = getTimeDifference(timeZoneStr);

        return timeDifference; //milli sec
    }

    private long getTimeDifference(String offset) {
        // Characters 1-2 are hours and 3-4 minutes. Example: "-0530" gives -(5 h + 30 min) =
        // -19800000 ms; a first character other than + or - gives 0, and text shorter than five
        // characters throws StringIndexOutOfBoundsException.
        int hour = Integer.parseInt(offset.substring(1, 3));
        int minutes = Integer.parseInt(offset.substring(3, 5));

        return offset.substring(0, 1).equals("+") ? (TimeUnit.HOURS.toMillis(hour) + TimeUnit.MINUTES.toMillis(minutes)) :
                (offset.substring(0, 1).equals("-") ? -(TimeUnit.HOURS.toMillis(hour) + TimeUnit.MINUTES.toMillis(minutes)) : 0);
    }

    /**
     * <h2>DateTime<h2/>
     *
     * @return unsigned int
     **/
    private int getDateTime() {

        // Returns local wall-clock time as seconds counted as if it were UTC: at 03:00 UTC in a
        // +0900 zone the result equals the epoch seconds of 12:00 UTC that day, while mDateTime
        // keeps the unshifted milliseconds for getHeaderTime.
        long timeDifferenceMilliSec = getTimeDifference();

        mDateTime = System.currentTimeMillis();

        int time = (int) ((mDateTime + timeDifferenceMilliSec) / 1000);

        // Also saved as the previous date-time, which the next makeCameraLogData loads into
        // mPrevDateTime; commit writes it before returning.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(TAG + PREFERENCES_PREV_DATETIME, time);
        editor.commit();

        return time; //sec
    }

    /**
     * <h2>DateTimeOffset<h2/>
     *
     * @param n
     * @return Intger
     **/
    private char getDateTimeOffset(int n) {

        // 255 marks a missing or malformed offset tag, while a missing record returns 0.
        char ret = 255;
        PictureLogInfo pictureInfo = getPictureInfo(n);
        if (pictureInfo == null) {
            return 0;
        }
        String offsetTime = pictureInfo.getOffsetTime();
        if (offsetTime == null || offsetTime.isEmpty()) {
            return ret;
        }

        // Removing colons and spaces makes "+09:00" and "+0900" both the five-character form that
        // getTimeDifference(String) parses.
        String offsetTimeRemoveSymbol = offsetTime.replace(":","").replace(" ","");

        if (5 != offsetTimeRemoveSymbol.length()) {	// expects a sign and four digits, e.g. +0900
            return ret;
        }

        long timeDifferenceMilliSec = getTimeDifference(offsetTimeRemoveSymbol);
        // Encodes the offset as a count of 15-minute steps with bit 7 as the sign. Example:
        // "+09:00" is 540 minutes, 36 steps, 0x24; "-05:30" is -330 minutes, -22 steps, 22 | 0x80
        // = 0x96. Offsets not divisible by 15 minutes are truncated toward zero.
        int timeDifferenceMin = (int) (timeDifferenceMilliSec / 1000) / 60;

        ret = (char) Math.abs(timeDifferenceMin / 15);
        if (timeDifferenceMin / 15 < 0){
            ret |= 0x80;
        }

        return ret;
    }

    /**
     * <h2>DateTime<h2/>
     *
     * @return unsigned int
     **/
    private int getDateTimeAppLog() {

        // Same zone-shifted seconds as getDateTime and also updates mDateTime, but saves no
        // previous date-time.
        long timeDifferenceMilliSec = getTimeDifference();

        mDateTime = System.currentTimeMillis();

        int time = (int) ((mDateTime + timeDifferenceMilliSec) / 1000);

        return time; //sec
    }

    /**
     * <h2>PrevDateTime<h2/>
     *
     * @return unsigned int
     **/
    private int getPrevDateTime() {
        // Zero until makeCameraLogData has loaded it from preferences.
        return mPrevDateTime;
    }

    /**********************************************************
     * Derived Methods DataLib
     **********************************************************/
    private PictureLogInfo getPictureInfo(int n) {
        // Every per-picture getter goes through here, so none returns picture data before
        // makeCameraLogData selects a model; n is passed on unchanged.
        if (null == mModelLogInfo) {
            return null;
        }

        return mModelLogInfo.getPictureInfo(n);
    }

    /*
     * Derived Methods DataLibSum
     **********************************************************/
    /**
     * <h2>PicInfoCount<h2/>
     *
     * @return unsigned char
     */
    private int getPicInfoCount() {
        // Zero while no model is selected; otherwise the selected record's picture count.
        if (mModelLogInfo == null) {
            return 0;
        } else {
            return mModelLogInfo.getCount();
        }
    }

    /**
     * <h2>getShootingGenre<h2/>
     *
     * @return unsigned char[3]. Return value immediately set to snts.
     */
    private short[] getShootingGenre() {
        // Always three slots: with no app info all stay 0; otherwise slots past the genre count
        // are -1 (0xFFFF unsigned). Example: one genre of value 5 gives {5, -1, -1}; genres beyond
        // the third are ignored.
        short[] temps = {0, 0, 0};

        if (mAppLogInfo != null) {
            int genreCount = mAppLogInfo.getShootingGenreCount();

            for (int i = 0; i < 3; i++) {
                if (genreCount <= i) {
                    temps[i] = (short) -1;
                } else {
                    temps[i] = (short) mAppLogInfo.getShootingGenre(i);
                }
            }
        }

        return temps;
    }

    /**
     * Native entry points implemented in the olytools library; each receives this instance, so the
     * public wrapper must set the fields it needs before calling.
     */
    private native void GetData(CameraLog instance, int subLibSiCode);

    private native void MakeAppLogData(CameraLog instance);

    private native void MakeCamHeader(CameraLog instance);

    private native void MakeCamLogData(CameraLog instance);

    static {
        // Runs when the class is first initialized; if the library cannot be loaded,
        // System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("olytools");
    }

    /**
     * Status and data callback for the make operations: bytes are copied only for status 0 with
     * non-empty data, otherwise null is passed, and the stored listener is called for every
     * status.
     */
    public void onComplete(int camStat, byte[] logData) {

        byte[] data = null;

        if (camStat == 0) {
            if (logData != null && logData.length > 0) {
                data = new byte[logData.length];
                // The listener gets its own array, separate from the one passed in.
                System.arraycopy(logData, 0, data, 0, logData.length);
            }
        }

        if (mListener != null) {
            mListener.onComplete(camStat, data);
        }
    }

    /**
     * Converts the name and key bytes with the platform default charset, keeps nulls as null, and
     * forwards both to the listener stored by getData; no listener is called when none was stored.
     */
    public void onComplete(byte[] nameBytes, byte[] skeyBytes) {

        String name = null;
        String skey = null;

        if(nameBytes != null){
            name = new String(nameBytes);
        }
        if(skeyBytes != null){
            skey = new String(skeyBytes);
        }

        if (mListener2 != null) {
            mListener2.onComplete(name, skey);
        }
    }
}
