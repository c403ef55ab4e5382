/*
 * Tests the rules in AppBRL and the application's settings. The checks cover the quiet-hours
 * window, both as numbers and as colon-separated text, and the language list built from the packs.
 * They also cover center-cropping of backgrounds, settings defaults, saving and fallback, and the
 * stored background list. Window checks set the local time first, because isInTimeWindow reads the
 * current clock.
 */
package net.melvotor.speakingclock;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.melvotor.speakingclock.models.BackgroundFile;
import net.melvotor.speakingclock.scheduler.BackgroundSyncJob;

import org.junit.Test;

public class RulesTest extends AppTest {

    /**
     * Sets the clock to hour:minute, then asks whether that moment lies in the window from
     * fromHour:fromMinute to toHour:toMinute.
     */
    static boolean inWindowAt(int hour, int minute, int fromHour, int fromMinute, int toHour, int toMinute) {
        setLocalTime(hour, minute);
        return AppBRL.isInTimeWindow(fromHour, fromMinute, toHour, toMinute);
    }

    @Test
    public void timeWindowIncludesItsStartAndExcludesItsEnd() {
        // Across midnight, 22:00 to 06:00.
        assertTrue(inWindowAt(22, 0, 22, 0, 6, 0));
        assertTrue(inWindowAt(23, 0, 22, 0, 6, 0));
        assertTrue(inWindowAt(5, 59, 22, 0, 6, 0));
        assertFalse(inWindowAt(6, 0, 22, 0, 6, 0));
        assertFalse(inWindowAt(12, 0, 22, 0, 6, 0));
        assertFalse(inWindowAt(21, 59, 22, 0, 6, 0));
        // Within a day, 09:30 to 17:00.
        assertTrue(inWindowAt(9, 30, 9, 30, 17, 0));
        assertFalse(inWindowAt(17, 0, 9, 30, 17, 0));
        assertFalse(inWindowAt(9, 29, 9, 30, 17, 0));
        // Equal ends are an empty window.
        assertFalse(inWindowAt(8, 0, 8, 0, 8, 0));
    }

    @Test
    public void timeWindowTextParsesFourFieldsAndRejectsBadText() {
        setLocalTime(23, 15);
        // At 23:15, "22:0:6:0" is the window from 22:00 to 06:00, which contains it.
        assertTrue(AppBRL.isInTimeWindowText("22:0:6:0"));
        // A non-numeric field or a fifth field makes the text invalid, and the answer is false.
        assertFalse(AppBRL.isInTimeWindowText("22:x:6:0"));
        assertFalse(AppBRL.isInTimeWindowText("22:0:6:0:1"));
        // Missing fields are 0: 22:00 to 00:00.
        assertTrue(AppBRL.isInTimeWindowText("22"));
    }

    @Test
    public void languagesAreThePacksWithAnAssetAndAName() {
        HashMap<String, String> expected = new HashMap<>();
        expected.put("en", "English");
        expected.put("vi", "Tiếng Việt");
        expected.put("hindi", "हिन्दी");
        // Only packs with both an asset and a display name are listed, keyed by pack key.
        assertEquals(expected, AppBRL.getLanguages(app));
    }

    @Test
    public void centerCropKeepsTheTargetShapeAtTheSourceResolution() {
        Bitmap wide = AppBRL.centerCrop(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888), 1920, 1080);
        // 500·1080/1920 = 281.25, truncated to 281; the source's 500 side is kept whole.
        assertEquals(281, wide.getWidth());
        assertEquals(500, wide.getHeight());
        Bitmap tall = AppBRL.centerCrop(Bitmap.createBitmap(500, 1000, Bitmap.Config.ARGB_8888), 1080, 1920);
        assertEquals(500, tall.getWidth());
        assertEquals(281, tall.getHeight());
        // A zero target side yields null instead of a bitmap.
        assertNull(AppBRL.centerCrop(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888), 1920, 0));
    }

    @Test
    public void settingsStartWithDefaultsSurviveAReloadAndFallBackOnBadJson() {
        AppSettings settings = app.getSettings();
        assertEquals("en", settings.languagePack);
        assertTrue(settings.vibrate && settings.enabled);
        assertFalse(settings.quietHoursEnabled || settings.randomBackground);
        assertEquals("22:0:6:0", settings.quietHours);
        assertEquals(60, settings.scheduleInterval);

        settings.languagePack = "vi";
        settings.scheduleInterval = 15;
        app.setSettings(settings);
        // Clearing the cached settings forces getSettings to load them again from preferences.
        app.settings = null;
        assertEquals("vi", app.getSettings().languagePack);
        assertEquals(15, app.getSettings().scheduleInterval);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the next load reads the broken value.
        prefs.edit().putString("AppSetting", "{not json").commit();
        app.settings = null;
        // JSON that cannot be parsed gives the defaults again.
        assertEquals("en", app.getSettings().languagePack);
        assertEquals(60, app.getSettings().scheduleInterval);
    }

    @Test
    public void backgroundSyncJobStoresTheListAndAMissingFileKeepsIt() throws Exception {
        String json = "[{\"path\":\"/backgrounds/a.jpg\",\"caption\":\"Hoan Kiem\",\"url\":\"https://example.org/a\"}]";
        putInStorage("backgrounds/files.json", json.getBytes("UTF-8"));

        runJob(BackgroundSyncJob.TAG);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String stored = prefs.getString("background_files", "");
        // The stored string is read back the way the app writes it: PreferenceCodec decoding, then
        // Gson with the list type.
        ArrayList<BackgroundFile> files = new Gson().fromJson(new PreferenceCodec().decode(app, stored), new AppBRL.BackgroundFilesType().getType());
        assertEquals(1, files.size());
        assertEquals("/backgrounds/a.jpg", files.get(0).getPath());
        assertEquals("Hoan Kiem", files.get(0).getCaption());
        assertEquals("https://example.org/a", files.get(0).getUrl());

        // Deleting the storage file makes the next load fail, and the stored list must stay
        // exactly as it was.
        assertTrue(new File(folder.getRoot(), "backgrounds/files.json").delete());
        AppBRL.loadBackgroundFiles(app);
        assertEquals(stored, prefs.getString("background_files", ""));
    }
}
