package com.fensalor.mq.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses composite URIs such as
 * <code>failover:(tcp://h:p,tcp://h:p2)?reconnectAttempts=3&amp;reconnectDelay=1000</code>
 * into their component URIs and their parameters.
 */
public class URISupport {
	private URISupport() {
	}

	/**
	 * The components and parameters of a composite URI.
	 */
	public static class CompositeData {
		private final URI[] components;
		private final Map<String, String> parameters;

		CompositeData(URI[] components, Map<String, String> parameters) {
			this.components = components;
			this.parameters = parameters;
		}

		public URI[] getComponents() {
			return components;
		}

		public Map<String, String> getParameters() {
			return parameters;
		}
	}

	/**
	 * The part after the scheme is either "(c1,c2,...)" or "c1,c2,...", optionally followed by
	 * "?name=value&amp;..."; commas inside nested parentheses do not split components.
	 */
	public static CompositeData parseComposite(URI uri) throws URISyntaxException {
		// The raw form keeps percent-escapes, so each component URI is built from its encoded
		// text.
		String ssp = uri.getRawSchemeSpecificPart();
		if (ssp.startsWith("//")) {
			ssp = ssp.substring(2);
		}
		String body = ssp;
		String query = null;
		if (ssp.startsWith("(")) {
			// Finds the parenthesis that closes the leading one by counting depth, so nested
			// groups like (a,(b,c)) stay inside the body.
			int close = matchingParen(ssp);
			if (close < 0) {
				throw new URISyntaxException(uri.toString(), "Unbalanced parentheses");
			}
			body = ssp.substring(1, close);
			String rest = ssp.substring(close + 1);
			if (rest.startsWith("?")) {
				query = rest.substring(1);
			} else if (rest.length() > 0) {
				throw new URISyntaxException(uri.toString(), "Unexpected text after components: " + rest);
			}
		} else {
			// Without parentheses, the last ? splits off the query, so a ? inside an earlier
			// component stays in the body.
			int q = ssp.lastIndexOf('?');
			if (q >= 0) {
				body = ssp.substring(0, q);
				query = ssp.substring(q + 1);
			}
		}
		List<URI> components = new ArrayList<URI>();
		for (String part : splitComponents(body)) {
			// Parts are trimmed and empty ones dropped, so an empty body or a trailing comma adds
			// no component.
			if (part.trim().length() > 0) {
				components.add(new URI(part.trim()));
			}
		}
		return new CompositeData(components.toArray(new URI[components.size()]),
				parseQuery(query));
	}

	private static int matchingParen(String s) {
		int depth = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')' && --depth == 0) {
				return i;
			}
		}
		return -1;
	}

	private static List<String> splitComponents(String s) {
		List<String> parts = new ArrayList<String>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (c == ',' && depth == 0) {
				parts.add(s.substring(start, i));
				start = i + 1;
			}
		}
		// The text after the last top-level comma is always added, even when it is empty.
		parts.add(s.substring(start));
		return parts;
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query == null || query.length() == 0) {
			return params;
		}
		for (String pair : query.split("&")) {
			if (pair.length() == 0) continue;
			int eq = pair.indexOf('=');
			// A pair without = gets the empty value, and a repeated name keeps its last value.
			// URLDecoder also turns + into a space.
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}
}
