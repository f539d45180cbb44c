/*
 * Fetches a URL with HTTP GET and parses the whole response body, decoded as UTF-8, into one JSON
 * object. Connection, read and parse failures all reach the caller, and the connection is
 * disconnected on every path, including a throw.
 */
package com.dalnolor.perfectdudechallenge;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON object that an HTTP GET of a URL answers. What goes wrong is thrown to the caller.
 */
public class JSONParser {

	public JSONObject getJSONFromUrl(String url) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = connection.getInputStream();
			// The delimiter \A matches only at the start of input, so next() returns the whole
			// stream as one token.
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			return new JSONObject(scanner.hasNext() ? scanner.next() : "");
		} finally {
			connection.disconnect();
		}
	}
}
