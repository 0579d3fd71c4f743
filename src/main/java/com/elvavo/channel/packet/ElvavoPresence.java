/*
 * Wraps a Smack Presence and adds app-specific extensions to it. Type and mode convert between the
 * app enums and Smack's by constant name. A subscription note is kept in a field and attached only
 * when getPresence is called, which also adds a feature extension with empty allocations to simple
 * available presences. addNetworkExtension attaches the current network kind when given a Context.
 */
package com.elvavo.channel.packet;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.elvavo.channel.packet.extension.FeatureExtension;
import com.elvavo.channel.packet.extension.ElvavoAllocationsExtension;
import com.elvavo.channel.packet.extension.NetworkExtension;
import com.elvavo.channel.packet.extension.NoteExtension;
import com.elvavo.connect.object.IElvavoPacket;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.utils.ElvavoNetworkUtil;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;

public class ElvavoPresence implements IElvavoPacket {
	
	public enum Mode {
		chat, available, away, xa, dnd;
	}
	
	public enum Type {
		available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error;
	}
	
	private Presence presence;
	private String note;
	
	public ElvavoPresence() {
		presence = new Presence(Presence.Type.available);
		presence.setMode(Presence.Mode.available);
	}
	
	public ElvavoPresence(ElvavoPresence.Type type) {
		this();
		
		// Set type
		setType(type);
	}
	
	/**
	 * Reads the note back from an incoming presence's note extension; without one, note stays
	 * null.
	 */
	public ElvavoPresence(Presence presence) {
		this.presence = presence;
		
		// Note
		NoteExtension noteExt = (NoteExtension) presence.getExtension("note", "urn:elvavo:xmpp:presence:note");
		
		if (noteExt != null) {
			note = noteExt.getNote();
		}
	}
	
	/**
	 * The sender is the current user; the note becomes an extension only if it is non-empty when
	 * getPresence runs.
	 */
	public static ElvavoPresence createSubscription(String to, String note) {
		ElvavoPresence subscription = new ElvavoPresence();
		subscription.setFrom(ElvavoDatabase.User.getCurrentUser());
		subscription.setTo(to);
		subscription.setType(Type.subscribe);
		subscription.setNote(note);
		
		return subscription;
	}
	
	public void setType(ElvavoPresence.Type type) {
		// Conversion goes by constant name, so each constant here must exist under the same name
		// in Smack's Presence.Type.
		Presence.Type pType = Presence.Type.valueOf(type.name());
		presence.setType(pType);
	}
	
	public Type getType() {
		return Type.valueOf(presence.getType().name());
	}
	
	public void setMode(ElvavoPresence.Mode mode) {
		Presence.Mode pMode = Presence.Mode.valueOf(mode.name());
		presence.setMode(pMode);
	}
	
	public void setTo(String to) {
		presence.setTo(to);
	}

	public void setNote(String note) {
		this.note = note;
	}
	
	public String getNote() {
		return note;
	}

	/**
	 * <p>A simple presence has no To, no From, no status and a type set.</p>
	 * @return true if simple, false otherwise.
	 */
	public boolean isSimple(){
		// Example: no addresses, no status, no mode and type available makes a presence simple;
		// setting any recipient makes it not simple, which blocks the allocations and network
		// extensions.
		if (TextUtils.isEmpty(presence.getTo()) && TextUtils.isEmpty(presence.getFrom())) {
			if (presence.getMode() == null && presence.getStatus() == null && presence.getType() != null)
				return true;
		}
		return false;
	}

	@Override
	public ElvavoPacketError getPacketError() {
		// Each call wraps the error in a new ElvavoPacketError.
		XMPPError error = presence.getError();
		if (error != null) {
			return new ElvavoPacketError(error);
		}
		return null;
	}
	
	public String getFrom() {
		return presence.getFrom();
	}
	
	public void setFrom(String from) {
		presence.setFrom(from);
	}

	public void setStatus(String status) {
		presence.setStatus(status);
	}
	
	public String getStatus() {
		return presence.getStatus();
	}

	/**
	 * <p>Get Smack Presence object.
	 * Will add addAllocationsExtension and addNoteExtension before returning result.
	 * </p>
	 */
	public Presence getPresence() {
		// 1. AllocationsExtension
		addAllocationsExtension();
		// 2. NoteExtension
		addNoteExtension();

		return presence;
	}

	public void addNetworkExtension(Context context) {
		// Adds at most one network extension, and only to a simple available presence.
		if (isSimple() && getType() == Type.available &&
				presence.getExtension("network", "urn:elvavo") == null ) {
			presence.addExtension(createNetworkExtension(context));
		}
	}
	
	private NetworkExtension createNetworkExtension(Context context) {
		NetworkExtension extension = new NetworkExtension();
		// Wifi and Ethernet set a category, while mobile records the TelephonyManager network type
		// instead of a category; any other state gives category Unknown.
		switch (ElvavoNetworkUtil.getNetworkState(context)) {
		case Wifi:
			extension.setCategory(NetworkExtension.Category.NetworkWifi);
			break;
		case Mobile:
			extension.setNetworkType(getNetworkTypeFromTelephonyManager(context));
			break;
		case Ethernet:
			extension.setCategory(NetworkExtension.Category.NetworkEthernet);
			break;
		default:
			extension.setCategory(NetworkExtension.Category.Unknown);
			break;
		}
		return extension;
	}
	
	private int getNetworkTypeFromTelephonyManager(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getNetworkType();
	}
	
	private void addAllocationsExtension() {
		// The allocations travel wrapped in a feature extension, added only to simple available
		// presences that do not already carry an allocations extension in the management
		// namespace.
		if (isSimple() && getType() == Type.available &&
				presence.getExtension("allocations", "jabber:iq:elvavo:management") == null) {
			FeatureExtension featureExtension = new FeatureExtension();
			featureExtension.setAllocations(new ElvavoAllocationsExtension());
			presence.addExtension(featureExtension);
		}
	}
	
	private void addNoteExtension() {
		// Skips presences that already carry a note extension, so repeated getPresence calls
		// attach at most one note; notes apply only to subscribe presences.
		if (!TextUtils.isEmpty(note) && getType() == Type.subscribe &&
				presence.getExtension("note", "urn:elvavo:xmpp:presence:note") == null) {
			NoteExtension noteExtension = new NoteExtension(note);
			presence.addExtension(noteExtension);
		}
	}

}
