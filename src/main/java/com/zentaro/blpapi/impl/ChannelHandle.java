/*
 * Pairs a selectable NIO channel with the handler meant for it. Both fields are public and can be
 * reassigned after construction.
 */
package com.zentaro.blpapi.impl;

import java.nio.channels.SelectableChannel;

class ChannelHandle {

    public SelectableChannel channel;
    public ReadyHandler handler;

    public ChannelHandle(SelectableChannel channel, ReadyHandler handler) {
        this.channel = channel;
        this.handler = handler;
    }
}
