package app.ble.control;

import android.os.Handler;
import android.os.Looper;

/**
 * A one-shot timer on the main looper: start(ms) calls onFinish once after ms, unless cancel()
 * comes first. Starting again restarts the count.
 */
public abstract class CountdownTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable finish = new Runnable() {
        @Override
        public void run() {
            onFinish();
        }
    };

    protected abstract void onFinish();

    public void start(int timeoutMs) {
        handler.removeCallbacks(finish);
        handler.postDelayed(finish, timeoutMs);
    }

    public void cancel() {
        handler.removeCallbacks(finish);
    }
}
