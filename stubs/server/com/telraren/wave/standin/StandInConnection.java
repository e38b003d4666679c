// The project's stand-in server: one client connection to its proxy (see StandInServer).
package com.telraren.wave.standin;

import com.telraren.wave.standin.StandInServer.Call;
import com.telraren.wave.standin.StandInServer.Channel;
import com.telraren.wave.standin.StandInServer.Profile;
import com.telraren.wave.standin.StandInServer.User;
import com.telraren.wave.thinclient.WtcStack;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpMessageType;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpOpCode;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpOpType;
import com.telraren.wave.thinclient.protocol.WtcpMessage;
import com.telraren.wave.thinclient.protocol.WtcpMessagePool;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.telraren.wave.thinclient.protocol.types.WtcpCallAnswer;
import com.telraren.wave.thinclient.protocol.types.WtcpCallDtmf;
import com.telraren.wave.thinclient.protocol.types.WtcpCallHangup;
import com.telraren.wave.thinclient.protocol.types.WtcpCallInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpCallOffer;
import com.telraren.wave.thinclient.protocol.types.WtcpCallProgress;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelIdErrorDictionary;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelIdList;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointProperties;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpStringList;
import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcInt16;
import com.telraren.wave.thinclient.util.WtcInt32;
import com.telraren.wave.thinclient.util.WtcInt8;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.interfaces.DHPublicKey;

/**
 * Secures the connection, then answers each request with the payload WtcStack reads and pushes
 * the unsolicited messages. Requests are handled under the server's lock; writes to this
 * connection under its own.
 */
class StandInConnection implements Runnable {
    private static final WtcpErrorCode OK = WtcpErrorCode.OK;

    private final StandInServer server;
    private final Socket socket;
    private final WtcpMessagePool pool = new WtcpMessagePool();
    private final WtcpMediaHeader mediaHeader = new WtcpMediaHeader();
    private OutputStream out;
    private Cipher cipherTx;
    private int sequenceNumber;
    private int transactionId;
    private short pingId;
    private ScheduledFuture<?> ping;

    User user;
    Profile profile;
    final Set<Integer> active = new HashSet<Integer>();
    final Set<Integer> muted = new HashSet<Integer>();
    /** The endpoint property keys this connection is sent; empty for all. */
    private WtcpStringList propertyFilter = new WtcpStringList();

