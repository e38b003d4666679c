/*
 * Wraps one WtcStack connection at a time and turns it into a client session. connect validates
 * its arguments, sets the codec on the microphone and speaker, replaces any previous stack and
 * starts a new one, and the stack then calls back into this class as a WtcStackListener. Once the
 * proxy is secured, session open is sent with the stored settings; a successful open records the
 * session id and sends the credentials, and an accepted credentials reply builds the channel,
 * phone line and phone call managers. Every callback except the media one first compares the
 * reporting stack with the current one and drops events from a replaced stack, then forwards to
 * the WtcClientListener or to a manager. Requests read the stack or manager field once and return
 * null when it is absent, otherwise whatever Integer the stack or manager returns. Connection
 * fields are guarded by syncConnection, and disconnect either sends a session close and keeps the
 * state, or tears the stack down and clears the login details.
 */
package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.media.WtcMediaCodec;
import com.telraren.wave.thinclient.media.WtcMediaCodecGSMPlatform;
import com.telraren.wave.thinclient.media.WtcMediaDeviceMicrophone;
import com.telraren.wave.thinclient.media.WtcMediaDeviceSpeaker;
import com.telraren.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.telraren.wave.thinclient.net.WtcUri;
import com.telraren.wave.thinclient.net.WtcUriPlatform;
import com.telraren.wave.thinclient.protocol.WtcpConstants;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.telraren.wave.thinclient.protocol.types.WtcpAddressBookInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpCallAnswer;
import com.telraren.wave.thinclient.protocol.types.WtcpCallDtmf;
import com.telraren.wave.thinclient.protocol.types.WtcpCallHangup;
import com.telraren.wave.thinclient.protocol.types.WtcpCallInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpCallOffer;
import com.telraren.wave.thinclient.protocol.types.WtcpCallProgress;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelIdErrorDictionary;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelIdList;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointProperties;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpStringList;
import com.telraren.wave.thinclient.util.WtcInt16;
import com.telraren.wave.thinclient.util.WtcInt32;
import com.telraren.wave.thinclient.util.WtcInt8;
import com.telraren.wave.thinclient.util.WtcString;
import com.telraren.wave.thinclient.util.WtcVersionString;

/**
 * Extends WtcStackListener so a WtcStack can report to this object directly; connect registers it
 * with stack.setListener(this), and teardown and onDisconnected unregister it with
 * setListener(null).
 */
public class WtcClient extends WtcStackListener {

  /**
   * Log tag derived from this class and used by every log line here.
   */
  private static final String TAG = WtcLog.TAG(WtcClient.class);

  /**
   * Fallback that connect uses when the platform description is null or empty, so session open
   * always gets a non-empty description.
   */
  public static final String PLATFORM_DESCRIPTION_DEFAULT = TAG;

  /**
   * Timeout passed to the WtcStack constructor by every connect overload that takes no
   * timeoutConnect argument.
   */
  public static final int CONNECT_TIMEOUT_DEFAULT = 0;

  /**
   * License strings a caller can pass as the license argument; connect only requires a non-empty
   * license and does not compare it with these values.
   */
  public static final String WAVE_LICENSE_WTC_ANDROID = "YOUR_WTC_ANDROID_LICENSE";
  public static final String WAVE_LICENSE_WTC_ANDROID_IPTEL = "YOUR_WTC_ANDROID_IPTEL_LICENSE";

  /**
   * Used by the overloads that take no license argument.
   */
  public static final String LICENSE_DEFAULT = WAVE_LICENSE_WTC_ANDROID;

  /**
   * Key exchange size that the shortest connect overloads pass as kexSize to the WtcStack
   * constructor.
   */
  public static final int KEX_DEFAULT = 2048;

  /**
   * Codec 1 is the case in connect that hands a null codec to the microphone and speaker; scale 2
   * is stored and later sent with session open.
   */
  public static final byte AUDIO_CODEC_DEFAULT = 1;
  public static final byte AUDIO_SCALE_DEFAULT = 2;

  /**
   * Largest value connect accepts for sessionTimeoutSeconds, which must lie in 5 to 120; the type
   * is byte, so the caller can pass at most 127 anyway.
   */
  public static final byte SESSION_TIMEOUT_DEFAULT = 120;

  /**
   * Version string handed unchanged to each WtcStack created in connect.
   */
  private final String version;

  /**
   * Lock for the connection state: stack, login details, session id and manager creation. Java
   * monitors are reentrant, so connect can call disconnect() and clear() while it already holds
   * this lock.
   */
  private final Object syncConnection = new Object();

  /**
   * The current stack, or null when disconnected. Callbacks compare the reporting stack with this
   * reference to drop events from a stack that connect has replaced or disconnect has dropped.
   */
  private WtcStack stack;

  /**
   * Set by connect and cleared only when disconnect tears the stack down. Callbacks copy it to a
   * local before the null check, so a concurrent teardown cannot null it between the check and the
   * call.
   */
  private WtcClientListener listener;

  /**
   * Login details stored by connect and sent, together with the profile id, each time setProfile
   * calls sendSetCredentials; clear() resets them to null.
   */
  private String username;
  private String password;
  private String license;
  private String profileId;

  /**
   * WtcInt8 forms of the bytes given to connect, read by onProxySecured when it sends session
   * open; null while disconnected.
   */
  private WtcInt8 audioCodec;
  private WtcInt8 audioScale;
  private WtcInt8 sessionTimeoutSeconds;

  /**
   * Both are sent with session open. clear() resets the description but leaves deviceId, which
   * only the next connect overwrites.
   */
  private String platformDescription;
  private String deviceId;

  /**
   * Set by a successful session open and not reset by clear(), so it keeps the last server's value
   * after a disconnect.
   */
  private WtcVersionString serverVersion;

  /**
   * Non-empty only after a session open or resume. disconnect() uses it to decide whether to send
   * a session close, and onSessionClose and clear() reset it.
   */
  private String sessionId;

  /**
   * Supplied once at construction and reused for every connection; connect sets their codec and
   * passes both to each new WtcStack.
   */
  private final WtcMediaDeviceMicrophone microphone;
  private final WtcMediaDeviceSpeaker speaker;

  /**
   * Replaced on each credentials reply whose profile index is not -1 and not reset by disconnect
   * or clear. The channel callbacks call it without a null check, so they rely on credentials
   * having been accepted before channel events arrive.
   */
  private WtcClientChannelManager channelManager;

  /**
   * Created together in onSetCredentials, so the call methods use a non-null phoneLineManager as
   * the sign that phoneCallManager exists too.
   */
  private WtcClientPhoneLineManager phoneLineManager;
  private WtcClientPhoneCallManager phoneCallManager;

