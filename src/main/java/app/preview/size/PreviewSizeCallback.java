/*
 * Reports the outcome of a preview request: the captured SourceData or the failure.
 */
package app.preview.size;

import com.journeyapps.barcodescanner.SourceData;

/**
 * Callback for preview results.
 */
public interface PreviewSizeCallback
{
	void onSuccess(SourceData sourceData);
	void onError(Exception ex);
}
