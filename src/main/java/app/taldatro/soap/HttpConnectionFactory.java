package app.taldatro.soap;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;

import app.core2.SettingsManager;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpsServiceConnectionSE;
import org.ksoap2.transport.HttpsTransportSE;
import org.ksoap2.transport.NtlmTransport;

public class HttpConnectionFactory {
    // builds a socket factory that presents the client certificate chosen in settings
    public static SSLSocketFactory createSslSocketFactory(Context context) {
        // No alias means no client certificate, and the caller then leaves the transport's socket
        // factory untouched.
        String alias = SettingsManager.getSslCertificateAlias(context);
        if(alias == null){
            return null;
        }
        Context appContext = context.getApplicationContext();
        try {
            PrivateKey privKey = KeyChain.getPrivateKey(appContext, alias);
            X509Certificate[] chain = KeyChain.getCertificateChain(appContext, alias);
            ClientKeyManager km = new ClientKeyManager(alias, chain, privKey);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null trust managers and a null random source let SSLContext use the platform
            // defaults, so only the client key side is customised.
            sslContext.init(new KeyManager[] { km }, null, null);
            return sslContext.getSocketFactory();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (KeyChainException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        // Any KeyChain or SSL setup failure is printed and ends here with null, the same result as
        // having no alias.
        return null;
    }

    public static HttpTransportSE createConnection(String url, String baseUrl, int timeOut, Context context) {

        String user = SettingsManager.getUserName(context);
        // Only when domain, user and password are all non-empty is the NTLM connection with
        // credentials used; otherwise the scheme checks below decide.
        if(user.contains("\\")){
            // user name in "domain\\user" form
            String[] temp = user.split("\\\\", -1);
            // A trailing backslash, as in corp\, yields an empty user part, which fails the check
            // below; any parts after a second backslash are ignored.
            String domain = temp[0];
            user = temp[1];
            String pass = SettingsManager.getPasswordText(context);
            if(!domain.equals("") && !user.equals("") && !pass.equals("")){
                // timeOut is multiplied by 1000, so callers pass seconds.
                NtlmTransport nt = new NtlmTransport(url + baseUrl, timeOut*1000);
                nt.setTimeout(timeOut*1000);
                nt.setCredentials(user, pass, domain, "");
                return nt;
            }
        }
        if(url.startsWith("https://")){
            url = url.replaceFirst("https://", "");
            int port = 443;
            if(url.lastIndexOf(':')  != -1){
                int lastIndex = url.lastIndexOf(':');
                try{
                    int end = url.indexOf('/', lastIndex);
                    if(end == -1) end = url.length();
                    port = Integer.parseInt(url.substring(lastIndex + 1, end));
                    baseUrl = url.substring(end) + baseUrl;
                    url = url.substring(0,lastIndex);
                }catch(NumberFormatException ex){
                    ex.printStackTrace();
                }
            }
            HttpTransportSE ht = new HttpsTransportSE(url, port, baseUrl, timeOut*1000);
            ht.setTimeout(timeOut*1000);
            try {


                SSLSocketFactory ssl = HttpConnectionFactory.createSslSocketFactory(context);
                // getServiceConnection can throw IOException, which is printed and leaves the
                // transport without the client certificate.
                if(ssl != null)((HttpsServiceConnectionSE) ht.getServiceConnection()).setSSLSocketFactory(ssl);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return ht;
        }else{


            HttpTransportSE ht = new HttpTransportSE(url + baseUrl, timeOut*1000);
            ht.setTimeout(timeOut*1000);

            return ht;
        }


    }
}
