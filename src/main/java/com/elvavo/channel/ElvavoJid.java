/*
 * Splits an XMPP address of the form user@carrier/resource into its parts, and rebuilds full or
 * bare address strings from the parts that are present.
 */
package com.elvavo.channel;

import com.google.common.base.Preconditions;
import com.elvavo.Log;

/**
 * Elvavo Jid implement. Provide access to split each part of original Jid
 */
public class ElvavoJid {
    private String username		= null;
    private String carrier		= null;
    private String resource		= null;
	
	/**
	 * The input is trimmed first. With no '@', or with '@' first or last, every field stays null.
	 * "u@h/r" gives "u", "h" and "r"; "u@h/" gives a null resource.
	 */
	public ElvavoJid(String jid) {
        Preconditions.checkNotNull(jid);
        jid = jid.trim();

        //username
        int atIndex = jid.indexOf('@');
        if (-1 == atIndex) return;
        else if (atIndex == 0 || atIndex == jid.length() - 1){
        	Log.error("ElvavoJid", "XMPP Address should have username and carrier at least");
        	return;
        } else 
        {
        	username = jid.substring(0, atIndex);
        }
                
        //carrier
        int slashIndex = jid.indexOf('/', atIndex);
        if (-1 == slashIndex)
        {
        	carrier = jid.substring(atIndex+1);
        	return;
        }
        else 
        {
        	carrier = jid.substring(atIndex+1, slashIndex);
        	if (slashIndex == jid.length() - 1)
        	{
        		return;
        	}
        }
        
        //resource
        resource = jid.substring(slashIndex + 1);
	}
	
	/**
	 * The resource stays null, so toString and getBareAddress return the same "username@carrier"
	 * text.
	 */
	public ElvavoJid(String username, String carrier) {
		this.username = username;
		this.carrier = carrier;
	}
	
	@Override
	public String toString() {
        String jid = "";

        if (username != null) {
        	jid += username;
        }

        if (carrier != null) {
        	jid += "@" + carrier;
        }

        if (resource != null) {
        	jid += "/" + resource;
        }

        return jid;
    }
	
	public String getBareAddress() {
	    String bareJidValue = "";

	    if (username != null) {
	      bareJidValue += username;
	    }

	    if (carrier != null) {
	      bareJidValue += "@" + carrier;
	    }

	    return bareJidValue;
	}

	public String getUsername() {
		return username;
	}

	public String getCarrier() {
		return carrier;
	}
}
