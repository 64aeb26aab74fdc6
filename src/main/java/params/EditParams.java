package params;

import android.app.Activity;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.caldaro.oishare.palette.jorudan.baseAct.SignActionImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.filter.EditUtilities;
import app.util.AppLogger;

/**
 * State of one photo-edit session, shared by the tabs of MainTabActivity: the image, every
 * adjustment value, the placed signs, per-item flags, and the messengers to ArtFilterService. The
 * static request* methods send the current values to the service.
 */
public class EditParams {

    private static final String TAG = "EditParams";

    /** Message codes understood by ArtFilterService. */
    private static final int MSG_ART_FILTER = 522;
    private static final int MSG_CLEAR_PREVIEW = 524;
    private static final int MSG_ANALYZE = 525;

    /** Lets the sign screen record which of its menu items are enabled. */
    public interface SignCallback {
        void setItemEnabled(int id, boolean enabled);

        boolean hasEnabledItems();
    }

    private static EditParams instance;

    private Uri imageUri;
    private Uri sourceUri;
    private boolean reEdit;

    private int artFilter = -1;
    private int artEffect;
    private byte shade;
    private byte tone;
    private byte partColorLevel;

    private short shadowLevel;
    private short middleLevel;
    private short highLightLevel;
    private int colorHue;
    private int colorLevel = 4;
    private int exposureCompensation;
    private int contrast;
    private int colorTemperature;
    private int colorTweak;
    private int saturation;
    private int dehaze;
    private int clarity;
    private int vignetting;

    private String previewFileName = "";
    private String previewInitImageName;
    private boolean previewInitImageSaved;

    private Messenger serviceMessenger;
    private Messenger replyMessenger;

    private final List<SignActionImageView> signViews = new ArrayList<>();
    private final Map<Integer, Boolean> editedFlags = new HashMap<>();
    private final Map<Integer, Boolean> itemFlags = new HashMap<>();
    private final Map<Integer, Boolean> toolFlags = new HashMap<>();
    private final Map<Integer, Boolean> options = new HashMap<>();

    public static synchronized EditParams getInstance() {
        if (instance == null) {
            instance = new EditParams();
        }
        return instance;
    }

    /** Starts a new session, replacing the current one. */
    public static synchronized EditParams create() {
        instance = new EditParams();
        return instance;
    }

    /** Ends the current session; the next getInstance starts a new one. */
    public static synchronized void clear() {
        instance = null;
    }

    // ---- image ----

    public Uri getImageUri() {
        return imageUri;
    }

    /** Sets the image to edit; the first image set is also kept as the source. */
    public void setImageUri(Uri uri) {
        imageUri = uri;
        if (sourceUri == null) {
            sourceUri = uri;
        }
    }

    public Uri getSourceUri() {
        return sourceUri != null ? sourceUri : imageUri;
    }

    public Uri getCurrentImage() {
        return imageUri;
    }

    public boolean isReEdit() {
        return reEdit;
    }

    public void setReEdit(boolean reEdit) {
        this.reEdit = reEdit;
    }

    // ---- art filter ----

    public int getArtFilter() {
        return artFilter;
    }

    public void setArtFilter(int artFilter) {
        this.artFilter = artFilter;
    }

    public int getArtEffect() {
        return artEffect;
    }

    public void setArtEffect(int artEffect) {
        this.artEffect = artEffect;
    }

    /** The art effect code (frames are effects 1024, 1792, 2048). */
    public int getArtFilterId() {
        return artEffect;
    }

    /** The art filter code as the byte the preview cache keys use. */
    public byte getFilterStyle() {
        return (byte) artFilter;
    }

    /** Monochrome filter effect (yellow, orange, red, green). */
    public void setShade(byte shade) {
        this.shade = shade;
    }

    public byte getMonoFilter() {
        return shade;
    }

    /** Monochrome colour tone (sepia, blue, purple, green). */
    public void setTone(byte tone) {
        this.tone = tone;
    }

    public byte getMonoColorTone() {
        return tone;
    }

    /** Part colour hue step. */
    public void setLevel(byte level) {
        this.partColorLevel = level;
    }

    // ---- tone control ----

    public short getShadowLevel() {
        return shadowLevel;
    }

    public void setShadowLevel(short level) {
        shadowLevel = level;
    }

    public short getMiddleLevel() {
        return middleLevel;
    }

    public void setMiddleLevel(short level) {
        middleLevel = level;
    }

    public short getHighLightLevel() {
        return highLightLevel;
    }

    public void setHighLightLevel(short level) {
        highLightLevel = level;
    }

