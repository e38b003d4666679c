/*
 * Builds the shared preferences, platform manager and session manager at startup and hands them to
 * activities through the getters. It also tracks endpoint mode, which is true while a private
 * phone call is connected or the user has selected the endpoint tab. Session manager messages
 * drive the call flag through handleMessage, and the UI drives the tab flag through
 * setIsEndpointTabManuallySelected. Each setter compares the mode before and after its change and
 * notifies the registered listeners only when the mode flipped.
 */
package com.telraren.wave.communicator.oem;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Message;

import com.telraren.wave.communicator.oem.data.PreferencesOem;
import com.telraren.wave.communicator.oem.session.WaveSessionManagerOem;
import com.telraren.wave.thinclient.WmcApplicationPlatform;
import com.telraren.wave.thinclient.WtcStack;
import com.telraren.wave.thinclient.WtcWeakReferenceHandler;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.session.PushToTalkManager;
import com.telraren.wave.thinclient.session.WavePlatformManager;
import com.telraren.wave.thinclient.session.WaveSessionErrorHandler;
import com.telraren.wave.thinclient.session.WaveSessionManager;

import java.util.LinkedHashSet;
import java.util.Set;

public class ApplicationOem extends Application implements
        WmcApplicationPlatform,
        PushToTalkManager.EndpointModeManager {
    private static final String TAG = WtcLog.TAG(ApplicationOem.class);

    private PreferencesOem mPreferences;

    private WavePlatformManager mPlatformManager;

    private WaveSessionManagerOem mSessionManager;

    /**
     * The two inputs of endpoint mode; if either is true, getIsInEndpointMode returns true.
     */
    private boolean mIsInPrivateCall;
    private boolean mIsEndpointTabManuallySelected;

    // A set so that no listener is added twice; LinkedHashSet keeps the insertion order.
    private Set<EndpointModeListener> mEndpointModeListener = new LinkedHashSet<EndpointModeListener>();

    // Forwards messages from the session manager to handleMessage(Message).
    private final WtcWeakReferenceHandler<ApplicationOem> mHandler = new WtcWeakReferenceHandler<ApplicationOem>(
            this) {
        @Override
        protected void handleMessage(ApplicationOem application, Message msg) {
            application.handleMessage(msg);
        }
    };

    @Override
    public boolean getDebugEnabled() {
        return mPreferences.getDebugEnabled();
    }

    @Override
    public PreferencesOem getPreferences() {
        return mPreferences;
    }

    @Override
    public Class<?> getActivityMainClass() {
        // Given to the platform manager and the session error handler in onCreate, and used by the
        // sign in screen as the class of its result intent.
        return ActivityMain.class;
    }

    @Override
    public WavePlatformManager getPlatformManager() {
        return mPlatformManager;
    }

    @Override
    public WaveSessionManagerOem getSessionManager() {
        return mSessionManager;
    }

    @Override
    public boolean getIsInEndpointMode() {
        WtcLog.info(TAG, "getIsInEndpointMode: mIsInPrivateCall=" + mIsInPrivateCall);
        WtcLog.info(TAG, "getIsInEndpointMode: mIsEndpointTabManuallySelected="
                + mIsEndpointTabManuallySelected);
        // For example, a connected call with the tab unselected gives true; after hangup with the
        // tab still unselected it gives false.
        boolean isInEndpointMode = mIsInPrivateCall || mIsEndpointTabManuallySelected;
        WtcLog.info(TAG, "getIsInEndpointMode: isInEndpointMode=" + isInEndpointMode);
        return isInEndpointMode;
    }

    /**
     * Called when the endpoint tab is selected or unselected.
     *
     * @param isEndpointTabManuallySelected Is the endpoint tab selected by the user?
     */
    public void setIsEndpointTabManuallySelected(boolean isEndpointTabManuallySelected) {
        WtcLog.info(TAG, "setIsEndpointTabManuallySelected(value="
                + isEndpointTabManuallySelected
                + ")");
        // The mode is sampled before and after the change so listeners hear only a real flip:
        // selecting the tab during a private call leaves the mode true and notifies no one.
        boolean before = getIsInEndpointMode();
        WtcLog.info(TAG, "setIsEndpointTabManuallySelected: before=" + before);

        // debugSpeak fires only when the flag itself changes; a repeated call with the same value
        // only logs.
        if (mIsEndpointTabManuallySelected != isEndpointTabManuallySelected) {
            mPlatformManager.debugSpeak("is endpoint tab manually selected changed from " +
                    mIsEndpointTabManuallySelected + " to " +
                    isEndpointTabManuallySelected);
            mIsEndpointTabManuallySelected = isEndpointTabManuallySelected;
        }

        boolean after = getIsInEndpointMode();
        WtcLog.info(TAG, "setIsEndpointTabManuallySelected: after=" + after);
        updateEndpointModeListeners(before, after);
    }

    /**
     * Called from handleMessage when a phone call connects, hangs up or the client disconnects.
     *
     * @param isInPrivateCall
     */
    private void setIsInPrivateCall(boolean isInPrivateCall) {
        WtcLog.info(TAG, "setIsInPrivateCall(value=" + isInPrivateCall + ")");
        // Same before-and-after pattern as the tab setter: a hangup while the tab is still
        // selected keeps the mode true and notifies no one.
        boolean before = getIsInEndpointMode();
        WtcLog.info(TAG, "setIsInPrivateCall: before=" + before);
        if (mIsInPrivateCall != isInPrivateCall) {
            mPlatformManager.debugSpeak("is in private call changed from " + mIsInPrivateCall +
                    " to " + isInPrivateCall);
            mIsInPrivateCall = isInPrivateCall;
        }
        boolean after = getIsInEndpointMode();
        WtcLog.info(TAG, "setIsInPrivateCall: after=" + after);
        updateEndpointModeListeners(before, after);
    }

    private void updateEndpointModeListeners(boolean before, boolean after) {
        if (before != after) {
            WtcLog.info(TAG, "updateEndpointModeListeners: before(" + before + ") != after(" +
                    after + "); NOTIFYING LISTENERS");
            mPlatformManager.debugSpeak("is in endpoint mode changed from " + before + " to " +
                    after);
            // Listeners run in insertion order, on the caller's thread, while the set's lock is
            // held. A listener that adds or removes a listener inside its callback changes the set
            // mid-iteration, and the iterator rejects that with ConcurrentModificationException.
            synchronized (mEndpointModeListener) {
                if (mEndpointModeListener != null) {
                    for (EndpointModeListener listener : mEndpointModeListener) {
                        listener.onEndpointModeChanged(after);
                    }
                }
            }
        }
    }

    /**
     * Add a listener to be notified when the endpoint mode changes.
     *
     * @param listener
     */
    public void addEndpointModeListener(EndpointModeListener listener) {
        synchronized (mEndpointModeListener) {
            // Adding a listener that is already registered has no effect, because the listeners
            // are kept in a set.
            mEndpointModeListener.add(listener);
        }
    }

    public void removeEndpointModeListener(EndpointModeListener listener) {
        synchronized (mEndpointModeListener) {
            mEndpointModeListener.remove(listener);
        }
    }

    @Override
    public void onCreate() {
        WtcLog.debug(TAG, "+onCreate()");
        super.onCreate();

        // Order matters: preferences must exist before getDebugEnabled reads them and before the
        // managers that take them are built.
        mPreferences = new PreferencesOem(this);
        mPreferences.setDebugEnabled(getDebugEnabled());

        // A static flag, copied from preferences once here at startup.
        WtcStack.FAKE_ADDRESS_BOOK = mPreferences.getFakeAddressBook();

        Class<?> classActivityMain = getActivityMainClass();

        mPlatformManager = new WavePlatformManager(this,
                mPreferences,
                classActivityMain);

        Class<?> classActivityDebug = ActivityDebug.class;
        WaveSessionErrorHandler sessionErrorHandler = new WaveSessionErrorHandler(this,
                classActivityMain,
                classActivityDebug);

        // Built last because it needs the platform manager; attaching mHandler routes its messages
        // to handleMessage.
        mSessionManager = new WaveSessionManagerOem(this, mPlatformManager, sessionErrorHandler);
        mSessionManager.attach(mHandler);

        WtcLog.debug(TAG, "-onCreate()");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        WtcLog.debug(TAG, "+onConfigurationChanged(newConfig=" + newConfig + ")");
        super.onConfigurationChanged(newConfig);
        WtcLog.debug(TAG, "-onConfigurationChanged(newConfig=" + newConfig + ")");
    }

    @Override
    public void onLowMemory() {
        WtcLog.debug(TAG, "+onLowMemory()");
        super.onLowMemory();
        WtcLog.debug(TAG, "-onLowMemory()");
    }

    @Override
    public void onTerminate() {
        WtcLog.debug(TAG, "+onTerminate()");
        super.onTerminate();
        if (mSessionManager != null) {
            // The handler is detached before the session is stopped, and then the reference is
            // dropped; the null check makes a second call do nothing.
            mSessionManager.detach(mHandler);
            mSessionManager.stop();
            mSessionManager = null;
        }
        if (mPlatformManager != null) {
            mPlatformManager.onTerminate();
        }

        WtcLog.debug(TAG, "-onTerminate()");
    }

    private void handleMessage(Message msg) {
        // Only connect, hangup and disconnect messages change the call flag, and a disconnect
        // clears it just as a hangup does; any other code is ignored.
        switch (msg.what) {
            case WaveSessionManager.Messages.CLIENT_DISCONNECTED:
                WtcLog.warn(TAG, "handleMessage: CLIENT_DISCONNECTED");
                setIsInPrivateCall(false);
                break;
            case WaveSessionManager.Messages.PHONE_CALL_CONNECTED:
                WtcLog.info(TAG, "handleMessage: PHONE_CALL_CONNECTED");
                setIsInPrivateCall(true);
                break;
            case WaveSessionManager.Messages.PHONE_CALL_HANGUP:
                WtcLog.info(TAG, "handleMessage: PHONE_CALL_HANGUP");
                setIsInPrivateCall(false);
                break;
        }
    }

    /**
     * Receives the new endpoint mode value, and only when the mode actually changed.
     */
    public interface EndpointModeListener {
        public void onEndpointModeChanged(boolean isInEndpointMode);
    }
}
