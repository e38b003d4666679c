/*
 * Runs a connection on its own thread: that thread locates a proxy, connects to it, runs the key
 * exchange and starts a send thread. It then reads and dispatches messages until the stream ends
 * or fails, and reports onDisconnected last. Callers only queue outgoing control and media
 * messages, under the object lock that assigns transaction and sequence numbers. The send thread
 * alone writes them, encrypting with cipherTx, and it also sends a ping when none has arrived
 * within the ping timeout. isDisconnecting is shared by both threads and by disconnect; once set,
 * connecting steps throw and the send loop ends, and nothing here clears it again.
 */
package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.media.WtcMediaDeviceMicrophone;
import com.telraren.wave.thinclient.media.WtcMediaDeviceSpeaker;
import com.telraren.wave.thinclient.media.WtcMediaExceptionPlatform;
import com.telraren.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.telraren.wave.thinclient.net.WtcNetworkExceptionPlatform;
import com.telraren.wave.thinclient.net.WtcSocket;
import com.telraren.wave.thinclient.net.WtcSocketPlatform;
import com.telraren.wave.thinclient.net.WtcUri;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpMessageType;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpOpCode;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpOpType;
import com.telraren.wave.thinclient.protocol.WtcpMessage;
import com.telraren.wave.thinclient.protocol.WtcpMessagePool;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.headers.WtcpHeader;
import com.telraren.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.telraren.wave.thinclient.protocol.types.WtcpAddressBookInfo;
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
import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcInt16;
import com.telraren.wave.thinclient.util.WtcInt32;
import com.telraren.wave.thinclient.util.WtcInt8;
import com.telraren.wave.thinclient.util.WtcVersionString;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The WTC protocol engine: locates a proxy over http(s), connects to it over TCP, secures the link
 * and exchanges control (4) and media (5) messages with it, each reported to its WtcStackListener.
 * <p>
 * Securing: the client sends a KeyExchangeRequest (1) holding its Diffie-Hellman public key of
 * kexSize bits (X.509 encoded), the proxy answers a KeyExchangeResponse (2) holding its own. The
 * SHA-256 of the shared secret gives an AES-128 key (bytes 0-15) and the counter of each direction
 * (bytes 16-31, its first byte xor 1 from the proxy to the client). Control and media messages are
 * then AES/CTR encrypted after their 4-byte main header, each direction one running stream.
 * <p>
 * Payloads, in order: a request carries the arguments of its send method; a response or an
 * unsolicited message starts with its WtcpErrorCode (except the channel dictionaries, ping,
 * config change, phone line status, call progress, offer and dtmf) and carries the rest of its
 * callback's arguments only when the code is OK.
 */
public class WtcStack {
    private static final String TAG = WtcLog.TAG(WtcStack.class);

    /** When true, the address book is made up here instead of asked of the server. */
    public static boolean FAKE_ADDRESS_BOOK = false;

    /**
     * Any non-null password gives the same mask, so a log line shows only whether a password was
     * set, not its length.
     */
    public static String censor(String password) {
        return (password == null) ? "null" : "\"********\"";
    }

    private final WtcMediaDeviceMicrophone microphone;
    private final WtcMediaDeviceSpeaker speaker;
    private final WtcConnectionStatistics connectionStatistics;
    private final String version;
    /**
     * Locator uris, tried in order by connectToProxy; the first one that yields a proxy that
     * accepts the connection is used.
     */
    private final WtcUri[] uriServers;
    /**
     * Diffie-Hellman key size in bits, passed to the key pair generator and reported to the
     * listener while securing.
     */
    private final int kexSize;
    private final int timeoutConnect;
    private final WtcInetSocketAddressPlatform localAddress;

    /**
     * Messages are taken from this pool and returned to it on both threads: the reader returns
     * each one after receive, and the send thread after writing it.
     */
    private final WtcpMessagePool messagePool = new WtcpMessagePool();
    /**
     * Filled by send and sendMedia on the callers' threads and drained only by runSend; cleared
     * when the connection ends, so messages still queued are dropped.
     */
    private final LinkedBlockingQueue<WtcpMessage> sendQueue = new LinkedBlockingQueue<WtcpMessage>();
    /**
     * Send times of own requests by transaction id; receive removes the entry when any message
     * with that id arrives, and turns it into a latency sample if the message is not a request.
     */
    private final Hashtable<Integer, Long> requestTimes = new Hashtable<Integer, Long>();
    /**
     * One header reused for all outgoing media; its own sequence number counts media messages
     * only, while the main header's number is shared with control messages.
     */
    private final WtcpMediaHeader mediaHeader = new WtcpMediaHeader();

