/*
 * Serves as a client-only TLS key manager holding a single alias, certificate chain and private
 * key. Every client request receives that alias, whatever key type or issuers the server asks for,
 * and the chain and key are handed out only when asked for by that exact alias. Server-side
 * lookups return null, so it offers nothing when acting as a server.
 */
package app.taldatro.soap;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Offers the one client certificate chosen in the settings (KeyChain alias) to every TLS server
 * that asks for one.
 */
public class ClientKeyManager implements X509KeyManager {

    public final String alias;
    public final X509Certificate[] chain;
    public final PrivateKey key;

    public ClientKeyManager(String alias, X509Certificate[] chain, PrivateKey key) {
        this.alias = alias;
        this.chain = chain;
        this.key = key;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        // Ignores the key types and issuers the server accepts; the handshake then depends on the
        // server accepting this certificate.
        return alias;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String name) {
        // Any other name gets null, so only the configured alias yields a chain.
        return alias.equals(name) ? chain : null;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return new String[] { alias };
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }

    @Override
    public PrivateKey getPrivateKey(String name) {
        // Mirrors getCertificateChain: the key is returned only for the configured alias.
        return alias.equals(name) ? key : null;
    }
}
