/*
 * Tests DNetItem.startNetConnect against a local JDK HttpServer. The server replies with the
 * request method, the "sua" header, the Content-Type and the first line of the body. Replies
 * arrive asynchronously through DApsListener into a blocking queue, and each poll waits up to 10
 * seconds for one.
 */
package io.dcloud.daps;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DNetItemTest {

	/** The stand-in shows no headers or bodies: this server answers with what it got. */
	@Test public void getOrFormPostWithSuaHeader() throws Exception {
		// Port 0 asks the system for any free port, which getAddress() reports back later.
		HttpServer hs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		hs.createContext("/", ex -> {
			byte[] b = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("sua") + " "
					+ ex.getRequestHeaders().getFirst("Content-Type") + " "
					+ new BufferedReader(new InputStreamReader(ex.getRequestBody())).readLine()).getBytes();
			// Only the path /none answers 404. Every other path answers 200.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/none") ? 404 : 200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		hs.start();
		String url = "http://127.0.0.1:" + hs.getAddress().getPort() + "/";
		BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		DAps.DApsListener l = (item, message) -> got.add(String.valueOf(message));
		DNetItem item = new DNetItem();
		item.startNetConnect(url + "x", l, null);
		// With null parameters the request is a GET with no body, so both the Content-Type and the
		// body line come back as "null".
		assertEquals("GET streamapp_dpush null null", got.poll(10, SECONDS));
		HashMap<String, Object> p = new HashMap<String, Object>();
		p.put("a", 1);
		p.put("b", "x");
		item.startNetConnect(url + "x", l, p);
		// A parameter map turns the request into a form-encoded POST. The header "sua" is sent on
		// both kinds of request.
		assertEquals("POST streamapp_dpush application/x-www-form-urlencoded a=1&b=x", got.poll(10, SECONDS));
		item.startNetConnect(url + "none", l, null);
		// On a 404 the listener receives a null message, which String.valueOf turns into "null".
		assertEquals("null", got.poll(10, SECONDS));
		hs.stop(0);
	}
}