    /**
     * These volatile fields are read by the connection thread, the send thread and callers without
     * locking; each is copied to a local before use, so the null check and the call see the same
     * value.
     */
    private volatile WtcStackListener listener;
    private volatile WtcSocket socket;
    private volatile boolean isDisconnecting;
    /**
     * True only between a finished key exchange and the end of the connection; while it is false,
     * send throws and sendMedia drops its buffer.
     */
    private volatile boolean isSecured;
    private WtcInetSocketAddressPlatform proxyAddress;
    private Cipher cipherTx;
    private Cipher cipherRx;
    /**
     * The last transaction id handed out, advanced by WtcpControlHeader.getNextTransactionId under
     * the object lock.
     */
    private int transactionId;
    /**
     * Shared by control and media messages and incremented under the object lock for each queued
     * message, so the numbers in the queue ascend.
     */
    private int sequenceNumber;
    /**
     * Set by a SessionClose reply; when the read loop ends after that, the disconnect is reported
     * as a session close rather than a closed connection.
     */
    private WtcpErrorCode sessionCloseErrorCode;

    /**
     * Stays at 120000 ms until sendSessionOpen derives it from the session timeout, e.g. 30
     * seconds gives 30000 ms.
     */
    private long pingTimeoutMs = 120000;
    /**
     * Time of the last ping request received from the proxy, or of the last ping sent here;
     * written by the reader thread, the send thread and sendSessionOpen.
     */
    private volatile long lastPingRequestRxMs;
    /**
     * Starts at -1, so the first ping id picked by default is 0.
     */
    private short lastPingRequestTxId = -1;
    /**
     * Zero until the first media message arrives, so that first arrival adds no jitter sample.
     */
    private long lastMediaRxMs;

    public WtcStack(WtcMediaDeviceMicrophone microphone, WtcMediaDeviceSpeaker speaker, WtcConnectionStatistics connectionStatistics, String version, WtcUri[] uriServers,
                    int kexSize, int timeoutConnect, WtcInetSocketAddressPlatform localAddress) {
        this.microphone = microphone;
        this.speaker = speaker;
        this.connectionStatistics = connectionStatistics;
        this.version = version;
        this.uriServers = uriServers;
        this.kexSize = kexSize;
        this.timeoutConnect = timeoutConnect;
        this.localAddress = localAddress;
    }

    public void setListener(WtcStackListener listener) {
        this.listener = listener;
    }

    /** Starts locating, connecting and securing on a thread of its own; events follow. */
    public void connect() {
        // Returns at once; failures thrown as Exceptions reach the listener through
        // onDisconnected, not the caller.
        new Thread(new Runnable() {
            public void run() {
                runConnection();
            }
        }, "WtcStack").start();
    }

    /** Drops the connection; onDisconnected follows. */
    public void disconnect() {
        // The flag is set before the socket is shut down, so the read failure this causes is
        // reported as a local close rather than as the raw error.
        isDisconnecting = true;
        WtcSocket socket = this.socket;
        if (socket != null) {
            socket.shutdown();
        }
    }

    //
    // Connection
    //

    private void runConnection() {
        Exception exception = null;
        try {
            connectToProxy();
            secure();
            // The microphone listener is set only after securing; before that, sendMedia would
            // drop the buffers anyway, since isSecured is false.
            microphone.setBufferListener(new WtcMediaDeviceMicrophone.IWtcMediaMicrophoneBufferListener() {
                public void onMicrophoneBuffer(byte[] bufferEncoded, int offsetEncoded, int lengthEncoded) {
                    sendMedia(bufferEncoded, offsetEncoded, lengthEncoded);
                }
            });
            // The send thread starts only after secure, because writeMessage needs cipherTx and
            // the socket, and both are set by then.
            new Thread(new Runnable() {
                public void run() {
                    runSend();
                }
            }, "WtcStackSend").start();
            InputStream in = socket.getInputStream();
            WtcpMessage message;
            // Each message goes back to the pool once receive returns, so it may be reused by the
            // next read.
            while ((message = readMessage(in, messagePool, cipherRx)) != null) {
                connectionStatistics.incRxed(message.getMessageType(), message.stream.getLength());
                receive(message);
                messagePool.add(message);
            }
            // A clean end of stream is reported in this order of priority: a session close reply
            // received earlier, then a local disconnect, and otherwise the proxy closing the
            // connection.
            exception = (sessionCloseErrorCode != null) ? new WtcStackException.WtcStackSessionCloseException(sessionCloseErrorCode)
                    : isDisconnecting ? new WtcStackException.WtcStackLocalConnectionClosedException(null)
                    : new WtcStackException.WtcStackRemoteConnectionClosedException(null);
        } catch (Exception e) {
            // Any failure after disconnect is taken as the local close that it caused; other
            // failures are passed on as they are.
            exception = isDisconnecting ? new WtcStackException.WtcStackLocalConnectionClosedException(e) : e;
        } finally {
            // Setting the flag ends the send loop within its one-second poll. Clearing isSecured
            // makes later send calls throw and stops the ping check.
            isDisconnecting = true;
            isSecured = false;
            sendQueue.clear();
            WtcSocket socket = this.socket;
            if (socket != null) {
                connectionStatistics.incProxyDisconnects();
                try {
                    socket.close();
                } catch (IOException e) {
                    WtcLog.warn(TAG, "close", e);
                }
            }
        }
        // Called after cleanup; proxyAddress stays null when no proxy connection succeeded.
        WtcStackListener listener = this.listener;
        if (listener != null) {
            listener.onDisconnected(this, proxyAddress, exception, connectionStatistics);
        }
    }

