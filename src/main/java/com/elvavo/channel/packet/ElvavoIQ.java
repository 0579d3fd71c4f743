/*
 * Base IQ for the app's packets: subclasses override the child XML, namespace, element type and
 * recipient hooks, which all return null here. It also carries an optional result set, a
 * per-packet timeout and child-element attributes that subclasses use when rendering. Any attached
 * XMPP error is handed out as an ElvavoPacketError.
 */
package com.elvavo.channel.packet;

import com.elvavo.connect.object.IElvavoPacket;
import com.elvavo.type.ElvavoError;

import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.ResultSetPacket;
import org.jivesoftware.smack.packet.XMPPError;

public class ElvavoIQ extends IQ implements IElvavoPacket {
	private Map<String, String> childElementAttributes;

    /**
     * Stays -1 until setCustomTimeout is called.
     */
    private long mCustomTimeout = -1L;

    /**
     * The result set (http://jabber.org/protocol/rsm) that came with the reply, null without one.
     */
    private ResultSetPacket resultSet;

	protected ElvavoIQ() {
	}

	/**
	 * Copies only the ID, addresses, type and error; extensions, result set, child attributes and
	 * timeout are not carried over.
	 */
	public ElvavoIQ(IQ iq) {
		this.setPacketID(iq.getPacketID());
		this.setTo(iq.getTo());
		this.setFrom(iq.getFrom());
		this.setType(iq.getType());
		this.setError(iq.getError());
	}

	public static ElvavoIQ newIQError(ElvavoError error) {
		ElvavoIQ iq = new ElvavoIQ();
		iq.setType(IQ.Type.ERROR);
		iq.setError(new ElvavoPacketError(error));
		return iq;
	}

	@Override
	public ElvavoPacketError getPacketError() {
        XMPPError error = getError();
        if (error != null) {
            if (error instanceof ElvavoPacketError) {
                return (ElvavoPacketError)error;
            } else
            {
                // A plain XMPPError is wrapped in a new ElvavoPacketError on each call, so
                // repeated calls return distinct objects.
                return new ElvavoPacketError(error);
            }
        }
        return null;
    }

	public ResultSetPacket getResultSet() {
		return resultSet;
	}

	public void setResultSet(ResultSetPacket resultSet) {
		this.resultSet = resultSet;
	}

	public void setCustomTimeout(long timeout) {
		mCustomTimeout = timeout;
	}
	
	@Override
	public String getChildElementXML() {
		return null;
	}
	
	protected String getChildNameSpace() {
		return null;
	}
	
	protected String getChildType() {
		return null;
	}

    public ElvavoPacketType getPacketType() {
        // Maps get, set, result and error to the matching ElvavoPacketType; any other type gives
        // NONE.
        return ElvavoPacketType.fromIqType(getType());
    }
	
	protected String getRecipient() {
		return null;
	}
	
	public long getCustomTimeout() {
		return mCustomTimeout;
	}
	
	public Map<String, String> getChildElementAttributes() {
		return childElementAttributes;
	}
	
	public void setChildElementAttributes(Map<String, String> childElementAttributes) {
		this.childElementAttributes = childElementAttributes;
	}

}
