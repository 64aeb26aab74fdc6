package app.ui.checkbox;

import app.color.ColorUtils;
import app.res.ResourceIds;
import app.res.StyleRes;
import app.res.ThemeAttrs;
import app.resources.ColorStateLists;
import app.theme.ThemeContexts;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.g_2;
import androidx.core.widget.d_2;

import com.google.android.material.internal.i_2;

public class ThemeTintCheckBox extends g_2 {

    private static final int defStyleRes = StyleRes.defaultCheckBox;
    /**
     * Row i pairs with arrayOfInt2[i], so order matters. Together the four rows cover every
     * enabled/checked combination.
     */
    private static final int[][] enabledCheckedStates = new int[][] {
            new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
            new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked},
    };
    private ColorStateList materialTintList;
    private boolean useMaterialThemeColors;

    public ThemeTintCheckBox(Context paramContext, AttributeSet paramAttributeSet) {
        this(paramContext, paramAttributeSet, ThemeAttrs.checkboxStyle);
    }

    public ThemeTintCheckBox(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        // The wrapped context goes to super, so getContext() below resolves attributes through it.
        super(ThemeContexts.wrap(paramContext, paramAttributeSet, paramInt, defStyleRes), paramAttributeSet, paramInt);

        Context localContext = getContext();
        TypedArray localTypedArray = i_2.h(localContext, paramAttributeSet, ResourceIds.CheckBox, paramInt, defStyleRes);

        int i = ResourceIds.CheckBox_buttonTint;
        // Tint is set only when the layout or style gives buttonTint.
        if (localTypedArray.hasValue(i))
            d_2.c(this, ColorStateLists.getColorStateList(localContext, localTypedArray, i));

        this.useMaterialThemeColors = localTypedArray.getBoolean(ResourceIds.CheckBox_useMaterialThemeColors, false);
        localTypedArray.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built once and cached. Theme colors are read on first use only.
        if (this.materialTintList == null) {
            int[][] arrayOfInt = enabledCheckedStates;
            int[] arrayOfInt2 = new int[arrayOfInt.length];
            int i = ColorUtils.getColor(this, ThemeAttrs.colorChecked);
            int j = ColorUtils.getColor(this, ThemeAttrs.colorSurface);
            int k = ColorUtils.getColor(this, ThemeAttrs.colorOnSurface);
            // Enabled and checked uses colorChecked fully over surface. Enabled and unchecked uses
            // onSurface at 54% over surface. Both disabled states use 38%.
            arrayOfInt2[0] = ColorUtils.layer(j, i, 1.0F);
            arrayOfInt2[1] = ColorUtils.layer(j, k, 0.54F);
            arrayOfInt2[2] = ColorUtils.layer(j, k, 0.38F);
            arrayOfInt2[3] = ColorUtils.layer(j, k, 0.38F);
            this.materialTintList = new ColorStateList(arrayOfInt, arrayOfInt2);
        }
        return this.materialTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applied at attach time, and skipped when d_2.b(this) returns non-null.
        if ((this.useMaterialThemeColors) && (d_2.b(this) == null))
            setUseMaterialThemeColors(true);
    }

    /**
     * false passes null to d_2.c. The cached list is kept for later reuse.
     */
    public void setUseMaterialThemeColors(boolean paramBoolean) {
        this.useMaterialThemeColors = paramBoolean;
        if (paramBoolean) {
            d_2.c(this, getMaterialThemeColorsTintList());
        } else {
            d_2. c(this, null);
        }
    }
}
