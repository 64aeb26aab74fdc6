/*
 * Hosts the filter selection screen: a large preview, a horizontal strip of filter thumbnails, and
 * popups for choosing an effect, tone, shade and level. It binds one ArtFilterService and three
 * thumbnail services through a single ServiceConnection. Replies come back through replyMessenger
 * to ActivityHandler, which either shows a rendered preview, starts a save, or fills a thumbnail
 * cell. Each pick writes codes into the shared EditParams session and sends a preview request. A
 * save asks the service for a full-size render, then composites sign overlays and an optional
 * frame off the main thread, writes a JPEG with copied EXIF, and may share it.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import app.filter.ArtFilterSender;
import app.filter.EditUtilities;
import app.textsign.popup.FilterPickerPopup;
import app.textsign.popup.FilterSelectPopup;
import app.textsign.popup.ScaledFilterPopup;
import app.textsign.popup.SquareFilterPopup;
import app.textsign.popup.StylePickerPopup;

import app.util.AnalyticsTracker;
import app.util.AppLogger;
import app.util.MediaStoreFile;
import app.util.StoreReviewManager;
import app.util.Utilities;

import com.caldaro.oishare.palette.jorudan.baseView.PartColorDial;
import com.caldaro.oishare.palette.jorudan.service.ArtFilterService;
import com.caldaro.oishare.palette.jorudan.service.ArtFilterThumbnailService;
import com.caldaro.oishare.trans.ImageCacheUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.garvefen.olypare.async.RunnableAsyncTask;

import helper.ActivityHelper;
import params.EditParams;
import com.caldaro.oishare.view.ToastHelper;

/**
 * ArtFilteringスタートアクティビティ。
 * 
 */
