/*
 * Runs as a bound service: clients send Messenger requests carrying a Bundle, and the service
 * decodes the image at the path given, runs native art filters and adjustment wrappers over its
 * pixels, and writes the result as a PNG in the app's private files. A preview request works from
 * previewPixels, a cached downsampled decode that createPreviewBitmap fills and that each request
 * clones. A save request drops that cache, decodes at the requested size through loadSavedBitmap,
 * and then reads the decoded size back from SharedPreferences. Frames, frame overlays and
 * film-edge strips are composed on a Canvas from drawable resources before or after the native
 * passes. On success the reply returns the request Bundle with the output file name added.
 */
package com.caldaro.oishare.palette.jorudan.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import app.util.AppLogger;
import com.caldaro.oishare.view.ToastHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import jp.garvefen.olynativelib.jpegart.JpegArtWrapper;
import jp.garvefen.olynativelib.jpegbrightcontrast.JpgBrightContrastWrapper;
import jp.garvefen.olynativelib.jpegclarity.JpegClarityWrapper;
import jp.garvefen.olynativelib.jpegcolorcreator.ColorCreatorWrapper;
import jp.garvefen.olynativelib.jpegdehaze.JpegDehazeWrapper;
import jp.garvefen.olynativelib.jpegsaturation.JpgSaturationWrapper;
import jp.garvefen.olynativelib.jpegshading.JpgShadingWrapper;
import jp.garvefen.olynativelib.jpegtonecontrol.JpgToneControlWrapper;
import jp.garvefen.olynativelib.jpegwhitebalance.JpgWhiteBalanceWrapper;

/**
 * The handler is built in onCreate with no explicit Looper, so it uses the main thread's Looper.
 * Requests are therefore processed one at a time, in order, and previewPixels and jpegArtWrapper
 * are only touched from that thread.
 */
public class ArtFilterService extends Service {
    /* Constant */
    private static final String TAG = "ArtFilterService";

    /* Instance */
    private JpegArtWrapper jpegArtWrapper = new JpegArtWrapper();
    /**
     * Created in onCreate and exposed through onBind; both run on the main thread before any
     * client can send.
     */
    private Messenger messenger;
    /**
     * Unfiltered preview pixels in ARGB ints, row-major, resize_width x resize_height as written
     * into the request Bundle. Null until createPreviewBitmap runs; message 524 and every save
     * reset it to null.
     */
    private int[] previewPixels;

    /**
     * Holds the service only weakly, so queued messages do not keep a destroyed service alive;
     * once it is collected, incoming messages are dropped.
     */
    private static final class IncomingHandler extends Handler {
        WeakReference serviceRef;

