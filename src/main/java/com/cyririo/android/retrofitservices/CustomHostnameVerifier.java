/*
 * Decides whether a TLS hostname is accepted, using the domain constants and the address list from
 * CustomTrustManager. Hosts in the listed domains, and S3 hosts containing the marker, are passed
 * to the platform's default verifier, while entries in IP_WHITELIST are accepted by exact match.
 * Every other host, and a null host, is rejected.
 */
package com.cyririo.android.retrofitservices;

import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class CustomHostnameVerifier implements HostnameVerifier {


    @Override
    public boolean verify(String hostname, SSLSession session) {
        if (hostname != null) {
            if (isInDomain(hostname, CustomTrustManager.CYRIRIO_DOMAIN) ||
                    isInDomain(hostname, CustomTrustManager.CRASHLYTICS_DOMAIN) ||
                    isInDomain(hostname, CustomTrustManager.FIREBASE_DOMAIN)) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }

            // Both conditions must hold: the host lies under the S3 domain and also contains the
            // marker text somewhere in its name.
            if (isInDomain(hostname, CustomTrustManager.AWS_S3_DOMAIN) &&
                    hostname.contains(CustomTrustManager.CYRIRIO_S3_MARKER)) {
                // probably the company's S3 bucket
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }

            // A whitelist match returns true without calling the default verifier.
            for (String host : CustomTrustManager.IP_WHITELIST) {
                if (hostname.equalsIgnoreCase(host)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches the domain itself or any subdomain. "api.crashlytics.com" matches, but
     * "notcrashlytics.com" does not, because the suffix test needs a leading dot. Only the
     * hostname is lowercased, so the domain constants must be lowercase.
     */
    private static boolean isInDomain(String hostname, String domain) {
        String host = hostname.toLowerCase(Locale.US);
        return host.equals(domain) || host.endsWith("." + domain);
    }
}
