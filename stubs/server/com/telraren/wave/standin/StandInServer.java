// The project's stand-in server: no real server can be had, so this one plays its part on
// loopback for the tests and the start launcher, using the project's own protocol classes.
package com.telraren.wave.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.telraren.wave.thinclient.WtcLocator;
import com.telraren.wave.thinclient.protocol.types.WtcpAddressBookInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpAddressBookInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpKeyValueList;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The HTTP locator and the TCP proxy on 127.0.0.1, serving the users, profiles, channels, address
 * book and phone lines of a data file (see stubs/server/standin.txt). Every connection is a
 * StandInConnection; the state they share lives here and is changed under this object's lock.
 * It models no licensing: any license string is accepted.
 */
public class StandInServer {
    public static final String DATA_FILE_DEFAULT = "stubs/server/standin.txt";
    public static final String VERSION = "1.0.0";

    static class Channel {
        int id;
        String name;
        int flags;
        boolean tx = true;
        boolean rx = true;
        /** The member holding the talk floor, or null. */
        StandInConnection talker;
    }

    static class Profile {
        String id;
        String name;
        List<Integer> channels = new ArrayList<Integer>();
    }

    static class User {
        String id;
        String password;
        String name;
        List<String> profiles = new ArrayList<String>();
        List<String> lines = new ArrayList<String>();
        /** Endpoint properties as last set by the user. */
        final WtcpKeyValueList properties = new WtcpKeyValueList();
        /** "@V" per channel id. */
        final Map<Integer, String> volumes = new HashMap<Integer, String>();
    }

    static class Call {
        int id;
        StandInConnection caller;
        StandInConnection callee;
        boolean connected;
        StandInConnection talker;
        /** Hangs the call up once nobody has talked on it for the hang time. */
        ScheduledFuture<?> hang;

        StandInConnection peer(StandInConnection connection) {
            return (connection == caller) ? callee : caller;
        }
    }

    final Map<Integer, Channel> channels = new LinkedHashMap<Integer, Channel>();
    final Map<String, Profile> profiles = new LinkedHashMap<String, Profile>();
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final WtcpAddressBookInfoList addressBook = new WtcpAddressBookInfoList();
    final List<StandInConnection> connections = new ArrayList<StandInConnection>();
    final Map<Integer, Call> calls = new HashMap<Integer, Call>();
    int nextCallId = 1;
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /** The interval of the ping requests to clients; 0 for half their session timeout. */
    volatile long pingIntervalMs;
    /** How long a connected call may go with nobody talking before it is hung up. */
    long callHangTimeMs = 10000;

    private HttpServer locator;
    private ServerSocket proxy;