        public IncomingHandler(ArtFilterService service) {
            this.serviceRef = new WeakReference(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // A message without replyTo is ignored completely, even the 524 and 525 cases, which
            // never send a reply themselves.
            if (msg.replyTo != null) {
                ArtFilterService service = (ArtFilterService) this.serviceRef.get();
                if (service != null) {
                    // The hue, filter effect and color tone are pushed into the shared wrapper
                    // before the switch on every message, so they stay in effect for the next
                    // filter call; missing keys read as 0.
                    Bundle data = msg.getData();
                    byte partColorHue = data.getByte("keyArtFilterPartColorHue");
                    service.jpegArtWrapper.setPartColorHue(partColorHue);
                    byte filterEffect = data.getByte("keyArtFilterRoughMonochromeFilterEffect");
                    service.jpegArtWrapper.setmFilterEffect(filterEffect);
                    byte colorTone = data.getByte("keyArtFilterRoughMonochromeColorTone");
                    service.jpegArtWrapper.setmColorTone(colorTone);
                    // -1 means no base art filter: the preview and save paths then skip the first
                    // native pass and only apply the art effect.
                    int nArtFilterNumber = data.getInt("keyArtFilterNumber", -1);
                    String strTargetPath = data.getString("keyArtFilterTargetPath");
                    boolean bIsSave = data.getBoolean("keyArtFilterIsSave", false);
                    boolean bIsFilm03 = data.getBoolean("keyArtFilterIsFilm03", false);
                    float fScreenWidth = data.getFloat("keyArtFilterThumbnailWidth", 0.0f);
                    int nRotate = data.getInt("keyArtFilterRotate", 0);
                    // Any other what value falls through the switch, and the bytes set above are
                    // the only effect.
                    switch (msg.what) {
                        case 522:
                            // On failure nothing is sent back, so the client only learns of it by
                            // the missing reply.
                            if (!service.processArtFilterRequest(bIsSave, bIsFilm03, data.getString("keyArtFilterSaveSize"), nArtFilterNumber, strTargetPath, nRotate, fScreenWidth, partColorHue, data)) {
                                AppLogger.error(ArtFilterService.TAG, "ArtFilter faild.");
                                break;
                            }
                            try {
                                Message ret = new Message();
                                ret.what = 522;
                                // The reply reuses the request Bundle, which now also holds
                                // keyArtFilterCacheName and, after a fresh preview decode,
                                // resize_width, resize_height and previewAspect.
                                ret.setData(data);
                                msg.replyTo.send(ret);
                                if (AppLogger.isDebugLoggable()) {
                                    AppLogger.debug(ArtFilterService.TAG, "ArtFilter end and send message.");
                                }
                            } catch (RemoteException re) {
                                AppLogger.errorWithCause(ArtFilterService.TAG, "handleMessage", re);
                            }
                            break;
                        case 524:
                            // Forces the next preview request to decode strTargetPath again
                            // instead of reusing the cached pixels.
                            service.previewPixels = null;
                            break;
                        case 525:
                            // 525 decodes only to refill the cache and the size keys in data; the
                            // bitmap is released at once.
                            Bitmap previewBitmap = service.createPreviewBitmap(strTargetPath, data);
                            if (previewBitmap != null) {
                                previewBitmap.recycle();
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Chooses the path by bIsSave alone. Either branch returns a name relative to
     * getFileStreamPath or null; the name is stored under keyArtFilterCacheName only when
     * non-null, and the boolean reports whether it was.
     */
    private boolean processArtFilterRequest(boolean bIsSave, boolean bIsFilm03, String saveSize, int nArtFilterNumber, String strTargetPath, int nRotate, float fScreenWidth, byte partColorHue, Bundle data) {
        if (!bIsSave) {
            String filterFilePath = createPreviewFile(strTargetPath, data, nArtFilterNumber, partColorHue);
            if (filterFilePath != null) {
                data.putString("keyArtFilterCacheName", filterFilePath);
            }
            return filterFilePath != null;
        }
        String saveFile = saveFilteredImage(strTargetPath, data, nArtFilterNumber, bIsFilm03, saveSize);
        if (saveFile != null) {
            data.putString("keyArtFilterCacheName", saveFile);
        }
        return saveFile != null;
    }

    /**
     * Frees the preview cache before a full-size decode; System.gc is only a hint to the runtime.
     */
    private void clearPreviewPixels() {
        this.previewPixels = null;
        System.gc();
    }

    private String createPreviewFile(String strTargetPath, Bundle data, int nArtFilterNumber, byte partColorHue) {
        // Decoding fills previewPixels and writes the resize keys into data as side effects. The
        // returned bitmap itself is not needed.
        if (this.previewPixels == null) {
            // Runs only on a cache miss. On a hit nothing here writes resize_width or
            // resize_height, so the request Bundle must already carry them, as the reply to an
            // earlier preview does.
            Bitmap previewBitmap = createPreviewBitmap(strTargetPath, data);
            if (previewBitmap == null) {
                return null;
            }
            if (!previewBitmap.isRecycled()) {
                previewBitmap.recycle();
                System.gc();
            }
        }
        int nWidth = data.getInt("resize_width", 0);
        int nHeight = data.getInt("resize_height", 0);
        // The native filters write their output into the array they are given, so the work is done
        // on a copy; without the clone the cached pixels would pile up the effects of every filter
        // tried.
        int[] pixels = this.previewPixels.clone();
        boolean bProcessSuccess = true;
        // With -1 the base pass is skipped and bProcessSuccess stays true, so the art effect can
        // still run.
        if (nArtFilterNumber != -1) {
            bProcessSuccess = jpegArtWrapper.doArtFilterThumb(nArtFilterNumber, pixels, nWidth, nHeight, true);
        }
        int nArtEffectNumber = data.getInt("keyArtFilterArtEffectNumber", 0);
        // The effect gets a second native pass only when it is nonzero, when the first pass
        // succeeded, and when it is not one of the three frame codes 1024, 1792 and 2048, which
        // are drawn as bitmaps below. For example, filter 3 with effect 1024 runs only filter 3
        // and then builds the overlay.
        if (!(nArtEffectNumber == 0 || !bProcessSuccess || nArtEffectNumber == 1024 || nArtEffectNumber == 1792 || nArtEffectNumber == 2048)) {
            bProcessSuccess = jpegArtWrapper.doArtFilterThumb(nArtEffectNumber, pixels, nWidth, nHeight, true);
        }
        if (bProcessSuccess) {
            // RGB_565 keeps no alpha, so the preview PNG is opaque.
            Bitmap afterFilter = Bitmap.createBitmap(pixels, nWidth, nHeight, Bitmap.Config.RGB_565);
            Bitmap previewBitmap = Bitmap.createBitmap(afterFilter, 0, 0, nWidth, nHeight);
            switch (nArtEffectNumber) {
                case 1024:
                    // 1024 leaves previewBitmap as it is and writes the frame to its own file,
                    // FrameFileName, sized to match the preview.
                    saveFrameOverlay((float) previewBitmap.getWidth(), (float) previewBitmap.getHeight());
                    break;
                case 1792:
                    previewBitmap = applyBottomFrame(previewBitmap);
                    break;
                case 2048:
                    previewBitmap = applyTopFrame(previewBitmap);
                    break;
            }
            System.gc();
            // The name depends only on the filter number, for example preview.5 or preview.-1, so
            // each request for the same number overwrites the earlier file.
            String strFile = new StringBuffer("preview.").append(nArtFilterNumber).toString();
            FileOutputStream fOut = null;
            // If opening the file throws, the error is logged and the name is still returned
            // below.
            try {
                fOut = new FileOutputStream(getFileStreamPath(strFile));
                previewBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            } catch (FileNotFoundException e) {
                AppLogger.errorWithCause(TAG, strTargetPath, e);
            } finally {
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException e2) {
                        AppLogger.errorWithCause(TAG, strTargetPath, e2);
                    }
                }
            }
            return strFile;
        }
        return null;
    }

    /**
     * Pipeline: decode at outSize, optionally draw film edges, run the art filter at full size,
     * then the art effect, then frames, then the enabled adjustments in a fixed order, and write
     * save.N. Returns null if the decode or a native filter pass fails.
     */
    private String saveFilteredImage(String strTargetPath, Bundle data, int nArtFilterNumber, boolean bIsFilm03, String outSize) {
        clearPreviewPixels();
        SharedPreferences sharedPref = getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE);
        // Rotation here comes from the Bundle's Orientation key; the keyArtFilterRotate value the
        // handler reads is not passed in.
        Bitmap bitmap = loadSavedBitmap(strTargetPath, outSize, data.getInt("Orientation", 0));
        if (bitmap == null) {
            return null;
        }
        // loadSavedBitmap has just written these two values on success, so they equal the decoded
        // bitmap's size, which getPixels below relies on.
        int width = sharedPref.getInt("original_width", 0);
        int height = sharedPref.getInt("original_height", 0);
        // One int per pixel: a 4000x3000 result needs 12,000,000 ints, about 48 MB, on top of the
        // bitmap itself.
        int[] pixels = new int[(width * height)];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        System.gc();
        // The strips are drawn before the art filter, so the filter is applied over them too.
        if (bIsFilm03) {
            drawFilmEdges(pixels, (float) width, (float) height, Bitmap.Config.ARGB_8888);
        }
        boolean bProcessSuccess = true;
        if (nArtFilterNumber != -1) {
            // Saves use the full-size doArtFilter; the effect pass below uses the Thumb variant at
            // full size as well.
            bProcessSuccess = jpegArtWrapper.doArtFilter(nArtFilterNumber, pixels, width, height, true);
        }
        int nArtEffectNumber = data.getInt("keyArtFilterArtEffectNumber", 0);
        if (!(nArtEffectNumber == 0 || !bProcessSuccess || nArtEffectNumber == 1024 || nArtEffectNumber == 1792 || nArtEffectNumber == 2048)) {
            bProcessSuccess = jpegArtWrapper.doArtFilterThumb(nArtEffectNumber, pixels, width, height, true);
        }
        Bitmap scaledBitmap = null;
        if (bProcessSuccess) {
            scaledBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            // Only 1792 and 2048 are handled here, so a save with effect 1024 gets no frame
            // overlay.
            switch (nArtEffectNumber) {
                case 1792:
                    scaledBitmap = applyBottomFrame(scaledBitmap);
                    break;
                case 2048:
                    scaledBitmap = applyTopFrame(scaledBitmap);
                    break;
            }
        }
        if (scaledBitmap == null) {
            return null;
        }
        // The tone control values are stored as shorts and the other settings as ints; all of them
        // default to 0 when absent.
        int nSaveToneControlHigh = data.getShort("keyToneControlHigh", (short) 0);
        int nSaveToneControlDark = data.getShort("keyToneControlDark", (short) 0);
        int nSaveToneControlMiddle = data.getShort("keyToneControlMiddle", (short) 0);
        int nSaveColorCreatorColor = data.getInt("keyColorCreatorColor", 0);
        int nSaveColorCreatorVivid = data.getInt("keyColorCreatorVivid", 0);
        int nSaveExposureCompensation = data.getInt("keyExposureCompensation", 0);
        int nSaveContrast = data.getInt("keyContrast", 0);
        int nColorTemperature = data.getInt("keyColorTemperature", 0);
        int nColorTweak = data.getInt("keyColorTweak", 0);
        int nSaveSaturation = data.getInt("keySaturation", 0);
        short sSaveDehaze = (short) data.getInt("keyDehaze", 0);
        short sSaveClarity = (short) data.getInt("keyClarity", 0);
        int saveAdjustVignetting = data.getInt("keyAdjustVignetting", 0);
        // Tracks whether pixels already holds an adjustment's output. The first step that runs
        // reloads pixels from scaledBitmap, which differs from pixels once a frame has been drawn,
        // and later steps chain on the array. If a step returns false and none has succeeded
        // before it, the next step reloads and so discards whatever the failed call wrote.
        boolean bIsImageEdited = false;
        if (!(nSaveToneControlHigh == 0 && nSaveToneControlDark == 0 && nSaveToneControlMiddle == 0)) {
            scaledBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            Log.e(TAG, "applyToneControl...");
            bIsImageEdited = applyToneControl(pixels, width, height, (short) nSaveToneControlHigh, (short) nSaveToneControlDark, (short) nSaveToneControlMiddle);
        }
        // Skipped only for color 0 together with vivid 4. With both keys absent, vivid reads 0, so
        // this step runs.
        if (!(nSaveColorCreatorColor == 0 && nSaveColorCreatorVivid == 4)) {
            if (!bIsImageEdited) {
                scaledBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            }
            bIsImageEdited |= applyColorCreator(pixels, width, height, nSaveColorCreatorVivid, nSaveColorCreatorColor);
        }
        if (!(nSaveExposureCompensation == 0 && nSaveContrast == 0)) {
            if (!bIsImageEdited) {
                scaledBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            }
            bIsImageEdited |= applyBrightContrast(pixels, width, height, nSaveExposureCompensation, nSaveContrast);
        }
        if (!(nColorTemperature == 0 && nColorTweak == 0)) {
            if (!bIsImageEdited) {
                scaledBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            }
            // Temperature is negated and offset by 50 and tweak is offset by 50: temperature 10
            // with tweak -5 passes 40 and 45.
            bIsImageEdited |= applyWhiteBalance(pixels, width, height, (nColorTemperature * -1) + 50, nColorTweak + 50);
        }
        if (nSaveSaturation != 0) {
            if (!bIsImageEdited) {
                scaledBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            }
            bIsImageEdited |= applySaturation(pixels, width, height, nSaveSaturation);
        }
        if (sSaveDehaze != 0) {
            if (!bIsImageEdited) {
                scaledBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            }
            // The setting is scaled by 2.55 and floored before the short cast: 50 gives
            // floor(127.5) = 127, and -50 gives -128.
            bIsImageEdited |= applyDehaze(pixels, width, height, (short) ((int) Math.floor(((double) sSaveDehaze) * 2.55d)));
        }
        if (sSaveClarity != 0) {
            if (!bIsImageEdited) {
                scaledBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            }
            // Same scaling as dehaze: clarity 50 passes 127.
            bIsImageEdited |= applyClarity(pixels, width, height, (short) ((int) Math.floor(((double) sSaveClarity) * 2.55d)));
        }
        if (saveAdjustVignetting != 0) {
            if (!bIsImageEdited) {
                scaledBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            }
            bIsImageEdited |= applyShading(pixels, width, height, saveAdjustVignetting);
        }
        if (bIsImageEdited) {
            // When no adjustment reported success, the framed or filtered bitmap is written
            // unchanged.
            scaledBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }
        FileOutputStream fOut = null;
        try {
            // save.N is overwritten by each save with the same filter number, and a failure to
            // open it is only logged.
            fOut = new FileOutputStream(getFileStreamPath("save." + nArtFilterNumber));
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        } catch (FileNotFoundException e) {
            AppLogger.errorWithCause(TAG, strTargetPath, e);
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e2) {
                    AppLogger.errorWithCause(TAG, strTargetPath, e2);
                }
            }
        }
        if (bProcessSuccess) {
            return "save." + nArtFilterNumber;
        }
        return null;
    }

    /* 7x7 Gaussian blur, repeated deep times; the last pass lowers the alpha to a quarter. */
    private void blurPixels(int[] pixels, int width, int height, int deep) {
        // deep counts the remaining passes through the recursion, so the pass that sees deep 1 is
        // the final one; composeFilmFrame asks for 2.
        if (deep == 0) {
            return;
        }
        // Each pass reads from a snapshot, so every output pixel uses neighbours as they were
        // before this pass rather than values already blurred in it.
        int[] source = pixels.clone();
        double[][] kernel = new double[7][7];
        for (int ky = -3; ky < 4; ky++) {
            for (int kx = -3; kx < 4; kx++) {
                // Weights fall off with squared distance: 1 at the centre and exp(-1/0.72), about
                // 0.249, one step away.
                kernel[ky + 3][kx + 3] = Math.exp(-(kx * kx + ky * ky) / 0.72);
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int alpha = 0;
                int red = 0;
                int blue = 0;
                int green = 0;
                for (int ky = -3; ky < 4; ky++) {
                    for (int kx = -3; kx < 4; kx++) {
                        int sy = y + ky;
                        // A row outside the image ends that kernel row, and a column outside is
                        // skipped, so pixels near the border sum fewer weights than inner ones.
                        if (sy < 0 || sy > height - 1) {
                            break;
                        }
                        int sx = x + kx;
                        if (sx < 0 || sx > width - 1) {
                            continue;
                        }
                        double weight = kernel[ky + 3][kx + 3];
                        int color = source[sy * width + sx];
                        // The sums are truncated to int after every term, not only at the end.
                        alpha = (int) (alpha + weight * Color.alpha(color));
                        red = (int) (red + weight * Color.red(color));
                        blue = (int) (blue + weight * Color.blue(color));
                        green = (int) (green + weight * Color.green(color));
                    }
                }
                int outAlpha = (int) (alpha / 2.261946710584651) / 7;
                int outRed = (int) (red / 2.261946710584651) / 7;
                int outBlue = (int) (blue / 2.261946710584651) / 7;
                int outGreen = (int) (green / 2.261946710584651) / 7;
                if (deep != 1) {
                    pixels[width * y + x] = Color.argb(outAlpha, outRed, outGreen, outBlue);
                } else {
                    pixels[width * y + x] = Color.argb((int) (outAlpha * 0.25f), outRed, outGreen, outBlue);
                }
            }
        }
        blurPixels(pixels, width, height, deep - 1);
    }

    /**
     * Scales the frame resource to the bitmap's height, draws it from the top-left and draws an
     * edge piece flush right. It returns a new mutable ARGB_8888 copy and recycles the input, so
     * the caller must replace its reference.
     */
    private Bitmap applyTopFrame(Bitmap bitmap) {
        float viewWidth = (float) bitmap.getWidth();
        float viewHeight = (float) bitmap.getHeight();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), 2131232824, options);
        // fHeight is just viewHeight, and fWidth keeps the resource aspect: a 3000x300 resource on
        // a 600-high view gives 6000x600.
        float fHeight = ((float) options.outHeight) * (viewHeight / ((float) options.outHeight));
        float fWidth = ((float) options.outWidth) * (viewHeight / ((float) options.outHeight));
        // That 6000x600 target is larger than the source, so computeSampleSize returns 1 and the
        // resource decodes at full size.
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, fWidth, fHeight);
        options.inJustDecodeBounds = false;
        Bitmap tmpFilmFrameBitmap = BitmapFactory.decodeResource(getResources(), 2131232824, options);
        // Computed from the decoded width, not the resource width, so any downsampling by
        // inSampleSize is made up here.
        float multipleNumer = fWidth / ((float) tmpFilmFrameBitmap.getWidth());
        Matrix mat = new Matrix();
        // Views narrower than 3:4 also squeeze the frame horizontally to 65%.
        if (viewWidth / viewHeight < 0.75f) {
            mat.postScale(0.65f * multipleNumer, multipleNumer);
        } else {
            mat.postScale(multipleNumer, multipleNumer);
        }
        Bitmap filmFrameBitmap = Bitmap.createBitmap(tmpFilmFrameBitmap, 0, 0, tmpFilmFrameBitmap.getWidth(), tmpFilmFrameBitmap.getHeight(), mat, true);
        tmpFilmFrameBitmap.recycle();
        // The edge piece reuses the same options, and so the same inSampleSize, and the same
        // matrix as the frame, whatever its own size.
        Bitmap tmpBitmap = BitmapFactory.decodeResource(getResources(), 2131232825, options);
        Bitmap frameEdgeBitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight(), mat, true);
        tmpBitmap.recycle();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        Bitmap drawnBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas drawCanvas = new Canvas(drawnBitmap);
        drawCanvas.drawBitmap(filmFrameBitmap, 0.0f, 0.0f, paint);
        drawCanvas.drawBitmap(frameEdgeBitmap, viewWidth - ((float) frameEdgeBitmap.getWidth()), 0.0f, paint);
        bitmap.recycle();
        return drawnBitmap;
    }

    /**
     * Mirror of applyTopFrame for the bottom: the frame is scaled to the bitmap's width, drawn
     * from the top-left, and the edge piece is drawn flush to the bottom. The input is recycled
     * and a new ARGB_8888 copy is returned.
     */
    private Bitmap applyBottomFrame(Bitmap bitmap) {
        float viewWidth = (float) bitmap.getWidth();
        float viewHeight = (float) bitmap.getHeight();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), 2131232826, options);
        // Scaled by width: a 2000x200 resource on a 1000-wide view gives a 1000x100 target.
        float fHeight = ((float) options.outHeight) * (viewWidth / ((float) options.outWidth));
        float fWidth = ((float) options.outWidth) * (viewWidth / ((float) options.outWidth));
        // For that case computeSampleSize gives round(2000/1000) = 2, so the decode is 1000 wide
        // and multipleNumer comes out as 1.
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, fWidth, fHeight);
        options.inJustDecodeBounds = false;
        Bitmap tmpFilmFrameBitmap = BitmapFactory.decodeResource(getResources(), 2131232826, options);
        float multipleNumer = fWidth / ((float) tmpFilmFrameBitmap.getWidth());
        Matrix mat = new Matrix();
        // Views wider than 16:9 also squeeze the frame vertically to 85%.
        if (viewWidth / viewHeight > 1.7777778f) {
            mat.postScale(multipleNumer, 0.85f * multipleNumer);
        } else {
            mat.postScale(multipleNumer, multipleNumer);
        }
        Bitmap filmFrameBitmap = Bitmap.createBitmap(tmpFilmFrameBitmap, 0, 0, tmpFilmFrameBitmap.getWidth(), tmpFilmFrameBitmap.getHeight(), mat, true);
        tmpFilmFrameBitmap.recycle();
        Bitmap tmpBitmap = BitmapFactory.decodeResource(getResources(), 2131232823, options);
        Bitmap frameEdgeBitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight(), mat, true);
        tmpBitmap.recycle();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        Bitmap drawnBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas drawCanvas = new Canvas(drawnBitmap);
        drawCanvas.drawBitmap(filmFrameBitmap, 0.0f, 0.0f, paint);
        drawCanvas.drawBitmap(frameEdgeBitmap, 0.0f, viewHeight - ((float) frameEdgeBitmap.getHeight()), paint);
        bitmap.recycle();
        return drawnBitmap;
    }

    /**
     * Returns 1 when the source fits within the target. Otherwise it uses the ratio along the
     * source's longer side, rounded: 4000x3000 into 1000x1000 gives 4. A result of 0, for example
     * 300x200 into 1000x100, is treated by BitmapFactory as 1, and the decoder rounds other values
     * down to a power of two.
     */
    private static int computeSampleSize(float preWidth, float preHeight, float destWidth, float destHeight) {
        if (preWidth > destWidth || preHeight > destHeight) {
            return preWidth > preHeight ? Math.round(preWidth / destWidth) : Math.round(preHeight / destHeight);
        }
        return 1;
    }

    /**
     * Coordinates assume a 2048-wide reference, so filmScale is width / 2048; a width of 4096
     * gives 2 and an 80-pixel margin. Two slanted strips are cut from the image, mirrored, rotated
     * and blurred, then drawn back: the left strip shifted up by the margin, the right strip down.
     * pixels is overwritten in place and must hold width x height values.
     */
    public void drawFilmEdges(int[] pixels, float width, float height, Bitmap.Config bitmapConfig) {
        AppLogger.debugIfLoggable(TAG, "Oheight:" + height);
        float filmScale = width / 2048.0f;
        // The same margin shifts both strips, in opposite directions.
        int nFilmFrameMargin = (int) (40.0f * filmScale);
        int[] leftStrip = computeLeftFilmFrame(pixels, (int) width, (int) height, filmScale);
        int[] leftFrameRect = computeLeftFrameRect(filmScale);
        int left = leftFrameRect[2];
        int top = leftFrameRect[3] - nFilmFrameMargin;
        System.gc();
        int[] rightStrip = computeRightFilmFrame(pixels, (int) width, (int) height, filmScale);
        int[] rightFrameRect = computeRightFrameRect(filmScale);
        int rightLeft = rightFrameRect[2];
        int rightTop = rightFrameRect[3] + nFilmFrameMargin;
        System.gc();
        // The strips are composed on a temporary bitmap rather than written into pixels directly,
        // so that their transparent corners, zeroed by clearTopEdge and clearBottomEdge, blend
        // over the image.
        Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        System.gc();
        // The base image goes down first; each strip is drawn as a colour array whose row stride
        // is its own width, leftFrameRect[0] or rightFrameRect[0].
        canvas.drawBitmap(pixels, 0, (int) width, 0, 0, (int) width, (int) height, true, null);
        System.gc();
        canvas.drawBitmap(leftStrip, 0, leftFrameRect[0], left, top, leftFrameRect[0], leftFrameRect[1], true, null);
        canvas.drawBitmap(rightStrip, 0, rightFrameRect[0], rightLeft, rightTop, rightFrameRect[0], rightFrameRect[1], true, null);
        // The result is copied back into the caller's array, which is the only output of this
        // method.
        bitmap.getPixels(pixels, 0, (int) width, 0, 0, (int) width, (int) height);
        bitmap.recycle();
        System.gc();
    }

    /**
     * Corners of the left strip's quadrilateral on the 2048-wide reference. Its top edge rises
     * from y 150 at the left to 66 at the right. At filmScale 2 the corners are (0,300), (0,470),
     * (4044,132) and (4048,302).
     */
    public int[] computeLeftFilmFrame(int[] pixels, int width, int height, float filmScale) {
        int[] outputTopLeftPoint = new int[]{0, (int) (150.0f * filmScale)};
        int[] outputBottomLeftPoint = new int[]{0, (int) (235.0f * filmScale)};
        int[] outputTopRightPoint = new int[]{(int) (2022.0f * filmScale), (int) (66.0f * filmScale)};
        int[] outputBottomRightPoint = new int[]{(int) (2024.0f * filmScale), (int) (151.0f * filmScale)};
        return composeFilmFrame(pixels, width, height, filmScale, outputTopLeftPoint, outputBottomLeftPoint, outputTopRightPoint, outputBottomRightPoint, true);
    }

    /**
     * Copies the quadrilateral's bounding box into buff (sizeX x sizeY, row-major), zeroes the
     * triangles outside its slanted sides, flips the strip vertically, rotates it about its
     * centre, crops it back to the box, and blurs it twice. The returned buffer has the box's
     * size, and drawFilmEdges draws it with that stride.
     */
    private int[] composeFilmFrame(int[] pixels, int width, int height, float filmScale, int[] outputTopLeftPoint, int[] outputBottomLeftPoint, int[] outputTopRightPoint, int[] outputBottomRightPoint, boolean isflip) {
        int topDistanceX = outputTopRightPoint[0] - outputTopLeftPoint[0];
        int bottomDistanceX = outputBottomRightPoint[0] - outputBottomLeftPoint[0];
        int topDistanceY = outputTopRightPoint[1] - outputTopLeftPoint[1];
        int bottomDistanceY = outputBottomRightPoint[1] - outputBottomLeftPoint[1];
        int leftDistanceX = outputTopLeftPoint[0] - outputBottomLeftPoint[0];
        int rightDistanceX = outputTopRightPoint[0] - outputBottomRightPoint[0];
        int leftDistanceY = outputBottomLeftPoint[1] - outputTopLeftPoint[1];
        int rightDistanceY = outputBottomRightPoint[1] - outputTopRightPoint[1];
        // For the left strip at scale 1: sizeX = 2024 - 0 = 2024 and sizeY = 235 - 66 = 169.
        int sizeX = Math.max(outputTopRightPoint[0], outputBottomRightPoint[0]) - Math.min(outputTopLeftPoint[0], outputBottomLeftPoint[0]);
        int sizeY = Math.max(outputBottomLeftPoint[1], outputBottomRightPoint[1]) - Math.min(outputTopLeftPoint[1], outputTopRightPoint[1]);
        int[] buff = new int[(sizeX * sizeY)];
        AppLogger.debugIfLoggable(TAG + "Film", "outputSize:" + sizeX + ":" + sizeY);
        // Traversal is column by column, with y inner, so a break below ends only the rest of the
        // current column.
        for (int x = Math.min(outputTopLeftPoint[0], outputBottomLeftPoint[0]); x < Math.max(outputTopRightPoint[0], outputBottomRightPoint[0]); x++) {
            for (int y = Math.min(outputTopLeftPoint[1], outputTopRightPoint[1]); y < Math.max(outputBottomLeftPoint[1], outputBottomRightPoint[1]); y++) {
                // Reads straight from the source image, so the box must lie inside it. The right
                // strip reaches y 1463 x scale, so a 2048-wide image needs a height of at least
                // 1463.
                int p = pixels[(width * y) + x];
                boolean rightAndBottom = true;
                boolean leftAndTop = x < outputTopLeftPoint[0] && y < outputTopLeftPoint[1];
                boolean rightAndTop = x > outputTopRightPoint[0] && y < outputTopRightPoint[1];
                boolean leftAndBottom = x < outputBottomLeftPoint[0] && y > outputBottomLeftPoint[1];
                // rightAndBottom holds only when x and y both lie past the bottom-right corner.
                if (x <= outputBottomRightPoint[0] || y <= outputBottomRightPoint[1]) {
                    rightAndBottom = false;
                }
                if (!leftAndTop && !rightAndTop) {
                    if (rightAndBottom || leftAndBottom || ((y - Math.min(outputTopLeftPoint[1], outputTopRightPoint[1])) * sizeX) + (x - Math.min(outputTopLeftPoint[0], outputBottomLeftPoint[0])) > buff.length) {
                        break;
                    }
                    buff[((y - Math.min(outputTopLeftPoint[1], outputTopRightPoint[1])) * sizeX) + (x - Math.min(outputTopLeftPoint[0], outputBottomLeftPoint[0]))] = p;
                }
            }
        }
        clearTopEdge(buff, sizeX, outputTopLeftPoint[0], outputTopRightPoint[0], topDistanceX, topDistanceY);
        clearBottomEdge(buff, sizeX, sizeY, outputBottomLeftPoint[0], outputBottomRightPoint[0], bottomDistanceX, bottomDistanceY);
        // The left side's slant decides which helper trims it. Both left strip corners sit at x 0,
        // so neither branch runs for that strip.
        if (outputTopLeftPoint[0] > outputBottomLeftPoint[0]) {
            clearTopEdge(buff, sizeX, outputBottomLeftPoint[0], outputTopLeftPoint[0], leftDistanceX, leftDistanceY);
        } else if (outputTopLeftPoint[0] != outputBottomLeftPoint[0]) {
            clearBottomEdge(buff, sizeX, sizeY, outputTopLeftPoint[0], outputBottomLeftPoint[0], -leftDistanceX, leftDistanceY);
        }
        if (outputTopRightPoint[0] > outputBottomRightPoint[0]) {
            clearBottomEdge(buff, sizeX, sizeY, outputBottomRightPoint[0], outputTopRightPoint[0], rightDistanceX, rightDistanceY);
        } else if (outputBottomRightPoint[0] != outputTopRightPoint[0]) {
            clearTopEdge(buff, sizeX, outputTopRightPoint[0], outputBottomRightPoint[0], -rightDistanceX, rightDistanceY);
        }
        // ARGB_4444 keeps 4 bits per channel, so the strip loses colour precision before it is
        // blurred.
        Bitmap stripBitmap = Bitmap.createBitmap(buff, sizeX, sizeY, Bitmap.Config.ARGB_4444);
        Matrix mirrorMatrix = new Matrix();
        mirrorMatrix.postScale(1.0f, -1.0f);
        Bitmap mirroredBitmap = Bitmap.createBitmap(stripBitmap, 0, 0, sizeX, sizeY, mirrorMatrix, true);
        Matrix mat = new Matrix();
        if (isflip) {
            // The left strip (isflip true) turns -5 degrees and the right strip -4.7.
            mat.postRotate(-5.0f, sizeX / 2, sizeY / 2);
        } else {
            mat.postRotate(-4.7f, sizeX / 2, sizeY / 2);
        }
        Bitmap rotatedBitmap = Bitmap.createBitmap(mirroredBitmap, 0, 0, sizeX, sizeY, mat, true);
        // Rotation enlarges the bitmap, so these offsets crop its centre back to sizeX x sizeY,
        // which lets buff be reused as the target.
        int xsub = (rotatedBitmap.getWidth() - sizeX) / 2;
        int ysub = (rotatedBitmap.getHeight() - sizeY) / 2;
        rotatedBitmap.getPixels(buff, 0, sizeX, xsub, ysub, sizeX, sizeY);
        rotatedBitmap.recycle();
        System.gc();
        blurPixels(buff, sizeX, sizeY, 2);
        return buff;
    }

    /**
     * Corners of the right strip: its top edge falls from y 1378 at x 24 to 1293 at the right
     * edge. The rightmost corner x equals the scaled width, and the column loop stops before it.
     */
    public int[] computeRightFilmFrame(int[] pixels, int width, int height, float filmScale) {
        int[] outputTopLeftPoint = new int[]{(int) (24.0f * filmScale), (int) (1378.0f * filmScale)};
        int[] outputBottomLeftPoint = new int[]{(int) (28.0f * filmScale), (int) (1463.0f * filmScale)};
        int[] outputTopRightPoint = new int[]{(int) (2048.0f * filmScale), (int) (1293.0f * filmScale)};
        int[] outputBottomRightPoint = new int[]{(int) (2048.0f * filmScale), (int) (1378.0f * filmScale)};
        return composeFilmFrame(pixels, width, height, filmScale, outputTopLeftPoint, outputBottomLeftPoint, outputTopRightPoint, outputBottomRightPoint, false);
    }

    /**
     * Returns {width, height, left, top} of the right strip's bounding box, the same box
     * composeFilmFrame cuts. At scale 1 this is {2024, 170, 24, 1293}.
     */
    private int[] computeRightFrameRect(float filmScale) {
        int leftTopX = (int) (24.0f * filmScale);
        int leftTopY = (int) (1378.0f * filmScale);
        int leftBottomY = (int) (1463.0f * filmScale);
        int leftBottomX = (int) (28.0f * filmScale);
        int rightTopX = (int) (2048.0f * filmScale);
        int rightTopY = (int) (1378.0f * filmScale);
        int rightBottomX = (int) (2048.0f * filmScale);
        int rightBottomY = (int) (1293.0f * filmScale);
        int sizeX = Math.max(rightTopX, rightBottomX) - Math.min(leftTopX, leftBottomX);
        return new int[]{sizeX, Math.max(leftBottomY, rightTopY) - Math.min(leftTopY, rightBottomY), Math.min(leftTopX, leftBottomX), Math.min(leftTopY, rightBottomY)};
    }

    /**
     * Same layout for the left strip. At scale 1 this is {2024, 169, 0, 66}; drawFilmEdges uses
     * the entries as stride and height and as draw x and y.
     */
    private int[] computeLeftFrameRect(float filmScale) {
        int leftTopX = 0;
        int leftTopY = (int) (150.0f * filmScale);
        int leftBottomY = (int) (235.0f * filmScale);
        int leftBottomX = 0;
        int rightTopX = (int) (2022.0f * filmScale);
        int rightTopY = (int) (66.0f * filmScale);
        int rightBottomX = (int) (2024.0f * filmScale);
        int rightBottomY = (int) (151.0f * filmScale);
        int sizeX = Math.max(rightTopX, rightBottomX) - Math.min(leftTopX, leftBottomX);
        return new int[]{sizeX, Math.max(leftBottomY, rightBottomY) - Math.min(leftTopY, rightTopY), Math.min(leftTopX, leftBottomX), Math.min(leftTopY, rightTopY)};
    }

    /**
     * Zeroes pixels below a slanted bottom edge, working column by column from the bottom row up.
     * For the left strip's bottom edge, yDistance is 151 - 235 = -84 over 2024 columns, so the
     * negative branch runs with deltay of about -0.0415. At column 99, deltaTopY2 is -4.15 and y2
     * takes 0, -1, -2, -3, zeroing the bottom four rows; columns before about 24 clear nothing.
     */
    private void clearBottomEdge(int[] buffer, int outputWidth, int height, int leftX, int rightX, int xDistance, int yDistance) {
        AppLogger.debugIfLoggable(TAG + "Film", "outputWidth:" + outputWidth);
        AppLogger.debugIfLoggable(TAG + "Film", "leftX:" + leftX);
        AppLogger.debugIfLoggable(TAG + "Film", "rightX:" + rightX);
        AppLogger.debugIfLoggable(TAG + "Film", "xDistance:" + xDistance);
        AppLogger.debugIfLoggable(TAG + "Film", "yDistance:" + yDistance);
        if (yDistance != 0) {
            float deltay = ((float) yDistance) / ((float) xDistance);
            if (deltay > 0.0f) {
                for (int x = leftX; x < rightX; x++) {
                    float deltaTopY = deltay * ((float) ((x - leftX) + 1));
                    for (int y = 0; ((float) y) < ((float) yDistance) - deltaTopY; y++) {
                        buffer[((x - leftX) + ((height - y) - 1) * outputWidth)] = 0;
                    }
                }
                return;
            }
            for (int x2 = leftX; x2 < rightX; x2++) {
                float deltaTopY2 = deltay * ((float) ((x2 - leftX) + 1));
                AppLogger.debugIfLoggable(TAG + "Film", "deltaTopY:" + deltaTopY2);
                // y2 counts down from 0 while it stays above 1 + deltaTopY2, so each column clears
                // roughly |deltaTopY2| - 1 rows.
                for (int y2 = 0; ((float) y2) > 1.0f + deltaTopY2; y2--) {
                    buffer[((x2 - leftX) + ((y2 + height) - 1) * outputWidth)] = 0;
                }
            }
        }
    }

    /**
     * Zeroes pixels above a slanted top edge. leftX is also the buffer's column 0, which holds for
     * the left strip, where the box starts at x 0.
     */
    private void clearTopEdge(int[] buffer, int outputWidth, int leftX, int rightX, int xDistance, int yDistance) {
        AppLogger.debugIfLoggable(TAG + "Film", "outputWidth:" + outputWidth);
        AppLogger.debugIfLoggable(TAG + "Film", "leftX:" + leftX);
        AppLogger.debugIfLoggable(TAG + "Film", "rightX:" + rightX);
        AppLogger.debugIfLoggable(TAG + "Film", "xDistance:" + xDistance);
        AppLogger.debugIfLoggable(TAG + "Film", "yDistance:" + yDistance);
        if (yDistance != 0) {
            float deltay = ((float) yDistance) / ((float) xDistance);
            if (deltay > 0.0f) {
                for (int x = leftX; x < rightX; x++) {
                    float deltaTopY = deltay * ((float) (x - leftX));
                    for (int y = 0; ((float) y) < deltaTopY; y++) {
                        buffer[((x - leftX) + y * outputWidth)] = 0;
                    }
                }
                return;
            }
            for (int x2 = leftX; x2 < rightX; x2++) {
                float deltaTopY2 = deltay * ((float) (x2 - leftX));
                AppLogger.debugIfLoggable(TAG + "Film", "deltaTopY:" + deltaTopY2);
                // For the left strip's top edge, deltay is -84/2022. At column 0 the start row is
                // int(84) - 1 = 83, so rows 0 to 83 are cleared. At column 1011 it is 41, and at
                // column 2022 it is -1, so nothing is cleared.
                for (int y2 = ((int) (deltaTopY2 - ((float) yDistance))) - 1; y2 >= 0; y2--) {
                    buffer[((x2 - leftX) + y2 * outputWidth)] = 0;
                }
            }
        }
    }

    /**
     * Each adjustment helper builds a fresh native wrapper per call, writes its result into pixels
     * in place, and returns the success flag that saveFilteredImage folds into bIsImageEdited.
     */
    private boolean applyToneControl(int[] pixels, int width, int height, short highValue, short darkValue, short middleValue) {
        return new JpgToneControlWrapper().ApplyToneControl(pixels, width, height, highValue, darkValue, middleValue);
    }

    /**
     * Parameter order is vivid then hue; saveFilteredImage passes keyColorCreatorVivid and then
     * keyColorCreatorColor.
     */
    private boolean applyColorCreator(int[] pixels, int width, int height, int vivid, int hue) {
        return new ColorCreatorWrapper().ApplyColorCreator(pixels, width, height, vivid, hue);
    }

    protected boolean applyBrightContrast(int[] pixels, int width, int height, int brightness, int contrast) {
        return new JpgBrightContrastWrapper().ApplyBrightContrast(pixels, width, height, brightness, contrast);
    }

    /**
     * Receives the already offset values; saveFilteredImage maps 0 settings to 50.
     */
    protected boolean applyWhiteBalance(int[] pixels, int width, int height, int colorTemperature, int colorTweak) {
        return new JpgWhiteBalanceWrapper().ApplyWhiteBalance(pixels, width, height, colorTemperature, colorTweak);
    }

    protected boolean applySaturation(int[] pixels, int width, int height, int saturation) {
        return new JpgSaturationWrapper().ApplySaturation(pixels, width, height, saturation);
    }

    protected boolean applyDehaze(int[] pixels, int width, int height, short dehaze) {
        return new JpegDehazeWrapper().ApplyDehaze(pixels, width, height, dehaze);
    }

    protected boolean applyClarity(int[] pixels, int width, int height, short clarity) {
        return new JpegClarityWrapper().ApplyClarity(pixels, width, height, clarity);
    }

    protected boolean applyShading(int[] pixels, int width, int height, int vignette) {
        return new JpgShadingWrapper().ApplyShading(pixels, width, height, vignette);
    }

    /**
     * Decodes targetPath so that its longer side fits the larger number in size, a "WxH" string,
     * after applying rotate. It stores the result's size as original_width and original_height,
     * which saveFilteredImage reads back.
     */
    public Bitmap loadSavedBitmap(String targetPath, String size, int rotate) {
        System.gc();
        SharedPreferences sharedPref = getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE);
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "get save bitmap");
        }
        InputStream fis = null;
        try {
            fis = new FileInputStream(new File(targetPath));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fis, null, options);
            fis.close();
            // A size without an x, or with non-numeric parts, throws a runtime exception that the
            // final catch closes the stream over and rethrows.
            String[] dimensions = size.split("x");
            float outputWidth = (float) Integer.parseInt(dimensions[0].trim());
            float outputHeight = (float) Integer.parseInt(dimensions[1].trim());
            // Integer ratio of each source side to the larger target side, taking the larger
            // ratio: a 6000x4000 source with "2000x1500" gives max(3, 2) = 3. A source smaller
            // than the target gives 0, which the decoder treats as 1.
            int samplingSize = Math.max(options.outWidth / ((int) Math.max(outputWidth, outputHeight)), options.outHeight / ((int) Math.max(outputWidth, outputHeight)));
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "samplingSize:" + samplingSize);
                AppLogger.debug(TAG, "saveWidth:" + outputWidth);
                AppLogger.debug(TAG, "saveHeight:" + outputHeight);
            }
            fis = new FileInputStream(new File(targetPath));
            options.inJustDecodeBounds = false;
            // The decoder rounds inSampleSize down to a power of two, so the 3 above decodes at
            // half size, 3000x2000.
            if (samplingSize != 1) {
                options.inSampleSize = samplingSize;
            }
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
            fis.close();
            if (bitmap != null) {
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(TAG, "get bitmap");
                }
                // Shrinks the longer side to the target's larger number: for 3000x2000 this is
                // min(2000/3000, 2000/2000) = 0.667, giving 2000x1333.
                float fscale = Math.min(Math.max(outputWidth, outputHeight) / ((float) bitmap.getWidth()), Math.max(outputWidth, outputHeight) / ((float) bitmap.getHeight()));
                Matrix mat = new Matrix();
                mat.postRotate(rotate);
                // Scaling is skipped only when the image already fits and no sampling was used;
                // with sampling of 2 or more a factor above 1 enlarges it.
                if (!(fscale >= 1.0f) || samplingSize >= 2) {
                    mat.postScale(fscale, fscale);
                }
                // Rotation is applied before the scale, so the stored width and height are after
                // rotation.
                Bitmap resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, false);
                int width = resultBitmap.getWidth();
                int height = resultBitmap.getHeight();
                SharedPreferences.Editor edit = sharedPref.edit();
                edit.putInt("original_width", width);
                edit.putInt("original_height", height);
                // commit writes synchronously, so saveFilteredImage sees the new values right
                // after this returns.
                edit.commit();
                System.gc();
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(TAG, "width&height:" + width + "&" + height);
                }
                try {
                    // The stream was already closed above; closing a FileInputStream again has no
                    // effect.
                    fis.close();
                } catch (IOException e) {
                    AppLogger.errorWithCause(TAG, "IOException", e);
                }
                return resultBitmap;
            }
            try {
                fis.close();
                return null;
            } catch (IOException e2) {
                AppLogger.errorWithCause(TAG, "IOException", e2);
                return null;
            }
        } catch (FileNotFoundException e3) {
            AppLogger.errorWithCause(TAG, "FileNotFoundException", e3);
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e4) {
                    AppLogger.errorWithCause(TAG, "IOException", e4);
                }
            }
            return null;
        } catch (IOException e5) {
            AppLogger.errorWithCause(TAG, "IOException", e5);
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e6) {
                    AppLogger.errorWithCause(TAG, "IOException", e6);
                }
            }
            return null;
        } catch (OutOfMemoryError e7) {
            AppLogger.errorWithCause(TAG, "OutOfMemoryError", e7);
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e8) {
                    AppLogger.errorWithCause(TAG, "IOException", e8);
                }
            }
            return null;
        } catch (Throwable th) {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e9) {
                    AppLogger.errorWithCause(TAG, "IOException", e9);
                }
            }
            throw th;
        }
    }

    /**
     * Decodes strTargetPath downsampled toward a 512-pixel scale and rotated by the Bundle's
     * Orientation. It fills previewPixels and writes resize_width, resize_height and previewAspect
     * into extras. The returned bitmap is the caller's to recycle.
     */
    public Bitmap createPreviewBitmap(String strTargetPath, Bundle extras) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "get preview bitmap");
        }
        try {
            InputStream fis = new FileInputStream(new File(strTargetPath));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fis, null, options);
            fis.close();
            int orientation = extras.getInt("Orientation", 0);
            // A 4000x3000 source gives ratios 7 and 5. The smaller, 5, is rounded by the decoder
            // down to 4, for a 1000x750 decode. Sources under 512 on a side give 0, which decodes
            // at full size.
            int ratioWidth = options.outWidth / 512;
            int ratioHeight = options.outHeight / 512;
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "scale width:" + ratioWidth + " height:" + ratioHeight);
            }
            int sampleSize = Math.min(ratioWidth, ratioHeight);
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = sampleSize;
            options2.inPurgeable = true;
            options2.inPreferredConfig = Bitmap.Config.RGB_565;
            options2.inJustDecodeBounds = false;
            InputStream fis2 = new FileInputStream(new File(strTargetPath));
            Bitmap bitmap = BitmapFactory.decodeStream(fis2, null, options2);
            fis2.close();
            if (bitmap == null) {
                return null;
            }
            Matrix mat = new Matrix();
            mat.postRotate(orientation);
            // The rotated copy fixes the preview size, so for 90 or 270 degrees resize_width and
            // resize_height are swapped relative to the file.
            Bitmap tempBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
            int nResizeWidth = tempBitmap.getWidth();
            int nResizeHeight = tempBitmap.getHeight();
            extras.putInt("resize_width", nResizeWidth);
            extras.putInt("resize_height", nResizeHeight);
            int[] nResizeBufferColor = new int[(nResizeWidth * nResizeHeight)];
            // The cache is assigned before it is filled; an exception from getPixels would leave
            // an unfilled array cached.
            this.previewPixels = nResizeBufferColor;
            tempBitmap.getPixels(nResizeBufferColor, 0, nResizeWidth, 0, 0, nResizeWidth, nResizeHeight);
            // Width over height of the rotated preview: 1000x750 gives about 1.333.
            extras.putFloat("previewAspect", ((float) nResizeWidth) / ((float) nResizeHeight));
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, TAG + "resized width: " + nResizeWidth + "resized height : " + nResizeHeight);
            }
            return tempBitmap;
        } catch (FileNotFoundException e) {
            AppLogger.errorWithCause(TAG, "FileNotFoundException", e);
            ToastHelper.makeText(getApplicationContext(), 2131820932, Toast.LENGTH_LONG).show();
            return null;
        } catch (IOException e) {
            AppLogger.errorWithCause(TAG, "IOException", e);
            ToastHelper.makeText(getApplicationContext(), 2131820932, Toast.LENGTH_LONG).show();
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Valid only after onCreate has set messenger, which the service lifecycle guarantees
        // before any bind.
        return this.messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.messenger = new Messenger(new IncomingHandler(this));
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Service.onUnbind returns false, so onRebind is not called when clients bind again.
        return super.onUnbind(intent);
    }

    /**
     * frameScale is a scale factor, not a width: a 1000x200 resource at 0.25 becomes 250x50, then
     * is turned 90° when isFlip is set.
     */
    public static Bitmap loadScaledBitmap(Context context, int id, float frameScale, boolean isFlip) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), id, options);
        float fWidth = ((float) options.outWidth) * frameScale;
        float fHeight = ((float) options.outHeight) * frameScale;
        // A 1000x200 resource at 0.6 targets 600x120, so the sample size is round(1000/600) = 2
        // and the decode is 500x100. The scale below is then 600/500 = 1.2.
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, fWidth, fHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id, options);
        float scale = fWidth / ((float) bitmap.getWidth());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        if (isFlip) {
            // The rotation is applied after scaling, so a flipped part's width and height are
            // swapped in the result.
            matrix.postRotate(90.0f);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Builds a frame from eight parts: four corners at the scaled size and four edges stretched to
     * fill the gaps between them. It draws them on a transparent bitmap the size of the preview
     * and saves it as the private file FrameFileName.
     */
    private void saveFrameOverlay(float previewWidth, float previewHeight) {
        FileOutputStream fOut = null;
        // Parts are scaled relative to a 4608-pixel long side: a 1024x768 preview uses 1024/4608,
        // about 0.222.
        float fScale = Math.max(previewWidth, previewHeight) / 4608.0f;
        int nImageWidth = (int) previewWidth;
        int nImageHeight = (int) previewHeight;
        int[] srcResIDs = getFrameResourceIds(nImageWidth, nImageHeight);
        // Portrait previews load every part turned 90 degrees, paired with the id reordering in
        // getFrameResourceIds.
        boolean isFlip = previewWidth < previewHeight;
        Bitmap frameTopLeft = loadScaledBitmap(this, srcResIDs[0], fScale, isFlip);
        Bitmap frameTop = loadScaledBitmap(this, srcResIDs[1], fScale, isFlip);
        Bitmap frameTopRight = loadScaledBitmap(this, srcResIDs[2], fScale, isFlip);
        Bitmap frameRight = loadScaledBitmap(this, srcResIDs[3], fScale, isFlip);
        Bitmap frameBottomRight = loadScaledBitmap(this, srcResIDs[4], fScale, isFlip);
        Bitmap frameBottom = loadScaledBitmap(this, srcResIDs[5], fScale, isFlip);
        Bitmap frameBottomLeft = loadScaledBitmap(this, srcResIDs[6], fScale, isFlip);
        Bitmap frameLeft = loadScaledBitmap(this, srcResIDs[7], fScale, isFlip);
        // Edges fill what the corners leave: a 1024-wide image with corners 60 pixels wide
        // stretches the top part to 904.
        Bitmap stretchedTop = scaleBitmap(frameTop, (nImageWidth - frameTopLeft.getWidth()) - frameTopRight.getWidth(), frameTop.getHeight());
        Bitmap stretchedBottom = scaleBitmap(frameBottom, (nImageWidth - frameBottomLeft.getWidth()) - frameBottomRight.getWidth(), frameBottom.getHeight());
        Bitmap stretchedLeft = scaleBitmap(frameLeft, frameLeft.getWidth(), (nImageHeight - frameTopLeft.getHeight()) - frameBottomLeft.getHeight());
        Bitmap stretchedRight = scaleBitmap(frameRight, frameRight.getWidth(), (nImageHeight - frameTopRight.getHeight()) - frameBottomRight.getHeight());
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        Bitmap bitmap = Bitmap.createBitmap(nImageWidth, nImageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Corners are drawn at the image corners; top and bottom edges start after the left
        // corners, and left and right edges start below the top corners.
        canvas.drawBitmap(frameTopLeft, 0.0f, 0.0f, paint);
        canvas.drawBitmap(stretchedTop, (float) frameTopLeft.getWidth(), 0.0f, paint);
        canvas.drawBitmap(frameTopRight, previewWidth - ((float) frameTopRight.getWidth()), 0.0f, paint);
        canvas.drawBitmap(stretchedLeft, 0.0f, (float) frameTopLeft.getHeight(), paint);
        canvas.drawBitmap(stretchedRight, previewWidth - ((float) stretchedRight.getWidth()), (float) frameTopRight.getHeight(), paint);
        canvas.drawBitmap(frameBottomLeft, 0.0f, previewHeight - ((float) frameBottomLeft.getHeight()), paint);
        canvas.drawBitmap(stretchedBottom, (float) frameBottomLeft.getWidth(), previewHeight - ((float) stretchedBottom.getHeight()), paint);
        canvas.drawBitmap(frameBottomRight, previewWidth - ((float) frameBottomRight.getWidth()), previewHeight - ((float) frameBottomRight.getHeight()), paint);
        try {
            fOut = new FileOutputStream(getFileStreamPath("FrameFileName"));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            // The stream is closed after compress. Exceptions other than FileNotFoundException
            // close it in the last catch and are rethrown.
            try {
                fOut.close();
            } catch (IOException e) {
                AppLogger.errorWithCause(TAG, "frameErr", e);
            }
        } catch (FileNotFoundException e2) {
            AppLogger.errorWithCause(TAG, "frameErr", e2);
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e22) {
                    AppLogger.errorWithCause(TAG, "frameErr", e22);
                }
            }
        } catch (Throwable th) {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e23) {
                    AppLogger.errorWithCause(TAG, "frameErr", e23);
                }
            }
            throw th;
        }
    }

    /**
     * Scales each axis on its own, so proportions are not kept: a 40x20 part stretched to 904x20
     * uses factors 22.6 and 1.
     */
    public static Bitmap scaleBitmap(Bitmap originBitmap, int newWidth, int newHeight) {
        float scaleWidth = ((float) newWidth) / ((float) originBitmap.getWidth());
        float scaleHeight = ((float) newHeight) / ((float) originBitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
    }

    /**
     * Returns eight ids ordered top-left, top, top-right, right, bottom-right, bottom,
     * bottom-left, left, matching how saveFrameOverlay reads them. The set is chosen by the ratio
     * of the longer side to the shorter.
     */
    public static int[] getFrameResourceIds(int previewWidth, int previewHeight) {
        int[] frameResourceIds_1_1 = new int[]{2131231097, 2131231101, 2131231100, 2131231098, 2131231099, 2131231094, 2131231096, 2131231095};
        int[] frameResourceIds_7_6 = new int[]{2131231113, 2131231117, 2131231116, 2131231114, 2131231115, 2131231110, 2131231112, 2131231111};
        int[] frameResourceIds_6_5 = new int[]{2131231089, 2131231093, 2131231092, 2131231090, 2131231091, 2131231086, 2131231088, 2131231087};
        int[] frameResourceIds_5_4 = new int[]{2131231081, 2131231085, 2131231084, 2131231082, 2131231083, 2131231078, 2131231080, 2131231079};
        int[] frameResourceIds_4_3 = new int[]{2131231073, 2131231077, 2131231076, 2131231074, 2131231075, 2131231070, 2131231072, 2131231071};
        int[] frameResourceIds_7_5 = new int[]{2131231105, 2131231109, 2131231108, 2131231106, 2131231107, 2131231102, 2131231104, 2131231103};
        int[] frameResourceIds_3_2 = new int[]{2131231065, 2131231069, 2131231068, 2131231066, 2131231067, 2131231062, 2131231064, 2131231063};
        int[] frameResourceIds_16_9 = new int[]{2131231057, 2131231061, 2131231060, 2131231058, 2131231059, 2131231054, 2131231056, 2131231055};
        // Supported long-to-short ratios, ascending, from square to 16:9; the index into this
        // array selects the set in the switch below.
        float[] ratios = {1.0f, 1.1666666f, 1.2f, 1.25f, 1.3333334f, 1.4f, 1.5f, 1.7777778f};
        // Dividing the longer side by the shorter keeps r at 1 or above in both orientations.
        float r = previewWidth >= previewHeight ? ((float) previewWidth) / ((float) previewHeight) : ((float) previewHeight) / ((float) previewWidth);
        int idx = -1;
        int i = 0;
        while (true) {
            if (i >= 7) {
                break;
            } else if (r < (ratios[i] + ratios[i + 1]) / 2.0f) {
                idx = i;
                break;
            } else {
                i++;
            }
        }
        // Wider than every midpoint: use the widest frame set
        if (idx == -1) {
            idx = 7;
        }
        int[] frameResourceIds = null;
        // idx is between 0 and 7 here, so every case assigns a set.
        switch (idx) {
            case 0:
                frameResourceIds = frameResourceIds_1_1;
                break;
            case 1:
                frameResourceIds = frameResourceIds_7_6;
                break;
            case 2:
                frameResourceIds = frameResourceIds_6_5;
                break;
            case 3:
                frameResourceIds = frameResourceIds_5_4;
                break;
            case 4:
                frameResourceIds = frameResourceIds_4_3;
                break;
            case 5:
                frameResourceIds = frameResourceIds_7_5;
                break;
            case 6:
                frameResourceIds = frameResourceIds_3_2;
                break;
            case 7:
                frameResourceIds = frameResourceIds_16_9;
                break;
        }
        // For portrait the ids shift two places, so the old bottom-left part becomes the top-left,
        // the old left edge becomes the top edge, and so on. Together with the 90-degree turn in
        // loadScaledBitmap, each landscape part lands in its rotated position.
        if (previewHeight > previewWidth) {
            frameResourceIds = new int[]{frameResourceIds[6], frameResourceIds[7], frameResourceIds[0], frameResourceIds[1], frameResourceIds[2], frameResourceIds[3], frameResourceIds[4], frameResourceIds[5]};
        }
        return frameResourceIds;
    }

    /** Same as loadScaledBitmap: one frame part scaled by scale, turned 90° for portrait. */
    public static Bitmap loadFramePart(Context context, int id, float scale, boolean isPortrait) {
        return loadScaledBitmap(context, id, scale, isPortrait);
    }

    /** Same as scaleBitmap: an edge part stretched to fill the gap between two corners. */
    public static Bitmap stretchFramePart(Bitmap part, int width, int height) {
        return scaleBitmap(part, width, height);
    }

    /** Same as getFrameResourceIds. */
    public static int[] getFramePartIds(int width, int height) {
        return getFrameResourceIds(width, height);
    }
}
