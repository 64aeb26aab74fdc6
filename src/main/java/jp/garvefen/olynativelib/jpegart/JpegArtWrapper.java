package jp.garvefen.olynativelib.jpegart;

/**
 * Keeps the part-color hue, filter effect and color tone settings. Both filter calls pass the
 * current values to native code, so set them before filtering.
 */
public class JpegArtWrapper {

    public static final int JPGART_FE_NON_FILTER = 0x00; // Non Filter
    public static final int JPGART_FE_YELLOW = 0x01; // Magic Filter yellow
    public static final int JPGART_FE_ORANGE = 0x02; // Magic Filter orange
    public static final int JPGART_FE_RED = 0x03; // Magic Filter red
    public static final int JPGART_FE_GREEN = 0x04; // Magic Filter green
    public static final int ARTEFFECT_TYPE_SOFTFOCUS = 0x00EF0000; //ArtEffect SoftFocus
    public static final int ARTEFFECT_TYPE_PINHOLE = 0x00EF0001; //ArtEffect Pinhole
    public static final int ARTEFFECT_TYPE_WHITEEDGE = 0x00EF0002; //ArtEffect White Edge
    public static final int ARTEFFECT_TYPE_WHITEEDGE2 = 0x00EF0003; //ArtEffect White Edge2
    public static final int ARTEFFECT_TYPE_TOPDOWN_LP = 0x00EF0004; //ArtEffect TopDown Light Painting
    public static final int ARTEFFECT_TYPE_LEFTRIGHT_LP = 0x00EF0005; //ArtEffect Left Right Light Painting
    public static final int JPGART_CT_MONOTONE = 0x00; // Color Tone Monotone
    public static final int JPGART_CT_SEPIA = 0x10; // Color Tone Sepia
    public static final int JPGART_CT_BLUE = 0x20; // Color Tone Blue
    public static final int JPGART_CT_PURPLE = 0x30; // Color Tone Purple
    public static final int JPGART_CT_GREEN = 0x40; // Color Tone Green
    public static final int ARTFILTER_TYPE_TOYPHOTO = 0x0501; //TOY PHOTO
    public static final int ARTFILTER_TYPE_TOYPHOTO_NOPINHOLE = 0x1001; //TOY PHOTO No Pinhole
    public static final int ARTFILTER_TYPE_TOYPHOTO2 = 0x0502; //TOY PHOTO2
    public static final int ARTFILTER_TYPE_TOYPHOTO_NOPINHOLE2 = 0x1002; //TOY PHOTO2 No Pinhole
    public static final int ARTFILTER_TYPE_TOYPHOTO3 = 0x0503; //TOY PHOTO3
    public static final int ARTFILTER_TYPE_TOYPHOTO_NOPINHOLE3 = 0x1003; //TOY PHOTO3 No Pinhole
    public static final int ARTFILTER_TYPE_DAYDREAM = 0x0301; //DAY DREAM
    public static final int ARTFILTER_TYPE_DIORAMA = 0x0701; // DIORAMA1
    public static final int ARTFILTER_TYPE_POPART = 0x0101; // POP ART
    public static final int ARTFILTER_TYPE_ROUGHMONOCHROME = 0x0601; // Rough Monochrome
    public static final int ARTFILTER_TYPE_CROSSPROCESS = 0x0801; // Cross Process
    public static final int ARTFILTER_TYPE_GENTLESEPIA = 0x0901; // Gentle Sepia
    public static final int ARTFILTER_TYPE_DRAMATICTONE = 0x0A01; // Dramatic Tone
    public static final int ARTFILTER_TYPE_LIGNECLAIRE = 0x0B01; //ligne claire
    public static final int ARTFILTER_TYPE_LIGHTTONE = 0x0401; // Light Tone
    public static final int ARTFILTER_TYPE_FANTASICFOCUS = 0x0201; // Fantastic Focus
    public static final int ARTFILTER_TYPE_VINTAGE = 0x0D01; // Vintage
    public static final int ARTFILTER_TYPE_PARTCOLOR1 = 0x0E01; // Part Color 1
    public static final int ARTFILTER_TYPE_PARTCOLOR2 = 0x0E02; // Part Color 2
    public static final int ARTFILTER_TYPE_PARTCOLOR3 = 0x0E03; // Part Color 3
    public static final int ARTFILTER_TYPE_PLACAME = 0x1101; // Placame
    public static final int ARTFILTER_TYPE_BLEACHBYPASS1 = 0x0F01; // Bleach Bypass 1
    public static final int ARTFILTER_TYPE_BLEACHBYPASS2 = 0x0F02; // Bleach Bypass 2
    public static final int ARTFILTER_TYPE_DIORAMA2 = 0x0702; // DIORAMA2
    public static final int ARTFILTER_TYPE_POPART2 = 0x0102; // POP ART2
    public static final int ARTFILTER_TYPE_ROUGHMONOCHROME2 = 0x0602; // Rough Monochrome2
    public static final int ARTFILTER_TYPE_DAYDREAM2 = 0x0302; // DAY DREAM2
    public static final int ARTFILTER_TYPE_VINTAGE2 = 0x0D02; // Vintage2
    public static final int ARTFILTER_TYPE_VINTAGE3 = 0x0D03; // Vintage3
    public static final int ARTFILTER_TYPE_CROSSPROCESS2 = 0x0802; // Cross Process2
    public static final int ARTFILTER_TYPE_DRAMATICTONE2 = 0x0A02; // Dramatic Tone2
    public static final int ARTFILTER_TYPE_LIGNECLAIRE2 = 0x0B02; // Ligne Claire2
    public static final int ARTFILTER_TYPE_WATERCOLOR = 0x0C01; // Watercolor
    public static final int ARTFILTER_TYPE_WATERCOLOR2 = 0x0C02; // Watercolor2

