/*
 * A custom IQ whose child element is a fixed jabber:iq:version query giving a client name, version
 * 1.0 and Android; the same XML is rebuilt on every call.
 */
package com.landeto.app.im;

import org.jivesoftware.smack.packet.IQ;

public class PingPacket extends IQ {

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"jabber:iq:version\">");
        buf.append("<name>phoenix</name>");
        buf.append("<version>1.0</version>");
        buf.append("<os>Android</os>");
        buf.append("</query>");
        return buf.toString();
    }
}
