/*
 * Schedules exact one-shot jobs at a clock time and turns a running job into a broadcast to
 * AlarmReceiver. schedule computes the delay to the next hour:minute, tags the request and stores
 * the request code in its extras. AlarmJob reuses schedule with its own tags, while scheduleTick
 * uses the fixed tick tag with code 3. A run only broadcasts, so the receiver must arm the next
 * tick each time.
 */
package net.melvotor.speakingclock.scheduler;

import android.content.Context;
import android.content.Intent;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import java.util.Calendar;

import net.melvotor.speakingclock.AlarmReceiver;

/**
 * The interval tick (request code 3): one exact job at the next occurrence of a time of day. When
 * it runs, AlarmReceiver does the tick and arms the next one.
 */
public class TickJob extends Job {
    public static final String TAG = "tick_job";
    /**
     * Key for the request code both in the job extras and in the broadcast intent; AppTest.alarm
     * reads the same "RequestCode" extra from platform alarms.
     */
    static final String REQUEST_CODE = "RequestCode";

    /**
     * time is {hour, minute}. Replaces the tick scheduled before.
     */
    public static void scheduleTick(int[] time) {
        schedule(TAG, time, 3);
    }

    /**
     * Schedules the job with this tag at the next occurrence of time (today at hour:minute:00, or
     * tomorrow once that has passed, as AppBRL.scheduleAlarm computes it), replacing any job
     * scheduled before under the same tag. The request code goes with it in the extras.
     */
    static int schedule(String tag, int[] time, int requestCode) {
        // at starts as a copy of now, so only the time of day changes and the date stays today.
        Calendar now = Calendar.getInstance();
        Calendar at = (Calendar) now.clone();
        at.set(Calendar.HOUR_OF_DAY, time[0]);
        at.set(Calendar.MINUTE, time[1]);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // A time equal to now stays today; for example, at 10:45 a time of 10:30 moves to
        // tomorrow, 23 h 45 min ahead.
        if (at.before(now)) {
            at.add(Calendar.DATE, 1);
        }
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putInt(REQUEST_CODE, requestCode);
        // Returns the id of the scheduled job.
        return new JobRequest.Builder(tag)
                .setExact(Math.max(1L, at.getTimeInMillis() - now.getTimeInMillis()))
                .setExtras(extras)
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

    /**
     * Hands the job's request code to AlarmReceiver, as the platform alarm would.
     */
    static void sendToAlarmReceiver(Context context, int requestCode) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(REQUEST_CODE, requestCode);
        context.sendBroadcast(intent);
    }

    @Override
    protected Result onRunJob(Params params) {
        // Always sends code 3 rather than reading the extras, since only scheduleTick schedules
        // under this tag.
        sendToAlarmReceiver(getContext(), 3);
        return Result.SUCCESS;
    }
}
