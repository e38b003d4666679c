/*
 * Recycles WtcpMessage objects through a queue so that callers can reuse message buffers instead
 * of allocating new ones. Every access to the queue synchronizes on the queue itself. get() either
 * returns a queued message after reset() or builds a fresh one, and the other get overloads then
 * fill in a header, a media sub-header, or a control sub-header with payload values. Messages
 * return to the pool through add().
 */
package com.telraren.wave.thinclient.protocol;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.headers.WtcpHeader;
import com.telraren.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.telraren.wave.thinclient.util.WtcArrayQueue;

public class WtcpMessagePool {
    private static final String TAG = WtcLog.TAG(WtcpMessagePool.class);

    private final WtcArrayQueue pool;

    public WtcpMessagePool() {
        pool = new WtcArrayQueue("QueueWtcpMessagePool");
    }

    public void maintenance(boolean force) {
        synchronized (pool) {
            pool.maintenance(force);
        }
    }

    public void add(final WtcpMessage item) {
        synchronized (pool) {
            pool.add(item);
        }
    }

    /**
     * Only get() calls this, after it has found the queue non-empty and while it still holds the
     * same lock, so another thread cannot run between the size check and the removal.
     */
    protected WtcpMessage remove(boolean reset) {
        synchronized (pool) {
            WtcpMessage item = (WtcpMessage) pool.remove();
            if (reset) {
                item.reset();
            }
            return item;
        }
    }

    public WtcpMessage get() {
        synchronized (pool) {
            if (pool.size() == 0) {
                return new WtcpMessage();
            } else {
                return remove(true);
            }
        }
    }

    public WtcpMessage get(WtcpHeader header) {
        // The call to setHeader() resets the buffer length.
        WtcpMessage result = get();

        result.setHeader(header);

        // Position the stream just after the header.
        result.stream.setPosition(header.getSize());

        return result;
    }

    public WtcpMessage get(byte messageType) {
        return get(new WtcpHeader(messageType, 0, 0));
    }

    public WtcpMessage get(final WtcpMediaHeader subHeader) {
        WtcpMessage result = get();

        result.setSubHeader(subHeader);

        return result;
    }

    public WtcpMessage get(int opCode) {
        return get(opCode, null);
    }

    public WtcpMessage get(int opCode, Object[] values) {
        // Op type 1 is a request.
        return get(WtcpConstants.WtcpOpType.Request, opCode, values);
    }

    public WtcpMessage get(int opType, int opCode) {
        return get(opType, opCode, null);
    }

    public WtcpMessage get(int opType, int opCode, Object[] values) {
        return get(new WtcpControlHeader(new WtcpControlHeader.WtcpVersionedOpCode(opType, opCode)), values);
    }

    public WtcpMessage get(WtcpControlHeader subHeader) {
        return get(subHeader, null);
    }

    /**
     * setSubHeader() writes the sub-header, sets the header's message type and payload length, and
     * leaves the stream position at the sub-header's payload offset, so the values are appended
     * right after it. A null values array appends nothing.
     */
    public WtcpMessage get(WtcpControlHeader subHeader, Object[] values) {
        WtcpMessage result = get();

        result.setSubHeader(subHeader);
        result.payloadAppend(values);

        return result;
    }
}
