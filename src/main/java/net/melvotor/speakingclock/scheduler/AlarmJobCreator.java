/*
 * Maps a job tag back to a new job instance whenever android-job needs to run one. The two fixed
 * tags are matched exactly, and the alarm tags are matched by prefix.
 */
package net.melvotor.speakingclock.scheduler;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

/**
 * Registered with the JobManager in SpeakingClockApplication.onCreate; creates the app's jobs by
 * their tags.
 */
public class AlarmJobCreator implements JobCreator {
    @Override
    public Job create(String tag) {
        if (tag.equals(TickJob.TAG)) {
            return new TickJob();
        }
        if (tag.equals(BackgroundSyncJob.TAG)) {
            return new BackgroundSyncJob();
        }
        // One tag per request code, see AlarmJob.scheduleAlarm.
        if (tag.startsWith(AlarmJob.TAG)) {
            return new AlarmJob();
        }
        // Any other tag yields null, which tells the JobManager that this creator has no job for
        // it.
        return null;
    }
}
