package com.talvira.mfwa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * Sends REST calls to the vault server, with the session's headers, a JSON body and a JSON answer.
 */
public class RESTHandler
{
	public static enum HTTPMethod
	{
		GET, POST, PUT, DELETE
	};

	private ObjectMapper om;

	public RESTHandler()
	{
		om = new ObjectMapper();
		om.configure(SerializationConfig.Feature.CAN_OVERRIDE_ACCESS_MODIFIERS, false);
		om.configure(DeserializationConfig.Feature.CAN_OVERRIDE_ACCESS_MODIFIERS, false);
		om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public <T> T doMethod(String path, HTTPMethod method, Object body, Class<T> resultType) throws RESTException
	{
		return doMethod(path, method, body, resultType, null);
	}

	/**
	 * Calls path, relative to the code base. A non-null body is sent as JSON (a String as a JSON
	 * string). An HTTP error status is thrown as the server's RESTException. For
	 * HttpURLConnection.class the open connection is returned, to be read by the caller; otherwise
	 * the JSON answer is read into resultType.
	 */
	public <T> T doMethod(String path, HTTPMethod method, Object body, Class<T> resultType,
			Map<String, String> headers) throws RESTException
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) AppletContext.getCodebase().resolve(path).toURL()
					.openConnection();
			connection.setRequestMethod(method.name());
			setRequestHeaders(connection);
			if (headers != null)
			{
				for (Map.Entry<String, String> header : headers.entrySet())
				{
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (body != null)
			{
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				OutputStream os = connection.getOutputStream();
				om.writeValue(os, body);
				os.close();
			}

			if (connection.getResponseCode() >= 400)
			{
				RESTException.Throw(connection);
			}
			if (resultType == HttpURLConnection.class)
			{
				return resultType.cast(connection);
			}
			InputStream is = connection.getInputStream();
			try
			{
				return om.readValue(is, resultType);
			}
			finally
			{
				is.close();
			}
		}
		catch (IOException e)
		{
			throw new RESTException("Fatal error", e);
		}
	}

	/**
	 * Sets the headers that every call to the vault server carries: the applet's headers, the cookie,
	 * the extension and the authentication info.
	 */
	public static void setRequestHeaders(URLConnection connection)
	{
		for (Map.Entry<String, String> entry : AppletContext.getHeaders().entrySet())
		{
			connection.setRequestProperty(entry.getKey(), entry.getValue());
		}
		connection.setRequestProperty("Cookie", AppletContext.getCookies());
		connection.setRequestProperty("Accept", "text/json");
		connection.setRequestProperty("X-Extensions", "MFWA");

		for (Map.Entry<String, String> header : AppletContext.getAuthenticationInfo().entrySet())
		{
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
	}
}
