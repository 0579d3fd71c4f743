/*
 * A serializable description of one allocated server, with two nested enums: Type, which ties each
 * kind of resource to a dotted resource name, and Priority, which is MAIN or FALLBACK.
 */
package com.elvavo.management.messages.dto;

import java.io.Serializable;
import java.util.Collection;

/**
 * A server the platform allocates to this user: its type (one of the resource names of Type), MAIN or
 * FALLBACK priority, host, port and protocol (a protocol ending in "s" means TLS).
 */
public class MUMSInstanceAllocation implements Serializable {
	private static final long serialVersionUID = 1759176399880068300L;

	/**
	 * The type field holds a String rather than a Type, so a value such as
	 * "com.elvavo.resource.sbc.push" corresponds to SBC_PUSH only through getName(); the enum's
	 * own name() would give "SBC_PUSH" instead.
	 */
	public enum Type {
		IM("com.elvavo.resource.im"),
		SBC("com.elvavo.resource.sbc"),
		SBC_PUSH("com.elvavo.resource.sbc.push"),
		FS("com.elvavo.resource.fs.processor");

		private final String name;

		Type(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public enum Priority {
		MAIN,
		FALLBACK
	}

	private String type;
	private Priority priority;
	private String host;
	/**
	 * The port is kept as text and is not range-checked here; a caller needing a number has to
	 * parse it, for example "5222".
	 */
	private String port;
	private String protocol;
	/**
	 * Extra name and value pairs for this allocation; the setter stores the reference as given,
	 * and it may be null.
	 */
	private Collection<MUMSAttribute> attributes;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Priority getPriority() {
		return priority;
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public Collection<MUMSAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(Collection<MUMSAttribute> attributes) {
		this.attributes = attributes;
	}

	@Override
	public String toString() {
		return "MUMSInstanceAllocation{" +
				"type='" + type + '\'' +
				", priority=" + priority +
				", host='" + host + '\'' +
				", port='" + port + '\'' +
				", protocol='" + protocol + '\'' +
				", attributes=" + attributes +
				'}';
	}
}
