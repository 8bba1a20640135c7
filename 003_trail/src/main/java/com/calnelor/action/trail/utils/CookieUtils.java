/*
 * Reads a named value from a request cookie or a same-named header, and writes or expires cookies
 * on the response. Every written cookie is scoped to path "/" and to the request host's
 * registrable domain.
 */
package com.calnelor.action.trail.utils;

import com.google.common.net.InternetDomainName;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpCookie;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseCookie;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;

public class CookieUtils {
    private static final Logger logger = LoggerFactory.getLogger(CookieUtils.class);

    public static String getCookieValue(ServerHttpRequest request, String cookieName) {
        String token = null;
        MultiValueMap<String, HttpCookie> cookies = request.getCookies();
        // Only the first cookie with this name is used, and later duplicates are ignored.
        List<HttpCookie> cookie = cookies.get(cookieName);

        if (cookie != null && !cookie.isEmpty()) {
            token = cookie.get(0).getValue();
        }

        // A missing or blank cookie falls back to the first header with the same name, and the
        // result is null if neither has a value.
        if (StringUtils.isBlank(token)) {
            HttpHeaders headers = request.getHeaders();
            token = headers.getFirst(cookieName);
        }

        return token;
    }

    public static void addCookie(String key, String value, ServerWebExchange exchange) {
        ResponseCookie.ResponseCookieBuilder builder = ResponseCookie.from(key, value).path("/");

        setPrivateDomain(exchange, builder);

        ResponseCookie cookie = builder.build();

        exchange.getResponse().addCookie(cookie);
    }

    public static void deleteCookie(String key, ServerWebExchange exchange) {
        //添加过期的同名Cookie
        ResponseCookie.ResponseCookieBuilder builder = ResponseCookie.from(key, null).maxAge(0).path("/");

        setPrivateDomain(exchange, builder);

        ResponseCookie cookie = builder.build();

        exchange.getResponse().addCookie(cookie);
    }

    private static void setPrivateDomain(ServerWebExchange exchange, ResponseCookie.ResponseCookieBuilder builder) {
        String domain = exchange.getRequest().getURI().getHost();

        try {
            // Reduces the host to the domain just below its public suffix, so
            // "api.shop.example.co.uk" gives "example.co.uk". A host not under a known suffix
            // throws, and the raw host is kept.
            domain = InternetDomainName.from(domain).topPrivateDomain().toString();
        } catch (Exception e) {
            logger.info(e.getMessage());
        }

        builder.domain(domain);
    }

    public static void main(String[] args) {
        // A single-label host has no public suffix, so topPrivateDomain throws and the name is
        // printed unchanged.
        String domain = "tenant-gatewat";


        try {
            domain = InternetDomainName.from(domain).topPrivateDomain().toString();
        } catch (Exception e) {
            logger.info(e.getMessage());
        }

        System.out.println(domain);
    }
}
