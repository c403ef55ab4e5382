/*
 * Runs the main screen of a speaking clock. It shows a digital clock and has buttons to speak the
 * time now, to switch speaking on or off, to switch quiet hours, and to open settings. Each toggle
 * writes its settings through the application object and then calls updateServiceAndAlarms, which
 * sends AppService a stop, background or quiet-hours command and reschedules the alarms. onResume
 * syncs the quiet button, picks a background and registers two receivers that keep the quiet
 * button in step with service broadcasts; onPause unregisters them.
 */
package net.melvotor.speakingclock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import net.melvotor.speakingclock.models.BackgroundFile;
import net.melvotor.speakingclock.scheduler.BackgroundSyncJob;
import net.melvotor.speakingclock.ui.DigitalClock;

public class MainActivity extends Activity {

  Button powerButton;
  Button quietButton;
  DigitalClock digitalClock;
  RelativeLayout layoutWrapper;
  TextView captionView;
  /**
   * These two flags pair registerReceiver in onResume with unregisterReceiver in onPause, since
   * unregistering a receiver that is not registered throws IllegalArgumentException.
   */
  boolean quietReceiverRegistered = false;
  boolean actionReceiverRegistered;
  private SpeakingClockApplication application;

  /**
   * Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0 when it
   * is not found, so the height is then 0.
   */
  private int getStatusBarHeight() {
    int result = 0;
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    application = (SpeakingClockApplication) getApplication();

    // While this activity is in front, the hardware volume keys adjust the alarm stream, not the
    // default stream.
    setVolumeControlStream(AudioManager.STREAM_ALARM);

    View statusBarBackground = findViewById(R.id.statusBarBackground);
    final int statusBarColor = getResources().getColor(R.color.colorStatusBar);
    // From KitKat on the status bar is translucent and the layout draws under it, so a coloured
    // view sized to the bar's height fills that strip.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
          WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

      int statusBarHeight = getStatusBarHeight();
      ViewGroup.LayoutParams params = statusBarBackground.getLayoutParams();
      params.height = statusBarHeight;
      statusBarBackground.setBackgroundColor(statusBarColor);
    }

    captionView = (TextView) findViewById(R.id.tvImgCaption);
    layoutWrapper = (RelativeLayout) findViewById(R.id.layoutWrapper);

