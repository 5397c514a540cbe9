/*
 * Holds back message handling while paused: messages that arrive during a pause are copied into a
 * queue, and resume() reposts them in their original order so that subclasses receive them through
 * internalHandleMessage.
 */
package com.qualevik.fido.client.sdk.handler;

import android.os.Handler;
import android.os.Message;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class PausableHandler extends Handler {

    Queue<Message> pendingMessages = new ConcurrentLinkedQueue<>();
    boolean paused = false;

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        while (!pendingMessages.isEmpty()) {
            sendMessage(pendingMessages.remove());
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (paused) {
            // A copy is queued because the Looper recycles the original message once handleMessage
            // returns.
            pendingMessages.add(Message.obtain(msg));
        } else {
            internalHandleMessage(msg);
        }
    }

    protected abstract void internalHandleMessage(Message msg);
}