    /**
     * Tries each locator in turn and, for a locator that answers, each of its proxies in the order
     * given; the method returns as soon as a proxy socket connects.
     */
    private void connectToProxy() throws Exception {
        Exception lastException = null;
        for (WtcUri uri : uriServers) {
            WtcProxyInfo[] proxyInfos;
            try {
                checkDisconnecting();
                WtcStackListener listener = this.listener;
                if (listener != null) listener.onProxyLocating(this, uri);
                connectionStatistics.incLocatorAttempts();
                proxyInfos = WtcLocator.locate(uri);
                connectionStatistics.incLocatorSuccess();
            } catch (Exception e) {
                lastException = e;
                // A failure that WtcNetworkExceptionPlatform allows to retry moves on to the next
                // locator; any other failure ends the search at once.
                if (WtcNetworkExceptionPlatform.mayTryNextServer(e)) continue;
                throw e;
            }
            WtcStackListener listener = this.listener;
            if (listener != null) listener.onProxyLocated(this, proxyInfos);

            for (WtcProxyInfo proxyInfo : proxyInfos) {
                WtcInetSocketAddressPlatform address = proxyInfo.getInetSocketAddress();
                try {
                    checkDisconnecting();
                    listener = this.listener;
                    if (listener != null) listener.onProxyConnecting(this, address);
                    connectionStatistics.incProxyConnectAttempts();
                    WtcSocket socket = new WtcSocketPlatform();
                    // Stored before connecting, so that disconnect can reach the socket while the
                    // connect is still in progress.
                    this.socket = socket;
                    socket.connect(address, timeoutConnect, localAddress);
                    // Checked again after connecting, so a disconnect during the connect is not
                    // reported as a success.
                    checkDisconnecting();
                    connectionStatistics.incProxyConnectSuccess();
                    proxyAddress = address;
                } catch (Exception e) {
                    lastException = e;
                    if (WtcNetworkExceptionPlatform.mayTryNextServer(e)) continue;
                    throw e;
                }
                listener = this.listener;
                if (listener != null) listener.onProxyConnected(this, proxyInfo, address);
                return;
            }
        }
        // Reached only when every locator and proxy failed with a retryable error; the last of
        // those errors is thrown.
        throw lastException;
    }

    private void checkDisconnecting() throws WtcStackException {
        if (isDisconnecting) {
            throw new WtcStackException.WtcStackLocalConnectionClosedException(null);
        }
    }