    // The top padding matches the bar height, which keeps the main content below the translucent
    // status bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      View mainLayout = findViewById(R.id.layoutMain);
      mainLayout.setPadding(0, getStatusBarHeight(), 0, 0);
    }

    digitalClock = (DigitalClock) findViewById(R.id.digitalClock);
    Typeface font = Typeface.createFromAsset(getAssets(), "DSEG7ClassicMini-Bold.ttf");
    digitalClock.setTypeface(font);

    new AppBRL();
    AppBRL.showBannerAd(this);
    AppBRL.loadBackgroundFiles(getApplicationContext());

    View btnSpeak = findViewById(R.id.btnSpeak);
    btnSpeak.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // An explicit component intent asks AppService to speak the current time once.
        Intent serviceIntent = new Intent(getApplicationContext(), AppService.class);
        serviceIntent.setAction(AppService.actionSpeak);
        serviceIntent.setPackage(getPackageName());
        startService(serviceIntent);
      }
    });

    View btnSetting = findViewById(R.id.btnSetting);
    btnSetting.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        startActivity(intent);
      }
    });

    powerButton = (Button) findViewById(R.id.btnPower);
    powerButton.setOnClickListener(clickListener);

    quietButton = (Button) findViewById(R.id.btnQuiet);
    quietButton.setOnClickListener(clickListener);

    // The power icon is set from the saved state here; later changes set it in clickListener.
    AppSettings settings = application.getSettings();
    if (settings.enabled) {
      powerButton.setBackgroundResource(R.drawable.ic_speak);
    } else {
      powerButton.setBackgroundResource(R.drawable.ic_speak_mute);
    }

    // Services and alarms are brought in line with the saved settings each time the activity is
    // created.
    updateServiceAndAlarms();

    BackgroundSyncJob.prepare();
  }

  /**
   * Sends AppService one of three commands. If speaking is off it sends stop. If it is on without
   * quiet hours it sends background and may schedule the interval alarm. Otherwise it sends
   * quiet-hours notify. The two quiet-hour alarms are scheduled in every case.
   */
  private void updateServiceAndAlarms() {
    AppSettings settings = application.getSettings();

    if (!settings.enabled) {
      Intent serviceIntent = new Intent(AppService.class.getName());
      serviceIntent.setAction(AppService.actionStopService);
      serviceIntent.setPackage(getPackageName());
      startService(serviceIntent);
    } else if (!settings.quietHoursEnabled) {
      Intent serviceIntent = new Intent(AppService.class.getName());
      serviceIntent.setAction(AppService.actionBackground);
      serviceIntent.setPackage(getPackageName());
      startService(serviceIntent);

      // Rounds up to the next multiple of the interval within the hour. With interval 15 at minute
      // 7: 7+15=22, 22-(22%15)=15, so the alarm is set for hh:15. At minute 50: 65-5=60, which
      // rolls over to the next hour at :00.
      if (settings.scheduleInterval > 0) {
        int mins = settings.scheduleInterval;
        Calendar calendar = Calendar.getInstance();
        mins = calendar.get(Calendar.MINUTE) + mins;
        mins -= (mins % settings.scheduleInterval);
        // The minute is reset to 0 and the offset is then added, so Calendar carries past 60 into
        // the next hour, and past midnight into the next day.
        calendar.set(Calendar.MINUTE, 0);
        calendar.add(Calendar.MINUTE, mins);
        Log.e("AlarmReceiver", calendar.get(Calendar.HOUR_OF_DAY) + " - " + mins);
        AppBRL.scheduleAlarm(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 3);
      }
    } else {
      Intent serviceIntent = new Intent(AppService.class.getName());
      serviceIntent.setAction(AppService.actionQuietHoursNotify);
      serviceIntent.setPackage(getPackageName());
      startService(serviceIntent);
    }

    // quietHours is read as four colon-separated numbers: start hour, start minute, end hour and
    // end minute.
    String customTime = settings.quietHours;
    if (customTime == null) {
      customTime = "";
    }
    String[] times = customTime.split(":");
    // The default is 22:00 to 06:00. A null or empty string splits to [""], so parseInt fails and
    // the default is used.
    int[] hours = new int[]{22, 0, 6, 0};
    for (int i = 0; i < 4; i++) {
      try {
        hours[i] = Integer.parseInt(times[i]);
      } catch (Exception e) {
        hours = new int[]{22, 0, 6, 0};
        break;
      }
    }
    // Codes 1 and 2 set the start and end of quiet hours; code 3 above is the interval alarm.
    AppBRL.scheduleAlarm(this, hours[0], hours[1], 1);
    AppBRL.scheduleAlarm(this, hours[2], hours[3], 2);
  }

  @Override
  public void onPause() {
    if (actionReceiverRegistered) {
      unregisterReceiver(actionReceiver);
      actionReceiverRegistered = false;
    }
    if (quietReceiverRegistered) {
      unregisterReceiver(quietReceiver);
      quietReceiverRegistered = false;
    }
    super.onPause();
  }

  /**
   * Listens for the service's quiet-hours broadcast. When its "action" extra is quiet-hours
   * notify, it redraws the quiet button from the saved settings rather than from the intent.
   */
  private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getStringExtra("action");
      if (action.equals(AppService.actionQuietHoursNotify)) {
        AppSettings settings = application.getSettings();
        if (!settings.quietHoursEnabled) {
          quietButton.setBackgroundResource(R.drawable.ic_quiet_hours_off);
          // The tag holds the shown quiet-hours state as a Boolean.
          quietButton.setTag(false);
        } else {
          quietButton.setBackgroundResource(R.drawable.ic_quiet_hours_on);
          quietButton.setTag(true);
        }
      }
    }
  };

  @Override
  protected void onResume() {
    // This refreshes the quiet button on every resume, since settings may have changed in
    // SettingsActivity or while the receivers were unregistered.
    AppSettings settings = application.getSettings();
    if (settings.quietHoursEnabled) {
      quietButton.setBackgroundResource(R.drawable.ic_quiet_hours_on);
      quietButton.setTag(true);
    } else {
      quietButton.setBackgroundResource(R.drawable.ic_quiet_hours_off);
      quietButton.setTag(false);
    }

    new AppBRL();
    if (application.getSettings().randomBackground) {
      Context context = getApplicationContext();
      String stored = PreferenceManager.getDefaultSharedPreferences(context)
          .getString("background_files", "");
      ArrayList<BackgroundFile> files;
      // The stored list is encoded text. PreferenceCodec turns it back into JSON and Gson parses
      // that into BackgroundFile objects. An empty preference gives an empty list.
      if (!stored.isEmpty()) {
        String json = new PreferenceCodec().decode(context, stored);
        files = new Gson().fromJson(json, new AppBRL.BackgroundFilesType().getType());
      } else {
        files = new ArrayList<>();
      }
      // Pick a random stored background and load it from Firebase Storage
      if (files != null && files.size() > 0) {
        // nextInt(size) gives an index from 0 to size-1. The path is resolved from the storage
        // root, and BackgroundTarget gets the file so it can apply the image for that entry.
        BackgroundFile file = files.get(new Random().nextInt(files.size()));
        StorageReference reference = FirebaseStorage.getInstance().getReference().child(file.getPath());
        Glide.with(this)
            .using(new StorageImageLoader())
            .load(reference)
            .asBitmap()
            .into(new AppBRL.BackgroundTarget(this, file));
      }
    } else {
      // With random backgrounds off, the bundled background is used and the caption is hidden.
      layoutWrapper.setBackgroundResource(R.drawable.main_bg);
      captionView.setVisibility(View.GONE);
    }

    if (!actionReceiverRegistered) {
      registerReceiver(actionReceiver, new IntentFilter(AppService.actionBroadcastQuietHoursNotify));
      actionReceiverRegistered = true;
    }
    if (!quietReceiverRegistered) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(AppService.actionQuietHoursNotify);
      registerReceiver(quietReceiver, intentFilter);
      quietReceiverRegistered = true;
    }
    super.onResume();
  }

  /**
   * One listener serves both toggle buttons. Any other view id returns early, so nothing is saved
   * and no alarms change.
   */
  private View.OnClickListener clickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      AppSettings settings;
      switch (v.getId()) {
        case R.id.btnPower:
          settings = application.getSettings();
          settings.enabled = !settings.enabled;
          if (settings.enabled) {
            powerButton.setBackgroundResource(R.drawable.ic_speak);
          } else {
            powerButton.setBackgroundResource(R.drawable.ic_speak_mute);
          }
          break;
        case R.id.btnQuiet:
          settings = application.getSettings();
          if (settings.quietHoursEnabled) {
            // The icon is chosen from the value before it flips, so it shows the new state.
            quietButton.setBackgroundResource(R.drawable.ic_quiet_hours_off);
          } else {
            quietButton.setBackgroundResource(R.drawable.ic_quiet_hours_on);
          }
          settings.quietHoursEnabled = !settings.quietHoursEnabled;
          break;
        default:
          return;
      }
      // The changed settings are saved first, because updateServiceAndAlarms reads them back from
      // the application.
      application.setSettings(settings);
      updateServiceAndAlarms();
    }
  };

  /**
   * Redraws the quiet button from the broadcast's "quiet_hours" extra. A missing extra counts as
   * false, which shows the off icon.
   */
  BroadcastReceiver quietReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean inQuietHours = intent.getBooleanExtra("quiet_hours", false);
      if (!inQuietHours) {
        quietButton.setBackgroundResource(R.drawable.ic_quiet_hours_off);
        quietButton.setTag(false);
      } else {
        quietButton.setBackgroundResource(R.drawable.ic_quiet_hours_on);
        quietButton.setTag(true);
      }
    }
  };
}
