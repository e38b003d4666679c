package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.WtcpConstants;
import com.telraren.wave.thinclient.util.WtcIntegerObjectMapPlatform;

import java.util.Enumeration;

/**
 * Info about the current WTC connection.
 */
public class WtcConnectionStatistics
{
    private static final boolean VERBOSE_LOG  = false;
    private static final String TAG           = WtcLog.TAG(WtcConnectionStatistics.class);

    //---
    // locator specific
    //---
    private int locatorAttempts               = 0;
    private int locatorSuccess                = 0;

    //---
    // middleware specific
    //---
    private int proxyConnectAttempts          = 0;
    /**
     * These counters only count up between calls to reset(); nothing here decrements them.
     */
    private int proxyConnectSuccess           = 0;
    private int proxyDisconnects              = 0;
    /**
     * latency and jitter are public final, so callers update them directly; reset() here clears
     * both.
     */
    public final LatencyHistory latency       = new LatencyHistory();
    public final Jitter jitter                = new Jitter();
    private final WtcMessageCounter messageCounterTotal = new WtcMessageCounter();
    /**
     * Keyed by message type. Only the eight types 0 through 7 created in the constructor have
     * counters.
     */
    private final WtcIntegerObjectMapPlatform messageCounterByType = new WtcIntegerObjectMapPlatform();

    //---
    // constructor
    //---
    public WtcConnectionStatistics()
    {
        // The per-type counters are created once here and never added or removed later, so reset()
        // and toString() always cover exactly types 0 through 7.
        super();

        //---
        // statically create a counter for each message type (0..7)
        //---
        this.messageCounterByType.put(0, new WtcMessageCounter());
        // incTxed and incRxed expect a messageType from 0 through 7, since no counter exists for
        // any other type.
        this.messageCounterByType.put(1, new WtcMessageCounter());
        this.messageCounterByType.put(2, new WtcMessageCounter());
        this.messageCounterByType.put(3, new WtcMessageCounter());
        this.messageCounterByType.put(4, new WtcMessageCounter());
        this.messageCounterByType.put(5, new WtcMessageCounter());
        this.messageCounterByType.put(6, new WtcMessageCounter());
        this.messageCounterByType.put(7, new WtcMessageCounter());

        //---
        // reset all the counters to 0
        //---
        this.reset();
    }
    
    
    // ------------------------------------------------------------------------------------------------
    public void reset()
    {
        //---
        // locator specific
        //---
        this.locatorAttempts = 0;
        this.locatorSuccess = 0;

        //---
        // middleware specific
        //---
        this.proxyConnectAttempts = 0;
        this.proxyConnectSuccess = 0;
        this.proxyDisconnects = 0;

        //---
        // clear the totals
        //---
        this.messageCounterTotal.reset();

        //---
        // clear each of the individual messageTypeCounters
        //---
        Enumeration enumerator = this.messageCounterByType.keys();
        // Keys come back as Integer; byteValue() loses nothing for keys 0 through 7.
        while (enumerator.hasMoreElements())
        {
            //---
            // get the messageType
            //---
            byte messageType = ((Integer)enumerator.nextElement()).byteValue();

            //---
            // get the message counter for the messageType
            //---
            WtcMessageCounter messageCounter = (WtcMessageCounter)this.messageCounterByType.get(messageType);

            //---
            // reset the counter
            //---
            messageCounter.reset();
        }

        //---
        // clear latency
        //---
        this.latency.reset();

        //---
        // clear jitter
        //---
        this.jitter.reset();
    }


    // ------------------------------------------------------------------------------------------------
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append('{');
        sb.append("locatorAttempts=").append(this.locatorAttempts);
        sb.append(", locatorSuccess=").append(this.locatorSuccess);
        sb.append(", proxyConnectAttempts=").append(this.proxyConnectAttempts);
        sb.append(", proxyConnectSuccess=").append(this.proxyConnectSuccess);
        sb.append(", proxyDisconnects=").append(this.proxyDisconnects);
        sb.append(", messageCounterTotal=").append(this.messageCounterTotal);

