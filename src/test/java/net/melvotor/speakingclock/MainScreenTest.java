/*
 * Brings up MainActivity under Robolectric and checks what it shows and arms. The checks cover the
 * initial state from saved settings, the started service, the tick, the quiet-hours alarms and the
 * background sync. They also cover the life of the clock's timer thread, the power and quiet
 * buttons, and the random background with its caption link. Settings are saved through
 * app.setSettings before the activity is built, so the activity reads them on creation. Background
 * files are placed with putInStorage.
 */
package net.melvotor.speakingclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import net.melvotor.speakingclock.scheduler.BackgroundSyncJob;
import net.melvotor.speakingclock.scheduler.TickJob;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainScreenTest extends AppTest {

    /** Local hour and minute at which the tick job is due. */
    static int[] tickDue() {
        // Exactly one tick request must exist; otherwise the assertion fails here instead of
        // returning an arbitrary request.
        Set<JobRequest> ticks = JobManager.instance().getAllJobRequestsForTag(TickJob.TAG);
        assertEquals(1, ticks.size());
        JobRequest tick = ticks.iterator().next();
        Calendar due = Calendar.getInstance();
        // scheduledAt plus the start delay is the due instant. Adding 30 s makes a few
        // milliseconds either side of a full minute still read as that minute: for example,
        // 10:59:59.995 becomes 11:00:29.995, which reads as hour 11, minute 0.
        due.setTimeInMillis(tick.getScheduledAt() + tick.getStartMs() + 30_000);
        return new int[]{due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE)};
    }

    @Test
    public void mainScreenShowsSavedStateStartsServiceAndArmsAlarms() throws Exception {
        setLocalTime(10, 45);
        AppSettings settings = app.getSettings();
        settings.scheduleInterval = 15;
        app.setSettings(settings);
        // Even an empty list leaves a non-empty stored string, which the last assertion checks.
        putInStorage("backgrounds/files.json", "[]".getBytes());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.digitalClock.getTypeface());
        LinearLayout bottom = activity.findViewById(R.id.layoutBottom);
        // The banner is the first child of the bottom layout.
        assertEquals("local-banner-unit", ((AdView) bottom.getChildAt(0)).getAdUnitId());
        assertEquals(R.drawable.ic_speak, shadowOf(activity.powerButton.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_quiet_hours_off, shadowOf(activity.quietButton.getBackground()).getCreatedFromResId());
        assertEquals(Arrays.asList(AppService.actionBackground), startedServices());
        // Rounded up to the next multiple of 15 after 10:45.
        assertArrayEquals(new int[]{11, 0}, tickDue());
        assertArrayEquals(new int[]{22, 0}, alarmTime(alarm(1)));
        assertArrayEquals(new int[]{6, 0}, alarmTime(alarm(2)));
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(BackgroundSyncJob.TAG).size());
        // The list read from storage is stored encoded under "background_files".
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getString("background_files", "").isEmpty());
    }

    @Test
    public void closingTheMainScreenEndsItsClockThread() throws Exception {
        // Snapshot of live threads before the screen exists, so the new thread can be found by
        // difference.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Set<Thread> clocks = new HashSet<>(Thread.getAllStackTraces().keySet());
        clocks.removeAll(before);
        // java.util.Timer names its threads Timer-N by default, so only those count as the clock
        // thread.
        clocks.removeIf(thread -> !thread.getName().startsWith("Timer-"));
        assertEquals(1, clocks.size());

        screen.pause().stop().destroy();
        Thread clock = clocks.iterator().next();
        // Waits up to 2 s for the thread to end after destroy.
        clock.join(2000);
        assertFalse(clock.isAlive());
    }

    @Test
    public void powerButtonStopsAndRestartsSpeaking() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the start made on creation, so the lists below show only the clicks' effects.
        startedServices();

        activity.powerButton.performClick();
        assertFalse(app.getSettings().enabled);
        // Settings are saved as JSON under "AppSetting".
        assertTrue(savedSettings().contains("\"enabled\":false"));
        assertEquals(R.drawable.ic_speak_mute, shadowOf(activity.powerButton.getBackground()).getCreatedFromResId());
        assertEquals(Arrays.asList(AppService.actionStopService), startedServices());

        // Removing the tick first proves that re-enabling arms a new one.
        JobManager.instance().cancelAllForTag(TickJob.TAG);
        activity.powerButton.performClick();
        assertTrue(app.getSettings().enabled);
        assertEquals(Arrays.asList(AppService.actionBackground), startedServices());
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(TickJob.TAG).size());
    }

    @Test
    public void quietButtonTogglesQuietHours() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the start made on creation.
        startedServices();

        activity.quietButton.performClick();
        assertTrue(app.getSettings().quietHoursEnabled);
        assertTrue(savedSettings().contains("\"quietHoursEnabled\":true"));
        assertEquals(R.drawable.ic_quiet_hours_on, shadowOf(activity.quietButton.getBackground()).getCreatedFromResId());
        assertEquals(Arrays.asList(AppService.actionQuietHoursNotify), startedServices());

        activity.quietButton.performClick();
        assertFalse(app.getSettings().quietHoursEnabled);
        assertEquals(R.drawable.ic_quiet_hours_off, shadowOf(activity.quietButton.getBackground()).getCreatedFromResId());
        // Turning quiet hours off starts the background action again.
        assertEquals(Arrays.asList(AppService.actionBackground), startedServices());
    }

    @Test
    public void randomBackgroundShowsCroppedImageAndCaptionLink() throws Exception {
        AppSettings settings = app.getSettings();
        settings.randomBackground = true;
        app.setSettings(settings);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A known 400×200 image, so the crop can be traced.
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        putInStorage("backgrounds/lake.png", png.toByteArray());
        putInStorage("backgrounds/files.json",
                "[{\"path\":\"/backgrounds/lake.png\",\"caption\":\"Lake\",\"url\":\"https://example.org/lake\"}]".getBytes());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The image arrives off the main thread, so this polls up to 100 times, 50 ms apart (5 s
        // in all), idling each time until the caption is shown.
        for (int i = 0; i < 100 && activity.captionView.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }

        // The caption is shown with a leading #.
        assertEquals("#Lake", activity.captionView.getText().toString());
        Bitmap shown = ((BitmapDrawable) activity.layoutWrapper.getBackground()).getBitmap();
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // The 400x200 image is cropped to the screen's shape at its own height.
        assertEquals(200, shown.getHeight());
        // Integer arithmetic; for example, on a 480×800 screen the width is 200·480/800 = 120.
        assertEquals(200 * screenWidth / screenHeight, shown.getWidth());
        activity.captionView.performClick();
        // Clicking the caption starts a view intent for the entry's url.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/lake", view.getDataString());
    }

    @Test
    public void withRandomBackgroundOffShowsPlainBackground() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without random backgrounds, the layout keeps the main_bg drawable and the caption stays
        // hidden.
        assertEquals(R.drawable.main_bg, shadowOf(activity.layoutWrapper.getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, activity.captionView.getVisibility());
    }

    String savedSettings() {
        // Returns an empty string when nothing has been saved.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("AppSetting", "");
    }
}
