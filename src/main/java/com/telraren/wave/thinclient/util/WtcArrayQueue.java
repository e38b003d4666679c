package com.telraren.wave.thinclient.util;

import java.util.ArrayDeque;

/**
 * A FIFO of objects; not thread-safe, callers lock it themselves. The name is for diagnostics.
 */
public class WtcArrayQueue {
    private final String mName;
    private ArrayDeque<Object> mQueue = new ArrayDeque<Object>();

    public WtcArrayQueue(String name) {
        mName = name;
    }

    /** Drops the spare capacity; with force, the pooled items too. */
    public void maintenance(boolean force) {
        mQueue = force ? new ArrayDeque<Object>() : new ArrayDeque<Object>(mQueue);
    }

    public void add(Object item) {
        mQueue.add(item);
    }

    public Object remove() {
        return mQueue.remove();
    }

    public int size() {
        return mQueue.size();
    }

    public boolean isEmpty() {
        return mQueue.isEmpty();
    }

    @Override
    public String toString() {
        return mName + "(" + mQueue.size() + ")";
    }
}