    /**
     * The exchange runs on the bare socket before the send thread exists, so the request is
     * written and the response read here without a cipher.
     */
    private void secure() throws Exception {
        WtcStackListener listener = this.listener;
        if (listener != null) listener.onProxySecuring(this, kexSize);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
            generator.initialize(kexSize);
            KeyPair keyPair = generator.generateKeyPair();
            WtcpMessage request = messagePool.get(WtcpMessageType.KeyExchangeRequest);
            byte[] publicKey = keyPair.getPublic().getEncoded();
            request.stream.write(publicKey, 0, publicKey.length);
            writeMessage(socket.getOutputStream(), request, null);

            WtcpMessage response = readMessage(socket.getInputStream(), messagePool, null);
            // Any other first message, or an end of stream, stops the securing step.
            if (response == null || response.getMessageType() != WtcpMessageType.KeyExchangeResponse) {
                throw new WtcStackException.WtcStackCryptoHandshakeException("no key exchange response", null);
            }
            byte[] secret = agree(keyPair, readRemaining(response.stream));
            cipherTx = createCipher(secret, true);
            cipherRx = createCipher(secret, false);
        } catch (IOException e) {
            throw e;
        } catch (WtcStackException e) {
            throw e;
        } catch (Exception e) {
            throw new WtcStackException.WtcStackCryptoHandshakeException("key exchange failed", e);
        }
        // Only from this point can control and media messages be queued.
        isSecured = true;
        listener = this.listener;
        if (listener != null) listener.onProxySecured(this, kexSize);
    }

    //
    // Framing and crypto, shared with the stand-in server
    //

    /** @return the bytes from the stream's position to its length. */
    public static byte[] readRemaining(IWtcMemoryStream stream) {
        byte[] bytes = new byte[stream.getLength() - stream.getPosition()];
        stream.read(bytes, 0, bytes.length);
        return bytes;
    }

    /** @return the shared secret of own key pair and the remote X.509 encoded public key. */
    public static byte[] agree(KeyPair keyPair, byte[] remotePublicKey) throws Exception {
        // The proxy's encoded key carries its DH parameters; doPhase accepts it only if they match
        // those of own private key.
        PublicKey remoteKey = KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(remotePublicKey));
        KeyAgreement agreement = KeyAgreement.getInstance("DH");
        agreement.init(keyPair.getPrivate());
        agreement.doPhase(remoteKey, true);
        return agreement.generateSecret();
    }

    /** @param clientToProxy true for the cipher of the direction from the client to the proxy. */
    public static Cipher createCipher(byte[] secret, boolean clientToProxy) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret);
        byte[] counter = Arrays.copyOfRange(digest, 16, 32);
        if (!clientToProxy) {
            counter[0] ^= 1;
        }
        // ENCRYPT_MODE serves both directions, since CTR decrypts by applying the same keystream;
        // each cipher keeps its counter running across all the messages it processes.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest, 0, 16, "AES"), new IvParameterSpec(counter));
        return cipher;
    }

    /**
     * Sets a control message's transaction id, sequence number and CRC, the CRC last, over the
     * bytes after it.
     */
    public static void setControlHeader(WtcpMessage message, int transactionId, int sequenceNumber) {
        WtcpControlHeader header = (WtcpControlHeader) message.getSubHeader();
        header.transactionId = transactionId;
        header.sequenceNumber = header.normalizeSequenceNumber(sequenceNumber);
        // The first dump puts the new transaction id and sequence number into the buffer so that
        // the CRC covers them; the second dump writes the computed CRC into place.
        header.dumpHostToNetworkOrder(message.stream);
        header.crc = header.calculateCrc(message.stream.getBuffer(), message.stream.getLength());
        header.dumpHostToNetworkOrder(message.stream);
    }

    /** Writes the message with its payload length, encrypting what follows the main header. */
    public static void writeMessage(OutputStream out, WtcpMessage message, Cipher cipher) throws IOException {
        IWtcMemoryStream stream = message.stream;
        int length = stream.getLength();
        // The payload length leaves out the main header; e.g. with the 4-byte main header, a
        // 20-byte stream gives a payload length of 16.
        message.getHeader().setPayloadLength(length - WtcpHeader.SIZE);
        message.dumpHeaderHostToNetworkOrder();
        byte[] buffer = stream.getBuffer();
        if (cipher != null && message.getShouldBeCrypted()) {
            try {
                // Encrypts in place, starting after the main header, so the header stays readable
                // for framing; because the CTR stream runs on, messages must be written in the
                // order they were encrypted.
                cipher.update(buffer, WtcpHeader.SIZE, length - WtcpHeader.SIZE, buffer, WtcpHeader.SIZE);
            } catch (ShortBufferException e) {
                throw new IOException(e);
            }
        }
        // One write, so that the message goes out in one segment.
        out.write(buffer, 0, length);
        out.flush();
    }

    /**
     * Reads one message, decrypting what follows the main header, and leaves its stream at the
     * payload.
     *
     * @return null at the end of the stream.
     */
    public static WtcpMessage readMessage(InputStream in, WtcpMessagePool pool, Cipher cipher) throws IOException {
        // The header is read first, because its payload length tells how many bytes follow; an end
        // of stream at this point means the peer closed between messages.
        byte[] header = new byte[WtcpHeader.SIZE];
        if (!readFully(in, header, true)) {
            return null;
        }
        WtcpMessage message = pool.get();
        message.stream.setPosition(0);
        message.stream.write(header, 0, WtcpHeader.SIZE);
        message.getHeader().loadNetworkToHostOrder(message.stream);
        byte[] payload = new byte[message.getHeader().getPayloadLength()];
        // An end of stream inside the payload means a truncated message and throws EOFException.
        readFully(in, payload, false);
        message.stream.write(payload, 0, payload.length);
        message.stream.setPosition(WtcpHeader.SIZE);
        if (cipher != null && message.getShouldBeCrypted()) {
            // Decrypts a copy and writes it over the ciphertext at the same position; the running
            // stream stays in step with the peer only if every encrypted message is read, in
            // order.
            payload = cipher.update(payload);
            message.stream.write(payload, 0, payload.length);
            message.stream.setPosition(WtcpHeader.SIZE);
        }
        message.getSubHeader();
        return message;
    }

    /**
     * Loops because read may return fewer bytes than asked for; endAllowed lets an end before the
     * first byte count as a clean end, and an end after some bytes always throws.
     */
    private static boolean readFully(InputStream in, byte[] buffer, boolean endAllowed) throws IOException {
        for (int offset = 0; offset < buffer.length; ) {
            int count = in.read(buffer, offset, buffer.length - offset);
            if (count < 0) {
                if (endAllowed && offset == 0) return false;
                throw new EOFException();
            }
            offset += count;
        }
        return true;
    }

    //
    // Sending
    //

    private void runSend() {
        try {
            OutputStream out = socket.getOutputStream();
            while (!isDisconnecting) {
                // Polls with a one-second limit rather than blocking, so the loop also wakes to
                // check isDisconnecting and the ping timer when nothing is queued.
                WtcpMessage message = sendQueue.poll(1000, TimeUnit.MILLISECONDS);
                if (message != null) {
                    writeMessage(out, message, cipherTx);
                    connectionStatistics.incTxed(message.getMessageType(), message.stream.getLength());
                    messagePool.add(message);
                }
                checkPingRequestRx();
            }
        } catch (Exception e) {
            WtcLog.warn(TAG, "runSend", e);
            // A write failure triggers disconnect, so the failure that follows on the read side is
            // reported as a local close.
            disconnect();
        }
    }

    /** With no ping request from the proxy within the ping timeout, sends one of its own. */
    private void checkPingRequestRx() {
        long elapsedMs = System.currentTimeMillis() - lastPingRequestRxMs;
        // E.g. with a 30000 ms timeout and the last ping request 31000 ms ago, a ping goes out and
        // the timer restarts, so the next ping follows 30000 ms later if the proxy stays silent.
        if (isSecured && elapsedMs > pingTimeoutMs) {
            lastPingRequestRxMs = System.currentTimeMillis();
            WtcStackListener listener = this.listener;
            short pingId = (listener != null) ? listener.onPingRequestRxTimeout(this, pingTimeoutMs, elapsedMs, lastPingRequestTxId) : lastPingRequestTxId;
            // A negative id from the listener becomes the last id plus one; with no listener the
            // last id is reused, except that the initial -1 becomes 0.
            lastPingRequestTxId = (pingId < 0) ? (short) (lastPingRequestTxId + 1) : pingId;
            send(WtcpOpType.Request, WtcpOpCode.Ping, new Object[] { new WtcInt16(lastPingRequestTxId) }, null);
        }
    }

    /**
     * Queues a control message for the send thread.
     *
     * @param transactionId the id of the request answered, or null to take the next id.
     * @return the transaction id.
     */
    private synchronized Integer send(int opType, int opCode, Object[] values, Integer transactionId) {
        // This is thrown to the caller, so each request sender that reaches send fails when called
        // before securing or after the connection ends.
        if (!isSecured) {
            throw new IllegalStateException("message requires secure connection");
        }
        // Replies such as the ping response reuse the request's id and are not timed; new requests
        // get the next id and a send time for the latency measure.
        if (transactionId == null) {
            transactionId = this.transactionId = WtcpControlHeader.getNextTransactionId(this.transactionId);
            requestTimes.put(transactionId, System.currentTimeMillis());
        }
        WtcpMessage message = messagePool.get(opType, opCode, values);
        // The control header receives the number through normalizeSequenceNumber, while the main
        // header gets it as it is.
        setControlHeader(message, transactionId, ++sequenceNumber);
        message.getHeader().sequenceNumber = sequenceNumber;
        // Holding the lock until the add keeps the queue order the same as the sequence order.
        sendQueue.add(message);
        return transactionId;
    }

    private Integer send(int opCode, Object... values) {
        return send(WtcpOpType.Request, opCode, values, null);
    }

    /**
     * Called from the microphone buffer listener; buffers that arrive before securing or after the
     * end are dropped without notice.
     */
    private synchronized void sendMedia(byte[] buffer, int offset, int length) {
        if (!isSecured) {
            return;
        }
        mediaHeader.sequenceNumber++;
        WtcpMessage message = messagePool.get(mediaHeader);
        message.payloadSet(buffer, offset, length);
        message.getHeader().sequenceNumber = ++sequenceNumber;
        sendQueue.add(message);
    }

    public void sendSessionOpen(WtcInt8 audioCodec, WtcInt8 audioScale, WtcInt8 sessionTimeoutSeconds, String platformDescription, String deviceId) {
        // Sets the ping timeout and restarts its timer before the request goes out, so the send
        // thread does not ping at once because of an old timestamp.
        pingTimeoutMs = sessionTimeoutSeconds.value * 1000L;
        lastPingRequestRxMs = System.currentTimeMillis();
        // A null device id or version goes out as an empty string.
        send(WtcpOpCode.SessionOpen, audioCodec, audioScale, sessionTimeoutSeconds, platformDescription, deviceId == null ? "" : deviceId, version == null ? "" : version);
    }

    public Integer sendSessionClose() {
        return send(WtcpOpCode.SessionClose);
    }

    public Integer sendSetCredentials(String username, String password, String license, String profileId) {
        return send(WtcpOpCode.SetCredentials, username, password, license, profileId);
    }

    public Integer sendChannelSetActive(WtcpChannelIdList channelIds) {
        return send(WtcpOpCode.ChannelSetActive, channelIds);
    }

    public Integer sendChannelActivityRequest(WtcInt32 channelId) {
        return send(WtcpOpCode.ChannelActivity, channelId);
    }

    public Integer sendChannelPushToTalk(WtcpChannelIdList channelIds) {
        return send(WtcpOpCode.ChannelPushToTalk, channelIds);
    }

    public Integer sendChannelMute(WtcpChannelIdList channelIds) {
        return send(WtcpOpCode.ChannelMute, channelIds);
    }

    public Integer sendChannelPropertiesGet(WtcInt32 channelId, WtcpStringList keys) {
        return send(WtcpOpCode.ChannelPropertiesGet, channelId, keys);
    }

    public Integer sendChannelPropertiesSet(WtcInt32 channelId, WtcpKeyValueList keyValues) {
        return send(WtcpOpCode.ChannelPropertiesSet, channelId, keyValues);
    }

    public Integer sendEndpointPropertiesSet(WtcpKeyValueList keyValues) {
        return send(WtcpOpCode.EndpointPropertiesSet, keyValues);
    }

    public Integer sendEndpointLookup(WtcInt32 channelId, WtcInt32 flagsInclude, WtcInt32 flagsExclude, WtcInt8 pageSize, WtcInt16 pageNumber, String searchString) {
        return send(WtcpOpCode.EndpointLookup, channelId, flagsInclude, flagsExclude, pageSize, pageNumber, searchString);
    }

    public Integer sendEndpointPropertiesGet(String endpointId, String[] keys) {
        return sendEndpointPropertiesGet(endpointId, new WtcpStringList(keys));
    }

    public Integer sendEndpointPropertiesGet(String endpointId, WtcpStringList keys) {
        return send(WtcpOpCode.EndpointPropertiesGet, endpointId, keys);
    }

    public Integer sendEndpointPropertyFilterSet(int filterType, String filter) {
        return send(WtcpOpCode.EndpointPropertyFilterSet, new WtcInt32(filterType), filter);
    }

    public Integer sendAddressBookRequest(short version, String filter) {
        if (!FAKE_ADDRESS_BOOK) {
            return send(WtcpOpCode.AddressBook, new WtcInt16(version), filter);
        }
        WtcpAddressBookInfoList addressBook = new WtcpAddressBookInfoList();
        for (int i = 1; i <= 3; i++) {
            addressBook.addElement(new WtcpAddressBookInfo("fake" + i, "Fake Endpoint " + i, String.valueOf(i), "555000" + i));
        }
        WtcpControlHeader header = new WtcpControlHeader(0, 0, WtcpOpType.Response, WtcpOpCode.AddressBook);
        header.transactionId = -1;
        WtcStackListener listener = this.listener;
        if (listener != null) listener.onAddressBook(this, header, new WtcInt16(version), WtcpErrorCode.OK, addressBook);
        return -1;
    }

    public Integer sendPhoneLineSetActive(String phoneLineNumber) {
        return send(WtcpOpCode.PhoneLineSetActive, phoneLineNumber);
    }

    public Integer sendCallMake(byte callType, String source, String destination, String destinationName) {
        return send(WtcpOpCode.CallMake, new WtcInt8(callType), source, destination, destinationName);
    }

    public Integer sendCallAnswer(int callId) {
        return send(WtcpOpCode.CallAnswer, new WtcInt32(callId));
    }

    public Integer sendCallHangup(int callId) {
        return send(WtcpOpCode.CallHangup, new WtcInt32(callId));
    }

    public Integer sendCallDtmf(int callId, String digits) {
        return send(WtcpOpCode.CallDtmf, new WtcInt32(callId), digits);
    }

    public Integer sendCallPushToTalk(int callId, boolean on) {
        return send(on ? WtcpOpCode.CallPushToTalkOn : WtcpOpCode.CallPushToTalkOff, new WtcInt32(callId));
    }

    //
    // Receiving
    //

    private void receive(WtcpMessage message) throws Exception {
        WtcStackListener listener = this.listener;
        if (message.getMessageType() == WtcpMessageType.Media) {
            long now = System.currentTimeMillis();
            // Jitter here is the gap between consecutive media arrivals in ms; e.g. arrivals at
            // 1000 and 1020 add a sample of 20.
            if (lastMediaRxMs != 0) connectionStatistics.jitter.add((int) (now - lastMediaRxMs));
            lastMediaRxMs = now;
            WtcpMediaHeader header = (WtcpMediaHeader) message.getSubHeader();
            int offset = message.stream.getPosition();
            try {
                // The audio starts at the stream's position, where readMessage left it; a speaker
                // failure is logged and the listener is still told.
                speaker.write(message.stream.getBuffer(), offset, message.stream.getLength() - offset);
            } catch (WtcMediaExceptionPlatform e) {
                WtcLog.error(TAG, "receive: speaker", e);
            }
            if (listener != null) listener.onMessageReceivedMedia(this, header, message.stream.getLength());
            return;
        }
        WtcpControlHeader header = (WtcpControlHeader) message.getSubHeader();
        // A message that is neither media nor control has no control sub-header; the exception
        // ends the connection through runConnection.
        if (header == null) {
            throw new WtcStackException.WtcStackReadUnknownMessageTypeException(message.getMessageType());
        }
        // The entry is removed whatever kind of message arrives, so each request is timed at most
        // once.
        Long sentMs = requestTimes.remove(header.transactionId);
        if (sentMs != null && !header.isRequest()) {
            connectionStatistics.latency.add((int) (System.currentTimeMillis() - sentMs));
        }
        IWtcMemoryStream in = message.stream;
        int opCode = header.getOpCode();
        // Ping is the only request from the proxy that is handled; it restarts the ping timer and
        // is answered with the same ping id and transaction id, even when there is no listener.
        if (header.isRequest()) {
            if (opCode == WtcpOpCode.Ping) {
                lastPingRequestRxMs = System.currentTimeMillis();
                short pingId = in.readInt16();
                if (listener != null) listener.onPing(this, header, pingId);
                send(WtcpOpType.Response, WtcpOpCode.Ping, new Object[] { new WtcInt16(pingId) }, header.transactionId);
            }
            return;
        }
        if (listener == null) {
            return;
        }
        // The messages whose payload is not led by an error code.
        switch (opCode) {
            case WtcpOpCode.Ping:
                listener.onPing(this, header, in.readInt16());
                return;
            case WtcpOpCode.ConfigChange:
                // Fields are read in the order Java evaluates the arguments, left to right, which
                // must match their order in the payload.
                listener.onConfigChange(this, header, in.readInt8() != 0, in.readInt32(), in.readInt32(), in.readString(), new WtcpStringList(in));
                return;
            case WtcpOpCode.ChannelSetActive:
                listener.onChannelSetActive(this, header, new WtcpChannelIdErrorDictionary(in));
                return;
            case WtcpOpCode.ChannelPushToTalk:
                listener.onChannelPushToTalk(this, header, new WtcpChannelIdErrorDictionary(in));
                return;
            case WtcpOpCode.ChannelMute:
                listener.onChannelMute(this, header, new WtcpChannelIdErrorDictionary(in));
                return;
            case WtcpOpCode.PhoneLineStatus:
                listener.onPhoneLineStatus(this, header, in.readString(), new WtcpErrorCode(in));
                return;
            case WtcpOpCode.CallProgress:
                listener.onCallProgress(this, header, new WtcpCallProgress(in));
                return;
            case WtcpOpCode.CallOffer:
                listener.onCallOffer(this, header, new WtcpCallOffer(in));
                return;
            case WtcpOpCode.CallMake:
                listener.onCallMake(this, header, new WtcpCallInfo(in));
                return;
            case WtcpOpCode.CallAnswer:
                listener.onCallAnswer(this, header, new WtcpCallAnswer(in));
                return;
            case WtcpOpCode.CallHangup:
                listener.onCallHangup(this, header, new WtcpCallHangup(in));
                return;
        }
        // Unsolicited DTMF carries digits with no error code; a reply to own DTMF request
        // continues below and is read with its error code.
        if (opCode == WtcpOpCode.CallDtmf && header.isUnsolicited()) {
            listener.onCallDtmf(this, header, new WtcpCallDtmf(in));
            return;
        }
        WtcpErrorCode errorCode = new WtcpErrorCode(in);
        boolean ok = errorCode.isOK();
        switch (opCode) {
            case WtcpOpCode.SessionOpen:
                if (ok) listener.onSessionOpen(this, header, in.readString(), new WtcInt32(in.readInt32()), new WtcVersionString(in.readString()));
                else listener.onSessionOpen(this, header, errorCode);
                break;
            case WtcpOpCode.SessionResume:
                // The string is read after the error code whether or not the code is OK.
                listener.onSessionResume(this, header, errorCode, in.readString());
                break;
            case WtcpOpCode.SessionClose:
                // Kept so that the end of the read loop reports a session close.
                sessionCloseErrorCode = errorCode;
                listener.onSessionClose(this, header, errorCode);
                break;
            case WtcpOpCode.SetCredentials:
                if (ok) listener.onSetCredentials(this, header, in.readString(), in.readInt8(), new WtcpProfileInfoList(in), new WtcpChannelInfoList(in), new WtcpStringList(in));
                else listener.onSetCredentials(this, header, errorCode, new WtcpProfileInfoList(in));
                break;
            case WtcpOpCode.ChannelActivity:
                if (ok) listener.onChannelActivity(this, header, new WtcpChannelActivity(in));
                else listener.onChannelActivity(this, header, errorCode);
                break;
            case WtcpOpCode.ChannelPropertiesGet: {
                // The channel id comes before any other data whatever the code, so it is read
                // before branching.
                int channelId = in.readInt32();
                if (ok) listener.onChannelPropertiesGet(this, header, channelId, new WtcpKeyValueList(in));
                else listener.onChannelPropertiesGet(this, header, channelId, errorCode);
                break;
            }
            case WtcpOpCode.ChannelPropertiesSet:
                listener.onChannelPropertiesSet(this, header, in.readInt32(), errorCode);
                break;
            case WtcpOpCode.EndpointPropertiesSet:
                listener.onEndpointPropertiesSet(this, header, errorCode);
                break;
            case WtcpOpCode.EndpointPropertyFilterSet:
                listener.onEndpointPropertyFilterSet(this, header, errorCode);
                break;
            case WtcpOpCode.EndpointLookup: {
                int channelId = in.readInt32();
                if (ok) listener.onEndpointLookup(this, header, channelId, in.readInt16(), in.readInt16(), new WtcpEndpointInfoList(in));
                else listener.onEndpointLookup(this, header, channelId, errorCode);
                break;
            }
            case WtcpOpCode.EndpointPropertiesGet:
                if (ok) listener.onEndpointPropertiesGet(this, header, new WtcpEndpointProperties(in));
                else listener.onEndpointPropertiesGet(this, header, errorCode);
                break;
            case WtcpOpCode.AddressBook: {
                WtcInt16 addressBookVersion = new WtcInt16(in.readInt16());
                // On an error the listener gets an empty list rather than null.
                listener.onAddressBook(this, header, addressBookVersion, errorCode, ok ? new WtcpAddressBookInfoList(in) : new WtcpAddressBookInfoList());
                break;
            }
            case WtcpOpCode.PhoneLineSetActive:
                listener.onPhoneLinesSetActive(this, header, errorCode);
                break;
            case WtcpOpCode.CallDtmf:
                if (ok) listener.onCallDtmf(this, header);
                else listener.onCallDtmf(this, header, errorCode);
                break;
            case WtcpOpCode.CallPushToTalkOn:
                listener.onCallPushToTalkOn(this, header, new WtcInt32(in.readInt32()), errorCode);
                break;
            case WtcpOpCode.CallPushToTalkOff:
                listener.onCallPushToTalkOff(this, header, new WtcInt32(in.readInt32()), errorCode);
                break;
            default:
                // Unknown response op codes are logged and skipped, and the connection stays up.
                WtcLog.warn(TAG, "receive: unexpected " + message);
                break;
        }
    }
}
