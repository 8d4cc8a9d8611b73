/*
 * Maps numeric message-type codes to fixed label strings.
 */
package com.zentaro.blpapi.impl;

/**
 * Log labels of the wire message types.
 */
final class MessageTypes {

    private MessageTypes() {
    }

    /**
     * The codes are sparse, so each one needs its own case. Any code not listed, negative ones
     * included, returns UNKNOWN, which means two unlisted types cannot be told apart by label. A
     * new type logs as UNKNOWN until it gets a case here.
     */
    static String toString(int type) {
        switch (type) {
        case 951: return "CONNECT_ASK";
        case 952: return "CONNECT_GRANT";
        case 956: return "SERVICE_STATUS";
        case 984: return "ALIVE";
        case 1055: return "CANCEL";
        case 1058: return "AUTHORIZATION_PARTIAL_RESPONSE";
        case 1206: return "RESOLVE_REQUEST";
        case 1207: return "RESOLVE_RESPONSE";
        case 1208: return "SUBSCRIBE_REQUEST";
        case 1209: return "SUBSCRIBE_RESPONSE";
        case 1210: return "UNSUBSCRIBE_REQUEST";
        case 1211: return "UNSUBSCRIBE_RESPONSE";
        case 1212: return "SUBSCRIPTION_STATUS";
        case 1213: return "SUBSCRIPTION_DATA";
        case 1214: return "REQUEST";
        case 1215: return "SERVICE_RESPONSE";
        case 1216: return "RESUBSCRIBE_REQUEST";
        case 1217: return "RESUBSCRIBE_RESPONSE";
        case 1226: return "CANCEL_REQUEST";
        case 1227: return "AUTHORIZATION_REQUEST";
        case 1228: return "AUTHORIZATION_RESPONSE";
        case 1235: return "AUTHORIZATION_UPDATE";
        case 1236: return "NODE_STATUS";
        case 1247: return "PROBE";
        case 1253: return "ADMIN_EVENTS";
        case 1264: return "DEREGISTER_SERVICE";
        case 1273: return "SUB_SERVICE_STATUS";
        case 1274: return "REGISTER_SERVICE_REQUEST";
        case 1275: return "REGISTER_SERVICE_RESPONSE";
        case 1276: return "RESOLVE_SERVICE_REQUEST";
        case 1277: return "RESOLVE_SERVICE_RESPONSE";
        case 1278: return "REQUEST_SERVICE_REQUEST";
        case 1279: return "REQUEST_SERVICE_RESPONSE";
        case 1280: return "KEEP_ALIVE_REQUEST";
        case 1281: return "KEEP_ALIVE_RESPONSE";
        // Returning a label rather than throwing means logging an unexpected type code cannot fail
        // in this method.
        default: return "UNKNOWN";
        }
    }
}
