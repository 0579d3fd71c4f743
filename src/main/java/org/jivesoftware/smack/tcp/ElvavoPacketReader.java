package org.jivesoftware.smack.tcp;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.elvavo.ElvavoSlimXMPPMap;
import org.jivesoftware.smack.elvavo.ElvavoSlimXmlPullParser;
import org.jivesoftware.smack.packet.ElvavoSSOPacket;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.ResultSetPacket;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.parsing.ParsingExceptionCallback;
import org.jivesoftware.smack.parsing.UnparsablePacket;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

import com.elvavo.channel.packet.ElvavoIQ;

/**
 * Reads the server's stream for ElvavoXMPPTCPConnection. It works like the packet reader of Smack,
 * and in addition:
 * - every stream header with version "1.0.SSO" is handed to the connection as an ElvavoSSOPacket;
 * - the IQ children are read by the registered providers first, the roster query included;
 * - a result set (http://jabber.org/protocol/rsm) next to the IQ child goes to the ElvavoIQ;
 * - with a slim map, the stream is read through the slim parser.
 */
class ElvavoPacketReader extends PacketReader {
    private static final String RSM_NAMESPACE = "http://jabber.org/protocol/rsm";

    private ElvavoXMPPTCPConnection connection;
    private Thread readerThread;
    private XmlPullParser parser;
    private volatile boolean lastFeaturesParsed;

    /**
     * The reader is set up by init(), which the connection calls once its reader exists.
     */
    ElvavoPacketReader(ElvavoXMPPTCPConnection connection) throws SmackException {
        super(connection);
        this.connection = connection;
    }

    @Override
    protected void init() throws SmackException {
        // Called by the super constructor too, before the connection is known.
        if (connection == null) {
            return;
        }
        done = false;
        lastFeaturesParsed = false;

        readerThread = new Thread() {
            public void run() {
                parsePackets(this);
            }
        };
        readerThread.setName("Smack Packet Reader (" + connection.getConnectionCounter() + ")");
        readerThread.setDaemon(true);

        resetParser();
    }

    @Override
    public synchronized void startup() throws SmackException.NoResponseException, java.io.IOException {
        readerThread.start();
        try {
            // Wait until the last features of the server are read, an error happens or the
            // timeout passes.
            wait(connection.getPacketReplyTimeout());
        } catch (InterruptedException ie) {
            // Ignore.
        }
        if (!lastFeaturesParsed) {
            connection.throwConnectionExceptionOrNoResponse();
        }
    }

    private void resetParser() throws SmackException {
        try {
            XmlPullParser xmppParser = PacketParserUtils.newXmppParser();
            ElvavoSlimXMPPMap slimMap = connection.getSlimMap();
            if (slimMap != null && !slimMap.isPassThrough()) {
                xmppParser = new ElvavoSlimXmlPullParser(xmppParser, slimMap);
            }
            xmppParser.setInput(connection.getReader());
            parser = xmppParser;
        } catch (Exception e) {
            throw new SmackException(e);
        }
    }