@SuppressLint("DefaultLocale")
public class SelectFilterActivity extends FilterPreviewBaseActivity implements View.OnClickListener,
        ScaledFilterPopup.FilterSelectListener, FilterPickerPopup.FilterPickerListener, PartColorDial.LevelListener {
    public static final String LOG_TAG = "SelectFilterActivity";
    /**
     * When true, onClick ignores thumbnail taps before doing any other check.
     */
    private boolean touchDown = false;

    /**
     * フィルタバインド用
     */
    private ServiceConnection serviceConnection;
    /** 各サービスからのメッセージ用 */
    private Messenger replyMessenger;
    /** 各ArtFilterServiceの Messenger */
    private Map serviceMessengers;

    /** 再表示時にプレビューを更新するためのフラグ */
    public static boolean toneEdited;
    /**
     * Along with toneEdited and the flags below, these are read in onResume. If any of the seven
     * is set, the preview is redrawn once and clearEditFlags resets them all.
     */
    public static boolean exposureEdited;
    public static boolean colorCreatorEdited;
    public static boolean colorTemperatureEdited;
    public static boolean saturationEdited;
    public static boolean dehazeEdited;
    public static boolean vignettingEdited;

    /** サービスからの応答を受けるHandler */
    private ActivityHandler messageHandler = null;
    /**
     * Kept so showSaveDialog can return early while a previous save prompt is still on screen,
     * rather than stacking a second one.
     */
    private AlertDialog saveDialog = null;
    /** 選択インデックス, 効果インデックス, トーンインデックス, シェーディングインデックス, スクロール位置 */
    private int selectedIndex, effectIndex, toneIndex, shadeIndex, scrollPosition;
    /**
     * Level picked on colorDial. It is zeroed, together with the dial, by resetEffectState
     * whenever a different filter is chosen.
     */
    private byte shadeDegree = 0;

    /** Effect Index Array */
    private int[] effectCodes;

    /**
     * saveInProgress stops saveNewImageFile from starting again until the EXIF copy succeeds, an
     * early check fails, or the error dialog is acknowledged. savePending stops requestSave from
     * repeating and lets shareSavedImage proceed. initialized makes the delayed savePreviewScale
     * run only on the first focus gain. shareRequested records whether the last written file was
     * for sharing.
     */
    private boolean saveInProgress, initialized, savePending, shareRequested;
    /**
     * While non-null, dispatchTouchEvent swallows every touch and requestSave does nothing. Only a
     * result for request code 500 clears it.
     */
    Intent pendingIntent = null;

    /**
     * Built in the constructor, registered in onCreate and unregistered in onDestroy. It relabels
     * thumbnails when the system locale changes.
     */
    BroadcastReceiver localeReceiver;
    private LinearLayout effectPanel;
    private ImageView effectIcon, toneIcon, shadeIcon;
    private FrameLayout panelContainer;
    private PartColorDial colorDial;
    /**
     * One filter popup and one effect popup per layout: phone portrait, phone landscape and
     * tablet. Each field is replaced with a fresh instance every time its popup is opened.
     */
    private PopupWindow portraitFilterPopup, portraitEffectPopup, landscapeFilterPopup, landscapeEffectPopup, tabletFilterPopup, tabletEffectPopup;
    /**
     * The click listeners set at most one of these to true. showFilterPopup reads them to decide
     * which popup to build, and onKeyUp reads them to decide which popup Back closes. onDismissed
     * and onDismiss clear them.
     */
    private boolean filterPanelOpen, effectPanelOpen;
    public boolean pickingImage = false;
    /**
     * Set by the background compose step when it catches OutOfMemoryError. onComposed reads it to
     * pick the error message and then clears it.
     */
    private boolean outOfMemory = false;
    /**
     * Set when the user leaves the app and cleared on the next window focus gain.
     */
    private boolean leftApp = false;

    /**
     * コンストラクタ。
     */
    public SelectFilterActivity() {
        // bindService用コネクションクラスをコンストラクタで生成
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // One connection object serves all four bindings, so the connected component's
                // class name decides whether this is the main filter service or one of the
                // thumbnail services.
                final Point previewSize;
                final String className = name.getClassName();
                AppLogger.verbose(LOG_TAG, "onServiceConnected/" + className);

                if (className.equals(ArtFilterService.class.getName())) {
                    previewSize = EditUtilities.getPreviewSize(SelectFilterActivity.this);

                    // 編集設定を作成する
                    if (editSession == null) {
                        editSession = EditParams.getInstance();
                    }

                    // The main service's messenger and the reply messenger go into the shared
                    // EditParams session, not into serviceMessengers. Every later preview and save
                    // request is routed through them. Image analysis is requested only after both
                    // are set.
                    final Messenger messenger = new Messenger(service);
                    editSession.setServiceMessenger(messenger);
                    editSession.setReplyMessenger(replyMessenger);

                    /* バインドした後に画像解析リクエスト */
                    EditParams.requestAnalyze(SelectFilterActivity.this, previewSize, prefs.getInt("Orientation", 0));
                } else {
                    // バインドしたサービスのメッセンジャーを所持しておく。
                    Messenger messenger = new Messenger(service);
                    // Thumbnail messengers are keyed by class name so getThumbnailMessenger can
                    // find the one for positions 1 to 3. A reconnect replaces the old entry.
                    serviceMessengers.put(className, messenger);

                    // Thumbnails are built only when the strip is empty and the third thumbnail
                    // service has arrived. Whichever service connects last triggers the build, so
                    // it does not depend on connection order.
                    if (thumbnailLayout.getChildCount() == 0) {
                        if (areAllServicesConnected()) {
                            createThumbnails(imageUri);
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                String className = name.getClassName();
                AppLogger.info(LOG_TAG, "onServiceDisconnected/" + className);
                // Dropping the entry makes areAllServicesConnected and allThumbnailServicesReady
                // false until the service reconnects, which blocks a new thumbnail build.
                serviceMessengers.remove(className);
            }
        };

        // On a locale change the thumbnail labels are rewritten from the string array, which
        // resolves to the new language. Cells and images are left untouched.
        localeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("android.intent.action.LOCALE_CHANGED")) {
                    refreshThumbnailLabels();
                }
            }
        };
    }

    /**
     * Only thumbnail messengers are stored in the map, so a size of 3 means all three thumbnail
     * services are bound.
     */
    private boolean areAllServicesConnected() {
        return serviceMessengers.size() == 3;
    }

    /**
     * Labels are replaced only when the strip holds at least as many cells as there are names.
     * Cell i gets name i, so the cell order must match the string array order used in
     * addThumbnailView.
     */
    private void refreshThumbnailLabels() {
        String[] filterNames = getResources().getStringArray(2130903040);
        if (thumbnailLayout != null && thumbnailLayout.getChildCount() >= filterNames.length) {
            for (int idx = 0; idx < thumbnailLayout.getChildCount(); idx++) {
                TextView tv = (TextView) thumbnailLayout.getChildAt(idx).findViewById(2131296666);
                tv.setText(filterNames[idx]);
            }
        }
    }

    /**
     * Builds a framed copy of the image from eight parts: four corners and four edges. The parts
     * are scaled relative to the longer side, so a 2304 by 1536 image gives scale 2304 / 4608 =
     * 0.5.
     */
    private Bitmap composeBorderFilter(Bitmap original) {
        float width = (float) original.getWidth();
        float height = (float) original.getHeight();
        float scale = Math.max(width, height) / 4608f;
        int w = (int) width;
        int h = (int) height;

        // The part ids depend on the image dimensions. Portrait is true only when height strictly
        // exceeds width, so a square image is treated as landscape.
        int[] customIds = ArtFilterService.getFramePartIds(w, h);
        boolean isPortrait = (width < height);

        Bitmap borderLeftTop = ArtFilterService.loadFramePart(this, customIds[0], scale, isPortrait);
        Bitmap borderTop = ArtFilterService.loadFramePart(this, customIds[1], scale, isPortrait);
        Bitmap borderRightTop = ArtFilterService.loadFramePart(this, customIds[2], scale, isPortrait);
        Bitmap borderRight = ArtFilterService.loadFramePart(this, customIds[3], scale, isPortrait);
        Bitmap borderRightBottom = ArtFilterService.loadFramePart(this, customIds[4], scale, isPortrait);
        Bitmap borderBottom = ArtFilterService.loadFramePart(this, customIds[5], scale, isPortrait);
        Bitmap borderLeftBottom = ArtFilterService.loadFramePart(this, customIds[6], scale, isPortrait);
        Bitmap borderLeft = ArtFilterService.loadFramePart(this, customIds[7], scale, isPortrait);

        // Each edge must fill the gap between its two corners. For example, width 1000 with
        // corners 120 and 130 wide gives a top strip 1000 - 120 - 130 = 750 pixels long.
        int topRepeat = w - borderLeftTop.getWidth() - borderRightTop.getWidth();
        int bottomRepeat = w - borderLeftBottom.getWidth() - borderRightBottom.getWidth();
        int leftRepeat = h - borderLeftTop.getHeight() - borderLeftBottom.getHeight();
        int rightRepeat = h - borderRightTop.getHeight() - borderRightBottom.getHeight();

        // Top and bottom edges are stretched only in width, and left and right edges only in
        // height, so each edge keeps its thickness.
        Bitmap repeatedTop = ArtFilterService.stretchFramePart(borderTop, topRepeat, borderTop.getHeight());
        Bitmap repeatedBottom = ArtFilterService.stretchFramePart(borderBottom, bottomRepeat, borderBottom.getHeight());
        Bitmap repeatedLeft = ArtFilterService.stretchFramePart(borderLeft, borderLeft.getWidth(), leftRepeat);
        Bitmap repeatedRight = ArtFilterService.stretchFramePart(borderRight, borderRight.getWidth(), rightRepeat);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        // Drawing goes onto a mutable ARGB_8888 copy because the input may not be mutable.
        Bitmap output = original.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(output);

        // Right-hand and bottom pieces are placed by subtracting their own size from the full
        // width or height, so each piece sits flush with its edge. Edges start right after the
        // adjacent corner.
        canvas.drawBitmap(borderLeftTop, 0f, 0f, paint);
        canvas.drawBitmap(repeatedTop, borderLeftTop.getWidth(), 0f, paint);
        canvas.drawBitmap(borderRightTop, width - borderRightTop.getWidth(), 0f, paint);
        canvas.drawBitmap(repeatedLeft, 0f, borderLeftTop.getHeight(), paint);
        canvas.drawBitmap(repeatedRight, width - repeatedRight.getWidth(), borderRightTop.getHeight(), paint);
        canvas.drawBitmap(borderLeftBottom, 0f, height - borderLeftBottom.getHeight(), paint);
        canvas.drawBitmap(repeatedBottom, borderLeftBottom.getWidth(), height - repeatedBottom.getHeight(), paint);
        canvas.drawBitmap(borderRightBottom, width - borderRightBottom.getWidth(), height - borderRightBottom.getHeight(), paint);

        // The input bitmap is recycled here, so the caller must use only the returned bitmap
        // afterwards.
        original.recycle();

        return output;
    }

    /**
     * Inflates one thumbnail cell for filter position idx and appends it to the strip. Nothing is
     * added when the code at idx is below -1 or the strip already has more than 32 cells. The
     * cell's tag holds idx, which onClick reads to know which filter was tapped.
     */
    private void addThumbnailView(int idx) {
        if (effectCodes[idx] < -1 || thumbnailLayout.getChildCount() > 32) {
            return;
        }

        RelativeLayout cell = (RelativeLayout) getLayoutInflater().inflate(2131493034, null);
        EditImageView imageView = (EditImageView) cell.findViewById(2131297885);

        imageView.setFileName("" + idx);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        TextView label = (TextView) cell.findViewById(2131296666);

        String[] filterNames = getResources().getStringArray(2130903040);
        label.setText(filterNames[idx]);

        // Sizes come from the measured thumbnail width stored in prefs. Text size is that width
        // divided by 10 on tablets and by 9.5 elsewhere. For example, 190 px on a phone gives a 20
        // px label.
        float thumbnailSize = prefs.getFloat("thumbnailWidth", 0);
        float textSize = thumbnailSize / (EditUtilities.isTablet(this) ? 10f : 9.5f);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        cell.setOnClickListener(this);
        cell.setTag(2131822304, idx);

        thumbnailLayout.addView(cell);

        // Padding is one eighth of the thumbnail size. For 160 px: padding 20, side margins 160 ×
        // 0.2 − 20 = 12, image 120 by 120, selection frame 160 by 160. The cell is 160 tall plus
        // two label lines plus the padding.
        float expressionPadding = 1 / 8f * thumbnailSize;
        LinearLayout.LayoutParams cellLp = (LinearLayout.LayoutParams) cell.getLayoutParams();

        cellLp.setMargins((int) (thumbnailSize * 0.2 - expressionPadding), 0, (int) (thumbnailSize * 0.2 - expressionPadding), 0);
        cellLp.width = (int) (thumbnailSize);
        cellLp.height = (int) (thumbnailSize + textSize * 2 + expressionPadding);
        cell.setLayoutParams(cellLp);

        RelativeLayout.LayoutParams labelLp = (RelativeLayout.LayoutParams) label.getLayoutParams();
        labelLp.height = (int) (textSize * 2 + expressionPadding);
        label.setLayoutParams(labelLp);

        FrameLayout.LayoutParams imageLp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        imageLp.width = (int) (thumbnailSize - 2 * expressionPadding);
        imageLp.height = (int) (thumbnailSize - 2 * expressionPadding);
        imageLp.gravity = Gravity.CENTER;
        imageView.setLayoutParams(imageLp);

        FrameLayout frame = (FrameLayout) cell.findViewById(2131296677);
        FrameLayout.LayoutParams frameLp = (FrameLayout.LayoutParams) frame.getLayoutParams();
        frameLp.width = (int) thumbnailSize;
        frameLp.height = (int) thumbnailSize;
        frame.setLayoutParams(frameLp);

        if (AppLogger.isDebug()) {
            AppLogger.debug(LOG_TAG, "thumbnailWidth:" + thumbnailSize);
            AppLogger.debug(LOG_TAG, "fontSize:" + textSize);
        }

        // Only cell 0 starts with its selection frame visible, matching the selectedIndex of 0 set
        // before thumbnails are created.
        if (idx == 0) {
            frame.setVisibility(View.VISIBLE);
        } else {
            frame.setVisibility(View.INVISIBLE);
        }

        if (AppLogger.isDebug())
            AppLogger.debug(LOG_TAG, "thumbnail add");
    }

    /**
     * Switches the action bar icon and five menu item icons between two sets. It is called with
     * true when a filter or effect popup opens and with false when one closes. It needs menu to be
     * inflated.
     */
    private void setToolbarIcons(boolean enable) {
        if (enable) {
            actionBar.setIcon(2131230995);
            menu.findItem(2131296540).setIcon(2131230999);
            menu.findItem(2131296538).setIcon(2131231002);
            menu.findItem(2131296537).setIcon(2131231005);
            menu.findItem(2131296539).setIcon(2131231008);
            menu.findItem(2131296541).setIcon(2131231010);
        } else {
            actionBar.setIcon(2131233043);
            menu.findItem(2131296540).setIcon(2131233047);
            menu.findItem(2131296538).setIcon(2131233045);
            menu.findItem(2131296537).setIcon(2131231004);
            menu.findItem(2131296539).setIcon(2131233046);
            menu.findItem(2131296541).setIcon(2131233050);
        }
    }

    /**
     * Stores the effect index, then looks up its code in artEffectCodes, writes it to the session
     * and requests a new preview.
     */
    private void applyEffect(int index) {
        AppLogger.info(LOG_TAG, "effectIndex=" + index);
        effectIndex = index;

        if (editSession == null) {
            editSession = EditParams.getInstance();
        }
        int effectCode = ExifTagTable.artEffectCodes[index];

        // When the current art filter code is 2305, effect code 15663106 is replaced with 15663107
        // before it is stored. Every other combination passes through unchanged.
        if (editSession.getArtFilter() == 2305) {
            if (15663106 == effectCode) {
                effectCode = 15663107;
            }
        }

        editSession.setArtEffect(effectCode);
        applyFilterParams();
    }

    /**
     * プレビュー表示をリセットする。
     */
    private void resetPreviewView() {
        if (previewView != null) {
            previewView.reset();
        }
    }

    /**
     * サムネイル一覧を先頭までスクロールする。
     */
    private void scrollThumbnailsToStart() {
        // Clears the stored preview in EditParams, then scrolls the strip's parent to the start.
        // The scroll is posted to the view rather than run at once, so it happens after the
        // current call returns. Both vertical and horizontal containers are handled.
        EditParams.clearPreview(this);
        ViewParent parent = thumbnailLayout.getParent();

        if (parent != null) {
            if (parent instanceof ScrollView) {
                ((ScrollView) parent).post(new Runnable() {
                    @Override
                    public void run() {
                        ((ScrollView) parent).scrollTo(0, 0);
                    }
                });
            } else if (parent instanceof HorizontalScrollView) {
                ((HorizontalScrollView) parent).post(new Runnable() {
                    @Override
                    public void run() {
                        ((HorizontalScrollView) parent).scrollTo(0, 0);
                    }
                });
            }
        }
    }

    /**
     * Decodes the service's full-size render from app private storage into a row-major ARGB array
     * of width × height ints. A 4000 × 3000 render gives 12,000,000 entries. It returns null when
     * the file does not exist.
     */
    private int[] loadPreviewPixels(String previewPath) {
        FileInputStream filesrc = null;
        int[] dstInput = null;
        try {
            filesrc = new FileInputStream(getFileStreamPath(previewPath));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeStream(filesrc, null, options);
            // The decoded size is committed to prefs before returning, because saveFilteredImage
            // reads original_width and original_height right after this call to size its canvas.
            prefs.edit().putInt("original_width", bitmap.getWidth()).putInt("original_height", bitmap.getHeight()).commit();
            dstInput = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(dstInput, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (FileNotFoundException e) {
            AppLogger.error(LOG_TAG, "extractPixelsFromPreview", e);
        } finally {
            if (filesrc != null) {
                try {
                    filesrc.close();
                } catch (IOException e) {
                    AppLogger.error(LOG_TAG, "extractPixelsFromPreview", e);
                }
            }
        }
        return dstInput;
    }

    /**
     * Maps thumbnail positions 1, 2 and 3 to the messengers of the three thumbnail services. Any
     * other position, or a service not yet connected, yields null.
     */
    private Messenger getThumbnailMessenger(int position) {
        switch (position) {
            case 1:
                return (Messenger) serviceMessengers.get(ArtFilterThumbnailService.ArtFilterThumbnailService1.class.getName());
            case 2:
                return (Messenger) serviceMessengers.get(ArtFilterThumbnailService.ArtFilterThumbnailService2.class.getName());
            case 3:
                return (Messenger) serviceMessengers.get(ArtFilterThumbnailService.ArtFilterThumbnailService3.class.getName());
            default:
                return null;
        }
    }

    /**
     * Converts the selected shade index into the code the session stores, narrowed to a byte.
     */
    private byte getShadeCode() {
        return (byte) ExifTagTable.shadeCodes[shadeIndex];
    }

    /**
     * Icon for shade indices 0 to 4. Any other index returns 0.
     */
    private int getShadeIconRes(int shadeIndex) {
        switch (shadeIndex) {
            case 0:
                return (2131230837);
            case 1:
                return (2131230839);
            case 2:
                return (2131230841);
            case 3:
                return (2131230843);
            case 4:
                return (2131230845);
            default:
                return 0;
        }
    }

    private byte getToneCode() {
        return (byte) ExifTagTable.toneCodes[toneIndex];
    }

    private int getToneIconRes(int toneIndex) {
        switch (toneIndex) {
            case 0:
                return (2131230827);
            case 1:
                return (2131230829);
            case 2:
                return (2131230831);
            case 3:
                return (2131230833);
            case 4:
                return (2131230835);
            default:
                return 0;
        }
    }

    /**
     * Checks each of the three thumbnail services by class name, unlike areAllServicesConnected,
     * which only counts entries.
     */
    private boolean allThumbnailServicesReady() {
        for (int i = 1; i < 4; i++) {
            if (getThumbnailMessenger(i) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies a tapped thumbnail. Position 0 marks the session as not edited and hides the effect
     * panel, effect icon and color dial. Positions 7, 8 and 18 show the effect panel. Positions 26
     * to 28 show the color dial. Any other position shows only the effect icon. The toolbar is
     * enabled for every position except 0.
     */
    private void onThumbnailSelected(int position) {
        if (position == 0) {
            editSession.setEdited(2131822278, false);
            effectPanel.setVisibility(View.GONE);
            effectIcon.setVisibility(View.GONE);
            colorDial.setVisibility(View.GONE);
            updateToolbar(false);
        } else if (position == 18 || position == 7 || position == 8) {
            editSession.setEdited(2131822278, true);
            effectPanel.setVisibility(View.VISIBLE);
            effectIcon.setVisibility(View.VISIBLE);
            colorDial.setVisibility(View.GONE);
            updateToolbar(true);
        } else {
            editSession.setEdited(2131822278, true);
            effectPanel.setVisibility(View.GONE);
            effectIcon.setVisibility(View.VISIBLE);
            if (position >= 26 && position < 29) {
                colorDial.setVisibility(View.VISIBLE);
            } else {
                colorDial.setVisibility(View.GONE);
            }
            updateToolbar(true);
        }

        // The preview is re-rendered only when the selection changes or when leaving edit mode, so
        // tapping the current thumbnail again costs nothing. A change resets effect, tone, shade
        // and level, moves the frame from the old cell to the new one, then requests the preview.
        if (position != selectedIndex || editMode) {
            showProgress(2131822287);
            resetEffectState(position);
            previewView.disableRotateMode();
            if (editMode) {
                editMode = false;
                scrollPosition = 0;
                // Leaving edit mode also hides the frame initToolPanel put on cell 0 and forgets
                // the saved scroll offset.
                FrameLayout frame = (FrameLayout) thumbnailLayout.getChildAt(0).findViewById(2131296677);
                frame.setVisibility(View.INVISIBLE);
            }
            ((FrameLayout) thumbnailLayout.getChildAt(selectedIndex).findViewById(2131296677)).setVisibility(View.INVISIBLE);
            ((FrameLayout) thumbnailLayout.getChildAt(position).findViewById(2131296677)).setVisibility(View.VISIBLE);
            selectedIndex = position;

            previewEffect(position);
        } else if (AppLogger.isDebug()) {
            AppLogger.debug(LOG_TAG, "last clicked");
        }
    }

    /**
     * Tablets always use the tablet popups. Phones choose the portrait or landscape pair from the
     * current configuration.
     */
    private void showFilterPopup() {
        if (EditUtilities.isTablet(this)) {
            showTabletPopup();
        } else {
            int orientation = getResources().getConfiguration().orientation;
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    showPortraitPopup();
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    showLandscapePopup();
                default:
                    break;
            }
        }
    }

    /**
     * Closes the portrait counterpart if it is showing, then builds a new landscape popup anchored
     * at the bottom right. The popup is seeded with the current tone and shade, or the current
     * filter and effect indices, so it opens on the present choice.
     */
    private void showLandscapePopup() {
        if (filterPanelOpen) {
            if (portraitFilterPopup != null && portraitFilterPopup.isShowing()) {
                portraitFilterPopup.dismiss();
            }
            if (landscapeFilterPopup != null) {
                landscapeFilterPopup = null;
                System.gc();
            }

            landscapeFilterPopup = new StylePickerPopup(this, toneIndex, shadeIndex, this);
            landscapeFilterPopup.showAtLocation(findViewById(2131296621), Gravity.RIGHT | Gravity.BOTTOM, 0, 0);
            setToolbarIcons(true);
        } else if (effectPanelOpen) {
            if (portraitEffectPopup != null && portraitEffectPopup.isShowing()) {
                portraitEffectPopup.dismiss();
            }
            if (landscapeEffectPopup != null) {
                landscapeEffectPopup = null;
                System.gc();
            }

            landscapeEffectPopup = new FilterSelectPopup(this, selectedIndex, effectIndex, this);
            landscapeEffectPopup.showAtLocation(findViewById(2131296621), Gravity.RIGHT | Gravity.BOTTOM, 0, 0);
            setToolbarIcons(true);
        }
    }

    /**
     * Mirrors the landscape path: the landscape counterpart is closed if showing, and a new popup
     * is built and anchored at the bottom centre.
     */
    private void showPortraitPopup() {
        if (filterPanelOpen) {
            if (landscapeFilterPopup != null && landscapeFilterPopup.isShowing()) {
                landscapeFilterPopup.dismiss();
            }
            if (portraitFilterPopup != null) {
                portraitFilterPopup = null;
                System.gc();
            }

            portraitFilterPopup = new FilterPickerPopup(this, toneIndex, shadeIndex, this);
            portraitFilterPopup.showAtLocation(findViewById(2131296621), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
            setToolbarIcons(true);
        } else if (effectPanelOpen) {
            if (landscapeEffectPopup != null && landscapeEffectPopup.isShowing()) {
                landscapeEffectPopup.dismiss();
            }
            if (portraitEffectPopup != null) {
                portraitEffectPopup = null;
                System.gc();
            }

            portraitEffectPopup = new ScaledFilterPopup(this, selectedIndex, effectIndex, this);
            portraitEffectPopup.showAtLocation(findViewById(2131296621), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
            setToolbarIcons(true);
        }
    }

    /**
     * Unlike the phone paths, this returns early when the tablet popup of the requested kind is
     * already showing, so a second tap does not create another one.
     */
    private void showTabletPopup() {
        if (filterPanelOpen) {
            if (tabletFilterPopup != null && tabletFilterPopup.isShowing()) {
                return;
            }
            if (tabletFilterPopup != null) {
                tabletFilterPopup = null;
                System.gc();
            }

            tabletFilterPopup = new ScaledFilterPopup(this, toneIndex, shadeIndex, this);
            tabletFilterPopup.showAtLocation(findViewById(2131296621), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
            setToolbarIcons(true);
        } else if (effectPanelOpen) {
            if (tabletEffectPopup != null && tabletEffectPopup.isShowing()) {
                return;
            }
            if (tabletEffectPopup != null) {
                tabletEffectPopup = null;
                System.gc();
            }

            tabletEffectPopup = new SquareFilterPopup(this, selectedIndex, effectIndex, this);
            tabletEffectPopup.showAtLocation(findViewById(2131296621), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
            setToolbarIcons(true);
        }
    }

    /**
     * Places the tool panel at the bottom left only when the stored preference is exactly "0". A
     * missing preference (default "") or any other value puts it at the bottom right. Called from
     * onResume, so a settings change takes effect on return.
     */
    private void updatePanelGravity() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panelContainer.getLayoutParams();

        String pref = PreferenceManager.getDefaultSharedPreferences(this).getString("setting.panel.location", "");
        if ("0".equals(pref)) {
            params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        } else {
            params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        }
        panelContainer.setLayoutParams(params);
    }

    /**
     * Called when the service reports a finished preview render. It records the cache file name in
     * the session and lets applyFilters redraw from it.
     */
    private void showPreview(String cacheFileName) {
        if (AppLogger.isDebug())
            AppLogger.debug(LOG_TAG, "preview set");
        editSession.setPreviewCacheName(cacheFileName);
        applyFilters();
    }

    @Override
    protected int getContentLayoutId() {
        return 2131492909;
    }

    /**
     * Shade chosen in a popup. Index, icon and session shade code are updated, then a preview is
     * requested. The progress shown here stays up until ActivityHandler receives the preview
     * reply.
     */
    @Override
    public void onBottomItemSelected(int position) {
        shadeIndex = position;
        showProgress(2131822287);
        shadeIcon.setImageResource(getShadeIconRes(position));
        if (editSession == null) {
            editSession = EditParams.getInstance();
        }
        editSession.setShade(getShadeCode());
        applyFilterParams();
    }

    /**
     * 選択されたフィルタでプレビューを更新する。
     * 
     * @param filter 選択されたインデックス
     */
    public void previewEffect(int filter) {
        // Does nothing before an image is loaded or for a negative index. Otherwise the index is
        // mapped through artFilterCodes into the session.
        if (imageUri != null && filter >= 0) {
            if (AppLogger.isDebug())
                AppLogger.debug(LOG_TAG, "filtering preview");
            editSession.setArtFilter(ExifTagTable.artFilterCodes[filter]);
            applyFilterParams();
        }
    }

    /**
     * Restores the panel when returning to this tool. In edit mode the tools are hidden, the frame
     * moves to cell 0, and the strip's scroll offset is saved before scrolling to the start.
     * Otherwise the saved offset is restored, the frame goes back to the selected cell, and the
     * preview is redrawn.
     */
    @Override
    protected void initToolPanel() {
        HorizontalScrollView horizontalView = (HorizontalScrollView) findViewById(2131297888);
        FrameLayout toolspace = (FrameLayout) findViewById(2131297464);
        // The saved scrollPosition is what the non-edit branches scroll back to. It is reset to 0
        // when edit mode ends through onThumbnailSelected or resetTool.
        if (editMode) {
            effectPanel.setVisibility(View.GONE);
            effectIcon.setVisibility(View.GONE);
            colorDial.setVisibility(View.GONE);
            toolspace.setVisibility(View.INVISIBLE);

            FrameLayout frame = (FrameLayout) thumbnailLayout.getChildAt(selectedIndex).findViewById(2131296677);
            frame.setVisibility(View.INVISIBLE);
            frame = (FrameLayout) thumbnailLayout.getChildAt(0).findViewById(2131296677);
            frame.setVisibility(View.VISIBLE);
            frameContainer.setVisibility(View.INVISIBLE);
            scrollPosition = horizontalView.getScrollX();
            horizontalView.scrollTo(0, 0);
            enterEditLayout();
        } else if (selectedIndex == 0) {
            effectPanel.setVisibility(View.GONE);
            effectIcon.setVisibility(View.GONE);
            colorDial.setVisibility(View.GONE);

            horizontalView.scrollTo(scrollPosition, 0);
            FrameLayout frame = (FrameLayout) thumbnailLayout.getChildAt(0).findViewById(2131296677);
            frame.setVisibility(View.INVISIBLE);
            frame = (FrameLayout) thumbnailLayout.getChildAt(selectedIndex).findViewById(2131296677);
            frame.setVisibility(View.VISIBLE);
            frameContainer.setVisibility(View.VISIBLE);

            toolspace.setVisibility(View.VISIBLE);
            applyFilters();
        } else if (selectedIndex == 7 || selectedIndex == 8) {
            effectPanel.setVisibility(View.VISIBLE);
            effectIcon.setVisibility(View.VISIBLE);
            colorDial.setVisibility(View.GONE);
            updateToolbar(true);

            horizontalView.scrollTo(scrollPosition, 0);
            FrameLayout frame = (FrameLayout) thumbnailLayout.getChildAt(0).findViewById(2131296677);
            frame.setVisibility(View.INVISIBLE);
            frame = (FrameLayout) thumbnailLayout.getChildAt(selectedIndex).findViewById(2131296677);
            frame.setVisibility(View.VISIBLE);
            frameContainer.setVisibility(View.VISIBLE);
            toolspace.setVisibility(View.VISIBLE);
            applyFilters();
        } else {
            effectPanel.setVisibility(View.GONE);
            effectIcon.setVisibility(View.VISIBLE);
            if (selectedIndex >= 26 && selectedIndex < 29) {
                colorDial.setVisibility(View.VISIBLE);
            } else {
                colorDial.setVisibility(View.GONE);
            }

            horizontalView.scrollTo(scrollPosition, 0);
            FrameLayout frame = (FrameLayout) thumbnailLayout.getChildAt(0).findViewById(2131296677);
            frame.setVisibility(View.INVISIBLE);
            frame = (FrameLayout) thumbnailLayout.getChildAt(selectedIndex).findViewById(2131296677);
            frame.setVisibility(View.VISIBLE);
            frameContainer.setVisibility(View.VISIBLE);
            toolspace.setVisibility(View.VISIBLE);
            applyFilters();
        }
    }

    @Override
    protected void showTool(FilterTool toolid) {
    }

    /**
     * Color dial level changed. The byte is kept in shadeDegree and in the session, and a preview
     * is requested.
     */
    @Override
    public void onLevelSelected(byte level) {
        shadeDegree = level;
        showProgress(2131822287);
        if (editSession == null) {
            editSession = EditParams.getInstance();
        }
        editSession.setLevel(level);
        applyFilterParams();
    }

    /**
     * Returns to the unfiltered state by selecting thumbnail 0. That call resets effect settings
     * and re-renders only if another filter was selected or edit mode was on. The strip's parent
     * is then scrolled back to the start.
     */
    @Override
    protected void resetTool() {
        editSession.setEdited(2131822278, false);
        onThumbnailSelected(0);
        ViewParent parent = thumbnailLayout.getParent();

        if (parent instanceof HorizontalScrollView) {
            ((HorizontalScrollView) parent).scrollTo(0, 0);
        } else {
            ((ScrollView) parent).scrollTo(0, 0);
        }

        if (editMode) {
            editMode = false;
            scrollPosition = 0;
        }
    }

    /**
     * The menu key is consumed on both press and release but opens the action bar menu only on
     * release, so one press opens it once.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                ActivityHelper.openMenu(ActivityHelper.getActionBar(this));
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Touches are dropped while an external activity is pending or the progress dialog is visible.
     * This stops new picks while a render or save is running.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (pendingIntent != null) {
            return true;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Filter panel popup closed. The panel row hidden by the click listener is shown again,
     * toolbar icons revert, and parent touches are unlocked.
     */
    @Override
    public void onDismissed() {
        filterPanelOpen = false;
        setToolbarIcons(false);
        setParentTouchLocked(false);
        LinearLayout parent = (LinearLayout) effectPanel.getParent();
        parent.setVisibility(View.VISIBLE);
    }

    /**
     * Same cleanup as onDismissed, but for the effect popup.
     */
    @Override
    public void onDismiss() {
        effectPanelOpen = false;
        setToolbarIcons(false);
        setParentTouchLocked(false);
        LinearLayout parent = (LinearLayout) effectPanel.getParent();
        parent.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for confirmation before saving. The dialog cannot be cancelled by Back or an outside
     * touch. Save starts saveNewImageFile with the given share choice. Cancel clears savePending
     * so requestSave can run again.
     */
    public void showSaveDialog(boolean shouldShare) {
        if (AppLogger.isDebug())
            AppLogger.debug(LOG_TAG, "Saving...");
        if (saveDialog != null && saveDialog.isShowing()) {
            return;
        }
        Resources res = getResources();
        String msg = res.getString(2131820840);
        String btnSave = res.getString(2131822376);
        String btnCancel = res.getString(android.R.string.cancel);

        // The dark dialog theme is set here, and applyDialogStyle restyles the dialog after it is
        // shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(null);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(btnSave, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (AppLogger.isDebug())
                    AppLogger.debug(LOG_TAG, "Save file start");
                saveNewImageFile(shouldShare);
            }
        });
        builder.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (AppLogger.isDebug())
                    AppLogger.debug(LOG_TAG, "Save file stop");
                savePending = false;
            }
        });
        saveDialog = builder.create();
        saveDialog.show();

        Utilities.applyDialogStyle(saveDialog);
    }

    /**
     * Effect chosen in a popup. The popup supplies the icon resource to show, and applyEffect maps
     * the position to a code.
     */
    @Override
    public void onItemSelected(int position, int id) {
        showProgress(2131822287);
        applyEffect(position);
        effectIcon.setImageResource(id);
    }

    /**
     * Tone chosen in a popup. Handled like onBottomItemSelected, but for tone.
     */
    @Override
    public void onTopItemSelected(int position) {
        toneIndex = position;
        showProgress(2131822287);
        toneIcon.setImageResource(getToneIconRes(position));
        if (editSession == null) {
            editSession = EditParams.getInstance();
        }
        editSession.setTone(getToneCode());
        applyFilterParams();
    }

    /**
     * Builds thumbnails only when the strip is empty and all three thumbnail services are present.
     * Together with the check in onServiceConnected, this covers both orders: services connecting
     * before or after focus or an image pick.
     */
    public void loadThumbnails() {
        setRefreshing(false);
        if (thumbnailLayout.getChildCount() == 0) {
            if (allThumbnailServicesReady()) {
                createThumbnails(imageUri);
            }
        }
    }

    /**
     * Handles the result of picking a new image or returning from another activity. savePending
     * and pickingImage are cleared for every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        savePending = false;
        pickingImage = false;

        // Every successful result except request code 400 resets the preview view, even when no
        // image comes back.
        if (resultCode == RESULT_OK && requestCode != 400) {
            resetPreviewView();
        }
        // A new image is loaded only for a successful result that carries a data URI.
        final boolean loadImage = (data != null && data.getData() != null && resultCode == RESULT_OK);

        if (loadImage) {
            scrollThumbnailsToStart();
            switch (requestCode) {
                // For code 100, picking the image already shown returns early and keeps the
                // current state. A different image falls through to the same handling as 200 and
                // 300.
                case 100:
                    if (imageUri != null && imageUri.equals(data.getData())) {
                        return;
                    }
                case 200:
                case 300:
                    // The new URI and its orientation extra are stored, and the strip is emptied
                    // with selection back at 0. The next loadThumbnails call rebuilds it. For code
                    // 200 that call happens just below.
                    imageUri = data.getData();

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("Orientation", data.getIntExtra("Orientation", 0));
                    editor.commit();

                    if (AppLogger.isDebug())
                        AppLogger.debug(LOG_TAG, "create thumbnails");
                    thumbnailLayout.removeAllViews();
                    selectedIndex = 0;

                    // The preview key combines the selected index and filter style. The cache name
                    // is the file path with every "/" and ":" removed, so "/storage/a/b.jpg"
                    // becomes "storageab.jpg". If the image cannot be set, a toast is shown and
                    // the activity finishes.
                    if (!previewView.setImage(loadPreviewBitmap(imageUri), selectedIndex + ":" + (int) getFilterStyle(),
                            EditUtilities.getPath(getApplicationContext(), imageUri).replace("/", "").replace(":", ""))) {
                        ToastHelper.makeText(getApplicationContext(), 2131822390, Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
            }
        } else if (resultCode == RESULT_CANCELED) {
            if (AppLogger.isDebug()) {
                AppLogger.debug(LOG_TAG, "cancel selecting picture");
            }
        }

        switch (requestCode) {
            case 100:
                break;
            case 200:
                if (loadImage) {
                    loadThumbnails();
                }
                break;
            // Clearing pendingIntent re-enables touches and requestSave.
            case 500:
                pendingIntent = null;
                break;
        }
    }

    /**
     * After the default back handling, any pending share flag from the last save is dropped.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (shareRequested) {
            shareRequested = false;
        }
    }

    /**
     * Thumbnail tap. It is ignored while touchDown is set or while the parent has touches locked
     * because a popup is open. In edit mode a tap cancels the edit instead of changing the filter.
     */
    @Override
    public void onClick(View v) {
        if (AppLogger.isDebug()) {
            AppLogger.debug(LOG_TAG, "SelectFilterActivity.onClick isTouchDown: " + touchDown);
        }

        if (touchDown) {
            return;
        }

        MainTabActivity parent = (MainTabActivity) getParent();
        if (parent.touchLocked) {
            return;
        }

        // The tag set in addThumbnailView gives the filter position of the tapped cell.
        if (editMode) {
            cancelEdit();
        } else {
            int selected = ((Integer) v.getTag(2131822304)).intValue();
            onThumbnailSelected(selected);
        }
    }

    /**
     * Sets up the screen. The step order matters: serviceMessengers, the handler and
     * replyMessenger must exist before the services are bound, because onServiceConnected writes
     * into the map and passes replyMessenger to the session.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppLogger.isDebug()) {
            AppLogger.debug(LOG_TAG, "SelectFilterActivity.onCreate");
        }

        setBottomOffset(getIntent().getIntExtra("IntentDataBarsHeight", 0));

        // Keys are service class names and values are their Messengers. Only the thumbnail
        // services are stored here.
        serviceMessengers = new HashMap();
        messageHandler = new ActivityHandler(this);

        saveInProgress = false;
        pendingLayout = false;

        effectPanel = (LinearLayout) findViewById(2131296656);
        effectIcon = (ImageView) findViewById(2131296397);
        toneIcon = (ImageView) findViewById(2131296657);
        shadeIcon = (ImageView) findViewById(2131296526);
        colorDial = (PartColorDial) findViewById(2131297440);
        panelContainer = (FrameLayout) findViewById(2131296410);

        getResources().getStringArray(2130903040);
        // Thumbnail positions index the art filter code table. createThumbnails and
        // setThumbnailBitmap check this array before touching a cell.
        effectCodes = ExifTagTable.artFilterCodes;

        if (AppLogger.isDebug())
            AppLogger.debug(LOG_TAG, "create thumbnails");
        selectedIndex = 0;

        // Opens the filter popup only while the parent's first tab is current. Parent touches are
        // locked so thumbnails ignore taps, and the row holding the panel is hidden until the
        // popup closes or Back is pressed.
        effectPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainTabActivity parent = (MainTabActivity) getParent();
                if (parent.getCurrentTab() != 0) {
                    return;
                }
                setParentTouchLocked(true);

                filterPanelOpen = true;
                effectPanelOpen = false;
                showFilterPopup();
                LinearLayout panel = (LinearLayout) v.getParent();
                panel.setVisibility(View.GONE);
            }
        });
        // Same as the panel listener, but opens the effect popup.
        effectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainTabActivity parent = (MainTabActivity) getParent();
                if (parent.getCurrentTab() != 0) {
                    return;
                }
                setParentTouchLocked(true);

                filterPanelOpen = false;
                effectPanelOpen = true;
                showFilterPopup();
                LinearLayout panel = (LinearLayout) v.getParent();
                panel.setVisibility(View.GONE);
            }
        });

        effectIndex = 0;
        toneIndex = 0;
        shadeIndex = 0;

        colorDial.setCallback(this);
        shadeDegree = 0;
        colorDial.setLevel((byte) 0);
        // Cleared so the first window focus gain schedules savePreviewScale once.
        initialized = false;

        // The reply messenger wraps the weak-reference handler, so service replies reach this
        // activity on the handler's thread.
        replyMessenger = new Messenger(messageHandler);

        // All four services are bound through the application context with the same connection
        // object. onDestroy unbinds through that same context.
        getApplicationContext().bindService(new Intent(getApplicationContext(), ArtFilterService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        getApplicationContext().bindService(new Intent(getApplicationContext(), ArtFilterThumbnailService.ArtFilterThumbnailService1.class), serviceConnection, Context.BIND_AUTO_CREATE);
        getApplicationContext().bindService(new Intent(getApplicationContext(), ArtFilterThumbnailService.ArtFilterThumbnailService2.class), serviceConnection, Context.BIND_AUTO_CREATE);
        getApplicationContext().bindService(new Intent(getApplicationContext(), ArtFilterThumbnailService.ArtFilterThumbnailService3.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // Listens for locale changes so thumbnail labels follow the system language.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.LOCALE_CHANGED");
        registerReceiver(localeReceiver, filter);
    }

    /**
     * Releases the bindings made through serviceConnection and removes the locale receiver
     * registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        getApplicationContext().unbindService(serviceConnection);
        unregisterReceiver(localeReceiver);
    }

    /**
     * Back closes whichever popup is open and consumes the key. The effect popup is checked first.
     * On phones both orientation variants are tried. The hidden row, toolbar icons and parent
     * touch lock are restored just as onDismissed and onDismiss do. Any other key, or Back with no
     * popup open, returns false.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (AppLogger.isDebug()) {
            AppLogger.debug(LOG_TAG, "SelectFilterActivity.onKeyUp keyCode: " + keyCode + " isTouchDown: " + touchDown);
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (effectPanelOpen) {
                if (EditUtilities.isTablet(this)) {
                    if (tabletEffectPopup != null && tabletEffectPopup.isShowing()) {
                        tabletEffectPopup.dismiss();
                    }
                } else {
                    if (portraitEffectPopup != null && portraitEffectPopup.isShowing()) {
                        portraitEffectPopup.dismiss();
                    } else if (landscapeEffectPopup != null && landscapeEffectPopup.isShowing()) {
                        landscapeEffectPopup.dismiss();
                    }
                }
                effectPanelOpen = false;
                LinearLayout panel = (LinearLayout) effectIcon.getParent();
                panel.setVisibility(View.VISIBLE);
                setToolbarIcons(false);
                setParentTouchLocked(false);
                return true;
            } else if (filterPanelOpen) {
                if (EditUtilities.isTablet(this)) {
                    if (tabletFilterPopup != null && tabletFilterPopup.isShowing()) {
                        tabletFilterPopup.dismiss();
                    }
                } else {
                    if (landscapeFilterPopup != null && landscapeFilterPopup.isShowing()) {
                        landscapeFilterPopup.dismiss();
                    } else if (portraitFilterPopup != null && portraitFilterPopup.isShowing()) {
                        portraitFilterPopup.dismiss();
                    }
                }
                filterPanelOpen = false;
                LinearLayout panel = (LinearLayout) effectPanel.getParent();
                panel.setVisibility(View.VISIBLE);
                setToolbarIcons(false);
                setParentTouchLocked(false);
                return true;
            }
        }
        return false;
    }

    /**
     * Pauses the preview view along with the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (previewView != null) {
            previewView.pause();
        }
    }

    /**
     * Binds all four services again when returning from the stopped state. Each connection then
     * refreshes its messenger, and the main service gets a new analysis request.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        getApplicationContext().bindService(new Intent(this, ArtFilterService.class), serviceConnection, BIND_AUTO_CREATE);
        getApplicationContext().bindService(new Intent(this, ArtFilterThumbnailService.ArtFilterThumbnailService1.class), serviceConnection, BIND_AUTO_CREATE);
        getApplicationContext().bindService(new Intent(this, ArtFilterThumbnailService.ArtFilterThumbnailService2.class), serviceConnection, BIND_AUTO_CREATE);
        getApplicationContext().bindService(new Intent(this, ArtFilterThumbnailService.ArtFilterThumbnailService3.class), serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Other edit screens set the static flags. Redrawing before super.onResume means the preview
     * reflects their changes, and clearing afterwards makes the redraw happen once.
     */
    @Override
    protected void onResume() {
        if (toneEdited || colorCreatorEdited || exposureEdited || colorTemperatureEdited || saturationEdited || dehazeEdited || vignettingEdited) {
            applyFilters();
            clearEditFlags();
        }
        locked = true;
        updatePanelGravity();
        super.onResume();
    }

    /**
     * Marks that the user left the app. The flag is cleared on the next focus gain.
     */
    @Override
    public void onUserLeaveHint() {
        AppLogger.info(LOG_TAG, LOG_TAG + ".onUserLeaveHint() ");
        leftApp = true;
    }

    /**
     * Runs on every focus change but acts only on gaining focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (AppLogger.isDebug()) {
            AppLogger.debug(LOG_TAG, LOG_TAG + ".onWindowFocusChanged hasFocus: " + hasFocus);
        }

        super.onWindowFocusChanged(hasFocus);
        hasWindowFocus = hasFocus;
        if (hasFocus) {
            // Until the calibration flag is stored, calibration runs and the layout is saved for
            // phone portrait or tablet landscape. A phone in landscape saves no layout.
            if (!prefs.getBoolean("IS_CALIBRATED", false)) {
                applyCalibration();

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    savePortraitLayout();
                } else if (EditUtilities.isTablet(this)) {
                    saveLandscapeLayout();
                }
            }
            // The preview scale is saved once, 100 ms later rather than inside this callback.
            if (!initialized) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        savePreviewScale();
                    }
                }, 100);
                initialized = true;
            }
            // A missing auto-rotate setting reads as -99, which counts as enabled because only 0
            // disables it. Phones are always locked to portrait. Tablets follow the sensor only
            // when auto-rotate is on.
            if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -99) != 0) {
                autoRotate = true;
            } else {
                autoRotate = false;
            }
            loadThumbnails();
            // loadThumbnails is called on every focus gain. It does nothing once the strip has
            // cells.
            if (EditUtilities.isTablet(this)) {
                if (autoRotate) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (leftApp) {
                leftApp = false;
            }
        }
    }

    /**
     * Closes any progress dialog and shows a message that cannot be cancelled. Pressing OK clears
     * saveInProgress and savePending so another save can start.
     */
    public void showErrorDialog(int msgId) {
        dismissProgress();
        String message = getResources().getString(msgId);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setPositiveButton(2131822367, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (saveInProgress) {
                    saveInProgress = false;
                }
                if (savePending) {
                    savePending = false;
                }
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();

        Utilities.applyDialogStyle(dialog);
    }

    /**
     * Synchronized because it is called both from service connection callbacks and from
     * loadThumbnails.
     */
    public synchronized void createThumbnails(Uri uri) {
        previewView.reset();

        float thumbnailSize = prefs.getFloat("thumbnailWidth", 0);
        // A stored width of 0 means no thumbnail size has been measured yet, so nothing is built.
        // A later call retries.
        if (thumbnailSize == 0) {
            return;
        }

        // Skips the build when the strip already holds more cells than there are filter codes plus
        // one.
        if (thumbnailLayout.getChildCount() > (effectCodes.length + 1)) {
            return;
        }

        // Tries 32 positions. addThumbnailView skips any position whose code is below -1.
        for (int idx = 0; idx < 32; idx++) {
            addThumbnailView(idx);
        }

        // Cell 0 gets the unfiltered image first, and then the filtered thumbnail requests are
        // sent.
        loadPreviewBitmapAsync();
    }

    /**
     * Starts a share save directly, without the confirmation dialog. It runs only when no external
     * activity is pending and no earlier request is still outstanding. savePending blocks repeats
     * until the save finishes, fails or is cancelled. It always returns true.
     */
    public synchronized boolean requestSave() {
        if (pendingIntent != null) {
            return true;
        }

        if (!savePending) {
            savePending = true;
            saveNewImageFile(true);
        }

        return true;
    }

    /**
     * Loads a scaled copy of the picked image and rotates it by the stored orientation, so 90
     * turns a 400 × 300 bitmap into 300 × 400. It then shows the result as the unfiltered
     * thumbnail in cell 0 and requests the three filtered thumbnails.
     */
    public void loadPreviewBitmapAsync() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String path = EditUtilities.getPath(getApplicationContext(), imageUri);
                Bitmap bitmap = EditUtilities.loadScaledBitmap(path, SelectFilterActivity.this, prefs);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                int orientation = prefs.getInt("Orientation", 0);
                Matrix matrix = new Matrix();
                // postRotate takes the stored orientation as degrees around the origin.
                // createBitmap then places the rotated result back at the top left.
                matrix.postRotate(orientation);

                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
                setThumbnailBitmap(0, rotated);
                generateThumbnails();
            }
        });
    }

    /**
     * The second menu item and the parent's tabs are enabled only while the session's edited flag
     * is set, which onThumbnailSelected does for every filter except position 0. Nothing happens
     * before the menu exists.
     */
    @Override
    protected void onLayoutReady() {
        if (menu == null) {
            return;
        }
        MainTabActivity parent = (MainTabActivity) getParent();

        if (editSession.isEdited(2131822278)) {
            menu.findItem(2131296538).setVisible(true);
            parent.setTabsEnabled(true);
        } else {
            menu.findItem(2131296538).setVisible(false);
            parent.setTabsEnabled(false);
        }
    }

    /**
     * Shares the saved file as a single JPEG, but only while a save is pending. It clears
     * savePending afterwards so the share cannot run twice.
     */
    private synchronized void shareSavedImage(MediaStoreFile fileUtil) {
        if (!savePending) {
            return;
        }
        String type = "image/jpeg";
        List<MediaStoreFile> uriArray = new ArrayList<>();
        uriArray.add(fileUtil);

        shareFiles(2131822029, type, uriArray);
        savePending = false;
    }

    /**
     * Resets all seven static redraw flags read by onResume.
     */
    public static void clearEditFlags() {
        if (toneEdited) {
            toneEdited = false;
        }
        if (exposureEdited) {
            exposureEdited = false;
        }
        if (colorCreatorEdited) {
            colorCreatorEdited = false;
        }
        if (colorTemperatureEdited) {
            colorTemperatureEdited = false;
        }
        if (saturationEdited) {
            saturationEdited = false;
        }
        if (dehazeEdited) {
            dehazeEdited = false;
        }
        if (vignettingEdited) {
            vignettingEdited = false;
        }
    }

    /**
     * Returns effect, tone, shade and level to their first entries and writes the matching codes
     * for the new filter position into the session. It also resets the three icons. No preview is
     * requested here; onThumbnailSelected calls previewEffect right after.
     */
    private void resetEffectState(int position) {
        effectIndex = 0;
        toneIndex = 0;
        shadeIndex = 0;
        shadeDegree = 0;
        colorDial.setLevel((byte) 0);

        if (editSession == null) {
            editSession = EditParams.getInstance();
        }
        editSession.setArtFilter(ExifTagTable.artFilterCodes[position]);
        editSession.setArtEffect(ExifTagTable.artEffectCodes[effectIndex]);
        editSession.setLevel(shadeDegree);
        editSession.setTone(getToneCode());
        editSession.setShade(getShadeCode());

        effectIcon.setImageResource(2131230849);
        toneIcon.setImageResource(getToneIconRes(0));
        shadeIcon.setImageResource(getShadeIconRes(0));
    }

    /**
     * Runs on the background save thread. It writes the composed bitmap as a JPEG into the shared
     * media store entry, copies EXIF from the source image, and returns the new file, or null on
     * any failure.
     */
    private MediaStoreFile saveFilteredJpeg(boolean share, Bitmap original, String filename) {
        AppLogger.info(LOG_TAG, LOG_TAG + ".save");

        // Analytics run on their own single-thread executor so logging does not delay the write.
        // shutdown lets that one task finish and then ends the thread.
        ExecutorService analyticsExecutor = Executors.newSingleThreadExecutor();
        analyticsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sendAnalytics();
            }
        });
        analyticsExecutor.shutdown();

        boolean success = true;
        File workfile = new File(filename);
        int w = original.getWidth(), h = original.getHeight();
        MediaStoreFile fileUtil = new MediaStoreFile(getApplicationContext(), workfile.getName());
        // The JPEG is first compressed at quality 100 into a cache file with the same name, then
        // streamed into the media store entry.
        File tmp = new File(getCacheDir(), workfile.getName());

        try {
            tmp.createNewFile();
            OutputStream fileSrc = new FileOutputStream(tmp, true);
            boolean compressed = original.compress(Bitmap.CompressFormat.JPEG, 100, fileSrc);
            fileSrc.close();

            // 圧縮に失敗した場合は書き込みを省いてEXIF付与へ進む
            if (compressed) {
                FileInputStream filesrc = new FileInputStream(tmp);
                // The copy uses a 1,048,576-byte buffer. A 3,500,000-byte JPEG takes three full
                // reads, one read of 354,272 bytes, and then -1. Any failed write stops the copy,
                // deletes the destination and returns null.
                byte[] data = new byte[1024 * 1024];

                while (true) {
                    int io = filesrc.read(data);
                    if (-1 == io) {
                        break;
                    }
                    success = fileUtil.write(data, 0, io);
                    if (!success) {
                        break;
                    }
                }
                filesrc.close();
                fileUtil.flush();
                fileUtil.closeStream();
                tmp.delete();

                if (success) {
                    // After a successful copy the thread waits 500 ms before moving on to EXIF.
                    Thread.sleep(500);
                } else {
                    fileUtil.deleteFile(true);
                    tmp.delete();
                    AppLogger.info(LOG_TAG, LOG_TAG + ".save compress ERROR");
                    return null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLogger.info(LOG_TAG, LOG_TAG + ".save Exception");
            success = false;
        } finally {
            // On success the source bitmap is recycled. After an exception, the return inside
            // finally deletes both the media store entry and the work path and returns null,
            // ending the method.
            if (success) {
                original.recycle();
                System.gc();
            } else {
                fileUtil.deleteFile(true);
                workfile.delete();
                AppLogger.info(LOG_TAG, LOG_TAG + ".save finally success=" + success);
                return null;
            }
        }

        // The share choice is kept on the activity; onBackPressed clears it.
        this.shareRequested = share;
        int degree = this.prefs.getInt("Orientation", 0);
        if (previewView.sumDegree % 360 != 0) {
            degree += previewView.sumDegree;
        }
        int orientation = degree % 360;
        if (orientation != 0) {
            orientation = 0;
        }

        if (AppLogger.isDebug()) {
            AppLogger.debug(LOG_TAG, "degree:" + degree + " exifOri;" + orientation);
        }
        switch (orientation) {
            case 0:
                orientation = ExifInterface.ORIENTATION_NORMAL;
                break;
            case 90:
                orientation = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                orientation = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                orientation = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            default:
                break;
        }

        // EXIF is copied from the original image into the new file, together with the written
        // width and height. If the copy fails, the new file is deleted and null is returned. On
        // success saveInProgress is cleared.
        MediaStoreFile orgUtil = new MediaStoreFile(this.getApplicationContext(), imageUri);
        boolean saved = EditUtilities.copyExif(this.getApplicationContext(), orgUtil, fileUtil, orientation, false, w, h);

        if (!saved) {
            fileUtil.deleteFile(true);
            workfile.delete();
            AppLogger.info(LOG_TAG, LOG_TAG + ".save saveExif ERROR");
            return null;
        } else {
            saveInProgress = false;
        }

        // A plain save ends the pending state here. A share save stays pending until
        // shareSavedImage runs.
        if (!share) {
            savePending = false;
        }
        AppLogger.info(LOG_TAG, LOG_TAG + ".save fileUtil=" + fileUtil);
        return fileUtil;
    }

    /**
     * Triggered by the service's save reply. A background task composes the final image and saves
     * it; the UI part then reports the result. The task runs on a new cached thread pool for each
     * save.
     */
    private void saveFilteredImage(boolean shouldShare, String previewFileName, String filepath) {
        new RunnableAsyncTask() {
            protected MediaStoreFile compose(Void... params) {
                try {
                    // The parent editor's preview view supplies the on-screen matrix and cache
                    // size that the sign overlays were positioned against.
                    EditImageView overlayPreview = ((MainTabActivity) SelectFilterActivity.this.getParent()).getEditor().previewView;

                    // The full-size render is read back from the cache file named in the reply.
                    // The size stored by loadPreviewPixels sizes the canvas.
                    int[] inputDst = loadPreviewPixels(previewFileName);
                    Point size = new Point(prefs.getInt("original_width", 0), prefs.getInt("original_height", 0));

                    int originalWidth = size.x;
                    int originalHeight = size.y;

                    System.gc();
                    Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawBitmap(inputDst, 0, size.x, 0, 0, size.x, size.y, true, null);

                    // Each sign view is mapped from preview coordinates to full-size coordinates
                    // and drawn over the render in list order, so later signs draw on top.
                    if (editSession.getSignCount() > 0) {
                        for (SignActionImageView view : (List<SignActionImageView>) editSession.getSignViews()) {
                            Matrix imageMatrix = new Matrix(view.getImageMatrix());
                            float[] imageValues = new float[9];
                            imageMatrix.getValues(imageValues);
                            float scale = view.getScaleOfSignPreviewToResouce();
                            // First the sign is scaled from preview to resource size around its
                            // own translation point, since matrix values 2 and 5 are the x and y
                            // translation. Then the preview's own translation is removed.
                            imageMatrix.postScale(scale, scale, imageValues[2], imageValues[5]);

                            Matrix matrix = new Matrix(overlayPreview.getImageMatrix());
                            float[] previewValues = new float[9];
                            matrix.getValues(previewValues);
                            // The remaining scale is the original's long side over the preview
                            // cache's long side, divided by the preview matrix scale. Using the
                            // first column's length keeps this correct when the preview is
                            // rotated. For example, 4000 over 1000 at preview scale 0.5 gives 8. A
                            // zero size on either side skips that sign.
                            imageMatrix.postTranslate(-previewValues[2], -previewValues[5]);

                            float previewWidth = overlayPreview.getCache().getWidth();
                            float previewHeight = overlayPreview.getCache().getHeight();
                            float previewSize = (previewWidth < previewHeight) ? previewHeight : previewWidth;

                            float width = originalWidth;
                            float height = originalHeight;
                            float originalSize = (width < height) ? height : width;

                            if (previewSize > 0 && originalSize > 0) {

                                float previewRatio = originalSize / previewSize;

                                float ratio = previewRatio / (float) Math.sqrt(previewValues[0] * previewValues[0] + previewValues[3] * previewValues[3]);

                                imageMatrix.postScale(ratio, ratio);

                                if (AppLogger.isDebug()) {
                                    AppLogger.debug(LOG_TAG, "resized: " + previewSize + " original: " + originalSize + " previewScale: " + previewValues[0]
                                            + " defaultDegree: " + 0 + " previewDegree: " + overlayPreview.sumDegree);
                                }

                                Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                canvas.drawBitmap(view.getSignImageBitmap(), imageMatrix, mPaint);
                            }
                        }
                    }

                    Bitmap workImage;

                    // Effect code 1024 adds a frame border. composeBorderFilter recycles the
                    // canvas bitmap, so only its result is passed on.
                    if (editSession.getArtEffect() == 1024) {
                        workImage = composeBorderFilter(bitmap);
                    } else {
                        workImage = bitmap;
                    }

                    prefs.getInt("Orientation", 0);
                    System.gc();

                    return saveFilteredJpeg(shouldShare, workImage, filepath);
                } catch (OutOfMemoryError e) {
                    AppLogger.error(LOG_TAG, "OutOfMemoryError", e);
                    System.gc();
                    outOfMemory = true;
                } catch (Exception e) {
                    AppLogger.error(LOG_TAG, "ArtFilter faild", e);
                    outOfMemory = false;
                }
                return null;
            }

            // Runs on the main thread after composing. Progress is always dismissed.
            protected void onComposed(MediaStoreFile fileUtil) {
                if (AppLogger.isDebug())
                    AppLogger.debug(LOG_TAG, "Filtering end");
                dismissProgress();
                // On success, a share save hands the file to shareSavedImage, and savePending is
                // then cleared either way.
                if (fileUtil != null) {
                    loadPreviewBitmap(imageUri).recycle();
                    System.gc();

                    if (shouldShare) {
                        shareSavedImage(fileUtil);
                    }
                    savePending = false;
                } else {
                    // Out of memory gets its own message. Every other failure shows the generic
                    // save error.
                    if (outOfMemory) {
                        outOfMemory = false;
                        showErrorDialog(2131821000);
                    } else {
                        showErrorDialog(2131822379);
                    }
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return compose((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onComposed((MediaStoreFile) result);
            }
        }.executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
    }

    /**
     * Starts a save and ignores the call while one is already running. It bumps the edit count
     * used for review prompts and shows a progress message that depends on whether the result will
     * be shared. It checks the source file and picks an unused file name before asking the service
     * to render at the chosen save size.
     */
    private void saveNewImageFile(boolean shouldShare) {
        if (saveInProgress) {
            return;
        }
        saveInProgress = true;
        System.gc();

        StoreReviewManager storeReviewManager = new StoreReviewManager(getSettings());
        storeReviewManager.addImageEditCount();
        if (shouldShare) {
            showProgress(2131822287);
        } else {
            showProgress(2131822383);
        }

        // A source file that no longer exists ends the save with an error, and saveInProgress is
        // cleared so another attempt can start.
        String tmpPath = Utilities.getSaveDirectory(getApplicationContext());
        if (!Utilities.fileExists(EditUtilities.getPath(this, imageUri))) {
            AppLogger.warn(LOG_TAG, "Error file . " + imageUri);
            showErrorDialog(2131822379);
            saveInProgress = false;
            return;
        }

        // File names use the next count after the stored one, padded to six digits. A count of 41
        // gives "OI000042.jpg". At 999999 or above the save is refused, since the next number
        // would no longer fit six digits.
        int count = Utilities.getFileCount(getApplicationContext());
        if (count >= 999999) {
            AppLogger.warn(LOG_TAG, "file count is " + count);
            showErrorDialog(2131822380);
            saveInProgress = false;
            return;
        }
        String filename = String.format("%s%06d.jpg", "OI", (count + 1));
        if (AppLogger.isDebug())
            AppLogger.debug(LOG_TAG, " get filename is " + filename);

        MediaStoreFile storeFile = new MediaStoreFile(getApplicationContext(), filename);
        // If the first name cannot be used, the next free count is looked up and the same
        // six-digit limit is checked again before building the name.
        if (!storeFile.finish()) {
            int fileCount = Utilities.findNextFileCount(getApplicationContext(), count + 1);
            if (fileCount >= 999999) {
                AppLogger.warn(LOG_TAG, "file count is " + fileCount);
                showErrorDialog(2131822380);
                saveInProgress = false;
                return;
            }
            String fileFormat = "%s%06d.jpg";
            filename = String.format(fileFormat, "OI", (fileCount + 1));
        }

        String filepath = tmpPath + "/" + filename;
        // The save size preference, default "1", indexes a string array. That entry is passed to
        // the service as the render size.
        String strSize = PreferenceManager.getDefaultSharedPreferences(this).getString("setting.save.size", "1");
        String[] valueArray = getResources().getStringArray(2130903052);
        String saveSize = valueArray[Integer.valueOf(strSize).intValue()];
        AppLogger.info(LOG_TAG, "Savesize is saveSize");
        // The service replies through ActivityHandler with the save flag set, which leads to
        // saveFilteredImage. saveInProgress stays true until the EXIF copy succeeds or an error
        // dialog is acknowledged.
        EditParams.requestSave(this, saveSize, filepath, shouldShare, prefs.getInt("Orientation", 0));
    }

    /**
     * Reads the current edit settings from the session, logs each one, and sends usage events. An
     * event is sent only for settings that differ from their neutral values.
     */
    private void sendAnalytics() {
        String sourcePath = EditUtilities.getPath(getApplicationContext(), editSession.getSourceUri());
        boolean crop = getSettings().isCropped();
        AppLogger.info(LOG_TAG, LOG_TAG + ".sendFirebase crop=" + crop);
        int artFilterNumber = editSession.getArtFilter();
        AppLogger.info(LOG_TAG, LOG_TAG + ".sendFirebase artFilterNumber=" + artFilterNumber);
        int artEffectNumber = editSession.getArtEffect();
        AppLogger.info(LOG_TAG, LOG_TAG + ".sendFirebase artEffectNumber=" + artEffectNumber);
        byte monoFilter = editSession.getMonoFilter();
        AppLogger.info(LOG_TAG, LOG_TAG + ".sendFirebase monoFilter=" + monoFilter);
        byte monoColorTone = editSession.getMonoColorTone();
        AppLogger.info(LOG_TAG, LOG_TAG + ".sendFirebase monoColorTone=" + monoColorTone);
        short toneControlDark = editSession.getToneControlDark();
        AppLogger.info(LOG_TAG, LOG_TAG + ".sendFirebase toneControlDark=" + toneControlDark);
        short toneControlMiddle = editSession.getToneControlMiddle();
        AppLogger.info(LOG_TAG, LOG_TAG + ".sendFirebase toneControlMiddle=" + toneControlMiddle);
        short toneControlHigh = editSession.getToneControlHigh();
        AppLogger.info(LOG_TAG, LOG_TAG + ".sendFirebase toneControlHigh=" + toneControlHigh);
        int colorCreatorColor = editSession.getColorCreatorColor();
        AppLogger.info(LOG_TAG, LOG_TAG + ".sendFirebase colorCreatorColor=" + colorCreatorColor);
        int colorCreatorVivid = editSession.getColorCreatorVivid();
        AppLogger.info(LOG_TAG, LOG_TAG + ".sendFirebase colorCreatorVivid=" + colorCreatorVivid);
        int exposureCompensation = editSession.getExposureCompensation();
        AppLogger.info(LOG_TAG, LOG_TAG + ".sendFirebase exposureCompensation=" + exposureCompensation);
        int contrast = editSession.getContrast();
        AppLogger.info(LOG_TAG, LOG_TAG + ".sendFirebase contrast=" + contrast);
        int colorTemperature = editSession.getColorTemperature();
        AppLogger.info(LOG_TAG, LOG_TAG + ".sendFirebase colorTemperature=" + colorTemperature);
        int colorTweak = editSession.getColorTweak();
        AppLogger.info(LOG_TAG, LOG_TAG + ".sendFirebase colorTweak=" + colorTweak);
        int saturation = editSession.getSaturation();
        AppLogger.info(LOG_TAG, LOG_TAG + ".sendFirebase saturation=" + saturation);
        int dehaze = editSession.getDehaze();
        AppLogger.info(LOG_TAG, LOG_TAG + ".sendFirebase dehaze=" + dehaze);
        int clarity = editSession.getClarity();
        AppLogger.info(LOG_TAG, LOG_TAG + ".sendFirebase clarity=" + clarity);
        int vignetting = editSession.getVignetting();
        AppLogger.info(LOG_TAG, LOG_TAG + ".sendFirebase vignetting=" + vignetting);
        int signCount = editSession.getSignCount();
        AppLogger.info(LOG_TAG, LOG_TAG + ".sendFirebase signCount=" + signCount);

        // The maker is attached only when it is not empty. For one maker name checked in the code,
        // it is attached only when the model starts with "DS" or "ILC".
        HashMap<String, Object> options = new HashMap<>();
        String maker = ImageCacheUtils.getMaker(new File(sourcePath));
        AppLogger.info(LOG_TAG, LOG_TAG + ".sendFirebase maker=" + maker);
        if (!Utilities.isEmpty(maker)) {
            if (maker.toUpperCase().contains("SONY")) {
                String model = ImageCacheUtils.getModel(new File(sourcePath));
                AppLogger.info(LOG_TAG, LOG_TAG + ".sendFirebase model=" + model);
                if (model.toUpperCase().startsWith("DS") || model.toUpperCase().startsWith("ILC")) {
                    options.put("Maker", maker);
                }
            } else {
                options.put("Maker", maker);
            }
        }
        // The base edit event is always sent. A separate event is sent when the image was cropped.
        AnalyticsTracker.getInstance(getApplicationContext()).logEventWithParams(25, options);
        if (crop == true) {
            AnalyticsTracker.getInstance(getApplicationContext()).logEvent(201);
        }
        HashMap<String, Object> param = new HashMap<>();
        // The effect code selects a label, and any other code gives "Off". A mono filter above 0
        // overrides the label, and a mono color tone above 0 overrides both. So effect 1792 with
        // mono color tone 2 is reported as "Picturetone".
        switch (artEffectNumber) {
            case 1024:
                param.put("Effect", "Frame");
                break;
            case 1792:
                param.put("Effect", "ShadeTopBottom");
                break;
            case 2048:
                param.put("Effect", "ShadeLeftRight");
                break;
            case 15663104:
                param.put("Effect", "SoftFocus");
                break;
            case 15663105:
                param.put("Effect", "PinHole");
                break;
            case 15663106:
                param.put("Effect", "WhiteEdge");
                break;
            case 15663108:
                param.put("Effect", "TopBottomBlur");
                break;
            case 15663109:
                param.put("Effect", "LeftRightBlur");
                break;
            default:
                param.put("Effect", "Off");
                break;
        }
        if (monoFilter > 0) {
            param.put("Effect", "BWFilter");
        }
        if (monoColorTone > 0) {
            param.put("Effect", "Picturetone");
        }
        // The art filter code itself is the event id, and it is sent only when it is above 0.
        if (artFilterNumber > 0) {
            AnalyticsTracker.getInstance(getApplicationContext()).logEventWithParams(artFilterNumber, param);
        }
        if (colorCreatorColor > 0 || 4 != colorCreatorVivid) {
            AnalyticsTracker.getInstance(getApplicationContext()).logEvent(202);
        }
        if (toneControlDark > 0 || toneControlMiddle > 0 || toneControlHigh > 0) {
            AnalyticsTracker.getInstance(getApplicationContext()).logEvent(203);
        }
        // The parameter map is cleared before each reuse so an earlier "Effect" or "Param" entry
        // is not sent with the next event.
        if (exposureCompensation != 0) {
            param.clear();
            param.put("Param", exposureCompensation);
            AnalyticsTracker.getInstance(getApplicationContext()).logEventWithParams(204, param);
        }
        if (contrast != 0) {
            param.clear();
            param.put("Param", contrast);
            AnalyticsTracker.getInstance(getApplicationContext()).logEventWithParams(205, param);
        }
        if (colorTemperature != 0 || colorTweak != 0) {
            AnalyticsTracker.getInstance(getApplicationContext()).logEvent(206);
        }
        if (saturation != 0) {
            param.clear();
            param.put("Param", saturation);
            AnalyticsTracker.getInstance(getApplicationContext()).logEventWithParams(207, param);
        }
        if (dehaze != 0) {
            param.clear();
            param.put("Param", dehaze);
            AnalyticsTracker.getInstance(getApplicationContext()).logEventWithParams(208, param);
        }
        if (clarity != 0) {
            param.clear();
            param.put("Param", clarity);
            AnalyticsTracker.getInstance(getApplicationContext()).logEventWithParams(209, param);
        }
        if (vignetting != 0) {
            param.clear();
            param.put("Param", vignetting);
            AnalyticsTracker.getInstance(getApplicationContext()).logEventWithParams(210, param);
        }
        if (signCount > 0) {
            AnalyticsTracker.getInstance(getApplicationContext()).logEvent(211);
        }
    }

    /**
     * Requests a new preview render from the service with the current session settings. The reply
     * comes back to ActivityHandler as a non-save result and is shown through showPreview.
     */
    private void applyFilterParams() {
        Point previewSize = EditUtilities.getPreviewSize(this);
        Bitmap orgBitmap = ((BitmapDrawable) previewView.getDrawable()).getBitmap();

        int orgWidth = orgBitmap.getWidth();
        int orgHeight = orgBitmap.getHeight();
        // The effect size comes from the stored resize dimensions and falls back to the size of
        // the bitmap now shown in the preview. The preview drawable must be a BitmapDrawable.
        Point effectSize = new Point(prefs.getInt("resize_width", orgWidth), prefs.getInt("resize_height", orgHeight));

        // Edit activity pending refresh update.
        ColorCreatorActivity.filterEdited = true;
        // Nine other edit screens are flagged so each redraws from the new filter result the next
        // time it is shown.
        ToneControlActivity.filterEdited = true;
        SignActivity.filterEdited = true;
        TrimmeActivity.pendingRefresh = true;
        ExposureCompensationContrastControlActivity.filterDirty = true;
        ColorTemperatureControlActivity.filterEdited = true;
        SaturationControlActivity.filterEdited = true;
        DehazeClarityControlActivity.filterEdited = true;
        AdjustVignettingControlActivity.filterEdited = true;

        // The stored orientation is sent with every preview request, so the render matches the
        // rotated image.
        EditParams.requestPreview(this, previewSize, effectSize, prefs.getInt("Orientation", 0));
    }

    /**
     * Loads the image pixels once at thumbnail size; the helper writes the size into
     * thumbnailSize. The same array then goes to each of the three thumbnail services.
     */
    private void generateThumbnails() {
        Point thumbnailSize = new Point();
        int[] input = EditUtilities.loadThumbnailPixels(EditUtilities.getPath(getApplicationContext(), imageUri), this, prefs, thumbnailSize);

        for (int idx = 1; idx < 4; idx++) {
            startThumbnailTask(idx, input, thumbnailSize);
        }
    }

    /**
     * Sends one thumbnail request to the service for the given position. The reply comes back
     * through replyMessenger.
     */
    private void startThumbnailTask(int position, int[] input, Point size) {
        final int index = position;
        final int[] imageData = input;
        final Point thumbnailSize = size;

        Runnable processThumbnail = new Runnable() {
            @Override
            public void run() {
                ArtFilterSender.requestThumbnail(SelectFilterActivity.this, replyMessenger, getThumbnailMessenger(index), EditUtilities.getPath(getApplicationContext(), imageUri), getFilterStyle(),
                        thumbnailSize, imageData, prefs.getInt("Orientation", 0), index);
            }
        };

        // The runnable runs at once on the calling thread; no new thread is started.
        processThumbnail.run();
    }

    /**
     * サムネイルのBitmapを表示する。
     * 
     * @param idx
     * @param bitmap
     */
    private synchronized void setThumbnailBitmap(int idx, Bitmap bitmap) {
        // Uses the same guards as addThumbnailView, so it never writes to a position that was
        // never added. A reply for a cell that does not exist yet is only logged.
        if (effectCodes[idx] < -1 || thumbnailLayout.getChildCount() > 32) {
            return;
        }
        // The bitmap is set on the cell's image view, which is then attached to the main preview
        // view.
        if (thumbnailLayout.getChildCount() > idx) {
            EditImageView preview = (EditImageView) thumbnailLayout.getChildAt(idx).findViewById(2131297885);
            preview.setBitmap(bitmap, true);
            previewView.attachThumbnail(preview, true);
        } else {
            AppLogger.debug(LOG_TAG, "setBitmapOnThumbnailView(" + idx + " faild root.");
        }
    }

    /**
     * The parent's flag is what onClick checks, so locking stops thumbnail taps while a popup is
     * open.
     */
    private void setParentTouchLocked(boolean lock) {
        MainTabActivity parent = (MainTabActivity) getParent();
        if (lock) {
            parent.touchLocked = true;
        } else {
            parent.touchLocked = false;
        }
    }

    /**
     * Static, with only a weak reference to the activity, so messages still queued after the
     * activity is destroyed do not keep it alive; they are dropped once the activity is gone.
     */
    private static class ActivityHandler extends Handler {
        WeakReference activityRef;

        public ActivityHandler(SelectFilterActivity activity) {
            activityRef = new WeakReference(activity);
        }

        /**
         * Handles service replies on the handler's thread. Message 522 is a preview or save
         * result, and 778 is a thumbnail result.
         */
        @Override
        public void handleMessage(Message message) {
            SelectFilterActivity activity = (SelectFilterActivity) activityRef.get();
            if (activity == null) {
                if (AppLogger.isDebug()) {
                    AppLogger.debug(LOG_TAG, "staticInnerHandler.handleMessage activity is null.");
                }
                return;
            }
            Bundle bundle;
            String cacheFileName;
            switch (message.what) {
                case 522:
                    if (AppLogger.isDebug()) {
                        AppLogger.debug(LOG_TAG, "Message returned.");
                    }

                    bundle = message.getData();
                    cacheFileName = bundle.getString("keyArtFilterCacheName");
                    // A missing save flag counts as a save. Only an explicit false is treated as a
                    // preview, which is shown and then ends the progress dialog. A save keeps
                    // progress up until onComposed.
                    boolean isSave = bundle.getBoolean("keyArtFilterIsSave", true);
                    if (!isSave) {
                        if (AppLogger.isDebug()) {
                            AppLogger.debug(LOG_TAG, "This is preview.");
                        }
                        activity.showPreview(cacheFileName);
                        activity.dismissProgress();
                    } else {
                        if (AppLogger.isDebug()) {
                            AppLogger.debug(LOG_TAG, "This is save.");
                        }
                        activity.saveFilteredImage(bundle.getBoolean("keyArtFilterIsShare"), cacheFileName,
                                bundle.getString("keyArtFilterSavePath"));
                    }
                    break;
                // The thumbnail was written to a cache file in app private storage. It is decoded
                // and placed in the cell given by the reply's number, which defaults to 0. A read
                // failure is logged and the cell is left as it was.
                case 778:
                    if (AppLogger.isDebug()) {
                        AppLogger.debug(LOG_TAG, "Message returned.");
                    }
                    try {
                        bundle = message.getData();
                        cacheFileName = bundle.getString("keyArtFilterCacheName");
                        if (AppLogger.isDebug()) {
                            AppLogger.debug(LOG_TAG, "This is thumbnail.");
                        }
                        FileInputStream is = new FileInputStream(activity.getFileStreamPath(cacheFileName));
                        Bitmap decodedImage = BitmapFactory.decodeStream(is);
                        is.close();
                        activity.setThumbnailBitmap(bundle.getInt("keyArtFilterNumber", 0), decodedImage);
                    } catch (IOException e) {
                        AppLogger.error(LOG_TAG, "innerStaticHandler.handleMessage", e);
                    }
                    break;
            }
            // Every message, handled or not, is also passed on to the default handler.
            super.handleMessage(message);
        }
    }
}
