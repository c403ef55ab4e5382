/*
 * Speaks the current time as a chain of audio clips and keeps the service in the foreground with a
 * notification. onStartCommand acts on the intent action: speak requests and time ticks lead to
 * playAnnouncement, while the notification and boot actions choose between the running and
 * quiet-hours notifications. playAnnouncement turns the hour and minute into clip file paths for
 * the selected language pack and then plays a ding. The completion listener then walks that list,
 * replaying it until the option's repeat count is used up. The player, clip list, index and repeat
 * counter are shared between those two, so each new announcement releases the player and restarts
 * the sequence.
 */
package net.melvotor.speakingclock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.melvotor.speakingclock.models.RingOption;

public class AppService extends Service {
    /**
     * File paths of the clips spoken after the ding, in playback order; rebuilt by every
     * playAnnouncement call.
     */
    ArrayList<String> pendingClips;
    /**
     * Position in pendingClips of the clip now playing; -1 while the ding plays, so the first
     * completion moves it to 0.
     */
    int currentIndex = 0;
    /**
     * Number of the current pass through pendingClips, starting at 1; playback stops once it
     * exceeds the option's getTimes().
     */
    int repeatCount = 0;
    /**
     * Lines of the last loaded language file, kept with the pack name in label so the file is read
     * again only when the pack changes.
     */
    StringBundle langCache;
    MediaPlayer mediaPlayer;

    public static String actionSpeak = "net.melvotor.speakingclock.action.SPEAK";
    public static String actionBackground = "net.melvotor.speakingclock.action.BACKGROUND";
    public static String actionQuietHoursNotify = "net.melvotor.speakingclock.action.QUIET_HOURS_NOTIFY";
    public static String actionBroadcastQuietHoursNotify = "net.melvotor.speakingclock.action.BROADCAST_QUIET_HOURS_NOTIFY";
    public static String actionTimeTick = "net.melvotor.speakingclock.action.TIME_TICK";
    public static String actionStopService = "net.melvotor.speakingclock.action.STOP_SERVICE";

    private static int notifyId = 1000;
    /**
     * The running and quiet-hours notifications both use this id, so showing one replaces the
     * other, and the stop action cancels it.
     */
    private static int foregroundNotifyId = notifyId + 1;
    private static boolean quietHoursActive = false;
    RingOption defaultOption;
    RingOption currentOption;
    private static boolean timeTickReceiverRegistered = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds a fresh player that holds a partial wake lock while playing, uses the alarm stream,
     * and chains clips through completionListener. Every new player needs that listener, or
     * playback would stop after the ding.
     */
    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setWakeMode(getApplicationContext(),
                PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        mediaPlayer.setOnCompletionListener(completionListener);
    }

    BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( action.equals(Intent.ACTION_TIME_TICK) ) {
                AppSettings settings = getSettings();
                handleTick(settings);
            }
        }
    };

    /**
     * Stops the service once the clock is disabled. Otherwise it may announce the current minute
     * with the default option, its vibrate flag refreshed from the settings.
     */
    private void handleTick(AppSettings settings) {
        // A disabled clock ends the service instead of announcing.
        if ( ! settings.enabled ) {
            this.stopSelf();
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        Log.e("TICK", String.valueOf(minute));
        int scheduleInterval = settings.scheduleInterval;

        // do not announce during quiet hours
        if ( ! settings.quietHoursEnabled && scheduleInterval > 0 && minute % scheduleInterval == 0 && second < 10 ) {
            // defaultOption is assigned by reference, so setVibrate also changes defaultOption for
            // later announcements.
            currentOption = defaultOption;
            currentOption.setVibrate(settings.vibrate);
            playAnnouncement();
        }
    }

    TimeChangedReceiver timeChangedReceiver;
    @Override
    public void onCreate() {
        // The player must exist before any start command, since playAnnouncement and the
        // completion listener use it.
        initPlayer();
        IntentFilter timeFilter = new IntentFilter();
        timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeChangedReceiver = new TimeChangedReceiver();
        registerReceiver(timeChangedReceiver, timeFilter);

        AppSettings settings = getSettings();
        // The default option plays the clip list once and is not an alarm, so quiet hours never
        // block it in onStartCommand.
        defaultOption = new RingOption();
        defaultOption.setVibrate(settings.vibrate);
        defaultOption.setTimes(1);
        defaultOption.setIsAlarm(false);

        super.onCreate();
    }

    /**
     * Returns null only when getApplication() gives null; callers here use the result without
     * checking.
     */
    private AppSettings getSettings() {
        SpeakingClockApplication app = (SpeakingClockApplication) getApplication();
        if ( app != null ) {
            return app.getSettings();
        }

        return null;
    }

    @Override
    public void onDestroy() {
        // The tick receiver is unregistered only if the flag says it was registered, because
        // unregistering a receiver that was never registered throws.
        if ( timeTickReceiverRegistered ) {
            unregisterReceiver(timeTickReceiver);
            timeTickReceiverRegistered = false;
        }
        // Releases the player after the receivers so no callback reaches a released player.
        unregisterReceiver(timeChangedReceiver);
        if ( mediaPlayer != null ){
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY restarts can deliver a null intent, so a null intent or action does
        // nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ( action != null ) {
                Log.e("SpeakingClock", action);
                AppSettings settings = getSettings();

                if (action.equals(actionSpeak)) {
                    if ( intent.hasExtra("Option")) {
                        currentOption = intent.getExtras().getParcelable("Option");
                        // Alarm options speak only outside quiet hours, while other options always
                        // speak.
                        if ( ( currentOption.isAlarm() && ! settings.quietHoursEnabled) || ! currentOption.isAlarm() ) {
                            playAnnouncement();
                        }
                    } else {
                        currentOption = defaultOption;
                        currentOption.setVibrate(settings.vibrate);
                        playAnnouncement();
                    }
                } else if (action.equals(actionBackground)) {
                    showRunningNotification();
                } else if (action.equals(actionQuietHoursNotify)) {
                    if ( ! settings.quietHoursEnabled ) {
                        showRunningNotification();
                        quietHoursActive = false;
                    } else {
                        showQuietHoursNotification();
                        quietHoursActive = true;
                    }
                } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    // After a boot the stored quiet-hours flag may be stale, so it is recomputed
                    // from the configured window and saved before choosing which notification to
                    // show.
                    boolean inQuietHours = AppBRL.isInTimeWindowText(settings.quietHours);
                    settings.quietHoursEnabled = inQuietHours;

                    SpeakingClockApplication app = (SpeakingClockApplication) getApplication();
                    if ( app != null ) {
                        app.setSettings(settings);
                    }
                    if ( ! inQuietHours ) {
                        showRunningNotification();
                        quietHoursActive = false;
                    } else {
                        showQuietHoursNotification();
                        quietHoursActive = true;
                    }
                } else if (action.equals(actionTimeTick)) {
                    handleTick(settings);
                } else if (action.equals(actionStopService)) {
                    Log.e("SpeakingClock", "ACTION_STOP_SERVICE");
                    stopForeground(true);
                    NotificationManager mNotificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(foregroundNotifyId);
                    quietHoursActive = false;
                    stopSelf();
                } else {
                    Log.e("SpeakingClock", "Unkonwn action");
                }
            }
        }

        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        // Runs after the ding and after each clip. It advances the index, and at the end of the
        // list counts a finished pass. With three clips and getTimes() 1, finishing clip 2 makes
        // the index 3, repeatCount becomes 2 > 1, and the player is released. With getTimes() 2
        // the index resets to 0 for a second pass, and the stop comes when repeatCount reaches 3.
        // The ding is not replayed between passes.
        @Override
        public void onCompletion(MediaPlayer player) {
            currentIndex ++;
            if ( pendingClips.size() < currentIndex + 1 ) {
                repeatCount++;
                Log.e("OnCompletionListener", String.valueOf(repeatCount) + " - " + currentOption.getTimes());
                if ( repeatCount > currentOption.getTimes() ) {
                    if ( mediaPlayer != null ){
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    return;
                }

                currentIndex = 0;

            }
            try {
                // reset returns the player to its idle state so a new data source can be set.
                mediaPlayer.reset();
                String clip = pendingClips.get(currentIndex);
                File file=new File(clip);
                if ( file.exists() ) {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    FileDescriptor fd = fileInputStream.getFD();
                    mediaPlayer.setDataSource(fd);
                    fileInputStream.close();
                }

                // Preparation is asynchronous, and the clip starts only from the prepared
                // callback.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
                String msg = ex.getMessage();
                if ( msg != null ) {
                    Log.e("PLAY_ERROR", msg);
                }
                ErrorReporter.report(ex);
            }
        }
    };

    /**
     * Vibrates if the option asks, makes sure the language lines are loaded, and fills
     * pendingClips for the current time. It then replaces the player and plays the ding; the
     * completion listener plays the clips after it.
     */
    private void playAnnouncement() {
        SecureAssets secureAssets = new SecureAssets();
        AppSettings settings = getSettings();
        if (currentOption.isVibrate()) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null)
                vibrator.vibrate(1000);
        }

        if ( langCache == null || langCache.items == null || ! langCache.label.equals(settings.languagePack) ) {
            this.langCache = new StringBundle();

            ArrayList<String> lines = SecureAssets.readAssetLines(AppService.this, "lang/" + settings.languagePack + ".lang");

            this.langCache.items = lines;
            this.langCache.label = settings.languagePack;
        }

        // Starts the first pass, which the completion listener compares with getTimes().
        repeatCount = 1;
        pendingClips = new ArrayList<>();

        Calendar c = Calendar.getInstance();
        int hours = c.get(Calendar.HOUR_OF_DAY);
        int minutes = c.get(Calendar.MINUTE);
        ArrayList<String> lines = this.langCache.items;

        // entries 0-59 of a language file are numbers, entries from 60 on are its extra words
        String lang;
        switch (settings.languagePack) {
            // Vietnamese order is word 60, the hour, word 61, then the minute only when it is not
            // zero. At 14:05 this queues entries 60, 14, 61 and 5, and at 14:00 only 60, 14 and
            // 61.
            case "vi":
                lang = "vi";

                pendingClips.add(secureAssets.writeToCache(AppService.this, lang, 60, lines.get(60)));
                pendingClips.add(secureAssets.writeToCache(AppService.this, lang, hours, lines.get(hours)));
                pendingClips.add(secureAssets.writeToCache(AppService.this, lang, 61, lines.get(61)));

                if (minutes > 0){
                    pendingClips.add(secureAssets.writeToCache(AppService.this, lang, minutes, lines.get(minutes)));
                }

                break;
            // Hindi puts word 61 after the hour on the full hour; otherwise words 62 and 63
            // surround the minute. At 9:20 this queues entries 60, 9, 62, 20 and 63.
            case "hindi":
                lang = "hindi";
                pendingClips.add(secureAssets.writeToCache(AppService.this, lang, 60, lines.get(60)));
                pendingClips.add(secureAssets.writeToCache(AppService.this, lang, hours, lines.get(hours)));

                if (minutes == 0){
                    pendingClips.add(secureAssets.writeToCache(AppService.this, lang, 61, lines.get(61)));
                } else{
                    pendingClips.add(secureAssets.writeToCache(AppService.this, lang, 62, lines.get(62)));
                    pendingClips.add(secureAssets.writeToCache(AppService.this, lang, minutes, lines.get(minutes)));
                    pendingClips.add(secureAssets.writeToCache(AppService.this, lang, 63, lines.get(63)));
                }

                break;
            // English speaks word 61 in place of the minute on the full hour. At 7:00 this queues
            // entries 60, 7 and 61, and at 7:45 entries 60, 7 and 45.
            case "en":
                lang = "en";
                pendingClips.add(secureAssets.writeToCache(AppService.this, lang, 60, lines.get(60)));
                pendingClips.add(secureAssets.writeToCache(AppService.this, lang, hours, lines.get(hours)));

                if (minutes == 0){
                    pendingClips.add(secureAssets.writeToCache(AppService.this, lang, 61, lines.get(61)));
                } else{
                    pendingClips.add(secureAssets.writeToCache(AppService.this, lang, minutes, lines.get(minutes)));
                }

                break;
        }

        currentIndex = -1; // call completionListener to start process

        // Releasing the old player cuts off any announcement still playing before the new sequence
        // begins.
        if ( mediaPlayer != null ){
            mediaPlayer.release();
            mediaPlayer = null;
        }

        initPlayer();

        try {
            AssetFileDescriptor descriptor;
            // The ding is read from the app assets. The descriptor's offset and length pick out
            // that asset inside the package file.
            descriptor = getAssets().openFd("ding.mp3");
            mediaPlayer.reset();
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            String msg = ex.getMessage();
            if ( msg != null ) {
                Log.e("PLAY_ERROR", msg);
            }
            ErrorReporter.report(ex);

        }
    }

    /**
     * Shows the ongoing quiet-hours notification for the configured window and puts the service in
     * the foreground with it.
     */
    private void showQuietHoursNotification() {
        String title = getString(R.string.app_name);
        String settingQuietHours = getSettings().quietHours;
        if ( settingQuietHours == null ) {
            settingQuietHours = "";
        }
        // The setting holds four numbers joined by colons: start hour, start minute, end hour, end
        // minute.
        String[] hoursItems = settingQuietHours.split(":");

        int[] hours = new int[4];
        try {
            for ( int i = 0; i < 4; i++ ) {
                hours[i] = Integer.parseInt(hoursItems[i]);
            } // 22:00:6:00
        } catch (Exception ex) {
            hours[0] = 22;
            hours[1] = 0;
            hours[2] = 6;
            hours[3] = 0;
        }

        String quietHours = String.format("%02d:%02d - %02d:%02d", hours[0], hours[1], hours[2], hours[3]);

        String text = String.format(getString(R.string.quiet_hours_notify), quietHours);

        Intent appIntent = new Intent(getApplicationContext(), MainActivity.class);
        appIntent.setAction(Intent.ACTION_MAIN);
        appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent appPendIntent =
                PendingIntent.getActivity(getApplicationContext(), 0, appIntent, 0);

        String CHANNEL_ID = "speaking_clock_quiet_hours_notify";

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_quiet_hour)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setTicker(text);
        mBuilder.setShowWhen(false);
        mBuilder.setChannelId(CHANNEL_ID);
        mBuilder.setContentIntent(appPendIntent);

        // Channels exist only from Android O on; creating one with an existing id does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Quiet hour notify",
                    NotificationManager.IMPORTANCE_LOW);

            // With no sound on the channel, the notification posts silently.
            channel.setSound(null, null);

            mNotificationManager.createNotificationChannel(channel);
        }

        Notification n = mBuilder.build();
        // The ongoing flag keeps the notification from being swiped away.
        n.flags = n.flags | Notification.FLAG_ONGOING_EVENT;

        startForeground(foregroundNotifyId, n);
    }

    /**
     * Shows the ongoing "running" notification naming the current schedule and puts the service in
     * the foreground with it.
     */
    private void showRunningNotification() {
        AppSettings settings = getSettings();
        String[] names = AppBRL.getScheduleNames(this);
        int[] values = AppBRL.getScheduleValues(this);

        List<Integer> valuesList = new ArrayList<>();
        for ( int j = 0; j < values.length; j++ ) {
            valuesList.add(values[j]);
        }

        // The interval must be one of the schedule values. Its position in that list selects the
        // matching display name, since names and values are parallel arrays.
        int scheduleIndex = valuesList.indexOf(settings.scheduleInterval);

        String title = getString(R.string.app_is_running);
        String text = String.format(getString(R.string.notify_app_running), names[scheduleIndex]);

        Intent appIntent = new Intent(getApplicationContext(), MainActivity.class);
        appIntent.setAction(Intent.ACTION_MAIN);
        appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent appPendIntent =
                PendingIntent.getActivity(getApplicationContext(), 0, appIntent, 0);

        String CHANNEL_ID = "speaking_clock_notify";

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_talk)
                        .setContentTitle(getString(R.string.app_is_running))
                        .setContentText(text)
                        .setTicker(title);
        mBuilder.setShowWhen(false);
        mBuilder.setChannelId(CHANNEL_ID);
        mBuilder.setContentIntent(appPendIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Speaking Clock notify",
                    NotificationManager.IMPORTANCE_LOW);

            channel.setSound(null, null);

            mNotificationManager.createNotificationChannel(channel);
        }

        Notification n = mBuilder.build();
        n.flags = n.flags | Notification.FLAG_ONGOING_EVENT;

        startForeground(foregroundNotifyId, n);
    }
}
