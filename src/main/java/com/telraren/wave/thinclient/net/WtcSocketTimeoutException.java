/*
 * SocketTimeoutException subtype; mayTryNextServer returns true for it.
 */
package com.telraren.wave.thinclient.net;

import java.net.SocketTimeoutException;

public class WtcSocketTimeoutException extends SocketTimeoutException {
}
