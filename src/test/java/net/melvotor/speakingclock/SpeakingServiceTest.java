/*
 * Runs AppService under Robolectric and checks what it plays, vibrates and posts as notifications.
 * Before each test, a file-descriptor transform logs every source handed to the media player as
 * its real file path plus offset, found through /proc/self/fd. announcement then runs the main
 * looper for five seconds and requires the ding asset to come first. It maps each later source, a
 * cache file, to the index of the language-pack line whose Base64 decoding it holds. Services are
 * built per intent with start, and further commands go to a running instance through the same
 * controller with higher start ids.
 */
package net.melvotor.speakingclock;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Base64;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.melvotor.speakingclock.models.RingOption;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.util.DataSource;

public class SpeakingServiceTest extends AppTest {
    /** What the player was given, in order, as "file@offset" (Linux /proc/self/fd). */
    private final List<String> played = new ArrayList<>();

    @Before
    public void recordPlayerSources() {
        // The transform returns the same string it records, so the player's source and the log
        // stay identical.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String source = path(fd) + "@" + offset;
            played.add(source);
            return source;
        });
    }

    @Test
    public void speakButtonStartsServiceThatVibratesDingsAndSpeaksTheTime() throws Exception {
        setLocalTime(14, 5);
        putInStorage("backgrounds/files.json", "[]".getBytes());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        startedServices();
        activity.findViewById(R.id.btnSpeak).performClick();
        // The button only requests a service start; the intent is taken from the shadow and
        // started by hand below.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(AppService.actionSpeak, intent.getAction());
        assertEquals(AppService.class.getName(), intent.getComponent().getClassName());

        start(intent);
        // A 1000 ms vibration is expected before the announcement.
        assertEquals(1000, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals(asList(60, 14, 5), announcement("en"));
    }

    @Test
    public void eachPackOrdersItsClips() throws Exception {
        assertEquals(asList(60, 9, 62, 30, 63), speakAt("hindi", 9, 30));
        assertEquals(asList(60, 14, 61), speakAt("vi", 14, 0));
    }

    @Test
    public void optionTimesRepeatsTheClipsThenReleasesThePlayer() throws Exception {
        setLocalTime(14, 5);
        AppService twice = start(speak(option(false, 2))).get();
        assertEquals(asList(60, 14, 5, 60, 14, 5), announcement("en"));
        // Times 2 plays the whole sequence twice, and the player field is null once the clips are
        // done.
        assertNull(twice.mediaPlayer);

        // Without clearing, the second announcement would still see the first run's sources.
        played.clear();
        AppService once = start(speak(option(false, 1))).get();
        assertEquals(asList(60, 14, 5), announcement("en"));
        assertNull(once.mediaPlayer);
    }

    @Test
    public void alarmOptionIsSkippedInQuietHours() throws Exception {
        setLocalTime(23, 0);
        app.getSettings().quietHoursEnabled = true;
        app.setSettings(app.getSettings());
        // With quiet hours enabled at 23:00, an alarm option must not play, queue clips or
        // vibrate, even after five seconds of looper time.
        AppService service = start(speak(option(true, 1))).get();
        idleFor(5000);
        assertTrue(played.isEmpty());
        // A null pendingClips shows that nothing was queued for later either.
        assertNull(service.pendingClips);
        assertEquals(0, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void tickAnnouncesOnlyOnTheIntervalOutsideQuietHours() throws Exception {
        AppSettings settings = app.getSettings();
        settings.scheduleInterval = 15;
        app.setSettings(settings);
        Intent tick = new Intent(app, AppService.class).setAction(AppService.actionTimeTick);

        // 14:20 is not on a 15-minute mark, so this tick stays silent.
        setLocalTime(14, 20);
        start(tick);
        idleFor(5000);
        assertTrue(played.isEmpty());

        // 14:30 is on the mark, but with quiet hours enabled this tick is still expected to stay
        // silent.
        setLocalTime(14, 30);
        settings.quietHoursEnabled = true;
        app.setSettings(settings);
        ServiceController<AppService> service = start(tick);
        idleFor(5000);
        assertTrue(played.isEmpty());

        // Vibrate turned off while the service runs.
        setLocalTime(14, 30);
        settings.quietHoursEnabled = false;
        settings.vibrate = false;
        app.setSettings(settings);
        // Sent to the instance that is already running, with start id 2, so the service must pick
        // up settings changed since it started.
        service.withIntent(tick).startCommand(0, 2);
        assertEquals(asList(60, 14, 30), announcement("en"));
        // With vibrate off, no vibration comes before the clips.
        assertEquals(0, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void serviceShowsRunningAndQuietHoursNotificationsAndStops() {
        ServiceController<AppService> controller = start(action(AppService.actionBackground));
        AppService service = controller.get();
        Notification running = shadowOf(service).getLastForegroundNotification();
        assertEquals("speaking_clock_notify", running.getChannelId());
        assertTrue(text(running).contains("every hour"));
        assertEquals(R.drawable.ic_stat_talk, running.getSmallIcon().getResId());

        AppSettings settings = app.getSettings();
        settings.quietHoursEnabled = true;
        // Stored unpadded as 23:30:7:0 and shown padded as 23:30 - 07:00.
        settings.quietHours = "23:30:7:0";
        app.setSettings(settings);
        controller.withIntent(action(AppService.actionQuietHoursNotify)).startCommand(0, 2);
        Notification quiet = shadowOf(service).getLastForegroundNotification();
        assertEquals("speaking_clock_quiet_hours_notify", quiet.getChannelId());
        assertTrue(text(quiet).contains("23:30 - 07:00"));

        // A value that does not parse makes the notification fall back to 22:00 - 06:00 instead of
        // failing.
        settings.quietHours = "x";
        app.setSettings(settings);
        controller.withIntent(action(AppService.actionQuietHoursNotify)).startCommand(0, 3);
        assertTrue(text(shadowOf(service).getLastForegroundNotification()).contains("22:00 - 06:00"));

        // The stop action must end the foreground state, stop the service and leave no
        // notification posted.
        controller.withIntent(action(AppService.actionStopService)).startCommand(0, 4);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    private List<Integer> speakAt(String pack, int hour, int minute) throws Exception {
        AppSettings settings = app.getSettings();
        settings.languagePack = pack;
        app.setSettings(settings);
        setLocalTime(hour, minute);
        // Clears the log so each call returns only its own announcement.
        played.clear();
        start(action(AppService.actionSpeak));
        return announcement(pack);
    }

    /**
     * Plays the announcement to its end and gives the pack lines of the clips after the ding, each
     * checked to be a cache file holding exactly the decoded line.
     */
    private List<Integer> announcement(String pack) throws Exception {
        idleFor(5000);
        assertFalse("nothing played", played.isEmpty());
        AssetFileDescriptor ding = app.getAssets().openFd("ding.mp3");
        // The first source must be the ding asset at its start offset; any other first clip fails.
        assertEquals(path(ding.getFileDescriptor()) + "@" + ding.getStartOffset(), played.get(0));
        ding.close();
        List<String> lines = SecureAssets.readAssetLines(app, "lang/" + pack + ".lang");
        List<Integer> result = new ArrayList<>();
        for (String source : played.subList(1, played.size())) {
            // Cache clips are played from offset 0, so the file path is the text before the final
            // @0.
            File clip = new File(source.substring(0, source.lastIndexOf("@0")));
            // Both sides are made canonical, so links in the cache path do not break the
            // comparison.
            assertEquals(app.getCacheDir().getCanonicalFile(), clip.getParentFile().getCanonicalFile());
            byte[] bytes = Files.readAllBytes(clip.toPath());
            int line = -1;
            for (int i = 0; i < lines.size(); i++) {
                // Each clip must equal one decoded line byte for byte. If several lines match, the
                // last index wins, and -1 is recorded when none does.
                if (Arrays.equals(bytes, Base64.decode(lines.get(i), Base64.DEFAULT))) line = i;
            }
            result.add(line);
        }
        return result;
    }

    private static RingOption option(boolean alarm, int times) {
        RingOption option = new RingOption();
        // Every option here asks for vibration, so zero vibration in a test shows that the option
        // was skipped or overridden by settings.
        option.setVibrate(true);
        option.setIsAlarm(alarm);
        option.setTimes(times);
        return option;
    }

    private Intent speak(RingOption option) {
        return action(AppService.actionSpeak).putExtra("Option", option);
    }

    private Intent action(String action) {
        return new Intent(app, AppService.class).setAction(action);
    }

    private static ServiceController<AppService> start(Intent intent) {
        // Uses flags 0 and start id 1; later commands through the returned controller use higher
        // ids.
        return Robolectric.buildService(AppService.class, intent).create().startCommand(0, 1);
    }

    private static void idleFor(long ms) {
        // Advances the paused main looper by simulated time and runs anything that falls due, so
        // delayed playback steps happen without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String path(FileDescriptor fd) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            // Reads the private descriptor number and resolves its /proc link to a file path. Off
            // Linux, or without access, this throws and the test fails with AssertionError.
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
