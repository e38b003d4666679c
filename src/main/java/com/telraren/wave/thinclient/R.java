package com.telraren.wave.thinclient;

/** Master resource interface for resources specific to the Thin Client. */
public final class R {
    public static final class drawable {
        public static final int audio_full = 2130837597;
        public static final int audio_low = 2130837598;
        public static final int audio_med = 2130837599;
        public static final int audio_mute = 2130837600;
        public static final int endpoint_type_phone = 2130837645;
        public static final int endpoint_type_radio = 2130837646;
        public static final int endpoint_type_wave = 2130837647;
        public static final int ic_action_search = 2130837649;
        public static final int ic_launcher = 2130837650;
        public static final int ic_stat_call = 2130837654;
        public static final int ic_stat_connected = 2130837655;
        public static final int ic_stat_error = 2130837656;
        public static final int ic_stat_info = 2130837657;
        public static final int ic_stat_warning = 2130837658;
    }
    
    public static final class plurals {
        public static final int oem_num_channel_endpoints = 2131558406;
        public static final int oem_num_channels = 2131558407;
    }
    
    public static final class raw {
        public static final int headphones_connected = 2131099649;
        public static final int ptt_error_tps = 2131099650;
        public static final int ptt_rx_intro_tps = 2131099651;
        public static final int ptt_rx_outro_tps = 2131099652;
        public static final int ptt_success_tps = 2131099653;
        public static final int ptt_touch_tps = 2131099654;
        public static final int ptt_trying_tps = 2131099655;
    }
    
