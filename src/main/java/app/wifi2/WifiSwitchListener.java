/*
 * Callbacks through which WifiCheckTask reports a switch starting, finishing or being cancelled.
 */
package app.wifi2;

public interface WifiSwitchListener {

    void onSwitchFinished();

    /**接続がキャンセルされた*/
    void onSwitchCancelled();

    void onSwitchStarted();
}
