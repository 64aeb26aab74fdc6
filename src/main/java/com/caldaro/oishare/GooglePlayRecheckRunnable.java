/*
 * Runs on the activity's handler to repeat the reachability check for the same URL, which starts
 * the next retry round.
 */
package com.caldaro.oishare;

class GooglePlayRecheckRunnable implements Runnable {
final GooglePlayRetryRunnable retryRunnable;
GooglePlayRecheckRunnable(GooglePlayRetryRunnable retryRunnable) {
        this.retryRunnable = retryRunnable;
        }

@Override
public void run() {
        retryRunnable.listener.activity.checkGooglePlayUrl(retryRunnable.listener.url);
        }
        }
