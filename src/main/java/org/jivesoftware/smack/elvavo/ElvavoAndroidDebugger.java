/*
 * Android debugger that, for each new connection writer, moves its writer listener onto a fresh
 * wrapper so outgoing traffic is logged, including the slim text when slim output is used.
 */
package org.jivesoftware.smack.elvavo;

import de.measite.smack.AndroidDebugger;

import java.io.Reader;
import java.io.Writer;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.ObservableWriter;

public class ElvavoAndroidDebugger extends AndroidDebugger {

    protected ElvavoSlimXMPPMap mSlimMap;

    public ElvavoAndroidDebugger(XMPPConnection connection, Writer writer, Reader reader) {
        super(connection, writer, reader);
    }

    @Override
    public Writer newConnectionWriter(Writer writer) {
        // Detaching from the old wrapper first keeps the listener from being notified twice.
        if (this.writer instanceof ObservableWriter) {
            ((ObservableWriter) this.writer).removeWriterListener(writerListener);
        } else if (this.writer instanceof ElvavoObservableSlimWriter) {
            ((ElvavoObservableSlimWriter) this.writer).removeListener(writerListener);
        }
        // Any writer that is not an ObservableWriter gets a slim wrapper that reads mSlimMap on
        // each write, so setSlimMap must come first.
        if (writer instanceof ObservableWriter) {
            ObservableWriter newWriter = new ObservableWriter(writer);
            newWriter.addWriterListener(writerListener);
            this.writer = newWriter;
        } else {
            ElvavoObservableSlimWriter newSlimWriter = new ElvavoObservableSlimWriter(writer, mSlimMap);
            newSlimWriter.addListener(writerListener);
            this.writer = newSlimWriter;
        }
        return this.writer;
    }

    public void setSlimMap(ElvavoSlimXMPPMap slimMap) {
        mSlimMap = slimMap;
    }
}
