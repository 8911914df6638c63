/*
 * Builds the URLs used to talk to a streaming server: form and path encoding helpers, a check that
 * normalizes the server address, and assembly of a stream URL from checked metadata.
 */
package com.dorbeto.tv;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;

public final class ServiceProtocol {
    public static String query(String value) { try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception e) { throw new IllegalArgumentException(e); } }
    /**
     * Form encoding writes spaces as "+" and a literal plus as "%2B", so only spaces change: "a
     * b+c" becomes "a%20b%2Bc".
     */
    public static String segment(String value) { return query(value).replace("+", "%20"); }
    public static String server(String value) throws Exception { String clean = value.trim(); URI uri = new URI(clean); String protocol = uri.getScheme(); if (protocol == null || (!protocol.equalsIgnoreCase("https") && !protocol.equalsIgnoreCase("http")) || uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null || uri.getPort() > 65535) throw new IllegalArgumentException("Invalid server URL"); return protocol.toLowerCase(Locale.ROOT) + clean.substring(clean.indexOf(':')).replaceAll("/+$",""); }
    /**
     * Numeric id, alphanumeric extension and a fixed kind leave no path characters to escape; user
     * and password are percent-encoded as segments.
     */
    public static String stream(String server, String kind, String user, String password, String id, String extension) { if (!id.matches("[0-9]+") || !extension.matches("[a-zA-Z0-9]+") || !(kind.equals("live") || kind.equals("movie") || kind.equals("series"))) throw new IllegalArgumentException("Invalid stream metadata"); return server + "/" + kind + "/" + segment(user) + "/" + segment(password) + "/" + id + "." + extension; }
}
