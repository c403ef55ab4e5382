/*
 * Base class for the Robolectric tests. Each test gets its application, a temporary folder used as
 * storage, a movable local clock, and helpers that read back what the app scheduled or started.
 * Before each test storage.root points at the new folder and every media source reports a playable
 * length. After each test the time zone is restored and JobManager's singleton is cleared. The
 * helpers drain state: startedServices empties the queue and idle runs pending main-looper work.
 */
package net.melvotor.speakingclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Shared set-up for the tests: a fresh JobManager for each test's application, a local storage
 * folder for the storage stand-in, a settable local time, and media that the player accepts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * TemporaryFolder gives each test a new empty folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Captured when the test instance is built, before setLocalTime changes the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    SpeakingClockApplication app;

    @Before
    public void setUpApp() throws Exception {
        System.setProperty("storage.root", folder.getRoot().getPath());
        // Every source reports a 100 ms duration with no preparation delay, so the player accepts
        // any file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        app = (SpeakingClockApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void resetJobManager() throws Exception {
        TimeZone.setDefault(zone);
        // Clearing the static singleton by reflection keeps this test's jobs and application from
        // carrying over into the next test.
        Field instance = JobManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Moves the local clock (through the time zone) so that it now reads hour:minute:00. */
    static void setLocalTime(int hour, int minute) {
        long now = System.currentTimeMillis();
        long dayMs = 86_400_000L;
        long wanted = (hour * 60L + minute) * 60_000L;
        // now % dayMs is the UTC time of day, and the difference from wanted is the needed offset,
        // shifted by half a day and taken modulo a day into the range from -12 h to just under 12
        // h. For example, with UTC 14:00 and wanted 10:00: -4 h + 12 h = 8 h, floorMod keeps 8 h,
        // minus 12 h gives -4 h. Seconds and milliseconds of now are included, so the clock reads
        // exactly hour:minute:00.
        long offset = Math.floorMod(wanted - now % dayMs + dayMs / 2, dayMs) - dayMs / 2;
        // The int cast cannot overflow, as the offset stays within 12 h.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
    }

    /** Puts a file into the storage stand-in's folder. */
    void putInStorage(String path, byte[] data) throws Exception {
        File file = new File(folder.getRoot(), path);
        // Creates parent folders such as backgrounds/ first, since Files.write does not create
        // them.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the pending job with this tag as android-job's platform service does. */
    static void runJob(String tag) {
        // Takes any one request with the tag; with none, next() throws NoSuchElementException.
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(tag).iterator().next();
        PlatformJobService service = Robolectric.buildService(PlatformJobService.class).create().get();
        // Runs the request through the registered JobCreator, and idle then delivers the
        // broadcasts the job sends.
        new JobProxy.Common(service, new JobCat("test"), request.getJobId()).executeJobRequest(request, null);
        idle();
    }

    /** The alarm (AlarmManager) set for this request code, or null. */
    ShadowAlarmManager.ScheduledAlarm alarm(int requestCode) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // The PendingIntent carries the intent the app set; only its "RequestCode" extra is
            // compared, with a missing extra read as 0.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getIntExtra("RequestCode", 0) == requestCode) {
                return alarm;
            }
        }
        return null;
    }

    /** The local hour and minute at which an alarm is set. */
    static int[] alarmTime(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // Read in the default time zone, so the result follows setLocalTime.
        return new int[]{at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)};
    }

    /** The actions of the services the app started, in order, and forgets them. */
    List<String> startedServices() {
        List<String> actions = new ArrayList<>();
        Intent intent;
        // Each call consumes the shadow's queue, so a second call returns only starts made after
        // the first.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
