package com.elvavo.filetransfer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elvavo.connect.ElvavoHttpUrlConnectionBuilder;
import com.elvavo.json.ElvavoJson;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class FileTransferUtil
{

	/**
	 * An HTTP client with the given connection parameters (timeouts and the like).
	 */
	public static HttpClient createHttpClient(HttpParams params)
	{
		return new DefaultHttpClient(params);
	}

	/**
	 * Any parse exception returns an empty map, so bad JSON looks the same as an empty object.
	 */
	public static Map<String, String> parseJsonMap(String json)
	{
		Map<String, String> map;
		try {
			// Parse JSON object into a string map
			map = ElvavoJson.objectMapperWithNonNull().readValue(json, new TypeReference<HashMap<String, String>>() {});
		}
		catch (Exception ex) {
			map = new HashMap<String, String>();
		}

		return map;
	}

	public static String buildAuthHeader(String application, String uniqueId, String token)
	{
		// Values are inserted unescaped, so they must not contain a double quote. Token t, app a
		// and device d give: ELVAVO-SSO token="t", aid="a", did="d"
		return "ELVAVO-SSO token=\"" + token + "\", aid=\"" + application + "\", did=\"" + uniqueId + "\"";
	}

	public static void setAuthorization(ElvavoHttpUrlConnectionBuilder builder, String application, String uniqueId, String token)
	{
		builder.addHeader("Authorization", buildAuthHeader(application, uniqueId, token));
	}
}
