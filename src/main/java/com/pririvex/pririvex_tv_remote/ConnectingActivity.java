/*
 * Keeps a remote-control connection tied to whichever activity is resumed. onResume registers the
 * activity with ConnectionManager and then either checks the server or starts reconnecting;
 * onPause unregisters it and drops the wait dialog and timer. connect() shows a loading dialog and
 * starts a one-second wait timer that calls onConnectionLost if no connection comes up in time.
 * onConnectionLost retries through doReconnect until five attempts have built up, and onConnected
 * resets that count. Callbacks from ConnectionManager hand their work to runOnUiThread, while the
 * timers read volatile and atomic fields from their own threads.
 */
package com.pririvex.pririvex_tv_remote;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;
import com.pririvex.pririvex_tv_remote.messaging.ServerSpec;
import com.pririvex.pririvex_tv_remote.messaging.SomeResponse;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public abstract class ConnectingActivity extends AppCompatActivity {
    protected static int REQUEST_CODE_IS_CONNECTION_LOST = 777;
    /**
     * When true, a toast is shown on the first loss and on each successful connect.
     */
    protected volatile boolean useConnectionIndication = true;
    /**
     * When true, a lost connection is retried automatically instead of finishing the activity at
     * once.
     */
    protected volatile boolean useLockingReconnect = true;
    /**
     * Lets the activity finish once retries are off or used up; when false it stays open with no
     * connection.
     */
    protected volatile boolean useActivityFinishOnNoConnect = true;
    /**
     * Set false before each "check-connection" and true on an "OK" answer; volatile because the
     * 1700 ms check timer reads it on its own thread.
     */
    private volatile boolean serverConnectionIsValid = false;
    
    /**
     * Retries since the last onConnected. At 0 a loss shows a toast; at 5 onConnectionLost stops
     * retrying.
     */
    private volatile int reConnectCounter = 0;
    /**
     * Held atomically because the timer task clears itself from the timer thread while the UI
     * thread may clear or replace it; getAndSet lets only one caller cancel a given timer.
     */
    private final AtomicReference<Timer> reconnectTimerRef = new AtomicReference<>();
    /**
     * Only touched on the UI thread; null whenever no loading dialog is on screen.
     */
    private AppCompatDialog connectionWaitDialog = null;

    public void onConnectionValidateResponse(String response) {
        // Any other answer ends the activity on the UI thread with the connection and stored
        // server dropped.
        if (response.equals("OK")) {
            Log.d("PRIRIVEX_REMOTE","Server is valid");
            serverConnectionIsValid = true;
        } else {
            runOnUiThread(this::finishOnInvalidConnection);
        }
    }

    public void onSomeResponse(final SomeResponse response) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subclasses can force an immediate finish on resume through isMustBeFinishedOnResume.
        if (isMustBeFinishedOnResume()) {
            finishAndRemoveTask();
        } else {
            // Registration lasts only while resumed; onPause clears it. It comes first, so the
            // answer to "check-connection" reaches this activity.
            ConnectionManager.setConnectingActivity(this);
            // The activity whose simple name is ConnectSelectActivity only registers itself and
            // neither checks the server nor reconnects.
            if (!getClass().getSimpleName().equals("ConnectSelectActivity")) {
               if (ConnectionManager.isConnected()) {
                   validateServerConnection();
               } else {
                   onConnectionLost();
               }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the registration stops ConnectionManager callbacks from reaching a paused
        // activity.
        ConnectionManager.setConnectingActivity(null);
        hideLoadingDialog();
        // Without this, a running wait timer could call onConnectionLost on the paused activity.
        clearConnectionWaitTimer();
    }

    public void onBackPressed() {
        // Back from MainActivity goes to ConnectSelectActivity, and back from every other screen
        // goes to MainActivity, and the current task is removed.
        startActivity(getClass().getSimpleName().equals("MainActivity") ?
                new Intent(getApplicationContext(), ConnectSelectActivity.class) :
                new Intent(getApplicationContext(), MainActivity.class));
        finishAndRemoveTask();
    }

    protected void hideLoadingDialog() {
        if (connectionWaitDialog != null) {
            connectionWaitDialog.hide();
            connectionWaitDialog.dismiss();
            // Nulling the field lets the next showLoadingDialog build a new dialog.
            connectionWaitDialog = null;
        }
    }

    protected void showLoadingDialog() {
        showLoadingDialog(true);
    }

    protected void showLoadingDialog(boolean hasTitle) {
        if (connectionWaitDialog != null) {
            hideLoadingDialog();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_PririvexRemote_Dialog);
        if (hasTitle) {
            // Only the titled dialog gets a cancel listener: cancelling it stops the wait timer
            // and closes the activity.
            builder.setTitle(getString(R.string.title_connecting))
                    .setOnCancelListener(dialog -> {
                        clearConnectionWaitTimer();
                        runOnUiThread(this::finishAndRemoveTask);
                    });
        }
        connectionWaitDialog = builder.setView(R.layout.dialog_loading).create();
        connectionWaitDialog.show();
    }

    protected void clearConnectionWaitTimer() {
        // The timer task calls this on itself; cancel lets the current run finish but schedules no
        // more runs.
        Timer timer = reconnectTimerRef.getAndSet(null);
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    protected void startConnectionWaitTimer() {
        startConnectionWaitTimer(5);  // 5 sec
    }

    protected void startConnectionWaitTimer(final int countLimit) {
        clearConnectionWaitTimer();
        // The first run is immediate and later runs follow every 1000 ms. With countLimit 5, runs
        // happen at 0 to 5 s, and the sixth run (counter 6) at about 5 s gives up.
        Timer timer = new Timer("ReconnectTimer");
        reconnectTimerRef.set(timer);
        timer.schedule(new TimerTask() {
            // A count for this timer only, separate from the activity's reConnectCounter field.
            private final AtomicInteger reConnectCounter = new AtomicInteger(0);
            @Override
            public void run() {
                int counter = reConnectCounter.incrementAndGet();
                // A live connection stops the timer silently; the dialog is then hidden by
                // onConnected.
                if (ConnectionManager.isConnected() || counter > countLimit) {
                    clearConnectionWaitTimer();
                }
                if (counter > countLimit) {
                    runOnUiThread(() -> hideLoadingDialog());
                    runOnUiThread(() -> onConnectionLost());
                }
            }
        }, 0, 1000);
    }

    private void doReconnect() {
        // Retries only if a previous server spec exists. The timer restarted after connect()
        // keeps the 20 or 10 ticks that connect() set.
        Log.d("PRIRIVEX_REMOTE", "CA.doReconnect; count: " + reConnectCounter);
        if (ConnectionManager.getLastServerSpec() != null) {
            // Counting before connect() means later losses in this run show no toast.
            reConnectCounter++;
            connect(ConnectionManager.getLastServerSpec(), ConnectionManager.isBluetoothConnection());
            // Replaces the timer connect() just started, using the same 20 or 10 tick limit.
            startConnectionWaitTimer(ConnectionManager.getLastServerSpec().forceNewAuth
                    || ConnectionManager.isBluetoothConnection() ? 20 : 10);
        } else {
            clearConnectionWaitTimer();
        }
    }

    public void onConnectionStatusChange(boolean isConnected) {
        if (isConnected) {
            runOnUiThread(this::onConnected);
        } else {
            runOnUiThread(this::onConnectionLost);
        }
    }

    public void onConnectionLost() {
        Log.d("PRIRIVEX_REMOTE", "CA.onConnectionLost; className: " + this.getClass().getSimpleName());
        hideConnectedTo();
        if (useConnectionIndication && reConnectCounter == 0) {
            showToast(getString(R.string.connection_lost));
        }
        // Losses seen with counter values 0 to 4 retry, so the sixth loss in a row, at 5, falls
        // through to finishing.
        if (useLockingReconnect && reConnectCounter < 5) {
            doReconnect();
        } else if (useActivityFinishOnNoConnect) {
            Log.d("PRIRIVEX_REMOTE", "CA.onConnectionLost finishing...");
            // The caller of this activity gets RESULT_OK even when it closes because the
            // connection could not be restored.
            setResult(RESULT_OK);
            finishAndRemoveTask();
        }
    }

    /**
     * Empty hooks below are for subclasses to override; connect and onConnectionLost call
     * hideConnectedTo before showing a new connection state.
     */
    protected void hideConnectedTo() {

    }

    protected boolean isMustBeFinishedOnResume() {
        return false;
    }

    public void onBtServerResponse(String response) {

    }

    protected void showConnectedTo() {

    }

    protected void showConnectedTo(String name, String address, int port) {

    }

    public void onConnected() {
        boolean isConnectSelectActivity = getClass().getSimpleName().equals("ConnectSelectActivity");
        Log.d("PRIRIVEX_REMOTE", "CA.onConnected; className: " + this.getClass().getSimpleName());
        if (!isConnectSelectActivity) {
            validateServerConnection();
        }
        // A reset gives the next loss a toast again and a fresh set of five retries.
        reConnectCounter = 0;
        hideLoadingDialog();
        if (useConnectionIndication) {
            showToast(getString(R.string.connected));
        }
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    protected void connect(ServerSpec serverSpec, boolean isBluetooth) {
        ConnectionManager.disconnect();
        hideConnectedTo();
        showLoadingDialog();
        // A forced new authentication or a Bluetooth link gets 20 one-second ticks; any other
        // connection gets 10.
        int limitReconnectSecond = serverSpec.forceNewAuth || isBluetooth ? 20 : 10;
        // The dialog and timer are up before the connect call, so onConnected or the timer has
        // them to clear.
        startConnectionWaitTimer(limitReconnectSecond);
        ConnectionManager.connect(serverSpec, isBluetooth);
    }

    private void validateServerConnection() {
        // Runs only for non-Bluetooth servers whose build is non-zero. If no "OK" to this check has
        // arrived 1700 ms later, the activity is finished.
        if (!ConnectionManager.isBluetoothConnection() && ConnectionManager.getLastServerSpec().build != 0) {
            // Clearing the flag first stops an "OK" from an earlier check from counting for this
            // one.
            serverConnectionIsValid = false;
            ConnectionManager.send("check-connection");
            // Give the server a moment to answer before treating the connection as invalid
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The one-shot timer cancels itself so its thread ends after this run.
                    timer.cancel();
                    // If the activity is already closing there is nothing to finish.
                    if (!isFinishing() && !isDestroyed() && !serverConnectionIsValid) {
                        runOnUiThread(() -> finishOnInvalidConnection());
                    }
                }
            }, 1700);
        }
    }

    private void finishOnInvalidConnection() {
        // The guard makes a second call, from both the invalid answer and the timeout, do nothing.
        if (isFinishing() || isDestroyed())
            return;
        Log.w("PRIRIVEX_REMOTE", "Connection is invalid");
        ConnectionManager.disconnect();
        // Dropping the stored spec means doReconnect finds no server and will not retry this one.
        ConnectionManager.setLastServerSpec(null);
        hideLoadingDialog();
        showToast(getString(R.string.connection_lost));
        finishAndRemoveTask();
    }

}
