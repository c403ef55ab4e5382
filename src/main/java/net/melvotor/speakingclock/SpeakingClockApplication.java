/*
 * Application object that owns the single AppSettings instance shared by the settings screen and
 * the receivers. It keeps that instance in default SharedPreferences as Gson JSON under the key
 * "AppSetting". onCreate must run first because it sets prefs, which getSettings and setSettings
 * read; Android creates the Application before other components. getSettings loads lazily and
 * falls back to defaults, and callers edit the returned object in place, then hand it to
 * setSettings to persist it. onCreate also registers the job creator with the job library.
 */
package net.melvotor.speakingclock;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evernote.android.job.JobManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.Primitives;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;
import net.melvotor.speakingclock.scheduler.AlarmJobCreator;
import net.melvotor.speakingclock.scheduler.BackgroundSyncJob;

import java.io.IOException;
import java.io.StringWriter;

public class SpeakingClockApplication extends Application {
    private SharedPreferences prefs;
    public AppSettings settings;

    /**
     * Loads once and then returns the cached object, so every caller shares and mutates the same
     * instance. An empty, null or unreadable stored value leaves settings null; parse errors are
     * swallowed, and defaults are built and saved instead.
     */
    public final AppSettings getSettings() {
        if (settings == null) {
            Gson gson = new Gson();
            String json = prefs.getString("AppSetting", "");
            if (!json.isEmpty()) {
                try {
                    Object obj = gson.fromJson(json, AppSettings.class);
                    // Primitives.wrap leaves a non-primitive class unchanged, so this is a plain
                    // cast to AppSettings.
                    settings = Primitives.wrap(AppSettings.class).cast(obj);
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
                // Same four-field colon format the settings screen writes: 22:00 to 06:00.
                settings.quietHours = "22:0:6:0";
                settings.scheduleInterval = 60;
                setSettings(settings);
            }
        }
        return settings;
    }

    /**
     * Updates the cache first, then serializes it. Null becomes the JSON text null; otherwise the
     * object is written with Gson's adapter for its runtime class. Gson skips static fields by
     * default, so only instance fields are stored. apply() writes to disk asynchronously, while
     * the cached value is visible at once.
     */
    public final void setSettings(AppSettings settings) {
        this.settings = settings;

        Gson gson = new Gson();
        String json;
        if (settings == null) {
            JsonElement jsonElement = JsonNull.INSTANCE;
            StringWriter stringWriter = new StringWriter();
            try {
                JsonWriter jsonWriter = gson.newJsonWriter(stringWriter);
                // The writer's flags are set from the Gson configuration for this write and
                // restored in finally, even when writing fails.
                boolean oldLenient = jsonWriter.isLenient();
                jsonWriter.setLenient(true);
                boolean oldHtmlSafe = jsonWriter.isHtmlSafe();
                jsonWriter.setHtmlSafe(gson.htmlSafe());
                boolean oldSerializeNulls = jsonWriter.getSerializeNulls();
                jsonWriter.setSerializeNulls(gson.serializeNulls());
                try {
                    Streams.write(jsonElement, jsonWriter);
                } catch (IOException ex) {
                    throw new JsonIOException(ex);
                } finally {
                    jsonWriter.setLenient(oldLenient);
                    jsonWriter.setHtmlSafe(oldHtmlSafe);
                    jsonWriter.setSerializeNulls(oldSerializeNulls);
                }
            } catch (IOException e) {
                throw new JsonIOException(e);
            }
            json = stringWriter.toString();
        } else {
            Class<AppSettings> cls = (Class<AppSettings>) settings.getClass();
            StringWriter stringWriter = new StringWriter();
            try {
                JsonWriter jsonWriter = gson.newJsonWriter(stringWriter);
                TypeAdapter adapter = gson.getAdapter(TypeToken.get(cls));
                boolean oldLenient = jsonWriter.isLenient();
                jsonWriter.setLenient(true);
                boolean oldHtmlSafe = jsonWriter.isHtmlSafe();
                jsonWriter.setHtmlSafe(gson.htmlSafe());
                boolean oldSerializeNulls = jsonWriter.getSerializeNulls();
                jsonWriter.setSerializeNulls(gson.serializeNulls());
                try {
                    adapter.write(jsonWriter, settings);
                } catch (IOException ex) {
                    throw new JsonIOException(ex);
                } finally {
                    jsonWriter.setLenient(oldLenient);
                    jsonWriter.setHtmlSafe(oldHtmlSafe);
                    jsonWriter.setSerializeNulls(oldSerializeNulls);
                }
            } catch (IOException e2) {
                throw new JsonIOException(e2);
            }
            json = stringWriter.toString();
        }
        prefs.edit().putString("AppSetting", json).apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any getSettings or setSettings call, since both read prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // register the job creator
        JobManager jobManager = JobManager.create(this);
        jobManager.addJobCreator(new AlarmJobCreator());
        BackgroundSyncJob.prepare();
    }
}
