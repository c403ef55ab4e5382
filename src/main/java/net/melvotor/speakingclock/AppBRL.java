/*
 * Static helpers used across the app: loading a config string from a native library, showing a
 * banner ad, scheduling alarms by request code, testing whether now falls inside a quiet-hours
 * window, reading schedule and language lists from resources, and fetching the background list
 * from Firebase Storage into shared preferences. The config is cached in static fields by the
 * first successful constructor call, and showBannerAd needs it loaded first. BackgroundTarget
 * takes a bitmap loaded by Glide, fits it to the screen with centerCrop and shows it with a
 * caption. CaptionClickListener handles a click on that caption by opening the image's URL.
 */
package net.melvotor.speakingclock;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import net.melvotor.speakingclock.models.BackgroundFile;
import net.melvotor.speakingclock.scheduler.AlarmJob;
import net.melvotor.speakingclock.scheduler.TickJob;

import org.json.JSONException;
import org.json.JSONObject;

public class AppBRL {

    static SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' h:mm a");

    /**
     * Parsed from the string that the native getAppConfig returns. It is shared by all instances
     * and filled by the first constructor call that succeeds.
     */
    public static JSONObject config;
    /**
     * Holds config's "OKEY" value split on commas. Each element names another key of config, and
     * showBannerAd uses the first.
     */
    public static String [] okeys;
    public static String alarmToken = "AlarmToken";
    
    static {
        // Runs when the class is initialized so that the native getAppConfig can be bound. If the
        // library fails to load, class initialization fails.
        System.loadLibrary("native-lib");
    }

