/*
 * Holds three ring settings (a vibrate flag, a times count and an alarm flag) and lets Android
 * pass them between components as a Parcel. CREATOR rebuilds an instance through the Parcel
 * constructor, which must read fields in exactly the order writeToParcel writes them: vibrate
 * byte, times int, isAlarm byte.
 */
package net.melvotor.speakingclock.models;

import android.os.Parcel;
import android.os.Parcelable;

public class RingOption implements Parcelable {

    public static final Parcelable.Creator<RingOption> CREATOR = new Parcelable.Creator<RingOption>() {
        @Override
        public RingOption createFromParcel(Parcel source) {
            return new RingOption(source);
        }

        @Override
        public RingOption[] newArray(int size) {
            return new RingOption[size];
        }
    };
    private boolean vibrate;
    /**
     * Stored and parcelled as a plain int; the setter enforces no range.
     */
    private int times;
    private boolean isAlarm;

    public RingOption() {
    }

    protected RingOption(Parcel in) {
        // Booleans travel as one byte, so any nonzero byte reads back as true.
        this.vibrate = in.readByte() != 0;
        this.times = in.readInt();
        this.isAlarm = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcelled data holds no special objects such as file descriptors.
        return 0;
    }

    public int getTimes() {
        return times;
    }

    public boolean isAlarm() {
        return isAlarm;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setIsAlarm(boolean isAlarm) {
        this.isAlarm = isAlarm;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.vibrate ? (byte) 1 : (byte) 0);
        dest.writeInt(this.times);
        dest.writeByte(this.isAlarm ? (byte) 1 : (byte) 0);
    }
}
