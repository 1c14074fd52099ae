package com.zallelix.goggbridge.managers;

import android.content.Context;

import com.zallelix.goggbridge.util.VideoPojo;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.http.Header;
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
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The app's shared HTTP client, safe to use from several threads at once.
 */
public class HttpManager {
	private final static String CLASS_TAG = HttpManager.class.getSimpleName();

	private static HttpClient sClient;

	private static synchronized HttpClient getClient() {
		if (sClient == null) {
			PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
			cm.setMaxTotal(20);
			cm.setDefaultMaxPerRoute(10);
			sClient = HttpClientBuilder.create().setConnectionManager(cm).build();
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
		request.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build());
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
			HttpResponse response = getClient().execute(get, httpContext);
			List<URI> redirects = httpContext.getRedirectLocations();
			if (redirects != null && !redirects.isEmpty()) {
				url = redirects.get(redirects.size() - 1).toString();
			}
			Header type = response.getFirstHeader("Content-Type");
			return new VideoPojo(url, type == null ? null : type.getValue());
		} catch (Exception e) {
			LogMgr.warn(CLASS_TAG, "Redirect failed: " + url + " " + e);
			return new VideoPojo(url, null);
		} finally {
			if (get != null) {
				get.abort();
			}
		}
	}
}