    /**
     * Loads the config only while config or okeys is still null. If the JSON fails to parse,
     * config stays null. If "OKEY" is missing, config is set but okeys stays null, so a later
     * construction tries again.
     */
    public AppBRL() {
        if (config == null || okeys == null) {
            String stringFromJNI = getAppConfig();
            try {
                config = new JSONObject(stringFromJNI);
                okeys = config.getString("OKEY").split(",");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds a smart banner to the activity's layoutBottom and loads an ad for the unit id stored
     * under the first key in okeys. Only JSONException is caught, so calling this before a
     * constructor has filled config and okeys throws a NullPointerException.
     */
    public static void showBannerAd(Activity activity) {
        try {
            String unitId = config.getString(okeys[0]);
            LinearLayout layout = activity.findViewById(R.id.layoutBottom);
            AdView adView = new AdView(activity);
            layout.addView(adView);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            adView.setAdUnitId(unitId);
            adView.loadAd(new AdRequest.Builder().build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * hour is 0–23. requestCode is also the PendingIntent request code, so each code has at most
     * one pending alarm. Code 3 always goes to TickJob, and codes 1 and 2 go to AlarmJob below API
     * 23.
     */
    public static void scheduleAlarm(Context context, int hour, int minute, int requestCode) {
        if (requestCode == 3) {
            TickJob.scheduleTick(new int[]{hour, minute});
            return;
        }
        if ((requestCode == 1 || requestCode == 2) && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            AlarmJob.scheduleAlarm(new int[]{hour, minute}, requestCode);
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
        intent.putExtra("RequestCode", requestCode);
        PendingIntent broadcast = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, intent, 0);
        // PendingIntents match by request code and by intent equality, which ignores extras. This
        // cancels any alarm already set for the same code.
        am.cancel(broadcast);
        intent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
        intent.putExtra("RequestCode", requestCode);
        // FLAG_UPDATE_CURRENT reuses the matching PendingIntent and replaces its extras with this
        // intent's.
        broadcast = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar instance = Calendar.getInstance();
        Calendar instance2 = Calendar.getInstance();
        // Today at hour:minute:00, or the next day if that time has already passed.
        instance.set(Calendar.HOUR_OF_DAY, hour);
        instance.set(Calendar.MINUTE, minute);
        instance.set(Calendar.SECOND, 0);
        long timeInMillis = instance.getTimeInMillis();
        // Milliseconds are not cleared, so the target keeps the current millisecond. For example,
        // at 10:15:30 a 10:20 alarm is set for today, while 10:15 has passed and moves to
        // tomorrow.
        if (timeInMillis < instance2.getTimeInMillis()) {
            instance.add(Calendar.DATE, 1);
            timeInMillis = instance.getTimeInMillis();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Fires at the exact time even when the device is idle.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, broadcast);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The same PendingIntent also serves as the show intent of this alarm clock.
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(timeInMillis, broadcast), broadcast);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, broadcast);
        } else {
            // Code 3 returns earlier, and so do codes 1 and 2 below API 23, so only other codes
            // reach the pre-API-23 branches.
            am.set(AlarmManager.RTC_WAKEUP, timeInMillis, broadcast);
        }
    }

    /**
     * Tells whether now lies in [from, to), to the minute. Equal ends mean an empty window and
     * return false. All three times are built on one fixed date (2 February of this year), so only
     * the time of day is compared.
     */
    public static boolean isInTimeWindow(int hourFrom, int minuteFrom, int hourTo, int minuteTo) {
        boolean inWindow = true;
        if (hourFrom == hourTo && minuteFrom == minuteTo) {
            return false;
        }
        Calendar instance = Calendar.getInstance();
        int nowHour = instance.get(Calendar.HOUR_OF_DAY);
        int nowMinute = instance.get(Calendar.MINUTE);
        int year = instance.get(Calendar.YEAR);
        long toMillis = new GregorianCalendar(year, Calendar.FEBRUARY, 2, hourTo, minuteTo).getTimeInMillis();
        long fromMillis = new GregorianCalendar(year, Calendar.FEBRUARY, 2, hourFrom, minuteFrom).getTimeInMillis();
        long nowMillis = new GregorianCalendar(year, Calendar.FEBRUARY, 2, nowHour, nowMinute).getTimeInMillis();
        // The window crosses midnight: move its start back or its end forward by one day
        if (hourTo < hourFrom || (hourTo == hourFrom && minuteTo < minuteFrom)) {
            // For a 22:00–06:00 window: at 05:00 or 12:00 the start moves to the previous day, so
            // 05:00 is in and 12:00 is out. At 22:00 or 23:00 the end moves to the next day, so
            // both are in.
            if (hourFrom >= nowHour && (nowHour != hourFrom || minuteFrom > nowMinute)) {
                fromMillis -= DateUtils.DAY_IN_MILLIS;
            } else {
                toMillis += DateUtils.DAY_IN_MILLIS;
            }
        }
        // The end is exclusive. In a 22:00–06:00 window, 06:00 is outside while 05:59 is inside.
        if (nowMillis < fromMillis || nowMillis >= toMillis) {
            inWindow = false;
        }
        return inWindow;
    }

    /**
     * Parses "h:m:h:m" into start and end and tests now against that window. Missing parts stay 0,
     * so "22:00" tests 22:00–00:00. More than four parts, a non-number or a null string throws
     * inside the try and gives false.
     */
    public static boolean isInTimeWindowText(String time) {
        boolean result = false;
        try {
            String[] times = time.split(":");
            int[] iTimes = new int[4];
            for (int i = 0; i < times.length; i++) {
                iTimes[i] = Integer.parseInt(times[i]);
            }
            return isInTimeWindow(iTimes[0], iTimes[1], iTimes[2], iTimes[3]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static String[] getScheduleNames(Context context) {
        return  context.getResources().getStringArray(R.array.voice_shedule_array);
    }
    
    /**
     * Parses each entry of the schedule value array as an int, in resource order. A non-numeric
     * entry throws NumberFormatException, which is not caught.
     */
    public static int[] getScheduleValues(Context context) {
        String[] values = context.getResources().getStringArray(R.array.voice_shedule_array_value);
        int[] iValues = new int[values.length];
        for (int i=0;i<values.length;i++) iValues[i]=Integer.parseInt(values[i]);
        return iValues;
    }
    
    /**
     * Maps language code to display name. Each file name under the "lang" assets folder is cut at
     * its first dot, so "en.json" gives "en", and is kept only when the pattern map has a
     * non-empty name for it. An IOException from the listing returns an empty map.
     */
    public static HashMap<String, String> getLanguages(Context context) {
        HashMap<String, String> languages = new HashMap<>();
        String[] langConfig;
        try {
            langConfig = context.getAssets().list("lang");
           
            HashMap<String, String> map = getLangPackPatterns(context);
            if (langConfig.length>0) {
                for (String lang : langConfig) {
                    String[] split = lang.split("\\.");
                    String langName = map.get(split[0]);
                    if (langName != null && !langName.isEmpty()) {
                        languages.put(split[0],langName);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return languages;
    }

    /**
     * Starts an asynchronous download into a new temp file and returns at once, and the listeners
     * run when the download ends. If the temp file cannot be created, nothing is downloaded.
     */
    public static void loadBackgroundFiles(final Context context){
        StorageReference reference = FirebaseStorage.getInstance().getReference().child("/backgrounds/files.json");
        File tempFile = null;

        try {
            tempFile = File.createTempFile("background_files", "json");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (tempFile != null) {
            final File localFile = tempFile;
            Uri fileUri = Uri.fromFile(tempFile);
            final FileDownloadTask fileDownloadTask = reference.getFile(fileUri);

            fileDownloadTask.addOnSuccessListener(new OnSuccessListener() {
                @Override
                public final void onSuccess(Object result) {
                    StringBuilder sb = new StringBuilder();
                    String data;
                    try {
                        BufferedReader bufferedReader =
                                new BufferedReader(new FileReader(localFile));
                        // Every line, the last one included, gets a trailing newline. A read error
                        // stops reading and keeps what was read so far.
                        while ((data = bufferedReader.readLine()) != null) {
                            sb.append(data);
                            sb.append('\n');
                        }
                        bufferedReader.close();
                    } catch (IOException ignored) {
                    }
                    data = sb.toString();
                    // An empty download leaves the previously stored value untouched.
                    if (!data.isEmpty()) {
                        SecureAssets sa = new SecureAssets();
                        // Stored encoded under "background_files" in the default shared
                        // preferences.
                        String backgrounds_fileString = sa.encryptToString(context, data.getBytes());
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        preferences.edit().putString("background_files", backgrounds_fileString).apply();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public final void onFailure(Exception exception) {
                    // Download failures are ignored
                }
            });
        }
    }

    /**
     * Each entry is "key|name", split at the first bar only, so the name may itself contain bars.
     * An entry without a bar throws ArrayIndexOutOfBoundsException, and a repeated key keeps the
     * last name.
     */
    private static HashMap<String, String> getLangPackPatterns(Context context) {
        String[] langConfig = context.getResources().getStringArray(R.array.lang_pack_array_pattern);
        HashMap<String, String> stringHashMap = new HashMap<>();
        for (String next : langConfig) {
            String[] split = next.split("\\|", 2);
            stringHashMap.put(split[0], split[1]);
        }
        return stringHashMap;
    }
    
    /**
     * Returns the config JSON text from the native library. As an instance method, it is reached
     * through the constructor.
     */
    private native String getAppConfig();

    /**
     * Returns a bitmap with the destination's width-to-height ratio, cut from the center of src at
     * src's own scale rather than at screen size; parameters are height, then width. For a
     * 2000x1000 source and a 1080x1920 screen, the ratio is 0.5625 and the target is 562.5x1000.
     * The scale is max(0.28125, 1) = 1, and src is drawn at left −718.75, so the 562x1000 output
     * shows the middle strip.
     */
    static Bitmap centerCrop(Bitmap src, int dstHeight, int dstWidth) {
        float dstRatio = dstWidth * 1.0f / dstHeight;
        float width = src.getWidth();
        float height = src.getHeight();
        float targetWidth;
        float targetHeight;
        if (width > height) {
            targetWidth = height * dstRatio;
            targetHeight = height;
        } else {
            targetWidth = width;
            targetHeight = width / dstRatio;
        }
        // A zero-sized source gives a zero target, and the method returns null rather than an
        // empty bitmap.
        if (targetHeight == 0.0f || targetWidth == 0.0f) {
            return null;
        }
        // Scales tiny targets up by tens until both sides are at least 1, so 0.5x3 becomes 5x30,
        // and the scale below then enlarges src to match.
        while (targetHeight < 1.0f || targetWidth < 1.0f) {
            targetHeight *= 10.0f;
            targetWidth *= 10.0f;
        }
        float widthScale = targetWidth / width;
        // The larger scale makes src cover the whole target. The negative left or top offset
        // centers it, and the output's bounds cut off the overflow.
        float max = Math.max(widthScale, targetHeight / height);
        width *= max;
        height *= max;
        float left = (targetWidth - width) / 2.0f;
        float top = (targetHeight - height) / 2.0f;
        RectF targetRectF = new RectF(left, top, width + left, height + top);
        Bitmap output = Bitmap.createBitmap((int) targetWidth, (int) targetHeight, src.getConfig());

        new Canvas(output).drawBitmap(src, null, targetRectF, null);
        return output;
    }

    /**
     * Captures ArrayList<BackgroundFile> as a runtime type so that Gson can deserialize a JSON
     * array into that list.
     */
    static final class BackgroundFilesType extends TypeToken<ArrayList<BackgroundFile>> {
    }

    /**
     * Glide target for one background image of MainActivity. file supplies the caption and the
     * link shown with it.
     */
    static final class BackgroundTarget extends SimpleTarget<Bitmap> {
        final BackgroundFile file;
        final MainActivity activity;

        BackgroundTarget(MainActivity activity, BackgroundFile file) {
            this.activity = activity;
            this.file = file;
        }

        /**
         * Crops the bitmap to the display's aspect ratio and sets it as the background of
         * layoutWrapper. It then shows "#" plus the caption, linked to the file's URL. A null crop
         * returns before the caption is touched, and any exception is only printed.
         */
        @Override
        public final void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
            DisplayMetrics localDisplayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
            int dstHeight = localDisplayMetrics.heightPixels;
            int dstWidth = localDisplayMetrics.widthPixels;
            try {
                bitmap = centerCrop(bitmap, dstHeight, dstWidth);
                if (bitmap == null) {
                    return;
                }

                BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
                activity.layoutWrapper.setBackgroundDrawable(drawable);

                activity.captionView.setVisibility(View.VISIBLE);
                activity.captionView.setText("#" + file.getCaption());
                activity.captionView.setOnClickListener(new CaptionClickListener(file, activity));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the file's URL with ACTION_VIEW. startActivity throws ActivityNotFoundException when
     * no app can handle it.
     */
    static final class CaptionClickListener implements View.OnClickListener {
        final BackgroundFile file;
        final MainActivity activity;

        CaptionClickListener(BackgroundFile file, MainActivity activity) {
            this.file = file;
            this.activity = activity;
        }

        @Override
        public final void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(file.getUrl()));
            activity.startActivity(intent);
        }
    }
}
