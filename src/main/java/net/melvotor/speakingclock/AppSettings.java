/*
 * Plain holder of the user's options; SpeakingClockApplication stores it in preferences as JSON
 * and supplies defaults.
 */
package net.melvotor.speakingclock;

public class AppSettings {
    public static String quietHoursPrefKey = "pref_quiet_hours";
    public static String defaultLanguage = "en";

    String languagePack;
    boolean vibrate;
    public boolean enabled;
    boolean randomBackground;
    public boolean quietHoursEnabled;
    public String quietHours;
    public int scheduleInterval;
}
