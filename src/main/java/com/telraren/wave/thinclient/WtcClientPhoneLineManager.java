package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.protocol.types.WtcpStringList;
import com.telraren.wave.thinclient.util.WtcString;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * this class owns the phone lines.
 */
public class WtcClientPhoneLineManager
{
    //---
    // the default number of seconds to wait before reactivating a phone line
    //---
    public static final int REACTIVATE_INTERVAL_SECONDS_DEFAULT      = 30;

    //---
    // the log tag for this class
    //---
    private static final String TAG                                  = WtcLog.TAG(WtcClientPhoneLineManager.class);

    //---
    // object synchronization lock for this session
    //---
    private final Object mSyncLock                                   = new Object();

    //---
    // the parent client
    //---
    private final WtcClient mClient;

    //---
    // the listener for notifications for this session
    //---
    private final WtcClientListener mListener;

    //---
    // the phone line numbers on this client
    //---
    private final Vector mPhoneLineNumbers                           = new Vector();

    //---
    // the phone lines on this client
    // key=phoneLineNumber, value=WtcClientPhoneLine
    //---
    private final Hashtable mPhoneLines                              = new Hashtable();

    //---
    // a hashtable to map a phone line activation transactionId to the matching phone line number
    // key=Integer(transactionId), value=phoneLineNumber
    //---
    private final Hashtable mLineActivationTransactionIdToPhoneLine  = new Hashtable();

    //---
    // a hashtable to keep track of timer tasks for reactivating a phone line after it has been deactivated
    //---
    private final Hashtable mReactivationTimerTasks                  = new Hashtable();

    //---
    // how long in seconds to wait before reactivating a phone line that has been unexpectedly deactivated by the server;
    // a value of <= 0 turns off the reactivation functionality
    //---
    private int mReactivateIntervalSeconds                           = REACTIVATE_INTERVAL_SECONDS_DEFAULT;

    //---
    // this is a timer to reactivate phone lines that have been deactivated
    //---
    private Timer mReactivationTimer;


    //---
    // this class keeps track of all the phone lines on a single client.
    //---
    protected WtcClientPhoneLineManager(WtcClient client, WtcClientListener listener, WtcStack stack, WtcpStringList phoneLineNumbers)
    {
        // The stack is not stored; it is only passed to each new line. All four arguments are
        // checked before any field is set.
        super();

        //---
        // validate parms
        //---
        if (client == null)
        {
            throw new IllegalArgumentException("client cannot be null");
        }

        if (listener == null)
        {
            throw new IllegalArgumentException("listener cannot be null");
        }

        if (stack == null)
        {
            throw new IllegalArgumentException("stack cannot be null");
        }

        if (phoneLineNumbers == null)
        {
            throw new IllegalArgumentException("phoneLineNumbers cannot be null");
        }

        //---
        // save parms
        //---
        this.mClient     = client;
        this.mListener   = listener;

        //---
        // create a new reactivation timer
        //---
        this.mReactivationTimer = new Timer();

        //---
        // create a new phone line for every phone number in the list of phone line numbers
        //---
        Enumeration enumerator = phoneLineNumbers.elements();
        // mPhoneLineNumbers keeps the order of the input list, and getPhoneLine(int) indexes into
        // that order. An empty list leaves the manager with no lines, so every lookup returns
        // null.
        while (enumerator.hasMoreElements())
        {
            //---
            // get the next phone line number
            //---
            String phoneLineNumber = (String)enumerator.nextElement();

            //---
            // add the phone line number into the phone line numbers list
            //---
            this.mPhoneLineNumbers.addElement(phoneLineNumber);

            //---
            // create a new phone line and add it to the phone lines list
            //---
            WtcClientPhoneLine phoneLine = new WtcClientPhoneLine(stack, this, phoneLineNumber);
            // A repeated number goes into mPhoneLineNumbers twice, but here the later line
            // replaces the earlier one, so both indexes resolve to the same line object. Each
            // element must be a String or the cast above throws ClassCastException.
            this.mPhoneLines.put(phoneLineNumber, phoneLine);
        }
    }


