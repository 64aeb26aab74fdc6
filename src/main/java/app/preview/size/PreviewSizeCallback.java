package app.preview.size;

import app.camera.PreviewResult;

/**
 * Callback for preview results.
 */
public interface PreviewSizeCallback
{
	/**
	 * Success and failure arrive through separate methods.
	 */
	void onSuccess(PreviewResult currentSize);
	void onError(Exception ex);
}
