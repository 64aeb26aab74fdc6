/*
 * Keeps at most one UdpAsyncTask for live view. startLiveview creates and starts a task, with the
 * constructor's callbacks, only if none exists. stopLiveview stops the task and clears the
 * reference, so a later start builds a new one. With no task, the pause and image-check calls do
 * nothing and getPortNo returns 0.
 */
package jp.garvefen.olypare;

import jp.garvefen.olypare.rtp.UdpAsyncTask;

public class OlyLiveviewCtrl {

	private OlyLiveviewCallbacks mLiveviewCallback;

    private UdpAsyncTask mUdpAsyncTask = null;

    public OlyLiveviewCtrl(OlyLiveviewCallbacks callback) {
    	mLiveviewCallback = callback;
    }

    public void enableImageCheck(boolean enabled) {
        if (mUdpAsyncTask != null)
        	mUdpAsyncTask.enableImageCheck(enabled);
	}

    public int getPortNo() {
    	if (mUdpAsyncTask != null)
    		return mUdpAsyncTask.getPortNo();
    	return 0;
    }

    public void pauseLiveview(boolean state) {
        if (mUdpAsyncTask != null)
        	mUdpAsyncTask.pausePreview(state);
    }

    public void startLiveview(int frame) {
        if (mUdpAsyncTask == null) {
        	mUdpAsyncTask = new UdpAsyncTask(frame, mLiveviewCallback);
        	mUdpAsyncTask.startPreview();
        }
    }

    public void stopLiveview() {
    	if (mUdpAsyncTask != null) {
    		mUdpAsyncTask.stopPreview();
    		mUdpAsyncTask = null;
    	}
    }
}
