package net.melvotor.speakingclock;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.a.b.i;
import com.google.a.b.j;
import com.google.a.c.a;
import com.google.a.k;
import com.google.a.r;
import net.melvotor.speakingclock.scheduler.AlarmJobCreator;
import net.melvotor.speakingclock.scheduler.BackgroundSyncJob;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Type;

/**
 * Owns the single AppSettings instance for the process and its JSON copy in the default shared
 * preferences under "AppSetting".
 */
public class SpeakingClockApplication extends Application {
    private SharedPreferences prefs;
    public AppSettings settings;

    /**
     * Loads lazily, once. prefs is only set in onCreate, so this must not run before it.
     */
    public final AppSettings getSettings() {
        if (settings == null) {
            com.google.a.e gson = new com.google.a.e();
            String json = prefs.getString("AppSetting", "");
            if (!json.isEmpty()) {
                // Any parse or cast failure is ignored and leads to the defaults below.
                try {
                    Object obj = gson.a(json, AppSettings.class);
                    settings = (AppSettings) i.a(AppSettings.class).cast(obj);
                } catch (Exception e) {
                }
            }

            if (settings == null) {
                // apply default settings
                settings = new AppSettings();
                settings.languagePack = AppSettings.defaultLanguage;
                settings.quietHoursEnabled = false;
                settings.randomBackground = false;
                settings.vibrate = true;
                settings.enabled = true;
                // Quiet hours from 22:00 to 06:00, in the unpadded h:m:h:m format.
                settings.quietHours = "22:0:6:0";
                settings.scheduleInterval = 60;
                setSettings(settings);
            }
        }
        return settings;
    }

    /**
     * The cached object is replaced first, so getSettings returns it even if serialization throws.
     */
    public final void setSettings(AppSettings settings) {
        this.settings = settings;

        com.google.a.e gson = new com.google.a.e();
        String json;
        if (settings == null) {
            k jsonElement = k.a;
            StringWriter stringWriter = new StringWriter();
            try {
                com.google.a.d.c jsonWriter = gson.a((Writer) stringWriter);
                // The writer's three flags are overridden for this write and restored in finally,
                // even when writing fails. An IOException leaves as an unchecked exception.
                boolean encodeHTMLChars = jsonWriter.e;
                jsonWriter.e = true;
                boolean lenient = jsonWriter.f;
                jsonWriter.f = gson.b_3;
                boolean serializeNulls = jsonWriter.g;
                jsonWriter.g = gson.a_4;
                try {
                    j.a(jsonElement, jsonWriter);
                } catch (IOException ex) {
                    throw new com.google.a.j(ex);
                } finally {
                    jsonWriter.e = encodeHTMLChars;
                    jsonWriter.f = lenient;
                    jsonWriter.g = serializeNulls;
                }
            } catch (IOException e) {
                throw new com.google.a.j(e);
            }
            json = stringWriter.toString();
        } else {
            Class<AppSettings> cls = (Class<AppSettings>) settings.getClass();
            StringWriter stringWriter = new StringWriter();
            try {
                com.google.a.d.c jsonWriter = gson.a((Writer) stringWriter);
                r adapter = gson.a(a.a((Type) cls));
                boolean encodeHTMLChars = jsonWriter.e;
                jsonWriter.e = true;
                boolean lenient = jsonWriter.f;
                jsonWriter.f = gson.b_3;
                boolean serializeNulls = jsonWriter.g;
                jsonWriter.g = gson.a_4;
                try {
                    adapter.a(jsonWriter, settings);
                } catch (IOException ex) {
                    throw new com.google.a.j(ex);
                } finally {
                    jsonWriter.e = encodeHTMLChars;
                    jsonWriter.f = lenient;
                    jsonWriter.g = serializeNulls;
                }
            } catch (IOException e2) {
                throw new com.google.a.j(e2);
            }
            json = stringWriter.toString();
        }
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        prefs.edit().putString("AppSetting", json).apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, because getSettings depends on it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // register the job creator
        com.evernote.android.job.i jobManager = com.evernote.android.job.i.a(this);
        // Registered in Application.onCreate, which runs before any activity, service or receiver
        // of the app.
        jobManager.b.a.add(new AlarmJobCreator());
        BackgroundSyncJob.prepare();
    }
}
