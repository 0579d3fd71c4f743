/*
 * Stand-in for the AndroidDebugger of aSmack (package de.measite.smack), which no registry here
 * serves. A Smack 4.0 debugger that writes the XML sent and received on a connection, and the
 * connection's events, to the Android log.
 */
package de.measite.smack;

import android.util.Log;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.ObservableReader;
import org.jivesoftware.smack.util.ObservableWriter;
import org.jivesoftware.smack.util.ReaderListener;
import org.jivesoftware.smack.util.WriterListener;

import java.io.Reader;
import java.io.Writer;

public class AndroidDebugger implements SmackDebugger {
    private static final String TAG = "SMACK";

    protected XMPPConnection connection;
    protected Writer writer;
    protected Reader reader;
    protected ReaderListener readerListener;
    protected WriterListener writerListener;
    private PacketListener listener;
    private ConnectionListener connListener;

    public AndroidDebugger(XMPPConnection connection, Writer writer, Reader reader) {
        this.connection = connection;
        this.writer = writer;
        this.reader = reader;
        createDebug();
    }

    private void createDebug() {
        ObservableReader debugReader = new ObservableReader(reader);
        readerListener = new ReaderListener() {
            @Override
            public void read(String str) {
                Log.d(TAG, "RCV  (" + connection.hashCode() + "): " + str);
            }
        };
        debugReader.addReaderListener(readerListener);

        ObservableWriter debugWriter = new ObservableWriter(writer);
        writerListener = new WriterListener() {
            @Override
            public void write(String str) {
                Log.d(TAG, "SENT (" + connection.hashCode() + "): " + str);
            }
        };
        debugWriter.addWriterListener(writerListener);

        reader = debugReader;
        writer = debugWriter;

        listener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                Log.d(TAG, "RCV PKT (" + connection.hashCode() + "): " + packet.toXML());
            }
        };

        connListener = new ConnectionListener() {
            @Override
            public void connected(XMPPConnection xmppConnection) {
                Log.d(TAG, "Connection connected (" + connection.hashCode() + ")");
            }

            @Override
            public void authenticated(XMPPConnection xmppConnection) {
                Log.d(TAG, "Connection authenticated (" + connection.hashCode() + ")");
            }

            @Override
            public void connectionClosed() {
                Log.d(TAG, "Connection closed (" + connection.hashCode() + ")");
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                Log.d(TAG, "Connection closed due to an exception (" + connection.hashCode() + ")", e);
            }

            @Override
            public void reconnectingIn(int seconds) {
                Log.d(TAG, "Connection (" + connection.hashCode() + ") will reconnect in " + seconds);
            }

            @Override
            public void reconnectionSuccessful() {
                Log.d(TAG, "Connection reconnected (" + connection.hashCode() + ")");
            }

            @Override
            public void reconnectionFailed(Exception e) {
                Log.d(TAG, "Reconnection failed due to an exception (" + connection.hashCode() + ")", e);
            }
        };
    }

    @Override
    public Reader newConnectionReader(Reader newReader) {
        ((ObservableReader) reader).removeReaderListener(readerListener);
        ObservableReader debugReader = new ObservableReader(newReader);
        debugReader.addReaderListener(readerListener);
        reader = debugReader;
        return reader;
    }

    @Override
    public Writer newConnectionWriter(Writer newWriter) {
        ((ObservableWriter) writer).removeWriterListener(writerListener);
        ObservableWriter debugWriter = new ObservableWriter(newWriter);
        debugWriter.addWriterListener(writerListener);
        writer = debugWriter;
        return writer;
    }

    @Override
    public void userHasLogged(String user) {
        Log.d(TAG, "User logged (" + connection.hashCode() + "): " + user);
        connection.addConnectionListener(connListener);
    }

    @Override
    public Reader getReader() {
        return reader;
    }

    @Override
    public Writer getWriter() {
        return writer;
    }

    @Override
    public PacketListener getReaderListener() {
        return listener;
    }

    @Override
    public PacketListener getWriterListener() {
        return null;
    }
}
