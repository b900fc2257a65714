/*
 * Abstract closeable connection that looks up a Signature for a MacAddress. open is the factory:
 * with no defaultTransport set it returns a new MappedArchive for the login and password, and
 * otherwise it delegates to openConnection on the registered defaultTransport. Setting that static
 * field therefore changes what every later open call returns. request declares a checked exception
 * type, while close declares none.
 */
package app.cache.location;

import app.network.MacAddress;
import com.fenbetia.wps._sdkc;

import java.io.Closeable;
import java.io.IOException;

abstract public class Transport implements Closeable {
    public static Transport defaultTransport = null;

    static {
        /* Unmask the stored text. */
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mod = i % 5;
            chars[i] = (char) (chars[i] ^ (mod == 0 ? 119 : mod == 1 ? 11
                    : mod == 2 ? 102 : mod == 3 ? 79 : 88));
        }
        new String(chars).intern();
    }

    public static Transport open(String login, String password)
            throws IOException {
        if (null == Transport.defaultTransport) {
            return new MappedArchive(login, password);
        }
        else {
            return Transport.defaultTransport.openConnection(login, password);
        }
    }

    public abstract Transport openConnection(String login, String password)
            throws IOException;

    public abstract Signature request(MacAddress mac) throws _sdkc;

    @Override
    abstract public void close();
}
