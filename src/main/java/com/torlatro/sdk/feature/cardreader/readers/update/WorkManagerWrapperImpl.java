/*
 * Schedules and cancels one background job that runs UpdateNotificationWorker. It uses a
 * WorkManager instance and a single request, both created once in the constructor. enqueueWork and
 * cancelWork address the job by the same unique name, so the two strings must stay equal.
 */
package com.torlatro.sdk.feature.cardreader.readers.update;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * main WorkManagerWrapper implementation
 */
public final class WorkManagerWrapperImpl implements WorkManagerWrapper {

    public final WorkManager workManager;
    public final OneTimeWorkRequest workRequest;

    public WorkManagerWrapperImpl(Context context) {
        workManager = WorkManager.getInstance(context);
        workRequest = new OneTimeWorkRequest.Builder(UpdateNotificationWorker.class)
                .build();
    }

    @Override
    public WorkManager getWorkManager() {
        return workManager;
    }

    @Override
    public void enqueueWork() {
        // With KEEP, if work under this name is already pending or running, this request is
        // ignored instead of replacing it.
        workManager.enqueueUniqueWork(
                "work_name_update_notification",
                ExistingWorkPolicy.KEEP,
                workRequest
        );
    }

    @Override
    public void cancelWork() {
        workManager.cancelUniqueWork("work_name_update_notification");
    }
}
