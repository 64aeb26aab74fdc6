package app.preview.size;

import com.journeyapps.barcodescanner.Size;
import android.graphics.Rect;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Helper class for selecting a preview size based upon maximizing some scoring
 * function using the target size. Extend this to define the scoring function and
 * to provide a suitable mapping to the viewfinder.
 */
public abstract class SizeSelector
{
	private static final String TAG = "l";
	
	/**
	 * Sorts the given list in place, best score first, and returns that same list, so the list
	 * must be mutable.
	 */
	public List<Size> sortByPreference(List<Size> yourSizes, final Size targetSize)
	{
		if (targetSize == null)
		{
			// no target: keep the given order
		}
		else
		{
			Collections.sort(yourSizes, new Comparator<Size>()
			{
				@Override
				public int compare(Size size1, Size size2)
				{
					// size2 is compared before size1 to get descending order. Scores are
					// recomputed on every comparison.
					return Float.compare(computeScore(size2, targetSize), computeScore(size1, targetSize));
				}
			});
		}
		return yourSizes;
	}

	public Size getBestSize(List<Size> yourSizes, Size targetSize)
	{
		// pick the best preview size for our prioritization
		sortByPreference(yourSizes, targetSize);

		Log.i(TAG, "Viewfinder size: " + targetSize);
		Log.i(TAG, "Preview in order of preference: " + yourSizes);
		// An empty list makes get(0) throw.
		return yourSizes.get(0);
	}
	
	/** Scoring function: compute how well cameraSize matches our target viewfinder size.
	 *
	 * @return higher scores are preferred
	 */
	abstract protected float computeScore(Size cameraSize, Size viewfinderSize);

	/** Retrieves the area of the scaled preview to render. The rectangle can be negative on one
	 * or more of its sides.
	 */
	abstract public Rect getFramingRect(Size previewSize, Size targetSize);
}
