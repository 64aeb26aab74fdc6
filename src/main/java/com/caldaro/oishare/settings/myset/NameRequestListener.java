/*
 * Handles each camera name reply for collectMysetNames. Under the shared lock, it records whether
 * the request failed, builds one list entry and notifies the waiting collector thread. That thread
 * cannot move on to the next slot until this runs.
 */
package com.caldaro.oishare.settings.myset;

import java.util.ArrayList;

import mysetdata.MysetData;

class NameRequestListener implements MysetBaseActivity.NameCallback {
    final Object lock;
    final MysetBaseActivity activity;
    final String displayName;
    final MysetData selectedMyset;
    final ArrayList<String> nameList;
    NameRequestListener(MysetBaseActivity activity, Object lock, String displayName, MysetData selectedMyset, ArrayList<String> nameList){
        this.activity=activity;
        this.lock = lock;
        this.displayName = displayName;
        this.selectedMyset = selectedMyset;
        this.nameList = nameList;
    }
    @Override
    public void onNameResult(boolean isSuccess, String mysetName) {
        synchronized (lock){
            activity.hasNameError = !isSuccess;
            String filterValue;
            // An empty or missing camera name falls back to the display name. For the first slot
            // in single custom mode, a separate resource string is used instead.
            if (null == mysetName || mysetName.isEmpty()) {
                filterValue = displayName;
                // 先頭1番は表記変更
                if (MysetBaseActivity.MysetSlot.keyForResource(activity.getOiShareApplication().getCurrentActivity(),
                        activity.toMysetKind(selectedMyset.getSlotCode()), displayName).matches(".*1$")) {
                    if (activity.getOiShareApplication().getCameraSession().isSingleCustomMode()){
                        filterValue = activity.getResources().getString(2131820871);
                    }
                }
            } else {
                // Camera names get the slot prefix from nameSuffix. For example, a display name
                // ending in "2" with camera name "Portrait" gives "C2:Portrait".
                filterValue = activity.nameSuffix(displayName) + mysetName;
            }
            // Failed replies add nothing. collectMysetNames then stops, and the dialog falls back
            // to the display names.
            if(isSuccess){
                nameList.add(filterValue);
            }
            lock.notify();
        }
    }
}
