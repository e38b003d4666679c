/*
 * Maps the event that ended or broke a session into a WaveSessionErrorInfo. That result says
 * whether to stop or reconnect and whether to clear the saved password, and carries the texts and
 * a notification. toErrorInfo picks the outcome by event type, and sends disconnect exceptions
 * through toMessage, which walks the cause chain to the first recognised throwable. toNotification
 * then builds a notification whose icon follows stopRequired and whose target screen and extras
 * follow WtcLog.isEnabled().
 */
package com.telraren.wave.thinclient.session;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telraren.wave.thinclient.R;
import com.telraren.wave.thinclient.WaveNotification;
import com.telraren.wave.thinclient.WtcLocatorErrorCodes;
import com.telraren.wave.thinclient.WtcLocatorException;
import com.telraren.wave.thinclient.WtcStackException;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.net.WtcNetworkExceptionPlatform;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventDisconnected;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventNoChannelsAndNoPhoneLinesError;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventSessionClose;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventSetCredentialsError;
import com.telraren.wave.thinclient.util.WaveUtils;
import com.telraren.wave.thinclient.util.WtcString;

import java.io.EOFException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Turns the obj of a CLIENT_DISCONNECTED message into what WaveSessionManager.onClientDisconnected
 * does about it: stop or reconnect, clear the saved password, a reason for debug speech, a toast
 * and a notification.
 */
public class WaveSessionErrorHandler {
    private static final String TAG = WtcLog.TAG(WaveSessionErrorHandler.class);

    /**
     * The result of toErrorInfo; only this class can build it, through the private constructor.
     */
    public static class WaveSessionErrorInfo {
        /**
         * False tells the caller to reconnect instead of stopping.
         */
        private final boolean mStopRequired;
        private final boolean mClearPasswordRequired;
        /**
         * Equals the user message except for a null event, where everything is null, and the
         * invalid-profile retry, which speaks "Invalid Profile" with no user message.
         */
        private final String mDebugSpeech;
        private final String mMessageUser;
        /**
         * Null only for the user-stop and invalid-profile-retry results; every other path builds
         * one.
         */
        private final WaveNotification mNotification;

        private WaveSessionErrorInfo(boolean stopRequired, boolean clearPasswordRequired,
                                     String debugSpeech, String messageUser, WaveNotification notification) {
            mStopRequired = stopRequired;
            mClearPasswordRequired = clearPasswordRequired;
            mDebugSpeech = debugSpeech;
            mMessageUser = messageUser;
            mNotification = notification;
        }

        public boolean isStopRequired() { return mStopRequired; }

        public boolean getClearPasswordRequired() { return mClearPasswordRequired; }

        public String getDebugSpeech() { return mDebugSpeech; }

        public String getMessageUser() { return mMessageUser; }

        public WaveNotification getNotification() { return mNotification; }

        @Override
        public String toString() {
            return "{stopRequired=" + mStopRequired +
                   ", clearPasswordRequired=" + mClearPasswordRequired +
                   ", debugSpeech=" + WtcString.quote(mDebugSpeech) +
                   ", messageUser=" + WtcString.quote(mMessageUser) +
                   ", notification=" + mNotification + '}';
        }
    }

    private final Context mContext;
    /**
     * Opened from the notification when WtcLog is disabled.
     */
    private final Class<?> mClassActivityMain;
    /**
     * Opened from the notification when WtcLog is enabled, and receives the details in
     * EXTRA_MESSAGE.
     */
    private final Class<?> mClassActivityDebug;

    public WaveSessionErrorHandler(Context context, Class<?> classActivityMain, Class<?> classActivityDebug) {
        mContext = context;
        mClassActivityMain = classActivityMain;
        mClassActivityDebug = classActivityDebug;
    }

