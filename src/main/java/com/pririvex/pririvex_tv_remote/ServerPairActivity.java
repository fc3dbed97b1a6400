/*
 * Asks for a pairing code and returns it to the calling activity. OK accepts exactly five digits,
 * puts them in the "code" extra with RESULT_OK and finishes, removing the task; any other input
 * shows a toast and the screen stays open.
 */
package com.pririvex.pririvex_tv_remote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ServerPairActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_server_pair);

        View buttonOk = findViewById(R.id.pairing_code_ok);
        buttonOk.setOnClickListener(v -> {
            EditText pairingCodeEdit = findViewById(R.id.pairing_code);
            String code = pairingCodeEdit.getText().toString();
            // The pattern alone already rejects empty input. "1234" and "12a45" fail; "01234"
            // passes and keeps its leading zero, since it stays a string.
            if (code.isEmpty() || !code.matches("^[0-9]{5}$"))
            {
                Toast.makeText(this, R.string.invalid_pair_code, Toast.LENGTH_LONG).show();
            }
            else
            {
                Intent result = new Intent();
                result.putExtra("code", code);
                setResult(RESULT_OK, result);
                finishAndRemoveTask();
            }

        });
    }
}
