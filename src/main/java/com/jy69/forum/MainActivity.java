/*
 * On each launch, asks for notification permission where the platform needs it, then schedules
 * PollWorker every 15 minutes while a network is connected, as one unique periodic work named
 * POLL_WORK.
 */
package com.jy69.forum;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * 启动页：安排后台轮询新帖
 */
public class MainActivity extends Activity {
    static final String POLL_WORK = "poll_new_threads";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 33) {
            // The answer is not awaited; the poll below is scheduled whether or not the user
            // grants it.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
        PeriodicWorkRequest poll = new PeriodicWorkRequest.Builder(PollWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // KEEP leaves an existing schedule under this name untouched, so relaunching neither
        // restarts its period nor adds a second poll.
        WorkManager.getInstance(this)
                .enqueueUniquePeriodicWork(POLL_WORK, ExistingPeriodicWorkPolicy.KEEP, poll);
    }
}
