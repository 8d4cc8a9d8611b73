package com.zentaro.blpapi.impl;

/**
 * The unsolicited ALIVE message (type 984) sent when nothing else was written for a while. It has
 * no payload and no options.
 */
public class KeepAliveMessage extends Message2 {

    public KeepAliveMessage() {
        setMessageType(984);
    }
}
