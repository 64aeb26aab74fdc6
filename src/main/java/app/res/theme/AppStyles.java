package app.res.theme;

/**
 * Style resource id.
 */
public abstract class AppStyles
{
	/**
	 * static final int constants are inlined into callers at compile time, so any change needs
	 * those callers rebuilt.
	 */
	public static final int appTheme = 2131822504;
}
