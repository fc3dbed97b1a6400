/*
 * Tracks the same playback state as PlaybackHolder but calls back into RemoteVideoActivity when it
 * changes. A change in the playing flag switches the play/pause control at once. A change in time,
 * duration or completion only sets a pending flag, and checkPlaybackSliderPosition consumes that
 * flag to move the slider. setDataRaw runs the setters and then the check, while setData runs the
 * setters without the check, leaving the slider update pending until the next setDataRaw.
 */
package com.pririvex.pririvex_tv_remote.remote_video;

class PlaybackWatcher {
    private volatile long duration = -1;
    private volatile float currentTime = -1;
    private volatile boolean isPlaying = false;
    private volatile boolean isComplete = false;
    private volatile boolean isNeedSliderPosSet = false;
    private final RemoteVideoActivity activity;

    PlaybackWatcher(RemoteVideoActivity act) {
        activity = act;
    }

    private void setDuration(long duration) {
        // Only a real change marks the slider as pending, so repeated identical polls cause no UI
        // calls.
        if (duration != this.duration) {
            this.isNeedSliderPosSet = true;
            this.duration = duration;
        }
    }

    private void setCurrentTime(float currentTime) {
        if (currentTime != this.currentTime) {
            this.isNeedSliderPosSet = true;
            this.currentTime = currentTime;
        }
    }

    private void setIsPlaying(boolean isPlaying) {
        if (isPlaying != this.isPlaying) {
            this.isPlaying = isPlaying;
            this.activity.switchPausePlay(isPlaying);
        }
    }

    private void setIsComplete(boolean isComplete) {
        if (isComplete != this.isComplete) {
            this.isComplete = isComplete;
            // On completion the time snaps to the duration so the slider lands at the end; with
            // duration 300 and time 297.4, the slider gets 300.
            if (isComplete) this.currentTime = this.duration;
            this.isNeedSliderPosSet = true;
        }
    }

    private void checkPlaybackSliderPosition() {
        if (this.isNeedSliderPosSet) {
            this.isNeedSliderPosSet = false;
            // The flag is cleared before the call, and only the current time is passed.
            this.activity.setSliderPosition(this.currentTime);
        }
    }

    void setData(float curTime, long duration, boolean isPly, boolean isComp) {
        setCurrentTime(curTime);
        // Time and duration are set before completion so that the snap in setIsComplete uses this
        // update's duration.
        setDuration(duration);
        setIsPlaying(isPly);
        setIsComplete(isComp);
    }

    void setDataRaw(String curTime, String duration, String isPlaying, String isComplete) {
        // Uses the same parsing as PlaybackHolder, so an unparsable time becomes -1, counts as a
        // change, and sends -1 to the slider.
        this.setCurrentTime(this.getFloatVal(curTime));
        this.setDuration(this.getLongVal(duration));
        this.setIsPlaying(this.getBoolVal(isPlaying));
        this.setIsComplete(this.getBoolVal(isComplete));
        this.checkPlaybackSliderPosition();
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
