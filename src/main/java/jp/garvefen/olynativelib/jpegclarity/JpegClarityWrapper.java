/*
 * Hands an RGB pixel array, its width and height, and a short strength to a native clarity
 * routine, and returns its boolean result unchanged.
 */
package jp.garvefen.olynativelib.jpegclarity;

public class JpegClarityWrapper {
    static {
        System.loadLibrary("ProvidedByOlympus");
    }

    public JpegClarityWrapper() {

    }

    public boolean ApplyClarity(int[] RGBpixels, int width, int height, short strength) {
        return NativeClarity(RGBpixels, width, height, strength);
    }

    public native boolean NativeClarity(int[] RGBpixels, int width, int height, short strength);
}
