package org.jivesoftware.smack.elvavo;

import java.io.IOException;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.packet.ElvavoSSOPacket;

/**
 * Passes the server's stream through unchanged and hands every opening stream header whose
 * version is "1.0.SSO" to the listener as an ElvavoSSOPacket.
 */
public class ElvavoSSOStreamReader extends Reader {

    public interface SSOPacketListener {
        void onSSOPacket(ElvavoSSOPacket packet);
    }

    private static final String STREAM_HEADER = "<stream:stream";
    private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("([\\w:.\\-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    private final Reader source;
    private final SSOPacketListener listener;
    // the text of a stream header being read, null while outside a header
    private StringBuilder header = null;
    // how many characters of STREAM_HEADER have been matched so far
    private int matched = 0;

    public ElvavoSSOStreamReader(Reader source, SSOPacketListener listener) {
        this.source = source;
        this.listener = listener;
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        int read = source.read(buffer, offset, length);
        for (int i = offset; i < offset + read; i++) {
            scan(buffer[i]);
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    private void scan(char c) {
        if (header != null) {
            header.append(c);
            if (c == '>') {
                onHeader(header.toString());
                header = null;
            }
            return;
        }
        if (c == STREAM_HEADER.charAt(matched)) {
            matched++;
            if (matched == STREAM_HEADER.length()) {
                header = new StringBuilder(STREAM_HEADER);
                matched = 0;
            }
        } else {
            matched = c == STREAM_HEADER.charAt(0) ? 1 : 0;
        }
    }

    private void onHeader(String text) {
        ElvavoSSOPacket packet = parseHeader(text);
        if (packet != null && listener != null) {
            listener.onSSOPacket(packet);
        }
    }

    /**
     * Attributes are matched by their local names, so the prefixes the server uses do not matter.
     * Returns null for a header that is not an SSO one.
     */
    static ElvavoSSOPacket parseHeader(String text) {
        ElvavoSSOPacket packet = new ElvavoSSOPacket();
        packet.setVersion(null);
        Matcher matcher = ATTRIBUTE_PATTERN.matcher(text.substring(STREAM_HEADER.length()));
        while (matcher.find()) {
            String name = matcher.group(1);
            String value = unescape(matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
            if (name.startsWith("xmlns")) {
                continue;
            }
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
        return "1.0.SSO".equals(packet.getVersion()) ? packet : null;
    }

    private static String unescape(String value) {
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
