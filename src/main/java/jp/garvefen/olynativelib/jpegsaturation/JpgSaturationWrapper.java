/*
 * Forwards an RGB pixel array, its width and height and an int saturation value to a native
 * routine, and returns its boolean result as is.
 */
package jp.garvefen.olynativelib.jpegsaturation;

public class JpgSaturationWrapper {
    static {
        System.loadLibrary("ProvidedByOlympus");
    }

    public JpgSaturationWrapper() {

    }


    public boolean ApplySaturation(int[] RGBpixels, int width, int height,int saturation) {
        return NativeSaturation(RGBpixels, width, height, saturation);
    }

    public native boolean NativeSaturation(int[] RGBpixels, int width, int height, int saturation);
}
