/*
 * Shows the time of day as HH:MM:SS. It reads the system calendar once and then advances by
 * counting ticks, never re-reading the clock. Each constructor calls startClock, which runs
 * tickTask every 1000 ms on a Timer thread. That task posts updateRunnable to a Handler, so the
 * text changes on the thread that built the view.
 */
package net.melvotor.speakingclock.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class DigitalClock extends TextView {

    private Timer timer;
    private final TimerTask tickTask = new TimerTask() {
        @Override
        public void run() {
            // TimerTask runs on the Timer's own thread, so the update is handed to the Handler
            // rather than touching the view here.
            handler.post(updateRunnable);
        }
    };
    final Handler handler = new Handler();
    final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Advance the displayed time by one second, rolling over minutes and hours.
            seconds++;
            // At 23:59:59 a tick makes seconds 60, reset to 0; minutes is 59 and hours 23, so both
            // reset, showing 00:00:00.
            if (seconds >= 60) {
                seconds = 0;
                if (minutes < 59) {
                    minutes ++;
                } else if (hours < 23) {
                    minutes = 0;
                    hours++;
                } else {
                    minutes = 0;
                    hours = 0;
                }
            }
            // Each field is zero-padded to two digits, so 9, 5 and 3 display as 09:05:03.
            setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
        }
    };
    private int seconds, minutes, hours;

    public DigitalClock(Context context) {
        super(context);
        startClock();
    }

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        startClock();
    }

    public DigitalClock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        startClock();
    }

    private void startClock() {
        timer = new Timer();
        Calendar c = Calendar.getInstance();
        hours = c.get(Calendar.HOUR_OF_DAY);
        minutes = c.get(Calendar.MINUTE);
        seconds = c.get(Calendar.SECOND);
        // With zero initial delay the first update fires at once and adds a second to the value
        // just read.
        timer.scheduleAtFixedRate(tickTask, 0, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detached when its screen is destroyed: the timer thread ends with the view.
        timer.cancel();
        super.onDetachedFromWindow();
    }
}
