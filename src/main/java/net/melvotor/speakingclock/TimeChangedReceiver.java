/*
 * Reacts to clock or time-zone change broadcasts by re-arming the app's alarms from the stored
 * settings. When the clock is enabled, quiet hours are off and the interval is positive, it starts
 * AppService with the time-tick action and schedules the next interval alarm. In every case it
 * then re-schedules the quiet-hours start and end alarms, falling back to 22:00-06:00 when the
 * stored range can't be parsed.
 */
package net.melvotor.speakingclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class TimeChangedReceiver extends BroadcastReceiver {
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            boolean timeSet = action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED);
            if (timeSet) {
                // reschedule time tick services
                SpeakingClockApplication appContext = (SpeakingClockApplication)ctx.getApplicationContext();
                AppSettings appSettings = appContext.getSettings();
                if (appSettings.enabled) {
                    if (!appSettings.quietHoursEnabled) {
                        // normal service
                        if (appSettings.scheduleInterval > 0) {
                            Intent i = new Intent(ctx, AppService.class);
                            i.setAction(AppService.actionTimeTick);
                            i.setPackage(ctx.getPackageName());

                            ctx.startService(i);
                            // reschedule alarm for the next interval
                            Calendar calendar = Calendar.getInstance();
                            int value = appSettings.scheduleInterval;
                            // Same rounding as SettingsActivity: minute 50 with interval 20 gives
                            // 70 - 70 % 20 = 60, so the alarm lands on :00 of the next hour. The
                            // positive-interval check above keeps the modulo from dividing by
                            // zero.
                            int currentValue = calendar.get(Calendar.MINUTE) + value - (calendar.get(Calendar.MINUTE) + value) % value;
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.add(Calendar.MINUTE, currentValue);
                            AppBRL.scheduleAlarm(ctx, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 3);
                        }
                    }
                }

                // update new quiet hours
                String quietHours = appSettings.quietHours;
                if (quietHours == null) quietHours = "";
                String[] quietHourValue = quietHours.split(":");
                int[] timeQuietHour = new int[4];
                try {
                    for (int i = 0; i < timeQuietHour.length; i++)
                        timeQuietHour[i] = Integer.parseInt(quietHourValue[i]);
                } catch (Exception ex) {
                    timeQuietHour[0] = 22;
                    timeQuietHour[1] = 0;
                    timeQuietHour[2] = 6;
                    timeQuietHour[3] = 0;
                }
                // These run even when the clock is disabled, since they sit outside the enabled
                // check.
                AppBRL.scheduleAlarm(ctx, timeQuietHour[0], timeQuietHour[1], 1);
                AppBRL.scheduleAlarm(ctx, timeQuietHour[2], timeQuietHour[3], 2);
            }
        }
    }
}
