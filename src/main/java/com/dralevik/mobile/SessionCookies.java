/*
 * Turns Set-Cookie response headers into cookies, keeping only secure host-wide ones, and lists
 * the actions for which requiresSession is true.
 */
package com.dralevik.mobile;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SessionCookies {
    // Matches a top-level separator (",name=") while preserving commas inside quoted attributes.
    private static final Pattern PART = Pattern.compile("\"[^\"]*\"|,\\s*(?=[^\\s;,=]+=)");

    private SessionCookies() {}

    /**
     * Header names match case-insensitively. One value may hold several cookies joined by commas:
     * PART passes over quoted strings and matches only commas followed by a new name=, which
     * become split points. A comma inside an Expires value is followed by a day and a space, not
     * name=, so it stays in place.
     */
    static List<HttpCookie> read(Map<String, List<String>> headers) {
        List<HttpCookie> result = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(entry.getKey()) || entry.getValue() == null) {
                continue;
            }
            for (String header : entry.getValue()) {
                if (header == null) {
                    continue;
                }
                Matcher matcher = PART.matcher(header);
                int start = 0;
                while (matcher.find()) {
                    if (header.charAt(matcher.start()) == ',') {
                        add(result, header.substring(start, matcher.start()));
                        start = matcher.end();
                    }
                }
                add(result, header.substring(start));
            }
        }
        return result;
    }

    /**
     * Keeps only cookies marked Secure, with no Domain attribute and with Path exactly "/"; a part
     * that HttpCookie cannot parse is dropped without affecting the others.
     */
    private static void add(List<HttpCookie> result, String header) {
        try {
            for (HttpCookie cookie : HttpCookie.parse(header.trim())) {
                if (cookie.getSecure() && cookie.getDomain() == null
                        && "/".equals(cookie.getPath())) {
                    result.add(cookie);
                }
            }
        } catch (IllegalArgumentException ignored) {
            // Ignore malformed cookies.
        }
    }

    /**
     * True for the listed actions in any mode; verify-phone-code is true only in the four listed
     * modes, and every other action is false.
     */
    static boolean requiresSession(String action, String mode) {
        switch (action) {
            case "sign-in":
            case "activate-owner":
            case "activate-staff":
            case "set-password":
            case "recover-owner":
            case "google-sign-in":
            case "migrate":
                return true;
            case "verify-phone-code":
                return "sign-in".equals(mode)
                        || "register".equals(mode)
                        || "email-sign-in".equals(mode)
                        || "link-email-login".equals(mode);
            default:
                return false;
        }
    }
}