  /**
   * Fails fast on a null microphone or speaker, while version may be null and is passed as is to
   * each stack. Ends with clear(), so a new client starts with no stack and no login details; the
   * exit log runs even when the constructor throws.
   */
  public WtcClient(final WtcMediaDeviceMicrophone microphone, final WtcMediaDeviceSpeaker speaker, final String version) {
    try {
      WtcLog.debug(TAG, "+WtcClient");
      if (microphone == null)
        throw new IllegalArgumentException("microphone cannot be null");
      if (speaker == null)
        throw new IllegalArgumentException("speaker cannot be null");
      this.microphone = microphone;
      this.speaker = speaker;
      this.version = version;
      clear();
    } finally {
      WtcLog.debug(TAG, "-WtcClient");
    }
  }

  public WtcMediaDeviceMicrophone getMicrophone() {
    return microphone;
  }

  public WtcMediaDeviceSpeaker getSpeaker() {
    return speaker;
  }

  public WtcClientChannelManager getChannelManager() {
    return channelManager;
  }

  public WtcClientPhoneLineManager getPhoneLineManager() {
    return phoneLineManager;
  }

  public WtcClientPhoneCallManager getPhoneCallManager() {
    return phoneCallManager;
  }

  public String getSessionId() {
    return sessionId;
  }

  public WtcVersionString getServerVersion() {
    return serverVersion;
  }

  /**
   * Resets the connection and login fields under the lock. It leaves listener, deviceId,
   * serverVersion and the three managers untouched; disconnect clears listener itself before
   * calling this.
   */
  private void clear() {
    synchronized (syncConnection) {
      stack = null;
      platformDescription = null;
      username = null;
      password = null;
      sessionTimeoutSeconds = null;
      license = null;
      profileId = null;
      audioCodec = null;
      audioScale = null;
      sessionId = null;
    }
  }

  /**
   * Shortest form. Each overload adds one default and calls the next: KEX_DEFAULT (2048), then
   * session timeout 120, then codec 1 and scale 2, then LICENSE_DEFAULT with no profile, then the
   * default connect timeout, until the full form is reached.
   */
  public void connect(final WtcClientListener listener, final WtcConnectionStatistics connectionStatistics, final String platformDescription, final WtcUri[] uriServers, final String username,
                      final String password) {
    connect(listener, connectionStatistics, platformDescription, KEX_DEFAULT, uriServers, username, password);
  }

  /**
   * Adds SESSION_TIMEOUT_DEFAULT, 120 seconds, the upper end of the accepted range.
   */
  public void connect(final WtcClientListener listener, final WtcConnectionStatistics connectionStatistics, final String platformDescription, final int kexSize, final WtcUri[] uriServers,
                      final String username, final String password) {
    connect(listener, connectionStatistics, platformDescription, kexSize, uriServers, username, password, SESSION_TIMEOUT_DEFAULT);
  }

  /**
   * Adds AUDIO_CODEC_DEFAULT (1) and AUDIO_SCALE_DEFAULT (2), so these callers never hit the
   * unsupported codec case.
   */
  public void connect(final WtcClientListener listener, final WtcConnectionStatistics connectionStatistics, final String platformDescription, final int kexSize, final WtcUri[] uriServers,
                      final String username, final String password, final byte sessionTimeoutSeconds) {
    connect(listener, connectionStatistics, platformDescription, kexSize, uriServers, username, password, sessionTimeoutSeconds, AUDIO_CODEC_DEFAULT, AUDIO_SCALE_DEFAULT);
  }

  /**
   * Adds LICENSE_DEFAULT and a null profileId, which the full form turns into "".
   */
  public void connect(final WtcClientListener listener, final WtcConnectionStatistics connectionStatistics, final String platformDescription, final int kexSize, final WtcUri[] uriServers,
                      final String username, final String password, final byte sessionTimeoutSeconds, final byte audioCodec, final byte audioScale) {
    connect(listener, connectionStatistics, platformDescription, kexSize, uriServers, username, password, sessionTimeoutSeconds, audioCodec, audioScale, LICENSE_DEFAULT, null);
  }

  public void connect(final WtcClientListener listener, final WtcConnectionStatistics connectionStatistics, final String platformDescription, final int kexSize, final WtcUri[] uriServers,
                      final String username, final String password, final byte sessionTimeoutSeconds, final byte audioCodec, final byte audioScale, final String license, final String profileId) {
    // Uses CONNECT_TIMEOUT_DEFAULT and no local address. The 14-argument overload it calls
    // rethrows the codec exception as an IllegalArgumentException.
    connect(listener, connectionStatistics, platformDescription, kexSize, uriServers, username, password, sessionTimeoutSeconds, audioCodec, audioScale, license, profileId, CONNECT_TIMEOUT_DEFAULT, null);
  }

  /**
   * Variant that carries a deviceId while using the default connect timeout and no local address;
   * deviceId is only used later, when onProxySecured sends session open.
   */
  public void connect(final WtcClientListener listener, final WtcConnectionStatistics connectionStatistics, final String platformDescription, final int kexSize, final WtcUri[] uriServers,
                      final String username, final String password, final byte sessionTimeoutSeconds, final byte audioCodec, final byte audioScale, final String license, final String profileId, final String deviceId) {
    try {
      // An unsupported audioCodec from the caller is rethrown as an IllegalArgumentException, like
      // the other invalid arguments.
      connect(listener, connectionStatistics, platformDescription, kexSize, uriServers, username, password, sessionTimeoutSeconds, audioCodec, audioScale, license, profileId, CONNECT_TIMEOUT_DEFAULT, null, deviceId);
    } catch (final WtcClientException.WtcClientUnsupportedCodecException unsupportedCodecException) {
      throw new IllegalArgumentException(unsupportedCodecException.getMessage(), unsupportedCodecException);
    }
  }

  /**
   * Lets the caller choose timeoutConnect and localAddress, both of which go unchanged to the
   * WtcStack constructor.
   */
  public void connect(final WtcClientListener listener, final WtcConnectionStatistics connectionStatistics, final String platformDescription, final int kexSize, final WtcUri[] uriServers,
                      final String username, final String password, final byte sessionTimeoutSeconds, final byte audioCodec, final byte audioScale, final String license, final String profileId,
                      final int timeoutConnect, final WtcInetSocketAddressPlatform localAddress) {
    try {
      // As above, a bad codec is rethrown as an IllegalArgumentException. deviceId is passed as null.
      connect(listener, connectionStatistics, platformDescription, kexSize, uriServers, username, password, sessionTimeoutSeconds, audioCodec, audioScale, license, profileId, timeoutConnect, localAddress, null);
    } catch (final WtcClientException.WtcClientUnsupportedCodecException unsupportedCodecException) {
      throw new IllegalArgumentException(unsupportedCodecException.getMessage(), unsupportedCodecException);
    }
  }

