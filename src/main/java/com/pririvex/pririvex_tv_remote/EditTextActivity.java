/*
 * Wires a text field and a row of remote buttons to ConnectionManager commands. Typed text is sent
 * as one "text" command, the OK button sends Enter, and the hold-able buttons send "kd" on press
 * and "ku" on release or cancel. Voice input goes through the system speech recognizer, and its
 * best match is sent as "vtext". The isPauseForVoice flag links promptSpeechInput, onPause,
 * onResume and onActivityResult so that leaving for the recognizer does not switch the TV
 * keyboard. On pause every hold-able key is released again. Subclasses call bindEditTextViews
 * after setContentView.
 */
package com.pririvex.pririvex_tv_remote;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimerTask;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

/**
 * Base for screens with a text field and hold-able remote buttons. The TV is switched to the PRIRIVEX
 * keyboard while this screen is resumed and back to the default one on pause, except during voice
 * input.
 */
public abstract class EditTextActivity extends ConnectingActivity {
    private EditText text;
    private TextListener textlistener;
    /**
     * Set once the speech recognizer starts and cleared when its result returns. While set,
     * pausing leaves the PRIRIVEX keyboard active.
     */
    private boolean isPauseForVoice = false;
    /**
     * Tags the speech request so onActivityResult can pick out its answer.
     */
    private final int REQ_CODE_SPEECH_INPUT = 100;

    public EditTextActivity() {
        super();
    }

