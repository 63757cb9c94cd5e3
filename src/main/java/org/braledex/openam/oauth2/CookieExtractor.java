package org.braledex.openam.oauth2;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Reads a cookie's value from an HTTP request.
 */
public class CookieExtractor {

    /**
     * Returns the value of the named cookie.
     *
     * @param request The HTTP request, may be null.
     * @param cookieName The cookie's name.
     * @return The value, or null when the request has no such cookie.
     */
    public String extract(HttpServletRequest request, String cookieName) {
        Cookie[] cookies = request == null ? null : request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(cookieName)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }
}