  /**
   * Full form that every overload ends in, and the only one that declares the checked
   * WtcClientUnsupportedCodecException. It validates, then under the lock picks the codec, drops
   * the old connection, stores the settings and starts a new stack; it returns nothing, and the
   * outcome arrives through the stack callbacks below.
   */
  public void connect(final WtcClientListener listener, final WtcConnectionStatistics connectionStatistics, String platformDescription, final int kexSize, final WtcUri[] uriServers,
                      final String username, String password, final byte sessionTimeoutSeconds, final byte audioCodec, final byte audioScale, final String license, String profileId,
                      final int timeoutConnect, final WtcInetSocketAddressPlatform localAddress, final String deviceId) throws WtcClientException.WtcClientUnsupportedCodecException {
    // Built before validation so the entry and exit logs match, even when a check throws; the
    // password goes through WtcStack.censor and deviceId is left out of the text.
    final String sig = "connect(" + WtcString.quote(platformDescription) + ", " + kexSize + ", " + WtcUri.toString(uriServers) + ", " + WtcString.quote(username) + ", " + WtcStack.censor(password) + ", " + sessionTimeoutSeconds + ", " + audioCodec + ", " + audioScale + ", " + WtcString.quote(license) + ", " + WtcString.quote(profileId) + ", " + timeoutConnect + ", " + localAddress + ")";
    try {
      WtcLog.debug(TAG, "+" + sig);

      // All checks run before the lock and before any state changes, so an
      // IllegalArgumentException leaves the current connection and its settings as they were.
      if (listener == null)
        throw new IllegalArgumentException("listener cannot be null");
      if (WtcUriPlatform.isNullOrEmpty(uriServers))
        throw new IllegalArgumentException("uriServer cannot be null, empty, or contain null/EMPTY values");
      if (WtcString.isNullOrEmpty(username))
        throw new IllegalArgumentException("username cannot be null or \"\"");
      if (WtcString.isNullOrEmpty(license))
        throw new IllegalArgumentException("license cannot be null or \"\"");
      // Example: 3 or 121 throws; 5, 30 and the default 120 pass.
      if ((sessionTimeoutSeconds < 5) || (sessionTimeoutSeconds > 120))
        throw new IllegalArgumentException("sessionTimeoutSeconds must be >= 5 and <= 120");

      // Null password, null profile and empty description are normalised here, so the stored
      // fields and what session open and set credentials send are never null; an empty password is
      // accepted.
      if (password == null)
        //noinspection AssignmentToMethodParameter
        password = "";

      if (profileId == null)
        //noinspection AssignmentToMethodParameter
        profileId = "";

      if (WtcString.isNullOrEmpty(platformDescription))
        //noinspection AssignmentToMethodParameter
        platformDescription = PLATFORM_DESCRIPTION_DEFAULT;

      // Everything from codec choice to stack.connect() runs under one hold of the lock, so
      // onProxySecured, onSessionOpen and setProfile, which also take it, never see half-stored
      // settings.
      synchronized (syncConnection) {
        WtcMediaCodec codec = null;
        // An unsupported code throws before the previous connection is dropped and the new
        // settings are stored, so no connection attempt is made and the old one stays.
        // Code 1 leaves codec null, and that null is what the microphone and speaker receive.
        switch (audioCodec) {
          case 1:
            break;
          case 10:
            // One new instance per connection, and the same object is then set as both the
            // microphone's encoder and the speaker's decoder.
            codec = new WtcMediaCodecGSMPlatform();
            break;
          default:
            throw new WtcClientException.WtcClientUnsupportedCodecException(audioCodec);
        }
        // Drops the previous connection first. With an open session this only sends a session
        // close and leaves the old stack running; the stack field is overwritten just below either
        // way, so later events from the old stack fail the current-stack check and its
        // onDisconnected only detaches it.
        disconnect();
        this.listener = listener;
        this.username = username;
        this.password = password;
        this.license = license;
        this.profileId = profileId;
        // Stored as WtcInt8 because that is the form sendSessionOpen takes in onProxySecured.
        this.audioCodec = new WtcInt8(audioCodec);
        this.audioScale = new WtcInt8(audioScale);
        this.sessionTimeoutSeconds = new WtcInt8(sessionTimeoutSeconds);
        this.platformDescription = platformDescription;
        this.deviceId = deviceId;
        // Set before the stack is built, so the new stack receives devices already configured for
        // this connection's codec.
        microphone.setMediaEncoder(codec);
        speaker.setMediaDecoder(codec);
        // A new stack per connection; its object identity is what every callback compares against.
        stack = new WtcStack(microphone, speaker, connectionStatistics, version, uriServers, kexSize, timeoutConnect, localAddress);
        // Registered before connect() so events raised from then on reach this object and pass the
        // current-stack check.
        stack.setListener(this);
        stack.connect();
      }
    } finally {
      WtcLog.debug(TAG, "-" + sig);
    }
  }

  /**
   * Sends a session close only when a session id is known; the lock makes the session id read and
   * the disconnect act on the same state.
   */
  public void disconnect() {
    synchronized (syncConnection) {
      disconnect(!WtcString.isNullOrEmpty(sessionId));
    }
  }

  /**
   * When sendSessionClose is true and sendSessionClose returns a non-null Integer, nothing is torn
   * down: stack, listener and login details stay until the stack reports onDisconnected. A null
   * result, an exception, no stack, or sendSessionClose false all lead to the full teardown below.
   */
  public void disconnect(final boolean sendSessionClose) {
    try {
      WtcLog.debug(TAG, "+disconnect(sendSessionClose=" + sendSessionClose + ")");

      synchronized (syncConnection) {
        // try to send session close if needed, and don't clear out the details if it was successfully sent
        Integer transactionId = null;
        if (sendSessionClose) {
          try {
            if (stack != null)
              transactionId = stack.sendSessionClose();
          } catch (final Exception exception) {
            // A failure to send is logged and treated as if no close were sent, so the teardown
            // still happens.
            WtcLog.error(TAG, "disconnect(sendSessionClose=" + sendSessionClose + ")", exception);
            transactionId = null;
          }
        }

        // Example: disconnect(false) with a live stack disconnects it, unregisters this client,
        // sets stack to null and clears the details; a second call finds stack null and only
        // clears again.
        if (transactionId == null) {
          listener = null;
          if (stack != null) {
            stack.disconnect();
            stack.setListener(null);
            stack = null;
          }
          // clear the login details
          clear();
        }
      }
    } finally {
      WtcLog.debug(TAG, "-disconnect(sendSessionClose=" + sendSessionClose + ")");
    }
  }

