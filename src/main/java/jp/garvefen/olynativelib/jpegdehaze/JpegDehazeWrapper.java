/*
 * Forwards an RGB pixel array, its dimensions and a short strength to a native dehaze routine,
 * returning whatever boolean it reports.
 */
package jp.garvefen.olynativelib.jpegdehaze;

public class JpegDehazeWrapper {
    static {
        System.loadLibrary("ProvidedByOlympus");
    }

    public JpegDehazeWrapper() {

    }

    public boolean ApplyDehaze(int[] RGBpixels, int width, int height, short strength) {
        return NativeDehaze(RGBpixels, width, height, strength);
    }

    public native boolean NativeDehaze(int[] RGBpixels, int width, int height, short strength);
}
