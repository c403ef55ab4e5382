/*
 * Runs the quiet-hours alarms through android-job. scheduleAlarm delegates to TickJob.schedule
 * with a tag made from the request code. When the job runs, it reads the code back from its extras
 * and broadcasts it to AlarmReceiver.
 */
package net.melvotor.speakingclock.scheduler;

import com.evernote.android.job.Job;

/**
 * The quiet-hours start (request code 1) and end (2) alarms below API 23: one job per code at the
 * next occurrence of its time of day. When it runs it hands its code to AlarmReceiver.
 */
public class AlarmJob extends Job {
    public static final String TAG = "alarm_job_";

    /**
     * time is {hour, minute}. Replaces the job scheduled before for the same code.
     */
    public static void scheduleAlarm(int[] time, int requestCode) {
        // The tag is the prefix plus the code, such as alarm_job_1, so the start and end jobs
        // never replace each other.
        TickJob.schedule(TAG + requestCode, time, requestCode);
    }

    @Override
    protected Result onRunJob(Params params) {
        // A missing extra reads as 0, the same code a broadcast without the extra carries.
        TickJob.sendToAlarmReceiver(getContext(), params.getExtras().getInt(TickJob.REQUEST_CODE, 0));
        return Result.SUCCESS;
    }
}
