// Stand-in for the maker's DMS utilities library: a message from the broker to a provider.
package com.dratetro.dms.utils;

import java.io.Serializable;

public class MessageInfo implements Serializable {

    private final String id;
    private final MessageType type;
    private final String from;
    private final String to;
    private final String body;

    public MessageInfo(String id, MessageType type, String from, String to, String body) {
        this.id = id;
        this.type = type;
        this.from = from;
        this.to = to;
        this.body = body;
    }

    public String getID() {
        return id;
    }

    public MessageType getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getBody() {
        return body;
    }
}
