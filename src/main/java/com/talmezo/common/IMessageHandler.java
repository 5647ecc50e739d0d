package com.talmezo.common;

import android.os.Message;

/**
 * Receives the messages of a WeakHandler.
 */
public interface IMessageHandler {
    void handleMessageFromHandler(Message msg);
}