    // The preview passes these three in this order to the tone wrapper, whose order is the save's
    // (keyToneControlHigh, keyToneControlDark, keyToneControlMiddle): highlight, shadow, middle.
    public short getToneControlShadows() {
        return highLightLevel;
    }

    public short getToneControlMidDark() {
        return shadowLevel;
    }

    public short getToneControlHighlight() {
        return middleLevel;
    }

    public short getToneControlDark() {
        return shadowLevel;
    }

    public short getToneControlMiddle() {
        return middleLevel;
    }

    public short getToneControlHigh() {
        return highLightLevel;
    }

    /** Saturation (the saturation screen's value). */
    public int getToneValue() {
        return saturation;
    }

    public void setToneValue(int value) {
        saturation = value;
    }

    /** Shading: the vignetting screen's value. */
    public int getShading() {
        return vignetting;
    }

    // ---- colour creator ----

    public void setColorHue(int hue) {
        colorHue = hue;
    }

    public void setColorLevel(int level) {
        colorLevel = level;
    }

    /** Hue step of the colour creator dial. */
    public int getStepIndex() {
        return colorHue;
    }

    /** Vividness level of the colour creator dial. */
    public int getLevel() {
        return colorLevel;
    }

    public int getColorCreatorColor() {
        return colorHue;
    }

    public int getColorCreatorVivid() {
        return colorLevel;
    }

    public int getColorCreatorToning() {
        return colorHue;
    }

    public int getColorCreatorSoftFocus() {
        return colorLevel;
    }

    // ---- other adjustments ----

    public int getExposureCompensation() {
        return exposureCompensation;
    }

    public void setExposureCompensation(int value) {
        exposureCompensation = value;
    }

    public int getContrast() {
        return contrast;
    }

    public void setContrast(int value) {
        contrast = value;
    }

    public int getColorTemperature() {
        return colorTemperature;
    }

    public void setColorTemperature(int value) {
        colorTemperature = value;
    }

    public int getColorTweak() {
        return colorTweak;
    }

    public void setColorTweak(int value) {
        colorTweak = value;
    }

    // The preview passes these two to the brightness/contrast wrapper and the next two to the
    // white balance wrapper, as the save does with exposure/contrast and temperature/tweak.
    /** Brightness (the exposure compensation slider). */
    public int getWbRedAmberBalance() {
        return exposureCompensation;
    }

    /** Contrast (the contrast slider). */
    public int getWbGreenMagentaBalance() {
        return contrast;
    }

    /** White balance amber-blue shift (the colour temperature slider). */
    public int getColorTone() {
        return colorTemperature;
    }

    /** White balance green-magenta shift (the tint slider). */
    public int getShutterSpeed() {
        return colorTweak;
    }

    public int getSaturation() {
        return saturation;
    }

    public void setSaturation(int value) {
        saturation = value;
    }

    public int getDehaze() {
        return dehaze;
    }

    public void setDehaze(int value) {
        dehaze = value;
    }

    public int getClarity() {
        return clarity;
    }

    public void setClarity(int value) {
        clarity = value;
    }

    public int getVignetting() {
        return vignetting;
    }

    public void setVignetting(int value) {
        vignetting = value;
    }

    // ---- flags ----

    public void setEdited(int id, boolean edited) {
        editedFlags.put(id, edited);
    }

    public boolean isEdited(int id) {
        return Boolean.TRUE.equals(editedFlags.get(id));
    }

    /** True when any tool has recorded an edit (the saturation and sign tabs mark it as an enabled item, tone as an active tool). */
    public boolean hasEditHistory() {
        return editedFlags.containsValue(Boolean.TRUE) || itemFlags.containsValue(Boolean.TRUE) || toolFlags.containsValue(Boolean.TRUE) || !signViews.isEmpty();
    }

    /** True when the operation (a menu string id) has been applied. */
    public boolean isOperationApplied(int id) {
        return isEdited(id);
    }

    public void setItemEnabled(int id, boolean enabled) {
        itemFlags.put(id, enabled);
    }

    public void setItemFlag(int id, boolean enabled) {
        setItemEnabled(id, enabled);
    }

    public boolean isItemEnabled(int id) {
        return Boolean.TRUE.equals(itemFlags.get(id));
    }

    public boolean hasEnabledItems() {
        return itemFlags.containsValue(Boolean.TRUE);
    }

    public void setToolActive(int id, boolean active) {
        toolFlags.put(id, active);
    }

    public boolean isToolActive(int id) {
        return Boolean.TRUE.equals(toolFlags.get(id));
    }

    public void setOption(int id, boolean value) {
        options.put(id, value);
    }

