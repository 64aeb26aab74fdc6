/*
 * Runs on the UI thread to hand the collected names to the callback, reporting success only if
 * hasNameError is false when it runs.
 */
package com.caldaro.oishare.settings.myset;

import java.util.ArrayList;

class NameCollectionRunnable implements Runnable {
    final MysetBaseActivity activity;
    final MysetBaseActivity.NameListCallback callback;
    final ArrayList nameList;
    NameCollectionRunnable(MysetBaseActivity activity, MysetBaseActivity.NameListCallback callback, ArrayList<String> nameList){
        this.activity=activity;
        this.callback = callback;
        this.nameList = nameList;
    }
    @Override
    public void run() {
        callback.onNamesCollected(!activity.hasNameError, nameList);
    }
}