    static {
        // Runs once when the class is first used. If the library is missing, class init fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("ProvidedByOlympus");
    }

    /**
     * These stay 0 until a setter is called. They are passed as optionValueA, B and C in that
     * order.
     */
    private byte mPartColorHue = 0;
    private byte mFilterEffect = 0;
    private byte mColorTone = 0;

    public JpegArtWrapper() {
    }

    /**
     * Full-image call with isThumb false. The result is whatever the native routine returns.
     */
    public boolean doArtFilter(int type, int[] RGBpixels, int width, int height, boolean isEpsonPictmotion) {
        boolean isThumb = false;
        return NativeArtFilter(type, RGBpixels, width, height, isThumb, isEpsonPictmotion, mPartColorHue, mFilterEffect, mColorTone);
    }

    /**
     * Same as doArtFilter, but native code is told the pixels are a thumbnail.
     */
    public boolean doArtFilterThumb(int type, int[] RGBpixels, int width, int height, boolean isEpsonPictmotion) {
        boolean isThumb = true;
        return NativeArtFilter(type, RGBpixels, width, height, isThumb, isEpsonPictmotion, mPartColorHue, mFilterEffect, mColorTone);
    }

    /**
     * Clamps the hue to 0..17, e.g. 20 gives 17 and -3 gives 0.
     */
    public void setPartColorHue(byte color_hue) {
        if (color_hue < 0)
            mPartColorHue = 0;
        else if (17 < color_hue)
            mPartColorHue = 17;
        else
            mPartColorHue = color_hue;
    }

    /**
     * Clamps to 0..4, the range of the JPGART_FE_* constants, so 9 becomes 4.
     */
    public void setmFilterEffect(byte filter_effect) {
        if (filter_effect < 0)
            mFilterEffect = 0;
        else if (4 < filter_effect)
            mFilterEffect = 4;
        else
            mFilterEffect = filter_effect;
    }

    /**
     * Clamps to 0..64, which covers JPGART_CT_MONOTONE (0) up to JPGART_CT_GREEN (0x40). Values in
     * between, such as 0x25, are kept as given.
     */
    public void setmColorTone(byte color_tone) {
        if (color_tone < 0)
            mColorTone = 0;
        else if (64 < color_tone)
            mColorTone = 64;
        else
            mColorTone = color_tone;
    }

    /**
     * The argument order must match the native signature: hue, then filter effect, then color
     * tone.
     */
    public native boolean NativeArtFilter(int kind, int[] RGBpixels,
                                          int width, int height, boolean isThumb, boolean isEpsonPictmotion,
                                          byte optionValueA, byte optionValueB, byte optionValueC);
}
