/*
 * Holds the identity (host name, user name, protocol version "2") and the response listener that
 * server sessions report to.
 */
package app.formula;

public class ClientSession {
  public ResponseHandler listener = null;
  public String version = Integer.toString(2);
  public String name = null;
  public String username = null;

  public ClientSession(String own_hostname, String own_username) {
    name = own_hostname;
    username = own_username;
  }

  public void setListener(ResponseHandler l) {
    listener = l;
  }
}
