/*
 * Keeps one periodic job that refreshes the stored background list once a day. prepare can be
 * called on every start because it schedules only when no request with the tag exists, and each
 * run calls AppBRL.loadBackgroundFiles.
 */
package net.melvotor.speakingclock.scheduler;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

import net.melvotor.speakingclock.AppBRL;

/**
 * Daily download of the background list (AppBRL.loadBackgroundFiles).
 */
public class BackgroundSyncJob extends Job {
    public static final String TAG = "background_sync_job";

    /**
     * Schedules the sync once: nothing is scheduled while one is already pending.
     */
    public static void prepare() {
        // Checking first keeps repeated calls from adding a second periodic request; AlarmsTest
        // expects exactly one after boot.
        if (!JobManager.instance().getAllJobRequestsForTag(TAG).isEmpty()) {
            return;
        }
        new JobRequest.Builder(TAG)
                .setPeriodic(TimeUnit.DAYS.toMillis(1))
                .build()
                .schedule();
    }

    @Override
    protected Result onRunJob(Params params) {
        AppBRL.loadBackgroundFiles(getContext());
        // SUCCESS is reported once loadBackgroundFiles returns, and the periodic request runs
        // again a day later.
        return Result.SUCCESS;
    }
}
