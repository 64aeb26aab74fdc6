package app.preview.size;

import com.journeyapps.barcodescanner.Size;
import android.graphics.Rect;

/**
 * Prefer preview sizes close to the target size and aspect ratio; the preview is stretched
 * to the full target.
 * 
 * <p/><b>Note:</b>This results in a different AR (and thus a different FOV!)
 */
public class StretchSizeSelector extends SizeSelector
{
	@Override
	protected float computeScore(Size previewSize, Size targetSize)
	{
		float score;
		if ((previewSize.width <= 0) || (previewSize.height <= 0))
		{
			score = 0.0f;
		}
		else
		{
			// will be >= 1.0 (ratios below 1.0 are inverted)
			float widthZoom = normalizeRatio(previewSize.width * 1.0f / targetSize.width);
			float heightZoom = normalizeRatio(previewSize.height * 1.0f / targetSize.height);
			
			// For example, preview 1280x720 on target 640x360 gives zooms 2 and 2, so the score is
			// 0.25.
			score = (1.0f / widthZoom / heightZoom);

			// apply cubic penalty to AR mismatch
			float ratioScore = 1.0f / normalizeRatio((previewSize.width * 1.0f / previewSize.height) / (targetSize.width * 1.0f / targetSize.height));
			ratioScore = ratioScore * ratioScore * ratioScore;
			
			score = score * ratioScore;
		}
		return score;
	}

	@Override
	public Rect getFramingRect(Size previewSize, Size targetSize)
	{
		// just stretch it all the way
		return new Rect(0, 0, targetSize.width, targetSize.height);
	}
	
	private static float normalizeRatio(float ratio)
	{
		// A ratio and its reciprocal map to the same value, at least 1. For example, 0.5 and 2
		// both give 2.
		return (ratio >= 1.0f) ? ratio : (1.0f / ratio);
	}
}
