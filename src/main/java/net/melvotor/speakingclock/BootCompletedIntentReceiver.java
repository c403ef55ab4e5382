/*
 * On boot, prepares the background job and starts AppService with the boot action. When the clock
 * is enabled, outside quiet hours and has an interval, it also schedules the next announcement
 * alarm. Finally it schedules the two quiet-hours alarms from the stored window.
 */
package net.melvotor.speakingclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import net.melvotor.speakingclock.scheduler.BackgroundSyncJob;

public class BootCompletedIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ( Intent.ACTION_BOOT_COMPLETED.equals(action) ) {
            BackgroundSyncJob.prepare();

            Intent i = new Intent(context, AppService.class);
            i.setAction(Intent.ACTION_BOOT_COMPLETED);
            i.setPackage(context.getPackageName());
            context.startService(i);

            AppSettings settings = ((SpeakingClockApplication)context.getApplicationContext()).getSettings();

            if ( settings.enabled && ! settings.quietHoursEnabled && settings.scheduleInterval > 0 ) {
                Calendar calendar = Calendar.getInstance();
                int currentMinutes = calendar.get(Calendar.MINUTE);
                // The next slot is at least one interval ahead, rounded down to a multiple of the
                // interval. At minute 7 with interval 15, 22 becomes 15, so the alarm lands at
                // :15.
                int nextMinutes = currentMinutes + settings.scheduleInterval;
                int interval = settings.scheduleInterval;
                // round the next slot down to a multiple of the interval
                int minutesOfHour = nextMinutes - (nextMinutes % interval);
                // The calendar is reset to the top of the hour and then moved forward by the
                // computed minutes, so a value of 60 or more rolls into the next hour. At minute
                // 50 with interval 15, 65 rounds to 60 and gives :00 of the next hour.
                calendar.set(Calendar.MINUTE, 0);
                calendar.add(Calendar.MINUTE, minutesOfHour);

                AppBRL.scheduleAlarm(context, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 3);
            }

            String settingQuietHours = settings.quietHours;
            if ( settingQuietHours == null ) {
                settingQuietHours = "";
            }
            String[] hoursItems = settingQuietHours.split(":");

            // Parses the same colon-separated window as the service, with the same 22:00 - 06:00
            // fallback when any of the four parts is missing or not a number.
            int[] hours = new int[4];
            try {
                for ( int i2 = 0; i2 < 4; i2++ ) {
                    hours[i2] = Integer.parseInt(hoursItems[i2]);
                } // 22:00:6:00
            } catch (Exception ex) {
                hours[0] = 22;
                hours[1] = 0;
                hours[2] = 6;
                hours[3] = 0;
            }

            AppBRL.scheduleAlarm(context, hours[0], hours[1], 1); // enable quiet hours
            AppBRL.scheduleAlarm(context, hours[2], hours[3], 2); // disable quiet hours
        }
    }
}
