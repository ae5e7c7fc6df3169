package com.ralsalor.net;

import h.b0;
import h.d0;
import h.v;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.List;

import app.bridge2.NativeBridge;

class CertificateLoggingInterceptor implements v {

	@Override
	public d0 a(v.a chain) throws IOException {
		com.ralsalor.config.ClientLogger.writeTrace(CertificateLoggingInterceptor.class.getSimpleName(), NativeBridge.getString(617));
		final b0 request = chain.d();
        final d0 response = chain.e(request);

        final h.g_2 pinner = SecureHttpClient.get().getClient().b();

        if(pinner != null && response != null && response.q() != null){
        	final List<Certificate> serverCertificates = response.q().c();
        	pinner.a(NativeBridge.getString(618), serverCertificates);
        }

        com.ralsalor.config.ClientLogger.writeEntry(CertificateLoggingInterceptor.class.getSimpleName(), NativeBridge.getString(617));
        return response;
	}
}
