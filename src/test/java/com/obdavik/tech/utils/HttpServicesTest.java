/*
 * Runs a JDK HttpServer on a free loopback port and calls HttpServices.post against it: one path
 * logs method, content type and body and answers "ok", and the other has no handler, so the server
 * answers 404.
 */
package com.obdavik.tech.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpServicesTest
{
	@Test
	public void postSendsTheParametersFormEncoded() throws Exception
	{
		final StringBuilder received = new StringBuilder();
		// Port 0 lets the system pick a free port, read back below through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/register.php", exchange -> {
			received.append(exchange.getRequestMethod()).append(' ')
				.append(exchange.getRequestHeaders().getFirst("Content-Type")).append(' ')
				.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
			// The length is sent up front so the client reads exactly the two bytes of "ok".
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Map<String, String> params = new LinkedHashMap<String, String>();
			// The space and the ampersand test the encoding: they must arrive as + and %26, or the
			// & would split the value in two; LinkedHashMap keeps the order of the expected body.
			params.put("regId", "a b&c");
			params.put("appName", "Math_School");

			assertEquals("ok", HttpServices.post(base + "/register.php", params));
			assertEquals("POST application/x-www-form-urlencoded regId=a+b%26c&appName=Math_School", received.toString());
			try
			{
				// No context serves this path, so the server answers 404 and post must throw
				// IOException.
				HttpServices.post(base + "/missing.php", params);
				fail("a 404 answer must throw");
			}
			catch (IOException expected)
			{
			}
		}
		finally
		{
			// Runs even after a failed assertion, so the port is always freed.
			server.stop(0);
		}
	}
}
