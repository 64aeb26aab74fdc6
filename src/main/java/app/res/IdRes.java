/*
 * Holds one resource id as a compile-time constant taken from the generated R class.
 */
package app.res;

import com.caldaro.oishare.R;

public abstract class IdRes {
	public static final int layoutId = R.id.Button_13;
}
