package com.lordevo.huawei.btmusic;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

/** The WorkManager that the app's code gets in a test. */
public final class TestWorkManager {
    private TestWorkManager() {
    }

    /**
     * Gives the test a WorkManager of its own that runs work at once: initialize would hand back
     * the static one an earlier test made.
     */
    public static void install(Context context) {
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
    }
}
