/*
 * Holds a target viewfinder size and hands preview-size choice and framing to a swappable
 * SizeSelector, which defaults to FillSizeSelector.
 */
package app.preview.size;

import com.journeyapps.barcodescanner.Size;
import android.graphics.Rect;

import java.util.List;

/**
 * Chooses a preview size based upon the target size, using SizeSelector instances.
 */
public class SizeChooser
{
	/**
	 * Only read back through getLimit.
	 */
	private int limit;
	private Size targetSize;

	private boolean enabled = false;
	private SizeSelector strategy = new FillSizeSelector();
	
	public SizeChooser(int limit, Size targetSize)
	{
		this.limit = limit;
		this.targetSize = targetSize;
	}
	
	/**
	 * The strategy sorts yourSizes in place and returns its first entry, so an empty list throws;
	 * a null target keeps the given order.
	 */
	public Size chooseSize(List<Size> yourSizes, boolean isLandscape)
	{
		Size currentSize = getTargetSize(isLandscape);
		return strategy.getBestSize(yourSizes, currentSize);
	}
	
	public Size getTargetSize(boolean isLandscape)
	{
		return (targetSize == null) ? null : (isLandscape ? targetSize.rotate() : targetSize);
	}

	public int getLimit()
	{
		return limit;
	}
	
	public Rect getFramingRect(Size previewSize)
	{
		return strategy.getFramingRect(previewSize, targetSize);
	}

	public void setStrategy(SizeSelector strategy)
	{
		this.strategy = strategy;
	}
}
