/*
 * Passes an RGB pixel array, its dimensions and an int level to a native shading routine, and
 * returns the boolean it reports.
 */
package jp.garvefen.olynativelib.jpegshading;

public class JpgShadingWrapper {
    static {
        System.loadLibrary("ProvidedByOlympus");
    }

    public JpgShadingWrapper() {

    }

    public boolean ApplyShading(int[] RGBpixels, int width, int height, int level) {
        return NativeShading(RGBpixels, width, height, level);
    }

    public native boolean NativeShading(int[] RGBpixels, int width, int height, int level);
}
