package com.zallavia.httpclient.util;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;

/**
 * HTTP clients for calls to other servers.
 */
public final class HttpClientUtil {

	private HttpClientUtil() {
	}

	/**
	 * A new client for http and https. Certificates are checked against the JVM's trust store;
	 * the javax.net.ssl and proxy system properties apply. The caller closes it.
	 */
	public static CloseableHttpClient getSSlConnection() {
		return HttpClients.custom().useSystemProperties().build();
	}
}