    public static final class string {
        public static final int ERROR_CONNECTION_SSL = 2131623936;
        public static final int ERROR_CONNECTION_SSL_PROMPT = 2131623937;
        public static final int ERROR_FATAL = 2131623938;
        public static final int ERROR_INCORRECT_USERNAME_OR_PASSWORD = 2131623939;
        public static final int ERROR_INVALID_AUDIO_CODEC = 2131623940;
        public static final int ERROR_INVALID_CONNECTION_INFORMATION_FORMATTED = 2131623941;
        public static final int ERROR_INVALID_PASSWORD = 2131623942;
        public static final int ERROR_INVALID_SERVER = 2131623943;
        public static final int ERROR_INVALID_USERNAME = 2131623944;
        public static final int ERROR_LOGIN_LIMIT_REACHED = 2131623945;
        public static final int ERROR_LOGIN_UNABLE_TO_SIGN_IN_TO_SERVER_FORMATTED = 2131623946;
        public static final int ERROR_LOGIN_WAITING_FOR_NETWORK_CONNECTION = 2131623947;
        public static final int ERROR_LOGIN_WAITING_FOR_PHONE_CALL_TO_END = 2131623948;
        public static final int ERROR_NO_CHANNELS_AND_NO_PHONE_LINES = 2131623949;
        public static final int ERROR_NO_USER_PROFILE = 2131623950;
        public static final int ERROR_UNKNOWN_CREDENTIAL_ERROR_FORMATTED = 2131623951;
        public static final int EXCEPTION_HANDLER_CONNECTION_TIMEOUT = 2131623952;
        public static final int EXCEPTION_HANDLER_CRYPTO_HANDSHAKE = 2131623953;
        public static final int EXCEPTION_HANDLER_CRYPTO_INIT = 2131623954;
        public static final int EXCEPTION_HANDLER_CRYPTO_UNEXPECTED_DEBUG = 2131623955;
        public static final int EXCEPTION_HANDLER_LOCAL_CONNECTION_CLOSED = 2131623956;
        public static final int EXCEPTION_HANDLER_LOCATOR_ERROR_CODE_FORMATTED = 2131623957;
        public static final int EXCEPTION_HANDLER_LOCATOR_NOT_FOUND = 2131623958;
        public static final int EXCEPTION_HANDLER_LOCATOR_RESPONSE_EMPTY = 2131623959;
        public static final int EXCEPTION_HANDLER_LOCATOR_RESPONSE_INVALID = 2131623960;
        public static final int EXCEPTION_HANDLER_LOCATOR_UNEXPECTED_DEBUG = 2131623961;
        public static final int EXCEPTION_HANDLER_LOCATOR_UNEXPECTED_SOCKET_EXCEPTION_DEBUG = 2131623962;
        public static final int EXCEPTION_HANDLER_LOCATOR_UNREACHABLE = 2131623963;
        public static final int EXCEPTION_HANDLER_NO_PROFILE = 2131623964;
        public static final int EXCEPTION_HANDLER_PROXY_CONNECT_TIMEOUT = 2131623965;
        public static final int EXCEPTION_HANDLER_PROXY_NOT_FOUND = 2131623966;
        public static final int EXCEPTION_HANDLER_PROXY_UNEXPECTED_DEBUG_FORMATTED = 2131623967;
        public static final int EXCEPTION_HANDLER_PROXY_UNREACHABLE = 2131623968;
        public static final int EXCEPTION_HANDLER_READ_INVALID_HEADER_DEBUG_FORMATTED = 2131623969;
        public static final int EXCEPTION_HANDLER_READ_OVERFLOW_DEBUG_FORMATTED = 2131623970;
        public static final int EXCEPTION_HANDLER_READ_RESPONSE_UNEXPECTED_DEBUG_FORMATTED = 2131623971;
        public static final int EXCEPTION_HANDLER_READ_UNDERFLOW_DEBUG_FORMATTED = 2131623972;
        public static final int EXCEPTION_HANDLER_READ_UNEXPECTED_DEBUG_FORMATTED = 2131623973;
        public static final int EXCEPTION_HANDLER_READ_UNKNOWN_MESSAGE_TYPE_DEBUG_FORMATTED = 2131623974;
        public static final int EXCEPTION_HANDLER_REMOTE_CONNECTION_CLOSED = 2131623975;
        public static final int EXCEPTION_HANDLER_REQUEST_RESPONSE_TIMEOUT_DEBUG_FORMATTED = 2131623976;
        public static final int EXCEPTION_HANDLER_SESSION_CLOSED = 2131623977;
        public static final int EXCEPTION_HANDLER_SESSION_CLOSED_UNSOLICITED = 2131623978;
        public static final int EXCEPTION_HANDLER_SOCKET_UNEXPECTED_DEBUG_FORMATTED = 2131623979;
        public static final int EXCEPTION_HANDLER_STACK_UNEXPECTED_DEBUG_FORMATTED = 2131623980;
        public static final int EXCEPTION_HANDLER_THREAD_PROCESSING_DEBUG_FORMATTED = 2131623981;
        public static final int EXCEPTION_HANDLER_THREAD_SEND_DEBUG_FORMATTED = 2131623982;
        public static final int EXCEPTION_HANDLER_THREAD_UNEXPECTED_DEBUG_FORMATTED = 2131623983;
        public static final int EXCEPTION_HANDLER_UNEXPECTED = 2131623984;
        public static final int EXCEPTION_HANDLER_UNEXPECTED_DEBUG_FORMATTED = 2131623985;
        public static final int PTT_TOAST_DENIED = 2131623986;
        public static final int PTT_TOAST_DENIED_GENERAL_CHANNEL_FORMATTED = 2131623987;
        public static final int PTT_TOAST_DENIED_READONLY_CHANNEL_FORMATTED = 2131623988;
        public static final int PTT_TOAST_DENIED_SIMPLEX_CHANNEL_FORMATTED = 2131623989;
        public static final int PTT_TOAST_OFF_UNSOLICITED = 2131623990;
        public static final int PTT_TOAST_REQUESTING = 2131623991;
        public static final int PTT_TOAST_SUCCESS = 2131623992;
        public static final int busy = 2131624009;
        public static final int channels_activated_formatted = 2131624011;
        public static final int channels_activating_formatted = 2131624012;
        public static final int connected_over_formatted = 2131624013;
        public static final int connecting_over_formatted = 2131624014;
        public static final int disconnected = 2131624018;
        public static final int disconnecting = 2131624019;
        public static final int list_item_loading_formatted = 2131624020;
        public static final int network_source_Bluetooth = 2131624037;
        public static final int network_source_Dummy = 2131624038;
        public static final int network_source_Ethernet = 2131624039;
        public static final int network_source_None = 2131624040;
        public static final int network_source_Unknown = 2131624041;
        public static final int network_source_WIFI = 2131624042;
        public static final int network_source_WIMAX = 2131624043;
        public static final int network_source_cellular = 2131624044;
        public static final int network_source_cellular_DUN = 2131624045;
        public static final int network_source_cellular_HIPRI = 2131624046;
        public static final int network_source_cellular_MMS = 2131624047;
        public static final int network_source_cellular_SUPL = 2131624048;
        public static final int network_type_cellular_1xRTT = 2131624049;
        public static final int network_type_cellular_CDMA = 2131624050;
        public static final int network_type_cellular_EDGE = 2131624051;
        public static final int network_type_cellular_EVDO_0 = 2131624052;
        public static final int network_type_cellular_EVDO_A = 2131624053;
        public static final int network_type_cellular_EVDO_B = 2131624054;
        public static final int network_type_cellular_GPRS = 2131624055;
        public static final int network_type_cellular_HSDPA = 2131624056;
        public static final int network_type_cellular_HSPA = 2131624057;
        public static final int network_type_cellular_HSPAP = 2131624058;
        public static final int network_type_cellular_HSUPA = 2131624059;
        public static final int network_type_cellular_LTE = 2131624060;
        public static final int network_type_cellular_UMTS = 2131624061;
        public static final int network_type_cellular_Unknown = 2131624062;
        public static final int network_type_cellular_eHRPD = 2131624063;
        public static final int network_type_cellular_iDen = 2131624064;
        public static final int no = 2131624066;
        public static final int oem_app_full_name = 2131624067;
        public static final int oem_channel = 2131624069;
        public static final int oem_channel_ptt_failed = 2131624070;
        public static final int oem_channels = 2131624071;
        public static final int oem_profile = 2131624082;
        public static final int oem_package_code = 2131624081;
        public static final int private_call_ended = 2131624087;
        public static final int private_call_endpoint_not_available = 2131624088;
        public static final int private_call_failed = 2131624089;
        public static final int private_call_unknown_caller = 2131624090;
        public static final int private_calls_not_available = 2131624091;
        public static final int private_calls_temporarily_unavailable = 2131624092;
        public static final int ptt_failed_generic = 2131624096;
        public static final int ptt_on_requesting = 2131624097;
        public static final int ptt_talking = 2131624098;
        public static final int push_to_talk = 2131624099;
        public static final int reconnecting_over_formatted = 2131624100;
        public static final int sdk_app_name = 2131624101;
        public static final int signing_in = 2131624144;
        public static final int yes = 2131624148;
    }
    
    public static final class style {
        /** Application theme. */
        public static final int AppTheme = 2131689477;
    }
}
