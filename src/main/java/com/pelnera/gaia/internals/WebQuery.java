/*
 * Sends one HTTP request and keeps the response body as text. The caller fills the parameter map,
 * calls runSynchronous, which blocks the current thread, and then reads getResponse. Until a run
 * succeeds, and after any exception, the response is "-1".
 */
package com.pelnera.gaia.internals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to the Gaia server. GET puts the parameters in the query string, POST sends them
 * form-encoded; the response is the body as text, or "-1" when the request fails.
 */

public class WebQuery
{
	private static final String ERROR_FAILED = "-1";

	private final String m_url;
	private final boolean m_usePost;
	/**
	 * Insertion-ordered, so the parameters go out in the order they were put; Janus, for example,
	 * sends r, then u, then a.
	 */
	private final Map<String, String> m_parameters = new LinkedHashMap<String, String>();
	private String m_response = ERROR_FAILED;

	public WebQuery(String p_url)
	{
		this(p_url, false);
	}

	public WebQuery(String p_url, boolean p_usePost)
	{
		m_url = p_url;
		m_usePost = p_usePost;
	}

	public Map<String, String> getQueryParameters()
	{
		return m_parameters;
	}

	public String getUrl()
	{
		return m_url;
	}

	public String getResponse()
	{
		return m_response;
	}

	public void runSynchronous()
	{
		try
		{
			String form = encodeParameters();
			// GET appends "?" and the form only when the form is non-empty, so a query whose
			// values are all null goes to the bare URL. POST always uses the bare URL and sends
			// the form in the body.
			HttpURLConnection connection = (HttpURLConnection) new URL(m_usePost || form.isEmpty() ? m_url : m_url + "?" + form).openConnection();
			if( m_usePost )
			{
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads to end of stream in 4096-byte chunks and decodes the whole body as UTF-8 in
			// one step, so a multi-byte character split across two chunks still decodes correctly.
			for( int n; (n = in.read(buffer)) != -1; )
				body.write(buffer, 0, n);
			in.close();
			m_response = body.toString("UTF-8");
		}
		catch (Exception e)
		{
			Log.e("*Gaia WebQuery", "Error for " + m_url, e);
			m_response = ERROR_FAILED;
		}
	}

	// a parameter without a value is not sent
	private String encodeParameters() throws Exception
	{
		StringBuilder form = new StringBuilder();
		for( Map.Entry<String, String> entry : m_parameters.entrySet() )
		{
			if( entry.getValue() == null )
				continue;
			if( form.length() > 0 )
				form.append('&');
			form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return form.toString();
	}
}
