/*
 * Holds one server's host, port and protocol strings; ElvavoChannel parses the port text and
 * applies its custom TLS only when the protocol is "xmpps".
 */
package com.elvavo.channel;

/*
* Entity representing an XMPP server info
*/
public class XMPPServerInfo {
	private String mHost;
	private String mPort;
	private String mProtocol;
	
	protected XMPPServerInfo() {}

	public XMPPServerInfo(String host, String port, String protocol) {
		mHost = host;
		mPort = port;
		mProtocol = protocol;
	}
	
	public String getHost() {
		return mHost;
	}
	
	public String getPort() {
		return mPort;
	}
	
	public String getProtocol() {
		return mProtocol;
	}
	
	@Override
	public String toString() {
		return "[ XMPPServerInfo: host: " + mHost + ", port: " + mPort + ", protocol: " + mProtocol + "]"; 
	}
}
