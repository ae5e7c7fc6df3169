/*
 * Builds and holds a shared OkHttpClient, reached through get after init or createInstance. The
 * constructor sets timeouts and, on older Android versions, a TLS socket factory, then checks the
 * protocol. It also adds cookies, a redirect-rewriting network interceptor and two application
 * interceptors before building the client. The pinning methods put a new CertificatePinner on the
 * same builder and rebuild client, which CertificatePinningInterceptor reads back through
 * get().getClient().
 */
package com.ralsalor.net;

import android.content.Context;
import android.os.Build;

import com.ralsalor.config.ClientLogger;
import com.ralsalor.config.RalsalorSettings;
import com.ralsalor.net.support.ClientSupport;

import okhttp3.CertificatePinner;
import okhttp3.Response;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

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

	private OkHttpClient client;

	/**
	 * Kept so the pinning methods can rebuild from the same configuration; OkHttpClient is
	 * immutable, so holders of an earlier client keep its old pinner.
	 */
	private OkHttpClient.Builder clientBuilder;

	private CertificatePinner certificatePinner;

	private String userAgent;

	private SecureHttpClient(Context context) {
		final String logTag = NativeBridge.getString(670);
		clientBuilder = new OkHttpClient.Builder();
		clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
		clientBuilder.readTimeout(60, TimeUnit.SECONDS);
		// on API 19 and below, use a custom SSL socket factory
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			try {
				// Only the factory set on the builder matters here. If TlsSocketFactory cannot be
				// created, the error is logged and the default factory stays.
				clientBuilder.sslSocketFactory(new TlsSocketFactory()).build();
			} catch (KeyManagementException e) {
				log.logErrorWithThrowable(logTag, e);
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				log.logErrorWithThrowable(logTag, e);
				e.printStackTrace();
			}

		}

		String protocol = RalsalorSettings.getInstance().getProtocol();
		// The protocol must match one of two accepted values, ignoring case, or the constructor
		// throws and init leaves instance null.
		if(!protocol.equalsIgnoreCase(NativeBridge.getString(671)) &&
				!protocol.equalsIgnoreCase(NativeBridge.getString(672)))
			throw new RuntimeException(NativeBridge.getString(673) + protocol);
		clientBuilder.cookieJar(ClientSupport.fromContext(context));


		clientBuilder.addNetworkInterceptor(new Interceptor() {
			@Override
			public Response intercept(final Interceptor.Chain chain) throws IOException {
				com.ralsalor.config.ClientLogger.enter(getClass().getSimpleName(), NativeBridge.getString(2546));
				Response response = chain.proceed(chain.request());
				// A redirect whose header from NativeBridge.getString(2547) contains the 2548
				// marker becomes status 222. OkHttp does not treat 222 as a redirect, so the
				// caller receives this response unfollowed.
				if (response.isRedirect()) {

					String header = response.header(NativeBridge.getString(2547));
					if (header != null && header.contains(NativeBridge.getString(2548))) {
						com.ralsalor.config.ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(2546));
						return response.newBuilder().code(222).message(NativeBridge.getString(2549)).build();
					}
				}

				com.ralsalor.config.ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(2546));
				return response;
			}
		});

		userAgent = System.getProperty(NativeBridge.getString(674));
		if (!userAgent.contains(NativeBridge.getString(675))) {
			userAgent += NativeBridge.getString(676)
					+ RalsalorSettings.getInstance().getChannel();
		}

		RequestInfoInterceptor requestInfoInterceptor = new RequestInfoInterceptor(
				RalsalorSettings.getInstance(), context);

		CertificatePinningInterceptor certificatePinningInterceptor = new CertificatePinningInterceptor();

		// Application interceptors run in the order added, so RequestInfoInterceptor sees the
		// request before the pinning check, and the pinning check sees the response first.
		clientBuilder.addInterceptor(requestInfoInterceptor);
		clientBuilder.addInterceptor(certificatePinningInterceptor);

		// client is still null here, so getClient builds it from the finished builder.
		client = getClient();


	}

	/**
	 * Creates the instance only on the first call; later calls keep it, while createInstance
	 * always replaces it.
	 */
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
		com.ralsalor.config.ClientLogger.enter(SecureHttpClient.class.getSimpleName(), NativeBridge.getString(678));
		CertificatePinner.Builder pinnerBuilder = new CertificatePinner.Builder();
		certificatePinner = pinnerBuilder.add(NativeBridge.getString(680),
				NativeBridge.getString(679)).build();
		// Setting the pinner on the builder does not change client, so it is rebuilt at once.
		clientBuilder.certificatePinner(certificatePinner);
		client = clientBuilder.build();


		com.ralsalor.config.ClientLogger.exit(SecureHttpClient.class.getSimpleName(), NativeBridge.getString(678));

	}

	static synchronized void createInstance(Context context) {
		instance = new SecureHttpClient(context);
	}



	/**
	 * Uses the algorithm named by NativeBridge.getString(682); if it is unavailable, a
	 * RuntimeException is thrown.
	 */
	private ByteString sha256(ByteString certBytes) {

		com.ralsalor.config.ClientLogger.enter(SecureHttpClient.class.getSimpleName(), NativeBridge.getString(681));
		try {
			byte[] hash = MessageDigest.getInstance(NativeBridge.getString(682))
					.digest(certBytes.toByteArray());
			com.ralsalor.config.ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(681));
			return ByteString.of(hash);

		} catch (NoSuchAlgorithmException e) {
			com.ralsalor.config.ClientLogger.exit(SecureHttpClient.class.getSimpleName(), NativeBridge.getString(681));
			throw new RuntimeException(e);
		}
	}

	public OkHttpClient getClient() {

		com.ralsalor.config.ClientLogger.enter(SecureHttpClient.class.getSimpleName(), NativeBridge.getString(683));
		// client is null only while the constructor runs; then every call builds a fresh client.
		if (client == null) {
			com.ralsalor.config.ClientLogger.exit(SecureHttpClient.class.getSimpleName(), NativeBridge.getString(683));
			return clientBuilder.build();
		}
		com.ralsalor.config.ClientLogger.exit(SecureHttpClient.class.getSimpleName(), NativeBridge.getString(683));
		return client;
	}

	/**
	 * Enables SSL certificate pinning in okhttp.
	 *
	 */
	public void pinCertificates(Certificate[] certificates){
		com.ralsalor.config.ClientLogger.enter(SecureHttpClient.class.getSimpleName(), NativeBridge.getString(684));

		String[] pins = new String[certificates.length];
		for (int i = 0; i < certificates.length; i ++){
			// Each pin is the 685 prefix plus the Base64 hash of the encoded public key, so it
			// survives reissue with the same key; all pins go under the 686 host pattern.
			pins[i] = NativeBridge.getString(685)
					+ sha256(
					ByteString.of(certificates[i].getPublicKey().getEncoded()))
					.base64();
		}


		final CertificatePinner.Builder pinnerBuilder = new CertificatePinner.Builder();
		pinnerBuilder.add(NativeBridge.getString(686), pins);
		certificatePinner = pinnerBuilder.build();
		clientBuilder.certificatePinner(certificatePinner);
		client = clientBuilder.build();

		com.ralsalor.config.ClientLogger.exit(SecureHttpClient.class.getSimpleName(), NativeBridge.getString(684));

	}

	/**
	 * Enables SSL certificate pinning in okhttp.
	 *
	 */
	public void pinCertificate(Certificate certificate){
		com.ralsalor.config.ClientLogger.enter(SecureHttpClient.class.getSimpleName(), NativeBridge.getString(687));

		// A null certificate installs the default pin; null is not an X509Certificate, so the
		// block below is skipped.
		if(certificate == null){
			configurePinner();
		}

		// A non-null certificate of another type leaves the previous pinner and client in place.
		if (certificate instanceof X509Certificate) {

			final CertificatePinner.Builder pinnerBuilder = new CertificatePinner.Builder();
			certificatePinner = pinnerBuilder.add(NativeBridge.getString(689),
					NativeBridge.getString(688)
							+ sha256(
							ByteString.of(certificate.getPublicKey().getEncoded()))
							.base64()).build();
			clientBuilder.certificatePinner(certificatePinner);
			client = clientBuilder.build();
		}


		com.ralsalor.config.ClientLogger.exit(SecureHttpClient.class.getSimpleName(), NativeBridge.getString(687));
	}
}