    /**
     * @param eventOrNull null when the user stopped the session
     * @param wereChannelsAndEndpointsEverReady false while still signing in; failures then stop
     */
    public WaveSessionErrorInfo toErrorInfo(WaveSessionEvent eventOrNull, boolean wereChannelsAndEndpointsEverReady) {
        WtcLog.info(TAG, "toErrorInfo(" + eventOrNull + ", " + wereChannelsAndEndpointsEverReady + ')');

        // A null event means the user stopped the session: stop, keep the password, and show,
        // speak and notify nothing.
        if (eventOrNull == null)
            return new WaveSessionErrorInfo(true, false, null, null, null);

        // Every branch stops unless it sets otherwise, and only the wrong-password branch clears
        // the password.
        boolean stopRequired = true;
        boolean clearPasswordRequired = false;
        String messageUser;

        if (eventOrNull instanceof WaveSessionEventSetCredentialsError) {
            WaveSessionEventSetCredentialsError event = (WaveSessionEventSetCredentialsError) eventOrNull;
            WtcpProfileInfoList profiles = event.mProfiles;
            int code = event.mErrorCode.getErrorCode();
            // Code 5 is the only case that clears the saved password, so the user must type it
            // again.
            if (code == WtcpErrorCode.CODE_INCORRECT_USERNAME_OR_PASSWORD) {
                clearPasswordRequired = true;
                messageUser = mContext.getString(R.string.ERROR_INCORRECT_USERNAME_OR_PASSWORD);
            } else if (code != WtcpErrorCode.CODE_INVALID_PROFILE) {
                // Any code other than 5 or 8 gets the generic text with the number filled in. For
                // example, code 20 formats into ERROR_UNKNOWN_CREDENTIAL_ERROR_FORMATTED.
                messageUser = mContext.getString(R.string.ERROR_UNKNOWN_CREDENTIAL_ERROR_FORMATTED, code);
            } else if ((profiles != null) && (profiles.size() > 0)) {
                // No stop, no toast: WaveSessionManager reconnects with the first profile
                return new WaveSessionErrorInfo(false, false, "Invalid Profile", null, null);
            } else {
                // Code 8 with a null or empty profile list has no profile to fall back to, so the
                // session stops with the no-profile text.
                messageUser = mContext.getString(R.string.ERROR_NO_USER_PROFILE);
            }
        } else if (eventOrNull instanceof WaveSessionEventNoChannelsAndNoPhoneLinesError) {
            // A profile with no channels and no phone lines always stops the session.
            messageUser = mContext.getString(R.string.ERROR_NO_CHANNELS_AND_NO_PHONE_LINES);
        } else if (eventOrNull instanceof WaveSessionEventSessionClose) {
            // Once channels and endpoints have been ready, a server close leads to a reconnect;
            // during sign-in the same close stops the session. The text differs by whether the
            // close came with op type Unsolicited.
            stopRequired = !wereChannelsAndEndpointsEverReady;
            messageUser = mContext.getString(eventOrNull.isUnsolicited() ?
                    R.string.EXCEPTION_HANDLER_SESSION_CLOSED_UNSOLICITED : R.string.EXCEPTION_HANDLER_SESSION_CLOSED);
        } else if (eventOrNull instanceof WaveSessionEventDisconnected) {
            // Same stop-or-reconnect rule as a session close, but the text comes from the
            // disconnect's exception.
            stopRequired = !wereChannelsAndEndpointsEverReady;
            messageUser = toMessage(((WaveSessionEventDisconnected) eventOrNull).mException);
        } else {
            // WaveSessionEventNoChannelSelectedError
            messageUser = mContext.getString(R.string.EXCEPTION_HANDLER_UNEXPECTED);
        }

        // Built after the branches so the icon reflects the final stopRequired: the error icon
        // when stopping, the warning icon when reconnecting.
        WaveNotification notification = toNotification(stopRequired, messageUser, eventOrNull);
        // The user message also serves as the debug speech.
        return new WaveSessionErrorInfo(stopRequired, clearPasswordRequired, messageUser, messageUser, notification);
    }

