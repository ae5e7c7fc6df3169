/*
 * Builds an SSLContext that trusts only certificates read from the named asset files. Each asset
 * is parsed with a CertificateFactory and put into a fresh, empty key store. A TrustManagerFactory
 * is initialized from that store, and the context uses its trust managers with no key managers and
 * the default randomness.
 */
package com.brilatia;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import app.bridge2.NativeBridge;

public class SslCertificateHelper {
    private List<Certificate> certificates;
    private SSLContext sslContext = SSLContext.getInstance(NativeBridge.getString(9714));
    private KeyStore trustStore;

    private SslCertificateHelper(Context context, List<String> caCerts) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        this.certificates = new ArrayList();
        for (String caCert : caCerts) {
            CertificateFactory certFactory = CertificateFactory.getInstance(NativeBridge.getString(9715));
            // Each name is an asset path; a missing or unparsable asset throws out of create, and
            // no context is built.
            InputStream caInput = new BufferedInputStream(context.getAssets().open(caCert));
            try {
                this.certificates.add(certFactory.generateCertificate(caInput));
            } finally {
                caInput.close();
            }
        }
        this.trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream and password creates an empty store, so none of the system
        // CAs are included.
        this.trustStore.load(null, null);
        int certCounter = 0;
        for (Certificate certificate : this.certificates) {
            // The counter suffix keeps aliases distinct, so two assets with the same subject do
            // not overwrite each other; the second gets its subject plus 1.
            this.trustStore.setCertificateEntry(((X509Certificate) certificate).getSubjectDN().toString() + certCounter, certificate);
            certCounter++;
        }
        TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmFactory.init(this.trustStore);
        this.sslContext.init(null, tmFactory.getTrustManagers(), null);
    }

    public static synchronized SslCertificateHelper create(Context context, List<String> caCerts) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        return new SslCertificateHelper(context, caCerts);
    }

    public SSLContext getSslContext() {
        return this.sslContext;
    }
}
