/*
 * Runs a SyncServer and talks to it over a plain socket on 127.0.0.1. Every frame is two
 * big-endian ints (header byte count, then content byte count), a UTF-8 JSON header and the raw
 * content. The listener moves each received call onto a blocking queue, so the test thread can
 * wait for it with a timeout. One test sends a record, checks what the listener gets, and reads
 * back the acknowledgment that send writes to that peer. The other checks that a second connection
 * is served while the first one stays open.
 */
package app.formula;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The receiving end of a device-to-device transfer, with a peer that speaks the frame format
 * (header length, content length, JSON header, content) over a socket on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServerTest {

    /**
     * Received calls reach this queue from the server's threads; each entry holds the header map,
     * the content bytes and the session.
     */
    private final LinkedBlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
    private SyncServer server;
    private Socket peer;

    @Before
    public void startServer() {
        // A full name with accents, as the device advertises its user's full name.
        server = new SyncServer("José Núñez", "jnunez");
        server.setListener(new Quiet() {
            @Override
            public void onDataReceived(HashMap<String, String> parms, byte[] data, ClientSession session) {
                received.add(new Object[] {parms, data, session});
            }
        });
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        // The peer socket is closed before the server stops, and peer stays null in any test that
        // does not open it.
        if (peer != null) {
            peer.close();
        }
        server.stop();
    }

    @Test
    public void aPeersRecordReachesTheListenerAndTheAckReachesThePeer() throws Exception {
        peer = new Socket("127.0.0.1", server.getPort());
        // Reads on the peer time out after 5 seconds, so a reply that never comes makes the test
        // fail instead of hang.
        peer.setSoTimeout(5000);
        DataOutputStream out = new DataOutputStream(peer.getOutputStream());
        // A message of a kind the transfer does not know is read and dropped.
        writeFrame(out, "{\"request\":\"hello\",\"id\":\"x\",\"username\":\"ann\"}", new byte[] {1, 2});
        writeFrame(out, "{\"request\":\"send_dataset\",\"id\":\"rec-1\",\"pending\":\"true\",\"username\":\"ann\",\"name\":\"Ann\"}",
                "dataset".getBytes(StandardCharsets.UTF_8));

        // Only the send_dataset frame reaches the listener, and the session it gets is the server
        // itself.
        Object[] call = received.poll(5, TimeUnit.SECONDS);
        HashMap<?, ?> header = (HashMap<?, ?>) call[0];
        assertEquals("send_dataset", header.get("request"));
        assertEquals("rec-1", header.get("id"));
        assertEquals("true", header.get("pending"));
        assertArrayEquals("dataset".getBytes(StandardCharsets.UTF_8), (byte[]) call[1]);
        assertSame(server, call[2]);
        // Nothing else arrives within 200 ms, so the hello frame did not become a call of its own.
        assertNull(received.poll(200, TimeUnit.MILLISECONDS));

        HashMap<String, String> ack = new HashMap<>();
        ack.put("request", "send_dataset_ack");
        ack.put("id", "rec-1");
        // send returns 200 for a user name with an open connection and -1 for a name that has
        // none.
        assertEquals(200, server.send(ack, "ann", "ok".getBytes(StandardCharsets.UTF_8)));
        assertEquals(-1, server.send(ack, "nobody", null));

        DataInputStream in = new DataInputStream(peer.getInputStream());
        // The reply is read in frame order: both lengths come first, then the header bytes and the
        // content bytes.
        byte[] headerBytes = new byte[in.readInt()];
        byte[] content = new byte[in.readInt()];
        in.readFully(headerBytes);
        in.readFully(content);
        JSONObject reply = new JSONObject(new String(headerBytes, StandardCharsets.UTF_8));
        assertEquals("send_dataset_ack", reply.getString("request"));
        assertEquals("rec-1", reply.getString("id"));
        // The reply header carries the server's own user name, the second constructor argument,
        // which was never put in the ack map.
        assertEquals("jnunez", reply.getString("username"));
        assertEquals("ok", new String(content, StandardCharsets.UTF_8));
    }

    @Test
    public void aSecondPeerIsServedWhileTheFirstStaysConnected() throws Exception {
        // The first peer stays connected throughout this test. Its record has to be handled before
        // the second socket opens.
        peer = new Socket("127.0.0.1", server.getPort());
        writeFrame(new DataOutputStream(peer.getOutputStream()),
                "{\"request\":\"send_dataset\",\"id\":\"rec-1\",\"username\":\"ann\"}", new byte[] {1});
        assertEquals("ann", ((HashMap<?, ?>) received.poll(5, TimeUnit.SECONDS)[0]).get("username"));

        try (Socket second = new Socket("127.0.0.1", server.getPort())) {
            writeFrame(new DataOutputStream(second.getOutputStream()),
                    "{\"request\":\"send_dataset\",\"id\":\"rec-2\",\"username\":\"bob\"}", new byte[] {2});
            // If the server only handled one connection at a time, this poll would time out while
            // the first peer was still connected.
            Object[] call = received.poll(5, TimeUnit.SECONDS);
            assertNotNull("the second peer was not served", call);
            assertEquals("rec-2", ((HashMap<?, ?>) call[0]).get("id"));
        }
    }

    /** A session listener that ignores what it is not given work for. */
    public abstract static class Quiet implements ResponseHandler {
        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onRunningChanged(boolean isRunning) {
        }
    }

    /**
     * The lengths are counted in bytes, not characters, so non-ASCII text in a header still frames
     * correctly. The flush sends the frame at once.
     */
    private static void writeFrame(DataOutputStream out, String header, byte[] content) throws Exception {
        byte[] headerBytes = header.getBytes(StandardCharsets.UTF_8);
        out.writeInt(headerBytes.length);
        out.writeInt(content.length);
        out.write(headerBytes);
        out.write(content);
        out.flush();
    }
}
