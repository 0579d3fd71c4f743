package com.elvavo.channel.packet;

import com.elvavo.Log;
import com.elvavo.channel.packet.extension.ElvavoManagementError;
import com.elvavo.type.ElvavoError;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;

public class ElvavoPacketError extends XMPPError {

    private String source = "Connect";
	private ElvavoError elvavoError = ElvavoError.UNKNOWN;
	
	public ElvavoPacketError(ElvavoError elvavoError) {
		// Condition is null; the code and name travel in a management-error extension so the
		// receiving side can rebuild the ElvavoError.
		super(Type.CANCEL, null, elvavoError.getDescription(), null);
		this.elvavoError = elvavoError;
		
		ElvavoManagementError me = new ElvavoManagementError();
		me.setCode(elvavoError.getCode());
		me.setName(elvavoError.name());
		addExtension(me);
		source = "Connect";
	}
	
	public ElvavoPacketError(XMPPError err) {
		// elvavoError stays UNKNOWN unless the copied extensions include a management-error.
		super(err.getType(), err.getCondition(), err.getMessage(), err.getExtensions());
        source = "XMPP";

        ElvavoManagementError mme = getManagementError();
        if(mme != null) {
            elvavoError = ElvavoError.fromCode(mme.getCode());
            Log.debug("ElvavoManagementError: " + mme.getName() + " - " + mme.getCode());
        }
	}

	public int getErrorCode() {
		return getElvavoError().getCode();
	}
	
	public ElvavoError getElvavoError() {
		return elvavoError;
	}
	
	@Override
	public String getMessage() {
		ElvavoError error = getElvavoError();
		if (ElvavoError.UNKNOWN != error)
			return error.getDescription();
		
		return super.getMessage();
	}

    public String getSource() {
        return source;
    }

    private ElvavoManagementError getManagementError() {
        // Returns null when the extension exists but was not parsed as ElvavoManagementError.
        PacketExtension extension = getExtension("management-error", "jabber:iq:elvavo:management");
        return extension instanceof ElvavoManagementError ? (ElvavoManagementError)extension : null;
    }
}
