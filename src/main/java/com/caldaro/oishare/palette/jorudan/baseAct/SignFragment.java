/*
 * Runs the sign layer of the photo editor. It shows a horizontal list of sign items (built-in
 * entries, an add entry and saved hand or text signs) and, over the preview, placed sign views,
 * each with four action views that move with it. Clicking an item starts a placement chain
 * (setPreviewImage2, PreviewSetupTask, GlobalLayoutPreviewListener, PreviewPostTask), and clicks
 * and touches have no effect while settingPreview marks it running. onTouch routes touches by view
 * id to handlers that drag, rotate, reorder, delete or reopen a sign in an edit activity.
 * currentSignImage is the sign being edited, currentFocus the selected item; signStore counts
 * placed signs, and state persists in the "edit_sign" preferences.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.view.MotionEventCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.caldaro.oishare.R;

import app.filter.EditUtilities;
import params.EditParams;
import app.util.AppLogger;
import app.util.Utilities;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Tag keys used on the list items (raw resource ids):
// 2131821352 hand sign, 2131822148 text sign, 2131232827 add item,
// 2131232893 saved custom sign, 2131821336 no sign placed yet
public class SignFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, View.OnFocusChangeListener, SignTypeDialog.SignTypeListener, SignActionImageView.DrugEndListener, SignActionImageView.ActionUpListener, View.OnLongClickListener {

    static final String TAG = "SignFragment";
    /**
     * Part of double-tap detection in handleSignTouch: set by a fresh press and cleared once a
     * press or move outlasts 500 ms.
     */
    private boolean firstTouch = true;
    /**
     * Set when a second finger lands within 500 ms of the last touch while the first finger is
     * over the view; any single-finger event clears it.
     */
    private boolean multiTouch = false;
    /**
     * Set from a press on the sign until its release; a release without it hides the buttons.
     */
    private boolean dragged = false;
    // 前回アクションした時間
    private long lastTouchTime = System.currentTimeMillis();
    private boolean paused = false;
    /**
     * Preference key under which onPause stores whether the sign overlaps the edited image.
     */
    private String overlapPrefKey = "overwrap_sign_and_edit";
    // 現在編集中のサインビュー
    public SignActionImageView currentSignImage;
    /**
     * The selected list item; its mode and tags decide how the preview bitmap is built and which
     * editor opens.
     */
    ClickChangeImageView currentFocus;

    /**
     * When set, setPreviewImage2 stops after creating the views and clears the flag, so no setup
     * task is posted.
     */
    private boolean skipPreview = false;
    /**
     * Set while a sign is being placed or rebuilt; it blocks a second placement and makes input
     * have no effect until PreviewPostTask or setPreviewFromCurrent clears it.
     */
    public boolean settingPreview;
    /**
     * Set before opening an editor from a sign's handle, so that addSavedSignItem rebuilds the
     * existing sign instead of placing a new one.
     */
    private boolean returnFromEdit = false;
    /**
     * EditParams instance obtained in onResume; placed signs are attached to and detached from it,
     * and its count drives the sign limit in onClick and the menu flag.
     */
    EditParams signStore;
    private Display display;
    /**
     * Refreshed by getRealSize in onActivityCreated, onResume and onConfigurationChanged; list
     * item sizes derive from its smaller side.
     */
    private Point screenSize;
    private LayoutInflater inflater;
    /**
     * Mutable copy of the focused item's source bitmap for the current sign; cleared when the
     * current sign is removed.
     */
    public Bitmap previewBitmap;

    /**
     * Copy of the current sign's image matrix, written by saveCurrentImageMatrix2 and reapplied by
     * setPreviewFromCurrent for non-text signs.
     */
    public Matrix savedMatrix;
    private FrameLayout previewContainer;
    /**
     * Raw list handed to the add item as its drawable ids; initSignList empties it and addAddTag
     * appends one entry.
     */
    private List itemTags;
    /**
     * The "edit_sign" preferences, opened in onCreate; the sign list, transforms and color
     * counters live here.
     */
    SharedPreferences prefs;
    public LinearLayout itemList;

    Handler handler;

    private EditParams.SignCallback signCallback;
    /**
     * Makes the first onResume build the list even when no new sign was saved.
     */
    private boolean firstResume = true;

    /**
     * Entered by a long click on a saved item; while set, clicking an item deletes it and any
     * touch on a sign only leaves the mode.
     */
    private boolean deleteMode = false;

    /**
     * Hides the current sign's buttons and frame and disables this fragment's save menu entry,
     * then hides the sign; each step tolerates a missing sign.
     */
    private void hideSignImage() {
        setButtonVisibility(currentSignImage,
                View.INVISIBLE);
        setPreviewFrameVisibility2(currentSignImage, View.INVISIBLE);
        updateSaveMenuVisibility(View.INVISIBLE);
        if (currentSignImage != null) {
            currentSignImage
                    .setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Renders the part of the edited image under the sign, or under where a new sign will appear,
     * into a square PNG named "handSignBackgroundBmp", then opens EditSignActivity. An empty path
     * means a new sign, which starts at scale 1 with no offset or rotation, corrected by the
     * landscape ratio. Otherwise the transform saved by saveSignParams is reused, which is why
     * that save runs first.
     */
    private void launchHandSignEdit(final String path) {

        // Save sign params
        saveSignParams();

        Intent intent = new Intent(getActivity(),
                EditSignActivity.class);
        EditImageView imageView = (EditImageView) getActivity()
                .findViewById(R.id.filter_image);
        if (imageView != null) {

            RelativeLayout layout = (RelativeLayout) imageView
                    .getParent();
            Bitmap bitmap = imageView.getCache();
            if (bitmap != null) {
                Point displaySize = screenSize;
                int width = displaySize.x;
                int height = displaySize.y;
                // The smaller screen side is used only as the fallback when no dispWidth has been
                // stored.
                int dispMin = (width < height ? width : height);

                Matrix matrix = new Matrix(imageView.getImageMatrix());
                float[] previewMatrix = new float[9];
                matrix.getValues(previewMatrix);

                SharedPreferences sharedPreferences = getActivity()
                        .getSharedPreferences("SelectFilterActivityPref",
                                Context.MODE_PRIVATE);
                int dispWidth = sharedPreferences.getInt("dispWidth",
                        dispMin);

                float sNewSignScale = 1.0f;
                float pastDegree = 0.0f;
                float sDiffX = 0.0f;
                float sDiffY = 0.0f;

                float previewImagePortScale;
                float previewImageLandScale;

                // The layout's center in whole pixels; a new sign is centered here.
                float centerX = layout.getWidth() / 2;
                float centerY = layout.getHeight() / 2;

                if (!"".equals(path)) {
                    sDiffX = prefs.getFloat("saved_sign_diff_x",
                            sDiffX);
                    sDiffY = prefs.getFloat("saved_sign_diff_y",
                            sDiffY);
                    pastDegree = prefs.getFloat("saved_sign_degree",
                            pastDegree);
                    sNewSignScale = prefs.getFloat("saved_sign_scale",
                            1.0f);
                } else {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        SharedPreferences prefs = getActivity()
                                .getSharedPreferences(
                                        "SelectFilterActivityPref",
                                        Context.MODE_PRIVATE);

                        previewImagePortScale = prefs.getFloat(
                                "previewImagePortScale", 0);
                        previewImageLandScale = prefs.getFloat(
                                "previewImageLandScale", 0);

                        float previewResizeScale = 1.0f;
                        // Example: a land scale of 0.3 over a port scale of 0.5 gives 0.6. A
                        // stored port scale of 0 makes the ratio infinite or NaN, which the check
                        // below turns back into 1.
                        float portLandPreviewImageMagnetion = previewImageLandScale
                                / previewImagePortScale;
                        previewResizeScale *= portLandPreviewImageMagnetion;

                        sNewSignScale *= previewResizeScale;
                    }
                }

                // Scales above 5, which includes infinity, and NaN fall back to 1.
                if (sNewSignScale > 5 || Float.isNaN(sNewSignScale)) {
                    sNewSignScale = 1;
                }

                Matrix newSignMatrix = new Matrix();
                // Side of the output square: dispWidth 1080 at scale 1 gives 270 px.
                int curSignPadding = (int) (dispWidth * sNewSignScale / 4.0f);
                // Rebuilds the sign's placement: half scale, a shift that centers the square, a
                // rotation about the center, then the saved offset. With center (540, 800) and
                // padding 270 the shift is (405, 665) before rotation and offset.
                newSignMatrix.postScale(sNewSignScale / 2.0f,
                        sNewSignScale / 2.0f);
                newSignMatrix.postTranslate(centerX - curSignPadding / 2,
                        centerY - curSignPadding / 2);
                newSignMatrix.postRotate(pastDegree, centerX, centerY);
                newSignMatrix.postTranslate(sDiffX, sDiffY);

                float[] m = new float[9];
                newSignMatrix.getValues(m);
                // The translation entries give where the sign's top-left corner lands on screen.
                float newTranslateX = m[2];
                float newTranslateY = m[5];
                // Undoes the sign's rotation about that corner and moves the corner to the origin.
                // Drawing the cached image with this matrix then puts the area under the sign into
                // the new bitmap's top-left; anything outside the square is clipped.
                matrix.postRotate(-pastDegree, newTranslateX,
                        newTranslateY);
                matrix.postTranslate(-newTranslateX, -newTranslateY);

                Paint paint = new Paint();
                paint.setColor(Color.BLACK);

                // newBitmapの作成
                Bitmap newBitmap = Bitmap.createBitmap(curSignPadding,
                        curSignPadding, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(newBitmap);
                canvas.drawBitmap(bitmap, matrix, paint);

                if (newBitmap != null) {
                    try {
                        FileOutputStream fos;

                        // Written to app-private storage; a failure is only printed and the editor
                        // still opens.
                        fos = getActivity().openFileOutput(
                                "handSignBackgroundBmp",
                                Activity.MODE_PRIVATE);
                        newBitmap.compress(Bitmap.CompressFormat.PNG, 100,
                                fos);

                        fos.flush();
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        // request_mode 100 is committed before the editor starts; asyncSetUpList later writes 102.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("request_mode", 100);
        editor.commit();
        intent.putExtra("handSignImageName", path);
        startActivity(intent);
    }

    /**
     * Writes the edited image's cache as the PNG "EDIT_TEXTSIGN_BITMAP" and passes the orientation
     * code and the sign name (empty for a new sign). It then sets isEditTextSign before starting
     * EditTextSignActivity; PreviewPostTask and setPreviewFromCurrent clear that flag later.
     */
    private void launchTextSignEdit(final String path) {

        Intent intent = new Intent(getActivity(), EditTextSignActivity.class);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("request_mode", 100);
        editor.commit();

        int oriId = getOrientationId();
        intent.putExtra("oriId", oriId);
        intent.putExtra("textSignImageName", path);

        Bitmap bmp;

        EditImageView imageView = (EditImageView) getActivity()
                .findViewById(R.id.filter_image);

        bmp = imageView.getCache();
        FileOutputStream fos = null;
        try {
            fos = getActivity().openFileOutput(
                    "EDIT_TEXTSIGN_BITMAP",
                    Activity.MODE_PRIVATE);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (FileNotFoundException e) {
            AppLogger.errorWithCause(TAG, "bmp", e);
        } finally {
            // The stream is closed and the cache bitmap recycled only when opening the file
            // succeeded.
            if (fos != null) {
                try {
                    fos.close();
                    bmp.recycle();
                    System.gc();
                } catch (IOException e) {
                    AppLogger.errorWithCause(TAG, "bmp", e);
                }
            }
        }

        // ペインティング編集画面入った場合は、sfーclass のフラグをたてる
        getActivity()
                .getSharedPreferences("SelectFilterActivityPref",
                        Context.MODE_PRIVATE).edit()
                .putBoolean("isEditTextSign", true).commit();

        startActivity(intent);
    }

    /**
     * Hit-tests the first pointer against the view; a press that hits raises the current sign and
     * its handles above the other signs. Returns whether it hit.
     */
    private boolean handleActionTouch(SignActionImageView imageView,
                                      MotionEvent event) {

        boolean isOver = imageView.checkTouchPoint(event.getX(0), event.getY(0));

        if (event.getAction() == (MotionEvent.ACTION_DOWN) && isOver) {
            reorderFamilyViews();
        }
        return isOver;
    }

    /**
     * Removes the family and the sign, then adds the sign back followed by its family, so the
     * handles stay drawn above it and above every other sign. The sign is detached and reattached
     * in signStore around the move. With one sign or none there is nothing to reorder.
     */
    private void reorderFamilyViews() {

        if (signStore.count() <= 1) {
            return;
        }

        FrameLayout frameLayout = (FrameLayout) getActivity().findViewById(
                R.id.preview_layout);

        if (currentSignImage == null) {
            return;
        }

        Set<SignActionImageView> family = currentSignImage
                .getFamily();

        for (SignActionImageView v : family) {
            frameLayout.removeView(v);
        }
        frameLayout.removeView(currentSignImage);
        signStore.detach(currentSignImage);
        frameLayout.addView(currentSignImage);

        for (SignActionImageView v : family) {
            frameLayout.addView(v);
        }
        signStore.attach(currentSignImage);
    }

    /**
     * Codes the screen orientation for EditTextSignActivity: 0 for landscape and 1 for portrait,
     * replaced by 9 in portrait at rotation 90 or 180 and by 8 in landscape at rotation 180 or
     * 270. Example: portrait at ROTATION_0 gives 1, and landscape at ROTATION_270 gives 8.
     */
    private int getOrientationId() {

        if (AppLogger.isEnabled())
            AppLogger.debug(TAG, "SignFragment.getOrientation");

        boolean flgLandscape = false;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            flgLandscape = true;
        }

        int oriId = (flgLandscape ? 0 : 1);

        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

        if ((flgLandscape == false && rotation == Surface.ROTATION_180)
                || (flgLandscape == false && rotation == Surface.ROTATION_90)) {
            oriId = 9;
        } else if ((flgLandscape == true && rotation == Surface.ROTATION_270)
                || (flgLandscape == true && rotation == Surface.ROTATION_180)) {
            oriId = 8;
        }

        if (AppLogger.isEnabled())
            AppLogger.debug(TAG, "傾きの取得" + " rotation: " + rotation + " oriId: "
                    + oriId + " flgLandscape: " + flgLandscape);

        return oriId;
    }

    /**
     * Maps an action-view id to its icon drawable; any other id gives 0.
     */
    private int getDrawableForId(int id) {
        int drawableId = 0;
        switch (id) {
            case R.id.sign_panel_delete:
                drawableId = 2131232893;
                break;
            case 2131296617:
                drawableId = 2131232895;
                break;
            case 2131296678:
                drawableId = 2131232896;
                break;
            case 2131297508:
                drawableId = 2131232894;
                break;
            default:
                break;
        }
        return drawableId;
    }

    /**
     * Builds an action view with the icon for its id, drawn centered and filling the frame;
     * returns null when the activity is gone.
     */
    private SignActionImageView createActionView(int id) {
        SignActionImageView view = null;

        SignActivity ac = (SignActivity) getActivity();
        if (ac == null) {
            AppLogger.debugIfLoggable(TAG, "SignActionImageView skip (activity is null)");
            return view;
        }
        view = new SignActionImageView(ac);
        view.setFileName("_" + id);
        view.setImageDrawable(getResources().getDrawable(getDrawableForId(id)));
        view.setScaleType(ScaleType.CENTER);
        view.setId(id);

        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);
        view.setLayoutParams(param);
        return view;
    }

    /**
     * Callers pass corner offsets of plus or minus half the sign's size. The icon is reset for the
     * four known ids, and moveView runs while the scale type is MATRIX, with CENTER restored
     * afterwards. PreviewPostTask later switches the views back to MATRIX.
     */
    final void placeActionView(SignActionImageView imageView, float x, float y) {
        int id = imageView.getId();
        if (id == 2131296617) {
            imageView.setImageDrawable(getResources().getDrawable(
                    getDrawableForId(id)));
        } else if (id == R.id.sign_panel_delete) {
            imageView.setImageDrawable(getResources().getDrawable(
                    getDrawableForId(id)));
        } else if (id == 2131296678) {
            imageView.setImageDrawable(getResources().getDrawable(
                    getDrawableForId(id)));
        } else if (id == 2131297508) {
            imageView.setImageDrawable(getResources().getDrawable(
                    getDrawableForId(id)));
        }

        imageView.setScaleType(ScaleType.MATRIX);
        imageView.moveView(x, y);
        imageView.setScaleType(ScaleType.CENTER);
        imageView.invalidate();
    }

    private void markSignParamsExist() {
        prefs.edit().putBoolean("is_sign_params_exist", true).commit();
    }

    /**
     * Drives dragging of a sign body. A press within 500 ms of the previous one while firstTouch
     * is set counts as a double tap: it is not forwarded and only updates the flags. Any other
     * press is forwarded and arms the check-point flags of the sign and its handles. On release
     * the matrix is always saved; a tap (under 500 ms, with dragged set) shows the frame and
     * buttons and a longer press hides them. Example: a press at 0 ms released at 300 ms shows
     * them, and one released at 800 ms hides them.
     */
    private boolean handleSignTouch(SignActionImageView imageView,
                                    MotionEvent event) {
        if (AppLogger.isEnabled())
            AppLogger.debug(TAG, TAG
                    + ".moveSignImage");
        boolean isOver = true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                imageView.setDrugMode(true);
                // ダブルタップの場合
                if ((lastTouchTime + 500) >= System.currentTimeMillis()
                        && firstTouch) {
                    startDrag(event);
                    lastTouchTime = System.currentTimeMillis();
                    isOver = true;
                    dragged = true;
                    firstTouch = false;
                    return isOver;
                }
                firstTouch = true;
                isOver = true;

                dragged = true;
                lastTouchTime = System.currentTimeMillis();
                imageView.onTouchEvent(event);
                imageView.setThroughCheckTouch(true);
                setCheckPointForCurrent(true);
                imageView.setCheckPointNextView(false);
                break;

            case MotionEvent.ACTION_MOVE:
                setButtonVisibility(imageView,
                        View.INVISIBLE);
                setPreviewFrameVisibility2(imageView,
                        View.VISIBLE);
                imageView.onTouchEvent(event);
                // After 500 ms of moving, the next press can no longer count as a double tap.
                if ((lastTouchTime + 500) < System.currentTimeMillis()) {
                    firstTouch = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                imageView.setDrugMode(false);
                imageView.setThroughCheckTouch(false);
                setCheckPointForCurrent(false);
                if ((lastTouchTime + 500) < System.currentTimeMillis()
                        || !dragged) {
                    setButtonVisibility(imageView,
                            View.INVISIBLE);
                    setPreviewFrameVisibility2(imageView,
                            View.INVISIBLE);
                    firstTouch = false;
                } else {

                    setPreviewFrameVisibility2(imageView,
                            View.VISIBLE);
                    setButtonVisibility(imageView,
                            View.VISIBLE);
                }

                dragged = false;
                saveCurrentImageMatrix2();
                break;
            default:
                if (AppLogger.isEnabled())
                    AppLogger.debug(TAG, TAG
                            + ".moveSignImage no Action");
                // Other actions, such as cancel, are not consumed.
                isOver = false;
                break;
        }
        return isOver;
    }

    // Double tap on a sign: no extra handling
    private void startDrag(MotionEvent event) {
    }

    /**
     * Rotation through the handle with id 2131297508, as onTouch routes it. A press on the handle
     * puts its sign in rotate mode and forwards the event to the sign rather than the handle.
     * Moves are forwarded even after the finger leaves the handle, so rotation continues. The
     * release saves the matrix, clears the flags, hides frame and buttons and resets the sign's
     * modes.
     */
    private boolean handleRotateTouch(SignActionImageView imageView,
                                      MotionEvent event) {
        boolean isOver = imageView.checkTouchPoint(event.getX(), event.getY());

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                AppLogger.debugIfLoggable(TAG, TAG + ".rotateSignPreview+++ActionDown " + isOver);
                if (isOver) {
                    SignActionImageView imageView2 = imageView.getSignImage();
                    imageView2.setRotateMode(true);
                    imageView2.onTouchEvent(event);
                    setCheckPointForFamily(imageView2, true);
                    imageView.setThroughCheckTouch(true);
                    imageView2.setThroughCheckTouch(true);
                    setButtonVisibility(imageView2, View.INVISIBLE);
                    setPreviewFrameVisibility2(imageView2, View.VISIBLE);
                }

                break;
            case MotionEvent.ACTION_MOVE:

                AppLogger.debugIfLoggable(TAG, TAG + ".rotateSignPreview+++ActionMove");
                setButtonVisibility(imageView.getSignImage(),
                        View.INVISIBLE);
                imageView.getSignImage().onTouchEvent(event);
                break;
            case MotionEvent.ACTION_UP:
                AppLogger.debugIfLoggable(TAG, TAG + ".rotateSignPreview+++ACTION_UP");
                saveCurrentImageMatrix2();
                setCheckPointForFamily(imageView.getSignImage(), false);
                imageView.setThroughCheckTouch(false);
                imageView.getSignImage().setThroughCheckTouch(false);
                setButtonVisibility(imageView.getSignImage(),
                        View.INVISIBLE);
                setPreviewFrameVisibility2(imageView.getSignImage(),
                        View.INVISIBLE);

                imageView.getSignImage().resetModes();

                break;
        }
        return isOver;
    }

    /**
     * Two-finger gesture on the sign itself, called by onTouch together with
     * handleMultiTouchPointer. The masked action is used so that a second finger's down and up are
     * recognized whatever pointer index they carry. The release saves the matrix before hiding
     * frame and buttons.
     */
    private boolean handleRotateMultiTouch(SignActionImageView imageView,
                                           MotionEvent event) {
        boolean isOver = imageView.checkTouchPoint(event.getX(), event.getY());

        switch (MotionEventCompat.getActionMasked(event)) {

            case MotionEvent.ACTION_POINTER_DOWN:
                AppLogger.debugIfLoggable(TAG, TAG + ".rotateSignPreviewMulti+++ACTION_POINTER_DOWN " + isOver);
                if (isOver) {
                    imageView.onTouchEvent(event);
                    setCheckPointForFamily(imageView, true);
                    imageView.setThroughCheckTouch(true);
                    setButtonVisibility(imageView, View.INVISIBLE);
                    setPreviewFrameVisibility2(imageView, View.VISIBLE);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                AppLogger.debugIfLoggable(TAG, TAG + ".rotateSignPreviewMulti+++ACTION_MOVE");
                setButtonVisibility(imageView, View.INVISIBLE);
                imageView.onTouchEvent(event);

                break;
            case MotionEvent.ACTION_POINTER_UP:
                AppLogger.debugIfLoggable(TAG, TAG + ".rotateSignPreviewMulti+++ACTION_POINTER_UP");

                saveCurrentImageMatrix2();
                setCheckPointForFamily(imageView, false);
                imageView.setThroughCheckTouch(false);
                setButtonVisibility(imageView, View.INVISIBLE);
                setPreviewFrameVisibility2(imageView, View.INVISIBLE);

                break;
        }
        return isOver;
    }

    /**
     * Persists the current sign's transform for launchHandSignEdit. It is skipped while a sign is
     * being placed, so a half-built sign is never saved.
     */
    private void saveSignParams() {
        if (currentSignImage != null && settingPreview != true) {

            if (AppLogger.isEnabled())
                AppLogger.debug(TAG, TAG + ".saveSign()");

            SharedPreferences.Editor editor = prefs.edit();

            float[] f = new float[9];
            Matrix matrix = new Matrix(currentSignImage.getImageMatrix());
            matrix.getValues(f);

            float scaleX = f[Matrix.MSCALE_X];
            float skewY = f[Matrix.MSKEW_Y];
            // The length of the matrix's first column gives the scale whatever the rotation: scale
            // 0.5 rotated by 90 degrees has MSCALE_X 0 and MSKEW_Y 0.5, giving 0.5.
            float rScale = (float) Math.sqrt(scaleX * scaleX + skewY * skewY);
            // Offset of the bitmap's center from the view's center; getWidth() / 2 is integer
            // division.
            float sDiffX = (currentSignImage.bitmapCenterX - currentSignImage
                    .getWidth() / 2);
            float sDiffY = (currentSignImage.bitmapCenterY - currentSignImage
                    .getHeight() / 2);
            float sumDegree = currentSignImage.sumDegree;


            if (AppLogger.isEnabled())
                AppLogger.debug(TAG,
                    "curSignImage : bitmapCenterY :"
                            + currentSignImage.bitmapCenterY
                            + "curSignImage.getHeight : "
                            + currentSignImage.getHeight());

            // Stored divided by 0.5 because launchHandSignEdit halves the saved scale again: an
            // on-screen 0.5 is saved as 1.0.
            editor.putFloat("saved_sign_scale", rScale / 0.5f);
            editor.putFloat("saved_sign_diff_x", sDiffX);
            editor.putFloat("saved_sign_diff_y", sDiffY);
            editor.putFloat("saved_sign_degree", sumDegree);
            editor.commit();


            if (AppLogger.isEnabled())
                AppLogger.debug(TAG, TAG
                        + ".setPreviewImage save scale : " + rScale
                        + " pastDegree : " + sumDegree + " diffX : " + sDiffX
                        + " diffY: " + sDiffY);
            markSignParamsExist();
        }
    }

    /**
     * Pinch on the sign view: forwards the pointer events to it while showing the frame and hiding
     * the buttons. On release it clears the check-point flags, saves the matrix and hides both.
     */
    private boolean handleMultiTouchPointer(SignActionImageView imageView,
                                            MotionEvent event) {
        boolean isOver = imageView.checkTouchPoint(event.getX(), event.getY());

        switch (MotionEventCompat.getActionMasked(event)) {

            case MotionEvent.ACTION_POINTER_DOWN:
                if (isOver) {
                    imageView.onTouchEvent(event);
                    setCheckPointForFamily(imageView, true);
                    imageView.setThroughCheckTouch(true);
                    setButtonVisibility(imageView, View.INVISIBLE);
                    setPreviewFrameVisibility2(imageView, View.VISIBLE);
                }
                break;
            case MotionEvent.ACTION_MOVE:

                setButtonVisibility(imageView, View.INVISIBLE);
                imageView.onTouchEvent(event);

                break;
            case MotionEvent.ACTION_POINTER_UP:

                setCheckPointForFamily(imageView, false);
                imageView.setThroughCheckTouch(false);
                saveCurrentImageMatrix2();
                setButtonVisibility(imageView, View.INVISIBLE);
                setPreviewFrameVisibility2(imageView, View.INVISIBLE);
                break;
        }
        return isOver;
    }

    /**
     * Sets the check-point flag on a view and on every member of its family; a null view is
     * ignored.
     */
    private void setCheckPointForFamily(SignActionImageView imageView,
                                        boolean checkPoint) {
        if (imageView == null) {
            return;
        }
        imageView.setCheckPointNextView(checkPoint);
        Set<SignActionImageView> family = imageView.getFamily();
        for (SignActionImageView v : family) {
            v.setCheckPointNextView(checkPoint);
        }
    }

    private void setCheckPointForCurrent(boolean checkPoint) {
        if (currentSignImage == null) {
            return;
        }
        currentSignImage.setCheckPointNextView(checkPoint);
        Set<SignActionImageView> family = currentSignImage.getFamily();
        for (SignActionImageView v : family) {
            v.setCheckPointNextView(checkPoint);
        }
    }

    /**
     * Toggles the delete buttons of saved-sign items, whose layouts carry tag 2131232893 as true.
     * Index 0 is skipped because asyncSetUpList places the add item there.
     */
    private void setDeleteButtonsVisibility(int visibility) {
        RelativeLayout choiceLayout;
        View deleteButton;

        int count = itemList.getChildCount();
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                continue;
            }
            choiceLayout = (RelativeLayout) itemList.getChildAt(i);
            if ((Boolean) choiceLayout.getTag(2131232893)) {
                deleteButton = choiceLayout
                        .findViewById(R.id.sign_delete_button);
                deleteButton.setVisibility(visibility);
            }
        }
    }


    private Menu optionsMenu;

    /**
     * Menu item 2131822376 is shown and this fragment's entry enabled for VISIBLE. For any other
     * value this fragment's entry is disabled, and the item stays visible only while the callback
     * reports another enabled entry. Nothing happens without a menu, item or callback.
     */
    private void updateSaveMenuVisibility(final int visibility) {
        if (AppLogger.isEnabled())
            AppLogger.debug(TAG, TAG + "setvisibilitysaveicon() "
                + visibility);

        if (optionsMenu == null) {
            return;
        }

        MenuItem item = optionsMenu.findItem(2131822376);
        if (item != null && signCallback != null) {
            if (visibility == View.VISIBLE) {
                item.setVisible(true);
                signCallback.setItemEnabled(getId(), true);
            } else {
                signCallback.setItemEnabled(getId(), false);
                item.setVisible(signCallback.hasEnabledItems());
            }
        }
    }

    /**
     * Moves the selection marker (child 1 of the item layout) from the old item to the one whose
     * tag equals the given tag. When findViewWithTag finds none, every item's sticker_image tag is
     * compared with the tag as an Integer; matches get the marker shown and the rest hidden.
     */
    private void changeCurrentFocus(final Object tag) {

        if (tag == null) {
            AppLogger.error(TAG, "changeCurrentFocus tag is null");
            return;
        }

        if (currentFocus != null) {
            RelativeLayout choiceLayout = (RelativeLayout) currentFocus
                    .getParent();
            choiceLayout.getChildAt(1).setVisibility(View.INVISIBLE);
        }

        currentFocus = (ClickChangeImageView) itemList.findViewWithTag(tag);
        if (currentFocus != null) {
            RelativeLayout choiceLayout = (RelativeLayout) currentFocus
                    .getParent();
            choiceLayout.getChildAt(1).setVisibility(View.VISIBLE);
        } else {
            int type = (Integer) tag;
            for (int i = 0; i < itemList.getChildCount(); i++) {
                RelativeLayout choiceLayout = (RelativeLayout) itemList
                        .getChildAt(i);
                ClickChangeImageView imageView = (ClickChangeImageView) choiceLayout
                        .findViewById(R.id.sticker_image);
                // Both sides are unboxed, so the tags compare by value.
                if ((Integer) imageView.getTag() == type) {
                    currentFocus = imageView;
                    choiceLayout.getChildAt(1).setVisibility(View.VISIBLE);
                } else {
                    choiceLayout.getChildAt(1).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Turns signStore flag 2131822049 and the activity toolbar on when any sign is placed and off
     * when none is.
     */
    final void refreshSignMenu() {
        SignActivity activity = (SignActivity) getActivity();
        if (signStore.count() > 0) {
            signStore.setItemFlag(2131822049, true);
            activity.updateToolbar(true);
        } else {
            signStore.setItemFlag(2131822049, false);
            activity.updateToolbar(false);
        }
    }

    /**
     * Deletes a saved sign item. Every placed sign built from it (tag 2131232893 true and the same
     * tag string) is removed with its handles, followed by the list item, its name in
     * SIGN_IMAGE_NAMES and its files. Deleting the last saved name also leaves delete mode.
     */
    public void deleteCustomSign(ClickChangeImageView imageView) {
        String stringTag = (String) imageView.getTag();
        if (stringTag == null) {
            AppLogger.error(TAG, "deleteCustomSign stringTag is null");
            return;
        }
        FrameLayout frameLayout = (FrameLayout) getActivity().findViewById(
                R.id.preview_layout);
        int count = frameLayout.getChildCount();
        SignActionImageView signImageView;
        List<SignActionImageView> deletables = new ArrayList<SignActionImageView>();
        // Matches are collected first and removed after the loop, because removing children while
        // indexing would shift the remaining indices.
        for (int i = 0; i < count; i++) {
            signImageView = (SignActionImageView) frameLayout.getChildAt(i);
            if (signImageView != null
                    && signImageView.getId() == R.id.sign_image) {
                if (signImageView.getTag(2131232893) != null
                        && (Boolean) signImageView
                        .getTag(2131232893)) {
                    String currentTag = (String) signImageView.getTag();
                    // Signs whose tag is null are not skipped and are removed as well.
                    if (currentTag != null && !currentTag.equals(stringTag)) {
                        continue;
                    }

                    for (SignActionImageView v : signImageView.getFamily()) {
                        deletables.add(v);
                    }
                    deletables.add(signImageView);
                    signStore.detach(signImageView);

                    if (currentSignImage == signImageView) {
                        currentSignImage = null;
                    }
                }
            }
        }

        for (SignActionImageView v : deletables) {
            frameLayout.removeView(v);
        }

        RelativeLayout choiceLayout = (RelativeLayout) imageView.getParent();
        itemList.removeView(choiceLayout);
        if (currentFocus == imageView) {
            currentFocus = null;
        }

        String prefSignImageNames = prefs.getString("SIGN_IMAGE_NAMES", "");
        String[] strNamesArray;

        // Rebuilds the comma list without the deleted name: "a,b,c" without "b" becomes "a,c", and
        // a lone name leaves "". Every copy of the name is dropped.
        if (prefSignImageNames.contains(",")) {
            strNamesArray = prefSignImageNames.split(",");
        } else {
            strNamesArray = new String[1];
            strNamesArray[0] = prefSignImageNames;
        }

        prefSignImageNames = "";

        for (String name : strNamesArray) {
            if (!name.equals(stringTag)) {
                if ("".equals(prefSignImageNames)) {
                    prefSignImageNames = prefSignImageNames + name;
                } else {
                    prefSignImageNames = prefSignImageNames + "," + name;
                }
            }
        }
        prefs.edit().putString("SIGN_IMAGE_NAMES", prefSignImageNames)
                .commit();

        if (imageView.getTag(2131821352) != null
                && (Boolean) imageView.getTag(2131821352)) {
            // File names reuse the part after the first underscore: "handSignPreview_12" gives
            // "handSignThumb_12", "handSignPath_12" and "handSignConfig_12".
            String thumb = "handSignThumb_"
                    + stringTag.substring(stringTag.indexOf("_") + 1);
            String pathFile = "handSignPath_"
                    + stringTag.substring(stringTag.indexOf("_") + 1);
            String configFile = "handSignConfig_"
                    + stringTag.substring(stringTag.indexOf("_") + 1);

            // delete file
            try {
                getActivity().deleteFile(thumb);
                getActivity().deleteFile(pathFile);
                getActivity().deleteFile(configFile);
            } catch (Exception e) {
                AppLogger.errorWithCause(TAG, "save error", e);
            }
        } else if (imageView.getTag(2131822148) != null
                && (Boolean) imageView.getTag(2131822148)) {
            // Text signs also use the "handSignConfig_" prefix for their config file.
            String thumb = "textSignThumb_"
                    + stringTag.substring(stringTag.indexOf("_") + 1);
            String configFile = "handSignConfig_"
                    + stringTag.substring(stringTag.indexOf("_") + 1);

            // delete file
            try {
                getActivity().deleteFile(thumb);
                getActivity().deleteFile(configFile);
            } catch (Exception e) {
                AppLogger.errorWithCause(TAG, "save error", e);
            }
        }
        // delete file
        try {
            // The item's tag is itself a file name and is deleted for either kind.
            getActivity().deleteFile(stringTag);
        } catch (Exception e) {
            AppLogger.errorWithCause(TAG, "save error", e);
        }

        if (prefSignImageNames.equals("")) {
            exitDeleteMode();
        }
        refreshSignMenu();
    }

    /**
     * Callers run asyncSetUpList right after, which appends the add tag to this fresh list.
     */
    public void initSignList() {
        itemTags = new ArrayList();
    }


    /**
     * Adds one built-in or add item to the list. Sizes come from the smaller screen side: 1080
     * gives an item of 1080 * 0.8 / 5.5 = 157 px and a margin of 19 px, with the image 5 px
     * smaller at density 1.0. Tag 2131821336 starts true and becomes false when signStore already
     * holds a sign whose Integer tag equals this type.
     */
    public void addSignItemView(List imageIds, List previewIds, int type) {
        // サインのリストを表示

        Point displaySize = screenSize;
        int displayWidth = displaySize.x;
        int displayHeight = displaySize.y;

        float dispMin = displayWidth < displayHeight ? displayWidth
                : displayHeight;


        int selectSize = (int) (dispMin * 0.8f * (1 / 5.5f));
        int empty = (int) (dispMin * 0.1f * (1 / 5.5f));

        RelativeLayout addLayout = (RelativeLayout) inflater.inflate(
                R.layout.sign_choice_list_item, null);
        ClickChangeImageView imageView = (ClickChangeImageView) addLayout
                .findViewById(R.id.sticker_image);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView
                .getLayoutParams();
        DisplayMetrics dm = EditUtilities.getDisplayMetrics(getActivity());
        if (dm.density == 1.0f) {
            params.height = selectSize - 5;
            params.width = params.height;
        } else {
            params.width = selectSize;
            params.height = selectSize;
        }


        imageView.setLayoutParams(params);
        imageView.setMaxClickCount(imageIds.size());
        imageView.setScaleType(ScaleType.FIT_CENTER);

        List signImages = signStore.getItems();

        imageView.setTag(2131821336, true);

        for (SignActionImageView v : (List<SignActionImageView>) signImages) {
            Object tag = v.getTag();
            if (tag instanceof Integer) {
                Integer intTag = (Integer) tag;
                if (intTag == type) {
                    imageView.setTag(2131821336, false);
                }
            }
        }

        imageView.setOnClickListener(this);
        imageView.setTag(2131821352, false);
        imageView.setTag(2131232827, false);
        imageView.setTag(2131822148, false);
        addLayout.setTag(2131232893, false);
        imageView.setTag(2131232893, false);

        // The type doubles as a tag key set to true. If the current focus carries the same key,
        // the focus moves to this newly built item and its marker region is shown, so the
        // selection survives list rebuilds.
        if (type > 0) {
            imageView.setTag(Integer.valueOf(type));
            imageView.setTag(type, true);

            if (currentFocus != null
                    && currentFocus.getTag(type) != null
                    && (Boolean) currentFocus.getTag(type)) {
                currentFocus = imageView;
                imageView.setTag(2131821336, false);
                addLayout.findViewById(R.id.sign_remaining_region)
                        .setVisibility(View.VISIBLE);
            }
        }

        if (previewIds != null && previewIds.size() > 0) {
            imageView.setDrawableIdsWithPreview(imageIds, previewIds);

        } else {
            imageView.setDrawableIds(imageIds);
        }
        // The add item, when built with nothing focused, hides its marker region, takes the type
        // as its view id and hides the current sign.
        if ((currentFocus == null) && (type == 2131232827)) {
            ((FrameLayout) addLayout.findViewById(R.id.sign_remaining_region))
                    .setVisibility(View.INVISIBLE);
            addLayout.setId(type);
            hideSignImage();
        }

        itemList.addView(addLayout);

        // Margins and gravity are set after addView, because the item only has
        // LinearLayout.LayoutParams once the list has added it.
        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) addLayout
                .getLayoutParams();
        params2.setMargins(empty, empty, empty, empty);
        params2.gravity = Gravity.CENTER;
        addLayout.setLayoutParams(params2);

        FrameLayout frameView = (FrameLayout) addLayout
                .findViewById(R.id.sign_remaining_region);

        // The marker region gets the full item size, not the reduced size used for the image at
        // density 1.0.
        params = (RelativeLayout.LayoutParams) frameView
                .findViewById(R.id.sign_remaining_region).getLayoutParams();
        params.height = selectSize;
        params.width = selectSize;
        frameView.setLayoutParams(params);

    }

    public boolean isDeleteMode() {
        return deleteMode;
    }

    /**
     * Decides whether the current sign's center lies on the displayed edited image. Without a
     * sign, image view or cache bitmap it returns the inverse of the stored is_sign_set_to_center.
     * Otherwise the bounds are the image translation plus scale times bitmap size, with width,
     * height and scales swapped when sumDegree is not a multiple of 180. Example: translation
     * (100, 200), scale 0.5 and an 800 by 600 bitmap accept centers with x from 100 to 500 and y
     * from 200 to 500.
     */
    public boolean isSignOverPreview() {

        SharedPreferences prefs = this.prefs;

        boolean mIsOver = !prefs.getBoolean("is_sign_set_to_center", false);

        SignActivity parentActivity = (SignActivity) getActivity();
        SharedPreferences.Editor editor = this.prefs.edit();
        if (currentSignImage != null && parentActivity != null) {

            if (AppLogger.isEnabled())
                AppLogger.debug(TAG, TAG +
                ".isSignAndEditImageOver() check now");
            float curX = currentSignImage.bitmapCenterX;
            float curY = currentSignImage.bitmapCenterY;

            EditImageView editView = parentActivity.getImageView();
            if (editView != null) {
                float[] previewMatrixValues = new float[9];

                editView.getImageMatrix().getValues(previewMatrixValues);

                float editScaleX = previewMatrixValues[Matrix.MSCALE_X];
                // The scale is taken as the length of the matrix column, so rotation does not
                // shrink it.
                editScaleX = (float) Math.sqrt(editScaleX * editScaleX
                        + previewMatrixValues[Matrix.MSKEW_Y]
                        * previewMatrixValues[Matrix.MSKEW_Y]);

                float editScaleY = previewMatrixValues[Matrix.MSCALE_Y];
                editScaleY = (float) Math.sqrt(editScaleY * editScaleY
                        + previewMatrixValues[Matrix.MSKEW_X]
                        * previewMatrixValues[Matrix.MSKEW_X]);
                if (editView.getCache() != null) {
                    float width = editView.getCache().getWidth();
                    float height = editView.getCache().getHeight();
                    float sumDegree = editView.sumDegree;

                    // if回転対策
                    if (sumDegree % 180 != 0) {
                        float temp = height;
                        height = width;
                        width = temp;
                        temp = editScaleY;
                        editScaleY = editScaleX;
                        editScaleX = temp;
                    }

                    if ((previewMatrixValues[Matrix.MTRANS_X] <= curX && curX <= previewMatrixValues[Matrix.MTRANS_X]
                            + editScaleX * width)
                            && (previewMatrixValues[Matrix.MTRANS_Y] <= curY && curY <= previewMatrixValues[Matrix.MTRANS_Y]
                            + editScaleY * height)) {
                        mIsOver = true;
                    } else {
                        mIsOver = false;
                    }


                    // The bitmap size is saved after any swap, so it matches the displayed
                    // orientation.
                    editor.putFloat("saved_back_preview_width", width);
                    editor.putFloat("saved_back_preview_height", height);
                }
            }
        }

        if (AppLogger.isEnabled())
            AppLogger.debug(TAG, TAG
                + ".ischeckover() isOver : " + mIsOver);

        // This flag and any sizes above are committed on every call, whatever the result.
        editor.putBoolean("is_sign_set_according_to_prev_artfilter_image",
                true);
        editor.commit();

        return mIsOver;

    }

    /**
     * Fills s by calling Display.getSize through reflection; without that method it falls back to
     * getWidth and getHeight. Other reflection failures are only logged and leave s unchanged,
     * which for a new Point is (0, 0).
     */
    void getRealSize(Display d, Point s) {
        try {
            Method getResolution = Display.class
                    .getMethod("getSize",
                            Class.forName("android.graphics.Point"));
            getResolution.invoke(d, s);
        } catch (NoSuchMethodException e) {
            s.x = d.getWidth();
            s.y = d.getHeight();
        } catch (ClassNotFoundException e) {
            AppLogger.errorWithCause(TAG, "ClassNotFoundException", e);
        } catch (IllegalArgumentException e) {
            AppLogger.errorWithCause(TAG, "IllegalArgumentException", e);
        } catch (IllegalAccessException e) {
            AppLogger.errorWithCause(TAG, "IllegalAccessException", e);
        } catch (InvocationTargetException e) {
            AppLogger.errorWithCause(TAG, "InvocationTargetException", e);
        }
    }

    /**
     * Clears every placed sign, the focus and delete mode, then rebuilds the list from scratch.
     */
    public void resetSigns() {
        if (settingPreview) {
            settingPreview = false;
        }
        if (currentFocus != null) {
            RelativeLayout choiceLayout = (RelativeLayout) currentFocus
                    .getParent();
            choiceLayout.getChildAt(1).setVisibility(View.INVISIBLE);
        }
        if (deleteMode) {
            exitDeleteMode();
        }
        ((FrameLayout) getActivity().findViewById(R.id.preview_layout)).removeAllViews();
        signStore.clearSigns();
        currentSignImage = null;
        currentFocus = null;
        refreshSignMenu();
        initSignList();
        asyncSetUpList();
    }

    /**
     * Adds a saved sign item showing its thumbnail and, when given, its preview bitmap. Such items
     * take mode 1, carry tag 2131232893 as true and answer long clicks. When SIGN_IMAGE_NEW is set
     * and the name equals SIGN_IMAGE_NEW_NAME, the item becomes the focus and either rebuilds the
     * current sign (after an edit) or places a new one. The flag is then cleared, so later items
     * do not match.
     */
    public void addSavedSignItem(Bitmap thumb, Bitmap preview, int type,
                                 String name) {

        Point displaySize = screenSize;
        int displayWidth = displaySize.x;
        int displayHeight = displaySize.y;

        final int dispMin = displayWidth < displayHeight ? displayWidth
                : displayHeight;

        FragmentActivity activity = getActivity();
        if (activity == null) {
            AppLogger.debugIfLoggable(TAG, "initPrivateSignList skip (activity is null)");
            return;
        }
        int selectSize = (int) (dispMin * 0.8f * (1 / 5.5f));
        int empty = (int) (dispMin * 0.1f * (1 / 5.5f));

        Matrix resMatrix = new Matrix();
        float previewSize = 0.14545456f;
        resMatrix.postScale(previewSize, previewSize);

        // The thumbnail is scaled with filtering to the same square item size that addSignItemView
        // computes.
        Bitmap scaledThumb = Bitmap.createScaledBitmap(thumb, selectSize, selectSize, true);

        RelativeLayout layout = (RelativeLayout) inflater.inflate(
                R.layout.sign_choice_list_item, null);
        ClickChangeImageView imageView = (ClickChangeImageView) layout
                .findViewById(R.id.sticker_image);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView
                .getLayoutParams();
        DisplayMetrics dm = EditUtilities.getDisplayMetrics(getActivity());
        if (dm.density == 1.0f) {
            params.height = selectSize - 5;
            params.width = params.height;
        } else {
            params.width = selectSize;
            params.height = selectSize;
        }

        imageView.setLayoutParams(params);

        if (preview != null) {
            imageView.setPreviewBitmaps(scaledThumb, preview, activity);
        } else {
            imageView.setImageBitmap(thumb);
        }

        if (AppLogger.isEnabled()) {
            AppLogger.debug(TAG, "bitmap size for thumbnail: " + scaledThumb.getHeight());
        }

        imageView.setMode(1);
        imageView.setScaleType(ScaleType.CENTER_INSIDE);
        imageView.setOnClickListener(this);
        imageView.setOnLongClickListener(this);
        imageView.setTag(2131821352, false);
        imageView.setTag(2131232827, false);
        imageView.setTag(2131822148, false);
        layout.setTag(2131232893, true);
        imageView.setTag(2131232893, true);

        // asyncSetUpList passes type 0 for names with an unknown prefix, so such items get neither
        // a type flag nor a name tag.
        if (type > 0) {
            imageView.setTag(type, true);
            imageView.setTag(name);

            if (prefs.getBoolean("SIGN_IMAGE_NEW", false)) {
                String lastName = prefs.getString("SIGN_IMAGE_NEW_NAME", "");
                if (name.equals(lastName) && !lastName.equals("")) {
                    if (currentFocus != null) {
                        RelativeLayout choiceLayout = (RelativeLayout) currentFocus
                                .getParent();
                        choiceLayout.getChildAt(1).setVisibility(View.INVISIBLE);
                    }
                    currentFocus = imageView;

                    if (returnFromEdit) {
                        setPreviewFromCurrent();
                        returnFromEdit = false;
                    } else {

                        if (currentSignImage != null) {
                            setButtonVisibility(currentSignImage,
                                    View.INVISIBLE);
                            setPreviewFrameVisibility2(currentSignImage,
                                    View.INVISIBLE);
                        }
                        // Placement failures are only printed, so the list build carries on.
                        try {
                            setPreviewImage2();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    layout.findViewById(R.id.sign_remaining_region)
                            .setVisibility(View.VISIBLE);

                    prefs.edit().putBoolean("SIGN_IMAGE_NEW",
                            false).commit();
                }
            }
        }

        itemList.addView(layout);

        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) layout
                .getLayoutParams();
        params2.setMargins(empty, empty, empty, empty);
        params2.gravity = Gravity.CENTER;
        layout.setLayoutParams(params2);

        FrameLayout frameView = (FrameLayout) layout
                .findViewById(R.id.sign_remaining_region);

        params = (RelativeLayout.LayoutParams) frameView
                .findViewById(R.id.sign_remaining_region).getLayoutParams();
        params.height = selectSize;
        params.width = selectSize;
        frameView.setLayoutParams(params);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (AppLogger.isEnabled())
            AppLogger.debug(TAG, "onActivityCreated");

        // Kept so that setSignVisibility can tell whether the container exists.
        previewContainer = (FrameLayout) getActivity().findViewById(R.id.previewContainer);

        Activity activity = getActivity();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        screenSize = new Point();
        getRealSize(display, screenSize);
    }

    /*
         * (non-Javadoc)
         *
         * @see
         * android.view.View.OnClickListener#onClick(android.view.View)
         */
    @Override
    public void onClick(View v) {
        // Clicks are dropped while a sign is being placed, while paused, and within 500 ms of the
        // last touch or click.
        if (settingPreview) {
            return;
        }

        if (paused) {
            return;
        }

        if ((lastTouchTime + 500) >= System.currentTimeMillis()) {
            return;
        }

        SignActivity parent = (SignActivity) getActivity();
        if (parent == null) {
            AppLogger.debugIfLoggable(TAG, "onClick skip (activity is null)");
            return;
        }
        // In edit mode a click only re-enters edit mode on the activity.
        if (parent.editMode) {
            parent.enterEditMode();
            return;
        }

        if (AppLogger.isEnabled()) {
            if (currentSignImage != null) {
                AppLogger.debug(TAG, TAG + "Status of images/ curSignImage.scaleMode:"
                    + currentSignImage.scaleMode
                    + "/ curSignImage.rotateMode:"
                    + currentSignImage.rotateMode
                    + "/ curSignImage.dragMode:"
                    + currentSignImage.drugMode);

            }
        }
        lastTouchTime = System.currentTimeMillis();

        // With 20 or more placed signs every click shows the limit dialog, unless delete mode is
        // on.
        if (!deleteMode && signStore.count() > 19) {
            ((SignActivity) getActivity())
                    .showMessageDialog(R.string.sign_image_limit_dialog_title);
            return;
        }

        // The add item first leaves delete mode if it is on; otherwise it refuses when 20 or more
        // names are saved, and else asks whether to make a hand or text sign.
        if (v.getTag(2131232827) != null
                && (Boolean) v.getTag(2131232827)) {
            if (deleteMode) {
                exitDeleteMode();
                return;
            }

            String filterList = prefs.getString("SIGN_IMAGE_NAMES", "");
            if (!"".equals(filterList)) {
                String[] strArray;

                if (filterList.contains(",")) {
                    strArray = filterList.split(",");
                } else {
                    strArray = new String[1];
                    strArray[0] = filterList;
                }

                if (strArray.length > 19) {
                    ((SignActivity) getActivity())
                            .showMessageDialog(R.string.sign_image_limit_dialog_title);
                    return;
                }
            }

            //サイン（手書き or 文字）種類選択
            SignTypeDialog dialog = new SignTypeDialog();
            dialog.setHostFragment(this);
            dialog.show(getActivity().getSupportFragmentManager(), "SelectType");
            Utilities.setDefaultDialogFontSize(dialog.getDialog());
        } else if (deleteMode) {
            // In delete mode a click on any other item deletes it.
            deleteCustomSign((ClickChangeImageView) v);
        } else {
            // 素材サインを選択した時
            if (currentFocus == null) {
                // Otherwise the clicked item becomes the focus, its marker replacing the old
                // item's, and a new sign is placed; the tabs stay disabled until PreviewPostTask
                // re-enables them.
                currentFocus = (ClickChangeImageView) v;
                RelativeLayout choiceLayout = (RelativeLayout) currentFocus
                        .getParent();
                choiceLayout.getChildAt(1).setVisibility(View.VISIBLE);
            } else {
                if (currentFocus != v) {
                    RelativeLayout choiceLayout = (RelativeLayout) currentFocus
                            .getParent();
                    choiceLayout.getChildAt(1).setVisibility(View.INVISIBLE);

                    choiceLayout = (RelativeLayout) v.getParent();
                    choiceLayout.getChildAt(1).setVisibility(View.VISIBLE);
                }

                setButtonVisibility(currentSignImage,
                        View.INVISIBLE);
                setPreviewFrameVisibility2(currentSignImage,
                        View.INVISIBLE);

                currentFocus = (ClickChangeImageView) v;
            }

            ((MainTabActivity) parent.getParent())
                    .setTabEnabled(false);
            setPreviewImage2();
        }
    }

    /*
         * (non-Javadoc)
         *
         * @see
         * android.content.ComponentCallbacks#onConfigurationChanged(android
         * .content.res.Configuration)
         */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Nothing to update until a sign and its saved matrix exist.
        if (savedMatrix == null || currentSignImage == null) {
            return;
        }

        Activity activity = getActivity();
        WindowManager wm = (WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        screenSize = new Point();
        getRealSize(display, screenSize);
        currentSignImage.setScaleType(ScaleType.MATRIX);

        for (SignActionImageView v : currentSignImage.getFamily()) {
            v.setScaleType(ScaleType.MATRIX);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppLogger.isEnabled()) AppLogger.debug(TAG, TAG + ".onCreate");

        setHasOptionsMenu(true);

        initSignList();

        prefs = getActivity().getSharedPreferences("edit_sign",
                Context.MODE_PRIVATE);
        SharedPreferences prefs2 = getActivity().getSharedPreferences(
                "SelectFilterActivityPref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        // The flag defaults to true, so a first run resets the focus, the frame visibility and the
        // six color counters that saveCurrentImageMatrix2 writes.
        if (prefs2.getBoolean("request_initialize_color_valiation", true)) {
            editor.putInt("request_focus", 0);
            editor.putInt("sign_frame_visibility", 0);
            editor.putInt("request_color_valiation_1", 0);
            editor.putInt("request_color_valiation_2", 0);
            editor.putInt("request_color_valiation_3", 0);
            editor.putInt("request_color_valiation_4", 0);
            editor.putInt("request_color_valiation_5", 0);
            editor.putInt("request_color_valiation_6", 0);
        }

        editor.putInt("sign_frame_memoly", 0);
        editor.putInt("last_sign_frame_alpha", 0);

        // bitmap_min_size
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Only the bounds are decoded, so the resource's width is read without allocating a
        // bitmap.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), 2131232893, opt);
        float w = opt.outWidth;
        DisplayMetrics dm = EditUtilities.getDisplayMetrics(getActivity());
        float scale = dm.density;
        // The minimum width is twice the resource width less a density-specific margin: density
        // 2.0 and width 48 give 2 * (48 - 8) = 80; other densities use the plain width.
        if (scale == 1.5f) {
            float w2 = w - 5;
            editor.putFloat("bitmap_min_size_x", 2 * w2);
        } else if (scale == 2.0f) {
            float w2 = w - 8;
            editor.putFloat("bitmap_min_size_x", 2 * w2);
        } else if (scale == 3.0f) {
            float w2 = w - 20;
            editor.putFloat("bitmap_min_size_x", 2 * w2);
        } else {
            editor.putFloat("bitmap_min_size_x", 2 * w);
        }

        editor.commit();

        // Leaves the reset flag true for the next creation.
        prefs2.edit()
                .putBoolean("request_initialize_color_valiation", true).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (AppLogger.isEnabled())
            AppLogger.debug(TAG, "onCreateView");
        this.inflater = inflater;

        // Created on the thread running onCreateView, so the tasks that setPreviewImage2 and
        // GlobalLayoutPreviewListener post run on that thread.
        handler = new Handler();

        return inflater.inflate(R.layout.sign_layout, container, false);
    }

    @Override
    public void onDestroy() {
        // Stores the inverse of the overlap check, which itself also commits preference values.
        prefs.edit().putBoolean("is_sign_set_to_center", !isSignOverPreview())
                .commit();

        super.onDestroy();
    }

    /*
         * (non-Javadoc)
         *
         * @see
         * android.view.View.OnFocusChangeListener#onFocusChange(android.view
         * .View, boolean)
         */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (AppLogger.isEnabled())
            AppLogger.debug(TAG, "onFocusChange: " + TAG);
    }

    @Override
    public boolean onLongClick(View view) {
        // Only saved items register this listener; a long click shows all delete buttons and
        // enters delete mode.
        if (itemList == null) {
            return false;
        } else {
            setDeleteButtonsVisibility(View.VISIBLE);
            deleteMode = true;
        }
        return true;
    }

    @Override
    public void onPause() {

        if (AppLogger.isEnabled())
            AppLogger.debug(TAG, "onPause signFragment");

        SignActivity activity = (SignActivity) getActivity();

        // The overlap result is stored under overlapPrefKey and, inverted, as
        // is_sign_set_to_center; isSignOverPreview runs once for each.
        prefs.edit().putBoolean(overlapPrefKey, isSignOverPreview()).commit();

        // The transform is saved only when the activity reports a change.
        if (activity.signUpdated == true) {
            saveSignParams();
        }

        // paused makes onClick and onTouch ignore input until onResume.
        paused = true;
        prefs.edit().putBoolean("is_sign_set_to_center", !isSignOverPreview())
                .commit();

        super.onPause();
    }

    @Override
    public void onResume() {
        if (AppLogger.isEnabled())
            AppLogger.debug(TAG, "onResume signfragment");

        // signStore is first obtained here, so the methods using it depend on onResume having run.
        if (signStore == null) {
            signStore = EditParams.getInstance();
        }
        Activity activity = getActivity();
        display = ((WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenSize = new Point();
        getRealSize(display, screenSize);
        boolean isNew = prefs.getBoolean("SIGN_IMAGE_NEW", false);
        boolean needsClear = prefs.getBoolean("SIGN_IMAGE_CLEAR", false);

        // SIGN_IMAGE_CLEAR without a new sign removes the current sign when it is a hand sign,
        // then clears the flag.
        if (!isNew && needsClear) {

            SignActionImageView imageView = currentSignImage;
            if (imageView != null) {
                String id = (String) imageView.getTag();
                if (id != null && id.startsWith("handSignPreview_")) {
                    removeCurrentSign();
                }
            }
            prefs.edit().putBoolean("SIGN_IMAGE_CLEAR", false)
                    .commit();

        }

        // The list is rebuilt when a new sign was saved or on the first resume.
        if (isNew || firstResume) {
            initSignList();
            asyncSetUpList();
            if (firstResume) {
                firstResume = !firstResume;
            }
        }

        // Frame visibility follows the first family member's visibility in iteration order; the
        // loop stops after one member.
        if (currentSignImage != null) {
            Set<SignActionImageView> family = currentSignImage.getFamily();
            for (SignActionImageView v : family) {
                setPreviewFrameVisibility2(currentSignImage,
                        v.getVisibility());
                break;
            }
        }

        paused = false;
        if (returnFromEdit) {
            returnFromEdit = false;
        }

        super.onResume();
    }

    /*
         * (non-Javadoc)
         *
         * @see
         * android.view.View.OnTouchListener#onTouch(android.view.View,android
         * .view.MotionEvent)
         */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Routes touches for the sign views and their action views. While paused it declines the
        // event; while placing it consumes and ignores it; in delete mode a touch only leaves
        // delete mode. Two fingers on an idle sign go to the pinch and two-finger handlers, and
        // more fingers are consumed unhandled. Single-finger events go to the handler for the
        // view's id.
        if (AppLogger.isEnabled())
            AppLogger.debug(TAG, TAG + ".onTouch(): " + System.currentTimeMillis());

        SignActivity activity = (SignActivity) getActivity();
        if (activity == null) {
            AppLogger.debugIfLoggable(TAG, "onTouch skip (activity is null)");
            return false;
        }
        if (paused) {
            return false;
        }

        if (settingPreview) {
            return true;
        }
        //選択中のiconをdelete modeの解除する。
        if (deleteMode) {
            exitDeleteMode();
            return true;
        }

        SignActionImageView imageView = (SignActionImageView) v;

        float x = event.getX();
        float y = event.getY();

        // A pinch starts only when the second finger arrives within 500 ms of the last touch with
        // the first finger over the view; multiTouch then stays set until a single-finger event.
        if (event.getPointerCount() == 2
                && (currentSignImage != null && !currentSignImage.rotateMode && !currentSignImage.scaleMode)) {
            boolean isOver = imageView.checkTouchPoint(event.getX(0),
                    event.getY(0));
            if (System.currentTimeMillis() < (lastTouchTime + 500)) {
                if (isOver) {
                    multiTouch = true;
                }
            }

            if (multiTouch) {
                handleMultiTouchPointer(imageView, event);
                handleRotateMultiTouch(imageView, event);
                firstTouch = false;
            }
            return true;
        } else if (event.getPointerCount() > 1) {
            if (AppLogger.isEnabled())
                AppLogger.debug(TAG, TAG
                    + ".ontouch get point > 1");

            return true;
        }

        if (currentSignImage == null) {
            if (AppLogger.isEnabled())
                AppLogger.debug(TAG, TAG
                        + ".ontouch curSignImage is null");
            multiTouch = false;

        }
        // Any single-finger event ends a pinch.
        multiTouch = false;

        switch (v.getId()) {
            case R.id.sign_panel_delete:
                boolean isOver = imageView.checkTouchPoint(x, y);
                if (isOver) {
                    removeCurrentSign();
                    return true;
                }
                break;
            // Handle 2131296678 only raises the sign on a press; the event is not consumed here.
            case 2131296678:
                if (handleActionTouch(imageView, event)) {
                    break;
                }
                break;

            // Handle 2131297508 rotates the sign; the handler's result is not returned, so the
            // event is not consumed here.
            case 2131297508:
                if (handleRotateTouch(imageView, event)) {
                    break;
                }
                break;

            // Handle 2131296617: a press on a handle of another sign only makes that sign current.
            // A press on the current sign's handle sets returnFromEdit and opens the hand or text
            // editor, chosen by the focused item's tags.
            case 2131296617:
                if (imageView.checkTouchPoint(x, y)) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        if (imageView.getSignImage() != currentSignImage) {
                            currentSignImage = imageView.getSignImage();
                            return true;
                        }

                        // 編集画面に移行
                        if (currentFocus.getTag(2131821352) != null
                                && (Boolean) currentFocus
                                .getTag(2131821352)) {
                            returnFromEdit = true;
                            launchHandSignEdit((String) currentFocus.getTag());
                        } else if (currentFocus
                                .getTag(2131822148) != null
                                && (Boolean) currentFocus
                                .getTag(2131822148)) {
                            String tag = (String) currentFocus.getTag();
                            returnFromEdit = true;
                            launchTextSignEdit(tag);
                        }
                    }
                    return true;
                }
                break;

            // A hit on a sign makes it current, hiding the old sign's frame and buttons and moving
            // the list focus to its item, then hands the event to handleSignTouch. A miss ends any
            // drag on release and hides frame and buttons when the sign is idle.
            case R.id.sign_image:
                if (imageView.checkTouchPoint(x, y)) {

                    if (currentSignImage == null) {
                        currentSignImage = imageView;
                    }
                    if (imageView != currentSignImage
                            || currentFocus == null) {
                        setButtonVisibility(currentSignImage,
                                View.INVISIBLE);
                        setPreviewFrameVisibility2(currentSignImage,
                                View.INVISIBLE);
                        currentSignImage = imageView;
                        changeCurrentFocus(imageView.getTag());
                    }
                    return handleSignTouch(imageView, event);
                } else {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        imageView.setDrugMode(false);
                        setButtonVisibility(imageView,
                                View.INVISIBLE);
                        setPreviewFrameVisibility2(imageView,
                                View.INVISIBLE);
                        saveCurrentImageMatrix2();
                    }
                    if (!imageView.rotateMode && !imageView.scaleMode
                            && !imageView.drugMode) {
                        setButtonVisibility(imageView,
                                View.INVISIBLE);
                        setPreviewFrameVisibility2(imageView,
                                View.INVISIBLE);
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Rebuilds the item list: the add item first, then one item per name in SIGN_IMAGE_NAMES, from
     * the last stored name to the first. Names starting with "handSignPreview_" or
     * "textSignPreview_" load a matching thumbnail and get the hand or text type; any other name
     * gets type 0 and an empty thumbnail name. Finally the mode, the frame visibility and a done
     * flag are written.
     */
    public void asyncSetUpList() {

        // itemTags gains one add tag per call, which is why callers run initSignList first.
        addAddTag();

        FragmentActivity parent = getActivity();

        if (parent == null) {
            AppLogger.debugIfLoggable(TAG, "asyncSetUpList skip (activity is null)");
            return;
        }

        itemList = (LinearLayout) getView().findViewById(R.id.sign_attach_view);

        itemList.removeAllViews();

        if (AppLogger.isEnabled()) {
            if (currentFocus == null) {

                AppLogger.debug(TAG, "currentFocos: is null");
            } else {

                AppLogger.debug(TAG, "currentFocos: is not null");
            }
        }

        addSignItemView(itemTags, null, 2131232827);
        String signNames = prefs.getString("SIGN_IMAGE_NAMES", "");

        if (!"".equals(signNames)) {

            String[] strNamesArray;

            if (signNames.contains(",")) {
                strNamesArray = signNames.split(",");
            } else {
                strNamesArray = new String[1];
                strNamesArray[0] = signNames;
            }
            Integer tagId;
            String thumb;
            Bitmap thumbBitmap;
            Bitmap fileBitmap;
            String cur;
            for (int i = (strNamesArray.length - 1); i >= 0; i--) {
                cur = strNamesArray[i];
                if (!"".equals(cur)) {
                    tagId = 0;
                    thumb = "";
                    if (cur.startsWith("handSignPreview_")) {
                        thumb = "handSignThumb_"
                                + cur.substring(cur.indexOf("_") + 1);
                        tagId = 2131821352;

                    } else if (cur.startsWith("textSignPreview_")) {
                        thumb = "textSignThumb_"
                                + cur.substring(cur.indexOf("_") + 1);
                        tagId = 2131822148;
                    }

                    thumbBitmap = HandSignSurfaceView.loadBitmap(thumb, parent);

                    fileBitmap = HandSignSurfaceView.loadBitmap(cur, parent);
                    addSavedSignItem(thumbBitmap, fileBitmap, tagId, cur);

                }
            }
        }

        // With nothing focused after the rebuild, the sign is hidden.
        if (currentFocus == null) {
            hideSignImage();
        }

        if (AppLogger.isEnabled()) {
            if (currentFocus == null) {

                AppLogger.debug(TAG, "currentFocos: is null");
            } else {

                AppLogger.debug(TAG, "currentFocos: is not null");
            }
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("request_mode", 102);
        editor.putInt("sign_frame_visibility", View.VISIBLE);
        editor.putBoolean("asyncSetUpHasExeced", true);
        editor.commit();
    }

    public void exitDeleteMode() {
        deleteMode = false;
        setDeleteButtonsVisibility(View.INVISIBLE);
    }

    /**
     * Rebuilds the current sign's drawable from the focused item after returning from an editor.
     * Text signs have the sign and handles reset, the handles placed at plus or minus half the
     * bitmap size and the stored per-tag scale reapplied, times the landscape ratio in landscape.
     * Other signs keep a bitmap scaled to half the display width and get savedMatrix back. The
     * one-shot sign_frame_visibility, default VISIBLE, then sets frame and buttons, and all modes
     * are reset.
     */
    public void setPreviewFromCurrent() {
        if (currentFocus == null || this.currentSignImage == null) {
            hideSignImage();
            return;
        }
        SignActivity parent = (SignActivity) getActivity();
        if (parent == null) {
            return;
        }

        if (settingPreview) {
            if (AppLogger.isEnabled())
                AppLogger.debug(TAG, TAG + " is setting sign preview : skip");
            return;
        }

        if (AppLogger.isEnabled()) {
            AppLogger.debug(TAG, TAG + "Status of images/ curSignImage.scaleMode:"
                + currentSignImage.scaleMode
                + "/ curSignImage.rotateMode:" + currentSignImage.rotateMode
                + "/ curSignImage.dragMode:" + currentSignImage.drugMode);

        }

        settingPreview = true;

        currentSignImage.setFileName("sign_image");

        Resources res = getResources();

        // Saved before the rebuild, so savedMatrix holds the transform that the non-text branch
        // reapplies.
        saveCurrentImageMatrix2();
        SharedPreferences.Editor editor;

        // mainActivityのdispwidth
        SharedPreferences prefsForDisp = parent.getSharedPreferences(
                "SelectFilterActivityPref", Context.MODE_PRIVATE);

        int dispWidth = prefsForDisp.getInt("dispWidth", 0);

        prefs.edit().putInt("sign_image_preview_resource_size", dispWidth)
                .commit();

        // Placeholder, replaced by the scaled bitmap in the branches that scale.
        Bitmap previewImage = Bitmap.createBitmap(100, 100,
                Bitmap.Config.RGB_565);
        Bitmap previewImage2;
        BitmapDrawable drawable;

        // 該当エリアのbitmap取得
        if (currentFocus.getMode() == 0) {
            previewImage2 = ((BitmapDrawable) res
                    .getDrawable(currentFocus.getCurrentPreviewDrawableId()))
                    .getBitmap();

            previewBitmap = previewImage2
                    .copy(Bitmap.Config.ARGB_8888, true);

            editor = prefsForDisp.edit();
            float previewSize = dispWidth * 0.5f;
            // The height-based ratio is stored before the fit below can change the local value:
            // dispWidth 1080 and a height of 180 store 3.0.
            float scale = previewSize / previewImage2.getHeight();
            editor.putFloat("scale_of_sign_preview_to_resource", scale)
                    .commit();

            int intPreviewSize = (int) previewSize;
            previewImage = Bitmap.createScaledBitmap(previewImage2,
                    intPreviewSize, intPreviewSize, false);

            drawable = new BitmapDrawable(res, previewImage);

        } else {
            // Only modes 0 and 1 are handled.
            if (currentFocus.getMode() != 1) {
                if (AppLogger.isEnabled())
                    AppLogger.debug(TAG, "clickchangeImageView mode none :skip");
                return;
            }

            if (AppLogger.isEnabled())
                AppLogger.debug(TAG, TAG + "listmode");

            BitmapDrawable bd3 = ((BitmapDrawable) currentFocus
                    .getImageDrawableForPreviewHighRes());
            previewImage2 = bd3.getBitmap();

            previewBitmap = previewImage2
                    .copy(Bitmap.Config.ARGB_8888, true);

            editor = prefsForDisp.edit();
            float previewSize = dispWidth * 0.5f;
            float scale = previewSize / previewImage2.getHeight();
            editor.putFloat("scale_of_sign_preview_to_resource", scale)
                    .commit();

            if (currentFocus.getTag(2131822148) != null
                    && (Boolean) currentFocus
                    .getTag(2131822148)) {
                drawable = new BitmapDrawable(res, previewImage2);
            } else {
                int intPreviewSizeX;
                int intPreviewSizeY;
                if (previewImage2.getWidth() <= previewImage2.getHeight()) {
                    scale = previewSize / previewImage2.getHeight();
                    intPreviewSizeY = (int) previewSize;
                    intPreviewSizeX = (int) (previewImage2.getWidth() * scale);
                } else {
                    // Wide sources fit their width: 600 by 300 at dispWidth 1080 scale by 0.9 to
                    // 540 by 270.
                    scale = previewSize / previewImage2.getWidth();
                    intPreviewSizeY = (int) (previewImage2.getHeight() * scale);
                    intPreviewSizeX = (int) previewSize;
                }

                previewImage = Bitmap.createScaledBitmap(previewImage2,
                        intPreviewSizeX, intPreviewSizeY, false);

                drawable = new BitmapDrawable(res, previewImage);
            }

            // Keeps the sign's tag equal to the item's tag, which focus lookup and deletion match
            // on.
            currentSignImage.setTag(currentFocus.getTag());
        }

        boolean isText = false;

        if (currentFocus.getTag(2131822148) != null
                && (Boolean) currentFocus.getTag(2131822148)) {
            int imageWidth;
            int imageHeight;
            if ((Boolean) currentFocus.getTag(2131822148)) {
                imageWidth = previewImage2.getWidth();
                imageHeight = previewImage2.getHeight();
            } else {
                imageWidth = previewImage.getWidth();
                imageHeight = previewImage.getHeight();
            }

            // Iterates a copy of the family and adds each member back after the sign's init3 and
            // matrix reset.
            Set<SignActionImageView> family = new HashSet<SignActionImageView>(currentSignImage.getFamily());
            for (SignActionImageView v : family) {
                v.init3();
                v.setImageMatrix(new Matrix());
                v.setScaleType(ScaleType.CENTER);
                switch (v.getId()) {
                    case R.id.sign_panel_delete:
                        // imageWidth / 2 is integer division, so a 401 px wide bitmap puts the
                        // handles at ±200.
                        placeActionView(v, -imageWidth / 2, -imageHeight / 2);
                        break;
                    case 2131296617:
                        placeActionView(v, -imageWidth / 2, imageHeight / 2);
                        break;
                    case 2131296678:
                        placeActionView(v, imageWidth / 2, imageHeight / 2);
                        break;
                    case 2131297508:
                        placeActionView(v, imageWidth / 2, -imageHeight / 2);
                        break;
                    default:
                        break;
                }
            }
            currentSignImage.init3();
            currentSignImage.setImageMatrix(new Matrix());
            currentSignImage.setScaleType(ScaleType.CENTER);

            LayerDrawable layerDrawable = (LayerDrawable) res.getDrawable(R.drawable.sign_preview);
            layerDrawable.setDrawableByLayerId(R.id.sign_preview_menber, drawable);
            String currentTag = (String) currentFocus.getTag();
            float defLargeScale = 1.0f;

            if ((currentTag != null) && !"".equals(currentTag)) {
                // The per-tag scale is stored under the tag string and defaults to 1.0.
                defLargeScale = prefs.getFloat(currentTag, 1.0f);
            }

            int orientation = getResources().getConfiguration().orientation;
            if (parent.configChanged) {
                currentSignImage.setScaleOnChangePreview(true);
            }

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                SharedPreferences landPortSharedPref = getActivity().getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE);

                float previewImagePortScale = landPortSharedPref.getFloat("previewImagePortScale", 0.0f);
                float previewImageLandScale = landPortSharedPref.getFloat("previewImageLandScale", 0.0F);
                // Same landscape correction as PreviewPostTask; a 0 in either stored scale skips
                // it.
                if (previewImagePortScale != 0
                        && previewImageLandScale != 0) {
                    defLargeScale *= previewImageLandScale / previewImagePortScale;
                }
            }

            // A null tag makes the key "null_mode".
            int signMode = prefs.getInt(currentTag + "_mode", 1);
            currentSignImage.setSignImageMode(signMode);

            layerDrawable.invalidateSelf();
            currentSignImage.setImageDrawable(layerDrawable);
            currentSignImage.applyScale(defLargeScale, true);
            currentSignImage.setDrugMode(true);
            currentSignImage.setSignImageBitmap(previewBitmap);
            for (SignActionImageView v : family) {
                currentSignImage.addToFamily(v);
            }
            isText = true;
        } else {
            LayerDrawable layerDrawable = (LayerDrawable) res.getDrawable(R.drawable.sign_preview);
            layerDrawable.setDrawableByLayerId(R.id.sign_preview_menber, drawable);
            currentSignImage.setImageDrawable(layerDrawable);
            currentSignImage.setScaleType(ScaleType.MATRIX);
            currentSignImage.setImageMatrix(savedMatrix);
            currentSignImage.setSignImageBitmap(previewBitmap);
            isText = false;
        }

        // Read once and removed, so later rebuilds fall back to VISIBLE.
        final int currentVisibility = prefs.getInt("sign_frame_visibility", View.VISIBLE);
        prefs.edit().remove("sign_frame_visibility").commit();

        setButtonVisibility(currentSignImage,
                currentVisibility);
        setPreviewFrameVisibility2(currentSignImage,
                currentVisibility);

        currentSignImage.invalidate();

        for (SignActionImageView v : currentSignImage.getFamily()) {
            v.setScaleType(ScaleType.MATRIX);
        }
        settingPreview = false;

        ((MainTabActivity) parent
                .getParent())
                .setTabEnabled(true);

        // The item's marker is shown and tag 2131821336 set false, marking the item as having a
        // placed sign.
        final RelativeLayout p = (RelativeLayout) currentFocus.getParent();
        currentFocus.setTag(2131821336, false);
        p.getChildAt(1).setVisibility(View.VISIBLE);
        currentSignImage.setScaleType(ScaleType.MATRIX);

        if (AppLogger.isEnabled()) {
            AppLogger.debug(TAG, TAG + "Status of images/ curSignImage.scaleMode:"
                    + currentSignImage.scaleMode
                    + "/ curSignImage.rotateMode:"
                    + currentSignImage.rotateMode
                    + "/ curSignImage.dragMode:"
                    + currentSignImage.drugMode);
        }

        // The modes are cleared directly, so the rebuilt sign starts idle.
        currentSignImage.scaleMode = false;
        currentSignImage.rotateMode = false;
        currentSignImage.drugMode = false;

        SharedPreferences prefsForPaintEdit = getActivity().getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE);

        boolean isEditTextSign = prefsForPaintEdit.getBoolean("isEditTextSign", false);
        // The text-edit flags are cleared only for text signs.
        if (isText && isEditTextSign) {
            // paintのフラグを落とす
            prefsForPaintEdit.edit().putBoolean("isEditTextSign", false).commit();
            prefsForPaintEdit.edit().putBoolean("isEditTextSignCancel", false).commit();
        }
    }

    /**
     * Removes the current sign and its handles from the frame and from signStore, finding its list
     * item by tag when nothing is focused. That item is marked as having no placed sign (tag
     * 2131821336 true) and its marker hidden. Focus, matrix, bitmap and current sign are then
     * cleared. Without a current sign it returns before changing anything.
     */
    public void removeCurrentSign() {
        FrameLayout frameLayout = (FrameLayout) getActivity().findViewById(R.id.preview_layout);
        if (currentSignImage == null) {
            return;
        }
        for (SignActionImageView v : currentSignImage.getFamily()) {
            frameLayout.removeView(v);
        }
        frameLayout.removeView(currentSignImage);
        signStore.detach(currentSignImage);

        if (currentFocus == null) {
            currentFocus = (ClickChangeImageView) itemList.findViewWithTag(currentSignImage.getTag());
        }

        if (currentFocus != null) {
            RelativeLayout p = (RelativeLayout) currentFocus.getParent();
            currentFocus.setTag(2131821336, true);
            p.getChildAt(1).setVisibility(View.INVISIBLE);
        }
        currentFocus = null;
        savedMatrix = new Matrix();
        previewBitmap = null;

        currentSignImage = null;
        settingPreview = false;
        System.gc();

        refreshSignMenu();
    }

    /**
     * Copies the current sign's matrix into savedMatrix and persists its transform. Then, when
     * something is focused and the list has at least seven items, it stores the click counts of
     * the last six items as request_color_valiation_1 to 6. Example: with 10 items, children 4 to
     * 9 give counters 1 to 6. Fewer than seven items leave the counters unchanged.
     */
    public void saveCurrentImageMatrix2() {
        if (AppLogger.isEnabled())
            AppLogger.debug(TAG, TAG + ".saveCurrentImageMatrix()");

        if (currentSignImage != null) {
            savedMatrix = new Matrix(currentSignImage.getImageMatrix());
            saveSignParams();
        }
        if (currentFocus == null) {
            return;
        }
        int num = itemList.getChildCount();
        if (num < 7) {
            return;
        }

        ClickChangeImageView r = (ClickChangeImageView) itemList.getChildAt(
                num - 6).findViewById(R.id.sticker_image);

        ClickChangeImageView g = (ClickChangeImageView) itemList.getChildAt(
                num - 5).findViewById(R.id.sticker_image);

        ClickChangeImageView b = (ClickChangeImageView) itemList.getChildAt(
                num - 4).findViewById(R.id.sticker_image);

        ClickChangeImageView y = (ClickChangeImageView) itemList.getChildAt(
                num - 3).findViewById(R.id.sticker_image);

        ClickChangeImageView w = (ClickChangeImageView) itemList.getChildAt(
                num - 2).findViewById(R.id.sticker_image);

        ClickChangeImageView l = (ClickChangeImageView) itemList.getChildAt(
                num - 1).findViewById(R.id.sticker_image);

        int clickNumber1 = 0;
        // An item without a sticker_image counts as 0.
        if (r != null) {
            clickNumber1 = r.getCurrentClickCount();
            if (AppLogger.isEnabled())
                AppLogger.debug(TAG, "clickNumber1 : " + clickNumber1);

        }
        int clickNumber2 = 0;
        if (g != null) {
            clickNumber2 = g.getCurrentClickCount();
            if (AppLogger.isEnabled())
                AppLogger.debug(TAG, "clickNumber2 : " + clickNumber2);
        }
        int clickNumber3 = 0;
        if (b != null) {
            clickNumber3 = b.getCurrentClickCount();
            if (AppLogger.isEnabled())
                AppLogger.debug(TAG, "clickNumber3 : " + clickNumber3);
        }
        int clickNumber4 = 0;
        if (y != null) {
            clickNumber4 = y.getCurrentClickCount();
            if (AppLogger.isEnabled())
                AppLogger.debug(TAG, "clickNumber4 : " + clickNumber4);
        }
        int clickNumber5 = 0;
        if (w != null) {
            clickNumber5 = w.getCurrentClickCount();
            if (AppLogger.isEnabled())
                AppLogger.debug(TAG, "clickNumber5 : " + clickNumber5);
        }
        int clickNumber6 = 0;
        if (l != null) {
            clickNumber6 = l.getCurrentClickCount();
            if (AppLogger.isEnabled())
                AppLogger.debug(TAG, "clickNumber6 : " + clickNumber6);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("request_color_valiation_1", clickNumber1);
        editor.putInt("request_color_valiation_2", clickNumber2);
        editor.putInt("request_color_valiation_3", clickNumber3);
        editor.putInt("request_color_valiation_4", clickNumber4);
        editor.putInt("request_color_valiation_5", clickNumber5);
        editor.putInt("request_color_valiation_6", clickNumber6);
        editor.commit();


    }

    public void setButtonVisibility(SignActionImageView imageView,
                                    int visibility) {
        if (AppLogger.isEnabled())
            AppLogger.debug(TAG, TAG + ".setBtnvisibility()" + visibility);
        if (imageView != null) {
            imageView.setFamilyVisibility(visibility);
        }
    }

    /**
     * An empty path tells both launchers that the sign is new.
     */
    @Override
    public void onSignTypeSelected(ExifTagTable.SignInputType what) {
        if (what == ExifTagTable.SignInputType.handSign) {
            launchHandSignEdit("");
        } else if (what == ExifTagTable.SignInputType.textSign) {
            launchTextSignEdit("");
        }

    }

    public void addAddTag() {
        itemTags.add(Integer.valueOf(2131232827));
    }

    /**
     * When an action view reports its release, the sign and its buttons are hidden.
     */
    @Override
    public void onActionUp(View actionImageView) {
        setSignVisibility(View.INVISIBLE);
        setButtonVisibility(currentSignImage,
                View.INVISIBLE);

    }


    /**
     * Has effect only once onActivityCreated has found the preview container and a sign exists.
     */
    public void setSignVisibility(final int visibility) {
        if (previewContainer != null
                && currentSignImage != null) {
            currentSignImage.setVisibility(visibility);
        }
    }

    // Debug用メソッド

    public void setHasFocus(boolean hasFocus) {
        if (AppLogger.isEnabled())
            AppLogger.debug(TAG, TAG + ".setHasFocus hasFocus: " + hasFocus);
    }


    /**
     * Turns the sign's frame on or off only when its drawable is a LayerDrawable, as the
     * sign_preview layers are; other values such as GONE leave the frame unchanged. The value is
     * stored as last_sign_frame_alpha for every non-null view.
     */
    public void setPreviewFrameVisibility2(SignActionImageView imageView,
                                           int visibility) {
        if (imageView == null) {
            if (AppLogger.isEnabled()) {
                AppLogger.debug(TAG, "setpreviewFrameVisibility skipped");
                AppLogger.info(TAG, "setpreviewFrameVisibility skipped");
            }
            return;
        }
        if (visibility == View.INVISIBLE) {

            if (imageView.getDrawable() instanceof LayerDrawable) {
                if (AppLogger.isEnabled())
                    AppLogger.debug(TAG, TAG + ".setPreviewFrameVisibility()  : INVISIBLE");
                imageView.setFrameVisible(false);
            }
        } else if (visibility == View.VISIBLE) {
            if (imageView.getDrawable() instanceof LayerDrawable) {
                if (AppLogger.isEnabled())
                    AppLogger.debug(TAG, TAG + ".setPreviewFrameVisibility()  : VISIBLE");
                imageView.setFrameVisible(true);
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("last_sign_frame_alpha", visibility);
        editor.commit();


        if (AppLogger.isEnabled())
            AppLogger.debug(TAG, TAG + ".setPreviewFrameVisiblity : "
                + visibility);

    }

    /**
     * First step of placing a sign from the focused item. It creates a fresh sign view and its
     * four action views, makes this fragment their touch listener, copies the item's tags onto the
     * sign and posts PreviewSetupTask 10 ms later. It returns early without a focus or activity,
     * hides the sign for the add item, and refuses while another placement runs. settingPreview
     * stays set until PreviewPostTask clears it.
     */
    public void setPreviewImage2() {

        if (currentFocus == null) {
            if (AppLogger.isEnabled())
                AppLogger.debug(TAG, TAG + ".setPreviewImage() currentFocus is null");
            return;
        }

        if (AppLogger.isEnabled())
            AppLogger.debug(TAG, "setpreviewImage");

        final SignActivity activity = (SignActivity) getActivity();
        if (activity == null) {
            AppLogger.debugIfLoggable(TAG, "setPreviewImage skip (activity is null)");
            return;
        }
        // PreviewPostTask sets this back to false when the placement finishes.
        activity.signDeleted = true;

        if ((currentFocus.getTag(2131232827) != null)
                && ((Boolean) currentFocus.getTag(2131232827))) {
            hideSignImage();

            if (AppLogger.isEnabled())
                AppLogger.debug(TAG, "skip diagonal");
            return;
        }
        if (settingPreview) {
            return;
        }
        settingPreview = true;

        if (AppLogger.isEnabled())
            AppLogger.debug(TAG, TAG + ".setPreviewImage() initialize position");


        // Only the reference is dropped; the previous sign stays in the frame and in signStore as
        // a placed sign.
        currentSignImage = null;

        System.gc();

        currentSignImage = new SignActionImageView(getActivity());
        currentSignImage.setId(R.id.sign_image);

        currentSignImage.init3();
        currentSignImage.setOnTouchListener(this);
        currentSignImage.setDrugEndCallBack(this);
        currentSignImage.setActionUpCallBack(this);
        currentSignImage.resetModes();

        setButtonVisibility(currentSignImage,
                View.INVISIBLE);

        final SignActionImageView delview = createActionView(R.id.sign_panel_delete);
        final SignActionImageView moveview = createActionView(2131296617);
        final SignActionImageView rotateview = createActionView(2131296678);
        final SignActionImageView frameview = createActionView(2131297508);

        delview.init3();
        moveview.init3();
        rotateview.init3();
        frameview.init3();

        currentSignImage.setFocusable(true);
        delview.setFocusable(true);
        moveview.setFocusable(true);
        rotateview.setFocusable(true);
        frameview.setFocusable(true);

        currentSignImage.setScaleType(ScaleType.CENTER);
        rotateview.setScaleType(ScaleType.CENTER);
        moveview.setScaleType(ScaleType.CENTER);
        frameview.setScaleType(ScaleType.CENTER);
        delview.setScaleType(ScaleType.CENTER);

        currentSignImage.invalidate();
        rotateview.invalidate();
        moveview.invalidate();
        frameview.invalidate();
        delview.invalidate();

        currentSignImage.setOnTouchListener(this);
        // All five views send touches to onTouch, which tells them apart by their ids.
        delview.setOnTouchListener(this);
        moveview.setOnTouchListener(this);
        rotateview.setOnTouchListener(this);
        frameview.setOnTouchListener(this);

        currentSignImage.setFileName("sign_image");
        // The sign shares the item's tag and its saved-sign flag, which deletion and focus lookup
        // rely on.
        currentSignImage.setTag(currentFocus.getTag());
        currentSignImage.setTag(2131232893,
                (Boolean) currentFocus.getTag(2131232893));
        // Kept invisible until PreviewPostTask shows it after sizing.
        currentSignImage.setVisibility(View.INVISIBLE);

        if (skipPreview) {
            skipPreview = false;
            return;
        }
        final SharedPreferences sharedPreferences = getActivity()
                .getSharedPreferences("SelectFilterActivityPref",
                        Context.MODE_PRIVATE);
        sharedPreferences.getBoolean("isEditTextSign", false);

        // Posted rather than run now, so the views are added after the current click has been
        // handled.
        handler.postDelayed(new PreviewSetupTask(this, delview, moveview, rotateview,
                frameview, sharedPreferences), 10);
    }


    /** Same as resetSigns. */
    public void resetSign() {
        resetSigns();
    }
}
