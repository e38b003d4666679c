package com.telraren.wave.thinclient.protocol;

import com.telraren.wave.thinclient.util.WtcString;

/**
 * Numbers of the WTC protocol and their names for log messages. Each toString gives the quoted
 * name and the value, decimal for style 'd' and hexadecimal otherwise, as WtcLocatorErrorCodes does.
 */
public class WtcpConstants {
    private static String toString(String name, int value, char style) {
        if (style == 'd') {
            return '\"' + name + '\"' + '(' + WtcString.formatNumber(value, 1) + ')';
        }
        return '\"' + name + '\"' + '(' + "0x" + WtcString.toHexString(value, 1) + ')';
    }

    private static String getName(String[] names, int value) {
        return (value >= 0 && value < names.length && names[value] != null) ? names[value] : "?";
    }

    /** The type in the main header of every message. */
    public static class WtcpMessageType {
        /** Key exchange: the client's public key, sent in the clear. */
        public static final byte KeyExchangeRequest = 1;
        /** Key exchange: the server's public key, sent in the clear. */
        public static final byte KeyExchangeResponse = 2;
        public static final byte Control = 4;
        public static final byte Media = 5;

        private static final String[] NAMES = { null, "KeyExchangeRequest", "KeyExchangeResponse", null, "Control", "Media" };

        public static String toString(byte messageType) {
            return WtcpConstants.toString(getName(NAMES, messageType), messageType, 'd');
        }
    }

    /** The op type of a control header. */
    public static class WtcpOpType {
        public static final int Request = 1;
        public static final int Response = 2;
        public static final int Unsolicited = 3;
        public static final int Error = 4;

        private static final String[] NAMES = { null, "Request", "Response", "Unsolicited", "Error" };

        public static String getName(int opType) {
            return WtcpConstants.getName(NAMES, opType);
        }

        public static String toString(int opType, char style) {
            return WtcpConstants.toString(getName(opType), opType, style);
        }
    }

    /**
     * The op code of a control header. A request and its response share the op code; so do a
     * server's unsolicited messages of the same kind.
     */
    public static class WtcpOpCode {
        public static final int SessionOpen = 1;
        public static final int SessionResume = 2;
        public static final int SessionClose = 3;
        public static final int SetCredentials = 4;
        public static final int Ping = 5;
        public static final int ConfigChange = 6;
        public static final int ChannelSetActive = 10;
        public static final int ChannelActivity = 11;
        public static final int ChannelPropertiesGet = 12;
        public static final int ChannelPushToTalk = 13;
        public static final int ChannelMute = 14;
        public static final int ChannelPropertiesSet = 15;
        public static final int EndpointLookup = 20;
        public static final int EndpointPropertiesGet = 21;
        public static final int EndpointPropertiesSet = 22;
        public static final int EndpointPropertyFilterSet = 23;
        public static final int AddressBook = 30;
        public static final int PhoneLineSetActive = 40;
        public static final int PhoneLineStatus = 41;
        public static final int CallMake = 50;
        public static final int CallProgress = 51;
        public static final int CallOffer = 52;
        public static final int CallAnswer = 53;
        public static final int CallHangup = 54;
        public static final int CallDtmf = 55;
        public static final int CallPushToTalkOn = 56;
        public static final int CallPushToTalkOff = 57;

        private static final String[] NAMES = new String[58];
        static {
            String[] names = { "SessionOpen", "SessionResume", "SessionClose", "SetCredentials", "Ping", "ConfigChange" };
            System.arraycopy(names, 0, NAMES, SessionOpen, names.length);
            names = new String[] { "ChannelSetActive", "ChannelActivity", "ChannelPropertiesGet", "ChannelPushToTalk", "ChannelMute", "ChannelPropertiesSet" };
            System.arraycopy(names, 0, NAMES, ChannelSetActive, names.length);
            names = new String[] { "EndpointLookup", "EndpointPropertiesGet", "EndpointPropertiesSet", "EndpointPropertyFilterSet" };
            System.arraycopy(names, 0, NAMES, EndpointLookup, names.length);
            NAMES[AddressBook] = "AddressBook";
            NAMES[PhoneLineSetActive] = "PhoneLineSetActive";
            NAMES[PhoneLineStatus] = "PhoneLineStatus";
            names = new String[] { "CallMake", "CallProgress", "CallOffer", "CallAnswer", "CallHangup", "CallDtmf", "CallPushToTalkOn", "CallPushToTalkOff" };
            System.arraycopy(names, 0, NAMES, CallMake, names.length);
        }

        public static String getName(int opCode) {
            return WtcpConstants.getName(NAMES, opCode);
        }

        public static String toString(int opCode) {
            return toString(opCode, 'd');
        }

        public static String toString(int opCode, char style) {
            return WtcpConstants.toString(getName(opCode), opCode, style);
        }
    }

    /** The change type of an unsolicited ConfigChange. */
    public static class WtcpConfigChange {
        public static final int ChannelAdded = 1;
        public static final int ChannelRemoved = 2;
        public static final int ProfileChanged = 3;
        public static final int PhoneLinesChanged = 4;

        private static final String[] NAMES = { null, "ChannelAdded", "ChannelRemoved", "ProfileChanged", "PhoneLinesChanged" };

        public static String toString(int changeType) {
            return WtcpConstants.toString(getName(NAMES, changeType), changeType, 'd');
        }
    }

    /** The type of a call made on a phone line. */
    public static class WtcpCallType {
        /** A call to a number: a phone, or another user's phone line. */
        public static final byte Phone = 1;

        private static final String[] NAMES = { null, "Phone" };

        public static String toString(byte callType) {
            return WtcpConstants.toString(getName(NAMES, callType), callType, 'd');
        }
    }
}
