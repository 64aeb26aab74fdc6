/*
 * Last step of the retry chain, posted when the retries are used up. It opens the target URL in
 * its own task even though no check succeeded, and hides the splash as a successful check would.
 */
package com.caldaro.oishare;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class OpenGooglePlayRunnable implements Runnable {
final GooglePlayRetryRunnable retryRunnable;
OpenGooglePlayRunnable(GooglePlayRetryRunnable retryRunnable) {
        this.retryRunnable = retryRunnable;
        }

@Override
public void run() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
        .parse(retryRunnable.listener.url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        retryRunnable.listener.activity.startActivity(intent);

        View splashLayout = retryRunnable.listener.layout;
        if (splashLayout != null) {
        splashLayout.setVisibility(View.INVISIBLE);
        }
        retryRunnable.listener.activity.splashShown = false;
        }
        }
