package jp.garvefen.olynativelib.jpegcolorcreator;

public class ColorCreatorWrapper {
    static {
        System.loadLibrary("ProvidedByOlympus");
    }

    public ColorCreatorWrapper() {

    }

    /**
     * Changes the saturation of the pixels by the vividness level (4 = as shot) and shifts their
     * hue by the colour step (the order the save passes them in). Returns the native routine's result.
     */
    public boolean ApplyColorCreator(int[] RGBpixels, int width, int height, int vivid, int hue) {
        return NativeColorCreator(RGBpixels, width, height, vivid, hue);
    }

    public native boolean NativeColorCreator(int[] RGBpixels, int width, int height, int vivid, int hue);
}