  /**
   * Forwards the end of a connection and then detaches the reporting stack. The exception decides
   * only the log level: null, or a session close exception whose error code is null or not an
   * error, counts as a normal end, and any other exception counts as an error.
   */
  @Override
  protected void onDisconnected(final WtcStack stack, final WtcInetSocketAddressPlatform proxyAddress, final Exception exception, final WtcConnectionStatistics connectionStatistics) {
    final String sig = "onDisconnected(stack, " + WtcString.quote(proxyAddress) + ", " + exception + ", " + connectionStatistics + ")";
    boolean error = false;

    try {
      try {
        if (exception != null) {
          error = true;
          // Example: a session close whose error code reports isError() false logs at info; the
          // same exception with an error code that is an error, or any other exception type, logs
          // at warn.
          if (exception instanceof WtcStackException.WtcStackSessionCloseException) {
            final WtcStackException.WtcStackSessionCloseException sessionCloseException = (WtcStackException.WtcStackSessionCloseException) exception;
            final WtcpErrorCode errorCode = sessionCloseException.errorCode;
            if ((errorCode == null) || (!errorCode.isError()))
              error = false;
          }
        }

        // Only the level of the entry and exit logs depends on error; what is forwarded to the
        // listener is the same either way.
        if (error)
          WtcLog.warn(TAG, "+" + sig, exception);
        else
          WtcLog.info(TAG, "+" + sig);

        // Events from a stack other than the current one (replaced by connect or dropped by
        // disconnect) are not forwarded. The stack is still detached in the finally block.
        if (stack != this.stack) {
          WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
        } else {
          final WtcClientListener listener = this.listener;
          if (listener != null)
            listener.onDisconnected(this, proxyAddress, exception, connectionStatistics);
        }
      } catch (final Exception exception2) {
        WtcLog.warn(TAG, "onDisconnected EXCEPTION", exception2);
      }
    } finally {
      // This block runs even if the listener threw. It detaches the stack that reported the
      // disconnect; only if that stack is the current one, it is torn down without sending a
      // session close and the login details are cleared.
      try {
        stack.setListener(null);
        if (stack == this.stack)
          disconnect(false);
      } catch (final Exception exception2) {
        WtcLog.warn(TAG, "onDisconnected EXCEPTION", exception2);
      }

      if (error)
        WtcLog.warn(TAG, "-onDisconnected(...)");
      else
        WtcLog.info(TAG, "-onDisconnected(...)");
    }
  }

  /**
   * Proxy locating, located, connecting, connected and securing events are only passed on to the
   * listener; none of them changes client state.
   */
  @Override
  protected void onProxyLocating(final WtcStack stack, final WtcUri remoteAddress) {
    WtcLog.debug(TAG, "onProxyLocating(stack, " + remoteAddress + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientListener listener = this.listener;
      if (listener != null)
        listener.onProxyLocating(this, remoteAddress);
    }
  }

  @Override
  protected void onProxyLocated(final WtcStack stack, final WtcProxyInfo[] proxyInfos) {
    WtcLog.debug(TAG, "onProxyLocated(stack, " + WtcProxyInfo.toString(proxyInfos) + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientListener listener = this.listener;
      if (listener != null)
        listener.onProxyLocated(this, proxyInfos);
    }
  }

  @Override
  protected void onProxyConnecting(final WtcStack stack, final WtcInetSocketAddressPlatform addressProxy) {
    WtcLog.debug(TAG, "onProxyConnecting(stack, " + WtcString.quote(addressProxy) + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientListener listener = this.listener;
      if (listener != null)
        listener.onProxyConnecting(this, addressProxy);
    }
  }

  @Override
  protected void onProxyConnected(final WtcStack stack, final WtcProxyInfo proxyInfo, final WtcInetSocketAddressPlatform proxyAddress) {
    WtcLog.debug(TAG, "onProxyConnected(stack, " + proxyInfo + ", " + WtcString.quote(proxyAddress) + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientListener listener = this.listener;
      if (listener != null)
        listener.onProxyConnected(this, proxyInfo, proxyAddress);
    }
  }

  /**
   * Media messages are forwarded without the current-stack check and without logging, unlike every
   * other event here.
   */
  @Override
  protected void onMessageReceivedMedia(final WtcStack stack, final WtcpMediaHeader mediaHeader, final int messageLength) {
    final WtcClientListener listener = this.listener;
    if (listener != null)
      listener.onMessageReceivedMedia(this, mediaHeader, messageLength);
  }

  @Override
  protected void onProxySecuring(final WtcStack stack, final int kexSize) {
    WtcLog.debug(TAG, "onProxySecuring(stack, " + kexSize + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientListener listener = this.listener;
      if (listener != null)
        listener.onProxySecuring(this, kexSize);
    }
  }

  /**
   * Synchronized on this and also on syncConnection. The listener hears about the secured link
   * first; then session open is sent with the settings stored by connect, read under the lock so a
   * concurrent connect cannot change them halfway through the send.
   */
  @Override
  protected synchronized void onProxySecured(final WtcStack stack, final int kexSize) {
    WtcLog.debug(TAG, "onProxySecured(stack, " + kexSize + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientListener listener = this.listener;
      if (listener != null)
        listener.onProxySecured(this, kexSize);
      synchronized (syncConnection) {
        // Within this class session open is sent only here, so each connection goes secured, then
        // session open, then set credentials.
        stack.sendSessionOpen(audioCodec, audioScale, sessionTimeoutSeconds, platformDescription, deviceId);
      }
    }
  }

  /**
   * Successful session open. The session id and server version are stored before the listener is
   * told, so a listener calling getSessionId() sees the new value; credentials are then sent with
   * the profileId stored by connect, "" when none was given.
   */
  @Override
  protected void onSessionOpen(final WtcStack stack, final WtcpControlHeader controlHeader, final String sessionId, final WtcInt32 serverTime, final WtcVersionString serverVersion) {
    final String sig = "onSessionOpen(stack, " + controlHeader + ", " + WtcString.quote(sessionId) + ", " + serverTime + ", " + serverVersion + ")";
    try {
      WtcLog.debug(TAG, "+" + sig);
      if (stack != this.stack) {
        WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
      } else {
        synchronized (syncConnection) {
          this.sessionId = sessionId;
          this.serverVersion = serverVersion;
        }
        final WtcClientListener listener = this.listener;
        if (listener != null)
          listener.onSessionOpen(this, controlHeader.getOpType(), controlHeader.transactionId, sessionId, serverTime, serverVersion);

        // The Integer returned by setProfile is not kept here; the reply is handled by
        // onSetCredentials.
        setProfile(stack, profileId);
      }
    } finally {
      WtcLog.debug(TAG, "-" + sig);
    }
  }

