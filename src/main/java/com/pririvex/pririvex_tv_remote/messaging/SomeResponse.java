/*
 * Holds a reply's free-form text and a responseType, one of the TYPE constants, that tells what
 * kind of data the text carries.
 */
package com.pririvex.pririvex_tv_remote.messaging;

public class SomeResponse {
    public static final int TYPE_VIDEO_APPS_LIST = 1;
    public static final int TYPE_PAIRING = 2;
    public static final int TYPE_RSA = 3;
    public static final int TYPE_VALIDATE_CONN = 4;
    public static final int TYPE_HW_INFO = 5;
    public static final int TYPE_HW_DEVICE_INFO = 6;
    /**
     * Произвольные данные, передаваемые через запрос
     */
    public String text;
    public int responseType;
}
