/*
 * A check box that can tint its button from theme colors instead of an explicit tint. Construction
 * wraps the context with the default style, applies a button tint from the styled attributes when
 * one is given, and records the use-theme-colors attribute. When the view is attached with that
 * flag on and no tint set, it applies a four-state tint list built on first use from the accent,
 * on-surface and surface colors. setUseMaterialThemeColors switches that tint on or removes it.
 */
package app.ui.tint;

import app.res.ResourceIds;
import app.res.StyleRes;
import app.res.ThemeAttrs;

import resource.ColorStateLists;

import theming.ThemeContexts;

import colorutil.ColorUtils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

public class MaterialCheckBox extends AppCompatCheckBox {
    /**
     * The colors built below line up by index with these four state sets. A ColorStateList uses
     * the first set that matches, so the order matters.
     */
    private static final int[][] enabledCheckedStates = new int[][]{new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    private static final int defStyleRes = StyleRes.materialCheckBox;
    private ColorStateList materialThemeColorsTintList;
    private boolean useMaterialThemeColors;

    public MaterialCheckBox(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, ThemeAttrs.checkboxStyle);
    }

    public MaterialCheckBox(Context context, AttributeSet attributeSet, int defStyleAttr) {
        // The wrapped context goes to the superclass and is read back through getContext, so
        // styled attributes resolve against it.
        super(ThemeContexts.wrap(context, attributeSet, defStyleAttr, defStyleRes), attributeSet, defStyleAttr);
        int buttonTintIndex;
        Context themedContext = this.getContext();
        TypedArray typedArray = ThemeEnforcement.obtainStyledAttributes(themedContext, attributeSet, ResourceIds.materialCheckBox, defStyleAttr, defStyleRes);
        if (typedArray.hasValue(buttonTintIndex = ResourceIds.materialCheckBoxButtonTint)) {
            CompoundButtonCompat.setButtonTintList(this, ColorStateLists.getColorStateList(themedContext, typedArray, buttonTintIndex));
        }
        this.useMaterialThemeColors = typedArray.getBoolean(ResourceIds.materialCheckBoxUseMaterialThemeColors, false);
        typedArray.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built once and cached, so the theme colors resolved at first use are kept for the life
        // of the view.
        if (this.materialThemeColorsTintList == null) {
            int accentColor = ColorUtils.resolveColor(this, ThemeAttrs.accentColor);
            int onSurfaceColor = ColorUtils.resolveColor(this, ThemeAttrs.onSurfaceColor);
            int surfaceColor = ColorUtils.resolveColor(this, ThemeAttrs.surfaceColor);
            int[][] states = enabledCheckedStates;
            int[] colors = new int[states.length];
            // Surface is combined with accent at ratio 1.0 for enabled-checked, with on-surface at
            // 0.54 for enabled-unchecked, and at 0.38 for both disabled states.
            colors[0] = ColorUtils.layer(surfaceColor, accentColor, 1.0f);
            colors[1] = ColorUtils.layer(surfaceColor, onSurfaceColor, 0.54f);
            colors[2] = ColorUtils.layer(surfaceColor, onSurfaceColor, 0.38f);
            colors[3] = ColorUtils.layer(surfaceColor, onSurfaceColor, 0.38f);
            this.materialThemeColorsTintList = new ColorStateList(states, colors);
        }
        return this.materialThemeColorsTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // An explicit button tint takes precedence. Theme colors apply only when no tint is set at
        // attach time.
        if (this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            this.setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, this.getMaterialThemeColorsTintList());
            return;
        }
        // Turning the flag off removes any tint, including one given through attributes.
        CompoundButtonCompat.setButtonTintList(this, null);
    }
}