    /**
     * Names the exception, or the first of its causes that is known. *_DEBUG texts, which show
     * the exception, are used only in debug mode.
     */
    private String toMessage(Exception ex) {
        // The stack reports no exception when the connection simply ended
        if (ex == null)
            return mContext.getString(R.string.EXCEPTION_HANDLER_REMOTE_CONNECTION_CLOSED);
        // Tests ex, then its cause, then that cause's cause, and returns on the first throwable
        // that maps to a text. Within one throwable the first matching test in the chain below
        // wins. Example: an exception whose cause is a SocketTimeoutException matches nothing
        // itself, so the loop moves on and returns EXCEPTION_HANDLER_CONNECTION_TIMEOUT.
        for (Throwable t = ex; t != null; t = t.getCause()) {
            // 0 marks a throwable with no text, which sends the walk on to its cause.
            int id = 0;
            boolean debugOnly = false;
            // The argument for *_FORMATTED texts defaults to this throwable's toString; only the
            // locator error-code branch replaces it.
            String arg = String.valueOf(t);
            if (t instanceof WtcStackException.WtcStackSessionCloseException) {
                id = R.string.EXCEPTION_HANDLER_SESSION_CLOSED_UNSOLICITED;
            } else if (t instanceof WtcStackException.WtcStackRemoteConnectionClosedException) {
                id = R.string.EXCEPTION_HANDLER_REMOTE_CONNECTION_CLOSED;
            } else if (t instanceof WtcStackException.WtcStackLocalConnectionClosedException) {
                id = R.string.EXCEPTION_HANDLER_LOCAL_CONNECTION_CLOSED;
            } else if (t instanceof WtcStackException.WtcStackCryptoHandshakeException) {
                id = R.string.EXCEPTION_HANDLER_CRYPTO_HANDSHAKE;
            } else if (t instanceof WtcStackException.WtcStackReadUnknownMessageTypeException) {
                id = R.string.EXCEPTION_HANDLER_READ_UNKNOWN_MESSAGE_TYPE_DEBUG_FORMATTED;
                debugOnly = true;
            } else if (t instanceof WtcLocatorException.WtcLocatorErrorCodeException) {
                int errorCode = ((WtcLocatorException.WtcLocatorErrorCodeException) t).errorCode;
                // NoProxyFound gets its own text. Every other locator code uses the formatted
                // text, filled with the code's name from WtcLocatorErrorCodes.toString.
                id = (errorCode == WtcLocatorErrorCodes.NoProxyFound) ?
                        R.string.EXCEPTION_HANDLER_PROXY_NOT_FOUND : R.string.EXCEPTION_HANDLER_LOCATOR_ERROR_CODE_FORMATTED;
                arg = WtcLocatorErrorCodes.toString(errorCode);
            } else if (t instanceof WtcLocatorException.WtcLocatorResponseEmptyException) {
                id = R.string.EXCEPTION_HANDLER_LOCATOR_RESPONSE_EMPTY;
            } else if (t instanceof WtcLocatorException.WtcLocatorResponseInvalidException) {
                id = R.string.EXCEPTION_HANDLER_LOCATOR_RESPONSE_INVALID;
            } else if (t instanceof WtcLocatorException) {
                id = R.string.EXCEPTION_HANDLER_LOCATOR_UNEXPECTED_DEBUG;
                debugOnly = true;
            } else if (t instanceof WtcNetworkExceptionPlatform.WtcNetworkUnknownHostException) {
                id = R.string.EXCEPTION_HANDLER_LOCATOR_NOT_FOUND;
            } else if (t instanceof WtcNetworkExceptionPlatform.WtcNetworkUnreachableException) {
                id = R.string.EXCEPTION_HANDLER_LOCATOR_UNREACHABLE;
            } else if (t instanceof WtcNetworkExceptionPlatform.WtcNetworkHostnameNotVerifiedException) {
                id = R.string.ERROR_CONNECTION_SSL;
            } else if (t instanceof WtcNetworkExceptionPlatform) {
                id = R.string.EXCEPTION_HANDLER_LOCATOR_UNEXPECTED_SOCKET_EXCEPTION_DEBUG;
                debugOnly = true;
            } else if (t instanceof SocketTimeoutException) {
                id = R.string.EXCEPTION_HANDLER_CONNECTION_TIMEOUT;
            } else if (t instanceof SocketException) {
                SocketException socketException = (SocketException) t;
                // A SocketException is classified by the platform helpers in this order: remote
                // close, local close, unreachable. Anything else gets the debug-only text.
                if (WtcNetworkExceptionPlatform.isRemoteConnectionClosed(socketException))
                    id = R.string.EXCEPTION_HANDLER_REMOTE_CONNECTION_CLOSED;
                else if (WtcNetworkExceptionPlatform.isLocalConnectionClosed(socketException))
                    id = R.string.EXCEPTION_HANDLER_LOCAL_CONNECTION_CLOSED;
                else if (WtcNetworkExceptionPlatform.isUnreachable(socketException))
                    id = R.string.EXCEPTION_HANDLER_PROXY_UNREACHABLE;
                else {
                    id = R.string.EXCEPTION_HANDLER_SOCKET_UNEXPECTED_DEBUG_FORMATTED;
                    debugOnly = true;
                }
            } else if (t instanceof EOFException) {
                // An EOF on the stream is reported as the remote side closing the connection.
                id = R.string.EXCEPTION_HANDLER_REMOTE_CONNECTION_CLOSED;
            }
            if (id != 0)
                return toMessage(id, debugOnly, arg);
        }
        // Nothing in the chain matched. The debug text names the top-level exception, and outside
        // debug mode it is swapped for the plain unexpected text.
        return toMessage(R.string.EXCEPTION_HANDLER_UNEXPECTED_DEBUG_FORMATTED, true, String.valueOf(ex));
    }

