/*
 * Runs a sync endpoint that listens on a port chosen by the system and exchanges length-prefixed
 * messages with connected clients. start creates an AcceptThread, whose constructor binds the
 * socket and records the port, and whose run loop hands each accepted socket to a ClientHandler on
 * a cached thread pool. Each ClientHandler registers itself in the shared clients map under the
 * username in the headers it reads, forwards recognised requests to the inherited listener, and
 * removes itself on disconnect. A frame is two ints (header length, content length), a JSON
 * header, then raw content bytes; send looks up a handler by name and writes the same frame back.
 */
package app.formula;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncServer extends ClientSession {
    public static final String TAG = "w";

    /**
     * Stays -1 until an AcceptThread is constructed, which stores the port the system assigned to
     * the listening socket.
     */
    public int port = -1;
    public AcceptThread serverThread = null;
    /**
     * Keyed by the username each client sends in its header; the shown code reads and changes it
     * only while holding the SyncServer monitor.
     */
    public HashMap<String, ClientHandler> clients = new HashMap<>();

    public static int setPort(SyncServer server, int port) {
        server.port = port;
        return port;
    }

    public static String getTag() {
        return TAG;
    }

    public static HashMap getClients(SyncServer server) {
        return server.clients;
    }

    /**
     * disconnect(false) removes the entry and closes the streams without notifying the listener;
     * taking the monitor again inside disconnect is fine because Java monitors are re-entrant.
     */
    public synchronized void closeClient(String name) {
        ClientHandler clientHandler = clients.get(name);
        if (clientHandler != null) {
            clientHandler.disconnect(false);
        }
    }

    public int getPort() {
        return port;
    }

    public synchronized boolean hasClient(String name) {
        return (clients.containsKey(name));
    }

    public SyncServer(String version, String username) {
        super(version, username);
        new HashMap<>();
    }

    /**
     * Returns -1 when no handler is registered under that name, otherwise the status from
     * sendMessage: 200, 404, 503 or -1.
     */
    public synchronized int send(HashMap<String, String> params, String recipientUsername, byte[] content) {
        ClientHandler clientHandler = clients.get(recipientUsername);
        if (clientHandler != null) {
            return clientHandler.sendMessage(params, recipientUsername, content);
        }
        return -1;
    }

    public void start() {
        serverThread = new AcceptThread();
        serverThread.start();
    }

    /**
     * stopListening closes the socket on another thread and serverThread is cleared at once, so a
     * later start binds a new socket, usually on a different port.
     */
    public void stop() {
        if (serverThread != null) {
            serverThread.stopListening();
        }
        serverThread = null;
    }

    public class AcceptThread extends Thread {
        public ServerSocket serverSocket = null;

        public AcceptThread() {
            try {
                // Port 0 asks the system for any free port, which is copied into the outer port
                // field below.
                serverSocket = new ServerSocket(0);
                serverSocket.setReuseAddress(true);
            } catch (IOException e) {
                e.printStackTrace();
            }
            port = serverSocket.getLocalPort();
        }

        public void stopListening() {
            // Runs the close on its own thread so stopListening returns without waiting; closing
            // the socket makes the blocked accept throw, which ends run.
            new Thread() {
                @Override
                public void run() {
                    try {
                        serverSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }

        @Override
        public void run() {
            // A cached pool gives each client its own thread, so a handler blocked on a read does
            // not hold up the accept loop.
            ExecutorService executor = Executors.newCachedThreadPool();
            try {
                while (!serverSocket.isClosed()) {
                    Socket clientSocket = serverSocket.accept();
                    Log.i(getTag(), "Connection request received from a client.");

                    ClientHandler clientHandler = new ClientHandler(clientSocket);

                    executor.submit(clientHandler);
                }
            } catch (IOException e) {
                // A closed server socket, including one closed by stopListening, makes accept
                // throw and lands here; shutdownNow interrupts the handlers, which check the flag
                // after reading each header length.
                e.printStackTrace();
                try {
                    serverSocket.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                executor.shutdownNow();
            } finally {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class ClientHandler implements Callable {
        public Socket clientSocket;
        public DataInputStream inputStream = null;
        public DataOutputStream outputStream = null;
        /**
         * After each message holds that message's header fields; disconnect takes the username
         * from it and passes it to the listener.
         */
        public final HashMap<String, String> params = new HashMap<>();
        public byte[] lastMessage;

        public ClientHandler(Socket clientSocket) {
            this.clientSocket = clientSocket;
        }

        @Override
        public Object call() throws SocketException {
            int headerLength = 0;
            int contentLength = 0;
            // A read that blocks longer than 15 seconds throws SocketTimeoutException, an
            // IOException, so an idle client is disconnected with the listener notified.
            clientSocket.setSoTimeout(15000);
            HashMap<String, String> headerMap = new HashMap<>();

            try {
                inputStream = new DataInputStream(clientSocket.getInputStream());
                outputStream = new DataOutputStream(clientSocket.getOutputStream());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while (true) {
                    // A header length of -1 is taken as a close request: the client is removed
                    // without notifying the listener.
                    headerLength = inputStream.readInt();

                    if (headerLength == -1) {
                        disconnect(false);
                        clientSocket.close();
                        return null;
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("Thread interrupted");
                    }
                    contentLength = inputStream.readInt();
                    // Negative lengths are rejected here, before readBytes sizes any buffer from
                    // them.
                    if (headerLength < 0 || contentLength < 0) {
                        throw new IOException("Invalid message length");
                    }

                    byte[] headerData = readBytes(inputStream, headerLength);

                    baos.reset();
                    baos.write(headerData, 0, headerLength);
                    // Decodes the header bytes with the platform default charset, the same one
                    // sendMessage uses to encode.
                    String headerStr = baos.toString();
                    try {
                        JSONObject jObject = new JSONObject(headerStr);
                        Iterator<?> keys = jObject.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            String value = "";
                            try {
                                // A value that is not a string makes the cast fail; the key is
                                // then kept with an empty string.
                                value = (String) jObject.get(key);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            headerMap.put(key, value);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String receivedUsername = headerMap.get("username");
                    String requestType = headerMap.get("request");

                    // Every received username not yet in the map is registered to this handler; an
                    // existing entry for that name, even one held by another handler, is left
                    // unchanged.
                    synchronized (SyncServer.this) {
                        if (!getClients(SyncServer.this).containsKey(receivedUsername)) {
                            getClients(SyncServer.this).put(receivedUsername, this);
                            params.put("username", receivedUsername);
                            Log.i(getTag(), "Client name: " + receivedUsername
                                    + ", device: " + headerMap.get("source")
                                    + ", version: " + headerMap.get("version"));
                        }
                    }

                    // The content is read even when the header was unusable, so the stream stays
                    // aligned on the start of the next frame.
                    byte[] contentData = readBytes(inputStream, contentLength);

                    baos.reset();
                    baos.write(contentData, 0, contentLength);
                    lastMessage = baos.toByteArray();

                    String latestChange = headerMap.get("id");
                    // Only frames that carry an id, a username and one of these request types
                    // reach the listener; any other frame is read and dropped.
                    if (latestChange != null &&
                            receivedUsername != null &&
                            requestType != null &&
                            (requestType.equals("send_dataset") ||
                                    requestType.equals("send_attachment") ||
                                    requestType.equals("request_layout") ||
                                    requestType.equals("request_domain") ||
                                    requestType.equals("send_dataset_ack") ||
                                    requestType.equals("send_attachment_ack") ||
                                    requestType.equals("send_layout_list") ||
                                    requestType.equals("send_layout") ||
                                    requestType.equals("send_domain_list") ||
                                    requestType.equals("send_domain"))) {
                        if (listener != null) {
                            // A copy is passed because headerMap is cleared at the end of every
                            // loop pass.
                            listener.onDataReceived(new HashMap<>(headerMap), lastMessage, SyncServer.this);
                        }
                    }
                    params.clear();
                    params.putAll(headerMap);
                    headerMap.clear();
                }
            } catch (IOException e) {
                e.printStackTrace();
                disconnect(true);
            }
            return null;
        }

        private byte[] readBytes(DataInputStream in, int length) throws IOException {
            // Reads in chunks of up to 8192 bytes until exactly length bytes arrive, since one
            // read may return fewer; a stream that ends early raises EOFException. Example: length
            // 20000 takes at least three reads, 8192 + 8192 + 3616.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
            byte[] buffer = new byte[8192];
            int remaining = length;
            while (remaining > 0) {
                int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
                if (n < 0) {
                    throw new EOFException();
                }
                out.write(buffer, 0, n);
                remaining -= n;
            }
            return out.toByteArray();
        }

        public synchronized int sendMessage(HashMap<String, String> params, String requestType, byte[] content) {
            int result = -1;
            // 503 is returned before anything is built or written when there is no socket or it
            // was never connected.
            if (clientSocket == null || !clientSocket.isConnected()) {
                return 503; // service unavailable
            }
            JSONObject obj = new JSONObject();

            try {
                // Caller params are added after the fixed fields, so an entry with the same key
                // replaces version, source, username or name.
                obj.put("version", SyncServer.this.version);
                obj.put("source", "android");
                obj.put("username", username);
                obj.put("name", name);
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    obj.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The length is counted in encoded bytes rather than characters, because the receiver
            // reads exactly that many bytes.
            int headerLength = obj.toString().getBytes().length;
            try {
                // Probes the peer for up to 5 seconds before each send; if it is unreachable the
                // result is set to 404 and the throw below disconnects with the listener notified,
                // so 404 is returned.
                if (!clientSocket.getInetAddress().isReachable(5000)) {
                    result = 404; // not found
                    throw new IOException("Connection lost.");
                }
                outputStream.writeInt(headerLength);
                outputStream.writeInt(content != null ? content.length : 0);
                outputStream.write(obj.toString().getBytes());
                if (content != null) {
                    outputStream.write(content);
                }
                outputStream.flush();
                // Any write failure skips this line and leaves the result at -1, after
                // disconnecting.
                result = 200; // OK
            } catch (IOException e) {
                e.printStackTrace();
                disconnect(true);
            }
            return result;
        }

        /**
         * Acts only while the username in params is still in the map; a second call, or a handler
         * that never registered, returns early without closing anything.
         */
        public void disconnect(boolean useListener) {
            String name = params.get("username");
            synchronized (SyncServer.this) {
                if (!getClients(SyncServer.this).containsKey(name)) {
                    return;
                }
                getClients(SyncServer.this).remove(name);
            }
            Log.i(getTag(), "Disconnected from client: " + name);
            if (listener != null && useListener) {
                // The listener receives this client's last header with pending set to failed, and
                // null content.
                params.put("pending", "failed");
                listener.onDataReceived(params, null, SyncServer.this);
            }
            if (clientSocket != null) {
                try {
                    clientSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
