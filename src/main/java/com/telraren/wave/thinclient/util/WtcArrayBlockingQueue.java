package com.telraren.wave.thinclient.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A producer/consumer FIFO: add never blocks, poll waits up to the given time.
 */
public class WtcArrayBlockingQueue {
    private final String mName;
    private final LinkedBlockingQueue<Object> mQueue = new LinkedBlockingQueue<Object>();

    public WtcArrayBlockingQueue(String name) {
        mName = name;
    }

    /** Nothing to trim: the linked queue frees its nodes as it goes. */
    public void maintenance() {
    }

    public void clear() {
        mQueue.clear();
    }

    public void add(Object item) {
        mQueue.add(item);
    }

    /** @return the head, or null when nothing came within timeoutMs. */
    public Object poll(int timeoutMs) throws InterruptedException {
        return mQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public String toString() {
        return mName + "(" + mQueue.size() + ")";
    }
}
