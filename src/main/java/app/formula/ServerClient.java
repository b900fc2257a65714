/*
 * Talks to a device found by zero-configuration discovery over one TCP socket, using
 * length-prefixed frames: two ints for header and body length, then a JSON header, then the raw
 * body. setZeroConfInfo must run before connect, which drops any old Connection and opens a new
 * one. Each send writes a frame stamped with the session's version, source, username and name. It
 * then starts a thread running listen, which reads frames until the stream fails and forwards
 * recognised request types to the session's listener. disconnect closes the socket and streams and
 * tells the listener the session stopped.
 */
package app.formula;

import android.util.Log;

import com.welvavex.mobile.android.util.ZeroConfService;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerClient extends ClientSession {
  
  public static final String logTag = "f";
  public ZeroConfService.ResolvedDevice zeroConfInfo = null;
  public Connection connection = null;

  public ServerClient(String name, String username) {
    super(name, username);
  }

  public static String getLogTag() {
    return logTag;
  }

  public boolean connect() {
    // Without a resolved host and port there is nothing to open, so the call fails before touching
    // the current connection.
    if (zeroConfInfo == null) return false;
    
    disconnect();
    connection = new Connection(zeroConfInfo.host, zeroConfInfo.port);
    return connection.connect();
  }
  
  public void disconnect() {
    if (connection != null) {
      connection.disconnect();
    }
    connection = null;
  }
  
  public boolean isConnected() {
    if (connection != null) return connection.connected;
    return false;
  }
  
  /**
   * Returns the Connection's status code, or -1 when connect has not created one.
   */
  public int send(HashMap<String, String> header, byte[] data) {
    if (connection != null) {
      return connection.send(header, data);
    }
    return -1;
  }
  
  public void setZeroConfInfo(ZeroConfService.ResolvedDevice info) {
    zeroConfInfo = info;
  }
  
  public class Connection {
    public String host = null;
    public int port = 0;
    public Socket socket = null;
    public DataOutputStream output = null;
    public DataInputStream input = null;
    public ByteArrayOutputStream buffer = null;
    /**
     * connected is set once the socket and streams exist, and reading stops listen from running
     * twice on the same connection.
     */
    public boolean connected = false;
    public boolean reading = false;
    
    public Connection(String host, int port) {
      this.host = host;
      this.port = port;
    }
    
    public void disconnect() {
      // The guard means only the first call logs, notifies the listener and closes resources, so
      // later calls do nothing.
      if (connected || reading) {
        connected = false;
        reading = false;
        
        Log.i(ServerClient.getLogTag(), "Disconnected from server.");
        
        if (listener != null) {
          listener.onStop();
        }
        
        if (socket != null) {
          try {
            socket.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        if (output != null) {
          try {
            output.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        if (input != null) {
          try {
            input.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
    
    public boolean connect() {
      if (!connected) {
        try {
          socket = new Socket(host, port);
          // Reads block for at most 15 seconds. A timeout raises an IOException in listen, which
          // then disconnects.
          socket.setSoTimeout(15000);
          output = new DataOutputStream(socket.getOutputStream());
          input = new DataInputStream(socket.getInputStream());
          buffer = new ByteArrayOutputStream();
          
          connected = true;
          Log.i(ServerClient.getLogTag(), "Connected to server.");
          
        } catch(IOException e) {
          e.printStackTrace();
          this.disconnect();
        }
      }
      return connected;
    }
    
    public void listen() {
      // Each send starts a listen thread, and this check makes the later ones return at once while
      // one is already reading.
      if (reading) return;

      try {
        reading = true;
        HashMap<String, String> header = new HashMap<String, String>();
        while (socket.isConnected()) {
          int headerLength = input.readInt();
          // A header length of -1 ends the loop without disconnecting.
          if (headerLength == -1) break;

          int dataLength = input.readInt();
          readBlock(headerLength);
          // readBlock fills the shared buffer, so the header text must be taken from it before the
          // body read resets it.
          String header_json = new String(buffer.toString());

          header.clear();
          try {
            JSONObject info = new JSONObject(header_json);
            Iterator<?> it = info.keys();
            while (it.hasNext()) {
              String key = (String) it.next();
              String value = "";
              try {
                // Values that are not strings fail the cast and are stored as empty strings.
                value = (String) info.get(key);
              } catch (Exception e) {
                e.printStackTrace();
              }
              header.put(key, value);
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }

          byte[] data = null;
          if (dataLength > 0) {
            data = readBlock(dataLength);
          }

          // Pass any data to the listener.
          String req = header.get("request");
          // Frames with no id or request, or with another request name, are still read in full and
          // then dropped, which keeps the stream aligned.
          if (header.get("id") != null && req != null) {
            if (req.equals("send_dataset_ack")
              || req.equals("send_attachment_ack")
              || req.equals("send_layout_list")
              || req.equals("send_layout")
              || req.equals("send_domain_list")
              || req.equals("send_domain")
              || req.equals("request_layout")
              || req.equals("request_domain")) {
              if (listener != null) {
                listener.onDataReceived(header, data, ServerClient.this);
              }
            }
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
        disconnect();
      }

      reading = false;
    }

    private byte[] readBlock(int length) throws IOException {
      if (length < 0) throw new IOException("Invalid block length: " + length);
      buffer.reset();
      // Reads in chunks of at most 8192 bytes until exactly length bytes arrive. For example,
      // 20000 bytes take at least three reads: 8192, 8192 and 3616.
      byte[] chunk = new byte[Math.min(length, 8192)];
      int remaining = length;
      while (remaining > 0) {
        int n = input.read(chunk, 0, Math.min(remaining, chunk.length));
        if (n < 0) throw new EOFException();
        buffer.write(chunk, 0, n);
        remaining -= n;
      }
      return buffer.toByteArray();
    }
    
    /**
     * Synchronized so that frames sent from different threads are not interleaved on the output
     * stream.
     */
    public synchronized int send(HashMap<String, String> header, byte[] data) {
      // 503 means there is no open connection and 200 means the frame was written. 404 means the
      // host did not answer the 5-second reachability check, and -1 covers header-building or
      // write failures.
      if (!connected) return 503;

      int http_code = -1;
      JSONObject info = new JSONObject();
      try {
        info.put("version", version);
        info.put("source", "android");
        info.put("username", username);
        info.put("name", name);

        // The caller's header entries are added after the identity fields and overwrite them when
        // keys are equal.
        for (Map.Entry<String, String> entry : header.entrySet()) {
          info.put(entry.getKey(), entry.getValue());
        }
      } catch (JSONException e) {
        e.printStackTrace();
        return -1;
      }

      // Send a packet to the server with header and data.
      int headerLength = info.toString().getBytes().length;
      try {
        if (socket.getInetAddress().isReachable(5000)) {
          output.writeInt(headerLength);
          // The body length goes before the header bytes, matching the order in which listen reads
          // them.
          output.writeInt(data.length);
          output.write(info.toString().getBytes());
          output.write(data);
          output.flush();
          http_code = 200;
          new Thread() {
            @Override
            public void run() {
              listen();
            }
          }.start();
        } else {
          http_code = 404;
          throw new IOException("Connection lost.");
        }
      } catch (IOException e) {
        e.printStackTrace();
        disconnect();
      }
      return http_code;
    }
  }
}