    // ------------------------------------------------------------------------------------------------------------
    //---
    // prepare the object for destruction
    //---
    protected void reset()
    {
        // Only the timer and the pending-transaction map are cleared; the phone lines stay. After
        // this, reactivationTimerStart schedules nothing. An activation response still in flight
        // finds no line, so only onPhoneLineSetActive is raised for it.
        final String signature = "reset()";
        WtcLog.info(TAG, "+"+signature);
        {
            //---
            // synchronize the lock for this object
            //---
            synchronized (mSyncLock)
            {
                //---
                // destroy the reactivation timer
                //---
                if (mReactivationTimer != null)
                {
                    // A cancelled Timer cannot accept new tasks, so the field is nulled and
                    // reactivationTimerStart checks for null before scheduling. A task that is
                    // already running is allowed to finish.
                    mReactivationTimer.cancel();
                    mReactivationTimer = null;
                }

                //---
                // clear the other resources to help them be GC'ed
                //---
                mReactivationTimerTasks.clear();
                mLineActivationTransactionIdToPhoneLine.clear();
            }
        }
        WtcLog.info(TAG, "-"+signature);
    }


    // ------------------------------------------------------------------------------------------------------------
    //---
    // return the phone call manager for all the phone lines on this client
    //---
    public WtcClientPhoneCallManager getPhoneCallManager()
    {
        return this.mClient.getPhoneCallManager();
    }


    // ------------------------------------------------------------------------------------------------------------
    public Enumeration getPhoneLineNumbers()
    {
        // Enumerates the live Vector without taking mSyncLock. The order matches the list given to
        // the constructor, duplicates included.
        return this.mPhoneLineNumbers.elements();
    }


    // -------------------------------------------------------------------------------------------------------------
    //---
    // return the number of phone lines on this client
    //---
    public int getPhoneLineCount()
    {
        // Counts numbers, not distinct lines, so a duplicated number is counted twice.
        return this.mPhoneLineNumbers.size();
    }


    // -------------------------------------------------------------------------------------------------------------
    //---
    // return the n-th phoneline from the list of phone lines
    //---
    public WtcClientPhoneLine getPhoneLine(int phoneLineIndex)
    {
        WtcClientPhoneLine phoneLine = null;

        // An out-of-range index, negative included, returns null rather than throwing.
        synchronized (this.mSyncLock)
        {
            //---
            // try to use the index to find the matching line number
            //---
            if ((phoneLineIndex >= 0) && (phoneLineIndex < this.mPhoneLineNumbers.size()))
            {
                //---
                // get the phone line number that matches the index
                //---
                String phoneLineNumber = (String)this.mPhoneLineNumbers.elementAt(phoneLineIndex);
                if (phoneLineNumber != null)
                {
                    // mSyncLock is re-entered here; Java monitors are reentrant, so this does not
                    // block.
                    phoneLine = getPhoneLine(phoneLineNumber);
                }
            }
        }

        return phoneLine;
    }


    // -------------------------------------------------------------------------------------------------------------
    //---
    // get a phone line by a phone line number
    //---
    public WtcClientPhoneLine getPhoneLine(String phoneLineNumber)
    {
        synchronized (this.mSyncLock)
        {
            // Hashtable rejects a null key with NullPointerException; an unknown number returns
            // null.
            return ((WtcClientPhoneLine)this.mPhoneLines.get(phoneLineNumber));
        }
    }


    // -------------------------------------------------------------------------------------------------------------
    //---
    // set how long a phone line should wait before being reactivated after being deactivated by
    // the server; if seconds value is <=0, then the 'feature' will be turned off
    //---
    public void setReactivateIntervalSeconds(int seconds)
    {
        synchronized (mSyncLock)
        {
            // Only later calls to reactivationTimerStart see the new value, and a task already
            // scheduled keeps its old delay. Zero or a negative value stops new timers but does
            // not cancel pending ones.
            this.mReactivateIntervalSeconds = seconds;
        }
    }


