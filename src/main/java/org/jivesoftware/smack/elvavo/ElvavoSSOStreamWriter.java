package org.jivesoftware.smack.elvavo;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the SSO opening stream header in place of the plain one the packet writer opens the
 * stream with. Everything else is passed through unchanged.
 */
public class ElvavoSSOStreamWriter extends Writer {

    public interface HeaderSource {
        String getStreamHeader();
    }

    private static final String STREAM_HEADER = "<stream:stream";

    private final Writer out;
    private final HeaderSource headerSource;

    public ElvavoSSOStreamWriter(Writer out, HeaderSource headerSource) {
        this.out = out;
        this.headerSource = headerSource;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        String text = String.valueOf(cbuf, off, len);
        if (text.startsWith(STREAM_HEADER)) {
            String header = headerSource.getStreamHeader();
            if (header != null) {
                out.write(header);
                return;
            }
        }
        out.write(cbuf, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