    StandInConnection(StandInServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    public void run() {
        try {
            InputStream in = socket.getInputStream();
            out = socket.getOutputStream();
            Cipher cipherRx = secure(in);
            WtcpMessage message;
            while ((message = WtcStack.readMessage(in, pool, cipherRx)) != null) {
                if (message.getMessageType() == WtcpMessageType.Media) {
                    server.relay(this, WtcStack.readRemaining(message.stream));
                } else {
                    synchronized (server) {
                        receive((WtcpControlHeader) message.getSubHeader(), message.stream);
                    }
                }
                pool.add(message);
            }
        } catch (IOException e) {
            // the connection is gone
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close();
            server.leave(this);
        }
    }

    void close() {
        if (ping != null) ping.cancel(false);
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    /** Key exchange: a DH key pair on the client's parameters, AES/CTR both ways. */
    private Cipher secure(InputStream in) throws Exception {
        WtcpMessage request = WtcStack.readMessage(in, pool, null);
        if (request == null || request.getMessageType() != WtcpMessageType.KeyExchangeRequest) {
            throw new IOException("no key exchange request");
        }
        byte[] clientKey = WtcStack.readRemaining(request.stream);
        DHPublicKey publicKey = (DHPublicKey) KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(clientKey));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(publicKey.getParams());
        KeyPair keyPair = generator.generateKeyPair();
        WtcpMessage response = pool.get(WtcpMessageType.KeyExchangeResponse);
        byte[] key = keyPair.getPublic().getEncoded();
        response.stream.write(key, 0, key.length);
        WtcStack.writeMessage(out, response, null);
        byte[] secret = WtcStack.agree(keyPair, clientKey);
        cipherTx = WtcStack.createCipher(secret, false);
        return WtcStack.createCipher(secret, true);
    }

    private synchronized void send(int opType, int opCode, int transactionId, Object... values) {
        WtcpMessage message = pool.get(opType, opCode, values);
        WtcStack.setControlHeader(message, transactionId, ++sequenceNumber);
        message.getHeader().sequenceNumber = sequenceNumber;
        write(message);
    }

    synchronized void sendMedia(byte[] payload) {
        mediaHeader.sequenceNumber++;
        WtcpMessage message = pool.get(mediaHeader);
        message.payloadSet(payload, 0, payload.length);
        message.getHeader().sequenceNumber = ++sequenceNumber;
        write(message);
    }

    private void write(WtcpMessage message) {
        try {
            WtcStack.writeMessage(out, message, cipherTx);
        } catch (IOException e) {
            close();
        }
        pool.add(message);
    }

    private void reply(WtcpControlHeader request, Object... values) {
        send(WtcpOpType.Response, request.getOpCode(), request.transactionId, values);
    }

    private void push(int opCode, Object... values) {
        send(WtcpOpType.Unsolicited, opCode, 0, values);
    }

    void pushCallHangup(int callId) {
        push(WtcpOpCode.CallHangup, new WtcpCallHangup(OK, callId));
    }

    /** Tells this member whether talker (still a member or not) talks on the channel. */
    void pushChannelActivity(Channel channel, StandInConnection talker) {
        int flags = WtcpEndpointInfo.FLAG_VISIBLE | ((channel.talker == talker) ? WtcpEndpointInfo.FLAG_SPEAKING : 0)
                | ((talker == this) ? WtcpEndpointInfo.FLAG_SELF : 0);
        WtcpEndpointInfoList endpoints = new WtcpEndpointInfoList();
        endpoints.addElement(new WtcpEndpointInfo(talker.user.id, talker.user.name, flags));
        push(WtcpOpCode.ChannelActivity, OK, new WtcpChannelActivity(channel.id, channel.flags, (short) server.members(channel.id).size(), endpoints));
    }

    /** All the properties of a channel, as this member sees them. */
    private WtcpKeyValueList channelProperties(Channel channel) {
        WtcpKeyValueList properties = new WtcpKeyValueList();
        properties.put("%N", channel.name);
        properties.put("%T", channel.tx ? "1" : "0");
        properties.put("%R", channel.rx ? "1" : "0");
        properties.put("%S", "0");
        properties.put("@V", volume(channel.id));
        return properties;
    }

    private void pushChannelProperties(Channel channel) {
        push(WtcpOpCode.ChannelPropertiesGet, OK, new WtcInt32(channel.id), channelProperties(channel));
    }

    private String volume(int channelId) {
        String volume = user.volumes.get(channelId);
        return (volume != null) ? volume : "100,100";
    }

    private static WtcpErrorCode error(int code) {
        return new WtcpErrorCode(code);
    }

    /** @return the properties asked for; "*" or no key asks for all. */
    private static WtcpKeyValueList select(WtcpKeyValueList properties, WtcpStringList keys) {
        if (keys.isEmpty() || keys.contains("*")) return properties;
        WtcpKeyValueList selected = new WtcpKeyValueList();
        for (String key : keys) {
            if (properties.containsKey(key)) selected.put(key, properties.get(key));
        }
        return selected;
    }

    private boolean isProfileChannel(int channelId) {
        return profile != null && profile.channels.contains(channelId);
    }

    private void receive(WtcpControlHeader request, IWtcMemoryStream in) throws IOException {
        if (request == null || !request.isRequest()) {
            return;
        }
        switch (request.getOpCode()) {
            case WtcpOpCode.SessionOpen: {
                in.readInt8();
                in.readInt8();
                int timeoutSeconds = in.readInt8();
                reply(request, OK, "standin-" + Integer.toHexString(hashCode()), new WtcInt32((int) (System.currentTimeMillis() / 1000)), StandInServer.VERSION);
                long intervalMs = (server.pingIntervalMs > 0) ? server.pingIntervalMs : timeoutSeconds * 500L;
                ping = server.timer.scheduleAtFixedRate(new Runnable() {
                    public void run() {
                        send(WtcpOpType.Request, WtcpOpCode.Ping, ++transactionId, new WtcInt16(++pingId));
                    }
                }, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
                break;
            }
            case WtcpOpCode.SessionClose:
                reply(request, OK);
                socket.shutdownOutput();
                break;
            case WtcpOpCode.Ping:
                reply(request, new WtcInt16(in.readInt16()));
                break;
            case WtcpOpCode.SetCredentials: {
                User user = server.users.get(in.readString());
                String password = in.readString();
                in.readString();
                String profileId = in.readString();
                WtcpProfileInfoList profiles = new WtcpProfileInfoList();
                if (user == null || !user.password.equals(password)) {
                    reply(request, error(WtcpErrorCode.CODE_INCORRECT_USERNAME_OR_PASSWORD), profiles);
                    break;
                }
                for (String id : user.profiles) {
                    profiles.addElement(new WtcpProfileInfo(id, server.profiles.get(id).name));
                }
                int index = profileId.isEmpty() ? ((user.profiles.size() > 1) ? -1 : 0) : user.profiles.indexOf(profileId);
                if (index == -1 && !profileId.isEmpty()) {
                    reply(request, error(WtcpErrorCode.CODE_INVALID_PROFILE), profiles);
                    break;
                }
                WtcpChannelInfoList channels = new WtcpChannelInfoList();
                WtcpStringList lines = new WtcpStringList();
                if (index >= 0) {
                    this.user = user;
                    profile = server.profiles.get(user.profiles.get(index));
                    for (int id : profile.channels) {
                        Channel channel = server.channels.get(id);
                        channels.addElement(new WtcpChannelInfo(id, channel.flags, channel.name));
                    }
                    lines.addAll(user.lines);
                }
                reply(request, OK, user.id, new WtcInt8((byte) index), profiles, channels, lines);
                break;
            }
            case WtcpOpCode.AddressBook:
                reply(request, OK, new WtcInt16(in.readInt16()), server.addressBook);
                break;
            case WtcpOpCode.ChannelSetActive: {
                WtcpChannelIdErrorDictionary result = new WtcpChannelIdErrorDictionary();
                Set<Integer> activeNew = new HashSet<Integer>();
                for (WtcInt32 id : new WtcpChannelIdList(in)) {
                    result.put(id, isProfileChannel(id.value) ? OK : error(WtcpErrorCode.CODE_NOT_FOUND));
                    if (isProfileChannel(id.value)) activeNew.add(id.value);
                }
                for (int id : active) {
                    if (!activeNew.contains(id) && server.channels.get(id).talker == this) server.release(server.channels.get(id));
                }
                Set<Integer> added = new HashSet<Integer>(activeNew);
                added.removeAll(active);
                active.retainAll(activeNew);
                active.addAll(activeNew);
                muted.retainAll(active);
                reply(request, result);
                for (int id : added) {
                    pushChannelProperties(server.channels.get(id));
                }
                break;
            }
            case WtcpOpCode.ChannelMute: {
                WtcpChannelIdErrorDictionary result = new WtcpChannelIdErrorDictionary();
                muted.clear();
                for (WtcInt32 id : new WtcpChannelIdList(in)) {
                    result.put(id, active.contains(id.value) ? OK : error(WtcpErrorCode.CODE_NOT_FOUND));
                    if (active.contains(id.value)) muted.add(id.value);
                }
                reply(request, result);
                break;
            }
            case WtcpOpCode.ChannelPushToTalk: {
                WtcpChannelIdList ids = new WtcpChannelIdList(in);
                WtcpChannelIdErrorDictionary result = new WtcpChannelIdErrorDictionary();
                Set<Channel> granted = new HashSet<Channel>();
                for (Channel channel : server.channels.values()) {
                    if (channel.talker == this && !ids.contains(new WtcInt32(channel.id))) server.release(channel);
                }
                for (WtcInt32 id : ids) {
                    Channel channel = server.channels.get(id.value);
                    boolean free = active.contains(id.value) && channel.tx && (channel.talker == null || channel.talker == this);
                    result.put(id, free ? OK : error(WtcpErrorCode.CODE_PUSH_TO_TALK_DENIED));
                    if (free && channel.talker == null) {
                        channel.talker = this;
                        granted.add(channel);
                    }
                }
                reply(request, result);
                for (Channel channel : granted) {
                    server.notifyTalker(channel, this);
                }
                break;
            }
            case WtcpOpCode.ChannelActivity: {
                int id = in.readInt32();
                if (!active.contains(id)) {
                    reply(request, error(WtcpErrorCode.CODE_NOT_FOUND));
                    break;
                }
                Channel channel = server.channels.get(id);
                WtcpEndpointInfoList endpoints = new WtcpEndpointInfoList();
                for (StandInConnection member : server.members(id)) {
                    int flags = WtcpEndpointInfo.FLAG_VISIBLE | ((channel.talker == member) ? WtcpEndpointInfo.FLAG_SPEAKING : 0) | ((member == this) ? WtcpEndpointInfo.FLAG_SELF : 0);
                    endpoints.addElement(new WtcpEndpointInfo(member.user.id, member.user.name, flags));
                }
                reply(request, OK, new WtcpChannelActivity(id, channel.flags, (short) endpoints.size(), endpoints));
                break;
            }
            case WtcpOpCode.ChannelPropertiesGet: {
                int id = in.readInt32();
                WtcpStringList keys = new WtcpStringList(in);
                if (!isProfileChannel(id)) {
                    reply(request, error(WtcpErrorCode.CODE_NOT_FOUND), new WtcInt32(id));
                    break;
                }
                reply(request, OK, new WtcInt32(id), select(channelProperties(server.channels.get(id)), keys));
                break;
            }
            case WtcpOpCode.ChannelPropertiesSet: {
                int id = in.readInt32();
                String volume = new WtcpKeyValueList(in).get("@V");
                if (!isProfileChannel(id)) {
                    reply(request, error(WtcpErrorCode.CODE_NOT_FOUND), new WtcInt32(id));
                    break;
                }
                reply(request, OK, new WtcInt32(id));
                if (volume != null) {
                    user.volumes.put(id, volume);
                    WtcpKeyValueList echo = new WtcpKeyValueList();
                    echo.put("@V", volume);
                    push(WtcpOpCode.ChannelPropertiesGet, OK, new WtcInt32(id), echo);
                }
                break;
            }
            case WtcpOpCode.EndpointPropertiesSet:
                // The app clears its location on a failed sign-in too, before any user is known
                if (user == null) {
                    reply(request, error(WtcpErrorCode.CODE_INVALID_REQUEST));
                    break;
                }
                for (Map.Entry<String, String> entry : new WtcpKeyValueList(in).entrySet()) {
                    if (entry.getValue().isEmpty()) user.properties.remove(entry.getKey());
                    else user.properties.put(entry.getKey(), entry.getValue());
                }
                reply(request, OK);
                break;
            case WtcpOpCode.EndpointPropertiesGet: {
                User other = server.users.get(in.readString());
                WtcpStringList keys = new WtcpStringList(in);
                if (other == null) reply(request, error(WtcpErrorCode.CODE_NOT_FOUND));
                else reply(request, OK, new WtcpEndpointProperties(other.id, select(select(other.properties, keys), propertyFilter)));
                break;
            }
            case WtcpOpCode.EndpointPropertyFilterSet: {
                in.readInt32();
                String filter = in.readString();
                propertyFilter = new WtcpStringList(filter.isEmpty() ? new String[0] : filter.split(","));
                reply(request, OK);
                break;
            }
            case WtcpOpCode.EndpointLookup: {
                int id = in.readInt32();
                in.readInt32(); // flags include
                in.readInt32(); // flags exclude
                int pageSize = in.readInt8();
                int pageNumber = in.readInt16();
                String search = in.readString().toLowerCase();
                List<WtcpEndpointInfo> found = new ArrayList<WtcpEndpointInfo>();
                if (id == 0) {
                    for (User other : server.users.values()) {
                        boolean online = false;
                        for (StandInConnection connection : server.connections) {
                            online |= connection.user == other;
                        }
                        found.add(new WtcpEndpointInfo(other.id, other.name, online ? WtcpEndpointInfo.FLAG_VISIBLE : 0));
                    }
                } else if (isProfileChannel(id)) {
                    for (StandInConnection member : server.members(id)) {
                        found.add(new WtcpEndpointInfo(member.user.id, member.user.name, WtcpEndpointInfo.FLAG_VISIBLE));
                    }
                } else {
                    reply(request, error(WtcpErrorCode.CODE_NOT_FOUND), new WtcInt32(id));
                    break;
                }
                found.removeIf(endpoint -> !endpoint.getId().toLowerCase().contains(search) && !endpoint.getDisplayName().toLowerCase().contains(search));
                // Page size 0: one page with all
                int size = (pageSize > 0) ? pageSize : Math.max(1, found.size());
                int from = Math.min(pageNumber * size, found.size());
                WtcpEndpointInfoList endpoints = new WtcpEndpointInfoList();
                endpoints.addAll(found.subList(from, Math.min(from + size, found.size())));
                reply(request, OK, new WtcInt32(id), new WtcInt16(pageNumber), new WtcInt16(Math.max(1, (found.size() + size - 1) / size)), endpoints);
                break;
            }
            case WtcpOpCode.PhoneLineSetActive: {
                String line = in.readString();
                boolean ok = user.lines.contains(line);
                reply(request, ok ? OK : error(WtcpErrorCode.CODE_NOT_FOUND));
                if (ok) push(WtcpOpCode.PhoneLineStatus, line, OK);
                break;
            }
            case WtcpOpCode.CallMake: {
                byte callType = in.readInt8();
                String source = in.readString();
                String destination = in.readString();
                StandInConnection callee = server.lineOwner(destination, this);
                if (callee == null) {
                    reply(request, new WtcpCallInfo(error(WtcpErrorCode.CODE_NOT_FOUND), 0));
                    break;
                }
                Call call = new Call();
                call.id = server.nextCallId++;
                call.caller = this;
                call.callee = callee;
                server.calls.put(call.id, call);
                reply(request, new WtcpCallInfo(OK, call.id));
                push(WtcpOpCode.CallProgress, new WtcpCallProgress(call.id, WtcpCallProgress.PROGRESS_PROCEEDING));
                push(WtcpOpCode.CallProgress, new WtcpCallProgress(call.id, WtcpCallProgress.PROGRESS_RINGING));
                callee.push(WtcpOpCode.CallOffer, new WtcpCallOffer(call.id, callType, destination, source, user.name));
                break;
            }
            case WtcpOpCode.CallAnswer: {
                int id = in.readInt32();
                Call call = server.calls.get(id);
                if (call == null || call.callee != this) {
                    reply(request, new WtcpCallAnswer(error(WtcpErrorCode.CODE_NOT_FOUND), id));
                    break;
                }
                call.connected = true;
                server.scheduleHang(call);
                reply(request, new WtcpCallAnswer(OK, id));
                call.caller.push(WtcpOpCode.CallProgress, new WtcpCallProgress(id, WtcpCallProgress.PROGRESS_CONNECTED));
                push(WtcpOpCode.CallProgress, new WtcpCallProgress(id, WtcpCallProgress.PROGRESS_CONNECTED));
                break;
            }
            case WtcpOpCode.CallHangup: {
                int id = in.readInt32();
                Call call = server.calls.remove(id);
                reply(request, new WtcpCallHangup((call != null) ? OK : error(WtcpErrorCode.CODE_NOT_FOUND), id));
                if (call != null) call.peer(this).pushCallHangup(id);
                break;
            }
            case WtcpOpCode.CallDtmf: {
                int id = in.readInt32();
                String digits = in.readString();
                Call call = server.calls.get(id);
                reply(request, (call != null) ? OK : error(WtcpErrorCode.CODE_NOT_FOUND));
                if (call != null) call.peer(this).push(WtcpOpCode.CallDtmf, new WtcpCallDtmf(id, digits));
                break;
            }
            case WtcpOpCode.CallPushToTalkOn:
            case WtcpOpCode.CallPushToTalkOff: {
                int id = in.readInt32();
                Call call = server.calls.get(id);
                boolean on = request.getOpCode() == WtcpOpCode.CallPushToTalkOn;
                WtcpErrorCode errorCode = OK;
                if (call == null) {
                    errorCode = error(WtcpErrorCode.CODE_NOT_FOUND);
                } else if (on && call.talker != null && call.talker != this) {
                    errorCode = error(WtcpErrorCode.CODE_PUSH_TO_TALK_DENIED);
                } else if (on) {
                    call.talker = this;
                } else if (call.talker == this) {
                    call.talker = null;
                    if (call.connected) server.scheduleHang(call);
                }
                reply(request, errorCode, new WtcInt32(id));
                break;
            }
            default:
                reply(request, error(WtcpErrorCode.CODE_INVALID_REQUEST));
                break;
        }
    }
}
