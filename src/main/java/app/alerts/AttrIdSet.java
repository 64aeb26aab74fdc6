/*
 * Groups theme attribute resource ids into three arrays, and each index constant names the
 * position of one attribute in its array, so callers can read a value by name instead of by
 * position.
 */
package app.alerts;

import com.caldaro.oishare.R;

public abstract class AttrIdSet {
    /**
     * Each index constant below must match its attribute's position here; if this array is
     * reordered without updating them, textSecondaryIndex 2 will pick a different attribute.
     */
    public static final int[] firstAttrs = {R.attr.text_selected, R.attr.text_selected_extended, R.attr.text_secondary, R.attr.text_secondary_extended};
    public static final int textSelectedIndex = 0;
    public static final int textSelectedExtendedIndex = 1;
    public static final int textSecondaryIndex = 2;
    public static final int textSecondaryExtendedIndex = 3;
    public static final int[] secondAttrs = {R.attr.text_secondary_selected, R.attr.text_secondary_selected_extended, R.attr.text_descriptor, R.attr.text_descriptor_selected};
    public static final int textSecondarySelectedIndex = 0;
    public static final int textSecondarySelectedExtendedIndex = 1;
    public static final int textDescriptorIndex = 2;
    public static final int textDescriptorSelectedIndex = 3;
    public static final int[] singleAttrs = {R.attr.background_alt};
    public static final int backgroundAltIndex = 0;
}
