// Stand-in for the servlet container: an HTTP request over in-memory parameters, headers, cookies and
// attributes, and a response that keeps nothing; methods they do not cover answer null, false or 0.
package org.braledex.openam.http;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Creates servlet requests and responses for callers outside a servlet container. */
public final class ServletMessages {

    private ServletMessages() {
    }

    /** A request with the given parameters, headers and cookies. */
    public static HttpServletRequest request(Map<String, String> parameters, Map<String, String> headers,
            Cookie... cookies) {
        Map<String, Object> attributes = new ConcurrentHashMap<>();
        return (HttpServletRequest) Proxy.newProxyInstance(ServletMessages.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getAttribute":
                        return attributes.get((String) args[0]);
                    case "setAttribute":
                        return args[1] == null ? attributes.remove(args[0]) : attributes.put((String) args[0], args[1]);
                    case "removeAttribute":
                        return attributes.remove(args[0]);
                    case "getAttributeNames":
                        return Collections.enumeration(attributes.keySet());
                    case "getParameter":
                        return parameters.get(args[0]);
                    case "getParameterNames":
                        return Collections.enumeration(parameters.keySet());
                    case "getParameterValues":
                        return parameters.containsKey(args[0]) ? new String[] {parameters.get(args[0])} : null;
                    case "getParameterMap":
                        return parameters.entrySet().stream()
                                .collect(Collectors.toMap(Map.Entry::getKey, entry -> new String[] {entry.getValue()}));
                    // A plain map lookup here, so header names match case-sensitively unless the
                    // given map does otherwise; servlet containers match header names ignoring
                    // case.
                    case "getHeader":
                        return headers.get(args[0]);
                    case "getHeaderNames":
                        return Collections.enumeration(headers.keySet());
                    // Always the JVM default locale here, whereas a servlet container takes it
                    // from the Accept-Language header first.
                    case "getLocale":
                        return Locale.getDefault();
                    case "getCookies":
                        return cookies.length == 0 ? null : cookies.clone();
                    default:
                        return defaultValue(method.getReturnType());
                    }
                });
    }

    /** A response that accepts everything and keeps nothing. */
    public static HttpServletResponse response() {
        // getStatus answers 0 here, while a servlet container's response starts at 200.
        return (HttpServletResponse) Proxy.newProxyInstance(ServletMessages.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> defaultValue(method.getReturnType()));
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        return type == int.class ? 0 : type == long.class ? 0L : null;
    }
}