    // ---- signs ----

    public List<SignActionImageView> getSignViews() {
        return signViews;
    }

    public List<SignActionImageView> getItems() {
        return signViews;
    }

    public void attach(SignActionImageView view) {
        if (!signViews.contains(view)) {
            signViews.add(view);
        }
    }

    public void detach(SignActionImageView view) {
        signViews.remove(view);
    }

    public int getSignCount() {
        return signViews.size();
    }

    public int count() {
        return signViews.size();
    }

    /** Removes every placed sign. */
    public void clearSigns() {
        signViews.clear();
    }

    // ---- preview cache ----

    public String getPreviewFileName() {
        return previewFileName;
    }

    public void setPreviewCacheName(String name) {
        previewFileName = name == null ? "" : name;
    }

    public void setPreviewInitImageName(String name) {
        previewInitImageName = name;
    }

    public void setPreviewInitImageSaved(boolean saved) {
        previewInitImageSaved = saved;
    }

    // ---- service ----

    public void setServiceMessenger(Messenger messenger) {
        serviceMessenger = messenger;
    }

    public void setReplyMessenger(Messenger messenger) {
        replyMessenger = messenger;
    }

    /** The current values in the keys ArtFilterService reads. */
    private Bundle toBundle(Activity activity, int orientation) {
        Bundle b = new Bundle();
        b.putString("keyArtFilterTargetPath", EditUtilities.getPath(activity.getApplicationContext(), imageUri));
        b.putInt("Orientation", orientation);
        b.putInt("keyArtFilterNumber", artFilter);
        b.putInt("keyArtFilterArtEffectNumber", artEffect);
        b.putByte("keyArtFilterPartColorHue", partColorLevel);
        b.putByte("keyArtFilterRoughMonochromeFilterEffect", shade);
        b.putByte("keyArtFilterRoughMonochromeColorTone", tone);
        b.putShort("keyToneControlHigh", highLightLevel);
        b.putShort("keyToneControlDark", shadowLevel);
        b.putShort("keyToneControlMiddle", middleLevel);
        b.putInt("keyColorCreatorColor", colorHue);
        b.putInt("keyColorCreatorVivid", colorLevel);
        b.putInt("keyExposureCompensation", exposureCompensation);
        b.putInt("keyContrast", contrast);
        b.putInt("keyColorTemperature", colorTemperature);
        b.putInt("keyColorTweak", colorTweak);
        b.putInt("keySaturation", saturation);
        b.putInt("keyDehaze", dehaze);
        b.putInt("keyClarity", clarity);
        b.putInt("keyAdjustVignetting", vignetting);
        return b;
    }

    private void send(int what, Bundle data) {
        if (serviceMessenger == null) {
            AppLogger.error(TAG, "service not bound, message " + what + " dropped");
            return;
        }
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        msg.replyTo = replyMessenger;
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            AppLogger.errorWithCause(TAG, "send", e);
        }
    }

    /** Asks the service to decode the image at preview size and cache its pixels. */
    public static void requestAnalyze(Activity activity, Point previewSize, int orientation) {
        EditParams p = getInstance();
        Bundle b = p.toBundle(activity, orientation);
        b.putInt("resize_width", previewSize.x);
        b.putInt("resize_height", previewSize.y);
        p.send(MSG_ANALYZE, b);
    }

    /** Asks the service for a filtered preview of effectSize pixels. */
    public static void requestPreview(Activity activity, Point previewSize, Point effectSize, int orientation) {
        EditParams p = getInstance();
        Bundle b = p.toBundle(activity, orientation);
        b.putBoolean("keyArtFilterIsSave", false);
        b.putFloat("keyArtFilterThumbnailWidth", previewSize.x);
        b.putInt("resize_width", effectSize.x);
        b.putInt("resize_height", effectSize.y);
        p.send(MSG_ART_FILTER, b);
    }

    /** Asks the service to filter the full image and save it. */
    public static void requestSave(Activity activity, String saveSize, String savePath, boolean share, int orientation) {
        EditParams p = getInstance();
        Bundle b = p.toBundle(activity, orientation);
        b.putBoolean("keyArtFilterIsSave", true);
        b.putString("keyArtFilterSaveSize", saveSize);
        b.putString("keyArtFilterSavePath", savePath);
        b.putBoolean("keyArtFilterIsShare", share);
        p.send(MSG_ART_FILTER, b);
    }

    /** Drops the service's cached preview pixels. */
    public static void clearPreview(Activity activity) {
        EditParams p = getInstance();
        p.send(MSG_CLEAR_PREVIEW, new Bundle());
    }
}
