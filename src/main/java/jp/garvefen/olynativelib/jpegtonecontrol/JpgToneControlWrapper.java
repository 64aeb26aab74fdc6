package jp.garvefen.olynativelib.jpegtonecontrol;

public class JpgToneControlWrapper {
    static {
        System.loadLibrary("ProvidedByOlympus");
    }

    public JpgToneControlWrapper() {

    }

    /**
     * Applies a tone curve given by the highlight, shadow and middle levels (the order the save
     * passes them in). Returns the native routine's result.
     */
    public boolean ApplyToneControl(int[] RGBpixels, int width, int height, short highLight, short shadow, short middle) {
        return NativeToneControl(RGBpixels, width, height, highLight, shadow, middle);
    }

    public native boolean NativeToneControl(int[] RGBpixels, int width, int height, short highLight, short shadow, short middle);
}
