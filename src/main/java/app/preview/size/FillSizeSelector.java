package app.preview.size;

import com.journeyapps.barcodescanner.Size;
import android.graphics.Rect;
import android.util.Log;

/**
 * Prefer preview size options that fill the viewfinder better, penalizing scaling.
 */
public class FillSizeSelector extends SizeSelector
{
	private final static String TAG = "i";

	@Override
	protected float computeScore(Size previewSize, Size targetSize)
	{
		float score;
		// Sizes with a non-positive width or height score 0 so they sort last, and the divisions
		// below never divide by zero.
		if ((previewSize.width <= 0) || (previewSize.height <= 0))
		{
			score = 0.0f;
		}
		else
		{
			// first, scale the preview to the target size
			Size filledPreview = previewSize.scaleFit(targetSize);

			// the more scaling this requires, the worse
			// (heuristic: use 1.1 power to get some nonlinearity)
			// => maximum value: 1.0 for no scaling at all
			float zoom = (filledPreview.width * 1.0f) / previewSize.width; // will be > 1.0 for zooming in
			if (zoom > 1.0f)
			{

				// Only zooming in is flipped and bent. For example, zoom 2.0 becomes (1/2)^1.1 ≈
				// 0.467. A zoom at or below 1.0 is kept as it is.
				zoom = (float) Math.pow((1.0f / zoom), 1.1); // flip ratio to go from 1.0 (no scaling) to 0.0 (scaling)
			}

			// penalize how much of the target the scaled preview leaves uncovered
			// (product of the width and height ratios)
			float widthRatio = (targetSize.width * 1.0f) / filledPreview.width;
			float heightRatio = (targetSize.height * 1.0f) / filledPreview.height;
			float ratioScore = 1.0f / (widthRatio * heightRatio);
			// For example, a filled size equal to the target gives 1. Covering half the target's
			// width (widthRatio 2) gives 0.5, cubed 0.125.
			ratioScore = ratioScore * ratioScore * ratioScore; // cubic penalty
			
			score = zoom * ratioScore;
		}
		return score;
	}

	@Override
	public Rect getFramingRect(Size previewSize, Size targetSize)
	{
		Size scaledPreviewSize = previewSize.scaleFit(targetSize);
		Log.i(TAG, "Preview: " + previewSize + "; Scaled: " + scaledPreviewSize + "; Want: " + targetSize);

		int dx, dy;
			// center the scaled preview on the target
			dx = (scaledPreviewSize.width - targetSize.width) / 2;
			dy = (scaledPreviewSize.height - targetSize.height) / 2;
			return new Rect(-dx, -dy, scaledPreviewSize.width - dx, scaledPreviewSize.height - dy);
	}
}
