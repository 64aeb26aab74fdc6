/*
 * A single-method event listener that delivers a direction code and bytes to onComplete.
 */
package app.util;

import java.util.EventListener;

public interface CompleteListener extends EventListener {
    void onComplete(int direction, byte[] data);
}
