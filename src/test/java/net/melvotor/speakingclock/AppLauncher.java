/*
 * Renders the app's first two screens to PNG files under Robolectric. It resolves the launcher
 * activity from the package manager's launch intent and brings it up. It then clicks the settings
 * button and builds the activity that the click requested. save waits for the clock, draws the
 * window's decor view into a bitmap and writes it to the given path; the target directory must
 * already exist, or FileOutputStream throws.
 */
package net.melvotor.speakingclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app on its host, Robolectric, with the stand-ins from stubs/: the manifest's launcher
 * activity, then the settings screen from its button. Writes each screen to target/*.png. Run by
 * the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launch intent rather than a constant, so a change of
        // launcher activity is followed automatically.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
        save(main, "target/main-screen.png");

        main.findViewById(R.id.btnSetting).performClick();
        // Under Robolectric, performClick only records the started intent; the next activity has
        // to be built from it by hand.
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        save(settings, "target/settings-screen.png");
    }

    private static void save(Activity activity, String path) throws Exception {
        // Lets the clock's timer tick once.
        Thread.sleep(1100);
        // Runs whatever the timer posted to the main looper during the sleep, before the screen is
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View c = activity.findViewById(R.id.digitalClock);
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getLocalClassName() + " shown: " + path);
    }
}