        //---
        // append the counter of each messageType
        //---
        sb.append(", messageCounterByType={");
        Enumeration enumerator = this.messageCounterByType.keys();
        while (enumerator.hasMoreElements())
        {
            byte messageType = ((Integer)enumerator.nextElement()).byteValue();
            WtcMessageCounter messageCounter = (WtcMessageCounter)this.messageCounterByType.get(messageType);
            // Each type is printed through WtcpMessageType.toString, followed by ':' and its
            // counter.
            sb.append(WtcpConstants.WtcpMessageType.toString(messageType)).append(':').append(messageCounter);
            if (enumerator.hasMoreElements())
            {
                sb.append(", ");
            }
        }
        sb.append('}');

        // Jitter is not part of this text. log() below prints latency a second time through
        // latency.log().
        sb.append(", Latency=").append(this.latency);
        sb.append('}');

        return sb.toString();
    }
    
    
    // ------------------------------------------------------------------------------------------------
    public void log()
    {
        WtcLog.debug(TAG, "$STATISTICS: " + this.toString());

        this.latency.log();
    }
    

    // ------------------------------------------------------------------------------------------------
    //---
    // locator specific
    //---
    public void incLocatorAttempts()
    {
        this.locatorAttempts++;
    }
    
    public int getLocatorAttempts()
    {
        return this.locatorAttempts;
    }
    
    public void incLocatorSuccess()
    {
        this.locatorSuccess++;
    }
    
    public int getLocatorSuccess()
    {
        return this.locatorSuccess;
    }


    // ------------------------------------------------------------------------------------------------
    //---
    // middleware specific
    //---
    public void incProxyConnectAttempts()
    {
        this.proxyConnectAttempts++;
    }

    public int getProxyConnectAttempts()
    {
        return this.proxyConnectAttempts;
    }

    public void incProxyConnectSuccess()
    {
        this.proxyConnectSuccess++;
    }

    public int getProxyConnectSuccess()
    {
        return this.proxyConnectSuccess;
    }

    public void incProxyDisconnects()
    {
        this.proxyDisconnects++;
    }

    public int getProxyDisconnects()
    {
        return this.proxyDisconnects;
    }

    // ------------------------------------------------------------------------------------------------
    void incTxed(byte messageType, long length)
    {
        //---
        // increment the totals
        //---
        this.messageCounterTotal.incTxed(length);

        //---
        // increment the messageType specific counters
        //---
        this.getMessageCounterByType(messageType).incTxed(length);
    }

    // ------------------------------------------------------------------------------------------------
    void incRxed(byte messageType, long length)
    {
        //---
        // increment the totals
        //---
        this.messageCounterTotal.incRxed(length);

        //---
        // increment the messageType specific counters
        //---
        this.getMessageCounterByType(messageType).incRxed(length);
    }

    // ------------------------------------------------------------------------------------------------
    public WtcMessageCounter getMessageCounterTotal()
    {
        return this.messageCounterTotal;
    }

    // ------------------------------------------------------------------------------------------------
    public WtcMessageCounter getMessageCounterByType(byte messageType)
    {
        return (WtcMessageCounter)this.messageCounterByType.get(messageType);
    }

    // ------------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------------------
    public class WtcMessageCounter
    {
        /**
         * Counts are long, so byte totals hold far more than an int.
         */
        long txedMessages = 0L;
        long txedBytes    = 0L;
        long rxedMessages = 0L;
        long rxedBytes    = 0L;
        
        // ------------------------------------------------------------------------------------------------
        public long getTxedMessages()
        {
            return this.txedMessages;
        }

        // ------------------------------------------------------------------------------------------------
        public long getTxedBytes()
        {
            return this.txedBytes;
        }
        
        // ------------------------------------------------------------------------------------------------
        public long getRxedMessages()
        {
            return this.rxedMessages;
        }

        // ------------------------------------------------------------------------------------------------
        public long getRxedBytes()
        {
            return this.rxedBytes;
        }
        
        // ------------------------------------------------------------------------------------------------
        public void reset()
        {
            this.txedMessages = 0L;
            this.txedBytes    = 0L;
            this.rxedMessages = 0L;
            this.rxedBytes    = 0L;
        }

        // ------------------------------------------------------------------------------------------------
        void incTxed(long length)
        {
            // Each call counts one message and adds length to the byte total; a length of 0 still
            // counts a message.
            this.txedMessages++;
            this.txedBytes += length;
        }

        // ------------------------------------------------------------------------------------------------
        void incRxed(long length)
        {
            this.rxedMessages++;
            this.rxedBytes += length;
        }

        // ------------------------------------------------------------------------------------------------
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append('{');
            sb.append("TxedMessages=" + this.txedMessages);
            sb.append(", TxedBytes=" + this.txedBytes);
            sb.append(", RxedMessages=" + this.rxedMessages);
            sb.append(", RxedBytes=" + this.rxedBytes);
            sb.append('}');

            return sb.toString();
        }
    }

    // ------------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------------------
    public class Jitter
    {
        private final String TAG = WtcLog.TAG(Jitter.class);

        //---
        // determines how wide the average period is; ie. it shows the average latency over
        // the last 'N' total requests
        //---
        public static final int HISTORY_SIZE = 10;

        private long count;                  // number of request samples
        private long sumMs;                  // total latency ms ever
        private int  bestMs;                 // best latency
        private int  worstMs;                // worst latency
        private int  averageMs;              // average latency at any time = 0 + (1 / count) * SUM(0..count)
        
        private int  averageMsLastX;         // average latency of the last X total requests
        private int  sumMsLastX;             // holds the total latency for the most recent 'HISTORY_SIZE' requests
        private final long[] previousMs = new long[HISTORY_SIZE]; // holds the latencyMs of the last 'HISTORY_SIZE' requests

        //---
        // ctor
        //---
        // ------------------------------------------------------------------------------------------------
        public Jitter()
        {
            super();

            //---
            // reset the contents of the object
            //---
            this.reset();
        }

        public long getCount()
        {
            return this.count;
        }

        public long getSumMs()
        {
            return this.sumMs;
        }

        public int getBestMs()
        {
            return this.bestMs;
        }

        public int getWorstMs()
        {
            return this.worstMs;
        }

        public int getAverageMs()
        {
            return this.averageMs;
        }

        public int getAverageMsLastX()
        {
            return this.averageMsLastX;
        }

        // ------------------------------------------------------------------------------------------------
        public synchronized void reset()
        {
            this.count = 0L;
            this.sumMs = 0L;
            // These are sentinels that the first add() overwrites. Before any sample, getBestMs
            // returns Integer.MAX_VALUE and getWorstMs returns Integer.MIN_VALUE.
            this.bestMs = Integer.MAX_VALUE;
            this.worstMs = Integer.MIN_VALUE;
            this.averageMs = 0;
            this.averageMsLastX = 0;
            this.sumMsLastX = 0;
            java.util.Arrays.fill(this.previousMs, 0L);
        }
    
        // ------------------------------------------------------------------------------------------------
        public synchronized void log()
        {
            WtcLog.debug(TAG, "$JITTER: count=" + this.count + ", sumMs=" + this.sumMs);
        }

        // ------------------------------------------------------------------------------------------------
        //---
        // add the latencyMs value of the response to the jitter;
        //---
        public synchronized void add(int latencyMs)
        {
            //---
            // store the best response latency
            //---
            if (latencyMs < this.bestMs)
            {
                this.bestMs = latencyMs;
            }

            //---
            // store the worst response latency
            //---
            if (latencyMs > this.worstMs)
            {
                this.worstMs = latencyMs;
            }
    
            //---
            // this is the # of average responses that have effected the jitter since we last reset it.
            // an arithmetic average = sum( N1..Nx ) / x where x is the response count
            //---
            this.count++;
            
            this.sumMs += latencyMs;
            
            // Integer division truncates. Example: samples 10 and 15 give sumMs 25, count 2 and
            // averageMs 12.
            this.averageMs = (int)(this.sumMs / this.count);
    
            //---
            // wait until we have at least 'HISTORY_SIZE' samples before we can calculate the latest
            // 'HISTORY_SIZE' samples
            //---
            if (this.count >= HISTORY_SIZE)
            {
                //---
                // add in the latest latencyMs and subtract out the latencyMs that leaves the
                // 'HISTORY_SIZE' window (0 at the 10th sample)
                //---
                this.sumMsLastX -= this.previousMs[(int) ((this.count - 1) % HISTORY_SIZE)];
                // Reached from the 10th sample on, and the division below uses HISTORY_SIZE, not
                // count. Before that, sumMsLastX copies sumMs and averageMsLastX equals averageMs.
                // Example: samples 10, 20 and 30 give a sum of 60 and both averages 20.
                this.sumMsLastX += latencyMs;
                
                //---
                // this is the average response over the last 'HISTORY_SIZE' samples
                //---
                this.averageMsLastX = (this.sumMsLastX / HISTORY_SIZE);
            }
            else
            {
                //---
                // there are 'count' trans, so the sum of all trans is sum
                //---
                this.sumMsLastX = (int)this.sumMs;
    
                //---
                // we don't have enough data, so we can't compute the 'avg of trans over the last HISTORY_SIZE'.
                // so it will be the same as averageMs for now
                //---
                this.averageMsLastX = this.averageMs;
            }
            
            //---
            // remember the latest latencyMs in its slot of the window
            //---
            this.previousMs[(int) ((this.count - 1) % HISTORY_SIZE)] = latencyMs;
        }
    }

    // ------------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------------------
    public class LatencyHistory
    {
        private final String TAG = WtcLog.TAG(LatencyHistory.class);

        //---
        // determines how wide the average period is; ie. it shows the average latency over
        // the last 'N' total requests
        //---
        public static final int HISTORY_SIZE = 10;

        private long count;                  // number of request samples
        private long sumMs;                  // total latency ms ever
        private int  bestMs;                 // best latency
        private int  worstMs;                // worst latency
        private int  averageMs;              // average latency at any time = 0 + (1 / count) * SUM(0..count)
        
        private int  averageMsLastX;         // average latency of the last X total requests
        private int  sumMsLastX;             // holds the total latency for the most recent 'HISTORY_SIZE' requests
        private final long[] previousMs = new long[HISTORY_SIZE]; // holds the latencyMs of the last 'HISTORY_SIZE' requests
        private int  requestTimeoutMs;       // auto-timeout after this interval if no response from the server
        
        //---
        // ctor
        //---
        // ------------------------------------------------------------------------------------------------
        public LatencyHistory()
        {
            super();

            //---
            // reset the contents of the object
            //---
            this.reset();
        }

        public long getCount()
        {
            return this.count;
        }

        public long getSumMs()
        {
            return this.sumMs;
        }

        public int getBestMs()
        {
            return this.bestMs;
        }

        public int getWorstMs()
        {
            return this.worstMs;
        }

        public int getAverageMs()
        {
            return this.averageMs;
        }

        public int getAverageMsLastX()
        {
            return this.averageMsLastX;
        }

        public int getRequestTimeoutMs()
        {
            return this.requestTimeoutMs;
        }

        // ------------------------------------------------------------------------------------------------
        public synchronized void reset()
        {
            this.count = 0L;
            this.sumMs = 0L;
            this.bestMs = Integer.MAX_VALUE;
            // As in Jitter, these sentinels are overwritten by the first add().
            this.worstMs = Integer.MIN_VALUE;
            this.averageMs = 0;
            this.averageMsLastX = 0;
            this.sumMsLastX = 0;
            java.util.Arrays.fill(this.previousMs, 0L);
            // 30000 ms is the timeout reported before any sample; the first add() replaces it with
            // a value derived from latency.
            this.requestTimeoutMs = 30000;
        }
    
        // ------------------------------------------------------------------------------------------------
        public synchronized void log()
        {
            WtcLog.debug(TAG, "$LATENCY: " + this);
        }

        // ------------------------------------------------------------------------------------------------
        //---
        // add the latencyMs value of the response to the latency history;
        // this adds a latency sample;
        // returns the suggested request timeout interval = HistoryAverage * 2 + 10 seconds
        //---
        public synchronized int add(int latencyMs)
        {
            //---
            // store the best response latency
            //---
            if (latencyMs < this.bestMs)
            {
                this.bestMs = latencyMs;
            }

            //---
            // store the worst response latency
            //---
            if (latencyMs > this.worstMs)
            {
                this.worstMs = latencyMs;
            }

            //---
            // this is the # of average responses that have effected the latency history since we last reset it
            //
            // an arithmetic average of N is the sum of all values( N1..Nx ) / x
            //---
            this.count++;
            
            this.sumMs += latencyMs;
            
            // Truncates like Jitter. Example: samples 100 and 101 give averageMs 100.
            this.averageMs = (int)(this.sumMs / this.count);
    
            //---
            // wait until we have at least 'HISTORY_SIZE' samples before we can calculate the latest
            // 'HISTORY_SIZE' samples
            //---
            if (count >= HISTORY_SIZE)
            {
                //---
                // add in the latest latencyMs and subtract out the latencyMs that leaves the
                // 'HISTORY_SIZE' window (0 at the 10th sample)
                //---
                this.sumMsLastX -= this.previousMs[(int) ((this.count - 1) % HISTORY_SIZE)];
                // Reached from the 10th sample on. Before that, averageMsLastX simply equals
                // averageMs.
                this.sumMsLastX += latencyMs;
                
                //---
                // this is the average response over the last 'HISTORY_SIZE' samples
                //---
                this.averageMsLastX = (this.sumMsLastX / LatencyHistory.HISTORY_SIZE);
            }
            else
            {
                //---
                // there are 'count' trans, so the sum of all trans is sum
                //---
                this.sumMsLastX = (int)sumMs;
    
                //---
                // we don't have enough data, so we can't compute the 'avg of trans over the last HISTORY_SIZE'.
                // so it will be the same as averageMs for now
                //---
                this.averageMsLastX = this.averageMs;
            }
            
            //---
            // the request_timeout_interval at any time is HIGHEST_AVERAGE_TIME_IN_MS * 2, plus 10 seconds
            //---
            int averageMsHighest = Math.max(this.averageMs, this.averageMsLastX);
            // Taking the larger average lets a recent rise in latency lengthen the timeout at
            // once. Example: averageMs 200 and averageMsLastX 350 give 350 * 2 + 10000 = 10700 ms.
            // Non-negative samples never give less than 10000.
            this.requestTimeoutMs = ((averageMsHighest * 2) + 10000);
    
            //---
            // remember the latest latencyMs in its slot of the window
            //---
            this.previousMs[(int) ((this.count - 1) % HISTORY_SIZE)] = latencyMs;

            // The same value is kept for getRequestTimeoutMs until the next add() or reset().
            return this.requestTimeoutMs;
        }

        // ------------------------------------------------------------------------------------------------
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append('{');
            sb.append("count=" + this.count);
            sb.append(", sumMs=" + this.sumMs);
            sb.append(", bestMs=" + this.bestMs);
            sb.append(", worstMs=" + this.worstMs);
            sb.append(", averageMs=" + this.averageMs);
            sb.append(", sumMsLastX=" + this.sumMsLastX);
            sb.append(", averageMsLastX=" + this.averageMsLastX);
            sb.append(", requestTimeoutMs=" + this.requestTimeoutMs);
            sb.append('}');

            return sb.toString();
        }
    }
}
