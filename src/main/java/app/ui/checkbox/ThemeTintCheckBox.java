/*
 * Check box that can tint its button from the theme: the constructor applies an explicit
 * buttonTint from XML and records the useMaterialThemeColors flag. When the view is attached to a
 * window with the flag set and no tint present, it applies a lazily built, cached tint list
 * derived from the theme's checked, surface and on-surface colors.
 */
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

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

public class ThemeTintCheckBox extends AppCompatCheckBox {

    private static final int defStyleRes = StyleRes.defaultCheckBox;
    /**
     * Row i pairs with colors[i], so order matters. Together the four rows cover every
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

    public ThemeTintCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, ThemeAttrs.checkboxStyle);
    }

    public ThemeTintCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        // The context is wrapped before the superclass sees it, so getContext() below returns the
        // themed context used for attribute and color lookup.
        super(ThemeContexts.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);

        Context themedContext = getContext();
        TypedArray typedArray = ThemeEnforcement.obtainStyledAttributes(themedContext, attrs, ResourceIds.CheckBox, defStyleAttr, defStyleRes);

        int buttonTintIndex = ResourceIds.CheckBox_buttonTint;
        // An XML buttonTint set here makes getButtonTintList non-null, which later stops
        // onAttachedToWindow from replacing it with the theme colors.
        if (typedArray.hasValue(buttonTintIndex))
            CompoundButtonCompat.setButtonTintList(this, ColorStateLists.getColorStateList(themedContext, typedArray, buttonTintIndex));

        this.useMaterialThemeColors = typedArray.getBoolean(ResourceIds.CheckBox_useMaterialThemeColors, false);
        typedArray.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built once per instance; later theme changes do not rebuild it.
        if (this.materialTintList == null) {
            int[][] states = enabledCheckedStates;
            int[] colors = new int[states.length];
            int checkedColor = ColorUtils.getColor(this, ThemeAttrs.colorChecked);
            int surfaceColor = ColorUtils.getColor(this, ThemeAttrs.colorSurface);
            int onSurfaceColor = ColorUtils.getColor(this, ThemeAttrs.colorOnSurface);
            // Each state color is passed to ColorUtils.layer with surfaceColor as the base:
            // checked enabled uses the checked color at 1.0, unchecked enabled onSurface at 0.54,
            // and both disabled rows onSurface at 0.38, so a disabled box looks the same checked
            // or not.
            colors[0] = ColorUtils.layer(surfaceColor, checkedColor, 1.0F);
            colors[1] = ColorUtils.layer(surfaceColor, onSurfaceColor, 0.54F);
            colors[2] = ColorUtils.layer(surfaceColor, onSurfaceColor, 0.38F);
            colors[3] = ColorUtils.layer(surfaceColor, onSurfaceColor, 0.38F);
            this.materialTintList = new ColorStateList(states, colors);
        }
        return this.materialTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applied at attach time, and skipped when getButtonTintList(this) returns non-null.
        if ((this.useMaterialThemeColors) && (CompoundButtonCompat.getButtonTintList(this) == null))
            setUseMaterialThemeColors(true);
    }

    /**
     * false passes null to setButtonTintList. The cached list is kept for later reuse.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        // Storing the flag matters because onAttachedToWindow reads it again on every attach.
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }
}
