/*
 * Shows the direction pad as a local HTML page in a WebView and turns its touches into remote key
 * commands. Page script calls the AndroidInterface object, which sends a click, press or release
 * command for a direction. Phone volume keys are forwarded as TV volume clicks. The text field and
 * button row of EditTextActivity are bound in the same layout. On pause all four directions are
 * released, so none stays held on the TV.
 */
package com.pririvex.pririvex_tv_remote;

import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;

public class DirectionKeyActivity extends EditTextActivity {
    private WebView directionKeyWebview = null;

    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direction_key_webview);
        // bindEditTextViews needs the view IDs of this layout, so it must run after
        // setContentView.
        directionKeyWebview = findViewById(R.id.directionKeyWebview);
        bindEditTextViews();
        setupWebView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sent whether or not a connection exists, covering a direction held when the screen was
        // left.
        ConnectionManager.send("ku up");
        ConnectionManager.send("ku right");
        ConnectionManager.send("ku down");
        ConnectionManager.send("ku left");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                ConnectionManager.send("kc volume_up");
                // Returning true consumes the key, so the phone's own volume does not change.
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                ConnectionManager.send("kc volume_down");
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Static, so the page's bridge object holds no reference to the activity. Only the annotated
     * methods can be called from the page, under the global name AndroidInterface.
     */
    private static final class JavascriptInterface {
        public static final String name = "AndroidInterface";
        @android.webkit.JavascriptInterface
        public void onDirectionClick(final String dir) {
            // The page's "bottom" becomes the key name "down", so onDirectionClick("bottom") sends
            // "kc down"; other names pass through unchanged.
            ConnectionManager.send("kc " + dir.replace("bottom", "down"));
        }
        @android.webkit.JavascriptInterface
        public void onDirectionDown(final String dir) {
            ConnectionManager.send("kd " + dir.replace("bottom", "down"));
        }
        @android.webkit.JavascriptInterface
        public void onDirectionUp(final String dir) {
            ConnectionManager.send("ku " + dir.replace("bottom", "down"));
        }
    }

    private void setupWebView() {
        // Remote WebView debugging is only switched on in debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        directionKeyWebview.setBackgroundColor(Color.TRANSPARENT);
        // The WebView takes no focus, so focus and typing stay with the text field.
        directionKeyWebview.setFocusable(false);
        directionKeyWebview.setFocusableInTouchMode(false);
        directionKeyWebview.setTouchscreenBlocksFocus(true);
        WebSettings webSettings = directionKeyWebview.getSettings();
        // No cache, so the page is always read fresh from the app's assets.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);  // Required!
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        // The bridge is added before loadUrl so the page can find it as soon as it loads.
        directionKeyWebview.addJavascriptInterface(new JavascriptInterface(), JavascriptInterface.name);
        directionKeyWebview.loadUrl("file:///android_asset/direction_keys.html");
    }
}
