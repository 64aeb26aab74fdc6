package app.alerts;

import com.caldaro.oishare.R;

/**
 * Each index constant is a position in the array declared above it. Reordering an array means
 * updating its index constants to match.
 */
public abstract class AttrIdSet {
    public static final int[] firstAttrs = {R.attr.text_selected, R.attr.text_selected_extended, R.attr.text_secondary, R.attr.text_secondary_extended};
    public static final int firstIndex = 0;
    public static final int secondIndex = 1;
    public static final int thirdIndex = 2;
    public static final int fourthIndex = 3;
    public static final int[] secondAttrs = {R.attr.text_secondary_selected, R.attr.text_secondary_selected_extended, R.attr.text_descriptor, R.attr.text_descriptor_selected};
    public static final int firstAltIndex = 0;
    public static final int secondAltIndex = 1;
    public static final int thirdAltIndex = 2;
    public static final int fourthAltIndex = 3;
    public static final int[] singleAttrs = {R.attr.background_alt};
    public static final int singleIndex = 0;
}
