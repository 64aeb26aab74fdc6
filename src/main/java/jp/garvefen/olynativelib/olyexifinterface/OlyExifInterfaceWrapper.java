package jp.garvefen.olynativelib.olyexifinterface;

import java.util.ArrayList;

public class OlyExifInterfaceWrapper {
    static {
        System.loadLibrary("ProvidedByOlympus");
    }

    public OlyExifInterfaceWrapper() {

    }

    /**
     * Reads one tag of a JPEG or TIFF file. ifd is the IFD to start in (0 = IFD0); tags is the path:
     * every tag but the last points to a sub-IFD (e.g. the Exif IFD), the last is the tag read.
     * On success the value goes into info as text (numbers in decimal) and true is returned.
     */
    public boolean OlySingleTagAccess(String path, int ifd, ArrayList<Integer> tags, SingleTagInfo info) {
        int[] tagPath = new int[tags.size()];
        for (int i = 0; i < tagPath.length; i++) {
            tagPath[i] = tags.get(i);
        }
        String value = NativeSingleTagAccess(path, ifd, tagPath);
        if (value == null) {
            return false;
        }
        info.setFieldValue(value);
        return true;
    }

    public native String NativeSingleTagAccess(String path, int ifd, int[] tagPath);
}
