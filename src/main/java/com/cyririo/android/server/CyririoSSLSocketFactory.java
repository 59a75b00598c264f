/*
 * Supplies Apache HttpClient with TLS sockets made from its own SSLContext, which is set up with a
 * CustomTrustManager rather than the key store given to the superclass. Both overrides that create
 * sockets hand the work to that context's socket factory, so the sockets they return use the
 * CustomTrustManager.
 */
package com.cyririo.android.server;

import com.cyririo.android.retrofitservices.CustomTrustManager;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class CyririoSSLSocketFactory extends SSLSocketFactory
{
    /**
     * Runs after super(truststore) and before the constructor body; getInstance may throw
     * NoSuchAlgorithmException, which is one reason the constructor declares it.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public CyririoSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
    {
        super(truststore);

        CustomTrustManager tm = new CustomTrustManager();
        // Null key managers mean no client certificate is offered, and a null random source lets
        // the platform pick its default.
        sslContext.init(null, new TrustManager[] { tm }, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException
    {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException
    {
        return sslContext.getSocketFactory().createSocket();
    }
}
