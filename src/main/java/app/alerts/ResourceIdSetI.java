package app.alerts;

/**
 * Raw resource id of the beep sound, from the generated R class.
 */
public abstract class ResourceIdSetI {
    public static final int firstId = R.raw.beep;
}
