package com.pririvex.pririvex_tv_remote.remote_images;

/**
 Class that holds current playback state and notifies
 clients about changes.
 */
class PlaybackWatcher {

    private volatile boolean isPlaying = false;
    private final ImagesGalleryActivity activity;

    PlaybackWatcher(ImagesGalleryActivity activity) {
        this.activity = activity;
    }

    /**
     * Only changes are passed on, so repeated status reports do not touch the buttons.
     */
    void setIsPlaying(boolean isPlaying) {
        if (isPlaying != this.isPlaying) {
            this.isPlaying = isPlaying;
            activity.switchPausePlay(this.isPlaying);
        }
    }

}