    // -------------------------------------------------------------------------------------------------------------
    //---
    // start a timer to reactivate a phone line after the reactivation interval
    //---
    protected void reactivationTimerStart(WtcClientPhoneLine phoneLine)
    {
        // Each line has at most one pending task, because any earlier task is cancelled before a
        // new one is stored. That cancel logs a warning when nothing was pending, which is the
        // normal case on the first start.
        final String signature = "reactivationTimerStart(phoneLine="+phoneLine+")";
        WtcLog.info(TAG, "+"+signature);
        {
            //---
            // lock the object
            //---
            synchronized (this.mSyncLock)
            {
                //---
                // make sure the reactivation feature is turned on
                //---
                if (this.mReactivateIntervalSeconds > 0)
                {
                    //---
                    // cancel any existing timer for this phone line
                    //---
                    reactivationTimerCancel(phoneLine);

                    //---
                    // make sure the timer is available
                    //---
                    if (mReactivationTimer != null)
                    {
                        //---
                        // schedule a new timer task that will reactivate the phone line
                        //---
                        final ReactivationTimerTask task = new ReactivationTimerTask(phoneLine);
                        // The task is recorded before it is scheduled, so reactivationTimerCancel
                        // can find it under the same phoneLine key.
                        this.mReactivationTimerTasks.put(phoneLine, task);
    
                        //---
                        // schedule the task to run once after the reactivation interval
                        //---
                        final int delayMs = this.mReactivateIntervalSeconds * 1000;
    
                        WtcLog.warn(TAG, "reactivationTimerStart: +mReactivationTimer.schedule(task, "+delayMs+")");
                        // Runs once, with no repeat period. For example, the default 30 seconds
                        // gives a 30000 ms delay. Seconds above 2147483 overflow the int multiply
                        // to a negative delay, which Timer.schedule rejects with
                        // IllegalArgumentException.
                        this.mReactivationTimer.schedule(task, delayMs);
                        WtcLog.warn(TAG, "reactivationTimerStart: -mReactivationTimer.schedule(task, "+delayMs+")");
                    }
                }
            }
        }
        WtcLog.info(TAG, "-"+signature);
    }


    // -------------------------------------------------------------------------------------------------------------
    //---
    // cancel the timer to reactivate a phone line
    //---
    protected void reactivationTimerCancel(WtcClientPhoneLine phoneLine)
    {
        final String signature = "reactivationTimerCancel(phoneLine="+phoneLine+")";
        WtcLog.info(TAG, "+"+signature);
        {
            //---
            // lock the object
            //---
            synchronized (this.mSyncLock)
            {
                //---
                // get the timer task for the phone line
                //---
                ReactivationTimerTask task = (ReactivationTimerTask)this.mReactivationTimerTasks.remove(phoneLine);

                //---
                // make sure there is a task
                //---
                if (task != null)
                {
                    //---
                    // cancel the task
                    //---
                    WtcLog.warn(TAG, "reactivationTimerCancel: +task.cancel()");
                    // TimerTask.cancel stops a task that has not run yet; a task already running
                    // completes. A task that has already run stays in mReactivationTimerTasks
                    // until the next cancel, start or reset, because run() never removes it.
                    // Cancelling it then has no effect.
                    task.cancel();
                    WtcLog.warn(TAG, "reactivationTimerCancel: -task.cancel()");
                }
                else
                {
                    //---
                    // log a warning
                    //---
                    WtcLog.warn(TAG, "mReactivationTimerTasks.remove("+phoneLine+") returned null!");
                }
            }
        }
        WtcLog.info(TAG, "-"+signature);
    }

    
    // ------------------------------------------------------------------------------------------------------------
    //---
    // asynchronously activate 1 or more phone lines
    //---
    public Integer activate(String[] phoneLineNumbers)
    {
        //---
        // LIMITATION: we only activate the first phone line in the list for now
        //---
        final String phoneLineNumber = phoneLineNumbers[0];

        //---
        // get the phone line that matches the phone line number
        //---
        WtcClientPhoneLine phoneLine = getPhoneLine(phoneLineNumber);

        //---
        // make sure there is a line that matches the line number
        //---
        return ((phoneLine == null) ? null : activate(phoneLine, true/*on*/));
    }


