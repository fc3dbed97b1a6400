/*
 * Callbacks that MiniCapUtil's converter thread calls with the parsed banner and each complete
 * JPEG frame.
 */
package com.pririvex.pririvex_tv_remote.minicap;

public interface JpegBytesListener {

    void onBytesReady(byte[] imgBuff);

    void onBannerReady(Banner bannerObj);

}
