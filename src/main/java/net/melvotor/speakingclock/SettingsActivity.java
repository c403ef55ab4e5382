/*
 * Screen that shows and edits the speaking clock's options through the shared AppSettings object
 * owned by SpeakingClockApplication. onCreate binds the rows and switches, fills their summaries
 * from the stored values, and points the hardware volume keys at the alarm stream. Row taps open
 * dialogs, and switch flips go through one listener. Each change is written back with
 * saveSettings, and schedule or quiet-hour changes also start or stop AppService and re-arm alarms
 * through AppBRL. A content observer registered in onResume and removed in onPause keeps the
 * volume percentage current.
 */
package net.melvotor.speakingclock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends AppCompatActivity
{
  /**
   * Application instance, cast in onCreate before any listener is attached; every read and write
   * of settings goes through it.
   */
  SpeakingClockApplication app;
  /**
   * Summary text views under each row, filled in onCreate and then updated by the dialogs and the
   * volume observer.
   */
  TextView languagePackSummary;
  TextView voiceScheduleSummary;
  TextView volumeSummary;
  TextView quietHoursSummary;
  /**
   * Kept as a field because the quiet-hours dialog sets its checked state after saving a new
   * range.
   */
  Switch quietHoursSwitch;
  private Switch vibrateSwitch;
  private Switch randomBackgroundSwitch;
  private VolumeObserver volumeObserver;
  /**
   * Pairs each registration in onResume with one unregistration in onPause, so the observer is
   * never registered twice.
   */
  boolean observerRegistered = false;

  /**
   * Shared by the three switches. It branches on the view id, edits the cached settings object in
   * place, then saves it once after the switch statement; a break in any branch still reaches
   * saveSettings.
   */
  private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener()
  {
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
      int swid = buttonView.getId();
      AppSettings settings = app.getSettings();
      switch (swid) {
        case R.id.swQuiteHours:
          settings.quietHoursEnabled = isChecked;
          // getSettings returns the cached instance once loaded, so settings2 is the same object
          // as settings and already carries the new quietHoursEnabled value.
          AppSettings settings2 = app.getSettings();
          // Service handling runs before saveSettings below: a disabled clock stops AppService,
          // quiet hours on starts it with the quiet-hours action, otherwise it starts in
          // background mode and the next interval alarm is armed.
          if (!settings2.enabled) {
            // The String constructor sets the action to the class name, and setPackage limits
            // matching to this app; the stop intent keeps that class-name action.
            Intent intent1 = new Intent(AppService.class.getName());
            intent1.setPackage(getPackageName());
            stopService(intent1);
            break;
          }
          if (settings2.quietHoursEnabled) {
            Intent intent2 = new Intent(AppService.class.getName());
            // setAction replaces the class-name action set by the constructor.
            intent2.setAction(AppService.actionQuietHoursNotify);
            intent2.setPackage(getPackageName());
            startService(intent2);
            break;
          }
          Intent intent3 = new Intent(AppService.class.getName());
          intent3.setAction(AppService.actionBackground);
          intent3.setPackage(getPackageName());
          startService(intent3);
          // A zero interval skips alarm scheduling, which also keeps the modulo below from
          // dividing by zero.
          if (settings2.scheduleInterval > 0)
          {
            int scheduleInterval = settings2.scheduleInterval;
            Calendar calendar = Calendar.getInstance();
            // Rounds up to the next multiple of the interval strictly after the current minute:
            // minute 47 with interval 15 gives 62, minus 62 % 15 = 2, so 60; minute 10 gives 25 -
            // 10 = 15.
            int minutes = calendar.get(Calendar.MINUTE) + scheduleInterval;
            int nextMinutes = minutes - minutes % scheduleInterval;
            // Zeroing the minute and then adding the offset lets Calendar roll into the next hour
            // or day, so an offset of 60 becomes :00 of the following hour.
            calendar.set(Calendar.MINUTE, 0);
            calendar.add(Calendar.MINUTE, nextMinutes);
            Log.e("AlarmReceiver", calendar.get(Calendar.HOUR_OF_DAY) + " - " + nextMinutes);
            // Only the hour and minute are passed, with 3 as the last argument, as
            // TimeChangedReceiver does after the same calculation.
            AppBRL.scheduleAlarm(SettingsActivity.this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 3);
          }
          break;
        case R.id.swRandomBackground:
          settings.randomBackground = isChecked;
          break;
        case R.id.swVibrate:
          settings.vibrate = isChecked;
          break;
      }

      saveSettings(settings);
    }
  };

  /**
   * One click listener for the four rows, chosen by view id; each case returns after showing its
   * dialog or the volume panel.
   */
  private View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public final void onClick(View view)
    {
      switch (view.getId())
      {
        default:
          break;
        case R.id.layoutLanguagePack:
          // Both lists are filled in the same loop, so position i holds a display name and its
          // key; HashMap iteration order decides the list order.
          HashMap<String, String> languages = AppBRL.getLanguages(SettingsActivity.this);
          final ArrayList<String> languagesNames = new ArrayList<>();
          final ArrayList<String> languageNameValues = new ArrayList<>();
          for (Map.Entry<String, String> langEntry : languages.entrySet()) {
            languagesNames.add(langEntry.getValue());
            languageNameValues.add(langEntry.getKey());
          }
          AppSettings settings = app.getSettings();
          // -1 when the stored pack is not among the available ones, which shows the list with
          // nothing checked.
          int indexItem = languageNameValues.indexOf(settings.languagePack);

          // build a dialog
          AlertDialog.Builder mDialog = new AlertDialog.Builder(SettingsActivity.this);
          // The items get a null listener, so tapping only moves the check; the choice is read
          // from the list view when OK is pressed.
          mDialog.setTitle(R.string.chose_languagepack_dialog_title)
          .setSingleChoiceItems(languagesNames.toArray(new CharSequence[languagesNames.size()]), indexItem, null)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int which) {
              AlertDialog dialog = (AlertDialog)dialogInterface;
              dialogInterface.dismiss();
              ListView lv = dialog.getListView();
              // The checked position indexes both lists because they were filled together.
              int selectedPosition = lv.getCheckedItemPosition();
              String selectedLanguagePackName = languageNameValues.get(selectedPosition);
              AppSettings settings = app.getSettings();
              settings.languagePack = selectedLanguagePackName;
              saveSettings(settings);
              languagePackSummary.setText(languagesNames.get(selectedPosition));
            }
          })
          .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
          {
            public final void onClick(DialogInterface dialogInterface, int which)
            {
              dialogInterface.dismiss();
            }
          })
          .show();
          return;
        case R.id.layoutVoiceVolume:
          // Shows the system volume UI for the alarm stream, leaving the volume as it is. The
          // percentage summary is refreshed by the volume observer, not here.
          AudioManager audioManager = (AudioManager)SettingsActivity.this.getSystemService(AUDIO_SERVICE);
          audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_SAME,
                  AudioManager.FLAG_SHOW_UI);
          return;
        case R.id.layoutQuietHours:
          // Stored as four colon-separated numbers: start hour, start minute, end hour, end
          // minute, e.g. "22:0:6:0".
          String quietHours = app.getSettings().quietHours;
          if (quietHours == null) quietHours = "";
          String[] quietHourValue = quietHours.split(":");
          final int[] timeQuietHour = new int[4];
          // A missing part throws ArrayIndexOutOfBoundsException and a non-number throws
          // NumberFormatException. Both are caught, and all four values reset to 22:00-06:00, even
          // those parsed before the failure. An empty string splits into one empty part, so it
          // also falls back.
          try
          {
            for (int i = 0; i < timeQuietHour.length; i++)
              timeQuietHour[i] = Integer.parseInt(quietHourValue[i]);
          }
          catch (Exception e) {
            Log.e("MainActivity", "QuietHoursValue parse error");
            timeQuietHour[0] = 22;
            timeQuietHour[1] = 0;
            timeQuietHour[2] = 6;
            timeQuietHour[3] = 0;
          }

          AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
          View pickerView = getLayoutInflater().inflate(R.layout.timerange_picker, null);
          // Each picker is bounded to 0-23 hours or 0-59 minutes and preloaded with the parsed
          // range.
          final NumberPicker startHourPicker = (NumberPicker)pickerView.findViewById(R.id.pStartHour);
          startHourPicker.setMinValue(0);
          startHourPicker.setMaxValue(23);
          startHourPicker.setValue(timeQuietHour[0]);
          final NumberPicker startMinutePicker = (NumberPicker)pickerView.findViewById(R.id.pStartMinute);
          startMinutePicker.setMinValue(0);
          startMinutePicker.setMaxValue(59);
          startMinutePicker.setValue(timeQuietHour[1]);
          final NumberPicker endHourPicker = (NumberPicker)pickerView.findViewById(R.id.pEndHour);
          endHourPicker.setMinValue(0);
          endHourPicker.setMaxValue(23);
          endHourPicker.setValue(timeQuietHour[2]);
          final NumberPicker endMinutePicker = (NumberPicker)pickerView.findViewById(R.id.pEndMinute);
          endMinutePicker.setMinValue(0);
          endMinutePicker.setMaxValue(59);
          endMinutePicker.setValue(timeQuietHour[3]);
          builder.setView(pickerView);
          builder.setTitle(R.string.quiet_hours);
          builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            public final void onClick(DialogInterface dialogInterface, int which)
            {
              // Written without padding, e.g. 22:0:6:0, which is the format this dialog's parser
              // and onCreate read back.
              String prefValue = String.format("%d:%d:%d:%d", startHourPicker.getValue(), startMinutePicker.getValue(),
                      endHourPicker.getValue(), endMinutePicker.getValue());
              AppSettings settings = app.getSettings();
              settings.quietHours = prefValue;

              // The enabled flag is replaced by AppBRL.isInTimeWindow for the chosen range rather
              // than kept from the switch, and the service is notified only when it is true.
              boolean valueChange = AppBRL.isInTimeWindow(
                      startHourPicker.getValue(), startMinutePicker.getValue(),
                      endHourPicker.getValue(), endMinutePicker.getValue()
              );
              settings.quietHoursEnabled = valueChange;
              saveSettings(settings);
              if (valueChange) {
                Intent intent1 = new Intent(AppService.class.getName());
                intent1.setAction(AppService.actionQuietHoursNotify);
                intent1.setPackage(getPackageName());
                startService(intent1);
              }
              // setChecked fires switchListener when the state actually changes, so the
              // quiet-hours branch there also runs and saves again.
              quietHoursSwitch.setChecked(valueChange);
              // Padded for display: 22:0:6:0 shows as 22:00 - 06:00.
              String quiet = String.format("%02d:%02d - %02d:%02d",
                      startHourPicker.getValue(), startMinutePicker.getValue(),
                      endHourPicker.getValue(), endMinutePicker.getValue()
              );
              quietHoursSummary.setText(quiet);
              // set alarm
              int[] quiethours = new int[] {
                      startHourPicker.getValue(), startMinutePicker.getValue(),
                      endHourPicker.getValue(), endMinutePicker.getValue()
              };
              // Arms one alarm at the start time with 1 as the last argument and one at the end
              // time with 2; TimeChangedReceiver re-arms the same pair.
              AppBRL.scheduleAlarm(SettingsActivity.this, quiethours[0], quiethours[1], 1);
              AppBRL.scheduleAlarm(SettingsActivity.this, quiethours[2], quiethours[3], 2);
            }
          }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
          {
            public final void onClick(DialogInterface dialogInterface, int which)
            {
              dialogInterface.dismiss();
            }
          });
          builder.create().show();
          return;
        case R.id.layoutVoiceSchedule:
          // Names and values are read as parallel arrays: one position picks both the label shown
          // and the interval stored.
          final String[] scheduleNames = AppBRL.getScheduleNames(SettingsActivity.this);
          int[] scheduleValues = AppBRL.getScheduleValues(SettingsActivity.this);
          final ArrayList<Integer> voiceScheduleValues = new ArrayList<>();
          for (int i = 0; i < scheduleValues.length; i++) {
            voiceScheduleValues.add(scheduleValues[i]);
          }
          // settings, indexItem and mDialog were declared in the language-pack case; all cases of
          // a switch share one scope, so they are reassigned here.
          settings = app.getSettings();
          // indexOf boxes the int to Integer and matches by equals; -1 leaves nothing checked.
          indexItem = voiceScheduleValues.indexOf(settings.scheduleInterval);

          // build a dialog
          mDialog = new AlertDialog.Builder(SettingsActivity.this);
          mDialog.setTitle(R.string.pref_voice_shedule_title)
                  .setSingleChoiceItems(scheduleNames, indexItem, null)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                      AlertDialog dialog = (AlertDialog)dialogInterface;
                      dialogInterface.dismiss();
                      ListView lv = dialog.getListView();
                      int selectedPosition = lv.getCheckedItemPosition();
                      int selectedValue = voiceScheduleValues.get(selectedPosition);
                      AppSettings settings = app.getSettings();
                      settings.scheduleInterval = selectedValue;
                      saveSettings(settings);
                      voiceScheduleSummary.setText(scheduleNames[selectedPosition]);

                      // Same service and alarm steps as the quiet-hours switch branch, run after
                      // the new interval is saved; return stands in for break because this code is
                      // inside the OK callback.
                      AppSettings settings2 = app.getSettings();
                      if (!settings2.enabled) {
                        Intent intent1 = new Intent(AppService.class.getName());
                        intent1.setPackage(getPackageName());
                        stopService(intent1);
                        return ;
                      }
                      if (settings2.quietHoursEnabled) {
                        Intent intent2 = new Intent(AppService.class.getName());
                        intent2.setAction(AppService.actionQuietHoursNotify);
                        intent2.setPackage(getPackageName());
                        startService(intent2);
                        return ;
                      }
                      Intent intent3 = new Intent(AppService.class.getName());
                      intent3.setAction(AppService.actionBackground);
                      intent3.setPackage(getPackageName());
                      startService(intent3);
                      // With interval 30 at minute 40: 70 - 70 % 30 = 60, so the alarm falls on
                      // :00 of the next hour.
                      if (settings2.scheduleInterval > 0)
                      {
                        int scheduleInterval = settings2.scheduleInterval;
                        Calendar calendar = Calendar.getInstance();
                        int minutes = calendar.get(Calendar.MINUTE) + scheduleInterval;
                        int nextMinutes = minutes - minutes % scheduleInterval;
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.add(Calendar.MINUTE, nextMinutes);
                        Log.e("AlarmReceiver", calendar.get(Calendar.HOUR_OF_DAY) + " - " + nextMinutes);
                        AppBRL.scheduleAlarm(SettingsActivity.this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 3);
                      }
                    }
                  })
                  .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                  {
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                      dialogInterface.dismiss();
                    }
                  })
                  .show();
          return ;
      }
    }
  };

  /**
   * Single write path: passes the edited object to the application, which caches it and persists
   * it as JSON.
   */
  private void saveSettings(AppSettings settings) {
    app.setSettings(settings);
  }

  /**
   * The transition override follows super.onBackPressed, which finishes the activity, so that it
   * replaces the exit animation.
   */
  public void onBackPressed()
  {
    super.onBackPressed();
    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    // Called right after setContentView so the entering animation replaces the default one.
    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);

    // set actionbar
    android.support.v7.app.ActionBar actionBar = getSupportActionBar();
    // getSupportActionBar returns null when the theme has no action bar, hence the check.
    if (actionBar != null)
      actionBar.setDisplayHomeAsUpEnabled(true);
    // get application
    app = (SpeakingClockApplication) getApplication();
    // show app version
    TextView tv = (TextView)findViewById(R.id.tvAppVersion);
    tv.setText(String.format(getString(R.string.about_app_version), "1.1.8"));
    // set heart to Hanoi
    tv = (TextView)findViewById(R.id.tvMadeWith);
    tv.setText(Html.fromHtml("<font color=\"#767676\">Made with</font> <font color=\"red\">❤</font> <font color=\"#767676\">in Hanoi, Vietnam</font>"));

    // All four rows share clickListener, which dispatches on the view id.
    findViewById(R.id.layoutLanguagePack).setOnClickListener(this.clickListener);
    findViewById(R.id.layoutVoiceSchedule).setOnClickListener(this.clickListener);
    findViewById(R.id.layoutVoiceVolume).setOnClickListener(this.clickListener);
    findViewById(R.id.layoutQuietHours).setOnClickListener(this.clickListener);

    this.languagePackSummary = ((TextView)findViewById(R.id.tvLanguagePackSumary));
    this.voiceScheduleSummary = ((TextView)findViewById(R.id.tvVoiceSchedule));
    this.quietHoursSummary = ((TextView)findViewById(R.id.tvQuietHourSumary));

    // Listeners are attached before the setChecked calls below. Restoring a stored state that
    // differs from the layout's fires switchListener, which re-runs that branch and saves.
    this.vibrateSwitch = ((Switch)findViewById(R.id.swVibrate));
    this.vibrateSwitch.setOnCheckedChangeListener(switchListener);

    this.randomBackgroundSwitch = ((Switch)findViewById(R.id.swRandomBackground));
    this.randomBackgroundSwitch.setOnCheckedChangeListener(switchListener);

    this.quietHoursSwitch = ((Switch)findViewById(R.id.swQuiteHours));
    this.quietHoursSwitch.setOnCheckedChangeListener(switchListener);

    // handle settings
    AppSettings settings = app.getSettings();

    // current language pack
    HashMap<String, String> languages = AppBRL.getLanguages(this);
    // If the stored pack is available, its name becomes the summary. Otherwise the first key in
    // HashMap order is stored instead and the summary is left as laid out. With no languages,
    // nothing changes.
    if (languages.containsKey(settings.languagePack)) {
      languagePackSummary.setText(languages.get(settings.languagePack));
    } else {
      ArrayList<String> temp = new ArrayList<>();
      for (Map.Entry<String, String> entry : languages.entrySet()) {
        temp.add(entry.getKey());
      }
      if (temp.size() > 0) {
        settings.languagePack = temp.get(0);
        saveSettings(settings);
      }
    }

    // current voice schedule
    String[] scheduleNames = AppBRL.getScheduleNames(this);
    int[] scheduleValues = AppBRL.getScheduleValues(this);
    final ArrayList<Integer> voiceScheduleValues = new ArrayList<>();
    for (int i = 0; i < scheduleValues.length; i++) {
      voiceScheduleValues.add(scheduleValues[i]);
    }
    // The stored interval's position in the values array picks its label from the parallel names
    // array.
    int indexItem = voiceScheduleValues.indexOf(settings.scheduleInterval);
    voiceScheduleSummary.setText(scheduleNames[indexItem]);

    vibrateSwitch.setChecked(settings.vibrate);
    quietHoursSwitch.setChecked(settings.quietHoursEnabled);
    randomBackgroundSwitch.setChecked(settings.randomBackground);

    volumeSummary = (TextView) findViewById(R.id.tvVolume);
    AudioManager mgr = (AudioManager) getSystemService(AUDIO_SERVICE);
    int system_volume = mgr.getStreamVolume(AudioManager.STREAM_ALARM);
    int max_volume = mgr.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    // Integer percentage of the alarm stream, truncated: 5 of 7 steps gives 500 / 7 = 71%.
    int volume = system_volume * 100 / max_volume;
    volumeSummary.setText(volume + "%");
    // setting quiet hour
    String quietHours = settings.quietHours;
    if (quietHours == null) quietHours = "";
    String[] quietHourValue = quietHours.split(":");
    int[] timeQuietHour = new int[4];
    try
    {
      for (int i = 0; i < timeQuietHour.length; i++)
        timeQuietHour[i] = Integer.parseInt(quietHourValue[i]);
    }
    catch (Exception e) {
      Log.e("MainActivity", "QuietHoursValue parse error");
      timeQuietHour[0] = 22;
      timeQuietHour[1] = 0;
      timeQuietHour[2] = 6;
      timeQuietHour[3] = 0;
    }
    String quiet = String.format("%02d:%02d - %02d:%02d",
            timeQuietHour[0], timeQuietHour[1],
            timeQuietHour[2], timeQuietHour[3]
    );
    quietHoursSummary.setText(quiet);

    // adjust volume control
    setVolumeControlStream(AudioManager.STREAM_ALARM);
  }

  /**
   * The action bar's up arrow goes through onBackPressed, so it uses the same exit animation.
   */
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(menuItem);
  }

  /**
   * Rereads the alarm stream's current and maximum volume when notified; the subclass created in
   * onResume turns those into the summary text.
   */
  class VolumeObserver extends ContentObserver {
    Context context;
    int currentVolume;
    int maxVolume;
    int initialVolume;
    public VolumeObserver(Context context, Handler handler)
    {
      super(handler);
      this.context = context;
      AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      // Both levels are read at construction; onChange refreshes currentVolume and maxVolume
      // before a subclass uses them.
      initialVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
      maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    }
    @Override
    public boolean deliverSelfNotifications() {
      return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
      super.onChange(selfChange);
      AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      currentVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
      maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    }
  }

  public void onPause()
  {
    // Unregisters only if onResume registered, which keeps the flag and the resolver in step.
    if (observerRegistered) {
      getContentResolver().unregisterContentObserver(volumeObserver);
      observerRegistered = false;
    }
    super.onPause();
  }

  public void onResume()
  {
    if (!observerRegistered) {
      // A new observer is made on each resume. super.onChange runs first, so currentVolume and
      // maxVolume are fresh before the percentage is computed; 5 of 7 gives 71%. The Handler is
      // bound to the thread running onResume, so callbacks arrive where the TextView is updated.
      volumeObserver = new VolumeObserver(this, new Handler()) {
        @Override
        public final void onChange(boolean selfChange) {
          super.onChange(selfChange);
          volumeSummary.setText(String.valueOf((int)(100.0D * currentVolume / maxVolume)) + "%");
        }
      };
      // notifyForDescendants is true on the whole system-settings URI, so a change to any system
      // setting under it triggers onChange, not only volume changes.
      getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, volumeObserver);
      observerRegistered = true;
    }
    super.onResume();
  }

}
