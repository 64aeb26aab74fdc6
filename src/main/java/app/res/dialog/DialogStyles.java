/*
 * Style resource ids for dialogs and their buttons.
 */
package app.res.dialog;

/**
 * Style resource ids.
 */
public abstract class DialogStyles
{
    public static final int dialogTheme = 2131886637;
    public static final int dialogButtonTheme = 2131886650;
}
