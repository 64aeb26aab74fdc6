/*
 * Passes a packed RGB pixel array, its width and height, and brightness and contrast values to a
 * native routine, and returns that routine's boolean result unchanged.
 */
package jp.garvefen.olynativelib.jpegbrightcontrast;

public class JpgBrightContrastWrapper {
    static {
        System.loadLibrary("ProvidedByOlympus");
    }

    public JpgBrightContrastWrapper() {

    }

    public boolean ApplyBrightContrast(int[] RGBpixels, int width, int height, int brightness, int contrast) {
        return NativeBrightContrast(RGBpixels, width, height, brightness, contrast);
    }

    public native boolean NativeBrightContrast(int[] RGBpixels, int width, int height, int brightness, int contrast);
}
