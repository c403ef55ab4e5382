/*
 * Checks the scheduling path end to end. Jobs run through android-job and platform alarms fired
 * through the shadow AlarmManager reach AlarmReceiver. The receiver starts AppService actions,
 * switches quiet hours and arms the next tick or alarm. setLocalTime fixes the clock, so expected
 * hours are local readings. startedServices drains the queue of started services, so calling it
 * before an action clears earlier starts.
 */
package net.melvotor.speakingclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.evernote.android.job.JobManager;

import java.util.Arrays;

import net.melvotor.speakingclock.scheduler.AlarmJob;
import net.melvotor.speakingclock.scheduler.BackgroundSyncJob;
import net.melvotor.speakingclock.scheduler.TickJob;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AlarmsTest extends AppTest {

    @Test
    public void tickJobReachesAlarmReceiverWhichTicksAndArmsTheNext() {
        setLocalTime(10, 0);
        // The first call arms 10:30 today; the second, under the same tag, must replace it.
        TickJob.scheduleTick(new int[]{10, 30});
        TickJob.scheduleTick(new int[]{10, 0});
        // Arming again replaces the tick; 10:00 has begun, so it is due tomorrow.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(TickJob.TAG).size());
        // 86,000,000 ms is just under a day: by the time schedule runs a few milliseconds have
        // passed 10:00, so 10:00 moves to tomorrow and the delay is close to 24 h.
        assertTrue(JobManager.instance().getAllJobRequestsForTag(TickJob.TAG).iterator().next().getStartMs() > 86_000_000L);

        runJob(TickJob.TAG);

        assertEquals(Arrays.asList(AppService.actionTimeTick), startedServices());
        // With the default 60-minute interval, the tick after 10:00 is due at 11:00.
        assertArrayEquals(new int[]{11, 0}, MainScreenTest.tickDue());
    }

    @Test
    public void quietHoursStartJobTurnsQuietOnAndMainScreenFollows() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the start made by the activity, so only the alarm's effects are checked below.
        startedServices();
        AlarmJob.scheduleAlarm(new int[]{22, 0}, 1);

        runJob(AlarmJob.TAG + 1);

        assertTrue(app.getSettings().quietHoursEnabled);
        assertEquals(Arrays.asList(AppService.actionQuietHoursNotify), startedServices());
        // The receiver re-arms code 1 on the platform AlarmManager for the same 22:00.
        assertArrayEquals(new int[]{22, 0}, alarmTime(alarm(1)));
        // The open screen follows the change, with tag true and the quiet-on icon.
        assertEquals(true, activity.quietButton.getTag());
        assertEquals(R.drawable.ic_quiet_hours_on, shadowOf(activity.quietButton.getBackground()).getCreatedFromResId());
    }

    @Test
    public void quietHoursEndAlarmSpeaksOneTickAndRestartsTicks() {
        setLocalTime(6, 0);
        AppSettings settings = app.getSettings();
        settings.quietHoursEnabled = true;
        app.setSettings(settings);
        AppBRL.scheduleAlarm(app, 6, 0, 2);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        // fireAlarm delivers the pending intent at once, and idle then runs the broadcast on the
        // main looper.
        shadowOf(am).fireAlarm(alarm(2));
        idle();

        assertFalse(app.getSettings().quietHoursEnabled);
        // Order matters: one tick is spoken before the quiet-hours notice.
        assertEquals(Arrays.asList(AppService.actionTimeTick, AppService.actionQuietHoursNotify), startedServices());
        assertArrayEquals(new int[]{6, 0}, alarmTime(alarm(2)));
        // Ticks restart at the next full hour after 06:00.
        assertArrayEquals(new int[]{7, 0}, MainScreenTest.tickDue());
    }

    @Test
    public void alarmReceiverCodesOutsideOneToThreeDoNothing() {
        AlarmReceiver receiver = new AlarmReceiver();
        // A missing extra reads as 0, and 4 is out of range; both must be ignored.
        receiver.onReceive(app, new Intent());
        receiver.onReceive(app, new Intent().putExtra("RequestCode", 4));
        AppSettings settings = app.getSettings();
        // The flag is changed on the object getSettings returned, without saving, and the code-3
        // broadcast that follows must start nothing and arm no tick.
        settings.quietHoursEnabled = true;
        receiver.onReceive(app, new Intent().putExtra("RequestCode", 3));
        assertTrue(startedServices().isEmpty());
        assertTrue(JobManager.instance().getAllJobRequestsForTag(TickJob.TAG).isEmpty());
    }

    @Test
    public void bootRecomputesQuietHoursAndRearmsEverything() {
        setLocalTime(23, 0);
        // Clears all jobs, so everything asserted afterwards was armed by the boot broadcast.
        JobManager.instance().cancelAll();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(Intent.ACTION_BOOT_COMPLETED, start.getAction());
        // At 23:00 the next hourly tick is at 00:00.
        assertArrayEquals(new int[]{0, 0}, MainScreenTest.tickDue());
        assertArrayEquals(new int[]{22, 0}, alarmTime(alarm(1)));
        assertArrayEquals(new int[]{6, 0}, alarmTime(alarm(2)));
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(BackgroundSyncJob.TAG).size());

        // Handing the boot intent to AppService turns quiet hours on, because 23:00 lies in the
        // default 22:00 to 06:00 window.
        Robolectric.buildService(AppService.class, start).create().startCommand(0, 1);
        assertTrue(app.getSettings().quietHoursEnabled);
    }

    @Test
    public void timeChangeRearmsAlarmsWithDefaultWindowForBadValue() {
        setLocalTime(8, 20);
        AppSettings settings = app.getSettings();
        // "bad" is not a valid window, so the alarms below are expected at the default 22:00 and
        // 06:00.
        settings.quietHours = "bad";
        app.setSettings(settings);
        Robolectric.buildService(AppService.class).create();

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idle();

        assertEquals(Arrays.asList(AppService.actionTimeTick), startedServices());
        // At 08:20 the hourly tick comes at 09:00.
        assertArrayEquals(new int[]{9, 0}, MainScreenTest.tickDue());
        assertArrayEquals(new int[]{22, 0}, alarmTime(alarm(1)));
        assertArrayEquals(new int[]{6, 0}, alarmTime(alarm(2)));
    }

    @Test
    public void scheduleAlarmKeepsOneAlarmPerCodeTodayOrTomorrow() {
        setLocalTime(10, 0);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        AppBRL.scheduleAlarm(app, 11, 0, 1);
        long later = alarm(1).triggerAtTime - System.currentTimeMillis();
        // 11:00 is 3,600,000 ms after 10:00; time spent in the test can only shorten that, hence
        // the lower bound of 3,500,000.
        assertTrue(later > 3_500_000L && later <= 3_600_000L);

        AppBRL.scheduleAlarm(app, 9, 0, 1);
        // Re-arming the same code replaces the alarm instead of adding a second one.
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        long tomorrow = alarm(1).triggerAtTime - System.currentTimeMillis();
        // At 10:00, 09:00 has passed and moves to tomorrow: 23 h is 82,800,000 ms, less the time
        // elapsed.
        assertTrue(tomorrow > 82_700_000L && tomorrow <= 82_800_000L);
    }
}
