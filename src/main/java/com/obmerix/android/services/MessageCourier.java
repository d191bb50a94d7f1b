/*
 * Counts each message from the moment it is queued until processElement returns, so that flush can
 * poll the count. A message goes over TCP when the internal socket controller claims it, and
 * otherwise as a datagram through the engine's UDP listener.
 */
package com.obmerix.android.services;

import com.obmerix.android.core.Log;
import com.obmerix.android.models.ObmeRixMessage;
import com.obmerix.android.services.nio.NioSocketController;
import com.obmerix.android.util.ByteUtils;
import com.obmerix.android.util.concurrent.ThreadPool;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends each queued message to its destination: over TCP when the socket controller says so,
 * else as a datagram from the UDP listener's socket.
 */
public final class MessageCourier extends QueueProcessor<ObmeRixMessage> {

    private static final String TAG = "FW.MessageCourier";

    private final AtomicInteger _pending = new AtomicInteger();

    public MessageCourier(String name, ThreadPool threadPool, int maxRun) {
        super(name, threadPool, maxRun);
    }

    @Override
    public void addElement(ObmeRixMessage msg) {
        // Counting before queuing means a runner can never decrement a message that is not yet
        // counted.
        _pending.incrementAndGet();
        super.addElement(msg);
    }

    @Override
    public void stop() {
        super.stop();
        // stop clears the queue, so those messages never reach processElement; without this reset,
        // flush would wait out its whole timeout.
        _pending.set(0);
    }

    /**
     * Waits until every queued message was sent, at most timeout milliseconds.
     */
    public void flush(long timeout) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeout;
        // Returns silently at the deadline even when messages remain, and a timeout of zero
        // returns at once.
        while (_pending.get() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    @Override
    public void processElement(ObmeRixMessage msg) throws Exception {
        try {
            if (msg.getDestinationAddress() == null) {
                Log.w(TAG, "No destination for a message of type " + msg.getType());
                return;
            }
            NioSocketController controller = NioSocketController.INTERNAL;
            if (controller != null && controller.isTCPMessage(msg)) {
                controller.getEntryAndSend(msg.getDestinationAddress(), msg.getDestinationPort(), msg, ByteUtils.uuidToHashCode(msg.remoteUUID));
            } else {
                Engine.INSTANCE.UDP_LISTENER.send(msg.toBytes(), msg.getDestinationAddress(), msg.getDestinationPort());
            }
        } finally {
            // Runs on the early return for a missing destination and on send exceptions too, so
            // every counted message is released.
            _pending.decrementAndGet();
        }
    }
}
