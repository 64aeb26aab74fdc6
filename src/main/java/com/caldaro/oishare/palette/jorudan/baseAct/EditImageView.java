/*
 * Image view that transforms its picture through the image matrix and keeps rotation bookkeeping
 * so a parent view can turn its child views to match it. translateBy, scaleBy and rotateBy post
 * their change to the matrix at once, while rotateChildBy and setChildDegree only record a pending
 * angle and invalidate, and onDraw applies that angle around the view centre on the next draw.
 * Bitmaps shown through setPreviewBitmap or setBitmapWithSave can also be written in the
 * background as JPEG files in app-private storage and read back with getCache. The constructor
 * runs init, which creates the pivot and childViews before anything else uses them; reset reruns
 * it but keeps fileName.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import com.caldaro.oishare.R;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.util.AppLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jp.garvefen.olypare.async.RunnableAsyncTask;

public class EditImageView extends ImageView
{
    /**
     * Besides tagging log lines, this name prefixes every cache file name built in getCache,
     * setPreviewBitmap and setBitmapWithSave, so renaming the class changes which files are
     * written and read.
     */
    private static final String LOG_TAG;
    private boolean detached = false;
    private boolean inactive = false;
    /**
     * offsetX, offsetY, zoom and rotation track the running totals of translateBy, scaleBy and
     * rotateBy; they are read only by logMatrix, never fed back into the matrix.
     */
    private float offsetX = 0;
    private float offsetY = 0;
    private float zoom = 1f;
    private float rotation = 0;
    public int touchStartX;
    public int touchStartY;
    /**
     * Accumulated rotation of this view; setPreviewBitmap uses it modulo 360, and
     * propagateRotation and syncChildRotation use it as the angle children are brought to.
     */
    public int sumDegree;
    /**
     * Rotation this view has already taken as a child; a parent turns it by sumDegree minus this
     * value.
     */
    public int storeDegree;
    /**
     * Angle waiting to be applied by the next onDraw, which zeroes it afterwards.
     */
    public int childDegree;
    private PaintFlagsDrawFilter drawFilter;
    private boolean rotateMode;
    private boolean fitMode;
    public String fileName;
    public OperatePivot pivot;
    /**
     * Raw set of child views; propagateRotation casts every element to EditImageView, so only
     * those may be added.
     */
    public Set childViews;
    /**
     * Volatile because the background save clears it while the UI thread reads it; a save
     * requested while one is running is dropped, not queued.
     */
    private volatile boolean saving;
    private boolean parentMode;
    private boolean pendingReset;
    private boolean rotatePending;
    private boolean ready;

    static {
        LOG_TAG = EditImageView.class.getSimpleName();
    }

    public class OperatePivot
    {
        public int centerX;
        public int centerY;
        public int touchX;
        public int touchY;
        public int pivotX;
        public int pivotY;

        public OperatePivot(int x, int y)
        {
            pivotX = x;
            pivotY = y;
        }
    }

    private void logMatrix() {
        float[] matrixValue = new float[9];
        getImageMatrix().getValues(matrixValue);
        AppLogger.debugIfLoggable(LOG_TAG, Arrays.toString(matrixValue));
        // Matrix.getValues lays the 3x3 matrix out row by row, so index 2 and 5 are the
        // translations and 0 and 4 the scales.
        AppLogger.debugIfLoggable(LOG_TAG, "transX="+matrixValue[2]+"     tansY="+matrixValue[5]+"   scaleX="+matrixValue[0]+"     scaleY="+matrixValue[4]+"   X偏移="+offsetX+"   Y偏移="+offsetY+"   当前放大倍数="+zoom+"   旋转角度="+rotation);
    }

    /**
     * Writes the bitmap as a quality-100 JPEG named fileName plus ".jpg" on a background task;
     * returns at once and does nothing if a save is already in progress.
     */
    private void saveBitmap(final Bitmap bitmap, final String fileName) {
        if (saving) {
            return;
        } else {
            saving = true;
            new RunnableAsyncTask<Bitmap, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Bitmap... bitmaps) {
                    try {
                        EditImageView.this.getContext().deleteFile(fileName+".jpg");
                        OutputStream out = EditImageView.this.getContext().openFileOutput(fileName+".jpg", EditImageView.this.getContext().MODE_PRIVATE);
                        bitmaps[0].compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                        // The flag is cleared on the success path here and after the catch blocks,
                        // so a failed save does not block later saves.
                        saving = false;
                        return true;
                    }  catch (FileNotFoundException e) {
                        AppLogger.errorWithCause(LOG_TAG, "FileNotFoundException", e);
                    }  catch (IOException e) {
                        AppLogger.errorWithCause(LOG_TAG, "IOException", e);
                    }
                    saving = false;
                    return false;
                }
            }.execute(bitmap);
        }
    }

    /**
     * Registering a child switches this view into parent mode; the child then follows this view's
     * rotation through propagateRotation.
     */
    public void addChild(EditImageView child) {
        childViews.add(child);
        parentMode = true;
    }
    public void onLostFocus(){
        return;
    }

    public void disableRotateMode() {
        setRotateMode(false);
        detached = true;
    }

    /**
     * Takes the same base name as saveBitmap and appends ".jpg"; returns null when the file cannot
     * be opened or decoded, after logging the exception.
     */
    public Bitmap loadBitmap(String fileName)
    {
        Bitmap bitmap = null;
        FileInputStream is = null;
        try
        {
            is = getContext().openFileInput(fileName+".jpg");
            bitmap = BitmapFactory.decodeStream(is);
            return bitmap;
        }
        catch (Exception exception)
        {
            AppLogger.errorWithCause(LOG_TAG, "Exception", exception);
            return bitmap;
        }
        finally
        {
            if (is != null) {
                try
                {
                    is.close();
                }
                catch (IOException e) {
                    AppLogger.errorWithCause(LOG_TAG, "IOException", e);
                }
            }
        }
    }

    /**
     * Sets the defaults for touch, pivot, rotation and cache state; childDegree and the translate,
     * scale and rotate totals are not touched here.
     */
    public void init()
    {
        touchStartX = -1;
        touchStartY = -1;
        sumDegree = 0;
        pivot = new OperatePivot(-1, -1);
        saving = false;
        rotateMode = false;
        fitMode = false;
        fileName = "";
        childViews = new HashSet();
        parentMode = false;
        this.setTag(R.id.TAG_IS_AFFECTED_VIEW, Boolean.valueOf(true));
        storeDegree = 0;
        pendingReset = false;
        rotatePending = false;
        ready = true;
        // Turns on anti-aliasing and bitmap filtering for every draw so rotated or scaled images
        // are smoothed.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    public EditImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    /**
     * Reads back the JPEG saved for the current fileName; null if none has been written yet.
     */
    public  Bitmap getCache(){
        return loadBitmap(LOG_TAG+ fileName);
    }

    public int getOperatePivotX()
    {
        return pivot.pivotX;
    }

    public int getOperatePivotY()
    {
        return pivot.pivotY;
    }

    public void rotateBy(float angle, float px, float py)
    {
        // The remainder keeps the total below 360 in size, e.g. 350 + 20 gives 10; negative angles
        // can leave a negative total.
        rotation = (rotation + angle) % 360;
        Matrix m = getImageMatrix();
        m.postRotate(angle, px, py);
        invalidate();
        logMatrix();
    }

    /**
     * Only sx is folded into zoom, so a non-uniform scale is tracked by its x factor alone.
     */
    public void scaleBy(float sx, float sy, float px, float py)
    {
        zoom *= sx;
        Matrix m = getImageMatrix();
        m.postScale(sx, sy, px, py);
        invalidate();
        logMatrix();
    }

    public void translateBy(float dsx, float dsy)
    {
        offsetX = offsetX + dsx;
        offsetY = offsetY + dsy;
        Matrix m = getImageMatrix();
        m.postTranslate(dsx, dsy);
        invalidate();
        logMatrix();
    }

    public void reset()
    {
        // fileName is kept across init so getCache still finds the file saved before the reset.
        String filename = fileName;
        init();
        fileName = filename;
    }


    /**
     * A turn of -90 adds 270 to storeDegree, keeping it non-negative, while childDegree gets -90;
     * any other angle is added to both. Example: storeDegree 0, degree -90 gives storeDegree 270
     * and childDegree -90.
     */
    public void rotateChildBy(int degree) {
        rotatePending = true;
        if(degree == -90) {
            storeDegree += 360 - 90;
            childDegree += degree;
        } else {
            storeDegree += degree;
            childDegree += degree;
        }
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(LOG_TAG, "child:degree=" + childDegree + " store:" + storeDegree);
        }
        this.invalidate();
    }

    /**
     * Replaces the pending angle with degree whatever its value, leaving storeDegree as it is.
     */
    public void setChildDegree(int degree) {
        rotatePending = true;
        if(degree == -90) {
            childDegree = degree;
        } else {
            childDegree = degree;
        }
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(LOG_TAG, "child:degree=" + childDegree + " store:" + storeDegree);
        }
        this.invalidate();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // without children, re-apply the stored rotation to this view
        if(childViews !=null &&  childViews.size()==0){
            setChildDegree(storeDegree);
        }

    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if(rotatePending){
            final Matrix matrix = getImageMatrix();
            // The pending angle is applied once around the centre plus one pixel (a 400-wide view
            // turns about x = 201); zeroing childDegree stops later draws rotating again.
            matrix.postRotate(childDegree, this.getWidth() / 2 + 1, this.getHeight() / 2 + 1);
            this.setImageMatrix(matrix);
            this.childDegree = 0;
            rotatePending = false;
        }
        canvas.setDrawFilter(drawFilter);
        super.onDraw(canvas);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) {
            onLostFocus();
        }
    }

    /**
     * Sets fileName to "preview" + mode + filterName (an empty string when filterName is null),
     * saves the unrotated bitmap under that name, then shows a copy rotated by sumDegree. Returns
     * false only for a null bitmap.
     */
    public boolean setPreviewBitmap(final Bitmap bitmap, final String mode, final String filterName)
    {
        if (bitmap == null) {
            return false;
        }

        // e.g. sumDegree 450 gives 90; a negative sumDegree gives a negative angle.
        int degree = sumDegree % 360;
        fileName = "preview"+mode + (filterName==null?"":filterName);

        saveBitmap(bitmap, LOG_TAG+ fileName);

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // The rotated copy swaps width and height for 90 or 270; filtering is off for this copy.
        Bitmap temp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, false);

        setImageBitmap(temp);

        return true;
    }
    /**
     * Saves under the current fileName only when isSave is true; the bitmap is shown either way.
     */
    public boolean setBitmapWithSave(Bitmap bitmap, boolean isSave) {
        if (bitmap == null) {
            return false;
        }
        if(isSave) {
            saveBitmap(bitmap, LOG_TAG+ fileName);
        }

        setImageBitmap(bitmap);
        return true;
    }

    /**
     * A touch sets the working pivot and the recorded touch point together.
     */
    public void setTouchPivot(int x, int y)
    {
        pivot.pivotX = x;
        pivot.touchX = x;
        pivot.pivotY = y;
        pivot.touchY = y;
    }

    /**
     * Each child is turned by the gap between this view's sumDegree and its storeDegree, and
     * rotateChildBy adds that gap to storeDegree. Example: sumDegree 180, child storeDegree 90
     * gives 90, leaving storeDegree 180; a gap of -90 adds 270 instead.
     */
    public void propagateRotation(){

        for (Object object : childViews) {
            EditImageView child = (EditImageView)object;
            int diffAngle = sumDegree - child.storeDegree;
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(LOG_TAG, "sumDegree:"+sumDegree);
                AppLogger.debug(LOG_TAG, "child.storeDegree:"+child.storeDegree);
                AppLogger.debug(LOG_TAG, "diff:"+diffAngle);
            }
            child.rotateChildBy(diffAngle);
        }
    }

    public void setFileName(String name){
        this.fileName = name;
    }

    public void setFitMode(boolean fitMode){
        this.fitMode = fitMode;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Every bitmap shown, including the rotated preview copy, is wrapped here with
        // anti-aliasing and filtering on.
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setAntiAlias(true);
        drawable.setFilterBitmap(true);
        setImageDrawable(drawable);
    }

    public void setParentMode(boolean mode){
        parentMode = mode;
    }

    public void setRotateCallback(RotateCallback rotateCallback){
        return;
    }

    public void setRotateMode(boolean rotateMode) {
        this.rotateMode = rotateMode;
        // Rotate mode and clickability are switched together.
        setClickable(rotateMode);
    }

    /**
     * With resetAngle the child's angles are zeroed first, so it is turned by the full sumDegree.
     */
    public void syncChildRotation(EditImageView child, boolean resetAngle){
        if(resetAngle){
            child.storeDegree=0;
            child.sumDegree=0;
            child.childDegree=0;

        }
        int diffAngle = sumDegree - child.storeDegree;
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(LOG_TAG, "sumDegree:"+sumDegree);
            AppLogger.debug(LOG_TAG, "child.storeDegree:"+child.storeDegree);
            AppLogger.debug(LOG_TAG, "diff:"+diffAngle);
        }
        child.rotateChildBy(diffAngle);

    }

    /**
     * Sets the working pivot and the recorded centre together.
     */
    public void setCenterPivot(int x, int y)
    {
        pivot.centerX = x;
        pivot.pivotX = x;
        pivot.centerY = y;
        pivot.pivotY = y;
    }

    public interface RotateCallback {
    }

    /** Same as setPreviewBitmap. */
    public boolean setImage(Bitmap bitmap, String mode, String filterName) {
        return setPreviewBitmap(bitmap, mode, filterName);
    }

    /** Same as onLostFocus. */
    public void pause() {
        onLostFocus();
    }

    /** Same as setBitmapWithSave. */
    public boolean setBitmap(Bitmap bitmap, boolean isSave) {
        return setBitmapWithSave(bitmap, isSave);
    }

    /** Same as syncChildRotation: turns a thumbnail to this view's rotation. */
    public void attachThumbnail(EditImageView child, boolean resetAngle) {
        syncChildRotation(child, resetAngle);
    }
}
