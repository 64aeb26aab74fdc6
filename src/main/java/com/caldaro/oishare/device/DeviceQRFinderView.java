/*
 * A ViewfinderView whose onDraw is empty, so the scan layout shows no frame, mask or laser over
 * the preview.
 */
package com.caldaro.oishare.device;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.ViewfinderView;

/**
 * カスタマイズQRコード画面の切り取り領域表示クラス。
 */
public class DeviceQRFinderView extends ViewfinderView
{
    /**
     * コンストラクタ
     */
    public DeviceQRFinderView(Context ctx, AttributeSet attrs)
    {
        // Takes XML attributes so the view can be inflated from a layout.
        super(ctx, attrs);
    }
    
    /** Disable draw */
    @Override public void onDraw(Canvas canvas) { }
}
