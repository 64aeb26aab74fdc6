package com.caldaro.oishare;

import android.content.Context;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.Scheduler;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import java.util.Collections;
import java.util.List;

/**
 * WorkManager as the tests run it (what work-testing's test driver does; that artifact is not on Maven Central for
 * work-runtime 2.7.1): its database in memory, its work run at once on the calling thread, and work with a delay
 * held until the test lets its time pass ({@link #runDue}).
 */
final class TimedWork {
    private TimedWork() {
    }

    /** Puts a fresh test WorkManager in place of the app's. */
    static void install(Context context) {
        WorkManagerImpl previous = WorkManagerImpl.getInstance();
        if (previous != null) previous.getWorkDatabase().close(); // the last test's
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true) {
            @Override
            public List<Scheduler> createSchedulers(Context c, Configuration conf, TaskExecutor executor) {
                return Collections.emptyList(); // nothing runs by itself: the test says when the time has come
            }
        });
    }

    /** Lets the delay of the waiting work with the tag pass: runs it now. Returns how many were run. */
    static int runDue(Context context, String tag) throws Exception {
        int n = 0;
        for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosByTag(tag).get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                WorkManagerImpl.getInstance(context).startWork(info.getId().toString());
                n++;
            }
        }
        return n;
    }
}
