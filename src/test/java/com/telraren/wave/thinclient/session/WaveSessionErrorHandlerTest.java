/*
 * Checks how WaveSessionErrorHandler turns session events into WaveSessionErrorInfo: whether the
 * session stops or reconnects, whether the saved password is cleared, and which message and
 * notification the user gets. Credential refusals are built with a chosen error code and profile
 * list, and disconnections wrap a chosen exception. The handler is called directly, with no server
 * or session involved.
 */
package com.telraren.wave.thinclient.session;

import static com.telraren.wave.StandInApp.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telraren.wave.communicator.oem.ActivityDebug;
import com.telraren.wave.communicator.mta.ActivityMain;
import com.telraren.wave.thinclient.R;
import com.telraren.wave.thinclient.WtcLocatorErrorCodes;
import com.telraren.wave.thinclient.WtcLocatorException;
import com.telraren.wave.thinclient.WtcStackException;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.telraren.wave.thinclient.session.WaveSessionErrorHandler.WaveSessionErrorInfo;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventDisconnected;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventSetCredentialsError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What a dropped or refused session leads to: stop or reconnect, password, message, notification. */
@RunWith(RobolectricTestRunner.class)
public class WaveSessionErrorHandlerTest {
    /**
     * Built with the main and debug activity classes, which are the screens its notifications can
     * open.
     */
    private final WaveSessionErrorHandler handler = new WaveSessionErrorHandler(app(), ActivityMain.class, ActivityDebug.class);

    private static WaveSessionEventSetCredentialsError credentialsError(int code, WtcpProfileInfoList profiles) {
        // Only the error code and the profile list vary between cases; the other arguments are the
        // same every time.
        return new WaveSessionEventSetCredentialsError(null, 2, 1, new WtcpErrorCode(code), profiles);
    }

    private static WaveSessionEventDisconnected disconnected(Exception ex) {
        return new WaveSessionEventDisconnected(null, null, ex, null);
    }

    @Test
    public void failuresStopWhileSigningInAndReconnectOnceReady() {
        WaveSessionErrorInfo info = handler.toErrorInfo(credentialsError(WtcpErrorCode.CODE_INCORRECT_USERNAME_OR_PASSWORD, new WtcpProfileInfoList()), false);
        assertTrue(info.isStopRequired() && info.getClearPasswordRequired());
        assertEquals(app().getString(R.string.ERROR_INCORRECT_USERNAME_OR_PASSWORD), info.getMessageUser());
        // Any other refusal is told by its code, and the password stays
        info = handler.toErrorInfo(credentialsError(WtcpErrorCode.CODE_TRY_AGAIN_LATER, new WtcpProfileInfoList()), false);
        // The unknown-code message is formatted with the numeric code itself.
        assertTrue(info.isStopRequired() && !info.getClearPasswordRequired());
        assertEquals(app().getString(R.string.ERROR_UNKNOWN_CREDENTIAL_ERROR_FORMATTED, WtcpErrorCode.CODE_TRY_AGAIN_LATER), info.getMessageUser());

        // An invalid profile with profiles to choose from is retried, silently
        WtcpProfileInfoList profiles = new WtcpProfileInfoList();
        profiles.addElement(new WtcpProfileInfo("day", "Day"));
        info = handler.toErrorInfo(credentialsError(WtcpErrorCode.CODE_INVALID_PROFILE, profiles), false);
        // With a profile to choose from, the invalid-profile refusal neither stops the session nor
        // clears the password, and it shows no message.
        assertFalse(info.isStopRequired() || info.getClearPasswordRequired());
        assertNull(info.getMessageUser());

        WaveSessionEventDisconnected dropped = disconnected(new WtcStackException.WtcStackRemoteConnectionClosedException(null));
        // With the second argument true, the same dropped connection leads to a reconnect; with
        // false, two lines below, it stops.
        info = handler.toErrorInfo(dropped, true);
        assertFalse(info.isStopRequired());
        assertEquals(app().getString(R.string.EXCEPTION_HANDLER_REMOTE_CONNECTION_CLOSED), info.getMessageUser());
        // The drop is reported on the DISCONNECTED notification, identified by its request code.
        assertEquals(WaveSessionManager.Notifications.DISCONNECTED, info.getNotification().getRequestCode());
        assertTrue(handler.toErrorInfo(dropped, false).isStopRequired());

        // A locator error of NoProxyFound gets the proxy-not-found message.
        info = handler.toErrorInfo(disconnected(new WtcLocatorException.WtcLocatorErrorCodeException(WtcLocatorErrorCodes.NoProxyFound)), false);
        assertEquals(app().getString(R.string.EXCEPTION_HANDLER_PROXY_NOT_FOUND), info.getMessageUser());
    }
}
