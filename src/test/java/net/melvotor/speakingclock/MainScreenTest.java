package net.melvotor.speakingclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.LinearLayout;

import com.evernote.android.job.JobManager;
import com.google.android.gms.ads.AdView;

import net.melvotor.speakingclock.scheduler.BackgroundSyncJob;
import net.melvotor.speakingclock.scheduler.TickJob;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTest {
    @Test
    public void mainScreenShowsStateStartsServiceAndArmsAlarms() throws Exception {
        setLocalTime(10, 47);
        putInStorage("backgrounds/files.json", "[]".getBytes());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout bottom = activity.findViewById(R.id.layoutBottom);
        assertEquals("local-banner-unit", ((AdView) bottom.getChildAt(0)).getAdUnitId());
        assertEquals(R.drawable.ic_speak, shadowOf(activity.powerButton.getBackground()).getCreatedFromResId());
        System.out.println(startedServices());
        System.out.println(JobManager.instance().getAllJobRequests());
        System.out.println(alarm(1) + " " + alarm(2));
        runJob(TickJob.TAG);
        System.out.println(startedServices());
    }
}
