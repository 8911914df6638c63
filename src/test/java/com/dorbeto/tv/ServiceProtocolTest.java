/*
 * Checks ServiceProtocol's address rules. server() must trim spaces, drop trailing slashes and
 * lower-case the scheme. It must refuse other schemes, user info, queries, fragments, a bare
 * host:port and an empty host. stream() must percent-encode the user and password. It must reject
 * a non-numeric id, a dotted extension and an unknown kind.
 */
package com.dorbeto.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ServiceProtocolTest {
    @Test public void serverAcceptsPlainWebAddressesOnly() throws Exception {
        assertEquals("https://Panel.example:8443/base", ServiceProtocol.server("  HTTPS://Panel.example:8443/base//  "));
        for (String bad : new String[] {"ftp://x", "http://user@host", "http://host/?a=1", "http://host/#top", "host:80", "http:///path"}) {
            try { ServiceProtocol.server(bad); fail(bad); } catch (Exception expected) { }
        }
    }

    @Test public void streamEncodesCredentialsAndChecksItsParts() {
        // A space becomes %20, and the + and / in the password become %2B and %2F, so the password
        // stays a single path segment.
        assertEquals("http://h/movie/a%20b/p%2Bq%2F/12.mkv", ServiceProtocol.stream("http://h", "movie", "a b", "p+q/", "12", "mkv"));
        for (String[] bad : new String[][] {{"live", "1a", "ts"}, {"live", "1", "t.s"}, {"radio", "1", "ts"}}) {
            try { ServiceProtocol.stream("http://h", bad[0], "u", "p", bad[1], bad[2]); fail(bad[0] + bad[1] + bad[2]); } catch (IllegalArgumentException expected) { }
        }
    }
}
