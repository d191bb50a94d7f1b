package com.obmerix.android.services;

import com.obmerix.android.models.ObmeRixMessage;
import com.obmerix.android.util.concurrent.ThreadPool;

/**
 * Sends each queued message to its destination.
 */
public final class MessageCourier extends QueueProcessor<ObmeRixMessage> {

    public MessageCourier(String name, ThreadPool threadPool, int maxRun) {
        super(name, threadPool, maxRun);
    }

    @Override
    public void processElement(ObmeRixMessage msg) throws Exception {
    }
}
