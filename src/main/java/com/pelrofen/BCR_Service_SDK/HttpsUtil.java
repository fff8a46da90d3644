/*
 * Builds Apache HttpClient instances with set connect and read timeouts, for HTTP on port 80 and
 * HTTPS on port 443. getNewHttpClient hands an empty key store to SSLSocketFactoryEx, registers
 * both schemes with a thread-safe connection manager and then applies the timeouts.
 * SSLSocketFactoryEx creates its sockets from its own TLS context instead of the parent factory.
 */
package com.pelrofen.BCR_Service_SDK;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpsUtil {

	/**
	 * Uses an 8000 ms connect timeout and a 10000 ms socket read timeout.
	 */
	public static HttpClient getNewHttpClient() {
		return getNewHttpClient(8000, 10000);
	}

	public static HttpClient getNewHttpClient(int connTimeout, int sockTimeout) {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			// Loading with a null stream creates an empty key store, which is passed to the parent
			// SSLSocketFactory constructor; the overridden createSocket methods below do not
			// consult it.
			trustStore.load(null, null);

			SSLSocketFactory sf = new SSLSocketFactoryEx(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// The thread-safe manager lets one returned client serve requests from several threads
			// at once.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);
			HttpClient client = new DefaultHttpClient(ccm, params);
			client.getParams().setIntParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, connTimeout);
			client.getParams().setIntParameter(
					CoreConnectionPNames.SO_TIMEOUT, sockTimeout);
			return client;
		} catch (Exception e) {
            // Any exception while building the TLS setup falls back to a default client that still
            // gets the requested timeouts, so callers receive a non-null client.
            HttpClient client = new DefaultHttpClient();
            client.getParams().setIntParameter(
                    CoreConnectionPNames.CONNECTION_TIMEOUT, connTimeout);
            client.getParams().setIntParameter(
                    CoreConnectionPNames.SO_TIMEOUT, sockTimeout);
            return client;
		}
	}

	static class SSLSocketFactoryEx extends SSLSocketFactory {

		/**
		 * Created right after the parent constructor returns and before init runs; getInstance may
		 * throw NoSuchAlgorithmException, which the constructor declares.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public SSLSocketFactoryEx(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// null trust managers: the platform's default certificate validation is used
			sslContext.init(null, null, null);
		}

		/**
		 * Wraps an already connected socket in TLS using this class's context instead of the
		 * parent factory's.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException {
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
}
