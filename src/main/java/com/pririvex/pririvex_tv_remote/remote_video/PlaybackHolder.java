/*
 * Holds the latest playback state: current time, duration, and playing and complete flags. Each
 * field is volatile, so a write made on another thread is visible. setDataRaw parses string input:
 * a null or unparsable number becomes -1, and any flag other than "1" becomes false. Fields are
 * written one at a time, so a reader can see a mix of old and new values.
 */
package com.pririvex.pririvex_tv_remote.remote_video;

class PlaybackHolder {
    volatile long duration = -1;
    volatile float currentTime = -1;
    volatile boolean isPlaying = false;
    volatile boolean isComplete = false;

    void setData(float curTime, long duration, boolean isPly, boolean isComp) {
        currentTime = curTime;
        this.duration = duration;
        isPlaying = isPly;
        isComplete = isComp;
    }

    /**
     * For example, ("12.5","300","1","0") gives time 12.5, duration 300, playing, not complete,
     * and ("abc",null,"true",null) gives -1, -1, false, false.
     */
    void setDataRaw(String curTime, String duration, String isPlaying, String isComplete) {
        this.currentTime = this.getFloatVal(curTime);
        this.duration = this.getLongVal(duration);
        this.isPlaying = this.getBoolVal(isPlaying);
        this.isComplete = this.getBoolVal(isComplete);
    }

    private static long getLongVal(String strVal) {
        if (strVal == null) return -1;
        long retVal;
        try {
            retVal = Long.parseLong(strVal);
        } catch (NumberFormatException e) {
            retVal = -1;
        }
        return retVal;
    }

    private static float getFloatVal(String strVal) {
        if (strVal == null) return -1;
        float retVal;
        try {
            retVal = Float.parseFloat(strVal);
        } catch (NumberFormatException e) {
            retVal = -1;
        }
        return retVal;
    }

    private static boolean getBoolVal(String strVal) {
        return strVal != null && strVal.equals("1");
    }

}
