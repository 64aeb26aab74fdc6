package jp.garvefen.olynativelib.jpegcolorcreator;

public class ColorCreatorWrapper {
    static {
        System.loadLibrary("ProvidedByOlympus");
    }

    public ColorCreatorWrapper() {

    }

    /**
     * Shifts the hue of the pixels by the colour step and changes their saturation by the level.
     * Returns the native routine's result.
     */
    public boolean ApplyColorCreator(int[] RGBpixels, int width, int height, int hue, int level) {
        return NativeColorCreator(RGBpixels, width, height, hue, level);
    }

    public native boolean NativeColorCreator(int[] RGBpixels, int width, int height, int hue, int level);
}
