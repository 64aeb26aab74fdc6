/*
 * Receives one mode's name result, stores it in the activity's name map under that mode's key,
 * records failure as cancellation, and wakes the worker waiting on the shared lock.
 */
package com.caldaro.oishare.settings.myset;

class KindNameHandler implements MysetBaseActivity.NameCallback {
    final MysetSaveActivity activity;
    final Object lock;
    final String kindName;

    KindNameHandler(MysetSaveActivity activity, Object lock, String kindName) {
        this.activity = activity;
        this.lock = lock;
        this.kindName = kindName;
    }

    public void onNameResult(boolean isSuccess, String kindNameStr) {
        synchronized (this.lock) {
            this.activity.kindNames.put(this.kindName, kindNameStr);
            this.activity.cancelled = !isSuccess;
            this.lock.notify();
        }
    }
}
