/*
 * Two fixed lookup tables, built once in the static block, map marker type codes and level codes 1
 * to 5 to drawable ids. The get methods turn a code into a drawable and fall back to a default for
 * unknown codes. The find methods go the other way with a linear search of the values and return
 * -1 when nothing matches.
 */
package gps.track;

import android.util.SparseIntArray;

import com.caldaro.oishare.R;

public abstract class IconResources {

    private static final SparseIntArray levelIcons;
    private static final SparseIntArray markerIcons;
    /**
     * indexOfValue returns the first match and keys are kept sorted, so a drawable stored under
     * two codes maps back to the lower one.
     */
    public static int findLevel(int icon) {
        int index = levelIcons.indexOfValue(icon);
        if (-1 < index) {
            return levelIcons.keyAt(index);
        }
        return -1;
    }

    public static int findMarkerType(int icon) {
        int index = markerIcons.indexOfValue(icon);
        if (-1 < index) {
            return markerIcons.keyAt(index);
        }
        return -1;
    }

    public static int getLevelIcon(int level) {
        int resource = levelIcons.get(level);
        // SparseIntArray.get returns 0 for a missing key, so an unknown level gets the level 1
        // drawable; findLevel(getLevelIcon(9)) gives 1.
        if (resource <= 0) {
            return R.drawable.img_level_down;
        }
        return resource;
    }

    public static int getMarkerIcon(int markerType) {
        int marker = markerIcons.get(markerType);
        // An unknown type gets the drawable also stored under 33, so findMarkerType on the result
        // returns 33.
        if (marker <= 0) {
            return R.drawable.img_marker_location;
        }
        return marker;
    }

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        markerIcons = sparseIntArray;
        sparseIntArray.put(17, R.drawable.img_marker_camera);
        sparseIntArray.put(18, R.drawable.img_marker_bridge);
        sparseIntArray.put(19, R.drawable.img_marker_car);
        sparseIntArray.put(20, R.drawable.img_marker_car_left);
        sparseIntArray.put(21, R.drawable.img_marker_trip);
        sparseIntArray.put(33, R.drawable.img_marker_location);
        sparseIntArray.put(34, R.drawable.img_marker_bus);
        sparseIntArray.put(35, R.drawable.img_marker_picture);
        sparseIntArray.put(36, R.drawable.img_marker_flag_0);
        sparseIntArray.put(37, R.drawable.img_marker_waypoint);
        sparseIntArray.put(65, R.drawable.img_marker_sleep);
        sparseIntArray.put(66, R.drawable.img_marker_barrier);
        sparseIntArray.put(67, R.drawable.img_marker_food);
        sparseIntArray.put(68, R.drawable.img_marker_flag_1);
        sparseIntArray.put(69, R.drawable.img_marker_start);
        SparseIntArray sparseIntArray2 = new SparseIntArray();
        levelIcons = sparseIntArray2;
        sparseIntArray2.put(1, R.drawable.img_level_down);
        sparseIntArray2.put(2, R.drawable.img_level_same);
        sparseIntArray2.put(3, R.drawable.img_level_up);
        sparseIntArray2.put(4, R.drawable.img_level_updown);
        sparseIntArray2.put(5, R.drawable.img_level_up_heart);
    }
}