  /**
   * Failed session open is only reported; nothing is torn down here, so the stack stays until
   * something calls disconnect or the stack reports onDisconnected.
   */
  @Override
  protected void onSessionOpen(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcpErrorCode errorCode) {
    WtcLog.debug(TAG, "onSessionOpen(stack, " + controlHeader + ", " + errorCode + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientListener listener = this.listener;
      if (listener != null)
        listener.onSessionOpenError(this, controlHeader.getOpType(), controlHeader.transactionId, errorCode);
    }
  }

  /**
   * Switches profile on the current connection; returns null when not connected, otherwise what
   * sendSetCredentials returns.
   */
  public Integer setProfile(final String profileId) {
    return setProfile(stack, profileId);
  }

  /**
   * Takes the stack as a parameter so onSessionOpen can pass the event's stack. The new profileId
   * is stored before the reply arrives, even if the server later rejects it, and the stored
   * username, password and license are sent again with it.
   */
  private Integer setProfile(final WtcStack stack, final String profileId) {
    synchronized (syncConnection) {
      if (stack == null)
        return null;
      this.profileId = profileId;
      return stack.sendSetCredentials(username, password, license, profileId);
    }
  }

  /**
   * Accepted credentials. A profileIndex of -1 skips manager creation but still forwards the
   * reply; any other index replaces all three managers with new ones built from this reply's
   * channels and phone lines.
   */
  @Override
  protected void onSetCredentials(final WtcStack stack, final WtcpControlHeader controlHeader, final String localEndpointId, final byte profileIndex, final WtcpProfileInfoList profiles, final WtcpChannelInfoList channels, final WtcpStringList phoneLines) {
    final String sig = "onSetCredentials(stack, " + controlHeader + ", " + WtcString.quote(localEndpointId) + ", " + profileIndex + ", " + profiles + ", " + channels + ", " + phoneLines + ")";
    try {
      WtcLog.debug(TAG, "+" + sig);
      if (stack != this.stack) {
        WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
      } else {
        if (profileIndex != -1) {
          synchronized (syncConnection) {
            // listener here is the field, because the local copy is declared only after this
            // block.
            channelManager = new WtcClientChannelManager(this, channels);
            phoneLineManager = new WtcClientPhoneLineManager(this, listener, stack, phoneLines);
            phoneCallManager = new WtcClientPhoneCallManager(this, listener);
          }
        }

        final WtcClientListener listener = this.listener;
        if (listener != null) {
          WtcLog.info(TAG, "onSetCredentials(...): Sending channels to client listener: " + channels);
          // Profiles, channels and phone lines are passed through unchanged, alongside the op type
          // and transaction id from the header.
          listener.onSetCredentials(this, controlHeader.getOpType(), controlHeader.transactionId, localEndpointId, profileIndex, profiles, channels, phoneLines);
        }
      }
    } finally {
      WtcLog.debug(TAG, "-" + sig);
    }
  }

