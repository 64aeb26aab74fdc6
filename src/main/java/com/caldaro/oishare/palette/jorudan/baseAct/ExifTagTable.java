/*
 * Builds fixed lookup tables once, when the class is first loaded, and exposes them as public
 * static fields for other screens to read. The static block fills each array: 32 tag codes, 9 flag
 * values, 32 digit-set strings, five indexes and five offsets. It also adds 11 EXIF tag names to a
 * shared list. Nothing stops callers from writing to these arrays or to the list, and any such
 * change is seen by every reader.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import java.util.ArrayList;
import java.util.List;

public abstract class ExifTagTable {
    /**
     * The list reference is final but its contents are not. It holds the 11 names in the order
     * they are added below.
     */
    public static final List exifTagNames = new ArrayList<>();
    public static int unsetValue;
    public static int[] tagCodes;
    public static int[] flagValues;
    public static String[] validDigitSets;
    public static int[] indexValues;
    public static int[] offsetValues;
    public static int maxCount;

    /**
     * Static initializers run in textual order, so this block finishes before the alias fields
     * declared below it are assigned. Those aliases therefore pick up the filled arrays; moved
     * above this block they would stay null.
     */
    static
    {
        int[] arrayOfInt1 = new int[32];
        // Entry 0 holds -1, the same value later given to unsetValue.
        arrayOfInt1[0] = -1;
        arrayOfInt1[1] = 257;
        arrayOfInt1[2] = 258;
        arrayOfInt1[3] = 513;
        arrayOfInt1[4] = 769;
        arrayOfInt1[5] = 770;
        arrayOfInt1[6] = 1025;
        arrayOfInt1[7] = 1537;
        arrayOfInt1[8] = 1538;
        arrayOfInt1[9] = 1281;
        arrayOfInt1[10] = 1282;
        arrayOfInt1[11] = 1283;
        arrayOfInt1[12] = 1793;
        arrayOfInt1[13] = 1794;
        arrayOfInt1[14] = 2049;
        arrayOfInt1[15] = 2050;
        arrayOfInt1[16] = 2305;
        arrayOfInt1[17] = 2561;
        arrayOfInt1[18] = 2562;
        arrayOfInt1[19] = 2817;
        arrayOfInt1[20] = 2818;
        arrayOfInt1[21] = 3073;
        arrayOfInt1[22] = 3074;
        arrayOfInt1[23] = 3329;
        arrayOfInt1[24] = 3330;
        arrayOfInt1[25] = 3331;
        arrayOfInt1[26] = 3585;
        arrayOfInt1[27] = 3586;
        arrayOfInt1[28] = 3587;
        arrayOfInt1[29] = 3841;
        arrayOfInt1[30] = 3842;
        arrayOfInt1[31] = 4353;
        tagCodes = arrayOfInt1;
        int[] arrayOfInt2 = new int[9];
        arrayOfInt2[0] = 0;
        arrayOfInt2[1] = 15663104;
        arrayOfInt2[2] = 15663105;
        arrayOfInt2[3] = 15663106;
        arrayOfInt2[4] = 1024;
        arrayOfInt2[5] = 15663108;
        arrayOfInt2[6] = 15663109;
        arrayOfInt2[7] = 1792;
        arrayOfInt2[8] = 2048;
        flagValues = arrayOfInt2;
        // Holds 32 strings, the same count as tagCodes. Each string lists allowed digit characters
        // from '0' to '8', and every one of them contains '0'.
        validDigitSets = new String[]{"0", "0123456", "0123456", "03", "0123456", "0123456", "0456", "0234", "0234", "04", "04", "04", "04", "04", "023456", "023456", "0123456", "023456", "023456", "01234", "01234", "01234", "01234", "012345678", "012345678", "012345678", "0123456", "0123456", "0123456", "012345678", "012345678", "012345678"};

        int[] arrayOfInt3 = new int[5];
        arrayOfInt3[0] = 0;
        arrayOfInt3[1]= 1;
        arrayOfInt3[2] = 2;
        arrayOfInt3[3] = 3;
        arrayOfInt3[4]= 4;
        indexValues = arrayOfInt3;

        int[] arrayOfInt4= new int[5];
        arrayOfInt4[0]= 0;
        // Each offset is its index times 16, so index 3 maps to 48.
        arrayOfInt4[1]= 16;
        arrayOfInt4[2]= 32;
        arrayOfInt4[3]= 48;
        arrayOfInt4[4]= 64;
        offsetValues = arrayOfInt4;
        unsetValue = -1;
        maxCount = 200;
        exifTagNames.add("DateTimeOriginal");
        exifTagNames.add("Make");
        exifTagNames.add("Model");
        exifTagNames.add("Flash");
        exifTagNames.add("ImageWidth");
        exifTagNames.add("ImageLength");
        exifTagNames.add("ExposureTime");
        exifTagNames.add("FNumber");
        exifTagNames.add("ISOSpeedRatings");
        exifTagNames.add("WhiteBalance");
        exifTagNames.add("FocalLength");
    }

    // Names the edit screens read the tables under: filter codes, art effect flags, monochrome
    // shade indexes and tone offsets.
    public static int[] artFilterCodes = tagCodes;
    /**
     * Each alias shares the same array object as its source, so a write through either name is
     * seen through both.
     */
    public static int[] artEffectCodes = flagValues;
    public static int[] shadeCodes = indexValues;
    public static int[] toneCodes = offsetValues;

    /**
     * Three choices that a sign input step can take: hand, text or cancel.
     */
    public enum SignInputType
    {
        handSign,
        textSign,
        cancel
    }

}
