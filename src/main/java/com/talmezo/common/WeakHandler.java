package com.talmezo.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Runs on the main thread and hands each message to its IMessageHandler, which it holds weakly so
 * that a pending message does not keep the handler alive.
 */
public class WeakHandler extends Handler {
    private final WeakReference<IMessageHandler> mMessageHandler;

    public WeakHandler(IMessageHandler messageHandler) {
        super(Looper.getMainLooper());
        mMessageHandler = new WeakReference<IMessageHandler>(messageHandler);
    }

    @Override
    public void handleMessage(Message msg) {
        IMessageHandler messageHandler = mMessageHandler.get();
        if (messageHandler != null) {
            messageHandler.handleMessageFromHandler(msg);
        }
    }
}
