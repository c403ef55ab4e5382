/*
 * Handles the alarms that AppBRL.scheduleAlarm sets, chosen by the integer RequestCode extra: code
 * 1 turns quiet hours on, code 2 turns them off, and code 3 is the repeating time tick. A run
 * saves the quietHoursEnabled flag through the application's settings where needed, starts
 * AppService with a notify or time-tick action, and schedules the next alarm through
 * AppBRL.scheduleAlarm. Quiet-hour bounds come from the quietHours setting as four colon-separated
 * numbers: start hour, start minute, end hour, end minute. Code 2 also restarts the tick chain,
 * which code 3 ends while quiet hours are on.
 */
package net.melvotor.speakingclock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import java.util.Calendar;

/**
 * onReceive takes and releases its wake locks itself, and AppService is started with plain
 * startService calls.
 */
public class AlarmReceiver extends android.support.v4.content.WakefulBroadcastReceiver {
    /**
     * Sends a broadcast with action actionBroadcastQuietHoursNotify and the extra "action" set to
     * actionQuietHoursNotify. setPackage limits delivery to receivers inside this app. It is sent
     * after each quiet-hours start or end.
     */
    private static void sendAlarmBroadcast(Context context) {
        Intent intent2 = new Intent();
        intent2.setAction(AppService.actionBroadcastQuietHoursNotify);

        intent2.putExtra("action", AppService.actionQuietHoursNotify);
        intent2.setPackage(context.getPackageName());

        context.sendBroadcast(intent2);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras leave 0 and a missing key gives -1. Both fail the requestCode > 0 check,
        // so nothing happens.
        int requestCode = 0;
        // Stays null when no lock is taken, either for a code outside 1–3 or when no PowerManager
        // is returned, so the finally block checks it before releasing.
        PowerManager.WakeLock wakeLock = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            requestCode = extras.getInt("RequestCode", -1);
        }
        if (requestCode > 0) {
            try {
                SpeakingClockApplication ap = (SpeakingClockApplication) context.getApplicationContext();
                AppSettings settings = ap.getSettings();
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // Codes 1 and 2 take a full wake lock with ACQUIRE_CAUSES_WAKEUP, which turns the
                // screen on. The 5000 ms timeout caps how long it is held, and the finally block
                // normally releases it sooner.
                if (requestCode == 1 || requestCode == 2) {
                    if (pm != null) {
                        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "AlarmReceiver:WakeLock");
                        wakeLock.acquire(5000);
                    }
                } else if (requestCode == 3) {
                    if (pm != null) {
                        // Note: Tạo PARTIAL_WAKE_LOCK wakelock
                        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlarmReceiver:WakeLock");
                        wakeLock.acquire(5000);
                    }
                }
                Intent intent2;
                Calendar cd;
                int currentMinute, nextMinutes, times[];
                switch (requestCode) {
                    case 1:
                    case 2:
                        String onAlarm = settings.quietHours;
                        // A null setting is read as empty, which fails parsing and falls back to
                        // the defaults.
                        if (onAlarm == null) {
                            onAlarm = "";
                        }

                        String[] split = onAlarm.split(":");
                        times = new int[4];
                        // Any parse failure, including too few parts, overwrites all four values
                        // with 22:00–06:00 and stops. For example, "23:30" fails at the third part
                        // and yields 22:00–06:00, not a 23:30 start.
                        for (int n = 0; n < 4; n++) {
                            try {
                                times[n] = Integer.parseInt(split[n]);
                            } catch (Exception ex) {
                                times[0] = 22;
                                times[1] = 0;
                                times[2] = 6;
                                times[3] = 0;
                                break;
                            }
                        }
                        // Đoạn này requestCode==1 tức là chuẩn bị bắt đầu chế độ đêm.
                        if (requestCode == 1) {
                            // The flag is saved through setSettings before AppService is started
                            // and before the broadcast is sent.
                            settings.quietHoursEnabled = true;
                            ap.setSettings(settings);
                            if (settings.enabled) {
                                intent2 = new Intent(context, AppService.class);
                                intent2.setAction(AppService.actionQuietHoursNotify);
                                intent2.setPackage(context.getPackageName());
                                context.startService(intent2);
                            }

                            // Re-arms the start alarm with code 1 at the same start time. On the
                            // AlarmManager path, a time already passed moves to the next day.
                            AppBRL.scheduleAlarm(context, times[0], times[1], 1);
                            AlarmReceiver.sendAlarmBroadcast(context);
                        } else { // requestCode==2 => quietHours=false, resume update time , trigger notification
                            if (settings.enabled) {
                                // Reads the flag before it is cleared below, so the immediate tick
                                // is sent only when quiet hours were on and a tick interval is
                                // set.
                                if (settings.quietHoursEnabled && settings.scheduleInterval > 0) {
                                    intent2 = new Intent(context, AppService.class);
                                    intent2.setAction(AppService.actionTimeTick);
                                    intent2.setPackage(context.getPackageName());
                                    context.startService(intent2);
                                }
                            }

                            settings.quietHoursEnabled = false;
                            ap.setSettings(settings);
                            if (settings.enabled) {
                                intent2 = new Intent(context, AppService.class);
                                intent2.setAction(AppService.actionQuietHoursNotify);
                                intent2.setPackage(context.getPackageName());
                                context.startService(intent2);
                            }

                            // Re-arms the end alarm with code 2 at the quiet-hours end time.
                            AppBRL.scheduleAlarm(context,times[2],times[3],2);
                            AlarmReceiver.sendAlarmBroadcast(context);

                            // quietHoursEnabled was just cleared, so this restarts the tick chain
                            // that code 3 stops during quiet hours.
                            if (settings.enabled && !settings.quietHoursEnabled && settings.scheduleInterval > 0) {
                                cd = Calendar.getInstance();
                                currentMinute = cd.get(Calendar.MINUTE);
                                // Next multiple of the interval strictly after the current minute,
                                // counted from the top of the hour. For example, with interval 15:
                                // minute 17 gives 32 − 2 = 30, 30 gives 45, and 50 gives 65 − 5 =
                                // 60.
                                nextMinutes = currentMinute + settings.scheduleInterval - (currentMinute + settings.scheduleInterval) % settings.scheduleInterval;

                                // Adding nextMinutes to minute 0, instead of setting it, lets 60 or
                                // more carry into the hour and day.
                                cd.set(Calendar.MINUTE, 0);
                                cd.add(Calendar.MINUTE, nextMinutes);

                                // Only hour and minute are passed on, and the day that the add may
                                // have advanced is dropped.
                                int hour = cd.get(Calendar.HOUR_OF_DAY);
                                int minute = cd.get(Calendar.MINUTE);
                                AppBRL.scheduleAlarm(context,hour,minute,3);
                            }
                        }
                        break;
                    case 3:
                        // Logs the three values with no separator. For example, it logs
                        // "truetrue15" when the clock is enabled, quiet hours are off and the
                        // interval is 15.
                        Log.e("AlarmReceiver", "" + settings.enabled + !settings.quietHoursEnabled + settings.scheduleInterval);
                        if (settings.enabled) {
                            // Returning during quiet hours or with a non-positive interval
                            // schedules no next tick, which ends the chain until a code 2 alarm
                            // restarts it. It also keeps the modulo below from dividing by zero,
                            // and the finally block still releases the wake lock.
                            if (settings.quietHoursEnabled) {
                                return;
                            }
                            if (settings.scheduleInterval <= 0) {
                                return;
                            }

                            // Announces the tick first, then schedules the next one at the
                            // following interval boundary, using the same computation as code 2.
                            intent2 = new Intent(context, AppService.class);
                            intent2.setAction(AppService.actionTimeTick);
                            intent2.setPackage(context.getPackageName());
                            context.startService(intent2);

                            cd = Calendar.getInstance();
                            currentMinute = cd.get(Calendar.MINUTE);
                            nextMinutes = currentMinute + settings.scheduleInterval - (currentMinute + settings.scheduleInterval) % settings.scheduleInterval;

                            cd.set(Calendar.MINUTE, 0);
                            cd.add(Calendar.MINUTE, nextMinutes);

                            int hour = cd.get(Calendar.HOUR_OF_DAY);
                            int minute = cd.get(Calendar.MINUTE);

                            AppBRL.scheduleAlarm(context,hour,minute,3);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (wakeLock != null) {
                    wakeLock.release();
                }
            }
        }
    }
}
