/*
 * Sends touch command strings to the server, in order, through ConnectionManager on one background
 * worker thread. The constructor starts the worker and then queues ten initial commands.
 * addMessage appends more from any thread. The worker drains the queue while isRunning holds, and
 * stopWorkerThread clears that flag.
 */
package com.pririvex.pririvex_tv_remote.minicap;

import android.util.Log;

import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class TouchScreenUtil {

    private final Queue<String> messagesQueue = new LinkedBlockingQueue<>();
    public volatile boolean isRunning = false;
    private final Thread workerThread;

    public TouchScreenUtil() {
        isRunning = true;
        workerThread = new Thread(new MessagesWorker(), "TS-MessagesWorker");
        workerThread.start();
        addInitialMessages();
    }

    private void addInitialMessages() {
        for (int i = 0; i < 10; i++) {
            // Queues "touch up" for indexes 0 to 9, each followed by a "c" line, ahead of any
            // message added later.
            messagesQueue.add("touch up " + i + "\nc\n");
        }
    }

    public void stopWorkerThread() {
        isRunning = false;
        if (workerThread != null) {
            try {
                workerThread.interrupt();
            } catch (Exception ignore) {
            }
        }
    }

    public void addMessage(String msg) {
        messagesQueue.add(msg);
    }

    private final class MessagesWorker implements Runnable {
        @Override
        public void run() {
            while (isRunning) {
                String polled = messagesQueue.poll();
                // Drains every queued message before isRunning is checked again, so a stop takes
                // effect only once the queue is empty.
                while (polled != null) {
                    ConnectionManager.send(polled);
                    polled = messagesQueue.poll();
                }
            }
            isRunning = false;
            Log.d("PRIRIVEX_REMOTE", "TouchScreenUtil.MessagesWorker socket work is ended...");
        }
    }

}
