package com.pririvex.pririvex_tv_remote.logs_receive;

/**
 * Lets ServerService close the screen that started it. May be called from any thread.
 */
public interface ServiceCallbacks {
    void stopActivity();
}
