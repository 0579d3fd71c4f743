/*
 * Reader wrapper that rewrites only the start of the incoming stream: the first read(char[], int,
 * int) pulls up to 4096 chars, turns a slim stream header back into full form and serves that text
 * from an internal buffer. Once the buffer is drained, reads go straight to the source; the other
 * read overloads and skip delegate to the source and never touch the buffer. reset re-arms the
 * header step for the next array read.
 */
package org.jivesoftware.smack.elvavo;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;
import java.util.regex.Matcher;

public class ElvavoSlimReader extends Reader {
    private final Reader source;
    private final ElvavoSlimXMPPMap xmppMap;

    private boolean initialized = false;

    private char[] buffer = null;
    private int position = -1;
    private int bufferLength = 0;

    public ElvavoSlimReader(Reader source, ElvavoSlimXMPPMap xmppMap) {
        this.source = source;
        this.xmppMap = xmppMap;
    }

    @Override
    public void mark(int readAheadLimit) throws IOException {
        source.mark(readAheadLimit);
    }

    @Override
    public boolean markSupported() {
        return source.markSupported();
    }

    @Override
    public int read() throws IOException {
        return source.read();
    }

    @Override
    public int read(char[] buffer) throws IOException {
        return source.read(buffer);
    }

    @Override
    public boolean ready() throws IOException {
        return source.ready();
    }

    @Override
    public void reset() throws IOException {
        source.reset();
        initialized = false;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return source.skip(byteCount);
    }

    @Override
    public int read(CharBuffer target) throws IOException {
        return source.read(target);
    }

    @Override
    public void close() throws IOException {
        source.close();
    }


    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        if (!initialized) {
            this.buffer = new char[4096];
            position = 0;
            int read = source.read(this.buffer, 0, 4096);
            // When the chunk starts a tag but stops mid-tag, one more read tries to fill the rest
            // of the 4096 chars so the header can be matched whole.
            if (this.buffer[0] == '<' && this.buffer[read - 1] != '>') {
                int more = source.read(this.buffer, read, 4096 - read);
                if (more > 0) {
                    read += more;
                }
            }
            initialized = true;
            // If the first pass yields nothing, -1 is returned.
            if (read > 0) {
                String header = filterStreamHeader(new String(this.buffer, 0, read));
                if (header != null) {
                    this.buffer = header.toCharArray();
                    bufferLength = header.length();
                } else {
                    this.buffer = null;
                    return 0;
                }
            } else {
                this.buffer = null;
                return -1;
            }
        }

        // Copies min(length, remaining) chars; draining the buffer sets it to null so later calls
        // read the source directly. Example: a 300-char header read with length 256 returns 256,
        // then 44.
        if (this.buffer != null) {
            int i = 0;
            for (i = 0; position + i < bufferLength && i < length; i++) {
                buffer[offset + i] = this.buffer[position + i];
            }
            if (position + i == bufferLength) {
                this.buffer = null;
            } else {
                position += i;
            }
            return i;
        } else {
            return source.read(buffer, offset, length);
        }
    }

    /**
     * Returns the chunk unchanged unless its first tag after any '<?' declarations maps back to
     * stream:stream; then only that tag is translated and the text around it is kept.
     */
    private String filterStreamHeader(String xml) {
        Matcher matcher = ElvavoSlimHelper.TAG_PATTERN.matcher(xml);
        // An XML declaration before the header is passed over and kept.
        boolean found = matcher.find();
        while (found && matcher.group(3) != null && matcher.group(3).startsWith("<?")) {
            found = matcher.find();
        }
        if (found) {
            String tag = matcher.group(3);
            if (tag != null) {
                StringBuffer sb = new StringBuffer();
                StringBuilder tagName = new StringBuilder();
                matcher.appendReplacement(sb, "");
                // A tag with no readable name makes translateElement throw, and that
                // RuntimeException leaves read.
                sb.append(ElvavoSlimHelper.translateElement(tag, tagName, xmppMap, false));
                // The first tag is translated only when its name maps back to stream:stream;
                // any other text is passed on unchanged.
                if ("stream:stream".equals(xmppMap.fromSlimElementName(tagName.toString()))) {
                    matcher.appendTail(sb);
                    return sb.toString();
                }
            }
        }
        return xml;
    }
}