    // ------------------------------------------------------------------------------------------------------------
    //---
    // asynchronously activate 1 or more phone lines
    //---
    public Integer activate(WtcpStringList phoneLineNumbers)
    {
        //---
        // LIMITATION: we only activate the first phone line in the list for now
        //---
        final String phoneLineNumber = phoneLineNumbers.elementAt(0);

        //---
        // get the phone line that matches the phone line number
        //---
        WtcClientPhoneLine phoneLine = getPhoneLine(phoneLineNumber);

        //---
        // make sure there is a line that matches the line number
        //---
        return ((phoneLine == null) ? null : phoneLine.activate(true/*on*/));
    }

    
    // ------------------------------------------------------------------------------------------------------------
    //---
    // activate or deactivate the current phone line on the server.
    // deactivating the phone line is not currently supported.
    //---
    public Integer activate(WtcClientPhoneLine phoneLine, boolean on)
    {
        // Declared outside the try so the finally block can log it. It stays null if an exception
        // escapes.
        Integer result = null;
        try
        {
            WtcLog.info(TAG, "+"+"activate(phoneLine="+phoneLine+", on="+on+")");

            //---
            // assume the phone line is not activated
            //---
            phoneLine.mIsActivated = false;

            //---
            // deactivation is not implemented
            //---
            if (!on)
            {
                // mIsActivated was already cleared above, so a rejected deactivation still leaves
                // the line marked not activated.
                throw new UnsupportedOperationException("phone line deactivation is currently not supported");
            }

            //---
            // get the phone number from the line
            //---
            String phoneLineNumber = phoneLine.getNumber();

            //---
            // activate the line and get the transactionId
            //---
            Integer transactionId = phoneLine.getStack().sendPhoneLineSetActive(phoneLineNumber);
            // A null transactionId records nothing and is returned as-is, so no later response can
            // be matched to this line.
            if (transactionId != null)
            {
                //---
                // associate the transactionId to the phone line
                //---
                synchronized (this.mSyncLock)
                {
                    // The number, not the line object, is stored, and onPhoneLinesSetActive looks
                    // the line up again. An entry leaves only when its response arrives or on
                    // reset().
                    mLineActivationTransactionIdToPhoneLine.put(transactionId, phoneLineNumber);
                }
            }

            //---
            // return the transactionId
            //---
            return (result = transactionId);
        }
        finally
        {
            WtcLog.info(TAG, "-"+"activate(phoneLine="+phoneLine+", on="+on+"); return "+result);
        }
    }


