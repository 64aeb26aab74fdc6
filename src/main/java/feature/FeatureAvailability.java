package feature;

import com.caldaro.oishare.resize.ConfusionFeature;

/** Another name of {@link ConfusionFeature} (isAvailable). */
public class FeatureAvailability extends ConfusionFeature {
}
