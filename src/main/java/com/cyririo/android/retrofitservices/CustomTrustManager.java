/*
 * Checks server certificate chains against the platform's default trust store, after first
 * requiring that the leaf certificate's subject name contains one of two domain constants. It also
 * holds the package-private host constants that CustomHostnameVerifier uses. Client checks and the
 * accepted-issuer list are passed straight to the system trust manager.
 */
package com.cyririo.android.retrofitservices;

import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.util.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomTrustManager implements X509TrustManager {
    private static final String TAG = CustomTrustManager.class.getName();
    /**
     * Set by the constructor to the first X509 trust manager from the default factory; every check
     * method uses it.
     */
    private X509TrustManager standardTrustManager = null;

    static final String CYRIRIO_DOMAIN = "examplecorp.example";
    static final String CRASHLYTICS_DOMAIN = "crashlytics.com";
    static final String FIREBASE_DOMAIN = "firebaseio.com";
    static final String AWS_S3_DOMAIN = "s3.amazonaws.com";
    static final String CYRIRIO_S3_MARKER = "examplecorp.images";

    /**
     * Exact host strings that CustomHostnameVerifier accepts without further verification.
     */
    static final String[] IP_WHITELIST = {"192.168.9.100"};

    public CustomTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null KeyStore makes the factory load the platform's default CA store.
        factory.init((KeyStore) null);

        TrustManager[] trustManagers = factory.getTrustManagers();
        // Takes the first manager and casts it to X509TrustManager. With no managers at all, the
        // exception is logged and thrown, so construction fails.
        if (trustManagers.length != 0) {
            standardTrustManager = (X509TrustManager) trustManagers[0];
        } else {
            NoSuchAlgorithmException exception = new NoSuchAlgorithmException("No trust manager found");
            CyririoErrorHelper.logException("No trust manager found", exception);
            throw exception;
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        standardTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        // A null or empty chain is handed to the system manager, which rejects it by throwing.
        if (chain == null || chain.length <= 0) {

            // no chain given: leave the decision to the system trust manager
            standardTrustManager.checkServerTrusted(chain, authType);

        }else{
            // Tests the text of the leaf's subject DN with contains(), so "CN=api.crashlytics.com"
            // passes. Only after that does the full system chain validation run, followed by
            // checkValidity on the leaf's dates. A subject that matches neither constant is
            // rejected before any system check.
            if ((chain[0].getSubjectDN().getName().contains(CYRIRIO_DOMAIN)) || (chain[0].getSubjectDN().getName().contains(CRASHLYTICS_DOMAIN))) {
                standardTrustManager.checkServerTrusted(chain, authType);
                chain[0].checkValidity();
            } else {
                Log.e(TAG, "Certificate not valid or trusted");
                throw new CertificateException("Certificate not from Examplecorp or Crashlytics");
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return  standardTrustManager.getAcceptedIssuers();
    }
}
