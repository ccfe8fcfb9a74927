/*
 * Thin wrappers over HttpURLConnection: every public method funnels into request, which sets the
 * method, timeouts and headers, writes an optional UTF-8 body, and reads the whole body only for a
 * 2xx status. The GET and POST variants turn any IOException into a printed stack trace and a null
 * result, so a caller sees a network failure and an error status the same way. httpGetThrows is
 * the only variant that lets a SocketTimeoutException escape.
 */
package io.dcloud.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

/**
 * HTTP requests. Each gives the response body, or null when the request fails or the server
 * answers with an error status.
 */
public class NetTool {
	/**
	 * Milliseconds, applied to both the connect timeout and the read timeout.
	 */
	public static final int DEFAULT_TIMEOUT = 10000;

	public static byte[] httpGet(String url) {
		return httpGet(url, null, DEFAULT_TIMEOUT);
	}

	public static byte[] httpGet(String url, Map<String, String> headers) {
		return httpGet(url, headers, DEFAULT_TIMEOUT);
	}

	public static byte[] httpGet(String url, int timeout) {
		return httpGet(url, null, timeout);
	}

	public static byte[] httpGet(String url, Map<String, String> headers, int timeout) {
		try {
			return request("GET", url, null, headers, timeout);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] httpPost(String url, String body, Map<String, String> headers, int timeout) {
		try {
			return request("POST", url, body, headers, timeout);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Like httpGet, but a timeout is thrown, so the caller can try another server.
	 */
	public static byte[] httpGetThrows(String url) throws SocketTimeoutException {
		try {
			return request("GET", url, null, null, DEFAULT_TIMEOUT);
		} catch (SocketTimeoutException e) {
			// Rethrown here because the broader IOException clause below would otherwise swallow
			// it.
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The one timeout value bounds connecting and each read separately, so it does not cap the
	 * total time of a slow download. When body is non-null, output mode is switched on and the
	 * body is written before getResponseCode, because the response is only requested after the
	 * upload.
	 */
	private static byte[] request(String method, String url, String body, Map<String, String> headers, int timeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (body != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}
			// Any status outside 200..299, such as 304 or 404, yields null without reading the
			// error stream.
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return IOUtil.getBytes(in);
			} finally {
				IOUtil.close(in);
			}
		} finally {
			// Runs on every exit, including the early return for a non-2xx status.
			conn.disconnect();
		}
	}
}
