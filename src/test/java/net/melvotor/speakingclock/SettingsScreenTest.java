/*
 * Drives the settings screen under Robolectric and checks each change three ways: the in-memory
 * settings from app.getSettings(), the JSON string stored under "AppSetting" in the default shared
 * preferences, and the summary text on screen. Every test opens SettingsActivity and then acts on
 * a row, a dialog or a switch. Dialog tests go through openDialog, which clicks a row and takes
 * the newest dialog. They then use items and ok to read list entries and pick one. Where service
 * starts are checked, startedServices() is also called before the action, so the final list holds
 * only the starts that action made.
 */
package net.melvotor.speakingclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import net.melvotor.speakingclock.scheduler.TickJob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsScreenTest extends AppTest {

    /**
     * Runs the full setup lifecycle, so views and listeners exist before any click.
     */
    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static String text(SettingsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean checked(SettingsActivity a, int id) {
        return ((Switch) a.findViewById(id)).isChecked();
    }

    /** Clicks a settings row and returns the dialog it shows. */
    private static AlertDialog openDialog(SettingsActivity a, int rowId) {
        // performClick returns false when the row has no click listener, so an unwired row fails
        // here and not later at the dialog cast.
        assertTrue(a.findViewById(rowId).performClick());
        idle();
        // Takes the most recently shown dialog. If the click showed none, this is an older dialog
        // or null, and the cast or the later calls fail.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        ListView list = dialog.getListView();
        // Reads the entries in list order, as their toString text.
        for (int i = 0; i < list.getCount(); i++) items.add(list.getItemAtPosition(i).toString());
        return items;
    }

    /** Taps the row at position (if any), then OK. */
    private static void ok(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // The tap goes through the adapter's own view, so the dialog's item listener records the
        // choice before OK is pressed. A negative position skips the tap, as for the quiet-hours
        // pickers.
        if (position >= 0) list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog has to be gone after OK, so a button that leaves it open fails the test.
        assertFalse(dialog.isShowing());
    }

    private JSONObject saved() throws Exception {
        // Parses what was persisted, not the in-memory copy. With nothing saved, the empty
        // fallback makes JSONObject throw, which fails the test.
        return new JSONObject(PreferenceManager.getDefaultSharedPreferences(app).getString("AppSetting", ""));
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Asserts millis is the next local hour:minute (within the coming day). */
    private static void assertNext(long millis, int hour, int minute) {
        long now = System.currentTimeMillis();
        // The lower bound allows a minute of slack for a time already due in the current minute.
        // The upper bound keeps it within 24 hours, so a trigger a day too late fails.
        assertTrue(millis > now - 60_000 && millis <= now + 86_400_000L);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Both sides are unpadded hour:minute text, for example 13:5 against 13:5, so only the
        // clock fields are compared and not the date.
        assertEquals(hour + ":" + minute, c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE));
    }

    @Test
    public void screenShowsSavedSettingsAndUpLeavesWithSlideAnimation() {
        // Every row gets a non-default value before the screen opens, so each summary must come
        // from storage.
        AppSettings settings = app.getSettings();
        settings.languagePack = "hindi";
        settings.scheduleInterval = 30;
        settings.quietHours = "21:5:7:30";
        settings.vibrate = false;
        settings.randomBackground = true;
        app.setSettings(settings);
        // The volume summary follows the alarm stream: level 3 is expected to show as 42% below.
        audio().setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);

        SettingsActivity activity = open();
        assertEquals("हिन्दी", text(activity, R.id.tvLanguagePackSumary));
        assertEquals("every 30 minutes", text(activity, R.id.tvVoiceSchedule));
        assertEquals("21:05 - 07:30", text(activity, R.id.tvQuietHourSumary));
        assertEquals("42%", text(activity, R.id.tvVolume));
        assertFalse(checked(activity, R.id.swVibrate));
        assertTrue(checked(activity, R.id.swRandomBackground));
        // Storing a window alone leaves the switch off, since quietHoursEnabled was never set
        // here.
        assertFalse(checked(activity, R.id.swQuiteHours));
        assertTrue(text(activity, R.id.tvAppVersion).contains("1.1.8"));
        assertEquals("Made with ❤ in Hanoi, Vietnam", text(activity, R.id.tvMadeWith));

        // The toolbar's up item must finish the screen with the left slide pair of animations.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.trans_left_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.trans_left_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void languageDialogListsPacksAndSavesChosenKey() throws Exception {
        SettingsActivity activity = open();
        AlertDialog dialog = openDialog(activity, R.id.layoutLanguagePack);
        List<String> names = items(dialog);
        assertEquals(3, names.size());
        // Compared as a set, so the test does not depend on list order; positions are then looked
        // up by name. English is pre-checked because no pack was set.
        assertEquals(Set.of("English", "Tiếng Việt", "हिन्दी"), Set.copyOf(names));
        assertEquals(names.indexOf("English"), dialog.getListView().getCheckedItemPosition());

        ok(dialog, names.indexOf("Tiếng Việt"));
        // The list shows display names, but the stored key is the short code, here vi for Tiếng
        // Việt.
        assertEquals("vi", app.getSettings().languagePack);
        assertEquals("vi", saved().getString("languagePack"));
        assertEquals("Tiếng Việt", text(activity, R.id.tvLanguagePackSumary));
    }

    @Test
    public void scheduleDialogSavesIntervalStartsServiceAndRearmsTick() throws Exception {
        // At 10:37, with a tick already armed for 11:00, switching to every 15 minutes must leave
        // one tick at 10:45, the next quarter hour.
        setLocalTime(10, 37);
        TickJob.scheduleTick(new int[] {11, 0});
        SettingsActivity activity = open();
        // Drops the starts made while opening the screen.
        startedServices();
        AlertDialog dialog = openDialog(activity, R.id.layoutVoiceSchedule);
        List<String> names = items(dialog);
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.voice_shedule_array)), names);
        assertEquals(names.indexOf("every hour"), dialog.getListView().getCheckedItemPosition());

        ok(dialog, names.indexOf("every 15 minutes"));
        assertEquals(15, app.getSettings().scheduleInterval);
        assertEquals(15, saved().getInt("scheduleInterval"));
        assertEquals("every 15 minutes", text(activity, R.id.tvVoiceSchedule));
        // Only the background action is started, and only once, after the dialog's OK.
        assertEquals(List.of(AppService.actionBackground), startedServices());
        Set<JobRequest> ticks = JobManager.instance().getAllJobRequestsForTag(TickJob.TAG);
        // Exactly one request under the tag shows that the 11:00 tick was replaced and not joined
        // by a second one.
        assertEquals(1, ticks.size());
        JobRequest tick = ticks.iterator().next();
        // The run time is the scheduling moment plus the start delay, which must land at 10:45.
        assertNext(tick.getScheduledAt() + tick.getStartMs(), 10, 45);
    }

    @Test
    public void quietHoursDialogSavesWindowEnablesQuietHoursAndArmsAlarms() throws Exception {
        // At 13:20 the chosen window 13:05-14:30 has already begun. Its start alarm therefore
        // falls tomorrow and its end alarm later today, and assertNext accepts both as within the
        // coming day.
        setLocalTime(13, 20);
        SettingsActivity activity = open();
        AlertDialog dialog = openDialog(activity, R.id.layoutQuietHours);
        int[] ids = {R.id.pStartHour, R.id.pStartMinute, R.id.pEndHour, R.id.pEndMinute};
        // With no window saved, the pickers open at 22:00 to 06:00.
        int[] shown = {22, 0, 6, 0};
        int[] chosen = {13, 5, 14, 30};
        for (int i = 0; i < 4; i++) {
            NumberPicker picker = dialog.findViewById(ids[i]);
            assertEquals(shown[i], picker.getValue());
            picker.setValue(chosen[i]);
        }
        // This dialog has no list to tap, so only OK is pressed.
        ok(dialog, -1);

        // The window is stored unpadded as hour:minute:hour:minute, while the summary shows it
        // padded as 13:05 - 14:30. Saving a window also turns quiet hours on.
        assertEquals("13:5:14:30", app.getSettings().quietHours);
        assertTrue(app.getSettings().quietHoursEnabled);
        assertEquals("13:5:14:30", saved().getString("quietHours"));
        assertTrue(saved().getBoolean("quietHoursEnabled"));
        assertTrue(checked(activity, R.id.swQuiteHours));
        assertEquals("13:05 - 14:30", text(activity, R.id.tvQuietHourSumary));
        assertTrue(startedServices().contains(AppService.actionQuietHoursNotify));
        // alarm(1) and alarm(2) must trigger at the window's start and end.
        assertNext(alarm(1).triggerAtTime, 13, 5);
        assertNext(alarm(2).triggerAtTime, 14, 30);
    }

    @Test
    public void switchesSaveTheirSettingAndQuietHoursNotifiesService() throws Exception {
        SettingsActivity activity = open();
        startedServices();
        // Each click flips a default: vibrate goes from on to off, and random background and quiet
        // hours go from off to on.
        activity.findViewById(R.id.swVibrate).performClick();
        activity.findViewById(R.id.swRandomBackground).performClick();
        activity.findViewById(R.id.swQuiteHours).performClick();
        idle();

        assertFalse(app.getSettings().vibrate);
        assertTrue(app.getSettings().randomBackground);
        assertTrue(app.getSettings().quietHoursEnabled);
        JSONObject json = saved();
        assertFalse(json.getBoolean("vibrate"));
        assertTrue(json.getBoolean("randomBackground"));
        assertTrue(json.getBoolean("quietHoursEnabled"));
        // The vibrate and background switches start nothing; only the quiet-hours switch notifies
        // the service, once.
        assertEquals(List.of(AppService.actionQuietHoursNotify), startedServices());
    }

    @Test
    public void volumeRowShowsAlarmVolumeUnchangedAndSummaryFollowsAChange() {
        audio().setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        SettingsActivity activity = open();
        // Clicking the row must leave the alarm level itself untouched.
        assertTrue(activity.findViewById(R.id.layoutVoiceVolume).performClick());
        assertEquals(3, audio().getStreamVolume(AudioManager.STREAM_ALARM));
        // The user raises it one step on the panel or with the volume keys.
        audio().adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_RAISE, 0);
        // The summary is expected to refresh on this settings change notification, so the test
        // sends one after raising the level.
        activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idle();
        // Going from level 3 to level 4 moves the summary from 42% to 57%.
        assertEquals("57%", text(activity, R.id.tvVolume));
    }
}