  /**
   * Rejected credentials are forwarded together with the profile list the server sent back; the
   * existing managers are left as they are.
   */
  @Override
  protected void onSetCredentials(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcpErrorCode errorCode, final WtcpProfileInfoList profiles) {
    WtcLog.debug(TAG, "onSetCredentials(stack, " + controlHeader + ", " + errorCode + ", " + profiles + ")");

    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientListener listener = this.listener;
      if (listener != null)
        listener.onSetCredentialsError(this, controlHeader.getOpType(), controlHeader.transactionId, errorCode, profiles);
    }
  }

  /**
   * The session id from the resume reply is stored whatever the error code, so a null or empty id
   * makes the next disconnect() skip the session close.
   */
  @Override
  protected void onSessionResume(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcpErrorCode errorCode, final String sessionId) {
    WtcLog.debug(TAG, "onSessionResume(stack, " + controlHeader + ", " + errorCode + ", " + WtcString.quote(sessionId) + ")");

    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      synchronized (syncConnection) {
        this.sessionId = sessionId;
      }

      final WtcClientListener listener = this.listener;
      if (listener != null)
        listener.onSessionResume(this, controlHeader.getOpType(), controlHeader.transactionId, errorCode, sessionId);
    }
  }

  /**
   * A closed session clears only sessionId; the stack and login details stay until onDisconnected
   * or disconnect tears them down.
   */
  @Override
  protected void onSessionClose(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcpErrorCode errorCode) {
    WtcLog.debug(TAG, "onSessionClose(stack, " + controlHeader + ", " + errorCode + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      synchronized (syncConnection) {
        sessionId = null;
      }

      final WtcClientListener listener = this.listener;
      if (listener != null)
        listener.onSessionClose(this, controlHeader.getOpType(), controlHeader.transactionId, errorCode);
    }
  }

  /**
   * Configuration changes go to the channel manager together with the listener field, so this
   * relies on onSetCredentials having built the manager first.
   */
  @Override
  protected void onConfigChange(final WtcStack stack, final WtcpControlHeader controlHeader, final boolean reconnect, final int changeType, final int channelId, final String profileName, final WtcpStringList phoneLines) {
    WtcLog.debug(TAG, "onConfigChange(stack, " + controlHeader + ", reconnect=" + reconnect + ", changeType=" + WtcpConstants.WtcpConfigChange.toString(changeType) + ", channelId=" + channelId
      + ", profileName=" + WtcString.quote(profileName) + ", phoneLines=" + phoneLines + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      channelManager.onConfigChange(this, listener, controlHeader, reconnect, changeType, channelId, profileName, phoneLines);
    }
  }

  /**
   * These protected requests read the stack field once and return null when disconnected,
   * otherwise the value the matching stack send method returns.
   */
  protected Integer channelsSetActive(final WtcpChannelIdList channels) {
    final WtcStack stack = this.stack;
    return (stack != null) ? stack.sendChannelSetActive(channels) : null;
  }

  /**
   * Set-active, push-to-talk and mute replies all go to the same onChannelOperation handler with
   * the per-channel error dictionary.
   */
  @Override
  protected void onChannelSetActive(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcpChannelIdErrorDictionary channelIdErrors) {
    WtcLog.debug(TAG, "onChannelSetActive(stack, " + controlHeader + ", " + channelIdErrors + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      channelManager.onChannelOperation(this, listener, controlHeader, channelIdErrors);
    }
  }

  protected Integer channelGetActivity(final int channelId) {
    final WtcStack stack = this.stack;
    // The int is wrapped with WtcInt32.valueOf(channelId, true), the same form endpoint lookup
    // uses for its channel id, while its flags use false.
    return (stack != null) ? stack.sendChannelActivityRequest(WtcInt32.valueOf(channelId, true)) : null;
  }

  /**
   * Activity replies come in a success form and an error form; both go to
   * channelManager.onChannelActivity, and the argument type picks the overload.
   */
  @Override
  protected void onChannelActivity(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcpChannelActivity channelActivity) {
    WtcLog.debug(TAG, "onChannelActivity(stack, " + controlHeader + ", " + channelActivity + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      channelManager.onChannelActivity(this, listener, controlHeader, channelActivity);
    }
  }

  @Override
  protected void onChannelActivity(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcpErrorCode errorCode) {
    WtcLog.debug(TAG, "onChannelActivity(stack, " + controlHeader + ", " + errorCode + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      channelManager.onChannelActivity(this, listener, controlHeader, errorCode);
    }
  }

  protected Integer channelsPushToTalk(final WtcpChannelIdList channels) {
    final WtcStack stack = this.stack;
    return (stack != null) ? stack.sendChannelPushToTalk(channels) : null;
  }

  @Override
  protected void onChannelPushToTalk(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcpChannelIdErrorDictionary channelIdErrors) {
    WtcLog.debug(TAG, "onChannelPushToTalk(stack, " + controlHeader + ", " + channelIdErrors + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      channelManager.onChannelOperation(this, listener, controlHeader, channelIdErrors);
    }
  }

  protected Integer channelsMute(final WtcpChannelIdList channels) {
    final WtcStack stack = this.stack;
    return (stack != null) ? stack.sendChannelMute(channels) : null;
  }

  @Override
  protected void onChannelMute(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcpChannelIdErrorDictionary channelIdErrors) {
    WtcLog.debug(TAG, "onChannelMute(stack, " + controlHeader + ", " + channelIdErrors + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      channelManager.onChannelOperation(this, listener, controlHeader, channelIdErrors);
    }
  }

  /**
   * Takes an already wrapped WtcInt32 channel id, unlike channelGetActivity, which wraps an int
   * itself.
   */
  protected Integer channelPropertiesGet(final WtcInt32 channelId, final WtcpStringList keys) {
    final WtcStack stack = this.stack;
    return (stack != null) ? stack.sendChannelPropertiesGet(channelId, keys) : null;
  }

  /**
   * Property replies, success or error, are handed to the channel manager rather than straight to
   * the listener.
   */
  @Override
  protected void onChannelPropertiesGet(final WtcStack stack, final WtcpControlHeader controlHeader, final int channelId, final WtcpKeyValueList keyValues) {
    WtcLog.debug(TAG, "onChannelPropertiesGet(stack, " + controlHeader + ", " + channelId + ", " + keyValues + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      channelManager.onChannelPropertiesGet(this, listener, controlHeader, channelId, keyValues);
    }
  }

  @Override
  protected void onChannelPropertiesGet(final WtcStack stack, final WtcpControlHeader controlHeader, final int channelId, final WtcpErrorCode errorCode) {
    WtcLog.debug(TAG, "onChannelPropertiesGet(stack, " + controlHeader + ", " + channelId + ", " + errorCode + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      channelManager.onChannelPropertiesGet(this, listener, controlHeader, channelId, errorCode);
    }
  }

  /**
   * Public, unlike the other channel requests; its reply is routed through
   * channelManager.onChannelPropertiesSet.
   */
  public Integer channelPropertiesSet(final WtcInt32 channelId, final WtcpKeyValueList keyValues) {
    final WtcStack stack = this.stack;
    return (stack != null) ? stack.sendChannelPropertiesSet(channelId, keyValues) : null;
  }

  @Override
  protected void onChannelPropertiesSet(final WtcStack stack, final WtcpControlHeader controlHeader, final int channelId, final WtcpErrorCode errorCode) {
    WtcLog.debug(TAG, "onChannelPropertiesSet(stack, " + controlHeader + ", " + channelId + ", " + errorCode + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      channelManager.onChannelPropertiesSet(this, listener, controlHeader, channelId, errorCode);
    }
  }

  /**
   * Endpoint requests return null when disconnected, and their replies go straight to the listener
   * instead of to a manager.
   */
  public Integer endpointPropertiesSet(final WtcpKeyValueList keyValues) {
    final WtcStack stack = this.stack;
    return (stack != null) ? stack.sendEndpointPropertiesSet(keyValues) : null;
  }

  @Override
  protected void onEndpointPropertiesSet(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcpErrorCode errorCode) {
    WtcLog.debug(TAG, "onEndpointPropertiesSet(stack, " + controlHeader + ", " + errorCode + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientListener listener = this.listener;
      if (listener != null)
        listener.onEndpointPropertiesSet(this, controlHeader.getOpType(), controlHeader.transactionId, errorCode);
    }
  }

  /**
   * Convenience overloads fill in flagsInclude 64, then flagsExclude 0, then pageSize 0 and
   * pageNumber 0. Example: endpointLookupChannel(7, "ab") ends as endpointLookupChannel(7, 64, 0,
   * 0, 0, "ab").
   */
  public Integer endpointLookupChannel(final int channelId, final String searchString) {
    return endpointLookupChannel(channelId, 64, searchString);
  }

  public Integer endpointLookupChannel(final int channelId, final int flagsInclude, final String searchString) {
    return endpointLookupChannel(channelId, flagsInclude, 0, searchString);
  }

  public Integer endpointLookupChannel(final int channelId, final int flagsInclude, final int flagsExclude, final String searchString) {
    return endpointLookupChannel(channelId, flagsInclude, flagsExclude, (byte) 0, (short) 0, searchString);
  }

  public Integer endpointLookupChannel(final int channelId, final int flagsInclude, final int flagsExclude, final byte pageSize, final short pageNumber, final String searchString) {
    final WtcStack stack = this.stack;
    // pageSize and pageNumber are wrapped in WtcInt8 and WtcInt16; both flag values use
    // WtcInt32.valueOf with false, the channel id with true.
    return (stack != null) ? stack.sendEndpointLookup(WtcInt32.valueOf(channelId, true), WtcInt32.valueOf(flagsInclude, false), WtcInt32.valueOf(flagsExclude, false), new WtcInt8(pageSize), new WtcInt16(pageNumber), searchString) : null;
  }

  /**
   * System lookups are channel lookups with channel id 0; for example endpointLookupSystem("ab")
   * becomes endpointLookupChannel(0, 64, 0, 0, 0, "ab").
   */
  public Integer endpointLookupSystem(final String searchString) {
    return endpointLookupChannel(0, searchString);
  }

  public Integer endpointLookupSystem(final int flagsInclude, final String searchString) {
    return endpointLookupChannel(0, flagsInclude, searchString);
  }

  public Integer endpointLookupSystem(final int flagsInclude, final int flagsExclude, final String searchString) {
    return endpointLookupChannel(0, flagsInclude, flagsExclude, searchString);
  }

  public Integer endpointLookupSystem(final int flagsInclude, final int flagsExclude, final byte pageSize, final short pageNumber, final String searchString) {
    return endpointLookupChannel(0, flagsInclude, flagsExclude, pageSize, pageNumber, searchString);
  }

  /**
   * The success form carries the page number and page count from the reply, and the error form
   * still carries the channel id so the listener can match it.
   */
  @Override
  protected void onEndpointLookup(final WtcStack stack, final WtcpControlHeader controlHeader, final int channelId, final short pageNumber, final short numberOfPages, final WtcpEndpointInfoList endpoints) {
    WtcLog.debug(TAG, "onEndpointLookup(stack, " + controlHeader + ", " + channelId + ", " + pageNumber + ", " + numberOfPages + ", " + endpoints + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientListener listener = this.listener;
      if (listener != null)
        listener.onEndpointLookup(this, controlHeader.getOpType(), controlHeader.transactionId, channelId, pageNumber, numberOfPages, endpoints);
    }
  }

  @Override
  protected void onEndpointLookup(final WtcStack stack, final WtcpControlHeader controlHeader, final int channelId, final WtcpErrorCode errorCode) {
    WtcLog.debug(TAG, "onEndpointLookup(stack, " + controlHeader + ", " + errorCode + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientListener listener = this.listener;
      if (listener != null)
        listener.onEndpointLookupError(this, controlHeader.getOpType(), controlHeader.transactionId, channelId, errorCode);
    }
  }

  /**
   * Two forms for keys, a String array or a WtcpStringList, each passed to the matching
   * sendEndpointPropertiesGet overload.
   */
  public Integer endpointPropertiesGet(final String endpointId, final String[] keys) {
    final WtcStack stack = this.stack;
    return (stack != null) ? stack.sendEndpointPropertiesGet(endpointId, keys) : null;
  }

  public Integer endpointPropertiesGet(final String endpointId, final WtcpStringList keys) {
    final WtcStack stack = this.stack;
    return (stack != null) ? stack.sendEndpointPropertiesGet(endpointId, keys) : null;
  }

  @Override
  protected void onEndpointPropertiesGet(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcpEndpointProperties keyValues) {
    WtcLog.debug(TAG, "onEndpointPropertiesGet(stack, " + controlHeader + ", " + keyValues + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientListener listener = this.listener;
      if (listener != null)
        listener.onEndpointPropertiesGet(this, controlHeader.getOpType(), controlHeader.transactionId, keyValues);
    }
  }

  @Override
  protected void onEndpointPropertiesGet(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcpErrorCode errorCode) {
    WtcLog.debug(TAG, "onEndpointPropertiesGet(stack, " + controlHeader + ", " + errorCode + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientListener listener = this.listener;
      if (listener != null)
        listener.onEndpointPropertiesGetError(this, controlHeader.getOpType(), controlHeader.transactionId, errorCode);
    }
  }

  /**
   * The filter goes out with a fixed first argument of 1.
   */
  public Integer endpointPropertyFilterSet(final String filter) {
    final WtcStack stack = this.stack;
    return (stack != null) ? stack.sendEndpointPropertyFilterSet(1, filter) : null;
  }

  @Override
  protected void onEndpointPropertyFilterSet(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcpErrorCode errorCode) {
    WtcLog.debug(TAG, "onEndpointPropertyFilterSet(stack, " + controlHeader + ", " + errorCode + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientListener listener = this.listener;
      if (listener != null)
        listener.onEndpointPropertyFilterSet(this, controlHeader.getOpType(), controlHeader.transactionId, errorCode);
    }
  }

  /**
   * Public and returns a value, unlike the other callbacks. A non-current stack gets -1; with no
   * listener the last ping request id is returned unchanged, otherwise the listener's answer is
   * returned.
   */
  @Override
  public short onPingRequestRxTimeout(final WtcStack stack, final long timeoutMs, final long elapsedMs, final short lastPingRequestTxId) {
    WtcLog.debug(TAG, "onPingRequestRxTimeout(stack, timeoutMs=" + timeoutMs + ", elapsedMs=" + elapsedMs + ", lastPingRequestTxId=" + lastPingRequestTxId + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
      return -1;
    }
    final WtcClientListener listener = this.listener;
    return (listener != null) ?
      listener.onPingRequestRxTimeout(this, timeoutMs, elapsedMs, lastPingRequestTxId) :
      lastPingRequestTxId;
  }

  @Override
  protected void onPing(final WtcStack stack, final WtcpControlHeader controlHeader, final short pingId) {
    WtcLog.debug(TAG, "onPing(stack, " + controlHeader + ", " + pingId + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientListener listener = this.listener;
      if (listener != null)
        listener.onPing(this, controlHeader.getOpType(), controlHeader.transactionId, pingId);
    }
  }

  /**
   * Phone line activation is delegated to the phone line manager and returns null until accepted
   * credentials have built it.
   */
  public Integer phoneLinesSetActive(final String[] phoneLines) {
    final WtcClientPhoneLineManager phoneLineManager = this.phoneLineManager;
    return (phoneLineManager != null) ? phoneLineManager.activate(phoneLines) : null;
  }

  public Integer phoneLinesSetActive(final WtcpStringList phoneLines) {
    final WtcClientPhoneLineManager phoneLineManager = this.phoneLineManager;
    return (phoneLineManager != null) ? phoneLineManager.activate(phoneLines) : null;
  }

  /**
   * Phone line replies go to the manager, not the listener, and are dropped when the manager has
   * not been built yet.
   */
  @Override
  protected void onPhoneLinesSetActive(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcpErrorCode errorCode) {
    WtcLog.debug(TAG, "onPhoneLinesSetActive(stack, " + controlHeader + ", errorCode=" + errorCode + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientPhoneLineManager phoneLineManager = this.phoneLineManager;
      if (phoneLineManager != null)
        phoneLineManager.onPhoneLinesSetActive(controlHeader, errorCode);
    }
  }

  @Override
  protected void onPhoneLineStatus(final WtcStack stack, final WtcpControlHeader controlHeader, final String phoneLine, final WtcpErrorCode errorCode) {
    WtcLog.debug(TAG, "onPhoneLineStatus(stack, " + controlHeader + ", " + WtcString.quote(phoneLine) + ", " + errorCode + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientPhoneLineManager phoneLineManager = this.phoneLineManager;
      if (phoneLineManager != null)
        phoneLineManager.onPhoneLineStatus(controlHeader, phoneLine, errorCode);
    }
  }

  /**
   * Returns null before credentials have been accepted, otherwise the call manager's result; the
   * same gate is used by answer, hangup, DTMF and push-to-talk.
   */
  public Integer callMake(final byte callType, final String source, final String destination, final String destinationName) {
    final WtcClientPhoneLineManager phoneLineManager = this.phoneLineManager;
    return (phoneLineManager != null) ? phoneCallManager.call(callType, source, destination, destinationName) : null;
  }

  /**
   * Call events go to the call manager and are dropped when it does not exist yet.
   */
  @Override
  protected void onCallMake(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcpCallInfo callInfo) {
    WtcLog.debug(TAG, "onCallMake(stack, " + controlHeader + ", " + callInfo + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
      if (phoneCallManager != null)
        phoneCallManager.onCallMake(controlHeader, callInfo);
    }
  }

  @Override
  protected void onCallProgress(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcpCallProgress callProgress) {
    WtcLog.debug(TAG, "onCallProgress(stack, " + controlHeader + ", " + callProgress + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
      if (phoneCallManager != null)
        phoneCallManager.onCallProgress(controlHeader, callProgress);
    }
  }

  @Override
  protected void onCallOffer(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcpCallOffer callOffer) {
    WtcLog.debug(TAG, "onCallOffer(stack, " + controlHeader + ", " + callOffer + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
      if (phoneCallManager != null)
        phoneCallManager.onCallOffer(controlHeader, callOffer);
    }
  }

  public Integer callAnswer(final int callId) {
    final WtcClientPhoneLineManager phoneLineManager = this.phoneLineManager;
    return (phoneLineManager != null) ? phoneCallManager.answer(callId) : null;
  }

  @Override
  protected void onCallAnswer(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcpCallAnswer callAnswer) {
    WtcLog.debug(TAG, "onCallAnswer(stack, " + controlHeader + ", " + callAnswer + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
      if (phoneCallManager != null)
        phoneCallManager.onCallAnswer(controlHeader, callAnswer);
    }
  }

  public Integer callHangup(final int callId) {
    final WtcClientPhoneLineManager phoneLineManager = this.phoneLineManager;
    return (phoneLineManager != null) ? phoneCallManager.hangup(callId) : null;
  }

  @Override
  protected void onCallHangup(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcpCallHangup callHangup) {
    WtcLog.debug(TAG, "onCallHangup(stack, " + controlHeader + ", " + callHangup + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
      if (phoneCallManager != null)
        phoneCallManager.onCallHangup(controlHeader, callHangup);
    }
  }

  public Integer callDtmf(final int callId, final String digits) {
    final WtcClientPhoneLineManager phoneLineManager = this.phoneLineManager;
    return (phoneLineManager != null) ? phoneCallManager.dtmf(callId, digits) : null;
  }

  /**
   * A DTMF reply without payload is passed on as a null error code; the cast picks the
   * WtcpErrorCode overload of onCallDtmf, since a bare null would match both that one and the
   * WtcpCallDtmf one.
   */
  @Override
  protected void onCallDtmf(final WtcStack stack, final WtcpControlHeader controlHeader) {
    WtcLog.debug(TAG, "onCallDtmf(stack, " + controlHeader + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
      if (phoneCallManager != null)
        phoneCallManager.onCallDtmf(controlHeader, (WtcpErrorCode) null);
    }
  }

  @Override
  protected void onCallDtmf(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcpErrorCode errorCode) {
    WtcLog.debug(TAG, "onCallDtmf(stack, " + controlHeader + ", " + errorCode + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
      if (phoneCallManager != null)
        phoneCallManager.onCallDtmf(controlHeader, errorCode);
    }
  }

  @Override
  protected void onCallDtmf(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcpCallDtmf callDtmf) {
    WtcLog.debug(TAG, "onCallDtmf(stack, " + controlHeader + ", " + callDtmf + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
      if (phoneCallManager != null)
        phoneCallManager.onCallDtmf(controlHeader, callDtmf);
    }
  }

  public Integer callPushToTalk(final int callId, final boolean on) {
    final WtcClientPhoneLineManager phoneLineManager = this.phoneLineManager;
    return (phoneLineManager != null) ? phoneCallManager.pushToTalk(callId, on) : null;
  }

  @Override
  protected void onCallPushToTalkOn(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcInt32 callId, final WtcpErrorCode errorCode) {
    WtcLog.debug(TAG, "onCallPushToTalkOn(stack, " + controlHeader + ", " + callId + ", " + errorCode + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
      if (phoneCallManager != null)
        phoneCallManager.onCallPushToTalkOn(controlHeader, callId, errorCode);
    }
  }

  @Override
  protected void onCallPushToTalkOff(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcInt32 callId, final WtcpErrorCode errorCode) {
    WtcLog.debug(TAG, "onCallPushToTalkOff(stack, " + controlHeader + ", " + callId + ", " + errorCode + ")");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
      if (phoneCallManager != null)
        phoneCallManager.onCallPushToTalkOff(controlHeader, callId, errorCode);
    }
  }

  /**
   * Both arguments go to the stack unchanged; returns null when disconnected.
   */
  public Integer getAddressBook(short version, String filter) {
    final WtcStack stack = this.stack;
    return (stack != null) ? stack.sendAddressBookRequest(version, filter) : null;
  }

  /**
   * The debug line calls size() on addressBookInfoList before the stack check, so every reply,
   * even one from a replaced stack, needs a non-null list here.
   */
  @Override
  protected void onAddressBook(final WtcStack stack, final WtcpControlHeader controlHeader, final WtcInt16 version, final WtcpErrorCode errorCode, final WtcpAddressBookInfoList addressBookInfoList) {
    WtcLog.debug(TAG, "onAddressBook(stack, " + controlHeader + ", " + version + ", " + errorCode + ", addressBookInfoList(" + addressBookInfoList.size() + ")=...)");
    if (stack != this.stack) {
      WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    } else {
      final WtcClientListener listener = this.listener;
      if (listener != null)
        listener.onAddressBook(this, controlHeader.getOpType(), controlHeader.transactionId, version, errorCode, addressBookInfoList);
    }
  }
}