    private void parsePackets(Thread thread) {
        try {
            int eventType = parser.getEventType();
            do {
                if (eventType == XmlPullParser.START_TAG) {
                    final String name = parser.getName();
                    if (name.equals("message") || name.equals("iq") || name.equals("presence")) {
                        int parserDepth = parser.getDepth();
                        Packet packet;
                        try {
                            if (name.equals("message")) {
                                packet = PacketParserUtils.parseMessage(parser);
                            } else if (name.equals("iq")) {
                                packet = parseIQ(parser);
                            } else {
                                packet = PacketParserUtils.parsePresence(parser);
                            }
                        } catch (Exception e) {
                            ParsingExceptionCallback callback = connection.getParsingExceptionCallback();
                            String content = PacketParserUtils.parseContentDepth(parser, parserDepth);
                            UnparsablePacket message = new UnparsablePacket(content, e);
                            if (callback != null) {
                                callback.handleUnparsablePacket(message);
                            }
                            eventType = parser.next();
                            continue;
                        }
                        if (packet != null) {
                            connection.processPacket(packet);
                        }
                    } else if (name.equals("stream")) {
                        if ("jabber:client".equals(parser.getNamespace(null))) {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if (parser.getAttributeName(i).equals("id")) {
                                    connection.connectionID = parser.getAttributeValue(i);
                                }
                            }
                        }
                        if ("1.0.SSO".equals(parser.getAttributeValue("", "version"))) {
                            connection.onSsoPacketReceived(parseSSOPacket(parser));
                        }
                    } else if (name.equals("error")) {
                        throw new XMPPException.StreamErrorException(PacketParserUtils.parseStreamError(parser));
                    } else if (name.equals("features")) {
                        parseFeatures(parser);
                    } else if (name.equals("proceed")) {
                        // Secure the connection by negotiating TLS
                        connection.proceedTLSReceived();
                        // Reset the state of the parser since a new stream element is going
                        // to be sent by the server
                        resetParser();
                    } else if (name.equals("failure")) {
                        String namespace = parser.getNamespace(null);
                        if ("urn:ietf:params:xml:ns:xmpp-tls".equals(namespace)) {
                            // TLS negotiation has failed. The server will close the connection
                            throw new Exception("TLS negotiation has failed");
                        } else if ("http://jabber.org/protocol/compress".equals(namespace)) {
                            // Stream compression has been denied.
                            connection.streamCompressionNegotiationDone();
                        } else {
                            // SASL authentication has failed. The server may close the connection
                            // depending on the number of retries
                            final SASLMechanism.SASLFailure failure = PacketParserUtils.parseSASLFailure(parser);
                            connection.processPacket(failure);
                            connection.getSASLAuthentication().authenticationFailed(failure);
                        }
                    } else if (name.equals("challenge")) {
                        // The server is challenging the SASL authentication made by the client
                        String challengeData = parser.nextText();
                        connection.processPacket(new SASLMechanism.Challenge(challengeData));
                        connection.getSASLAuthentication().challengeReceived(challengeData);
                    } else if (name.equals("success")) {
                        connection.processPacket(new SASLMechanism.Success(parser.nextText()));
                        // We now need to bind a resource for the connection. Open a new stream
                        // and wait for the response.
                        connection.packetWriter.openStream();
                        // Reset the state of the parser since a new stream element is going to
                        // be sent by the server
                        resetParser();
                        // The SASL authentication with the server was successful. The next step
                        // will be to bind the resource
                        connection.getSASLAuthentication().authenticated();
                    } else if (name.equals("compressed")) {
                        // Server confirmed that it's possible to use stream compression. Start
                        // stream compression
                        connection.startStreamCompression();
                        // Reset the state of the parser since a new stream element is going to
                        // be sent by the server
                        resetParser();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("stream")) {
                        // Disconnect the connection
                        connection.disconnect();
                    }
                }
                eventType = parser.next();
            } while (!done && eventType != XmlPullParser.END_DOCUMENT && thread == readerThread);
        } catch (Exception e) {
            // The exception can be ignored if the connection is 'done' or if the reason was a
            // socket closed by us
            if (!(done || connection.isSocketClosed())) {
                synchronized (this) {
                    this.notify();
                }
                // Close the connection and notify connection listeners of the error.
                connection.notifyConnectionError(e);
            }
        }
    }

    private void parseFeatures(XmlPullParser parser) throws Exception {
        boolean startTLSReceived = false;
        boolean startTLSRequired = false;
        boolean done = false;
        while (!done) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("starttls")) {
                    startTLSReceived = true;
                } else if (parser.getName().equals("mechanisms")) {
                    // The server is reporting available SASL mechanisms. Store this information
                    // which will be used later while logging (i.e. authenticating) into
                    // the server
                    connection.getSASLAuthentication().setAvailableSASLMethods(PacketParserUtils.parseMechanisms(parser));
                } else if (parser.getName().equals("bind")) {
                    // The server requires the client to bind a resource to the stream
                    connection.serverRequiresBinding();
                } else if (parser.getName().equals("c")) {
                    // Check if the server supports Entity Capabilities
                    String node = parser.getAttributeValue(null, "node");
                    String ver = parser.getAttributeValue(null, "ver");
                    if (ver != null && node != null) {
                        String capsNode = node + "#" + ver;
                        connection.setServiceCapsNode(capsNode);
                    }
                } else if (parser.getName().equals("session")) {
                    // The server supports sessions
                    connection.serverSupportsSession();
                } else if (parser.getName().equals("ver")) {
                    if ("urn:xmpp:features:rosterver".equals(parser.getNamespace())) {
                        connection.setRosterVersioningSupported();
                    }
                } else if (parser.getName().equals("compression")) {
                    // The server supports stream compression
                    connection.setAvailableCompressionMethods(PacketParserUtils.parseCompressionMethods(parser));
                } else if (parser.getName().equals("register")) {
                    connection.serverSupportsAccountCreation();
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("starttls")) {
                    // Confirm the server that we want to use TLS
                    connection.startTLSReceived(startTLSRequired);
                } else if (parser.getName().equals("required") && startTLSReceived) {
                    startTLSRequired = true;
                } else if (parser.getName().equals("features")) {
                    done = true;
                }
            }
        }

        // If TLS is required but the server doesn't offer it, disconnect from the server and
        // throw an error. First check if we've already negotiated TLS and are secure, however
        // (features get parsed a second time after TLS is established).
        if (!connection.isSecureConnection()) {
            if (!startTLSReceived && connection.getConfiguration().getSecurityMode()
                    == ConnectionConfiguration.SecurityMode.required) {
                throw new SmackException.SecurityRequiredException();
            }
        }

        // Release the lock after TLS has been negotiated or we are not interested in TLS
        if (!startTLSReceived || connection.getConfiguration().getSecurityMode()
                == ConnectionConfiguration.SecurityMode.disabled) {
            lastFeaturesParsed = true;
            synchronized (this) {
                notify();
            }
        }
    }

    /**
     * Reads an IQ like Smack does, but asks the registered providers first for every child, and
     * gives a result set found next to the child to the ElvavoIQ it belongs to.
     */
    private IQ parseIQ(XmlPullParser parser) throws Exception {
        IQ iqPacket = null;
        XMPPError error = null;
        ResultSetPacket resultSet = null;

        final String id = parser.getAttributeValue("", "id");
        final String to = parser.getAttributeValue("", "to");
        final String from = parser.getAttributeValue("", "from");
        final IQ.Type type = IQ.Type.fromString(parser.getAttributeValue("", "type"));

        boolean done = false;
        while (!done) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                String elementName = parser.getName();
                String namespace = parser.getNamespace();
                if (elementName.equals("error")) {
                    error = PacketParserUtils.parseError(parser);
                } else if (ResultSetPacket.getElementName().equals(elementName) && RSM_NAMESPACE.equals(namespace)) {
                    resultSet = ResultSetPacket.parse(parser);
                } else if (iqPacket == null) {
                    Object provider = ProviderManager.getIQProvider(elementName, namespace);
                    if (provider instanceof IQProvider) {
                        iqPacket = ((IQProvider) provider).parseIQ(parser);
                    } else if (provider instanceof Class) {
                        iqPacket = (IQ) PacketParserUtils.parseWithIntrospection(elementName, (Class<?>) provider, parser);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("iq")) {
                    done = true;
                }
            }
        }

        // Decide what to do when an IQ packet was not understood
        if (iqPacket == null) {
            if (IQ.Type.GET == type || IQ.Type.SET == type) {
                // If the IQ stanza is of type "get" or "set" containing a child element qualified
                // by a namespace with no registered Smack provider, then answer an IQ of type
                // "error" with code 501 ("feature-not-implemented")
                iqPacket = new IQ() {
                    @Override
                    public String getChildElementXML() {
                        return null;
                    }
                };
                iqPacket.setPacketID(id);
                iqPacket.setTo(from);
                iqPacket.setFrom(to);
                iqPacket.setType(IQ.Type.ERROR);
                iqPacket.setError(new XMPPError(XMPPError.Condition.feature_not_implemented));
                connection.sendPacket(iqPacket);
                return null;
            } else {
                // If an IQ packet wasn't created above, create an empty IQ packet.
                iqPacket = new IQ() {
                    @Override
                    public String getChildElementXML() {
                        return null;
                    }
                };
            }
        }

        // Set basic values on the iq packet.
        iqPacket.setPacketID(id);
        iqPacket.setTo(to);
        iqPacket.setFrom(from);
        iqPacket.setType(type);
        iqPacket.setError(error);
        if (resultSet != null && iqPacket instanceof ElvavoIQ) {
            ((ElvavoIQ) iqPacket).setResultSet(resultSet);
        }

        return iqPacket;
    }

    /**
     * The attributes of the server's stream header, read by their local names: id, from, to,
     * version, result, lang, token, the reason of a failure (reason or errormsg) and the server
     * time (time), which travels as the user value.
     */
    private static ElvavoSSOPacket parseSSOPacket(XmlPullParser parser) {
        ElvavoSSOPacket packet = new ElvavoSSOPacket();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            String localName = name.substring(name.indexOf(':') + 1);
            switch (localName) {
                case "id":
                    packet.setSessionId(value);
                    packet.setPacketID(value);
                    break;
                case "from":
                    packet.setFrom(value);
                    break;
                case "to":
                    packet.setTo(value);
                    break;
                case "version":
                    packet.setVersion(value);
                    break;
                case "result":
                    packet.setResult(value);
                    break;
                case "lang":
                    packet.setLang(value);
                    break;
                case "token":
                    packet.setToken(value);
                    break;
                case "reason":
                case "errormsg":
                    packet.setReason(value);
                    break;
                case "time":
                    packet.setUser(value);
                    break;
            }
        }
        return packet;
    }
}
