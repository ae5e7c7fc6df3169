/*
 * After each response, checks the TLS peer certificates of its connection against the pinner held
 * by the shared SecureHttpClient, for the host from NativeBridge.getString(618). A passing
 * response is returned unchanged.
 */
package com.ralsalor.net;

import okhttp3.CertificatePinner;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.List;

import app.bridge2.NativeBridge;

class CertificatePinningInterceptor implements Interceptor {

	@Override
	public Response intercept(Interceptor.Chain chain) throws IOException {
		com.ralsalor.config.ClientLogger.enter(CertificatePinningInterceptor.class.getSimpleName(), NativeBridge.getString(617));
		final Request request = chain.request();
        final Response response = chain.proceed(request);

        final CertificatePinner pinner = SecureHttpClient.get().getClient().certificatePinner();

        // Responses without a handshake skip the check. On a mismatch, CertificatePinner.check
        // throws SSLPeerUnverifiedException, and the caller gets that IOException.
        if(pinner != null && response != null && response.handshake() != null){
        	final List<Certificate> serverCertificates = response.handshake().peerCertificates();
        	pinner.check(NativeBridge.getString(618), serverCertificates);
        }

        com.ralsalor.config.ClientLogger.exit(CertificatePinningInterceptor.class.getSimpleName(), NativeBridge.getString(617));
        return response;
	}
}
