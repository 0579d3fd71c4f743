/*
 * Writer wrapper that reports each outgoing chunk to listeners and, unless the map is in
 * pass-through mode, rewrites it into slim form before passing it to the underlying writer. Each
 * chunk is scanned for CDATA sections and tags; tags go through ElvavoSlimHelper.translateElement
 * with the forward mapping, and the name of the most recent tag decides whether the next CDATA
 * body is slimmed as text. Listeners see the original text first and then, when translated, the
 * slim text prefixed with [SLIM].
 */
package org.jivesoftware.smack.elvavo;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.jivesoftware.smack.util.WriterListener;

public class ElvavoObservableSlimWriter extends Writer {
    /**
     * Names of elements whose CDATA content goes through toSlimText; CDATA after any other tag is
     * copied unchanged.
     */
    private static final String[] RAW_TAG_NAMES = new String[]{
            "elvavo-request", "elvavo-response", "query"
    };

    private Writer out = null;
    private ElvavoSlimXMPPMap xmppMap = null;
    private final List<WriterListener> listeners;

    public ElvavoObservableSlimWriter(Writer out, ElvavoSlimXMPPMap xmppMap) {
        listeners = new ArrayList<WriterListener>();
        this.out = out;
        this.xmppMap = xmppMap;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException
    {
        String input = String.valueOf(cbuf, off, len);

        // Notify the listeners of the input
        notifyListeners(input);

        // Listeners get the original chunk in both modes; the translated chunk is reported only
        // when translation happened.
        if (xmppMap.isPassThrough()) {
            out.write(cbuf, off, len);
        } else {
            String output = translateTags(input);
            out.write(output.toCharArray(), 0, output.length());
            notifyListeners("[SLIM]" + output);
        }
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    /**
     * Listeners are copied under the lock and called outside it, so a listener can register or
     * unregister others during a callback without disturbing this loop.
     */
    private void notifyListeners(String input) {
        WriterListener[] listeners = null;
        synchronized (this.listeners) {
            listeners = new WriterListener[this.listeners.size()];
            this.listeners.toArray(listeners);
        }
        for (WriterListener listener : listeners) {
            listener.write(input);
        }
    }

    public void addListener(WriterListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(WriterListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
	
    private String translateTags(String xml) {
        Matcher matcher = ElvavoSlimHelper.TAG_PATTERN.matcher(xml);
        StringBuffer sb = new StringBuffer();
        String previousTag = null;
        // Each call is translated on its own, so only tags lying wholly inside this chunk match,
        // and previousTag starts null each call. Example: '<query><![CDATA[abc]]>' records query,
        // so abc goes through toSlimText.
        while (matcher.find()) {
            String previousTagCopy = previousTag;

            String tag = matcher.group(3);
            // handle a CDATA section
            if (tag == null) {
                boolean isRaw = false;
                for (String rawTag : RAW_TAG_NAMES) {
                    if (rawTag.equals(previousTagCopy)) {
                        isRaw = true;
                        break;
                    }
                }
                if (isRaw) {
                    String cdata = matcher.group(2);
                    matcher.appendReplacement(sb, "<![CDATA[");
                    sb.append(xmppMap.toSlimText(cdata));
                    sb.append("]]>");
                } else {
                    String text = matcher.group(1);
                    // An empty replacement plus a plain append keeps dollar signs and backslashes
                    // in the text from being read as replacement syntax.
                    matcher.appendReplacement(sb, "");
                    sb.append(text);
                }
            } else {
                StringBuilder tagName = new StringBuilder();
                matcher.appendReplacement(sb, "");
                sb.append(translateTag(tag, tagName));
                previousTag = tagName.toString();
            }
        }

        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * On any translation failure the tag is written unchanged and an error line goes to the
     * listeners.
     */
    private String translateTag(String tag, StringBuilder tagName) {
        String output = null;
        try {
            output = ElvavoSlimHelper.translateElement(tag, tagName, xmppMap, true);
        } catch (Exception e) {
            notifyListeners("[ERROR]!!!!!!!!!!!!Error on slim XML tag : " + tag);
            output = tag;
        }
        return output;
    }
}