    /**
     * Loads the data file and starts the locator and the proxy.
     *
     * @param locatorPort 0 for a free port; so is proxyPort.
     */
    public static StandInServer start(String dataFile, int locatorPort, int proxyPort) throws IOException {
        StandInServer server = new StandInServer();
        server.load(dataFile);
        server.proxy = new ServerSocket(proxyPort, 50, InetAddress.getByName("127.0.0.1"));
        server.locator = HttpServer.create(new InetSocketAddress("127.0.0.1", locatorPort), 0);
        final String xml = "<locator errorCode=\"0\"><proxy host=\"127.0.0.1\" port=\"" + server.proxy.getLocalPort() + "\"/></locator>";
        server.locator.createContext(WtcLocator.PATH, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = xml.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/xml");
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.locator.start();
        Thread accept = new Thread(new Runnable() {
            public void run() {
                server.accept();
            }
        }, "StandInServer");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    /** @return "host:port" of the locator, what a user types as the server. */
    public String getLocatorAddress() {
        return "127.0.0.1:" + locator.getAddress().getPort();
    }

    public void setPingIntervalMs(long pingIntervalMs) {
        this.pingIntervalMs = pingIntervalMs;
    }

    /** Drops the connections of a user without a session close, as a lost network would. */
    public synchronized void drop(String userId) {
        for (StandInConnection connection : connections) {
            if (connection.user != null && connection.user.id.equals(userId)) {
                connection.close();
            }
        }
    }

    public void stop() {
        locator.stop(0);
        try {
            proxy.close();
        } catch (IOException e) {
            // closing anyway
        }
        synchronized (this) {
            for (StandInConnection connection : connections) {
                connection.close();
            }
        }
        timer.shutdownNow();
    }

    private void accept() {
        while (!proxy.isClosed()) {
            try {
                Socket socket = proxy.accept();
                socket.setTcpNoDelay(true);
                StandInConnection connection = new StandInConnection(this, socket);
                synchronized (this) {
                    connections.add(connection);
                }
                Thread thread = new Thread(connection, "StandInConnection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed by stop
            }
        }
    }

    /** Forgets a closed connection: its floors, its calls. */
    synchronized void leave(StandInConnection connection) {
        connections.remove(connection);
        for (Channel channel : channels.values()) {
            if (channel.talker == connection) {
                release(channel);
            }
        }
        for (Call call : new ArrayList<Call>(calls.values())) {
            if (call.caller == connection || call.callee == connection) {
                calls.remove(call.id);
                call.peer(connection).pushCallHangup(call.id);
            }
        }
    }

    /** Starts (again) the wait after which a connected call with nobody talking is hung up. */
    void scheduleHang(final Call call) {
        if (call.hang != null) call.hang.cancel(false);
        call.hang = timer.schedule(new Runnable() {
            public void run() {
                synchronized (StandInServer.this) {
                    if (calls.get(call.id) != call || call.talker != null) return;
                    calls.remove(call.id);
                    call.caller.pushCallHangup(call.id);
                    call.callee.pushCallHangup(call.id);
                }
            }
        }, callHangTimeMs, TimeUnit.MILLISECONDS);
    }

    /** Frees a channel's floor and tells its members. */
    void release(Channel channel) {
        StandInConnection talker = channel.talker;
        channel.talker = null;
        notifyTalker(channel, talker);
    }

    /** Sends the members of a channel the state of one member, the talker. */
    void notifyTalker(Channel channel, StandInConnection talker) {
        for (StandInConnection member : members(channel.id)) {
            member.pushChannelActivity(channel, talker);
        }
    }

    List<StandInConnection> members(int channelId) {
        List<StandInConnection> members = new ArrayList<StandInConnection>();
        for (StandInConnection connection : connections) {
            if (connection.active.contains(channelId)) {
                members.add(connection);
            }
        }
        return members;
    }

    /** @return the signed-in connection, other than caller, whose user owns the number. */
    StandInConnection lineOwner(String number, StandInConnection caller) {
        for (StandInConnection connection : connections) {
            if (connection != caller && connection.user != null && connection.user.lines.contains(number)) {
                return connection;
            }
        }
        return null;
    }

    /** Sends a media payload on to the members of the channels and the call the sender talks on. */
    synchronized void relay(StandInConnection from, byte[] payload) {
        List<StandInConnection> to = new ArrayList<StandInConnection>();
        for (Channel channel : channels.values()) {
            if (channel.talker != from) continue;
            for (StandInConnection member : members(channel.id)) {
                if (member != from && channel.rx && !member.muted.contains(channel.id) && !to.contains(member)) {
                    to.add(member);
                }
            }
        }
        for (Call call : calls.values()) {
            if (call.talker == from && call.connected && !to.contains(call.peer(from))) {
                to.add(call.peer(from));
            }
        }
        for (StandInConnection connection : to) {
            connection.sendMedia(payload);
        }
    }

    private void load(String dataFile) throws IOException {
        Pattern token = Pattern.compile("\"([^\"]*)\"|(\\S+)");
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            List<String> words = new ArrayList<String>();
            Map<String, String> options = new HashMap<String, String>();
            Matcher matcher = token.matcher(line);
            while (matcher.find()) {
                String word = (matcher.group(1) != null) ? matcher.group(1) : matcher.group(2);
                int equals = word.indexOf('=');
                if (matcher.group(2) != null && equals > 0) {
                    options.put(word.substring(0, equals), word.substring(equals + 1));
                } else {
                    words.add(word);
                }
            }
            String kind = words.get(0);
            if (kind.equals("channel")) {
                Channel channel = new Channel();
                channel.id = Integer.parseInt(words.get(1));
                channel.name = words.get(2);
                channel.flags = Integer.parseInt(option(options, "flags", "0"));
                channel.tx = !option(options, "tx", "1").equals("0");
                channel.rx = !option(options, "rx", "1").equals("0");
                channels.put(channel.id, channel);
            } else if (kind.equals("profile")) {
                Profile profile = new Profile();
                profile.id = words.get(1);
                profile.name = words.get(2);
                for (String id : list(options, "channels")) {
                    profile.channels.add(Integer.parseInt(id));
                }
                profiles.put(profile.id, profile);
            } else if (kind.equals("user")) {
                User user = new User();
                user.id = words.get(1);
                user.password = words.get(2);
                user.name = words.get(3);
                user.profiles = list(options, "profiles");
                user.lines = list(options, "lines");
                users.put(user.id, user);
            } else if (kind.equals("callhangtime")) {
                callHangTimeMs = Long.parseLong(words.get(1)) * 1000;
            } else if (kind.equals("book")) {
                addressBook.addElement(new WtcpAddressBookInfo(words.get(1), words.get(2), words.get(3), words.get(4)));
            } else {
                throw new IOException(dataFile + ": unknown record: " + line);
            }
        }
    }

    private static String option(Map<String, String> options, String key, String value) {
        return options.containsKey(key) ? options.get(key) : value;
    }

    private static List<String> list(Map<String, String> options, String key) {
        String value = option(options, key, "");
        return value.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(value.split(",")));
    }

    /** Arguments, each optional: data file, locator port, proxy port. */
    public static void main(String[] args) throws Exception {
        StandInServer server = start((args.length > 0) ? args[0] : DATA_FILE_DEFAULT, (args.length > 1) ? Integer.parseInt(args[1]) : 8080,
                (args.length > 2) ? Integer.parseInt(args[2]) : 9001);
        System.out.println("Stand-in server: server " + server.getLocatorAddress() + ", proxy 127.0.0.1:" + server.proxy.getLocalPort());
        for (User user : server.users.values()) {
            System.out.println("  user " + user.id + " password " + user.password + " \"" + user.name + "\" profiles " + user.profiles + " lines " + user.lines);
        }
        Thread.currentThread().join();
    }
}
