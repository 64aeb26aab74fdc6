/*
 * ImageView that cycles through a list of drawable resource IDs, using clickCount as an index that
 * wraps to 0 at maxClickCount. An optional parallel list holds preview IDs, and low- and
 * high-resolution bitmaps can be set for preview use. updateDrawable changes the shown image only
 * when mode is 0. Because getCurrentDrawableId reads the entry at clickCount, the ID list needs an
 * entry at every index the counter can reach.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

/** ボタンが押された毎に表示画像を切り替えるビュー */
public class ClickChangeImageView extends ImageView {
    private static final String LOG_TAG = "ClickChangeImageView";
    
    /** 画像のリソースID */
    private List drawableIds;
    /**
     * Parallel to drawableIds; setDrawableIdsWithPreview only accepts the two lists when their
     * sizes match.
     */
    private List previewDrawableIds;
    /** クリック回数 */
    private int clickCount;
    /** 
     * 最大クリック回数
     * setDrawableIdsで設定されている画像のサイズ以下に収めないとIndexOutOfBoundの例外が発生する
     */
    private int maxClickCount;
    /**
     * 0 is the only mode in which updateDrawable replaces the shown image.
     */
    private int mode; 
    private Drawable highResDrawable;
    private Drawable lowResDrawable;
    
    public ClickChangeImageView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	
    	init();
    }

    public void init(){
		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug(LOG_TAG, LOG_TAG + ".init() clickcount: " + clickCount);
		}
    	// 画像を持つリストの初期化
    	drawableIds = new ArrayList();
    	previewDrawableIds = new ArrayList();

        clickCount = 0;
        // With the default of 4, the counter runs 0, 1, 2, 3 and back to 0.
        maxClickCount = 4;
        mode = 0;
    }
    
    public void updateDrawable(){
        if (mode == 0){
            this.setImageDrawable(getResources().getDrawable(getCurrentDrawableId()));
        }
    }
    
    public boolean setDrawableIdsWithPreview(List dids, List previewDids){
        // On a size mismatch, false is returned and both stored lists stay as they were. Otherwise
        // both are copied, so later changes to the caller's lists do not reach this view.
        if (dids.size() != previewDids.size()){
            return false;
        }

        drawableIds = new ArrayList(dids);
        previewDrawableIds = new ArrayList(previewDids);
        
        updateDrawable();
        return true;
    }
    
    /**
     * 表示する画像リソースIDの配列を登録し、一番目の画像を読み込む
     * @return 表示する画像リソースIDの配列の設定および一番目の画像の読み込みの
     *         成功／失敗
     */
    public boolean setDrawableIds(List dids){
        // A list longer than maxClickCount is rejected, leaving the current list in place.
        if (dids.size() > maxClickCount){
            return false;
        }
        
        drawableIds = new ArrayList(dids);
        
        updateDrawable();
        return true;
    }
    
    public void setPreviewBitmaps(Bitmap lowres, Bitmap highres, Context ctx){
        // The low-resolution bitmap is shown at once; both are also wrapped as drawables for the
        // preview getters.
        this.setImageBitmap(lowres);
        lowResDrawable = new BitmapDrawable(this.getResources(), lowres);
        highResDrawable = new BitmapDrawable(this.getResources(), highres);
    }
    
    public int getCurrentClickCount(){
        return clickCount;
    }
       
    /**
     * 現在の画像のリソースIDを取得する
     * @return 画像のリソースID
     */
    public int getCurrentDrawableId(){
        return (Integer)drawableIds.get(clickCount);
    }
    
    public int getCurrentPreviewDrawableId(){
        // When no preview list is set, the normal ID at the same index is used.
        if (previewDrawableIds.size() > 0){
            return (Integer)previewDrawableIds.get(clickCount);
        }
        
        return (Integer)drawableIds.get(clickCount);
    }
    
    public Drawable getImageDrawableForPreviewHighRes(){
        // Falls back to the currently shown drawable until setPreviewBitmaps has been called.
        if (highResDrawable == null){
            return this.getDrawable();
        }
        return highResDrawable;
    }
    
    public Drawable getImageDrawableForPreviewLowRes(){
        if (lowResDrawable != null){
            return lowResDrawable;
        }
        if (highResDrawable != null) {
            return highResDrawable;
        }

        return this.getDrawable();
    }
    
    public int getMode(){
        return mode;
    }
    
    /**
     * クリック回数を進め、現在の画像リソースIDを取得する
     * @return 画像のリソースID
     */
    public int getNextDrawableId(){
       // クリック回数を進める
       ++clickCount;
       // 最大クリック回数に達したらクリック回数を0に戻す
       if(clickCount == maxClickCount){
           // With a maximum of 4, a count of 3 becomes 4 and then wraps to 0.
           clickCount = 0;
       }
       // 画像のリソースIDを取得して返す
       return getCurrentDrawableId();
    }
    
    public void setClickCount(int count){
        // Wraps the count, so 6 with a maximum of 4 gives 2. Java's remainder keeps a negative
        // count negative.
        clickCount = count % maxClickCount;
		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug(LOG_TAG, LOG_TAG + ".setClickCount() count: " + count + " currentClickCOunt: " + clickCount);
		}
    }
    
    public void setCurrentClickCount(int count){
        // Unlike setClickCount, the value is stored without wrapping.
        clickCount = count;
    }
    
    public void setMaxClickCount(int count){
        maxClickCount = count;
    }
    
    public void setMode(int setMode){
        mode = setMode;
    }
}