    // ------------------------------------------------------------------------------------------------------------
    //---
    // callback for when phone line(s) are being activated asynchronously
    //---
    protected void onPhoneLinesSetActive(WtcpControlHeader controlHeader, WtcpErrorCode errorCode)
    {
        // errorCode must not be null. isOK() is evaluated before the try so the finally block logs
        // at the same level as entry, and a null here throws before anything is logged.
        final String signature = "onPhoneLinesSetActive(..., errorCode="+errorCode+")";
        final boolean isOK = errorCode.isOK();
        try
        {
            //---
            // log the entry into this method and if the errorCode indicates success or failure
            //---
            if (isOK)
            {
                WtcLog.info(TAG, "+"+signature);
            }
            else
            {
                WtcLog.warn(TAG, "+"+signature);
            }

            //---
            // get the transactionId from the controlHeader
            //---
            Integer transactionId = new Integer(controlHeader.transactionId);

            //---
            // lookup the phone line for the transaction and remove it from the list of pending transactions
            //---
            final WtcClientPhoneLine phoneLine;
            // Remove and lookup share one lock, so each transactionId is matched at most once. A
            // repeated or unknown response finds no line and only logs a warning.
            synchronized (this.mSyncLock)
            {
                //---
                // remove the phone line number for this transaction id
                //---
                String phoneLineNumber = (String)mLineActivationTransactionIdToPhoneLine.remove(transactionId);

                //---
                // get the phone line for this phone line number (an unknown transaction has none)
                //---
                phoneLine = (phoneLineNumber == null) ? null : this.getPhoneLine(phoneLineNumber);
            }

            //---
            // if we have a phoneLine, send a status message back to the client
            //---
            boolean onPhoneLineActivatingWasHandled = false;
            // A timer is started on success as well as on error code 26. If no OK status for the
            // line arrives within the interval, the task activates the line again;
            // onPhoneLineStatus cancels the timer when an OK status does arrive.
            // onPhoneLineSetActive is raised whenever onPhoneLineActivating returns false or no
            // line was found.
            if (phoneLine != null)
            {
                //---
                // start a timer to reactivate the phone line on success or on error code 26
                //---
                if (errorCode.isOK() || (errorCode.getErrorCode() == WtcpErrorCode.CODE_TRY_AGAIN_LATER))
                {
                    //---
                    // set a timer to reactivate the phone line
                    //---
                    reactivationTimerStart(phoneLine);
                }

                //---
                // make sure the listener is available
                //---
                if (mListener != null)
                {
                    //---
                    // notify the listener that the phone line is being activated
                    //---
                    onPhoneLineActivatingWasHandled = mListener.onPhoneLineActivating
                    (
                        mClient,
                        controlHeader.getOpType(),
                        controlHeader.transactionId,
                        phoneLine,
                        errorCode
                    );
                }
            }
            else
            {
                //---
                // log a warning
                //---
                WtcLog.warn(TAG, "mLineActivationTransactionIdToPhoneLine.remove("+transactionId+") returned null!");
            }

            //---
            // make sure the listener is available
            // and onPhoneLineActivating() was not successfully handled by the
            // sub-class (this will allow a class to sub-class the WtcClientListenerBase
            // to handle phone line activating -and- status -and- errors on one method)
            //---
            if (!onPhoneLineActivatingWasHandled && (mListener != null))
            {
                //---
                // notify the listener of the phone line activation result
                //---
                mListener.onPhoneLineSetActive
                (
                    mClient,
                    controlHeader.getOpType(),
                    controlHeader.transactionId,
                    errorCode/*status(ok,fail)*/
                );
            }
        }
        finally
        {
            //---
            // log the exit from this method and if the errorCode indicates success or failure
            //---
            if (isOK)
            {
                WtcLog.info(TAG, "-"+signature);
            }
            else
            {
                WtcLog.warn(TAG, "-"+signature);
            }
        }
    }


