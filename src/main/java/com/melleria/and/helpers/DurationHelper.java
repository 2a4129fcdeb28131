/*
 * Holds a duration in minutes for a picker and keeps every value set through setDuration between
 * 15 minutes and 6 hours. Steps are 15 minutes below 3 hours and 30 minutes from 3 hours up.
 * toString shows the current value as hours and minutes.
 */
package com.melleria.and.helpers;

public class DurationHelper {

    public static final int MIN        = 15;   // 15min
    public static final int STEP       = 180;  // 3h
    public static final int MAX        = 360;  // 6h

    public static final int SMALL_INC  = 15;   // 15min
    public static final int LARGE_INC  = 30;   // 30min

    private int mDuration;

    public DurationHelper(int duration) {
        mDuration = duration;
    }

    /**
     * The step is already 30 at exactly 180, so 180 becomes 210. decDuration uses 15 at 180, so
     * 210 → 180 → 165 retraces the same values in reverse.
     */
    public int incDuration() {
        if(mDuration >= STEP) {
            return setDuration(mDuration + LARGE_INC);
        }
        return setDuration(mDuration + SMALL_INC);
    }

    public int decDuration() {
        if(mDuration > STEP) {
            return setDuration(mDuration - LARGE_INC);
        }
        return setDuration(mDuration - SMALL_INC);
    }

    /**
     * The constructor does not clamp, so a stored value of 0 or less reads back as 1 until
     * setDuration runs.
     */
    public int getDuration() {
        return Math.max(mDuration, 1);
    }

    public int setDuration(int duration) {
        mDuration = Math.min(Math.max(duration, MIN), MAX);
        return mDuration;
    }

    @Override
    public String toString() {
        // Example: 75 gives 1h15, 65 gives 1h05 through the zero padding, and 45 gives 45min.
        int duration = getDuration();
        long hours = duration / 60;
        long mins  = duration - hours * 60;
        if(hours > 0) {
            return hours + "h" + (mins > 9 ? mins : "0" + mins);
        }
        return mins + "min";
    }
}
