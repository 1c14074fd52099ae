/*
 * Holds one lazily built, pooled Apache HttpClient and thin helpers that run requests through it.
 * getClient builds the client on first use: plain sockets for http, and for https a
 * TlsSocketFactory that wraps each connected socket in the platform's default SSL socket with
 * host-name checking. The timeout helpers attach a per-request config. getRedirect runs a GET with
 * its own context to read the final redirect location and the content type.
 */
package com.zallelix.goggbridge.managers;

import android.content.Context;

import com.zallelix.goggbridge.util.VideoPojo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The app's shared HTTP client, safe to use from several threads at once. Its sockets come from
 * the platform (the platform's older org.apache.http.conn.ssl classes clash with httpclient's).
 */
public class HttpManager {
	private final static String CLASS_TAG = HttpManager.class.getSimpleName();

	private static HttpClient sClient;

	/**
	 * Synchronized so that concurrent first calls build one client only.
	 */
	static synchronized HttpClient getClient() {
		if (sClient == null) {
			PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory>create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory())
							.register("https", new TlsSocketFactory())
							.build());
			// The pool caps connections at 20 in total and 10 per route.
			cm.setMaxTotal(20);
			cm.setDefaultMaxPerRoute(10);
			// Addresses go out as written, as with the platform's client (no "//" folded into "/").
			sClient = HttpClientBuilder.create().setConnectionManager(cm)
					.setDefaultRequestConfig(RequestConfig.custom().setNormalizeUri(false).build()).build();
		}
		return sClient;
	}

	public static HttpResponse execute(HttpUriRequest request) throws IOException {
		return getClient().execute(request);
	}

	/**
	 * @param timeout connect and socket timeout in milliseconds
	 */
	private static HttpResponse execute(HttpRequestBase request, int timeout) throws IOException {
		// A per-request config replaces the client default as a whole, so URI normalization is
		// switched off again here. Without that, this request would use RequestConfig's default
		// normalization.
		request.setConfig(RequestConfig.custom().setNormalizeUri(false).setConnectTimeout(timeout).setSocketTimeout(timeout).build());
		return execute(request);
	}

	public static HttpResponse executeGet(String url, int timeout) throws IOException {
		return execute(new HttpGet(url), timeout);
	}

	public static HttpResponse executePost(HttpPost post, int timeout) throws IOException {
		return execute(post, timeout);
	}

	public static HttpResponse executePut(HttpPut put, int timeout) throws IOException {
		return execute(put, timeout);
	}

	/**
	 * No timeout is set, so the client's defaults apply.
	 */
	public static HttpResponse executeHead(String url) throws IOException {
		return execute(new HttpHead(url));
	}

	/**
	 * Follows the redirects of a media URL; answers the final URL and its content type, or the
	 * given URL when the request fails.
	 */
	public static VideoPojo getRedirect(Context context, String url) {
		HttpGet get = null;
		try {
			get = new HttpGet(url);
			HttpClientContext httpContext = HttpClientContext.create();
			// A fresh context per call records the redirect locations of this request only.
			HttpResponse response = getClient().execute(get, httpContext);
			List<URI> redirects = httpContext.getRedirectLocations();
			if (redirects != null && !redirects.isEmpty()) {
				// The last redirect location is the final address.
				url = redirects.get(redirects.size() - 1).toString();
			}
			Header type = response.getFirstHeader("Content-Type");
			return new VideoPojo(url, type == null ? null : type.getValue());
		} catch (Exception e) {
			LogMgr.warn(CLASS_TAG, "Redirect failed: " + url + " " + e);
			// On any failure the URL is returned as it stands, with no content type.
			return new VideoPojo(url, null);
		} finally {
			if (get != null) {
				// Aborting releases the connection without reading the body, on success and on
				// failure alike.
				get.abort();
			}
		}
	}

	private static class TlsSocketFactory implements LayeredConnectionSocketFactory {
		@Override
		public Socket createSocket(HttpContext context) {
			// The socket is unconnected; connectSocket connects it and layers TLS on top.
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			if (localAddress != null) {
				// Binds to the requested local address before connecting.
				socket.bind(localAddress);
			}
			socket.connect(remoteAddress, connectTimeout);
			// The host name, not the resolved address, goes to the TLS layer, so the certificate
			// is checked against that name.
			return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			// With autoClose set to true, closing the SSL socket also closes the underlying
			// socket.
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			SSLParameters params = ssl.getSSLParameters();
			// "HTTPS" endpoint identification makes the handshake check the server certificate
			// against the host name.
			params.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(params);
			// Handshaking now makes TLS failures surface during connect rather than on the first
			// write.
			ssl.startHandshake();
			return ssl;
		}
	}
}