    // ------------------------------------------------------------------------------------------------------------
    //---
    // callback for when a phone line status is received
    //---
    protected void onPhoneLineStatus(WtcpControlHeader controlHeader, String phoneLineNumber, WtcpErrorCode errorCode)
    {
        // errorCode must not be null. isOK is taken before the try for the same logging reason as
        // in onPhoneLinesSetActive.
        final String signature = "onPhoneLineStatus(..., phoneLineNumber=" + WtcString.quote(phoneLineNumber) + ", errorCode=" + errorCode + ")";
        final boolean isOK = errorCode.isOK();
        try
        {
            //---
            // log the entry into this method and if the errorCode indicates success or failure
            //---
            if (isOK)
            {
                WtcLog.info(TAG, "+"+signature);
            }
            else
            {
                WtcLog.warn(TAG, "+"+signature);
            }

            //---
            // get the phone line for the phone line number
            //---
            WtcClientPhoneLine phoneLine = getPhoneLine(phoneLineNumber);

            //---
            // make sure there is a phone line
            //---
            boolean onPhoneLineActivatedWasHandled = false;
            // An unknown number changes no state and skips the specific callbacks, so the listener
            // only gets onPhoneLineStatus with the raw number. For a known line, OK marks it
            // activated and cancels any pending reactivation. Any failure marks it not activated,
            // but only error code 26 schedules a new reactivation.
            if (phoneLine != null)
            {
                //---
                // save the success result
                //---
                phoneLine.mIsActivated = isOK;

                //---
                // determine if the phone line has been activated or deactivated
                //---
                if (isOK)
                {
                    //---
                    // cancel the reactivation timer
                    //---
                    reactivationTimerCancel(phoneLine);

                    //---
                    // make sure the listener is available
                    //---
                    if (mListener != null)
                    {
                        //---
                        // notify the listener that the phone line has been activated
                        //---
                        onPhoneLineActivatedWasHandled = mListener.onPhoneLineActivated
                        (
                            mClient,
                            controlHeader.getOpType(),
                            controlHeader.transactionId,
                            phoneLine
                        );
                    }
                }
                else
                {
                    //---
                    // on error code 26, start a new timer to automatically reactivate the line after the reactivation interval
                    //---
                    if (errorCode.getErrorCode() == WtcpErrorCode.CODE_TRY_AGAIN_LATER)
                    {
                        //---
                        // set a timer to reactivate the phone line
                        //---
                        reactivationTimerStart(phoneLine);
                    }

                    //---
                    // make sure the listener is available
                    //---
                    if (mListener != null)
                    {
                        //---
                        // notify the listener that the phone line has been deactivated
                        //---
                        onPhoneLineActivatedWasHandled = mListener.onPhoneLineDeactivated
                        (
                            mClient,
                            controlHeader.getOpType(),
                            controlHeader.transactionId,
                            phoneLine,
                            errorCode
                        );
                    }
                }
            }

            //---
            // make sure the listener is available
            // and onPhoneLineActivated[d]() was not successfully handled by the
            // sub-class (this will allow a class to sub-class the WtcClientListenerBase
            // to handle phone line status on one method)
            //---
            if (!onPhoneLineActivatedWasHandled && (mListener != null))
            {
                //---
                // send the status event notification
                //---
                mListener.onPhoneLineStatus
                (
                    mClient,
                    controlHeader.getOpType(),
                    controlHeader.transactionId,
                    phoneLineNumber,
                    errorCode
                );
            }
        }
        finally
        {
            //---
            // log the exit from this method and if the errorCode indicates success or failure
            //---
            if (isOK)
            {
                WtcLog.info(TAG, "-"+signature);
            }
            else
            {
                WtcLog.warn(TAG, "-"+signature);
            }
        }
    }


    // ------------------------------------------------------------------------------------------------------------
    //---
    // A TimerTask that reactivates a phone line
    //---
    private static class ReactivationTimerTask extends TimerTask
    {
        private static final String TAG = WtcLog.TAG(ReactivationTimerTask.class);

        /**
         * As a static class holding only the line, the task keeps no reference to the manager and
         * never removes its own entry from mReactivationTimerTasks.
         */
        private final WtcClientPhoneLine mPhoneLine;

        public ReactivationTimerTask(WtcClientPhoneLine phoneLine)
        {
            this.mPhoneLine = phoneLine;
        }

        //---
        // this method gets called by the timer when the task interval elapses
        //---
        public void run()
        {
            // run() executes on the Timer's background thread without holding mSyncLock.
            WtcLog.info(TAG, "+run()");
            // Catching here keeps the Timer thread alive. An exception escaping a TimerTask ends
            // that thread, after which every schedule call on the Timer throws
            // IllegalStateException.
            try
            {
                //---
                // todo: ideally, we should have some sort of backoff policy here in case the
                // re-activation does not occur successfully on the 1st try.
                //---
                this.mPhoneLine.activate(true/*on*/);
            }
            catch (Exception e)
            {
                // Nothing retries after a failure. The line is only rescheduled by a later
                // activation response or a status with error code 26.
                WtcLog.error(TAG, "run: EXCEPTION", e);
            }
            WtcLog.info(TAG, "-run()");
        }
    }

}
