package jp.co.sellerex.olytools;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone-side environment written into the app log: the names of the cameras paired with the app.
 */
public class EnvironmentInfo {

    private final List<String> mCameraList = new ArrayList<String>();

    /** Replaces the camera list with a copy of cameras (null clears it). */
    public void copyCameraList(List<String> cameras) {
        mCameraList.clear();
        if (cameras != null) {
            mCameraList.addAll(cameras);
        }
    }

    public int getCameraCount() {
        return mCameraList.size();
    }

    public String getCamera(int index) {
        return mCameraList.get(index);
    }
}
