/*
 * Shows the server's screen in a TouchScreenView. The first time the surface reports a size, it
 * sends "minicap start WxH" through ConnectionManager. It then starts a MiniCapUtil, whose frames
 * and banner arrive through the JpegBytesListener methods, and a TouchScreenUtil that is handed to
 * the view. One watcher thread per util polls its isRunning flag and calls doEndThings when that
 * util stops. doEndThings also runs on pause. Volume keys are sent to the server as key commands.
 */
package com.pririvex.pririvex_tv_remote;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;
import com.pririvex.pririvex_tv_remote.minicap.Banner;
import com.pririvex.pririvex_tv_remote.minicap.JpegBytesListener;
import com.pririvex.pririvex_tv_remote.minicap.MiniCapUtil;
import com.pririvex.pririvex_tv_remote.minicap.TouchScreenUtil;
import com.pririvex.pririvex_tv_remote.view.TouchScreenView;

public class TouchScreenActivity extends ConnectingActivity implements JpegBytesListener, SurfaceHolder.Callback {
	private volatile TouchScreenView touchScreenView;
    private volatile MiniCapUtil miniCapUtil = null;
	private volatile TouchScreenUtil touchScreenUtil = null;
	private volatile boolean isEnding = false;
	/**
	 * Makes sure "minicap start" is sent only once, even if surfaceChanged fires repeatedly.
	 */
	private volatile boolean isMinicapStartSended = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The surface callbacks are registered before the view is shown, so surfaceChanged can
		// start streaming.
		touchScreenView = new TouchScreenView(this);
		touchScreenView.getHolder().addCallback(this);
		setContentView(touchScreenView);
	}

	private void startMinicapUtil() {
		// Both waits run on one thread, so the end wait starts only after streaming is ready or
		// the attempts run out.
		new Thread(() -> {
				waitMinicapIsReady();
				waitMinicapEnd();
			}
		).start();
	}

	private void createMinicapUtil() {
		Log.d("PRIRIVEX_REMOTE", "Creating MCU...");
		miniCapUtil = new MiniCapUtil(this);
		miniCapUtil.startScreenListener();
	}

	private void waitMinicapIsReady() {
		createMinicapUtil();
		// Polls up to 50 times, 500 ms apart, or about 25 s. A streaming error replaces the util
		// with a new one. If streaming is never ready, control still moves on to waitMinicapEnd.
		for (int i = 0; i < 50; i++) {
			if (miniCapUtil == null) {
				Log.e("PRIRIVEX_REMOTE", "MCU unknown state!");
				break;
			}

			if (miniCapUtil.isStreaming) {
				Log.d("PRIRIVEX_REMOTE", "MCU streaming is ready...");
				return;
			}

			if (miniCapUtil.streamingError) {
				createMinicapUtil();
			}

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void waitMinicapEnd() {
		// A null util means doEndThings has already cleared it.
		while (miniCapUtil != null && miniCapUtil.isRunning) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		runOnUiThread(this::doEndThings);
	}

	private void startTouchScreenUtil() {
		Log.d("PRIRIVEX_REMOTE", "Creating TSU...");
		touchScreenUtil = new TouchScreenUtil();
		touchScreenView.setTouchScreenUtil(touchScreenUtil);
		new Thread(this::waitTouchScreenUtilEnd).start();
	}

	private void waitTouchScreenUtilEnd() {
		while (touchScreenUtil != null && touchScreenUtil.isRunning) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		runOnUiThread(this::doEndThings);
	}

	private void doEndThings() {
		// The flag makes the shutdown run once, even though both watcher threads and onPause call
		// it.
		if (isEnding)
			return;
		isEnding = true;
		Log.d("PRIRIVEX_REMOTE", "TouchScreenActivity.doEndThings()...");
		// Any exception from stopping the listener, including a null util, is ignored so the rest
		// of the shutdown still runs.
		try {
			miniCapUtil.stopScreenListener();
			miniCapUtil = null;
		} catch(Exception e) {}
		ConnectionManager.send("minicap stop");
		if (touchScreenUtil != null) {
			touchScreenUtil.stopWorkerThread();
			touchScreenUtil = null;
		}
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		doEndThings();
	}

	@Override
	public void onBytesReady(byte[] bytes) {
		// Frames are passed straight to the view from the calling thread, while the banner is
		// posted to the UI thread.
		touchScreenView.setBytes(bytes);
	}

	@Override
	public void onBannerReady(Banner banner) {
		runOnUiThread(() -> touchScreenView.setBannerDims(banner));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves touch handling to the view.
		return false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (isMinicapStartSended)
			return;

		isMinicapStartSended = true;
		// If the start command cannot be sent, the activity closes without starting either util.
		try {
			ConnectionManager.send("minicap start " + width + "x" + height);
		} catch (Exception e) {
			finish();
			return;
		}

		runOnUiThread(this::startMinicapUtil);
		runOnUiThread(this::startTouchScreenUtil);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		//send vol_up and vol_down only
        switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                ConnectionManager.send("kc volume_up");
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
				ConnectionManager.send("kc volume_down");
                return true;
        }
		// Keys other than volume keep their default behaviour.
		return super.onKeyDown(keyCode, event);
	}
}
