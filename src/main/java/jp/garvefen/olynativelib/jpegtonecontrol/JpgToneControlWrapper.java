package jp.garvefen.olynativelib.jpegtonecontrol;

public class JpgToneControlWrapper {
    static {
        System.loadLibrary("ProvidedByOlympus");
    }

    public JpgToneControlWrapper() {

    }

    /**
     * Applies a tone curve given by the shadow, middle and highlight levels. Returns the native
     * routine's result.
     */
    public boolean ApplyToneControl(int[] RGBpixels, int width, int height, short shadow, short middle, short highLight) {
        return NativeToneControl(RGBpixels, width, height, shadow, middle, highLight);
    }

    public native boolean NativeToneControl(int[] RGBpixels, int width, int height, short shadow, short middle, short highLight);
}
