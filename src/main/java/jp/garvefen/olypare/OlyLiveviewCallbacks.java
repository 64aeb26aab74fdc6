package jp.garvefen.olypare;

import jp.garvefen.olypare.rtp.LiveviewData;

/**
 * Notifications from the live view receiver: started (with the local UDP port), stopped (0 on a
 * normal stop, -1 on an error) and each complete frame.
 */
public interface OlyLiveviewCallbacks {
    void onStartedLiveview(int port);

    void onStoppedLiveview(int result);

    void onReceivedLiveviewData(LiveviewData data);
}
