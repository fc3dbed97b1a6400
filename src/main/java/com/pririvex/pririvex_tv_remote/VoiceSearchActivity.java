/*
 * Voice search screen for a TV remote. Tapping the speak button shows a loading overlay and opens
 * the platform speech recognizer, and the top phrase it returns is shown on screen and sent
 * through ConnectionManager as an "ok_search" command. A WebView built from a bundled HTML page
 * supplies direction keys, and its JavaScript calls the nested bridge class, which turns them into
 * "kc", "kd" or "ku" key commands. The hardware volume keys are also forwarded as "kc" commands.
 * The loadingWrap view is state shared across methods: it is shown before recognition and hidden
 * by a result or by Back.
 */
package com.pririvex.pririvex_tv_remote;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;

import java.util.ArrayList;
import java.util.Locale;

public class VoiceSearchActivity extends ConnectingActivity {

    /**
     * Links startActivityForResult in promptSpeechInput to the matching branch in
     * onActivityResult.
     */
    private final int REQ_CODE_SPEECH_INPUT = 100;

    private TextView txtSpeechInput;
    private ImageButton btnSpeak;
    private WebView directionKeyWebview = null;

    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_VOLUME_UP:
                ConnectionManager.send("kc volume_up");
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                ConnectionManager.send("kc volume_down");
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Needs directionKeyWebview already assigned, so onCreate calls it only after findViewById.
     * Remote debugging is switched on only for debuggable builds, and focus is switched off so the
     * page does not take key focus from the activity.
     */
    private void setupWebView() {
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        directionKeyWebview.setBackgroundColor(Color.TRANSPARENT);
        directionKeyWebview.setFocusable(false);
        directionKeyWebview.setFocusableInTouchMode(false);
        directionKeyWebview.setTouchscreenBlocksFocus(true);
        WebSettings settings = directionKeyWebview.getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);

        // The page's scripts reach the bridge as AndroidInterface, which works only because
        // JavaScript is enabled above.
        directionKeyWebview.addJavascriptInterface(new JavascriptInterface(), JavascriptInterface.name);

        directionKeyWebview.loadUrl("file:///android_asset/direction_keys.html");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_search);

        txtSpeechInput = findViewById(R.id.txtSpeechInput);
        btnSpeak = findViewById(R.id.btnSpeak);

        btnSpeak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay stays up until onActivityResult hides it or Back dismisses it.
                findViewById(R.id.loadingWrap).setVisibility(View.VISIBLE);
                promptSpeechInput();
            }
        });

        // Must be assigned before setupWebView, which dereferences this field.
        directionKeyWebview = findViewById(R.id.directionKeyWebview);
        setupWebView();
    }

    @Override
    public void onBackPressed() {
        View loadingWrap = findViewById(R.id.loadingWrap);
        if (loadingWrap != null && loadingWrap.getVisibility() == View.VISIBLE) {
            loadingWrap.setVisibility(View.GONE);
        } else
            super.onBackPressed();
    }

    /**
     * Showing speech input dialog
     * */
    private void promptSpeechInput() {
        // Asks for free-form recognition in the device's default locale, with the prompt text
        // taken from resources.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                getString(R.string.speech_prompt));
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            // No recognizer is installed, so only a toast appears; the overlay shown by the click
            // stays visible until Back.
            Toast.makeText(getApplicationContext(),
                    getString(R.string.speech_not_supported),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receiving speech input
     * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                // Hidden for every result, including a cancelled recognition that carries no data.
                findViewById(R.id.loadingWrap).setVisibility(View.GONE);
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Only the first, highest-ranked alternative is used; hearing "news" shows
                    // "news" and sends "ok_search news".
                    txtSpeechInput.setText(result.get(0));
                    ConnectionManager.send("ok_search " + result.get(0));
                }
                break;
            }
        }
    }


    /**
     * Bridge called from the page's JavaScript. Click, press and release map to "kc", "kd" and
     * "ku", and the page's "bottom" is renamed "down", so onDirectionDown("bottom") sends "kd
     * down".
     */
    private static final class JavascriptInterface {

        public static final String name = "AndroidInterface";

        @android.webkit.JavascriptInterface
        public void onDirectionClick(String key) {
            ConnectionManager.send("kc " + key.replace("bottom", "down"));
        }

        @android.webkit.JavascriptInterface
        public void onDirectionDown(String key) {
            ConnectionManager.send("kd " + key.replace("bottom", "down"));
        }

        @android.webkit.JavascriptInterface
        public void onDirectionUp(String key) {
            ConnectionManager.send("ku " + key.replace("bottom", "down"));
        }
    }

}
