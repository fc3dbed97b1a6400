package com.pririvex.pririvex_tv_remote.mouse;

/**
 * Mouse message codes used by MouseListener and MouseLooperThread
 */
class InputConstants {
    /**
     * Used as Message.what, so the values must stay distinct.
     */
    static final int KEY_MOVE       = 1;
    static final int KEY_LEFT_DOWN  = 2;
    static final int KEY_LEFT_UP    = 3;
    static final int KEY_RIGHT_DOWN = 4;
    static final int KEY_RIGHT_UP   = 5;
    static final int KEY_SCROLL     = 6;
    /**
     * Press-and-hold from a long press; KEY_LEFT_UP releases it later.
     */
    static final int KEY_LEFT_REAL_DOWN    = 7;
}
