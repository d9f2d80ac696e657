/*
 * Plain JUnit tests of the static rules in SessionCookies, run without Android.
 */
package com.dralevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpCookie;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules that decide whether a sign-in reply carried a session cookie the app may keep. */
public class SessionCookiesTest {
    private static final String SESSION = "__Host-dralevik-account=" + "ab12".repeat(16);

    @Test public void onlySecureHostCookiesForTheWholeSiteCount() {
        // Only the first session line keeps Secure, Path=/ and no Domain; the others lack Secure,
        // add a Domain or narrow the Path. The last header holds two cookies joined by a comma,
        // and the comma inside its Expires date must not split it, so three are kept: the session,
        // other and last.
        List<HttpCookie> kept = SessionCookies.read(Map.of("Set-cookie", List.of(
                SESSION + "; Path=/; Secure; HttpOnly",
                SESSION + "; Path=/; HttpOnly",
                SESSION + "; Path=/; Secure; Domain=dralevik.com",
                SESSION + "; Path=/api; Secure",
                "other=1; Path=/; Secure, last=2; Path=/; Secure; Expires=Wed, 21 Oct 2026 07:28:00 GMT")));
        assertEquals(3, kept.size());
        assertEquals("ab12".repeat(16), kept.get(0).getValue());
        assertEquals("last", kept.get(2).getName());
    }

    @Test public void signInOperationsNeedTheSessionAndOtherCallsDoNot() {
        assertTrue(SessionCookies.requiresSession("sign-in", ""));
        assertTrue(SessionCookies.requiresSession("set-password", ""));
        // verify-phone-code needs the session only when its purpose is register.
        assertTrue(SessionCookies.requiresSession("verify-phone-code", "register"));
        assertFalse(SessionCookies.requiresSession("verify-phone-code", "link"));
        assertFalse(SessionCookies.requiresSession("request-phone-code", "sign-in"));
    }
}