    /**
     * The layout must hold every view looked up here; only edit_voice and loadingWrap are checked
     * for null.
     */
    protected void bindEditTextViews() {

        // The keyboard visibility listener only logs the state.
        KeyboardVisibilityEvent.setEventListener(this, isOpen ->
                Log.d("PRIRIVEX_REMOTE", "EditTextActivity.KeyboardVisibilityEvent; isOpen: " + isOpen));
        text = findViewById(R.id.pririvex_remote_edittext);
        final View editOkView = findViewById(R.id.editor_ok);
        editOkView.clearFocus();
        // Tapping the field switches the TV back to the PRIRIVEX keyboard, such as after
        // btn_switch_def_keyboard.
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectionManager.send("set_pririvex_keyboard 1");
            }
        });

        // The field's contents are discarded, not sent; only an Enter click goes out.
        editOkView.setOnClickListener(v -> {
            text.setText("");
            ConnectionManager.send("kc enter");
            hideSoftKeyboard(v);
        });

        findViewById(R.id.edit_send).setOnClickListener(v -> {
            final String string = text.getText().toString();
            text.setText("");
            // Typing "hello" sends "text hello". An empty field still sends "text " with no words.
            ConnectionManager.send("text " + string);
        });

        // Each hold-able button follows this pattern. Returning false leaves the touch unconsumed,
        // so the view's normal handling still runs.
        findViewById(R.id.edit_backspace).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    ConnectionManager.send("kd backspace");
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    ConnectionManager.send("ku backspace");
                }
                return false;
            }
        });

        // The select button sends the key name "home".
        findViewById(R.id.btn_select).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    ConnectionManager.send("kd home");
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    ConnectionManager.send("ku home");
                }
                return false;
            }
        });

        findViewById(R.id.btn_menu).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    ConnectionManager.send("kd menu");
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    ConnectionManager.send("ku menu");
                }
                return false;
            }
        });

        findViewById(R.id.btn_back).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    ConnectionManager.send("kd back");
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    ConnectionManager.send("ku back");
                }
                return false;
            }
        });

        findViewById(R.id.btn_apps_switch).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    ConnectionManager.send("kd apps");
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    ConnectionManager.send("ku apps");
                }
                return false;
            }
        });

        View voiceButton = findViewById(R.id.edit_voice);
        if (voiceButton != null) {
            // Shows the loadingWrap overlay, if the layout has one, before the recognizer opens.
            voiceButton.setOnClickListener(v -> {
                View loadingWrap = findViewById(R.id.loadingWrap);
                if (loadingWrap != null) {
                    loadingWrap.setVisibility(View.VISIBLE);
                }
                promptSpeechInput();
            });
        }

        findViewById(R.id.btn_switch_def_keyboard).setOnClickListener(v -> {
            // Also hides the phone's soft keyboard.
            ConnectionManager.send("set_default_keyboard 1");
            hideKeyboard();
        });
    }

    @Override
    protected void onResume() {
        // super runs first, so the activity is registered and the server check has started before
        // the keyboard command goes out.
        super.onResume();
        Log.d("PRIRIVEX_REMOTE", "EditTextActivity.onResume");
        // onActivityResult runs before onResume and has already cleared the flag, so this also
        // fires on return from voice input.
        if (ConnectionManager.isConnected() && !isPauseForVoice) {
            ConnectionManager.send("set_pririvex_keyboard 1");  // Переключаем на свой PRIRIVEX keyboard
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("PRIRIVEX_REMOTE", "EditTextActivity.onPause");
        // Releases all five hold-able keys, since a pause can come mid-press before ACTION_UP
        // arrives.
        if (ConnectionManager.isConnected()) {
            ConnectionManager.send("ku backspace");
            ConnectionManager.send("ku home");
            ConnectionManager.send("ku menu");
            ConnectionManager.send("ku back");
            ConnectionManager.send("ku apps");
            // While the recognizer is open the TV keeps the PRIRIVEX keyboard, ready for the
            // "vtext" result.
            if (!isPauseForVoice) {
                // Вуаля! Возвращаем системную клавиатуру!
                ConnectionManager.send("set_default_keyboard 1");
            }
        }
    }

    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the focused view's window token, or that of a new unattached View when nothing has
        // focus.
        View v = getCurrentFocus();
        if (v == null) {
            v = new View(this);
        }
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private void hideSoftKeyboard(View v)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        View loadingWrap = findViewById(R.id.loadingWrap);
        // A first Back only hides a visible loading overlay; the next one uses
        // ConnectingActivity's navigation.
        if (loadingWrap != null && loadingWrap.getVisibility() == View.VISIBLE) {
            loadingWrap.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Showing speech input dialog
     */
    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Free-form recognition in the device's default locale.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt_input));
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Log.w("PRIRIVEX_REMOTE", "Speech activity is not found!");
            Toast.makeText(getApplicationContext(), getString(R.string.speech_not_supported), Toast.LENGTH_SHORT).show();
            return;
        }
        // Set after a successful launch and before the coming onPause, so that pause keeps the
        // PRIRIVEX keyboard.
        isPauseForVoice = true;
        // The untitled dialog has no cancel listener, so cancelling it does not close the
        // activity.
        showLoadingDialog(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean isVoice = (requestCode == REQ_CODE_SPEECH_INPUT);
        Log.d("PRIRIVEX_REMOTE", "EditTextActivity.onActivityResult; isVoice: " + isVoice);
        if (isVoice) {
            hideLoadingDialog();
            // Cleared on every voice result, success or cancel, so later pauses switch keyboards
            // again.
            isPauseForVoice = false;
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Only the first, best match is sent: results ["hello world", "hello word"] send
                // "vtext hello world". A cancel or null data sends nothing.
                ConnectionManager.send("vtext " + result.get(0));
            }
        }
    }

    /**
     * When run, sends the default keyboard switch if true, and the PRIRIVEX keyboard switch if false.
     */
    private static final class SetKeyboardTask extends TimerTask {
        private final boolean defaultKeyboard;

        private SetKeyboardTask(boolean defaultKeyboard) { this.defaultKeyboard = defaultKeyboard; }

        @Override
        public void run() {
            if (defaultKeyboard) {
                ConnectionManager.send("set_default_keyboard 1");
            } else {
                ConnectionManager.send("set_pririvex_keyboard 1");
            }
        }
    }

}
