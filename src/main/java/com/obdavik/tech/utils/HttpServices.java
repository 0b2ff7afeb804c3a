/*
 * Sends a blocking form POST with HttpURLConnection and returns the response body as UTF-8 text.
 * Because it blocks, on Android it must not run on the main thread.
 */
package com.obdavik.tech.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpServices
{
	// A form-encoded POST; gives back the response body.
	public static String post(String url, Map<String, String> params) throws IOException
	{
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet())
		{
			if (body.length() > 0)
			{
				body.append('&');
			}
			body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
				.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The byte length is known before connecting, so the body streams with a fixed
			// Content-Length instead of being buffered.
			connection.setFixedLengthStreamingMode(bytes.length);
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(bytes);
			}
			int code = connection.getResponseCode();
			// Any status of 400 or above becomes an IOException naming the code and the URL.
			if (code >= 400)
			{
				throw new IOException("HTTP " + code + " from " + url);
			}
			try (InputStream in = connection.getInputStream())
			{
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		finally
		{
			// Runs on success and after every exception.
			connection.disconnect();
		}
	}
}