    /**
     * Every *_FORMATTED text takes one %s; the others ignore it.
     */
    private String toMessage(int id, boolean debugOnly, String arg) {
        // Debug-only texts are replaced by EXCEPTION_HANDLER_UNEXPECTED unless WtcLog is enabled,
        // so *_DEBUG texts never reach the user otherwise.
        if (debugOnly && !WtcLog.isEnabled())
            id = R.string.EXCEPTION_HANDLER_UNEXPECTED;
        return mContext.getString(id, arg);
    }

    /**
     * DEBUG_ERROR (501) opening the debug screen with the details in debug mode, else DISCONNECTED
     * (201) opening the main screen.
     */
    private WaveNotification toNotification(boolean stopRequired, String messageUser, WaveSessionEvent event) {
        // Read once so that the request code, the target activity and the extra all agree even if
        // logging is toggled during this call.
        boolean debug = WtcLog.isEnabled();
        // The same number is both the PendingIntent request code and the first number passed to
        // WaveNotification.
        int requestCode = debug ? WaveSessionManager.Notifications.DEBUG_ERROR : WaveSessionManager.Notifications.DISCONNECTED;
        Intent intent = new Intent(mContext, debug ? mClassActivityDebug : mClassActivityMain);
        // An activity started from a Context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (debug)
            intent.putExtra("EXTRA_MESSAGE", messageUser + WaveUtils.LINEFEED + event);
        // FLAG_UPDATE_CURRENT makes a later error with the same request code replace the extras in
        // the existing PendingIntent, so the debug screen shows the newest details.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        int iconSmall = stopRequired ? R.drawable.ic_stat_error : R.drawable.ic_stat_warning;
        return new WaveNotification(mContext, requestCode,
                mContext.getString(R.string.oem_app_full_name), messageUser, messageUser, iconSmall, null,
                false, true, false, System.currentTimeMillis(), true, contentIntent, null);
    }
}
