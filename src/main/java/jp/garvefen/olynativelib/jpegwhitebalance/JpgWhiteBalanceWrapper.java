/*
 * Forwards an RGB pixel array, its width and height, and separate red and blue values to a native
 * routine, returning its boolean result unchanged.
 */
package jp.garvefen.olynativelib.jpegwhitebalance;

public class JpgWhiteBalanceWrapper {
    static {
        System.loadLibrary("ProvidedByOlympus");
    }

    public JpgWhiteBalanceWrapper() {

    }

    public boolean ApplyWhiteBalance(int[] RGBpixels, int width, int height, int red, int blue) {
        return NativeWhiteBalance(RGBpixels, width, height, red, blue);
    }

    public native boolean NativeWhiteBalance(int[] RGBpixels, int width, int height, int red, int blue);
}
