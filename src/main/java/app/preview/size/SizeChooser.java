package app.preview.size;

import app.camera.FramingSize;
import android.graphics.Rect;

import java.util.List;

/**
 * Chooses a preview size based upon the target size, using SizeSelector instances.
 */
public class SizeChooser
{
	private int limit;
	private FramingSize targetSize;

	private boolean enabled = false;
	/**
	 * FillSizeSelector is used unless setStrategy replaces it.
	 */
	private SizeSelector strategy = new FillSizeSelector();
	
	public SizeChooser(int limit, FramingSize targetSize)
	{
		this.limit = limit;
		this.targetSize = targetSize;
	}
	
	public FramingSize chooseSize(List<FramingSize> yourSizes, boolean isLandscape)
	{
		FramingSize currentSize = getTargetSize(isLandscape);
		// getBestSize sorts the caller's list in place.
		return strategy.getBestSize(yourSizes, currentSize);
	}
	
	public FramingSize getTargetSize(boolean isLandscape)
	{
		// A null target stays null, and the sizes then keep their given order.
		return (targetSize == null) ? null : (isLandscape ? targetSize.rotate() : targetSize);
	}

	public int getLimit()
	{
		return limit;
	}
	
	public Rect getFramingRect(FramingSize previewSize)
	{
		// Uses targetSize as stored, not the rotated one chooseSize may use.
		return strategy.getFramingRect(previewSize, targetSize);
	}

	public void setStrategy(SizeSelector strategy)
	{
		this.strategy = strategy;
	}
}
