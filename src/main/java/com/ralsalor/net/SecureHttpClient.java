package com.ralsalor.net;

import android.content.Context;
import android.os.Build;

import com.ralsalor.config.ClientLogger;
import com.ralsalor.config.RalsalorSettings;
import com.ralsalor.net.support.ClientSupport;

import h.d0;
import h.v;
import h.y;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import okio.ByteString;

import app.bridge2.NativeBridge;

public class SecureHttpClient {

	private static SecureHttpClient instance;
	private static ClientLogger log = ClientLogger.getInstance(SecureHttpClient.class.getName());

	private y client;

	private y.b_2 clientBuilder;

	private h.g_2 certificatePinner;

	private String userAgent;

	private SecureHttpClient(Context context) {
		final String LogTag = NativeBridge.getString(670);
		clientBuilder = new y.b_2();
		clientBuilder.e(60, TimeUnit.SECONDS);
		clientBuilder.h(60, TimeUnit.SECONDS);
		// on API 19 and below, use a custom SSL socket factory
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			try {
				clientBuilder.i(new TlsSocketFactory()).c();
			} catch (KeyManagementException e) {
				log.logErrorWithThrowable(LogTag, e);
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				log.logErrorWithThrowable(LogTag, e);
				e.printStackTrace();
			}

		}

		String protocol = RalsalorSettings.getInstance().getProtocol();
		if(!protocol.equalsIgnoreCase(NativeBridge.getString(671)) &&
				!protocol.equalsIgnoreCase(NativeBridge.getString(672)))
			throw new RuntimeException(NativeBridge.getString(673) + protocol);
		clientBuilder.f(ClientSupport.fromContext(context));


		clientBuilder.b(new v() {
			@Override
			public d0 a(final v.a chain) throws IOException {
				com.ralsalor.config.ClientLogger.writeTrace(getClass().getSimpleName(), NativeBridge.getString(2546));
				d0 intercept = chain.e(chain.d());
				if (intercept.v()) {

					String header = intercept.r(NativeBridge.getString(2547));
					if (header != null && header.contains(NativeBridge.getString(2548))) {
						com.ralsalor.config.ClientLogger.writeEntry(getClass().getSimpleName(), NativeBridge.getString(2546));
						return intercept.y().g(222).j(NativeBridge.getString(2549)).c();
					}
				}

				com.ralsalor.config.ClientLogger.writeEntry(getClass().getSimpleName(), NativeBridge.getString(2546));
				return intercept;
			}
		});

		userAgent = System.getProperty(NativeBridge.getString(674));
		if (!userAgent.contains(NativeBridge.getString(675))) {
			userAgent += NativeBridge.getString(676)
					+ RalsalorSettings.getInstance().getChannel();
		}

		RequestInfoInterceptor intercept = new RequestInfoInterceptor(
				RalsalorSettings.getInstance(), context);

		CertificateLoggingInterceptor certificateLoggingInterceptor = new CertificateLoggingInterceptor();

		clientBuilder.a(intercept);
		clientBuilder.a(certificateLoggingInterceptor);

		client = getClient();


	}

	public static synchronized void init(Context context) {

		if (instance == null) {
			instance = new SecureHttpClient(context);
		}
	}

	public static SecureHttpClient get() {
		if (instance == null) {
			throw new IllegalStateException(NativeBridge.getString(677));
		}
		return instance;
	}

	/**
	 * Configures a certificate pinner with the default pin.
	 */
	private void configurePinner() {
		com.ralsalor.config.ClientLogger.writeTrace(SecureHttpClient.class.getSimpleName(), NativeBridge.getString(678));
		h.g_2.a certPinning = new h.g_2.a();
		certificatePinner = certPinning.a(NativeBridge.getString(680),
				NativeBridge.getString(679)).b();
		clientBuilder.d(certificatePinner);


		com.ralsalor.config.ClientLogger.writeEntry(SecureHttpClient.class.getSimpleName(), NativeBridge.getString(678));

	}

	static synchronized void createInstance(Context context) {
		instance = new SecureHttpClient(context);
	}



	private ByteString sha256(ByteString certBytes) {

		com.ralsalor.config.ClientLogger.writeTrace(SecureHttpClient.class.getSimpleName(), NativeBridge.getString(681));
		try {
			byte[] hash = MessageDigest.getInstance(NativeBridge.getString(682))
					.digest(certBytes.toByteArray());
			com.ralsalor.config.ClientLogger.writeEntry(getClass().getSimpleName(), NativeBridge.getString(681));
			return ByteString.of(hash);

		} catch (NoSuchAlgorithmException e) {
			com.ralsalor.config.ClientLogger.writeEntry(SecureHttpClient.class.getSimpleName(), NativeBridge.getString(681));
			throw new RuntimeException(e);
		}
	}

	public y getClient() {

		com.ralsalor.config.ClientLogger.writeTrace(SecureHttpClient.class.getSimpleName(), NativeBridge.getString(683));
		if (client == null) {
			com.ralsalor.config.ClientLogger.writeEntry(SecureHttpClient.class.getSimpleName(), NativeBridge.getString(683));
			return clientBuilder.c();
		}
		com.ralsalor.config.ClientLogger.writeEntry(SecureHttpClient.class.getSimpleName(), NativeBridge.getString(683));
		return client;
	}

	/**
	 * Enables SSL certificate pinning in okhttp.
	 *
	 */
	public void pinCertificates(Certificate[] certificates){
		com.ralsalor.config.ClientLogger.writeTrace(SecureHttpClient.class.getSimpleName(), NativeBridge.getString(684));

		String[] pins = new String[certificates.length];
		for (int i = 0; i < certificates.length; i ++){
			pins[i] = NativeBridge.getString(685)
					+ sha256(
					ByteString.of(certificates[i].getPublicKey().getEncoded()))
					.base64();
		}


		final h.g_2.a certPinning = new h.g_2.a();
		certPinning.a(NativeBridge.getString(686), pins);
		certificatePinner = certPinning.b();
		clientBuilder.d(certificatePinner);
		client = clientBuilder.c();

		com.ralsalor.config.ClientLogger.writeEntry(SecureHttpClient.class.getSimpleName(), NativeBridge.getString(684));

	}

	/**
	 * Enables SSL certificate pinning in okhttp.
	 *
	 */
	public void pinCertificate(Certificate certificate){
		com.ralsalor.config.ClientLogger.writeTrace(SecureHttpClient.class.getSimpleName(), NativeBridge.getString(687));

		if(certificate == null){
			configurePinner();
		}

		if (certificate instanceof X509Certificate) {

			final h.g_2.a certPinning = new h.g_2.a();
			certificatePinner = certPinning.a(NativeBridge.getString(689),
					NativeBridge.getString(688)
							+ sha256(
							ByteString.of(certificate.getPublicKey().getEncoded()))
							.base64()).b();
			clientBuilder.d(certificatePinner);
			client = clientBuilder.c();
		}


		com.ralsalor.config.ClientLogger.writeEntry(SecureHttpClient.class.getSimpleName(), NativeBridge.getString(687));
	}
}
